package javax.wireless.messaging;

/**
 * Stand-in for JSR-120's Message, which MicroEmulator 2.0.4 does not ship (API only; the sms:
 * connection is unnamed.StandInSms in stubs/).
 */
public interface Message {
}

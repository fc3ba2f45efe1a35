package javax.wireless.messaging;

/**
 * Stand-in for JSR-120's Message, which MicroEmulator 2.0.4 does not ship (API only, so the
 * browser's SMS sender compiles; this phone has no sms: connection).
 */
public interface Message {
}

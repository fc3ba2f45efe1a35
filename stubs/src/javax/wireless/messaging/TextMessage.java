package javax.wireless.messaging;

/**
 * Stand-in for JSR-120's TextMessage (API only): the members the browser's SMS sender calls.
 */
public interface TextMessage extends Message {

    void setPayloadText(String data);
}

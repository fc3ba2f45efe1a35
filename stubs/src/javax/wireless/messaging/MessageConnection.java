package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

/**
 * Stand-in for JSR-120's MessageConnection (API only): the members the browser's SMS sender
 * calls. unnamed.StandInSms in stubs/ gives Connector.open("sms://...") one.
 */
public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}

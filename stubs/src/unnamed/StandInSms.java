package unnamed;

import java.util.Map;
import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Stand-in for the phone's text messaging (JSR-120's sms: connection), which MicroEmulator 2.0.4
 * lacks. Registered with MicroEmulator like its file system (--impl unnamed.StandInSms), it gives
 * Connector.open("sms://number") a message connection that prints each sent text message, with its
 * number, to stdout.
 */
public final class StandInSms implements ImplementationInitialization {

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) {
                return new Sender(name.substring("sms://".length()));
            }
        });
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    private static final class Sender implements MessageConnection {
        private final String number;

        Sender(String number) {
            this.number = number;
        }

        /**
         * Ignores the type and always gives a text message, unlike JSR-120, which gives binary
         * messages for BINARY_MESSAGE.
         */
        public Message newMessage(String type) {
            return new Text();
        }

        public void send(Message message) {
            System.out.println("SMS to " + number + ": " + ((Text) message).text);
        }

        public void close() {
        }
    }

    private static final class Text implements TextMessage {
        private String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}

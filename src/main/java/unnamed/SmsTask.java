package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends a text message (SMS) in the background: the number and text come from the send form of
 * AppController.showSmsForm, or from a page (ImageViewScreen.showDialog).
 */
final class SmsTask implements Runnable {
    /**
     * The controller and callback fields are kept but never read by run.
     */
    private final AppController controller;
    private final String number;
    private final String text;
    private final AppController callback;

    SmsTask(AppController controller, String number, String text, AppController callback) {
        this.controller = controller;
        this.number = number;
        this.text = text;
        this.callback = callback;
    }

    public final void run() {
        // Same check as the call command: an empty number is reported and nothing is sent.
        if (number == null || number.trim().length() == 0) {
            UiDraw.showMessage(PopupMenu.getString(287), 2000L);
            return;
        }
        MessageConnection conn = null;
        try {
            conn = (MessageConnection) Connector.open("sms://" + number.trim());
            TextMessage message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            // A null text is sent as an empty message.
            message.setPayloadText(text == null ? "" : text);
            conn.send(message);
        } catch (Throwable t) {
        } finally {
            // conn stays null when Connector.open threw, so only an opened connection is closed;
            // an exception from close is dropped.
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                }
            }
        }
    }
}

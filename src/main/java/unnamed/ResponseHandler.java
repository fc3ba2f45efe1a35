package unnamed;

import java.util.Vector;

/**
 * Receives the results of network requests from the EventDispatcher; registered with
 * HttpCommunicator.addKeyedListener under "1" (pages), "2" (lite session) or "3" (downloads).
 */
public interface ResponseHandler {
    /** Response data of the request arrived (event 1000). */
    void onResponse(HttpRequest request);

    /** Progress and state events 5000..5004 and 6009, with their arguments. */
    void onEvent(int event, HttpRequest request, Vector args);

    /** Any other event, such as the error codes 6000..6005, with a text. */
    void onEventText(int event, HttpRequest request, String text);
}

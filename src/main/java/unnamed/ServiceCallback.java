package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The page engine's side of Session.events: the commands EventDispatcher hands to a listener
 * registered with addListener(pageKey, callback) (or under "" for every page). Most commands come
 * from ResultSink; their codes are listed there.
 */
public interface ServiceCallback {
    /** Command 1000: open url with this referer for the page (a timer task fired). */
    public abstract void onTimer(String pageKey, String url, String referer);

    /** Command 1003: a text for the page. */
    public abstract void onText(String text);

    /**
     * Command 1004: the link answered with a file; offer its download under name ("" for the
     * address's own). headers holds the Referer when there is one.
     */
    public abstract void onFileOffered(String name, String url, String length, Hashtable headers);

    /** Command 1005 (not sent while AppConfig.suppressed): a notice of the server, q-nkey and q-tip. */
    public abstract void onNotice(String key, String tip);

    /** Command 1006: the items of a push reply, or [q-nkey, q-tip, address] of a location request. */
    public abstract void onItems(Vector items);

    /**
     * Commands 0 to 499: page events (ResultSink.EVENT_PAGE, EVENT_IMAGE, EVENT_VISIT); value is
     * the response id (the title for EVENT_VISIT), head the first argument and rest the others.
     */
    public abstract void onEvent(int id, String value, Object head, Vector rest);

    /** Commands 500 to 999: load status codes with their arguments (see ImageViewScreen.onStatusEvent). */
    public abstract void onStatus(int id, Vector args);

    /** Commands from 5000: failures of a load (5013 failed, 5014 refused, 5002, 5003, 5011). */
    public abstract void onFailure(int id, String responseId, String text);
}

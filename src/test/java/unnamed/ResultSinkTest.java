/*
 * Builds a two-record page with PageWriter and feeds it to a ResultSink through an HttpRequest in
 * two slices. It then waits on the listener registered with the session's EventDispatcher under
 * "tab1". The entry stored in the session carries the same host, and its uid goes into the
 * request's requestId, which ties the response to that entry. Engine records the page from the
 * page event and the title from status 513, and status 518 releases its latch. The test therefore
 * blocks until delivery ends before it checks the parsed items and the page cache.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A page delivered to the per-request ResultSink in two slices becomes a parsed page of its entry,
 * reported with its title to the page engine registered under the page key, and is kept for
 * loading it again from the cache.
 */
public class ResultSinkTest {

    /**
     * Ignores every callback except the page event and two status ids; the fields are volatile so
     * values written on another thread are seen by the test thread after the latch opens.
     */
    static final class Engine implements ServiceCallback {
        final CountDownLatch ended = new CountDownLatch(1);
        volatile PushMessage page;
        volatile String title;

        public void onTimer(String pageKey, String url, String referer) {
        }

        public void onText(String text) {
        }

        public void onFileOffered(String name, String url, String length, Hashtable headers) {
        }

        public void onNotice(String key, String tip) {
        }

        public void onItems(Vector items) {
        }

        public void onEvent(int id, String value, Object head, Vector rest) {
            if (id == ResultSink.EVENT_PAGE) {
                page = (PushMessage) head;
            }
        }

        /**
         * Only id 518 counts the latch down; the title is taken from the first argument of id 513.
         */
        public void onStatus(int id, Vector args) {
            if (id == 513) {
                title = (String) args.elementAt(0);
            } else if (id == 518) {
                ended.countDown();
            }
        }

        public void onFailure(int id, String value, String text) {
        }
    }

    /**
     * Appends one slice, lets the request read what is buffered, then hands it to the sink. Here
     * off == 0 marks the first slice, so the second call passes false, and !req.finished tells the
     * sink whether more data is still expected.
     */
    private static void deliver(ResultSink sink, HttpRequest req, byte[] page, int off, int len, boolean more) {
        req.appendResponse(page, off, len, more);
        req.readResponse();
        sink.handleResponse(req, off == 0, !req.finished);
    }

    @Test
    public void pageInTwoSlicesIsParsedAndReported() throws Exception {
        Session session = Session.getInstance();
        session.events = new EventDispatcher();
        session.events.start();
        Engine engine = new Engine();
        session.events.addListener("tab1", engine);

        ValueListener entry = new ValueListener();
        entry.host = "tab1";
        // The entry's host matches the listener key, and its uid is copied into the request below.
        session.storeEntry(entry);

        PageWriter w = new PageWriter();
        w.text(4, 4, 100, 16, "Hello", 0x000000);
        w.link(4, 24, 60, 16, "Next", "http://127.0.0.1:8080/next");
        // The arguments are the title, a width of 240, a height of 100 and the background colour;
        // the two records written above become the two items checked at the end.
        byte[] page = w.toByteArray("Test page", 240, 100, 0xFFFFFF);

        String url = "http://127.0.0.1:8080/";
        HttpRequest req = new HttpRequest(55, url, null);
        req.userData = "tab1";
        req.requestId = entry.uid;
        ResultSink sink = new ResultSink();
        // the second slice starts inside the link record
        int split = page.length - 10;
        // The first slice stops 10 bytes before the end, so the sink must hold a partial record
        // until the rest arrives.
        deliver(sink, req, page, 0, split, true);
        deliver(sink, req, page, split, page.length - split, false);

        // Waiting up to five seconds for status 518 before any assertion keeps the checks from
        // racing the dispatcher.
        assertTrue(engine.ended.await(5, TimeUnit.SECONDS));
        assertEquals("Test page", engine.title);
        PushMessage shown = engine.page;
        assertTrue(shown.complete);
        assertEquals("Test page", shown.title);
        assertEquals(2, shown.document.items.size());
        // Item 1 is the link, written second; attribute 110 holds its target address.
        BaseItem link = (BaseItem) shown.document.items.get(1);
        assertEquals("http://127.0.0.1:8080/next", link.getStringAttribute((short) 110));
        // The page is cached under the key built from the tab, the address and a null third part,
        // the same values the request was made with.
        assertTrue(MemoryManager.getInstance().pageStore.contains(ValueListener.buildKey("tab1", url, null)));
    }
}

/*
 * Starts StandInServer on port 0 over the stubs/site directory, reads back the port it got, and
 * points the JVM's http.proxyHost and http.proxyPort at it. It then sends a kind-55 request
 * through HttpCommunicator and waits on Collector's latch. Collector gathers the page slices and
 * the kind-52 image request until a request is done or a failure callback fires. The page bytes
 * are then loaded into a DataBlock and parsed. Type-3 items are split into link addresses and text
 * by attribute 12. The finally block detaches the handler, stops the server and clears both proxy
 * properties, so later tests in the same JVM do not go through the proxy.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A page request goes the program's own way (a kind-55 HttpRequest through HttpCommunicator's
 * queue, TransferListener's broker POST, BrokerResponseParser) to the stand-in server, reached as
 * the JVM's HTTP proxy; the page it sends back, taken from the shipped site, parses with
 * BinaryFormParser into the site page's title, text and links, and its image arrives with it.
 */
public class StandInServerTest {

    /** Collects the page bytes and the image of one broker answer. */
    static final class Collector implements ResponseHandler {
        /**
         * Page bytes from every non-image response, in the order they arrive.
         */
        final ByteArrayOutputStream page = new ByteArrayOutputStream();
        /**
         * Opened by the first done response or failure callback; once it reaches zero, later
         * countDown calls have no effect.
         */
        final CountDownLatch done = new CountDownLatch(1);
        HttpRequest pageRequest;
        HttpRequest image;
        /**
         * Set by either failure callback; volatile because the test thread reads it after await.
         */
        volatile String error;

        /**
         * synchronized so concurrent callbacks append to the page buffer one at a time.
         */
        public synchronized void onResponse(HttpRequest request) {
            // Kind 52 is the image request; its body is read but never added to the page bytes.
            if (request.kind == 52) {
                image = request;
                request.readResponse();
            } else {
                pageRequest = request;
                byte[] part = request.readResponse();
                if (part != null) {
                    page.write(part, 0, part.length);
                }
            }
            if (request.done) {
                done.countDown();
            }
        }

        /**
         * Only event 5003 counts as a failure; other events are ignored.
         */
        public void onEvent(int event, HttpRequest request, Vector args) {
            if (event == 5003) {
                error = "failed";
                done.countDown();
            }
        }

        /**
         * Every text event counts as an error and ends the wait.
         */
        public void onEventText(int event, HttpRequest request, String text) {
            error = "error " + event;
            done.countDown();
        }
    }

    @Test
    public void pageRequestThroughTheBrokerComesBackAsTheSitePage() throws Exception {
        File site = new File("stubs/site");
        StandInServer server = new StandInServer(0, site);
        server.start();
        // With the JVM proxy set, the full URL goes to the local server, so m.portal.example never
        // has to resolve.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // Empty stores also drop the open cookie store, so nothing saved by other tests enters
        // this request.
        RmsTestSupport.useEmptyStores();

        HttpCommunicator http = HttpCommunicator.create(2, 10);
        // create can return a communicator that is already running, so start is called only when
        // it is not.
        if (!HttpCommunicator.isRunning(http)) {
            http.start();
        }
        Collector handler = new Collector();
        // Key 1 is the same value as the request's userData string.
        http.addKeyedListener((byte) 1, handler);
        try {
            HttpRequest request = new HttpRequest(55, "http://m.portal.example/about.html", null);
            request.userData = "1";
            request.requestId = "standin-test";
            request.queuePosition = 1;
            http.fetchText(request);

            assertTrue("no reply", handler.done.await(20, TimeUnit.SECONDS));
            assertNull(handler.error);
            // currentUrl must still be the address that was asked for.
            assertEquals("http://m.portal.example/about.html", handler.pageRequest.currentUrl);

            // Parsing runs on the test thread, with a fresh, unstarted dispatcher placed in the
            // session first.
            Session.getInstance().events = new EventDispatcher();
            DataBlock block = new DataBlock();
            ValueListener entry = new ValueListener();
            entry.document = block;
            byte[] bytes = handler.page.toByteArray();
            // The same bytes go to block.load and then to the parser, which fills block through
            // the entry whose document is block.
            block.load(bytes);
            new BinaryFormParser(entry, block, false).parse(bytes);

            assertEquals("About", block.title);
            StringBuffer text = new StringBuffer();
            List<String> links = new ArrayList<String>();
            for (int i = 0; i < block.items.size(); i++) {
                BaseItem item = (BaseItem) block.items.get(i);
                // Among type-3 items, attribute 12 equal to 2 marks a link whose address is
                // attribute 110; any other value adds its attribute 155 text followed by one
                // space.
                if (item.type != 3) {
                    continue;
                }
                if (item.getIntAttribute((short) 12) == 2) {
                    String href = item.getStringAttribute((short) 110);
                    // An address given by several items is kept once, and the list keeps
                    // first-seen order, which the string comparison below depends on.
                    if (!links.contains(href)) {
                        links.add(href);
                    }
                } else {
                    text.append(item.getStringAttribute((short) 155)).append(' ');
                }
            }
            // Joining text items with single spaces lets the expected sentence match across item
            // boundaries.
            assertTrue(text.toString(), text.toString().contains("About this site The stand-in server reads these HTML"
                    + " files and sends them to the phone in the binary page format, laid out for the width of its screen."));
            assertEquals("[http://m.portal.example/index.html, http://m.portal.example/forms.html,"
                    + " http://m.portal.example/missing.html, http://m.portal.example/where]", links.toString());

            assertNotNull("no image", handler.image);
            assertEquals("http://m.portal.example/images/logo.png", handler.image.url);
            // The image body must equal the site's logo file byte for byte.
            assertArrayEquals(Files.readAllBytes(new File(site, "images/logo.png").toPath()),
                    handler.image.responseBody);
        } finally {
            // Runs even when an assertion fails, so the server port and proxy settings never leak
            // into other tests.
            http.detach(handler);
            server.stop();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}

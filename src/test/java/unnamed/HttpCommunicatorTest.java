/*
 * Each test starts a one-shot HTTP server in a background thread on a free loopback port and
 * points the JVM's http.proxyHost and http.proxyPort at it. The communicator then fetches an
 * absolute URL through that server. The server thread records the request line it received, and
 * the Collector gathers the reply bytes on the communicator's side, so both ends are checked once
 * the latch opens. The second test resets and restarts a communicator before running the first
 * test's whole body.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A download request goes through HttpCommunicator's queue and a TransferListener worker to a
 * local HTTP server (reached as the JVM's HTTP proxy), and its reply comes back through the event
 * queue to the ResponseHandler registered for downloads, also after the communicator was reset
 * and started again.
 */
public class HttpCommunicatorTest {

    /** Collects the slices of one response. */
    static final class Collector implements ResponseHandler {
        /**
         * Slices are appended in the order onResponse receives them, so the bytes equal the
         * payload only if no slice is lost or reordered.
         */
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        /**
         * Opened once, either by a slice that arrives while request.finished is false or by any
         * onEventText call; the test waits on it for at most 20 seconds.
         */
        final CountDownLatch done = new CountDownLatch(1);
        volatile String error;

        public void onResponse(HttpRequest request) {
            byte[] part = request.readResponse();
            if (part != null) {
                body.write(part, 0, part.length);
            }
            if (!request.finished) {
                done.countDown();
            }
        }

        public void onEvent(int event, HttpRequest request, Vector args) {
            // Event 5003 only records an error and leaves the latch closed, so the null check
            // below sees it only after some other callback opens the latch.
            if (event == 5003) {
                error = "failed";
            }
        }

        public void onEventText(int event, HttpRequest request, String text) {
            error = "error " + event;
            done.countDown();
        }
    }

    @Test
    public void downloadReplyReachesItsHandler() throws Exception {
        // Each byte is the low eight bits of i*31+7: index 0 gives 7, index 1 gives 38, and index
        // 9 gives 286, which is stored as 30.
        final byte[] payload = new byte[7000];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (i * 31 + 7);
        }
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        final String[] requestLine = new String[1];
        Thread serverThread = new Thread() {
            public void run() {
                try {
                    Socket s = server.accept();
                    InputStream in = s.getInputStream();
                    StringBuffer head = new StringBuffer();
                    int c;
                    // Reads one byte at a time so that reading stops exactly at the blank line
                    // that ends the headers.
                    while ((c = in.read()) >= 0) {
                        head.append((char) c);
                        if (head.toString().endsWith("\r\n\r\n")) {
                            break;
                        }
                    }
                    requestLine[0] = head.toString().substring(0, head.indexOf("\r\n"));
                    OutputStream out = s.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                            + payload.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                    out.write(payload);
                    out.flush();
                    s.close();
                } catch (Exception e) {
                }
            }
        };
        serverThread.start();
        // With the proxy set, the request goes to the local server whatever host the URL names,
        // and its request line carries the absolute URL, as asserted below.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
        RmsTestSupport.useEmptyStores();

        HttpCommunicator http = HttpCommunicator.create(2, 10);
        if (!HttpCommunicator.isRunning(http)) {
            http.start();
        }
        Collector handler = new Collector();
        http.addKeyedListener((byte) 3, handler);
        try {
            HttpRequest request = new HttpRequest(56, "http://files.example/pack/data.bin", null);
            request.useCache = true;
            request.queuePosition = 1;
            http.fetchText(request);

            assertTrue("no reply", handler.done.await(20, TimeUnit.SECONDS));
            assertNull(handler.error);
            assertEquals("GET http://files.example/pack/data.bin HTTP/1.1", requestLine[0]);
            assertArrayEquals(payload, handler.body.toByteArray());
            assertEquals(200, request.responseCode);
        } finally {
            // Detaching keeps this handler from receiving later tests' replies, and closing the
            // socket frees the port.
            http.detach(handler);
            server.close();
        }
    }

    @Test
    public void downloadsAfterResetAndStartAgain() throws Exception {
        RmsTestSupport.useEmptyStores();
        HttpCommunicator http = HttpCommunicator.create(2, 10);
        if (!HttpCommunicator.isRunning(http)) {
            http.start();
        }
        http.reset();
        http.start();
        // The reused body builds its own server, handler and request, so it checks a complete
        // download after the reset and restart.
        downloadReplyReachesItsHandler();
    }
}

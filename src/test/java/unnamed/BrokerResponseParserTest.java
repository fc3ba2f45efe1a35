/*
 * Builds a broker reply in memory and feeds it to BrokerResponseParser.parseResponse. The reply is
 * an encoded WupPacket carrying a StandInServer.TransferReply whose remaining field counts the
 * bytes after it, followed by content info records, each followed by its body bytes. The first
 * test cuts the reply ten bytes into the page body and calls parseResponse twice on the same
 * parser and request, so the parser has to carry its position across calls. The joined
 * readResponse results must equal the page, and the second result array holds the request and then
 * an image request. The second test passes the whole reply at once and expects both bodies, in
 * order, in the one request.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * A broker reply (transfer header, then content infos each followed by their bytes), written with
 * the stand-in server's encoders, is split into the page, whose body streams into the request, and
 * an image request, also when the reply arrives in two pieces; a second streamed body in the same
 * reply follows the first whole.
 */
public class BrokerResponseParserTest {

    /**
     * The key serves as servant name, function name and entry name alike, so one string labels the
     * whole packet that the parser reads before the entries.
     */
    private static byte[] packet(String key, Object value) throws IOException {
        WupPacket packet = new WupPacket();
        packet.setServantName(key);
        packet.setFuncName(key);
        packet.put(key, value);
        return packet.encode();
    }

    @Test
    public void splitsPageAndImageFromReplyInTwoPieces() throws Exception {
        // The page must be longer than ten bytes so that the cut at pageStart + 10 falls inside
        // its body rather than past it.
        byte[] page = "<page body of some length, more than a few bytes>".getBytes("UTF-8");
        // These bytes are only compared byte for byte after parsing, so they need not form a real
        // image.
        byte[] image = new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4, 5};

        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        // The first info carries the headers checked later (CurUrl, Content-Type, Set-Cookie) and
        // the page length, which tells the parser where this body ends and the next info begins.
        entries.write(StandInServer.contentInfo(0, "HTTP/1.1 200 OK\r\nCurUrl: http://site.example/final\r\n"
                + "Content-Type: text/html\r\nSet-Cookie: sid=42\r\n", "", 0, page.length));
        // Offset of the page body within the entries, used below to locate it within the whole
        // reply.
        int pageOffset = entries.size();
        entries.write(page);
        // The image entry has its own URL and the number 1234, expected back as the image
        // request's wImgCacheFNV header; its Referer is expected to be the first entry's CurUrl.
        entries.write(StandInServer.contentInfo(5, "HTTP/1.1 200 OK\r\nContent-Type: image/png\r\n",
                "http://site.example/logo.png", 1234, image.length));
        entries.write(image);
        StandInServer.TransferReply header = new StandInServer.TransferReply();
        header.token = "tok";
        header.url = "http://site.example/start";
        // remaining covers every byte after the header packet, both infos and both bodies.
        header.remaining = entries.size();

        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(packet("BrokerTransferResponse", header));
        // Header length plus the page offset gives the page start in data; for example, a 60-byte
        // header and a 90-byte first info put it at 150 and the cut at 160.
        int pageStart = reply.size() + pageOffset;
        reply.write(entries.toByteArray());
        byte[] data = reply.toByteArray();

        HttpRequest request = new HttpRequest(55, "http://site.example/start", null);
        request.userData = "7";
        // requestId is expected to carry over to the image request built from the second entry.
        request.requestId = "uid-7";
        BrokerResponseParser parser = new BrokerResponseParser();

        // The first piece ends inside the page body.
        int cut = pageStart + 10;
        // The first piece holds only the header, the page info and ten body bytes, so one element
        // comes back and transferResponse is already decoded.
        Object[] first = parser.parseResponse(request, data, 0, cut, true);
        assertEquals(1, first.length);
        assertEquals("tok", parser.transferResponse.token);
        // The ten body bytes read here are joined below with what the second read returns.
        byte[] head = request.readResponse();
        assertTrue(request.finished);

        // The second piece starts exactly at the cut; with the image entry now complete, the
        // request comes first and the image request second.
        Object[] second = parser.parseResponse(request, data, cut, data.length - cut, false);
        assertEquals(2, second.length);
        assertTrue(second[0] == request);
        byte[] rest = request.readResponse();
        assertFalse(request.finished);
        // Joining both reads must give the whole page, so no byte at the cut may be lost or
        // repeated.
        byte[] body = new byte[head.length + rest.length];
        System.arraycopy(head, 0, body, 0, head.length);
        System.arraycopy(rest, 0, body, head.length, rest.length);
        assertArrayEquals(page, body);
        assertEquals("http://site.example/final", request.currentUrl);
        assertEquals("text/html", request.getHeader("Content-Type"));
        assertNotNull(parser.cookieValues);
        // The Set-Cookie value from the page headers is expected as the first element of the
        // vector at index 1.
        assertEquals("sid=42", parser.cookieValues[1].elementAt(0));

        HttpRequest img = (HttpRequest) second[1];
        assertEquals(52, img.kind);
        assertEquals("http://site.example/logo.png", img.url);
        assertEquals("1234", img.getHeader("wImgCacheFNV"));
        assertEquals("http://site.example/final", img.getHeader("Referer"));
        assertEquals("image/png", img.getHeader("Content-Type"));
        assertEquals("uid-7", img.requestId);
        assertArrayEquals(image, img.readResponse());
    }

    @Test
    public void secondStreamedBodyIsReadWhole() throws Exception {
        // Both entries have an empty URL like the page entry above, and both bodies are expected
        // in the one request.
        byte[] first = "first body".getBytes("UTF-8");
        byte[] second = "a second, longer streamed body".getBytes("UTF-8");
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        entries.write(StandInServer.contentInfo(0, "HTTP/1.1 200 OK\r\n", "", 0, first.length));
        entries.write(first);
        entries.write(StandInServer.contentInfo(0, "HTTP/1.1 200 OK\r\n", "", 0, second.length));
        entries.write(second);
        StandInServer.TransferReply header = new StandInServer.TransferReply();
        // Only remaining is set; token and url keep their defaults.
        header.remaining = entries.size();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(packet("BrokerTransferResponse", header));
        reply.write(entries.toByteArray());
        byte[] data = reply.toByteArray();

        HttpRequest request = new HttpRequest(55, "http://site.example/start", null);
        // Whole reply in one call; the second body must follow the first without being cut short.
        new BrokerResponseParser().parseResponse(request, data, 0, data.length, false);
        assertEquals("first bodya second, longer streamed body", new String(request.readResponse(), "UTF-8"));
        assertFalse(request.finished);
    }
}

/*
 * Builds packets with WupPacket.put and encode, reads them back with decode and get, and checks
 * three things: the fields of BookmarkItem structs nested in a BookMarkList, the big-endian length
 * prefix, and the text of a map's type signature. The required-field test writes tagged values
 * straight into a DataBuffer, and BookmarkItem.readFrom must refuse them with an IOException.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/**
 * WUP packets and the tagged stream under them: a struct nested in a struct survives the trip
 * through WupPacket, and a reader refuses data that lacks a required field.
 */
public class WupPacketTest {

    /**
     * Fills a BookmarkItem field by field; address may be null, which the round trip below turns
     * into an empty string.
     */
    static BookmarkItem bookmark(int id, String name, String address, int parentId, byte type) {
        BookmarkItem item = new BookmarkItem();
        item.id = id;
        item.name = name;
        item.address = address;
        item.parentId = parentId;
        item.type = type;
        return item;
    }

    @Test
    public void nestedStructsSurviveEncodeAndDecode() throws IOException {
        BookMarkList list = new BookMarkList();
        list.items.addElement(bookmark(1, "News", null, 0, (byte) 2));
        // A Cyrillic name and an address with a query check that text comes back unchanged.
        list.items.addElement(bookmark(2, "\u041f\u043e\u0447\u0442\u0430", "http://mail.example/inbox?a=1", 1, (byte) 1));

        WupPacket out = new WupPacket();
        out.setServantName("bookmark");
        out.setFuncName("sync");
        out.setRequestId(77);
        out.put("", new Integer(0));
        out.put("bookmarks", list);
        byte[] packet = out.encode();
        // The first four bytes, read big-endian, must equal the whole packet's length, prefix
        // included.
        assertEquals(packet.length, ByteUtilReader.readInt(packet, 0));

        WupPacket in = new WupPacket();
        in.decode(packet);
        // get is passed an object of the expected type along with the name; a fresh BookMarkList
        // serves for the struct below.
        assertEquals(new Integer(0), in.get(new Integer(-1), ""));
        BookMarkList back = (BookMarkList) in.get(new BookMarkList(), "bookmarks");
        Vector items = back.items;
        assertEquals(2, items.size());
        BookmarkItem folder = (BookmarkItem) items.elementAt(0);
        BookmarkItem entry = (BookmarkItem) items.elementAt(1);
        assertEquals(1, folder.id);
        assertEquals("News", folder.name);
        // The folder was built with a null address and comes back with an empty string.
        assertEquals("", folder.address);
        assertEquals(2, folder.type);
        assertEquals(2, entry.id);
        assertEquals("\u041f\u043e\u0447\u0442\u0430", entry.name);
        assertEquals("http://mail.example/inbox?a=1", entry.address);
        assertEquals(1, entry.parentId);
        assertEquals(1, entry.type);
    }

    @Test
    public void missingRequiredFieldIsRefused() throws IOException {
        // a bookmark without its name (tag 1), which BookmarkItem requires
        DataBuffer out = new DataBuffer();
        // Each write takes the value then the tag: 5 under tag 0 and the address under tag 2, with
        // tag 1 left out.
        out.write(5, 0);
        out.write("http://example.com/", 2);
        // Reading starts at offset 0 of the bytes just written.
        DataBuffer in = new DataBuffer(out.toByteArray(), 0);
        try {
            new BookmarkItem().readFrom(in);
            fail("a bookmark without a name was accepted");
        } catch (IOException expected) {
        }
    }

    @Test
    public void mapSignatureNamesKeyAndValueTypes() throws IOException {
        Hashtable counts = new Hashtable();
        counts.put("visits", new Integer(3));
        WupPacket out = new WupPacket();
        out.setServantName("stat");
        out.setFuncName("report");
        out.put("counts", counts);
        // ISO-8859-1 keeps one char per byte, so the ASCII signature can be found in the encoded
        // packet.
        assertTrue(new String(out.encode(), "ISO-8859-1").indexOf("map<string,int32>") >= 0);
    }

    /** Reads the packet's length prefix the way the callers do, big-endian. */
    static final class ByteUtilReader {
        static int readInt(byte[] b, int off) {
            // Each byte is masked with 0xFF before shifting, so a negative byte cannot spread sign
            // bits into the higher bytes; for example, bytes 00 00 01 2C give 300.
            return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
        }
    }
}

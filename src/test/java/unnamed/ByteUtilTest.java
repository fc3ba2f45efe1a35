/*
 * Checks ByteUtil's string helpers by round trip, and fitText against real font measurements. The
 * first test writes a non-ASCII name, null and the empty string with writeString, then a four-byte
 * length from intToBytes followed by toUtf8Bytes output. It reads them back in the same order, so
 * each readString must consume exactly what writeString wrote. The second test installs a proxy
 * Device that answers getFontManager with a J2SEFontManager and every other call with null, so
 * that Font.getFont and stringWidth measure with it outside the emulator.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEFontManager;

/**
 * The stored string formats (cookie fields in db0, names in the download list) read back what was
 * written, and fitText cuts a title to a pixel width.
 */
public class ByteUtilTest {

    @Test
    public void storedStringsReadBackAsWritten() throws Exception {
        // Cyrillic, CJK and an emoji stored as a surrogate pair, so the round trip covers
        // multi-byte UTF-8 and a character outside the Basic Multilingual Plane.
        String name = "\u0444\u0430\u0439\u043b \u4e16\u754c \uD83D\uDE00.txt";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        ByteUtil.writeString(out, name);
        ByteUtil.writeString(out, null);
        ByteUtil.writeString(out, "");
        byte[] utf8 = ByteUtil.toUtf8Bytes(name);
        out.write(ByteUtil.intToBytes(utf8.length));
        out.write(utf8);
        out.flush();

        byte[] data = bytes.toByteArray();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        assertEquals(name, ByteUtil.readString(in));
        // null and the empty string must still be told apart after reading.
        assertNull(ByteUtil.readString(in));
        assertEquals("", ByteUtil.readString(in));
        // The bytes consumed so far give the offset of the length prefix that follows.
        int off = data.length - in.available();
        int len = ByteUtil.readInt(data, off);
        assertEquals(utf8.length, len);
        // The body starts four bytes after the length prefix.
        assertEquals(name, ByteUtil.decodeUtf8(data, off + 4, len));
    }

    @Test
    public void fitTextCutsToWidthWithEllipsis() {
        final J2SEFontManager fonts = new J2SEFontManager();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {Device.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        return "getFontManager".equals(m.getName()) ? fonts : null;
                    }
                }));
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        String title = "The quick brown fox jumps over the lazy dog";
        // Half the full width forces a cut somewhere near the middle.
        int width = font.stringWidth(title) / 2;

        String cut = ByteUtil.fitText(title, width, font, (byte) font.charWidth('\u56fd'));
        assertTrue(cut.endsWith("..."));
        assertTrue(font.stringWidth(cut) <= width);
        String head = cut.substring(0, cut.length() - 3);
        assertTrue(title.startsWith(head));
        // One more visible char (the cut drops trailing spaces) no longer fits.
        String longer = title.substring(0, head.length() + 2).trim() + "...";
        assertTrue(font.stringWidth(longer) > width);
        // At exactly the full width, the title must come back unchanged, with no ellipsis.
        assertEquals(title, ByteUtil.fitText(title, font.stringWidth(title), font, (byte) 0));
    }
}

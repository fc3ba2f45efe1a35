package unnamed;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in side, not part of the program: writes a page in the binary page format that
 * BinaryFormParser reads, for the stand-in server (HTML turned into pages) and for tests.
 *
 * Layout written: 6 leading zero bytes, the root element (opcode 33, a length that counts itself,
 * x/y/width/height as packed ints, then title 155 and background 8), then one record per element
 * (type opcode, exact length, x/y/width/height as packed ints except for type 8, then attribute
 * records). Attribute values take the form BinaryFormParser.typeWidth gives their id. Positions
 * are absolute pixels: the caller lays the page out.
 *
 * Element types and attribute 12 values written, as the program reads them: text is type 3
 * (155 text, 7 colour); a link is type 3 with 12 = 2 (110 address); an image is type 36 (148 src,
 * 110 address); a form is a type-8 record with 12 = 33 (110 action, 125 method, 201 form id);
 * controls join a form through 201: text input type 30 with 12 = 48 (148 name, 160 value,
 * 157 kind 1 for a password, 9 for a hidden field), checkbox or radio type 15 with 12 = 48 and
 * 157 kind 3 or 4 (83 "checked"), select type 22 with 12 = 72 (127 name, then one 12 = 64 run per
 * option: 155 text, 160 value, 144 "selected"), submit type 3 with 12 = 93 (155 label).
 * A file field is type 19 with 12 = 48 (148 name), a text area type 30 with 12 = 83 (148 name, 160 value).
 */
public final class PageWriter {

    /** The element records written so far. */
    private final ByteArrayOutputStream items = new ByteArrayOutputStream();

    /** The id the next form gets. */
    private int nextFormId = 1;

    /** Text in the given RGB colour. */
    public void text(int x, int y, int w, int h, String text, int color) {
        Record r = new Record(3, x, y, w, h);
        r.attr(155, text);
        r.attr(7, color);
        r.writeTo(items);
    }

    /** A link with its text. */
    public void link(int x, int y, int w, int h, String text, String href) {
        Record r = new Record(3, x, y, w, h);
        r.attr(12, 2);
        r.attr(155, text);
        r.attr(110, href);
        r.writeTo(items);
    }

    /** An image; href is the address it links to, or null. */
    public void image(int x, int y, int w, int h, String src, String href) {
        Record r = new Record(36, x, y, w, h);
        r.attr(148, src);
        if (href != null) {
            r.attr(110, href);
        }
        r.writeTo(items);
    }

    /**
     * Declares a form. Returns its id, which the form's controls are given; a form must be written
     * before its controls.
     */
    public int form(String action, String method) {
        int id = nextFormId++;
        Record r = new Record(8, 0, 0, 0, 0);
        r.attr(12, 33);
        r.attr(110, action);
        r.attr(125, method == null ? "get" : method);
        r.attr(201, id);
        r.writeTo(items);
        return id;
    }

    /** A one-line text field; kind 0 is text, 1 a password, 9 a hidden field. */
    public void textInput(int x, int y, int w, int h, int form, String name, String value, int kind) {
        Record r = new Record(30, x, y, w, h);
        r.attr(12, 48);
        if (kind != 0) {
            r.attr(157, new byte[] {(byte) kind});
        }
        control(r, form, name, value);
    }

    /** A checkbox, or with radio a radio button. */
    public void checkbox(int x, int y, int w, int h, int form, String name, String value, boolean checked,
            boolean radio) {
        Record r = new Record(15, x, y, w, h);
        r.attr(12, 48);
        r.attr(157, new byte[] {(byte) (radio ? 4 : 3)});
        if (checked) {
            r.attr(83, "checked");
        }
        control(r, form, name, value);
    }

    /** A drop-down list; selected is the index of the chosen option, or -1 for the first. */
    public void select(int x, int y, int w, int h, int form, String name, String[] texts, String[] values,
            int selected) {
        Record r = new Record(22, x, y, w, h);
        r.attr(12, 72);
        r.attr(127, name);
        r.attr(201, form);
        for (int i = 0; i < texts.length; i++) {
            r.attr(12, 64);
            r.attr(155, texts[i]);
            if (values != null && values[i] != null) {
                r.attr(160, values[i]);
            }
            if (i == selected) {
                r.attr(144, "selected");
            }
        }
        r.writeTo(items);
    }

    /** A submit button of the given form. */
    public void submit(int x, int y, int w, int h, int form, String label) {
        Record r = new Record(3, x, y, w, h);
        r.attr(12, 93);
        r.attr(155, label);
        r.attr(201, form);
        r.writeTo(items);
    }

    /** A file field (type 19 with 12 = 48, read as a kind-2 field: the file to upload). */
    public void fileInput(int x, int y, int w, int h, int form, String name) {
        Record r = new Record(19, x, y, w, h);
        r.attr(12, 48);
        control(r, form, name, null);
    }

    /** A text area (type 30 with 12 = 83, read as a kind-12 field). */
    public void textArea(int x, int y, int w, int h, int form, String name, String value) {
        Record r = new Record(30, x, y, w, h);
        r.attr(12, 83);
        control(r, form, name, value);
    }

    /** The whole page: the root element with the title and background, then the elements. */
    public byte[] toByteArray(String title, int width, int height, int background) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        packedInt(body, 0);
        packedInt(body, 0);
        packedInt(body, width);
        packedInt(body, height);
        if (title != null) {
            attribute(body, 155, title);
        }
        attribute(body, 8, new Integer(background));
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        page.write(new byte[6], 0, 6);
        opcode(page, 33);
        // The root's length counts its own (one-byte) length field.
        length(page, body.size() + 1);
        page.write(body.toByteArray(), 0, body.size());
        byte[] rest = items.toByteArray();
        page.write(rest, 0, rest.length);
        return page.toByteArray();
    }

    private void control(Record r, int form, String name, String value) {
        if (name != null) {
            r.attr(148, name);
        }
        if (value != null) {
            r.attr(160, value);
        }
        if (form > 0) {
            r.attr(201, form);
        }
        r.writeTo(items);
    }

    /** One element record being built. */
    private static final class Record {
        private final int type;
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();

        Record(int type, int x, int y, int w, int h) {
            this.type = type;
            if (type != 8) {
                packedInt(body, x);
                packedInt(body, y);
                packedInt(body, w);
                packedInt(body, h);
            }
        }

        void attr(int id, String value) {
            attribute(body, id, value);
        }

        void attr(int id, int value) {
            attribute(body, id, new Integer(value));
        }

        void attr(int id, byte[] value) {
            attribute(body, id, value);
        }

        void writeTo(ByteArrayOutputStream out) {
            opcode(out, type);
            length(out, body.size());
            out.write(body.toByteArray(), 0, body.size());
        }
    }

    /**
     * One attribute record. A String or byte[] value is written with a length (ids of width 0);
     * an Integer as the width the id has: 1, 2 or 4 bytes, or a length-style number (width 3).
     */
    static void attribute(ByteArrayOutputStream out, int id, Object value) {
        opcode(out, id);
        int width = BinaryFormParser.typeWidth((short) id);
        if (value instanceof String || value instanceof byte[]) {
            if (width != 0) {
                throw new IllegalArgumentException("attribute " + id + " holds a number");
            }
            byte[] b = value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8) : (byte[]) value;
            length(out, b.length);
            out.write(b, 0, b.length);
            return;
        }
        int v = ((Integer) value).intValue();
        switch (width) {
            case 1:
                out.write(v);
                break;
            case 2:
                out.write(v >> 8);
                out.write(v);
                break;
            case 4:
                int32(out, v);
                break;
            case 3:
                length(out, v);
                break;
            default:
                throw new IllegalArgumentException("attribute " + id + " holds a string");
        }
    }

    /** An element type or attribute id: one byte, or 0xFF and id - 256 for ids 256 to 511. */
    static void opcode(ByteArrayOutputStream out, int id) {
        if (id < 0 || id == 255 || id > 511) {
            throw new IllegalArgumentException("opcode " + id + " cannot be written");
        }
        if (id > 255) {
            out.write(0xFF);
            out.write(id - 256);
        } else {
            out.write(id);
        }
    }

    /** A length (or width-3 number): one byte up to 254, else 0xFF and a 4-byte big-endian int. */
    static void length(ByteArrayOutputStream out, int n) {
        if (n >= 0 && n < 255) {
            out.write(n);
        } else {
            out.write(0xFF);
            int32(out, n);
        }
    }

    /** Unsigned big-endian 7-bit groups; every byte but the last has 0x80 set. */
    static void packedInt(ByteArrayOutputStream out, int v) {
        if (v < 0) {
            throw new IllegalArgumentException("packed ints are unsigned: " + v);
        }
        int shift = 28;
        while (shift > 0 && (v >>> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(0x80 | ((v >>> shift) & 0x7F));
        }
        out.write(v & 0x7F);
    }

    private static void int32(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}

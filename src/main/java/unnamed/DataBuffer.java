package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Tagged binary stream that the wire structs ({@link Persistent}) are written to and read from.
 * The no-arg constructor gives a writer; (data, start) gives a reader positioned at start.
 * <p>
 * Every field is a head followed by its value. The head is one byte (tag &lt;&lt; 4) | type when
 * the tag is below 15, otherwise 0xF0 | type followed by the tag in one byte (so tags go up to
 * 255). Types: 0 int8, 1 int16, 2 int32, 3 int64 (big-endian; a writer picks the smallest that
 * holds the value), 4 float, 5 double, 6 string with a 1-byte length, 7 string with a 4-byte
 * length, 8 map (count as an integer at tag 0, then each key at tag 0 and value at tag 1),
 * 9 list (count at tag 0, then each element at tag 0), 10 struct begin, 11 struct end (tag 0),
 * 12 zero (the value 0 of any integer type), 13 byte array (a head of type 0 at tag 0, the count
 * at tag 0, then the raw bytes). Booleans are int8 0 or 1. A nested struct is struct begin, its
 * fields, struct end; a top-level struct is written as bare fields.
 * <p>
 * Fields are read forward in ascending tag order. A reader skips fields below the asked tag; a
 * higher tag, a struct end or the end of the data means the field is absent: a required field
 * then throws IOException, an optional one gives 0 (numbers) or null (everything else) and
 * consumes nothing. Containers are decoded by example: a Vector template holds one sample element
 * and a Hashtable template one sample entry; a struct element is a new instance of the sample's
 * class, read by its {@link Persistent#readFrom} method.
 */
public final class DataBuffer {

    /**
     * These are the wire type codes in the low nibble of a head. Changing one breaks every stored
     * or sent struct.
     */
    private static final int INT8 = 0;
    private static final int INT16 = 1;
    private static final int INT32 = 2;
    private static final int INT64 = 3;
    private static final int FLOAT = 4;
    private static final int DOUBLE = 5;
    private static final int STRING1 = 6;
    private static final int STRING4 = 7;
    private static final int MAP = 8;
    private static final int LIST = 9;
    private static final int STRUCT_BEGIN = 10;
    private static final int STRUCT_END = 11;
    private static final int ZERO = 12;
    private static final int SIMPLE_LIST = 13;

    private ByteArrayOutputStream out;
    private byte[] data;
    private int pos;
    private String encoding = "UTF-8";

    // the last head seen by peekHead
    private int headType;
    private int headTag;
    private int headLength;

    /**
     * This is a writer only: data is null, so any read fails with NullPointerException.
     */
    public DataBuffer() {
        out = new ByteArrayOutputStream();
    }

    /**
     * This is a reader only: data is not copied, and out is null, so any write fails.
     */
    public DataBuffer(byte[] data, int start) {
        this.data = data;
        this.pos = start;
    }

    /**
     * Charset of the strings in both directions; "UTF-8" unless set.
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * The bytes written so far.
     */
    public byte[] toByteArray() {
        return out.toByteArray();
    }

    private void writeHead(int type, int tag) {
        // A tag above 255 does not fit the one-byte extended tag.
        if (tag < 0 || tag > 255) {
            throw new IllegalArgumentException("tag out of range: " + tag);
        }
        // Tag 15 needs the extended form because 15 in the high nibble marks it. Tag 20 with type
        // 2 is written as 0xF2 0x14.
        if (tag < 15) {
            out.write((tag << 4) | type);
        } else {
            out.write(0xF0 | type);
            out.write(tag);
        }
    }

    private void writeRaw(long value, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) {
            // Writes the low bytes of value big-endian, so 300 in two bytes is 0x01 0x2C.
            out.write((int) (value >>> (i << 3)));
        }
    }

    /**
     * Writes an integer of any width (byte, short, int and long arguments all land here) in the
     * smallest type that holds it.
     */
    public void write(long value, int tag) {
        // Zero is the head alone with no value bytes. 200 is above 127, so it goes out as INT16.
        if (value == 0) {
            writeHead(ZERO, tag);
        } else if (value >= -128 && value <= 127) {
            writeHead(INT8, tag);
            writeRaw(value, 1);
        } else if (value >= -32768 && value <= 32767) {
            writeHead(INT16, tag);
            writeRaw(value, 2);
        } else if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
            writeHead(INT32, tag);
            writeRaw(value, 4);
        } else {
            writeHead(INT64, tag);
            writeRaw(value, 8);
        }
    }

    public void write(boolean value, int tag) {
        // False goes out as the ZERO head, not as int8 0. The readers take both.
        write(value ? 1L : 0L, tag);
    }

    /**
     * A null string is refused with NullPointerException.
     */
    public void write(String value, int tag) throws IOException {
        byte[] bytes = value.getBytes(encoding);
        // The length counts encoded bytes, not characters. A 300-byte string is STRING4 with the
        // length 00 00 01 2C.
        if (bytes.length <= 255) {
            writeHead(STRING1, tag);
            writeRaw(bytes.length, 1);
        } else {
            writeHead(STRING4, tag);
            writeRaw(bytes.length, 4);
        }
        out.write(bytes, 0, bytes.length);
    }

    /**
     * A null array is written empty.
     */
    public void write(byte[] value, int tag) {
        int length = value == null ? 0 : value.length;
        writeHead(SIMPLE_LIST, tag);
        // This element-type head carries no value; readers step over it with skipHead.
        writeHead(INT8, 0);
        // The count is itself an integer field at tag 0.
        write((long) length, 0);
        if (length > 0) {
            out.write(value, 0, length);
        }
    }

    /**
     * A null array is written empty.
     */
    public void write(short[] value, int tag) {
        int length = value == null ? 0 : value.length;
        writeHead(LIST, tag);
        write((long) length, 0);
        for (int i = 0; i < length; i++) {
            // Each element is a full field at tag 0, so it takes the smallest width that holds it.
            write((long) value[i], 0);
        }
    }

    /**
     * Elements may be anything {@link #write(Object, int)} takes. A null list is written empty.
     */
    public void write(Vector value, int tag) throws IOException {
        int length = value == null ? 0 : value.size();
        writeHead(LIST, tag);
        write((long) length, 0);
        for (int i = 0; i < length; i++) {
            write(value.elementAt(i), 0);
        }
    }

    /**
     * Keys and values may be anything {@link #write(Object, int)} takes. A null map is written
     * empty.
     */
    public void write(Hashtable value, int tag) throws IOException {
        int length = value == null ? 0 : value.size();
        writeHead(MAP, tag);
        write((long) length, 0);
        if (length > 0) {
            // Hashtable enumeration order is not defined, so equal maps may be written with their
            // entries in different orders.
            for (Enumeration keys = value.keys(); keys.hasMoreElements();) {
                Object key = keys.nextElement();
                write(key, 0);
                write(value.get(key), 1);
            }
        }
    }

    /**
     * A nested struct: struct begin, the fields its {@link Persistent#writeTo} writes, struct end.
     */
    public void write(Persistent value, int tag) throws IOException {
        writeHead(STRUCT_BEGIN, tag);
        value.writeTo(this);
        // The end head always uses tag 0; seek stops at it whatever tag it is looking for.
        writeHead(STRUCT_END, 0);
    }

    /**
     * Writes a value by its runtime type: Byte, Short, Integer, Long, Boolean, String, byte[],
     * short[], int[], long[], boolean[], String[], Vector, Hashtable or Persistent. Other arrays
     * are lists. Null is refused.
     */
    public void write(Object value, int tag) throws IOException {
        if (value instanceof Persistent) {
            write((Persistent) value, tag);
        } else if (value instanceof String) {
            write((String) value, tag);
        } else if (value instanceof Integer) {
            write((long) ((Integer) value).intValue(), tag);
        } else if (value instanceof Byte) {
            write((long) ((Byte) value).byteValue(), tag);
        } else if (value instanceof Short) {
            write((long) ((Short) value).shortValue(), tag);
        } else if (value instanceof Long) {
            write(((Long) value).longValue(), tag);
        } else if (value instanceof Boolean) {
            write(((Boolean) value).booleanValue(), tag);
        } else if (value instanceof byte[]) {
            write((byte[]) value, tag);
        } else if (value instanceof short[]) {
            write((short[]) value, tag);
        } else if (value instanceof Vector) {
            write((Vector) value, tag);
        } else if (value instanceof Hashtable) {
            write((Hashtable) value, tag);
        } else if (value instanceof int[]) {
            int[] array = (int[]) value;
            writeHead(LIST, tag);
            write((long) array.length, 0);
            for (int i = 0; i < array.length; i++) {
                write((long) array[i], 0);
            }
        } else if (value instanceof long[]) {
            long[] array = (long[]) value;
            writeHead(LIST, tag);
            write((long) array.length, 0);
            for (int i = 0; i < array.length; i++) {
                write(array[i], 0);
            }
        } else if (value instanceof boolean[]) {
            boolean[] array = (boolean[]) value;
            writeHead(LIST, tag);
            write((long) array.length, 0);
            for (int i = 0; i < array.length; i++) {
                write(array[i], 0);
            }
        } else if (value instanceof Object[]) {
            Object[] array = (Object[]) value;
            writeHead(LIST, tag);
            write((long) array.length, 0);
            for (int i = 0; i < array.length; i++) {
                write(array[i], 0);
            }
        } else if (value == null) {
            // Null fails every instanceof test above, so it reaches this branch.
            throw new NullPointerException("null value at tag " + tag);
        } else {
            throw new IllegalArgumentException("cannot write " + value.getClass().getName());
        }
    }

    private void need(int count) throws IOException {
        // A negative length read from the data, such as a 4-byte string length, is reported here
        // as truncated data.
        if (count < 0 || pos + count > data.length) {
            throw new IOException("unexpected end of data");
        }
    }

    private void peekHead() throws IOException {
        need(1);
        int b = data[pos] & 0xFF;
        headType = b & 0x0F;
        headTag = b >> 4;
        headLength = 1;
        // 15 in the high nibble means the real tag is in the next byte.
        if (headTag == 15) {
            need(2);
            headTag = data[pos + 1] & 0xFF;
            headLength = 2;
        }
    }

    /**
     * Moves past the head of the field with this tag and returns its type, or returns -1 for an
     * absent optional field without consuming it.
     */
    private int seek(int tag, boolean required) throws IOException {
        while (pos < data.length) {
            peekHead();
            // A struct end closes the current struct whatever its tag. A higher tag means the
            // field is absent, since tags ascend. Neither is consumed, so the outer reader still
            // sees it. The struct-end test comes first because an end head carries tag 0.
            if (headType == STRUCT_END || headTag > tag) {
                break;
            }
            pos += headLength;
            if (headTag == tag) {
                return headType;
            }
            // A field with a lower tag is unknown here and is skipped whole, nested containers
            // included.
            skipValue(headType);
        }
        if (required) {
            throw new IOException("required field " + tag + " is missing");
        }
        return -1;
    }

    // the element-type head of a byte array carries no value
    private void skipHead() throws IOException {
        peekHead();
        pos += headLength;
    }

    private void skipField() throws IOException {
        peekHead();
        pos += headLength;
        skipValue(headType);
    }

    private void skipValue(int type) throws IOException {
        int count;
        switch (type) {
        case INT8:
            count = 1;
            break;
        case INT16:
            count = 2;
            break;
        case INT32:
        case FLOAT:
            count = 4;
            break;
        case INT64:
        case DOUBLE:
            count = 8;
            break;
        case STRING1:
            need(1);
            count = data[pos++] & 0xFF;
            break;
        case STRING4:
            count = (int) readRaw(4);
            break;
        case MAP:
            // A map holds two fields per entry, the key and the value.
            count = readCount() * 2;
            for (int i = 0; i < count; i++) {
                skipField();
            }
            return;
        case LIST:
            count = readCount();
            for (int i = 0; i < count; i++) {
                skipField();
            }
            return;
        case STRUCT_BEGIN:
            // A nested struct is skipped through its matching end, deeper nesting included.
            skipToStructEnd();
            return;
        case STRUCT_END:
        case ZERO:
            return;
        case SIMPLE_LIST:
            // A byte array is skipped as its element-type head, then its count, then its raw
            // bytes.
            skipHead();
            count = readCount();
            break;
        default:
            throw new IOException("unknown type " + type);
        }
        need(count);
        pos += count;
    }

    private void skipToStructEnd() throws IOException {
        while (true) {
            peekHead();
            pos += headLength;
            if (headType == STRUCT_END) {
                return;
            }
            skipValue(headType);
        }
    }

    private long readRaw(int bytes) throws IOException {
        need(bytes);
        // the first byte keeps its sign, so narrow values widen as signed numbers
        long value = data[pos++];
        for (int i = 1; i < bytes; i++) {
            value = (value << 8) | (data[pos++] & 0xFF);
        }
        return value;
    }

    private long readNumberValue(int type) throws IOException {
        switch (type) {
        case ZERO:
            return 0;
        case INT8:
            return readRaw(1);
        case INT16:
            return readRaw(2);
        case INT32:
            return readRaw(4);
        case INT64:
            return readRaw(8);
        default:
            throw new IOException("type " + type + " is not an integer");
        }
    }

    private int readCount() throws IOException {
        long count = readLong(0, true);
        // Every element takes at least one byte, so a count above the data length cannot be right.
        // Refusing it also stops a huge allocation from a corrupt count.
        if (count < 0 || count > data.length) {
            throw new IOException("bad element count " + count);
        }
        return (int) count;
    }

    /**
     * An integer of any wire width, widened to long.
     */
    public long readLong(int tag, boolean required) throws IOException {
        int type = seek(tag, required);
        if (type < 0) {
            return 0;
        }
        return readNumberValue(type);
    }

    public String readString(int tag, boolean required) throws IOException {
        int type = seek(tag, required);
        if (type < 0) {
            return null;
        }
        int length;
        if (type == STRING1) {
            // The mask keeps lengths 128 to 255 positive, because readRaw widens the byte with its
            // sign.
            length = (int) (readRaw(1) & 0xFF);
        } else if (type == STRING4) {
            length = (int) readRaw(4);
        } else {
            throw new IOException("type " + type + " is not a string");
        }
        need(length);
        String value = new String(data, pos, length, encoding);
        pos += length;
        return value;
    }

    /**
     * Reads a byte array. The first argument is not used: pass (byte) 0.
     */
    public byte[] readObject(byte elementKind, int tag, boolean required) throws IOException {
        int type = seek(tag, required);
        if (type < 0) {
            return null;
        }
        return readBytesValue(type);
    }

    private byte[] readBytesValue(int type) throws IOException {
        int count;
        byte[] value;
        if (type == SIMPLE_LIST) {
            skipHead();
            count = readCount();
            need(count);
            value = new byte[count];
            System.arraycopy(data, pos, value, 0, count);
            pos += count;
        } else if (type == LIST) {
            count = readCount();
            value = new byte[count];
            for (int i = 0; i < count; i++) {
                value[i] = (byte) readLong(0, true);
            }
        } else {
            throw new IOException("type " + type + " is not a byte array");
        }
        return value;
    }

    /**
     * Reads an integer array whose element kind is 0 (byte[]), 1 (short[]), 2 (int[]) or 3
     * (long[]).
     */
    public Object readArray(byte elementKind, int tag, boolean required) throws IOException {
        int type = seek(tag, required);
        if (type < 0) {
            return null;
        }
        if (elementKind == 0) {
            return readBytesValue(type);
        }
        if (type != LIST) {
            throw new IOException("type " + type + " is not a list");
        }
        int count = readCount();
        if (elementKind == 1) {
            short[] value = new short[count];
            for (int i = 0; i < count; i++) {
                // The cast narrows without a check, so an out-of-range value keeps only its low
                // bits.
                value[i] = (short) readLong(0, true);
            }
            return value;
        } else if (elementKind == 2) {
            int[] value = new int[count];
            for (int i = 0; i < count; i++) {
                value[i] = (int) readLong(0, true);
            }
            return value;
        } else if (elementKind == 3) {
            long[] value = new long[count];
            for (int i = 0; i < count; i++) {
                value[i] = readLong(0, true);
            }
            return value;
        }
        throw new IllegalArgumentException("unknown element kind " + elementKind);
    }

    /**
     * Reads a list whose elements have the type of template.elementAt(0).
     */
    public Vector readVector(Vector template, int tag, boolean required) throws IOException {
        int type = seek(tag, required);
        if (type < 0) {
            return null;
        }
        if (type != LIST) {
            throw new IOException("type " + type + " is not a list");
        }
        // The template must hold at least one element, even for an empty list, or elementAt
        // throws. The sample only gives the element type.
        Object sample = template.elementAt(0);
        int count = readCount();
        Vector value = new Vector(count);
        for (int i = 0; i < count; i++) {
            value.addElement(read(newTemplate(sample), 0, true));
        }
        return value;
    }

    /**
     * Reads a map whose keys and values have the types of the template's single entry.
     */
    public Hashtable readHashtable(Hashtable template, int tag, boolean required) throws IOException {
        int type = seek(tag, required);
        if (type < 0) {
            return null;
        }
        if (type != MAP) {
            throw new IOException("type " + type + " is not a map");
        }
        // An empty template makes nextElement throw NoSuchElementException, even when the map on
        // the wire is empty.
        Object sampleKey = template.keys().nextElement();
        Object sampleValue = template.get(sampleKey);
        int count = readCount();
        // A count of zero still gets capacity 1.
        Hashtable value = new Hashtable(count == 0 ? 1 : count);
        for (int i = 0; i < count; i++) {
            Object key = read(newTemplate(sampleKey), 0, true);
            // Each entry restarts at tag 0 for the key and tag 1 for the value; seek only scans
            // forward from where the previous field ended.
            value.put(key, read(newTemplate(sampleValue), 1, true));
        }
        return value;
    }

    /**
     * Reads a nested struct into template through its {@link Persistent#readFrom} method and returns
     * it; fields the struct does not read are skipped up to its end.
     */
    public Persistent readStruct(Persistent template, int tag, boolean required) throws IOException {
        int type = seek(tag, required);
        if (type < 0) {
            return null;
        }
        if (type != STRUCT_BEGIN) {
            throw new IOException("type " + type + " is not a struct");
        }
        // readFrom reads only the fields it knows. skipToStructEnd then consumes the rest and the
        // end head, so the outer reader resumes after the struct.
        template.readFrom(this);
        skipToStructEnd();
        return template;
    }

    /**
     * Reads a value of the template's type: Byte, Short, Integer, Long or Boolean (boxed),
     * String, byte[], short[], int[], long[], Vector, Hashtable or Persistent (filled in).
     */
    public Object read(Object template, int tag, boolean required) throws IOException {
        // Struct, string, array and container templates are handled first; any other template is
        // read as an integer field.
        if (template instanceof Persistent) {
            return readStruct((Persistent) template, tag, required);
        } else if (template instanceof String) {
            return readString(tag, required);
        } else if (template instanceof byte[]) {
            return readObject((byte) 0, tag, required);
        } else if (template instanceof Vector) {
            return readVector((Vector) template, tag, required);
        } else if (template instanceof Hashtable) {
            return readHashtable((Hashtable) template, tag, required);
        } else if (template instanceof short[]) {
            return readArray((byte) 1, tag, required);
        } else if (template instanceof int[]) {
            return readArray((byte) 2, tag, required);
        } else if (template instanceof long[]) {
            return readArray((byte) 3, tag, required);
        }
        int type = seek(tag, required);
        if (type < 0) {
            return null;
        }
        long value = readNumberValue(type);
        if (template instanceof Integer) {
            // The cast keeps only the low bits of a wider wire value.
            return new Integer((int) value);
        } else if (template instanceof Byte) {
            return new Byte((byte) value);
        } else if (template instanceof Short) {
            return new Short((short) value);
        } else if (template instanceof Long) {
            return new Long(value);
        } else if (template instanceof Boolean) {
            // Any non-zero value reads as true.
            return new Boolean(value != 0);
        }
        // By this point the field's head and value have already been consumed.
        throw new IllegalArgumentException("cannot read " + template);
    }

    /**
     * A struct sample is instantiated again for every element; other samples serve as they are.
     */
    private static Object newTemplate(Object sample) throws IOException {
        // readStruct fills its template in place, so a struct sample is copied for every element;
        // reusing one would make every element the same object.
        if (sample instanceof Persistent) {
            try {
                // The sample's class needs a no-arg constructor accessible here.
                return sample.getClass().newInstance();
            } catch (Exception e) {
                throw new IOException("cannot create " + sample.getClass().getName());
            }
        }
        return sample;
    }
}

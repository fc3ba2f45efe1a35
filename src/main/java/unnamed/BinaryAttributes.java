/*
 * Reads typed attributes out of a packed byte record and builds such records from a table of
 * decimal opcodes and string values. Each entry is an opcode followed by a value whose layout
 * BinaryFormParser.typeWidth picks from the opcode: width 0 is a length-prefixed byte run, and
 * widths 1, 2 and 4 are fixed-size numbers. The getters scan from offset 0, stepping over each
 * opcode with opcodeSize and each value with valueSize until the key matches, and encode writes
 * entries in that opcode-then-value shape.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class BinaryAttributes extends BaseItem {

    /**
     * The packed entries; the getters only read this array and never change it.
     */
    private byte[] data;

    public BinaryAttributes(DataBlock block, byte[] data) {
        super(block);
        this.data = data;
    }

    /**
     * Returns true when the first entry with this key holds a nonzero value, and false when the
     * key is absent, so a missing attribute reads the same as an explicit zero.
     */
    public final boolean getBoolAttr(short key) {
        int offset = 0;

        while (offset < this.data.length) {
            short currentKey = BinaryFormParser.readOpcode(this.data, offset);
            offset += BinaryFormParser.opcodeSize(this.data, offset);

            if (key == currentKey) {
                int type = BinaryFormParser.typeWidth(key);
                switch (type) {
                    case 0:
                        int size = BinaryFormParser.readLength(this.data, offset);
                        int skip = BinaryFormParser.lengthPrefixSize(this.data, offset);
                        int pos = offset + skip;
                        // A length-prefixed value counts as a boolean only when it is exactly one
                        // byte long; for example a two-byte run 01 00 returns false even though
                        // its first byte is nonzero.
                        if (size == 1) {
                            return this.data[pos] != 0;
                        }
                        return false;
                    case 1:
                        return this.data[offset] != 0;
                    case 2:
                        return BinaryFormParser.readUnsignedShort(this.data, offset) != 0;
                    case 4:
                        return BinaryFormParser.readInt(this.data, offset) != 0;
                    default:
                        // other widths skip the value and scan on
                        break;
                }
            }

            // Reached for keys that do not match and for matched keys of an unhandled width, so in
            // the second case the scan goes on and a later entry with the same key can still
            // match.
            int skipBytes = BinaryFormParser.valueSize(this.data, currentKey, offset);
            offset += skipBytes;
        }

        return false;
    }

    public final String getStringAttribute(short key) {
        int type = BinaryFormParser.typeWidth(key);
        // Only width-0 keys hold byte runs, so any other key returns null without scanning the
        // data.
        if (type != 0) {
            return null;
        }

        int offset = 0;

        while (offset < this.data.length) {
            short currentKey = BinaryFormParser.readOpcode(this.data, offset);
            offset += BinaryFormParser.opcodeSize(this.data, offset);

            if (key == currentKey) {
                int size = BinaryFormParser.readLength(this.data, offset);
                int skip = BinaryFormParser.lengthPrefixSize(this.data, offset);
                int pos = offset + skip;
                byte[] bytes = new byte[size];
                // The copy covers exactly size bytes after the length prefix, so
                // normalizeLeadingSpace edits the copy and the stored data stays unchanged.
                System.arraycopy(this.data, pos, bytes, 0, size);
                BinaryFormParser.normalizeLeadingSpace(bytes);
                String result = "";
                try {
                    result = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
                return result;
            }

            int skip = BinaryFormParser.valueSize(this.data, currentKey, offset);
            offset += skip;
        }
        // Null means the key was absent, which callers can tell apart from a present but empty
        // string.
        return null;
    }

    public final int getIntAttribute(short key) {
        // On an item whose inherited type is 0x32, key 0x9D always reads as 0; every other case is
        // looked up by findIntValue across the whole data array.
        return this.type == 0x32 && key == 0x9D ? 0 : BinaryFormParser.findIntValue(this.type, key, 0, this.data.length, this.data);
    }

    /**
     * Entry order follows the Hashtable's key enumeration, not insertion order. A key whose text
     * is not a short throws NumberFormatException out of this method, and null is returned only
     * after an IOException.
     */
    public static byte[] encode(Hashtable table) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            Enumeration keys = table.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                String keyStr = new StringBuffer().append(key).append("").toString();
                short code = Short.parseShort(keyStr);
                String value = (String) table.get(key);

                // writeByte keeps only the low 8 bits, so an opcode above 255 is written without
                // its high byte.
                dos.writeByte(code);
                int type = BinaryFormParser.typeWidth(code);
                switch (type) {
                    case 0:
                        byte[] bytes = value.getBytes("UTF-8");
                        int len = bytes.length;
                        // A string is written as the byte 255, a 4-byte big-endian length, then
                        // its UTF-8 bytes; for example "hi" becomes FF 00 00 00 02 68 69 after the
                        // opcode byte.
                        dos.writeByte(255);
                        dos.writeInt(len);
                        dos.write(bytes);
                        break;
                    case 1:
                        dos.writeByte(Integer.parseInt(value));
                        break;
                    case 2:
                        dos.writeShort(Integer.parseInt(value));
                        break;
                    case 4:
                        dos.writeInt(Integer.parseInt(value));
                        break;
                    // Width 3 uses the same 255 marker followed by a 4-byte int, but holds a
                    // parsed number instead of text.
                    case 3:
                        dos.writeByte(255);
                        dos.writeInt(Integer.parseInt(value));
                        break;
                    // Opcodes of any other width are written with no value bytes after them.
                    default:
                        break;
                }
            }
            return baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                dos.close();
            } catch (Exception e) {
            }
            try {
                baos.close();
            } catch (Exception e) {
            }
        }
        return null;
    }
}

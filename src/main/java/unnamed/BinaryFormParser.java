/*
 * Decodes a tagged binary page format into a DataBlock. The input has a header with geometry and
 * page-level attributes, then a stream of length-prefixed items that become BaseItem, CheckItem or
 * ProfileData records, along with NamedGroup form groups and TokenRule option lists. Opcodes and
 * lengths both use a one-byte form with a 0xFF escape, and typeWidth says how many bytes to skip
 * for an attribute no branch handles. parse can be called again on a longer buffer: parsed and
 * resumeOffset record that the header is done and where the first unread item starts. Items join a
 * group by matching their attribute 201 against groupId values of groups already added to
 * document.forms, so a group must appear before its members.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class BinaryFormParser {

    /**
     * Record that the header and every item are written into; parse returns at once when it is
     * null.
     */
    private DataBlock document;
    /**
     * Receives decoded text from header tag 155 and from item tag 156.
     */
    private ValueListener listener;
    /**
     * Smallest positive version number seen so far in strict mode; 0 means none has been accepted
     * yet.
     */
    private int minVersion = 0;
    /**
     * When true, parse also scans plain items for a version number and fills minVersion and
     * version.
     */
    private boolean strictMode = false;
    /**
     * Attribute 110 of the item that last lowered minVersion; null until one is accepted.
     */
    public String version = null;
    /**
     * Set by parseHeader on success, so later parse calls skip the header and continue from
     * resumeOffset.
     */
    public boolean parsed = false;
    /**
     * Byte offset of the first item not yet fully parsed. It only moves past an item once that
     * item is complete, so a call on a longer buffer retries a cut-off item.
     */
    public int resumeOffset = 0;

    public BinaryFormParser(ValueListener listener, DataBlock document, boolean strictMode) {
        this.listener = listener;
        this.document = document;
        this.strictMode = strictMode;
    }

    /**
     * Number of bytes an attribute value occupies after its opcode, based on typeWidth. Blobs
     * count their length prefix plus the payload, and length-style values count only the prefix.
     */
    public static int valueSize(byte[] data, short tag, int offset) {
        int size = 0;
        if (typeWidth(tag) == 0) {
            // Example: a prefix byte 0x03 gives 3 + 1 = 4 bytes, and 0xFF 00 00 01 00 gives 256 +
            // 5 = 261 bytes.
            size = readLength(data, offset) + (data[offset] == (byte) 0xFF ? 5 : 1);
        } else {
            switch (typeWidth(tag)) {
                case 1:
                    return 1;
                case 2:
                    return 2;
                case 3:
                    // A width-3 value is itself a length-encoded number with no payload after it,
                    // so its size is just the prefix size.
                    if (data[offset] == (byte) 0xFF) {
                        return 5;
                    } else {
                        return 1;
                    }
                case 4:
                    return 4;
            }
        }
        return size;
    }

    /**
     * Changes a leading newline byte into a space in place; empty arrays are left untouched.
     */
    public static void normalizeLeadingSpace(byte[] b) {
        if (b.length > 0) b[0] = b[0] == '\n' ? (byte) ' ' : b[0];
    }

    /**
     * Big-endian two-byte read returned as a signed short, so bytes FF FF give -1; callers mask
     * with 0xFFFF to get 65535.
     */
    public static short readUnsignedShort(byte[] data, int offset) {
        return (short) (((short) (data[offset++] & 0xff) << 8) | (data[offset] & 0xff));
    }

    /**
     * Big-endian four-byte read starting at offset; for example 00 12 34 56 gives 0x123456.
     */
    public static int readInt(byte[] data, int offset) {
        return ((data[offset++] & 0xff) << 0x18) | ((data[offset++] & 0xff) << 0x10) | ((data[offset++] & 0xff) << 0x08) | (data[offset] & 0xff);
    }

    // A length is one byte, or 0xFF followed by a 4-byte big-endian int.
    static int readLength(byte[] data, int offset) {
        if (data[offset] == (byte) 0xFF) {
            offset++;
            // The four bytes after 0xFF can set the sign bit: 0xFF 80 00 00 00 yields
            // Integer.MIN_VALUE, the value some callers test against.
            return ((data[offset++] & 0xff) << 0x18) | ((data[offset++] & 0xff) << 0x10) | ((data[offset++] & 0xff) << 0x08) | (data[offset] & 0xff);
        } else {
            return data[offset] & 0xff;
        }
    }

    // Big-endian 7-bit groups; the high bit marks that more bytes follow.
    private static int readPackedInt(byte[] data, int offset) {

        // Example: bytes 0x81 0x05 give mant = 1 after the first byte, then (1 << 7) | 5 = 133.
        int mant = 0;
        while ((data[offset] & 0x80) != 0) {
            mant = (mant << 7) | (data[offset] & 0x7f);
            offset++;
        }
        return (mant << 7) | (data[offset] & 0x7f);
    }

    /**
     * Counts the bytes of a packed integer up to and including the first byte whose high bit is
     * clear; 0x81 0x05 gives 2.
     */
    private static int packedIntLength(byte[] data, int offset) {
        int start = offset;
        while ((data[offset] & 0x80) != 0) {
            offset++;
        }
        return offset - start + 1;
    }

    /**
     * Size of the length prefix at offset: 5 for the 0xFF escape form, otherwise 1.
     */
    static int lengthPrefixSize(byte[] data, int offset) {
        if (data[offset] == (byte) 0xFF) {
            return 5;
        } else {
            return 1;
        }
    }

    // Fixed value width of a tag in bytes; 3 means a length-style value, 0 a length-prefixed blob.
    static byte typeWidth(short tag) {
        // Tags not listed fall through to 0, so valueSize treats any unknown tag as a
        // length-prefixed blob.
        switch (tag) {
            case 0:
            case 3:
            case 4:
            case 9:
            case 11:
                return 2;
            case 12:
            case 14:
            case 202:
            case 205:
            case 207:
            case 209:
            case 211:
            case 213:
                return 1;
            case 77:
            case 92:
            case 109:
            case 123:
            case 138:
            case 146:
            case 165:
            case 199:
            case 200:
            case 201:
            case 204:
                return 3;
            case 7:
            case 8:
            case 206:
            case 208:
            case 210:
            case 212:
            case 214:
                return 4;
            default:
                break;
        }
        return 0;
    }

    /**
     * One-byte opcodes stand for themselves; 0xFF escapes to 0x100 plus the next byte, so FF 05
     * reads as 261.
     */
    static short readOpcode(byte[] data, int offset) {
        return (short) (data[offset] == (byte) 0xFF ? data[offset + 1] & 0xFF | 0x100 : data[offset] & 0xFF);
    }

    /**
     * Size of the opcode at offset, matching readOpcode: 2 after a 0xFF escape, otherwise 1.
     */
    static short opcodeSize(byte[] data, int offset) {
        return (short) (data[offset] == (byte) 0xFF ? 2 : 1);
    }

    /**
     * Scans the attribute region itemStart..itemStart+len for the first attribute with the given
     * tag and decodes it as an int by its width. Returns Integer.MIN_VALUE if the tag is absent or
     * its blob is too long to fit.
     */
    static int findIntValue(short parent, short tag, int itemStart, int len, byte[] data) {
        // For parent 49, tag 12 answers 2 without reading the data.
        if (parent == 49) {
            switch (tag) {
                case 12:
                    return 2;
            }
        }
        int offset = itemStart;
        byte[] b = data;
        // Each step reads an opcode and, if it is not the wanted tag, skips its value with
        // valueSize, so the walk depends on typeWidth matching the encoded sizes.
        while (offset < itemStart + len) {
            short tag1 = readOpcode(b, offset);
            offset += opcodeSize(b, offset);
            if (tag == tag1) {
                switch (typeWidth(tag)) {
                    case 1:
                        // The byte is returned signed, so 0xC8 comes back as -56.
                        return b[offset];
                    case 2:
                        return readUnsignedShort(b, offset) & 0xFFFF;
                    case 4:
                        return readInt(b, offset);
                    case 3:
                        return readLength(b, offset);
                    // A blob of up to four bytes is built big-endian; for example 01 02 gives 258,
                    // and an empty blob gives 0.
                    case 0: {
                        int len2 = readLength(b, offset);
                        int valueStart = offset + lengthPrefixSize(b, offset);
                        if (len2 <= 4) {
                            int value = 0;
                            for (int i = 0; i < len2; i++) {
                                value = value << 8 | b[valueStart + i] & 0xff;
                            }
                            return value;
                        }
                        return Integer.MIN_VALUE;
                    }
                }
            }
            offset += valueSize(b, tag1, offset);
        }
        return Integer.MIN_VALUE;
    }

    public static String readString(byte[] b, int off, int len) {
        String data = "";
        try {
            // Comparing off with b.length - len instead of off + len with b.length keeps large
            // values from overflowing; any bad range returns the empty string.
            if (len < 0 || off < 0 || off > b.length - len) {
                return data;
            }
            byte[] copy = new byte[len];
            System.arraycopy(b, off, copy, 0, len);
            // A leading newline becomes a space before decoding, and any decoding exception also
            // leaves the result as "".
            normalizeLeadingSpace(copy);
            data = new String(copy, "UTF-8");
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Reads the header, which starts at byte 6 and must open with opcode 33, then fills document
     * geometry and page-level attributes. Returns the offset just past the header's attribute
     * loop, where the first item starts, or -1 on a short buffer, a wrong opcode, a bad text
     * length or any exception.
     */
    private int parseHeader(byte[] b) {
        try {
            if (b == null || b.length < 6) {
                return -1;
            }
            // The first six bytes are skipped without being read.
            int offset = 6;
            short headerOpcode = readOpcode(b, offset);
            offset += opcodeSize(b, offset);
            if (headerOpcode != (short) 33) {
                return -1;
            }
            int itemsLen = readLength(b, offset);
            offset += lengthPrefixSize(b, offset);
            // The end is counted from the last byte of the length prefix. Example: opcode at 6,
            // one-byte length 20 at 7, items start at 8, so itemsEnd = 20 + 7 = 27.
            int itemsEnd = itemsLen + (offset - 1);
            if (b.length < itemsEnd) {
                return -1;
            }
            // The four packed integers come first and in this order: x, y, width, height.
            document.x = readPackedInt(b, offset);
            offset += packedIntLength(b, offset);
            document.y = readPackedInt(b, offset);
            offset += packedIntLength(b, offset);
            document.width = readPackedInt(b, offset);
            offset += packedIntLength(b, offset);
            document.height = readPackedInt(b, offset);
            offset += packedIntLength(b, offset);
            // document.offset and length mark the header attributes that follow the geometry.
            document.offset = offset;
            document.length = itemsEnd - offset;
            while (offset < itemsEnd) {
                short tag = readOpcode(b, offset);
                offset += opcodeSize(b, offset);
                switch (tag) {
                    default:
                        offset += valueSize(b, tag, offset);
                        break;
                    case 8:
                        // Only the low 24 bits of the four-byte value are kept.
                        document.background = (readInt(b, offset)) & 0xFFFFFF;
                        offset += 4;
                        break;
                    case 12:
                        document.code = b[offset++];
                        // A code byte of 58 is followed directly by an option list, which
                        // parseOptions appends to document.entries; the returned byte count is
                        // added to offset.
                        if (document.code == 58) {
                            offset += parseOptions(document.entries, b, offset, itemsEnd);
                        }
                        break;
                    case 14:
                        document.version = b[offset++];
                        break;
                    case 155:

                        // Text of tag 155 is bounds-checked before copying; a bad length makes the
                        // whole header fail with -1.
                        int size = readLength(b, offset);
                        offset += lengthPrefixSize(b, offset);
                        if (size < 0 || offset > b.length - size) {
                            return -1;
                        }

                        byte[] value = new byte[size];
                        System.arraycopy(b, offset, value, 0, size);
                        offset += size;

                        try {
                            String str = new String(value, "UTF-8");
                            listener.onText(str);
                        } catch (UnsupportedEncodingException e) {
                        }
                        break;
                }
            }
            // Returns the loop's final offset, which can pass itemsEnd if the last value was
            // larger than the declared end.
            parsed = true;
            return offset;
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Parses the header once, then reads items from resumeOffset until the buffer ends or an item
     * is incomplete. Each item is classified by its opcode and attribute 12, turned into the
     * matching record and added to document.items.
     */
    public final void parse(byte[] b) {
        if (document == null) {
            return;
        }
        if (b == null || b.length == 0) {
            return;
        }
        int offset = 0;
        // On a later call the header is not re-read; the buffer is assumed to start with the same
        // bytes, since offsets carry over.
        if (!parsed) {
            offset = parseHeader(b);
            if (offset < 0) {
                return;
            }
            resumeOffset = offset;
        } else {
            offset = resumeOffset;
        }
        int eof = b.length;
        try {
            while (offset < eof) {
                BaseItem item = new BaseItem(document);
                short tag = readOpcode(b, offset);
                offset += opcodeSize(b, offset);
                // An opcode with nothing after it ends the call without advancing resumeOffset.
                if (eof <= offset) {
                    return;
                }
                item.type = tag;
                int len = readLength(b, offset);
                offset += lengthPrefixSize(b, offset);
                // An item whose declared length runs past the buffer is left for a later call;
                // resumeOffset still points at its opcode.
                if (eof < offset + len) {
                    return;
                }
                // Decodes geometry and attributes; this also sets item.offset and item.length to
                // the attribute region used below, and can register groups and option lists on
                // document.
                readAttributes(item, b, offset, len);
                // 127 means the item needs no special record. Any other value picks a CheckItem
                // kind, or the ProfileData path for 4.
                int zone = 127;
                // The int value of the item's attribute 12 is narrowed to a short and used to
                // select a zone alongside the opcode.
                short type = (short) item.getIntAttribute((short) 12);
                switch (tag) {
                    case 3:
                        if (type == 48) {
                            zone = 0;
                        }
                        break;
                    case 8:
                        // Opcode 8 with attribute 12 of 99 or 92 is added to the parts of every
                        // form whose groupId equals its attribute 201. It keeps zone 127, so it is
                        // also added to document.items below.
                        if (type == 99 || type == 92) {
                            int zoneRef = item.getIntAttribute((short) 201);
                            if (document.forms != null && (zoneRef != Integer.MIN_VALUE)) {
                                for (int i = 0; i < document.forms.size(); i++) {
                                    NamedGroup def;
                                    if ((def = (NamedGroup) document.forms.get(i)).groupId == zoneRef) {
                                        def.parts.addElement(item);
                                    }
                                }
                            }
                        }
                        break;
                    case 15:
                        if (type == 48) {
                            zone = 0;
                        }
                        break;
                    case 19:
                        zone = 2;
                        break;
                    case 21:
                        if (type == 48) {
                            zone = 5;
                        }
                        break;
                    case 22:
                        if (type == 72) {
                            zone = 4;
                        }
                        break;
                    case 23:
                        zone = 4;
                        break;
                    case 30:
                        if (type == 48) {
                            zone = 0;
                        } else if (type == 83) {
                            zone = 12;
                        }
                        break;
                    case 36:
                        if (type == 48) {
                            zone = 6;
                            break;
                        }
                        break;
                    default:
                        break;
                }
                if (zone != 127) {
                    switch (zone) {
                        case 4:
                            // Zone 4 comes only from opcodes 22 and 23. Those items become a
                            // ProfileData whose attribute region is decoded into entries, a name,
                            // a lock flag, a multiple flag and an optional group link.
                            if (item.type == 22 || item.type == 23) {
                                ProfileData section;
                                (section = new ProfileData(item.owner)).copyFrom(item);
                                int ofs = item.offset;
                                int len_3 = item.length;
                                int offset_1 = ofs;
                                byte[] b_ = b;
                                ProfileData pg = section;
                                // An empty region, or one that runs past the buffer, leaves the
                                // section without decoded entries, but it is still added to
                                // document.items.
                                if (len_3 > 0 && b_.length >= len_3 + offset_1) {
                                    int eok = len_3 + offset_1;
                                    while (offset_1 < eok) {
                                        String str;
                                        short tag1 = readOpcode(b_, offset_1);
                                        offset_1 += opcodeSize(b_, offset_1);
                                        switch (tag1) {
                                            case 12:
                                                // Attribute 12 here carries one byte that starts an
                                                // entry: 64 starts a SettingsInfo and 63 a
                                                // TaggedValue; other values consume only that byte.
                                                short type1 = b_[offset_1++];
                                                int len1;
                                                // Every attribute of a SettingsInfo is read as a
                                                // length prefix plus payload until the next tag 12
                                                // or the end of the region.
                                                if (type1 == 64) {
                                                    SettingsInfo sg = pg.createView();
                                                    short tag2 = readOpcode(b_, offset_1);
                                                    offset_1 += opcodeSize(b_, offset_1);
                                                    int len_1;
                                                    while (tag2 != 12 && offset_1 < eok) {
                                                        len_1 = readLength(b_, offset_1);
                                                        offset_1 += lengthPrefixSize(b_, offset_1);
                                                        switch (tag2) {
                                                            case 144:
                                                                // An entry counts as selected if its value ends with
                                                                // "selected" or "true", ignoring case.
                                                                if ((str = readString(b_, offset_1, len_1)) == null || !(str.toLowerCase().endsWith("selected") || str.toLowerCase().endsWith("true"))) {
                                                                    sg.selected = false;
                                                                } else {
                                                                    sg.selected = true;
                                                                    if (pg.entries != null) {
                                                                        // The entry has not been added yet, so the current
                                                                        // size is the index it will get; for example, with
                                                                        // two entries present it becomes index 2.
                                                                        pg.defaultIndex = ((byte) pg.entries.size());
                                                                    } else {
                                                                        pg.defaultIndex = 0;
                                                                    }
                                                                }
                                                                offset_1 += len_1;
                                                                break;
                                                            case 155:
                                                                sg.text = readString(b_, offset_1, len_1);
                                                                offset_1 += len_1;
                                                                break;
                                                            // Tags 199 and 201 are length-style values, so only
                                                            // their prefix is consumed here, and the value is
                                                            // discarded.
                                                            case 199:
                                                            case 201:
                                                                break;
                                                            case 200:
                                                                // Tag 200 is a length-style value, so the number
                                                                // read as the length is stored as the level and no
                                                                // payload is skipped.
                                                                sg.level = len_1;
                                                                break;
                                                            case 160:
                                                                sg.value = readString(b_, offset_1, len_1);
                                                                offset_1 += len_1;
                                                                break;
                                                            case 182:
                                                                sg.path = readString(b_, offset_1, len_1);
                                                                offset_1 += len_1;
                                                                break;
                                                            default:
                                                                offset_1 += len_1;
                                                                break;
                                                        }
                                                        // The next tag is read only while bytes remain; at
                                                        // the end, tag2 keeps its last value and the loop
                                                        // stops on the offset test.
                                                        if (offset_1 < eok) {
                                                            tag2 = readOpcode(b_, offset_1);
                                                            offset_1 += opcodeSize(b_, offset_1);
                                                        }
                                                    }
                                                    // A tag 12 that starts the next entry was already
                                                    // consumed; stepping back one byte lets the outer
                                                    // loop read it again as the next entry's start.
                                                    if (tag2 == 12) {
                                                        offset_1--;
                                                    }
                                                    pg.entries.addElement(sg);
                                                } else if (type1 == 63) {
                                                    TaggedValue tagged = new TaggedValue(pg);
                                                    short tag2 = readOpcode(b_, offset_1);
                                                    offset_1 += opcodeSize(b_, offset_1);
                                                    while (tag2 != 12 && offset_1 < eok) {
                                                        len1 = readLength(b_, offset_1);
                                                        int ofs_ = offset_1 + lengthPrefixSize(b_, offset_1);
                                                        switch (tag2) {
                                                            case 116:
                                                                tagged.text = readString(b_, ofs_, len1);
                                                                break;
                                                            case 146:
                                                                // A kind value longer than one byte resets kind to 0
                                                                // rather than being truncated.
                                                                if (len1 == 1) {
                                                                    tagged.kind = b_[ofs_];
                                                                    break;
                                                                } else {
                                                                    tagged.kind = 0;
                                                                    break;
                                                                }
                                                        }
                                                        // The offset moves past the payload before the next
                                                        // opcode is read, so unhandled tags are skipped too.
                                                        if ((offset_1 = ofs_ + len1) < eok) {
                                                            tag2 = readOpcode(b_, offset_1);
                                                            offset_1 += opcodeSize(b_, offset_1);
                                                        }
                                                    }
                                                    if (tag2 == 12) {
                                                        offset_1--;
                                                    }
                                                    pg.entries.addElement(tagged);
                                                }
                                                break;
                                            case 102:
                                                int len_2 = readLength(b_, offset_1);
                                                int ofs_1 = offset_1 + lengthPrefixSize(b_, offset_1);
                                                // The section is locked if the value ends with
                                                // "disabled", ignoring case.
                                                if ((str = readString(b_, ofs_1, len_2)) != null && str.toLowerCase().endsWith("disabled")) {
                                                    pg.locked = true;
                                                } else {
                                                    pg.locked = false;
                                                }
                                                offset_1 = ofs_1 + len_2;
                                                break;
                                            case 126:
                                                int len_4 = readLength(b_, offset_1);
                                                int ofs_2 = offset_1 + lengthPrefixSize(b_, offset_1);
                                                // Only "true" or "multiple", ignoring case, turn
                                                // multiple on; any other value turns it off.
                                                if (("true".equalsIgnoreCase(str = readString(b_, ofs_2, len_4))) || ("multiple".equalsIgnoreCase(str))) {
                                                    pg.multiple = true;
                                                } else {
                                                    pg.multiple = false;
                                                }
                                                offset_1 = ofs_2 + len_4;
                                                break;
                                            case 127:
                                                int len1_1 = readLength(b_, offset_1);
                                                int ofs1_ = offset_1 + lengthPrefixSize(b_, offset_1);
                                                pg.name = readString(b_, ofs1_, len1_1);
                                                offset_1 = ofs1_ + len1_1;
                                                break;
                                            // Tag 146 is length-style, so only its prefix is
                                            // skipped.
                                            case 146:
                                                offset_1 += lengthPrefixSize(b_, offset_1);
                                                break;
                                            case 201:
                                                // The group reference is the length-style value
                                                // itself; a five-byte form with the sign bit set can
                                                // yield Integer.MIN_VALUE, which is skipped.
                                                int o = readLength(b_, offset_1);
                                                offset_1 += lengthPrefixSize(b_, offset_1);
                                                if (o != Integer.MIN_VALUE) {
                                                    NamedGroup gi = null;
                                                    if (pg.owner.forms != null) {
                                                        for (int g = 0; g < pg.owner.forms.size(); (g)++) {
                                                            // Only the first form with the matching groupId
                                                            // receives the section.
                                                            if ((gi = (NamedGroup) pg.owner.forms.get(g)).groupId == o) {
                                                                break;
                                                            }
                                                            gi = null;
                                                        }
                                                        if (gi != null && gi.parts != null) {
                                                            gi.parts.addElement(pg);
                                                        }
                                                    }
                                                }
                                                break;
                                            default:
                                                offset_1 += valueSize(b_, tag1, offset_1);
                                                break;
                                        }
                                    }
                                    // Without a selected entry, fall back to the first SettingsInfo entry.
                                    if (pg.defaultIndex == 0) {
                                        // A selected entry at index 0 also lands here, and so does
                                        // a list with no SettingsInfo at all, which leaves the
                                        // index 0. Example: entries [TaggedValue, SettingsInfo]
                                        // with no selection give defaultIndex 1.
                                        for (byte i = 0; i < pg.entries.size(); i++) {
                                            Object entry;
                                            if ((entry = pg.entries.elementAt(i)) instanceof SettingsInfo) {
                                                pg.defaultIndex = i;
                                                break;
                                            }
                                        }
                                    }
                                    // The chosen default index is copied into type.
                                    pg.type = pg.defaultIndex;
                                }
                                // A ProfileData replaces the raw item in document.items, so the
                                // original BaseItem is not added.
                                document.items.add(section);
                                break;
                            }
                        // All other zones become a CheckItem whose kind is the zone number. The
                        // kind is set before the attributes are parsed, so a tag 157 value in the
                        // item can override it.
                        default:
                            CheckItem check;
                            (check = new CheckItem(document)).copyFrom(item);
                            check.kind = (byte) zone;
                            parseFieldAttributes(check, b, item.offset, item.length);
                            document.items.add(check);
                            break;
                    }
                } else {
                    // In strict mode, items whose attribute 12 is 2 supply a version number,
                    // either parsed from attribute 155 or 5 when attribute 217 is 1.
                    if (strictMode) {
                        if (type == 2) {
                            String str = item.getStringAttribute((short) 155);
                            int i = 0;
                            if (item.getIntAttribute((short) 217) == 1) {
                                i = 5;
                            } else {
                                i = ByteUtil.parseInt(str);
                            }
                            // Only the smallest positive number is kept. Example: items giving 3
                            // then 1 leave minVersion 1 and version taken from the second item; a
                            // later 2 is ignored.
                            if (i > 0 && (minVersion == 0 || i <= minVersion)) {
                                minVersion = i;
                                this.version = item.getStringAttribute((short) 110);
                            }
                        }
                    }
                    document.items.add(item);
                }
                // resumeOffset moves only after the whole item has been handled.
                offset += len;
                resumeOffset = offset;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // An index error while decoding ends the call; resumeOffset still marks the item that
            // failed, so it is retried on the next call.
            return;
        }
    }

    /**
     * Decodes one item's body: four packed geometry values (absent for type 8), then tagged
     * attributes up to offset + len. Along the way it registers form groups and option lists on
     * document, builds nested children and forwards some text to the listener.
     */
    private void readAttributes(BaseItem item, byte[] b, int offset, int len) {
        int sizeA = 0;
        int eod = len + offset;
        // Type-8 items carry no geometry, so their attributes start right after the length prefix.
        if (item.type != 8) {
            item.x = readPackedInt(b, offset);
            offset += packedIntLength(b, offset);
            item.y = readPackedInt(b, offset);
            offset += packedIntLength(b, offset);
            item.width = readPackedInt(b, offset);
            offset += packedIntLength(b, offset);
            item.height = readPackedInt(b, offset);
            offset += packedIntLength(b, offset);
        }
        // The attribute region after the geometry is recorded so parse can walk it again for
        // ProfileData and CheckItem fields.
        item.offset = offset;
        item.length = eod - offset;
        while (offset < eod) {
            if (offset > b.length) {
                return;
            }
            short tag;
            int len2;
            int len1 = opcodeSize(b, offset);
            short tag1 = readOpcode(b, offset);
            offset += len1;
            switch (tag1) {
                case 12:
                    // Tag 12 values 33, 97, 101 and 105 each start a form group, mapped to modes
                    // 0, 1, 3 and 2 respectively.
                    if (b[offset] == 33 || b[offset] == 97 || b[offset] == 101 || b[offset] == 105) {
                        NamedGroup group = new NamedGroup();
                        switch (b[offset]) {
                            case 33:
                                group.mode = 0;
                                break;
                            case 97:
                                group.mode = 1;
                                break;
                            case 101:
                                group.mode = 3;
                                break;
                            case 105:
                                group.mode = 2;
                                break;
                        }
                        // Only the mode byte is consumed here, so the outer loop walks the same
                        // attributes again and skips them by their sizes.
                        offset++;

                        // The group's attributes are read ahead; the outer offset stays after the mode byte.
                        int eob2 = eod - offset;
                        int offset_1 = offset;
                        byte[] b_ = b;
                        // The read-ahead runs to the end of the item, not to the next tag 12, so
                        // later attributes of the item can also set group fields.
                        if (eob2 != 0 && b_.length >= eob2 + offset_1) {
                            int eok1 = eob2 + offset_1;
                            while (offset_1 < eok1) {
                                short tag3 = readOpcode(b_, offset_1);
                                int ofs = offset_1 + opcodeSize(b_, offset_1);
                                switch (tag3) {
                                    // Tags 69 and 110 both set action; whichever appears later in
                                    // the item wins.
                                    case 69:
                                        int len1_2 = readLength(b_, ofs);
                                        int ofs1_1 = ofs + lengthPrefixSize(b_, ofs);
                                        String value = readString(b_, ofs1_1, len1_2);
                                        group.action = value;
                                        offset_1 = ofs1_1 + len1_2;
                                        break;
                                    case 103:
                                        int len1_4 = readLength(b_, ofs);
                                        int ofs1_3 = ofs + lengthPrefixSize(b_, ofs);
                                        String text2 = readString(b_, ofs1_3, len1_4);
                                        group.defaultCharset = text2;
                                        offset_1 = ofs1_3 + len1_4;
                                        break;
                                    case 110:
                                        int len1_3 = readLength(b_, ofs);
                                        int ofs1_2 = ofs + lengthPrefixSize(b_, ofs);
                                        String text1 = readString(b_, ofs1_2, len1_3);
                                        group.action = text1;
                                        offset_1 = ofs1_2 + len1_3;
                                        break;
                                    case 125:
                                        int len2_4 = readLength(b_, ofs);
                                        int ofs2_4 = ofs + lengthPrefixSize(b_, ofs);
                                        String type = readString(b_, ofs2_4, len2_4);
                                        // The method is 1 when the value ends with "get", ignoring
                                        // case, and 0 otherwise.
                                        if (type.toLowerCase().endsWith("get")) {
                                            group.method = 1;
                                        } else {
                                            group.method = 0;
                                        }
                                        offset_1 = ofs2_4 + len2_4;
                                        break;
                                    case 173:
                                        int len2_2 = readLength(b_, ofs);
                                        int ofs2_2 = ofs + lengthPrefixSize(b_, ofs);
                                        String attr = readString(b_, ofs2_2, len2_2);
                                        // required is only ever set to true here; it turns on when
                                        // the trimmed value equals "true", ignoring case.
                                        if (attr != null && ((attr = attr.trim()).equalsIgnoreCase("true"))) {
                                            group.required = true;
                                        }
                                        offset_1 = ofs2_2 + len2_2;
                                        break;
                                    case 200:
                                        // Tag 200 is length-style, so only its prefix is skipped.
                                        offset_1 = ofs + lengthPrefixSize(b_, ofs);
                                        break;
                                    case 201:
                                        // The group id is the length-style value itself; members
                                        // find the group by comparing their attribute 201 with it.
                                        group.groupId = readLength(b_, ofs);
                                        offset_1 = ofs + lengthPrefixSize(b_, ofs);
                                        break;
                                    default:
                                        offset_1 = ofs + valueSize(b_, tag3, ofs);
                                        break;
                                }
                            }
                        }
                        // The group is added even if its attribute region could not be read.
                        document.forms.add(group);
                        break;
                    }
                    // Tag 12 value 58 is followed by an option list that parseOptions appends to
                    // document.entries and consumes.
                    if (b[offset] == 58) {
                        offset++;
                        offset += parseOptions(document.entries, b, offset, eod);
                        break;
                    }
                    // Value 95 marks the item so that a later tag 156 in it can send its text to
                    // the listener.
                    if (b[offset] == 95) {
                        sizeA = 1;
                    }
                    // Tag 12 has width 1, so this skips just the one value byte.
                    offset += valueSize(b, tag1, offset);
                    break;
                // Tag 13 holds nested child items, each an opcode, a length and a body decoded by
                // the same method, sharing the parent's owner.
                case 13:
                    int len_1 = readLength(b, offset);
                    GrowableBuffer children = new GrowableBuffer();
                    offset += lengthPrefixSize(b, offset);
                    int eodd = len_1 + offset;
                    while (offset < eodd) {
                        if (offset > b.length) {
                            break;
                        }
                        BaseItem item2 = new BaseItem(item.owner);
                        tag = readOpcode(b, offset);
                        offset += opcodeSize(b, offset);
                        item2.type = tag;
                        len2 = readLength(b, offset);
                        offset += lengthPrefixSize(b, offset);
                        // The recursion can also register groups and options, and set sizeA only
                        // for that child.
                        readAttributes(item2, b, offset, len2);
                        offset += len2;
                        children.add(item2);
                    }
                    int size;
                    // children stays unset when the list is empty.
                    if ((size = children.size()) > 0) {
                        item.children = new BaseItem[size];
                        for (int i = 0; i < size; i++) {
                            item.children[i] = (BaseItem) children.get(i);
                        }
                    }
                    break;
                case 156:
                    // Text reaches the listener only for a type-8 item already marked by value 95,
                    // and only while the owner has no title; otherwise it falls through and is
                    // skipped as a blob.
                    if (sizeA != 0 && 8 == item.type && item.owner.title == null) {
                        int len1_6 = readLength(b, offset);
                        int ofs1_5 = offset + lengthPrefixSize(b, offset);
                        String text2 = readString(b, ofs1_5, len1_6);
                        listener.onText(text2);
                        offset = ofs1_5 + len1_6;
                        break;
                    }
                // Reached both by unhandled tags and by a tag 156 that did not qualify above.
                default:
                    offset += valueSize(b, tag1, offset);
                    break;
            }
        }
        return;
    }

    /**
     * Collects TokenRule records from consecutive name (95), value (113) and group (127)
     * attributes. Returns the number of bytes consumed and stops before any other tag without
     * consuming it.
     */
    private static int parseOptions(Vector options, byte[] b, int offset, int eod) {
        short type;
        int start = offset;
        TokenRule option = new TokenRule();

        while (offset < eod) {
            type = readOpcode(b, offset);
            // Tag 12 ends the list and is left for the caller to read.
            if (type == (short) 12) {
                break;
            }
            switch (type) {
                case 95:
                    int ofs1 = offset + opcodeSize(b, offset);
                    int len1 = readLength(b, ofs1);
                    ofs1 += lengthPrefixSize(b, ofs1);
                    // Repeating a field that is already set closes the current record and starts a
                    // new one. Example: name A, value 1, name B, value 2 gives records A/1 and
                    // B/2.
                    if (option.name != null) {
                        options.addElement(option);
                        option = new TokenRule();
                    }
                    option.name = readString(b, ofs1, len1);
                    offset = ofs1 + len1;
                    break;
                case 113:
                    int ofs2 = offset + opcodeSize(b, offset);
                    int len2 = readLength(b, ofs2);
                    ofs2 += lengthPrefixSize(b, ofs2);
                    // A record closed by a repeated value or group is added even if it has no
                    // name.
                    if (option.value != null) {
                        options.addElement(option);
                        option = new TokenRule();
                    }
                    option.value = readString(b, ofs2, len2);
                    offset = ofs2 + len2;
                    break;
                case 127:
                    int ofs3 = offset + opcodeSize(b, offset);
                    int len3 = readLength(b, ofs3);
                    ofs3 += lengthPrefixSize(b, ofs3);
                    if (option.group != null) {
                        options.addElement(option);
                        option = new TokenRule();
                    }
                    option.group = readString(b, ofs3, len3);
                    offset = ofs3 + len3;
                    break;
                default:
                    // The pending record at the end is kept only if it has a name.
                    if (option.name != null) {
                        options.addElement(option);
                    }
                    return offset - start;
            }
        }
        if (option.name != null) {
            options.addElement(option);
        }
        return offset - start;
    }

    /**
     * Fills a CheckItem from its attribute region: state flags, label, name, text, placeholder,
     * kind and an optional group link. Unhandled tags are skipped by their sizes.
     */
    private static void parseFieldAttributes(CheckItem checkbox, byte[] b, int offset, int len) {
        // An empty region or one that runs past the buffer leaves the item unchanged, text
        // included.
        if (len <= 0 || b.length < len + offset) {
            return;
        }
        int eod = len + offset;
        // text starts as "" so it is not null when tag 160 is absent.
        checkbox.text = "";
        while (offset < eod) {
            short tag = readOpcode(b, offset);
            int ofs = offset + opcodeSize(b, offset);
            switch (tag) {
                case 83:
                    int len1_1 = readLength(b, ofs);
                    int ofs1_1 = ofs + lengthPrefixSize(b, ofs);
                    String selected = readString(b, ofs1_1, len1_1);
                    checkbox.checked = false;
                    // Unlike the other flags, checked needs the whole value to equal "checked",
                    // ignoring case.
                    if (selected.toLowerCase().equals("checked")) {
                        checkbox.checked = true;
                    }
                    offset = ofs1_1 + len1_1;
                    break;
                case 102:
                    int len1_2 = readLength(b, ofs);
                    ofs = ofs + lengthPrefixSize(b, ofs);
                    String disabled;
                    // The item is disabled if the value ends with "disabled", ignoring case.
                    if ((disabled = readString(b, ofs, len1_2)) != null && disabled.toLowerCase().endsWith("disabled")) {
                        checkbox.disabled = true;
                    } else {
                        checkbox.disabled = false;
                    }
                    offset = ofs + len1_2;
                    break;
                case 127:
                    int len1 = readLength(b, ofs);
                    int ofs1 = ofs + lengthPrefixSize(b, ofs);
                    checkbox.label = readString(b, ofs1, len1);
                    offset = ofs1 + len1;
                    break;
                case 135:
                    int len1_3 = readLength(b, ofs);
                    ofs = ofs + lengthPrefixSize(b, ofs);
                    String readonly;
                    // The item is read-only if the value ends with "readonly", ignoring case.
                    if (((readonly = readString(b, ofs, len1_3)) != null) && readonly.toLowerCase().endsWith("readonly")) {
                        checkbox.readOnly = true;
                    } else {
                        checkbox.readOnly = false;
                    }
                    offset = ofs + len1_3;
                    break;
                case 148:
                    int len1_4 = readLength(b, ofs);
                    int ofs1_4 = ofs + lengthPrefixSize(b, ofs);
                    checkbox.name = readString(b, ofs1_4, len1_4);
                    offset = ofs1_4 + len1_4;
                    break;
                case 157:
                    int len1_5 = readLength(b, ofs);
                    int ofs1_5 = ofs + lengthPrefixSize(b, ofs);
                    // kind is the first payload byte and overrides the zone kind set in parse.
                    checkbox.kind = b[ofs1_5];
                    // A value longer than one byte, or a kind of 13 or more, resets kind to 0.
                    if ((len1_5 > 1) || ((checkbox.kind >= 13) && (checkbox.kind != 12))) {
                        checkbox.kind = 0;
                    }
                    offset = ofs1_5 + len1_5;
                    break;
                case 160:
                    int len1_6 = readLength(b, ofs);
                    int ofs1_6 = ofs + lengthPrefixSize(b, ofs);
                    checkbox.text = readString(b, ofs1_6, len1_6);
                    offset = ofs1_6 + len1_6;
                    break;
                case 176:
                    int len1_7 = readLength(b, ofs);
                    int ofs1_7 = ofs + lengthPrefixSize(b, ofs);
                    checkbox.placeholder = readString(b, ofs1_7, len1_7);
                    offset = ofs1_7 + len1_7;
                    break;
                case 201:
                    // The reference is the length-style value itself; only its prefix is skipped
                    // below.
                    int groupRef = readLength(b, ofs);
                    if (groupRef != Integer.MIN_VALUE) {
                        NamedGroup gi = null;
                        int o;
                        if (checkbox.owner.forms != null) {
                            for (o = 0; o < checkbox.owner.forms.size(); o++) {
                                if ((gi = (NamedGroup) checkbox.owner.forms.get(o)).groupId == groupRef) {
                                    break;
                                }
                                gi = null;
                            }
                            // Only the first form with a matching groupId gets the item, which
                            // also records that form as its parent.
                            if (gi != null && gi.parts != null) {
                                gi.parts.addElement(checkbox);
                                checkbox.parent = gi;
                            }
                        }
                    }
                    offset = ofs + lengthPrefixSize(b, ofs);
                    break;
                default:
                    // Fixed-width and length-style tags are skipped by typeWidth; all others are
                    // skipped as blobs.
                    offset = ofs + valueSize(b, tag, ofs);
                    break;
            }
        }
        return;
    }
}

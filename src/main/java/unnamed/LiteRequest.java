package unnamed;

import java.io.IOException;

/**
 * The "getLite" request struct (servant "lite", data key "cb"): the device, screen and client
 * settings sent at startup and on reload. SessionController writes it bare and encrypts it with
 * AppConfig.requestKey; the reply is a {@link LiteResponse} under "stLiteRsp".
 */
public final class LiteRequest extends Persistent {

    /** Which parts the request carries (bits 1, 2, 4, 8, 32, 64). */
    public int flags;
    /** The device id. */
    public String body;
    /** The network type. */
    public byte contentType;
    /** The platform. */
    public String method;
    /** The locale. */
    public String charset;
    /** The client version. */
    public String version;
    public byte keepAlive;
    /** The session key bytes, interleaved with random bytes and encrypted. */
    public byte[] extra;
    public int timeout;
    public byte[] iv;
    public byte[] key;
    public byte[] signature;
    public int retries;
    public byte priority;
    public String label;
    /** Screen width. */
    public int width;
    /** Screen height. */
    public int height;
    /** Colour depth. */
    public int depth;
    /** The client mode. */
    public byte mode;
    public byte icon;
    public int level;
    public int x;
    public int y;
    public int z;
    public int offsetY;
    /** 21 feature flags. */
    public byte[] data;
    public int offsetX;
    /** The homepage header number held in db5i. */
    public int count;
    /** The nickname of the last reply. */
    public String titleKey;
    /** The description of the last reply. */
    public String subtitle;
    /** The encoded visit counts. */
    public String footer;
    /** The session id of the last reply. */
    public int revision;

    public final String getName() {
        return "MTT.LiteReq";
    }

    /**
     * Writes the fields under tags 0 to 31 in declaration order; null strings and arrays are
     * left out.
     */
    public final void writeTo(DataBuffer out) throws IOException {
        // Number fields are written even when 0, so tags 0, 2, 6, 8, 12, 13, 15 to 24, 26, 27 and
        // 31 are always present; only strings and arrays can be missing. readFrom takes each field
        // from the same tag, so a tag changed here but not there moves the value into another
        // field.
        out.write(flags, 0);
        if (body != null) {
            out.write(body, 1);
        }
        out.write(contentType, 2);
        if (method != null) {
            out.write(method, 3);
        }
        if (charset != null) {
            out.write(charset, 4);
        }
        if (version != null) {
            out.write(version, 5);
        }
        out.write(keepAlive, 6);
        if (extra != null) {
            out.write(extra, 7);
        }
        out.write(timeout, 8);
        if (iv != null) {
            out.write(iv, 9);
        }
        if (key != null) {
            out.write(key, 10);
        }
        if (signature != null) {
            out.write(signature, 11);
        }
        out.write(retries, 12);
        out.write(priority, 13);
        if (label != null) {
            out.write(label, 14);
        }
        out.write(width, 15);
        out.write(height, 16);
        out.write(depth, 17);
        out.write(mode, 18);
        out.write(icon, 19);
        out.write(level, 20);
        out.write(x, 21);
        out.write(y, 22);
        out.write(z, 23);
        out.write(offsetY, 24);
        if (data != null) {
            out.write(data, 25);
        }
        out.write(offsetX, 26);
        out.write(count, 27);
        if (titleKey != null) {
            out.write(titleKey, 28);
        }
        if (subtitle != null) {
            out.write(subtitle, 29);
        }
        if (footer != null) {
            out.write(footer, 30);
        }
        out.write(revision, 31);
    }

    /**
     * Reads the fields back; every field is optional.
     */
    public final void readFrom(DataBuffer in) throws IOException {
        // readLong returns a long. The int casts keep its low 32 bits and the byte casts its low
        // 8, so a value of 300 under tag 2 becomes contentType 44.
        flags = (int) in.readLong(0, false);
        body = in.readString(1, false);
        contentType = (byte) in.readLong(2, false);
        method = in.readString(3, false);
        charset = in.readString(4, false);
        version = in.readString(5, false);
        keepAlive = (byte) in.readLong(6, false);
        extra = in.readObject((byte) 0, 7, false);
        timeout = (int) in.readLong(8, false);
        iv = in.readObject((byte) 0, 9, false);
        key = in.readObject((byte) 0, 10, false);
        signature = in.readObject((byte) 0, 11, false);
        retries = (int) in.readLong(12, false);
        priority = (byte) in.readLong(13, false);
        label = in.readString(14, false);
        width = (int) in.readLong(15, false);
        height = (int) in.readLong(16, false);
        depth = (int) in.readLong(17, false);
        mode = (byte) in.readLong(18, false);
        icon = (byte) in.readLong(19, false);
        level = (int) in.readLong(20, false);
        x = (int) in.readLong(21, false);
        y = (int) in.readLong(22, false);
        z = (int) in.readLong(23, false);
        offsetY = (int) in.readLong(24, false);
        data = in.readObject((byte) 0, 25, false);
        offsetX = (int) in.readLong(26, false);
        count = (int) in.readLong(27, false);
        titleKey = in.readString(28, false);
        subtitle = in.readString(29, false);
        footer = in.readString(30, false);
        revision = (int) in.readLong(31, false);
    }
}

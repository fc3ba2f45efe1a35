package unnamed;

import java.io.IOException;

public final class BrokerContentInfo extends Persistent {

    private short categoryId;
    private byte flags;
    public byte level;
    private short sortOrder;
    public String title;
    public String url;
    public int size;
    public short version;
    private byte checksum;

    /**
     * Type name of the serialized object.
     */
    public final String getName() {
        return "MTT.BrokerContentInfo";
    }

    /**
     * Writes the fields to the buffer under tags 0 to 7 and 9; tag 8 is not
     * used. The tags must match readFrom.
     */
    public final void writeTo(DataBuffer buffer) throws IOException {
        buffer.write(this.categoryId, 0);
        buffer.write(this.flags, 1);
        buffer.write(this.level, 2);
        buffer.write(this.sortOrder, 3);
        buffer.write(this.title, 4);
        buffer.write(this.url, 5);
        buffer.write(this.size, 6);
        buffer.write(this.version, 7);
        buffer.write(this.checksum, 9);
    }

    /**
     * Reads the fields back under the same tags. Tags 7 and 9 pass false as
     * the second argument while the others pass true.
     */
    public final void readFrom(DataBuffer buffer) throws IOException {
        this.categoryId = (short) ((int) buffer.readLong(0, true));
        this.flags = (byte) ((int) buffer.readLong(1, true));
        this.level = (byte) ((int) buffer.readLong(2, true));
        this.sortOrder = (short) ((int) buffer.readLong(3, true));
        this.title = buffer.readString(4, true);
        this.url = buffer.readString(5, true);
        this.size = (int) buffer.readLong(6, true);
        this.version = (short) ((int) buffer.readLong(7, false));
        this.checksum = (byte) ((int) buffer.readLong(9, false));
    }
}

package unnamed;

import java.io.IOException;

// bookmark item
public final class BookmarkItem extends Persistent {

    public String address;		// address of the bookmark
    public int id;			// unique id
    /**
     * isFolder is neither saved nor loaded, so it is lost on a save and load round trip.
     */
    public boolean isFolder;                // picks the folder icon variant
    public String name;				// description of the url/folder
    public int parentId;				// parent id
    public byte type;                        // type (1 item, 2 folder)

    public final String getName() {
        return "MTT.BookMark";
    }

    public final void writeTo(DataBuffer out) throws IOException {
        out.write(id, 0);
        out.write(name, 1);
        // A null address is written as an empty string, so it reads back as empty, not null.
        out.write(address != null ? address : "", 2);
        out.write(parentId, 3);
        out.write(type, 4);
    }

    public final void readFrom(DataBuffer in) throws IOException {
        // Fields 0 to 2 are required on load; parentId and type are optional.
        id = (int) in.readLong(0, true);
        name = in.readString(1, true);
        address = in.readString(2, true);
        parentId = (int) in.readLong(3, false);
        type = (byte) (int) in.readLong(4, false);
    }
}

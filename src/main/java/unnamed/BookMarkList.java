package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class BookMarkList extends Persistent {

    public Vector items;

    public BookMarkList() {
        this.items = new Vector();
    }

    public final String getName() {
        return "MTT.BookMarkList";
    }

    /**
     * Writes items to the stream under tag 0. readFrom reads the same tag back.
     */
    public final void writeTo(DataBuffer stream) throws IOException {
        stream.write((Vector)this.items, 0);
    }

    /**
     * Reads tag 0 into a fresh vector, which replaces items.
     */
    public final void readFrom(DataBuffer stream) throws IOException {
        this.items = new Vector();
        // a sample element tells the stream which element type to read
        BookmarkItem template = new BookmarkItem();
        this.items.addElement(template);
        this.items = (Vector)stream.readVector(this.items, 0, false);
    }
}

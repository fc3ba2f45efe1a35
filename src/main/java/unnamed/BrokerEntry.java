/*
 * Holds one entry with a type, id, name and value, plus an optional item list that addItem creates
 * on first use.
 */
package unnamed;

import java.util.Vector;

public final class BrokerEntry {
    public byte type = (byte)1;
    public String tag;
    public int id;
    public String name;
    public String value;
    public Vector items;

    public BrokerEntry(byte type, int id, String name, String value, Vector items) {
        this.type = type;
        this.id = id;
        this.name = name;
        this.value = value;
        ByteUtil.init();
        this.items = items;
    }

    /**
     * A null list is replaced by a Vector that starts at capacity 1 and grows by 1.
     */
    public final void addItem(Object item) {
        if(this.items == null) {
            this.items = new Vector(1, 1);
        }

        this.items.addElement(item);
    }
}

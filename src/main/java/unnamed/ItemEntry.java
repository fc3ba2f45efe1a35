/*
 * Holds one selectable entry: a label, an int value, the callback that owns it, a kind byte, a
 * count and a flag bit field. The three boolean accessors each test one bit of that field.
 */
package unnamed;

public final class ItemEntry {
    public String label;
    public int value;
    public IntPairCallback owner;
    /**
     * Bit field read by the accessors below: 1 marks hidden, 2 locked and 8 read-only.
     */
    int flags;
    public byte kind;
    public int count = 0;
    /** Key character shown beside the label in the hotkey popup; pressing it chooses the entry. */
    public int shortcut;

    public ItemEntry(String label2, int val, IntPairCallback to, int fl) {
        super();
        this.value = val;
        this.owner = to;
        this.flags = fl;
        this.label = label2;
    }

    public final boolean isHidden() {
        if ((flags & 1) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isLocked() {
        if ((flags & 2) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isReadOnly() {
        if ((flags & 8) != 0) {
            return true;
        } else {
            return false;
        }
    }
}

package unnamed;

/** Simple data holder for item values (two strings). */
final class Item2 {
    /** The raw or visible string value. */
    public String value;
    /** Optional label or short name. */
    public String label = null;

    /**
     * The owner argument is accepted but not stored.
     */
    Item2(Object owner) {}
}

/*
 * Tests a pair of strings against the two keys held by a type-2 instance. compare always returns
 * -1, and compareValues returns 0 only on an exact match of both strings, so the class works as an
 * equality test rather than an ordering.
 */
package unnamed;

public final class PairKeyComparator implements PairComparator {

    public int type;
    public GrowableBuffer keys;

    public PairKeyComparator(RequestManager loader) {
        this.keys = new GrowableBuffer((byte) 8, 6);
    }

    public final int compare(Object a, Object b) {
        return -1;
    }

    /**
     * a must be a PairKeyComparator and b a String array of at least two elements. For example,
     * type 2 with keys "x" and "y" matched against {"x","y"} gives 0; any other type, a mismatch
     * or a null argument gives -1.
     */
    public final int compareValues(Object a, Object b) {
        if (a != null && b != null) {
            PairKeyComparator first = (PairKeyComparator) a;
            String[] pair = (String[]) b;
            String left = pair[0];
            String right = pair[1];

            if (first.type == 2) {
                GrowableBuffer agent = first.keys;
                String expectedLeft = (String) agent.get(0);
                String expectedRight = (String) agent.get(1);

                if (left.equals(expectedLeft) && right.equals(expectedRight)) {
                    return 0;
                }
            }

            return -1;
        } else {
            return -1;
        }
    }
}

/*
 * Compares two keys or two values and returns an int result.
 */
package unnamed;

public interface PairComparator {
    int compare(Object keyA, Object keyB);
    int compareValues(Object valA, Object valB);
}

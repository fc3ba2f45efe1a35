package unnamed;

/**
 * Receiver for a header's name and value, one pair per call.
 */
public interface HeaderCallback {
   void onHeader(String name, String value);
}

package unnamed;

/**
 * Receiver for the entry chosen in the file browser (TextScreen): its name and its folder.
 */
public interface HeaderCallback {
   void onFileChosen(String name, String folder);
}

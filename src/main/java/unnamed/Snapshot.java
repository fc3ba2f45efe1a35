/*
 * Holds names and values string arrays plus a modified flag, initially null/false.
 */
package unnamed;

final class Snapshot {

  String[] names;
  String[] values;
  boolean modified;

  Snapshot() {
    modified = false;
    names = null;
    values = null;
  }

}

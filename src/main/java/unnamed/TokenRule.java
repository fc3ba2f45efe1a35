package unnamed;

/**
 * One rule of a run that follows attribute 12 of value 58: name (attribute 95), value (113) and
 * group (127). BinaryFormParser collects them into DataBlock.entries.
 */
public final class TokenRule {

  /**
   * Like value and group, this stays null until BinaryFormParser sets it.
   */
  public String name;

  public String value;

  public String group;
}

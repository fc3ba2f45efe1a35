package unnamed;

/**
 * An option group heading inside a select (attribute 12 value 63). BinaryFormParser stores it in
 * ProfileData.entries between the options; only SettingsInfo entries are values.
 */
public final class TaggedValue {

  /** The heading text, attribute 116. */
  public String text;

  /** Attribute 146. */
  public byte kind;

  /**
   * The owner is not kept.
   */
  public TaggedValue(ProfileData owner) {
  }
}

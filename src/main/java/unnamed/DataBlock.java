package unnamed;

import java.util.Vector;

/**
 * One parsed page in the binary page format. The block is itself the root element: BinaryFormParser
 * fills x, y, width, height and the root attribute area (offset, length) from the page header, and
 * every element reads its attributes lazily from payload, so payload must be the same array that
 * is handed to BinaryFormParser.parse.
 */
public final class DataBlock extends BaseItem {

  /** The raw page bytes; element offsets point into this array. */
  public byte[] payload;

  /** All page elements (BaseItem and subclasses) in stream order. */
  public GrowableBuffer items = new GrowableBuffer();

  /** The forms of the page (NamedGroup), in declaration order. */
  public GrowableBuffer forms = new GrowableBuffer();

  /** Rules (TokenRule) that follow a root or element attribute 12 of value 58. */
  public Vector entries = new Vector();

  /** Root attribute 12. */
  public short code;

  /** Root attribute 14. */
  public byte version;

  /** Root attribute 8, the background as 0xRRGGBB. */
  public int background;

  /** The page title, set through ValueListener.onText. */
  public String title;

  public DataBlock() {
    super(null);
    // The root element's owner is the page itself, so every element reaches the same page.
    this.owner = this;
  }

  /**
   * Takes the page bytes. Bytes 0 to 5 come before the root element; the parser steps over them
   * and nothing in the program gives them a meaning, so they are not read here.
   */
  public final void load(byte[] body) {
    // The array is kept, not copied, so later changes to it change what the elements read.
    this.payload = body;
  }
}

/*
 * Reads one item's attributes from a byte block shared with other items, works out its bounds, and
 * decides from its type and attributes whether it counts as active or as a separator. Each
 * attribute getter walks the records from offset up to offset+length. BinaryFormParser gives the
 * size of each opcode, length prefix and value, and the walk stops at the first record whose
 * opcode matches. isActiveType combines the type with several such lookups, so its answer depends
 * on the attribute bytes as well as on the disabled flag.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Attributes live in owner.payload from offset to offset+length as records of opcode, optional
 * length prefix and value.
 */
public class BaseItem {
  /**
   * Its payload holds the attribute records. copyFrom leaves this reference unchanged, so a copied
   * offset and length are read against this item's own block.
   */
  public DataBlock owner;

  public int offset;

  public int length;

  public short type;

  public int x;

  public int y;

  public int width;

  public int height;

  /**
   * getBounds spans these when the array is non-empty. copyFrom shares the same array rather than
   * copying it.
   */
  public BaseItem[] children;

  /**
   * When set, isActiveType and isSeparator both return false.
   */
  public boolean disabled;

  public BaseItem(DataBlock table) {
    this.owner = table;
  }

  public final void copyFrom(BaseItem b) {
    this.x = b.x;
    this.y = b.y;
    this.length = b.length;
    this.offset = b.offset;
    this.height = b.height;
    this.children = b.children;
    this.type = b.type;
    this.width = b.width;
    this.disabled = b.disabled;
  }

  /**
   * Only attributes whose type width is 0 (length-prefixed) are strings, so a fixed-width id gives
   * null at once. A match yields the bytes after leading-space normalisation, decoded as UTF-8, or
   * an empty string if that encoding is refused. No match gives null.
   */
  public String getStringAttribute(short attrId) {
    String resStr;
    if (BinaryFormParser.typeWidth(attrId) != 0)
      return null; 
    int pos = this.offset;
    byte[] data = this.owner.payload;
    while (pos < this.offset + this.length) {
      short id = BinaryFormParser.readOpcode(data, pos);
      pos += BinaryFormParser.opcodeSize(data, pos);
      if (attrId == id) {
        int size = BinaryFormParser.readLength(data, pos);
        pos += BinaryFormParser.lengthPrefixSize(data, pos);
        byte[] rawStr = new byte[size];
        System.arraycopy(data, pos, rawStr, 0, size);
        BinaryFormParser.normalizeLeadingSpace(rawStr);
        resStr = "";
        try {
          resStr = new String(rawStr, "UTF-8");
        } catch (UnsupportedEncodingException e) {}
        return resStr;
      } 
      pos += BinaryFormParser.valueSize(data, id, pos);
    } 
    return null;
  }

  /**
   * For width 0, the result is true only for a one-byte value that is non-zero. Widths 4, 2 and 1
   * test the fixed-size value for non-zero. An absent attribute gives false.
   */
  public boolean getBoolAttr(short attrId) {
    int pos = this.offset;
    byte[] data = this.owner.payload;
    while (pos < this.offset + this.length) {
      short id = BinaryFormParser.readOpcode(data, pos);
      pos += BinaryFormParser.opcodeSize(data, pos);
      if (attrId == id)
        switch (BinaryFormParser.typeWidth(attrId)) {
          case 0:
            if (BinaryFormParser.readLength(data, pos) == 1) {
              pos += BinaryFormParser.lengthPrefixSize(data, pos);
              return (data[pos] != 0);
            } 
            return false;
          case 4:
            return (BinaryFormParser.readInt(data, pos) != 0);
          case 2:
            return (BinaryFormParser.readUnsignedShort(data, pos) != 0);
          case 1:
            return (data[pos] != 0);
          default:
            // other widths skip the value and scan on
            break;
        }  
      pos += BinaryFormParser.valueSize(data, id, pos);
    } 
    return false;
  }

  /**
   * Delegates the whole scan to BinaryFormParser, which also receives the item type. isActiveType
   * compares this result with Integer.MIN_VALUE.
   */
  public int getIntAttribute(short attrId) {
    return BinaryFormParser.findIntValue(this.type, attrId, this.offset, this.length, this.owner.payload);
  }

  public final Rect getBounds() {
    // Without children the item's own box is used. Otherwise the width covers every child, but the
    // height runs only from the first child's top to the last child's bottom, so children must be
    // in top-to-bottom order.
    if (this.children == null || this.children.length == 0)
      return new Rect(this.x, this.y, this.width, this.height); 
    int left = this.children[0].x;
    int right = this.children[0].x + this.children[0].width;
    for (int i = 1; i < this.children.length; i++) {
      if (this.children[i].x < left)
        left = this.children[i].x; 
      if (this.children[i].x + this.children[i].width > right)
        right = this.children[i].x + this.children[i].width; 
    } 
    // Children (10,0,20,5) and (5,8,10,4) give left 5, right 30, and Rect(5, 0, 25, 12).
    return new Rect(left, this.children[0].y, right - left, this.children[this.children.length - 1].y + this.children[this.children.length - 1].height - this.children[0].y);
  }

  /**
   * Disabled items are never active, and types outside the listed cases stay false.
   */
  public boolean isActiveType() {
    boolean bIsTrue = false;
    if (this.disabled)
      return false; 
    short sType = this.type;
    switch (sType) {
      case 28672:
      case 22:
      case 23:
      case 49:
      case 50:
        bIsTrue = true;
        break;
      // When attribute 102 of type 21 reads disabled or true, ignoring case, the item is active
      // only if attribute 200 is not Integer.MIN_VALUE.
      case 21:
        String type = getStringAttribute((short)102);
        if (type != null && (type
          .equalsIgnoreCase("disabled") || type
          .equalsIgnoreCase("true"))) {
          if (getIntAttribute((short)200) == Integer.MIN_VALUE) {
            bIsTrue = false;
            break;
          } 
          bIsTrue = true;
          break;
        } 
        bIsTrue = true;
        break;
      // Active when attribute 12 is 2 or 93, or when attribute 200 is not Integer.MIN_VALUE.
      case 3:
        short sInputType = (short)getIntAttribute((short)12);
        if (sInputType != 2 && sInputType != 93 && 
          getIntAttribute((short)200) == Integer.MIN_VALUE) {
          bIsTrue = false;
          break;
        } 
        bIsTrue = true;
        break;
      // Needs attribute 148 to contain a '.' or a '/'. A missing attribute makes the item
      // inactive.
      case 36:
        String src = getStringAttribute((short)148);
        if (src == null || src.indexOf(".") == -1 && src
          .indexOf("/") == -1) {
          bIsTrue = false;
          break;
        } 
        bIsTrue = true;
        break;
    } 
    return bIsTrue;
  }

  public final boolean isSeparator() {
    return (!this.disabled && (this.type == 3 || this.type == 49));
  }
}

package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Attributes live in table.payload from offset to offset+length as records of opcode, optional
 * length prefix and value.
 */
public class BaseItem {
  public DataBlock table;

  public int offset;

  public int length;

  public short type;

  public int left;

  public int top;

  public int width;

  public int height;

  public BaseItem[] children;

  public boolean disabled;

  public BaseItem(DataBlock table) {
    this.table = table;
  }

  /**
   * Shallow copy: the children array is shared and table is left unchanged.
   */
  public final void copyFrom(BaseItem b) {
    this.left = b.left;
    this.top = b.top;
    this.length = b.length;
    this.offset = b.offset;
    this.height = b.height;
    this.children = b.children;
    this.type = b.type;
    this.width = b.width;
    this.disabled = b.disabled;
  }

  /**
   * Only for length-prefixed attributes (typeWidth 0). Returns null for fixed-width ids or when
   * the attribute is absent. Bytes pass through normalizeLeadingSpace before UTF-8 decoding.
   */
  public String getStringAttr(short attrId) {
    String resStr;
    if (BinaryFormParser.typeWidth(attrId) != 0)
      return null; 
    int pos = this.offset;
    byte[] data = this.table.payload;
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
      // Skips a non-matching record's value to land on the next opcode.
      pos += BinaryFormParser.valueSize(data, id, pos);
    } 
    return null;
  }

  /**
   * A length-prefixed value counts as true only when it is exactly one byte long and nonzero.
   */
  public boolean getBoolAttr(short attrId) {
    int pos = this.offset;
    byte[] data = this.table.payload;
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
            // other widths continue without skipping the value
            continue;
        }  
      pos += BinaryFormParser.valueSize(data, id, pos);
    } 
    return false;
  }

  public int getIntAttr(short attrId) {
    return BinaryFormParser.findIntValue(this.type, attrId, this.offset, this.length, this.table.payload);
  }

  /**
   * With children, the horizontal extent is the union of all children. The vertical extent runs
   * from the first child's top to the last child's bottom. Children at (10,0,20,5) and (0,8,15,5)
   * give Rect(0,0,30,13).
   */
  public final Rect getBounds() {
    if (this.children == null || this.children.length == 0)
      return new Rect(this.left, this.top, this.width, this.height); 
    int left = this.children[0].left;
    int right = this.children[0].left + this.children[0].width;
    for (int i = 1; i < this.children.length; i++) {
      if (this.children[i].left < left)
        left = this.children[i].left; 
      if (this.children[i].left + this.children[i].width > right)
        right = this.children[i].left + this.children[i].width; 
    } 
    return new Rect(left, this.children[0].top, right - left, this.children[this.children.length - 1].top + this.children[this.children.length - 1].height - this.children[0].top);
  }

  /**
   * Disabled items are never active, whatever their type.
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
      case 21:
        String type = getStringAttr((short)102);
        if (type != null && (type
          .equalsIgnoreCase("disabled") || type
          .equalsIgnoreCase("true"))) {
          if (getIntAttr((short)200) == Integer.MIN_VALUE) {
            bIsTrue = false;
            break;
          } 
          bIsTrue = true;
          break;
        } 
        bIsTrue = true;
        break;
      case 3:
        short sInputType = (short)getIntAttr((short)12);
        if (sInputType != 2 && sInputType != 93 && 
          getIntAttr((short)200) == Integer.MIN_VALUE) {
          bIsTrue = false;
          break;
        } 
        bIsTrue = true;
        break;
      case 36:
        String szFormAction = getStringAttr((short)148);
        if (szFormAction.indexOf(".") == -1 && szFormAction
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

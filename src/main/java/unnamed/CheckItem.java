/*
 * Holds one form field read from a data block: its kind, flags and text. Integer attributes are
 * read from the item's own byte array or from the owner's payload, and setText applies the
 * format's ASCII rule and a length limit.
 */
package unnamed;

public final class CheckItem extends BaseItem {
   public int index = 0;
   public byte kind;
   public String label;
   public String text;
   public String inputFormat;
   public String name;
   public boolean checked;
   public boolean editable;
   public boolean readOnly;
   public boolean locked;
   public NamedGroup parent;
   private byte[] data;
   public byte[] fileData;
   /** Hint text shown in an empty field (attribute 176). */
   public String placeholder;

   public CheckItem(DataBlock block) {
      super(block);
   }

   public CheckItem(DataBlock block, byte[] data) {
      super(block);
      this.data = data;
   }

   /**
    * Returns true only when the value was cut to fit; false means it was either rejected or stored
    * in full.
    */
   public final boolean setText(String value) {
      int flagIndex = -1;
      if (this.inputFormat != null) {
         // 110 is 'n'. A format containing it in any case allows only ASCII values.
         flagIndex = this.inputFormat.toLowerCase().indexOf(110);
      }

      if (flagIndex != -1 && !ByteUtil.isAsciiText(value)) {
         return false;
      } else if (this.kind != 0 && this.kind != 12 && this.kind != 1) {
         return false;
      } else {
         int maxLength;
         // Attribute 123 sets the limit; absent (Integer.MIN_VALUE) or not positive means 4000. A
         // limit of 10 and a 15-character value keep the first 10 and return true.
         if ((maxLength = this.getIntAttribute((short)123)) == Integer.MIN_VALUE || maxLength <= 0) {
            maxLength = 4000;
         }

         boolean truncated = false;
         if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            truncated = true;
         }

         this.text = value;
         return truncated;
      }
   }

   /**
    * Without its own data the item searches its slice of the owner's payload; with data it
    * searches the whole array.
    */
   public final int getIntAttribute(short key) {
      int result;
      if (this.data == null) {
         result = BinaryFormParser.findIntValue(super.type, key, super.offset, super.length, super.owner.payload);
      } else {
         result = BinaryFormParser.findIntValue(super.type, key, 0, this.data.length, this.data);
      }

      return result;
   }

   /**
    * Excludes kind 9 and any locked or read-only item.
    */
   public final boolean isActiveType() {
      return this.kind != 9 && !this.locked && !this.readOnly;
   }
}

/*
 * A growable array that holds either raw bytes (type 1) or object references (type 8), using only
 * the backing array chosen at construction, with size counting the used prefix from index 0. Every
 * add or insert first calls ensureCapacity, which reallocates and copies the used prefix when the
 * needed size exceeds capacity. It grows by the fixed step from setGrowth, or otherwise by half
 * plus one. Typed methods check the mode first and throw IllegalArgumentException on a mismatch,
 * and removals shift the tail down so elements stay contiguous.
 */
package unnamed;

public final class GrowableBuffer
{
  /**
   * Shared by all instances and used whenever no capacity, or a negative one, is given.
   */
  private static int defaultCapacity = 16;
  
  /**
   * 1 selects byteData and 8 selects objData, and only the matching array is ever allocated.
   */
  private byte type = 8;
  
  /**
   * Zero or negative means grow by half plus one, and a positive value is a fixed step set through
   * setGrowth.
   */
  private int growth;
  
  /**
   * Mirrors the backing array's length and is kept in step by ensureCapacity and trimToSize.
   */
  private int capacity;
  
  private int size;
  private Object[] objData;
  private byte[] byteData;
  
  public GrowableBuffer() {
    this((byte)8, defaultCapacity);
  }
  
  public GrowableBuffer(byte paramByte) {
    this(paramByte, defaultCapacity);
  }
  
  /**
   * A capacity of 0 is kept as given, so the first add grows it to 1 (0*3/2+1).
   */
  public GrowableBuffer(byte paramByte, int paramInt) {
    if (paramInt < 0)
      paramInt = defaultCapacity; 
    this.type = paramByte;
    this.size = 0;
    this.growth = 0;
    this.capacity = paramInt;
    switch (paramByte) {
      case 1:
        this.byteData = new byte[paramInt];
        return;
    } 
    // Any type other than 1 falls through to object mode, so type 5, for example, yields an Object
    // buffer.
    this.type = 8;
    this.objData = new Object[paramInt];
  }
  
  public final void add(Object paramObject) {
    if (this.type != 8)
      throw new IllegalArgumentException("Illegal data type!"); 
    ensureCapacity(this.size + 1);
    this.objData[this.size++] = paramObject;
  }
  
  public final void addByte(byte paramByte) {
    if (this.type != 1)
      throw new IllegalArgumentException("Illegal data type!"); 
    ensureCapacity(this.size + 1);
    this.byteData[this.size++] = paramByte;
  }
  
  public final void addBytes(byte[] data, int offset, int length) {
    if (this.type != 1)
      throw new IllegalArgumentException("Illegal data type!"); 
    // A null array, a bad offset or a non-positive length is ignored without throwing; offset 3
    // with length 8 on a 10-byte array adds nothing.
    if (data == null || offset < 0 || offset >= data.length || length <= 0 || length > data.length - offset)
      return; 
    ensureCapacity(this.size + length);
    System.arraycopy(data, offset, this.byteData, this.size, length);
    this.size += length;
  }

  // removes up to paramInt2 bytes from the front and returns them
  public final byte[] takeBytes(int paramInt1, int paramInt2) {
    // Checking index 0 validates byte mode and also makes an empty buffer throw
    // IndexOutOfBoundsException.
    checkIndex(0, (byte)1);
    // Clamps the count to what is stored, so asking for 10 of 6 bytes returns 6 and empties the
    // buffer.
    if (0 + paramInt2 > this.size) {
      paramInt2 = this.size - 0;
    }
    
    byte[] arrayOfByte = new byte[paramInt2];
    if (paramInt2 > 0) {
      System.arraycopy(this.byteData, 0, arrayOfByte, 0, paramInt2);
    }
    // The remaining bytes slide down to index 0, so the next take starts at the new front.
    int i = this.size - paramInt2;
    if (i > 0) {
      System.arraycopy(this.byteData, 0 + paramInt2, this.byteData, 0, i);
      this.size = i;
    } else {
      this.size = 0;
    } 
    
    return arrayOfByte;
  }
  
  public final void insert(int paramInt, Object paramObject) {
    if (this.type != 8)
      throw new IllegalArgumentException("Illegal data type!"); 
    // Capacity is ensured before shifting, so the copy into index+1 through size always has room.
    ensureCapacity(this.size + 1);
    // An index outside 0..size-1, including size itself or a negative value, appends at the end
    // instead of throwing.
    if (paramInt < this.size && paramInt >= 0) {
      int i = this.size - paramInt;
      if (i > 0) {
        System.arraycopy(this.objData, paramInt, this.objData, paramInt + 1, i);
      }
      this.objData[paramInt] = paramObject;
      this.size++;
    } else {
      this.objData[this.size++] = paramObject;
    } 
  }
  
  /**
   * Mode is checked before bounds, so a wrong-type call throws IllegalArgumentException even when
   * the index is also bad.
   */
  private void checkIndex(int paramInt, byte paramByte) {
    if (this.type != paramByte)
      throw new IllegalArgumentException("Illegal data type!"); 
    if (paramInt >= this.size)
      throw new IndexOutOfBoundsException(paramInt + " >= " + this.size); 
    if (paramInt < 0) {
      throw new IndexOutOfBoundsException(paramInt + "< 0");
    }
  }
  
  public final Object get(int paramInt) {
    checkIndex(paramInt, (byte)8);
    return this.objData[paramInt];
  }
  
  public final byte getByte(int paramInt) {
    checkIndex(paramInt, (byte)1);
    return this.byteData[paramInt];
  }
  
  public final Object removeAt(int paramInt) {
    checkIndex(paramInt, (byte)8);
    
    Object object = this.objData[paramInt];
    // Counts the elements after the index; with size 5 and index 1, three elements shift down one
    // place.
    int i = this.size - paramInt - 1;
    
    if (i > 0) {
      System.arraycopy(this.objData, paramInt + 1, this.objData, paramInt, i);
    }
    
    this.size--;
    // Clearing the vacated last slot drops this buffer's reference to the moved object.
    this.objData[this.size] = null;
    
    return object;
  }
  
  public final byte removeByteAt(int paramInt) {
    checkIndex(paramInt, (byte)1);
    
    byte b = this.byteData[paramInt];
    int i = this.size - paramInt - 1;
    
    if (i > 0) {
      System.arraycopy(this.byteData, paramInt + 1, this.byteData, paramInt, i);
    }
    
    this.size--;
    this.byteData[this.size] = 0;
    
    return b;
  }
  
  public final int size() {
    return this.size;
  }
  
  /**
   * Unlike clear, this nulls or zeroes the whole backing array rather than only the used prefix,
   * and capacity is unchanged.
   */
  public final void reset() {
    if (this.objData != null) {
      int i = this.objData.length;
      for (int b1 = 0; b1 < i; b1++) {
        this.objData[b1] = null;
      }
    } 
    if (this.byteData != null) {
      int i = this.byteData.length;
      for (int b1 = 0; b1 < i; b1++) {
        this.byteData[b1] = 0;
      }
    } 
    this.size = 0;
  }

  /**
   * Example: capacity 16 with no step needs 17 and grows to 16*3/2+1 = 25; with a step of 4 it
   * grows to 20.
   */
  private void ensureCapacity(int paramInt) {
    if (paramInt > this.capacity) {
      // grow by the fixed step if one is set, else by half
      int i = (this.growth > 0) ? (this.capacity + this.growth) : (this.capacity * 3 / 2 + 1);
      // When one step is not enough for a bulk add, capacity jumps straight to the needed size; 16
      // plus a 40-byte addBytes gives 40.
      if (i < paramInt)
      { this.capacity = paramInt; }
      else { this.capacity = i; }
      
      // Only the used prefix is copied, so slots past size in the new array start as null or 0.
      switch (this.type) {
        case 8: {
          Object[] object = this.objData;
          this.objData = null;
          this.objData = new Object[this.capacity];
          System.arraycopy(object, 0, this.objData, 0, this.size);
          return;
        }
        case 1: {
          byte[] arrayOfByte = this.byteData;
          this.byteData = null;
          this.byteData = new byte[this.capacity];
          System.arraycopy(arrayOfByte, 0, this.byteData, 0, this.size);
          return;
        }
      } 
    } 
  }
  
  /**
   * Returns null in byte mode instead of throwing, and otherwise a new array of exactly size
   * elements.
   */
  public final Object[] toObjectArray() {
    if (this.type != 8)
      return null; 
    Object[] arrayOfObject = new Object[this.size];
    System.arraycopy(this.objData, 0, arrayOfObject, 0, this.size);
    return arrayOfObject;
  }

  public final byte[] toByteArray() {
    if (this.type != 1)
      return null; 
    byte[] arrayOfByte = new byte[this.size];
    System.arraycopy(this.byteData, 0, arrayOfByte, 0, this.size);
    return arrayOfByte;
  }
  
  public final void trimToSize() {
    // An empty buffer is never shrunk, so capacity stays unchanged after clear or reset.
    if (this.size > 0 && this.capacity > this.size) {
      this.capacity = this.size;
      
      switch (this.type) {
        case 1:
          byte[] arrayOfByte = new byte[this.size];
          System.arraycopy(this.byteData, 0, arrayOfByte, 0, this.size);
          this.byteData = arrayOfByte;
          return;
      } 
      Object[] arrayOfObject = new Object[this.size];
      System.arraycopy(this.objData, 0, arrayOfObject, 0, this.size);
      this.objData = arrayOfObject;
    } 
  }
  
  /**
   * Only the count is reset, and old objects stay referenced in objData until they are overwritten
   * or reset runs.
   */
  public final void clear() {
    this.size = 0;
  }
  
  /**
   * Takes effect at the next growth, and zero or a negative value restores the half-plus-one rule.
   */
  public final void setGrowth(int paramInt) {
    this.growth = paramInt;
  }
  
  /**
   * Matches by reference (==), not equals, and returns -1 for a null argument or in byte mode.
   */
  public final int indexOf(Object paramObject) {
    int i = -1;
    if (this.objData != null && paramObject != null)
      for (int b = 0; b < this.objData.length; b++) {
        if (this.objData[b] == paramObject) {
          return b;
        }
      }  
    return i;
  }
}

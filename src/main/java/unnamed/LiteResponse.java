/*
 * Holds a decoded response message. readFrom fills its fields from a DataBuffer by reading
 * numbered tags in ascending order, from 0 up to 116. Scalars come from readLong and are narrowed
 * to int or byte, byte arrays come from readObject, and strings come from readString. Lists and
 * maps come from readVector and readHashtable, which are each handed a container prefilled with
 * one sample entry, and the returned value replaces the field. A few tags are read and their
 * values are not stored. getName returns a constant type name.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class LiteResponse extends Persistent {
  
  /**
   * Byte-array fields default to empty arrays until readFrom replaces them, this one from tag 31.
   */
  public byte[] token = new byte[0];
  
  public byte[] nonce = new byte[0];
  public int statusCode = 0;
  
  /**
   * Stays null until readFrom assigns it from tag 34; ports follows the same pattern with tag 35.
   */
  public Vector servers = null;
  
  public Vector ports = null;
  
  public byte[] payload = new byte[0];
  
  public byte[] payloadSign = new byte[0];
  
  public byte[] extra = new byte[0];
  
  public int errorCode = 0;
  public String title;
  public String url;
  public String text;
  public byte[] image;
  public Hashtable headers;
  /**
   * Filled from tag 116, the last tag readFrom reads.
   */
  public int headerCount = 0;
  
  public Hashtable attributes;
  
  /**
   * pageIndex, pageSize and totalCount come from tags 103, 104 and 105.
   */
  public int pageIndex;
  
  public int pageSize;
  
  public int totalCount;
  
  private Vector items;
  public Vector fileList;
  public Vector folderList;
  private Vector menuItems;
  private Vector tags;
  private Vector counts;
  public int flags = 0;
  
  public Vector urls = null;
  
  public int version = 0;
  
  public byte[] icon = new byte[0];
  public int level;
  public int state;
  public byte mode;
  public String nickname;
  public String description;
  public byte kind;
  public Vector entries;
  public Vector groups;
  public int index;
  
  public final void readFrom(DataBuffer paramDataBuffer) throws IOException {
    // Tag 0 is read first and its value is not kept.
    paramDataBuffer.readLong(0, false);
    
    // Byte arrays are read through readObject with type 0, and the result is cast to byte[].
    this.token = (byte[])paramDataBuffer.readObject((byte)0, 31, false);
    this.nonce = (byte[])paramDataBuffer.readObject((byte)0, 32, false);
    // The int cast keeps only the low 32 bits of the long that is read.
    this.statusCode = (int)paramDataBuffer.readLong(33, false);
    // Each list field is first set to a one-element Vector holding a sample value, which is passed
    // to readVector; the returned Vector then overwrites the field.
    this.servers = new Vector();
    this.servers.addElement("");
    this.servers = (Vector)paramDataBuffer.readVector(this.servers, 34, false);
    ports = new Vector();
    ports.addElement("");
    ports = (Vector)paramDataBuffer.readVector(ports, 35, false);
    this.payload = (byte[])paramDataBuffer.readObject((byte)0, 36, false);
    this.payloadSign = (byte[])paramDataBuffer.readObject((byte)0, 37, false);
    this.extra = (byte[])paramDataBuffer.readObject((byte)0, 38, false);
    this.errorCode = (int)paramDataBuffer.readLong(50, false);
    this.title = paramDataBuffer.readString(51, false);
    this.url = paramDataBuffer.readString(52, false);
    // Tags 53, 80 and 82 are read here, but their values are not stored.
    paramDataBuffer.readString(53, false);
    paramDataBuffer.readLong(80, false);
    this.text = paramDataBuffer.readString(81, false);
    paramDataBuffer.readString(82, false);
    this.image = (byte[])paramDataBuffer.readObject((byte)0, 83, false);
    this.items = new Vector();
    this.items.addElement("");
    this.items = (Vector)paramDataBuffer.readVector(this.items, 86, false);
    this.fileList = new Vector();
    this.fileList.addElement("");
    this.fileList = (Vector)paramDataBuffer.readVector(this.fileList, 87, false);
    this.folderList = new Vector();
    this.folderList.addElement("");
    this.folderList = (Vector)paramDataBuffer.readVector(this.folderList, 88, false);
    this.menuItems = new Vector();
    this.menuItems.addElement("");
    this.menuItems = (Vector)paramDataBuffer.readVector(this.menuItems, 89, false);
    this.tags = new Vector();
    this.tags.addElement("");
    this.tags = (Vector)paramDataBuffer.readVector(this.tags, 90, false);
    this.counts = new Vector();
    // counts is seeded with an Integer sample rather than the empty-string sample the other lists
    // use.
    this.counts.addElement(new Integer(0));
    this.counts = (Vector)paramDataBuffer.readVector(this.counts, 91, false);
    this.flags = (int)paramDataBuffer.readLong(92, false);
    this.urls = new Vector();
    this.urls.addElement("");
    this.urls = (Vector)paramDataBuffer.readVector(this.urls, 93, false);
    this.version = (int)paramDataBuffer.readLong(94, false);
    this.icon = (byte[])paramDataBuffer.readObject((byte)0, 95, false);
    this.level = (int)paramDataBuffer.readLong(96, false);
    this.state = (int)paramDataBuffer.readLong(97, false);
    // Narrowing to byte keeps only the low 8 bits, so 300 becomes 44; kind at tag 101 is narrowed
    // the same way.
    this.mode = (byte)(int)paramDataBuffer.readLong(98, false);
    this.nickname = paramDataBuffer.readString(99, false);
    this.description = paramDataBuffer.readString(100, false);
    this.kind = (byte)(int)paramDataBuffer.readLong(101, false);
    // headers is seeded with key Integer 0 mapped to a one-String Vector before readHashtable, and
    // the returned table replaces it.
    this.headers = new Hashtable();
    Vector vector = new Vector(1);
    vector.addElement("");
    this.headers.put(new Integer(0), vector);
    this.headers = paramDataBuffer.readHashtable(this.headers, 102, false);
    this.pageIndex = (int)paramDataBuffer.readLong(103, false);
    this.pageSize = (int)paramDataBuffer.readLong(104, false);
    this.totalCount = (int)paramDataBuffer.readLong(105, false);
    this.entries = new Vector();
    this.entries.addElement("");
    this.entries = (Vector)paramDataBuffer.readVector(this.entries, 111, false);
    this.groups = new Vector();
    this.groups.addElement("");
    this.groups = (Vector)paramDataBuffer.readVector(this.groups, 112, false);
    this.index = (int)paramDataBuffer.readLong(113, false);
    // attributes is seeded with key Integer 0 mapped to an empty byte array before readHashtable.
    this.attributes = new Hashtable();
    byte[] arrayOfByte = new byte[0];
    this.attributes.put(new Integer(0), arrayOfByte);
    this.attributes = paramDataBuffer.readHashtable(this.attributes, 115, false);
    this.headerCount = (int)paramDataBuffer.readLong(116, false);
  }
  
  /**
   * Returns a fixed type name that is the same for every instance.
   */
  public final String getName() {
    return "MTT.LiteRsp";
  }
}

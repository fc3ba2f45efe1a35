/*
 * Decodes a push response from a DataBuffer, reading fields 0 to 6 in order into a result code, an
 * id array, a vector of items and a tag array.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class SoapResponse extends Persistent { 
    public int resultCode;
    public short[] ids;
    public Vector items;
    public short[] tags;

    

    public final String getName() {
        return "MTT.BrokerSimplifiedPushResponse";
    }

    public final void readFrom(DataBuffer buffer) throws IOException {
     resultCode = (int)buffer.readLong(0, false);
     ids = (short[]) buffer.readArray((byte) 1, 1, false);
     // Fields 2 to 4 are read only to move past them; their values are discarded.
     buffer.readArray((byte) 1, 2, false);
     buffer.readArray((byte) 1, 3, false);
     buffer.readArray((byte) 0, 4, false);
     items = new Vector();
     items.addElement(new byte[0]);
     items=buffer.readVector(items, 5, false);
     tags = (short[]) buffer.readArray((byte) 1, 6, false);
    
    }

}

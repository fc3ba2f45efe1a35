/*
 * Reads a broker transfer reply from a tagged DataBuffer. Tags 0, 1, 2 and 7 fill token,
 * resultCode, url and transferId; tags 3 to 6 and 8 are read and discarded; tag 10 fills header
 * and tag 11 fills flag. resultCode keeps the low 16 bits of its long and flag the low 8.
 */
package unnamed;

import java.io.IOException;

public final class TransferResponse extends Persistent {
    public String token = "";
    public short resultCode;
    public String url = "";
    public int transferId;
    public BrokerSecurityResponse header;
    public byte flag;

    public final String getName() {
        return "MTT.BrokerTransferResponse";
    }

    public final void readFrom(DataBuffer stream) throws IOException {
        this.token = stream.readString(0, true);
        this.resultCode = (short)((int)stream.readLong(1, true));
        this.url = stream.readString(2, true);
        stream.readLong(3, true);
        stream.readString(4, true);
        stream.readLong(5, true);
        stream.readString(6, true);
        this.transferId = (int)stream.readLong(7, true);
        stream.readString(8, false);

        this.header = new BrokerSecurityResponse();
        this.header = (BrokerSecurityResponse)stream.readStruct(this.header, 10, false);
        this.flag = (byte)((int)stream.readLong(11, false));
    }
}

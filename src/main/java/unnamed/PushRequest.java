package unnamed;

import java.io.IOException;

/**
 * The "SPush" request struct: asks the broker for push messages of the given categories. The
 * reply is a {@link SoapResponse} under the key "SPRsp".
 */
public final class PushRequest extends Persistent {

    public String payload;
    public String pushToken;
    public int seqNo;
    public String imei;
    public String channel;
    public String appId;
    public int expireTime;
    public String message;
    public short[] codes;

    public final String getName() {
        return "MTT.BrokerPushRequest";
    }

    /**
     * Writes the fields under tags 0 to 8 in declaration order; null strings are left out.
     */
    public final void writeTo(DataBuffer out) throws IOException {
        // The tag numbers must match readFrom; renumbering one breaks data already written in the
        // other direction.
        if (payload != null) {
            out.write(payload, 0);
        }
        if (pushToken != null) {
            out.write(pushToken, 1);
        }
        // The int fields are always written, even when they are 0.
        out.write(seqNo, 2);
        if (imei != null) {
            out.write(imei, 3);
        }
        if (channel != null) {
            out.write(channel, 4);
        }
        if (appId != null) {
            out.write(appId, 5);
        }
        out.write(expireTime, 6);
        if (message != null) {
            out.write(message, 7);
        }
        if (codes != null) {
            out.write(codes, 8);
        }
    }

    /**
     * Reads tags 0 to 8 back; every field is optional.
     */
    public final void readFrom(DataBuffer in) throws IOException {
        payload = in.readString(0, false);
        pushToken = in.readString(1, false);
        // The value is read as a long and narrowed to int, so bits above 32 are dropped.
        seqNo = (int) in.readLong(2, false);
        imei = in.readString(3, false);
        channel = in.readString(4, false);
        appId = in.readString(5, false);
        expireTime = (int) in.readLong(6, false);
        message = in.readString(7, false);
        // The cast relies on readArray giving a short[] for element type 1, matching what writeTo
        // wrote under tag 8.
        codes = (short[]) in.readArray((byte) 1, 8, false);
    }
}

/*
 * Holds a broker security result read from a DataBuffer: a code from tag 0, a message from tag 1
 * and raw bytes from tag 2.
 */
package unnamed;

import java.io.IOException;

public final class BrokerSecurityResponse extends Persistent {
	public int resultCode;
	public String message;
	public byte data[];

	public final void readFrom(DataBuffer in) throws IOException {
		// The long read is narrowed to int, so its high bits are dropped.
		resultCode = (int) in.readLong(0, false);
		message = in.readString(1, false);
		data = in.readObject((byte) 0, 2, false);
	}

	public final String getName() {
		return "MTT.BrokerSecurityResponse";
	}
}

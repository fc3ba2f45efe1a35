package unnamed;

import java.io.IOException;

public final class BrokerSecurityResponse extends Persistent {
	public int resultCode;
	public String message;
	public byte data[];

	/**
	 * Every field is optional, so missing tags leave their default values.
	 */
	public final void readFrom(DataBuffer df1) throws IOException {
		resultCode = (int) df1.readLong(0, false);
		message = df1.readString(1, false);
		data = (byte[]) df1.readObject(((byte) (0)), 2, false);
	}

	public final String getName() {
		return "MTT.BrokerSecurityResponse";
	}
}

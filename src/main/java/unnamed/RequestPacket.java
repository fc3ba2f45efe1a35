/*
 * Serializes a request packet to a DataBuffer under tags 1 to 10 and reads it back under the same
 * tags, each read passing true. getName gives the type name used for it.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

public final class RequestPacket extends Persistent {
	public short version;
	private byte packetType;
	private int messageType;
	public int requestId;
	public String servantName;
	public String funcName;
	public byte buffer[];
	private int timeout;
	private Hashtable context;
	private Hashtable status;

	public RequestPacket() {

	}

	/**
	 * Field tags 1 to 10 must match the tags read back in readFrom.
	 */
	public final void writeTo(DataBuffer out) throws IOException {
		out.write(version, 1);
		out.write(packetType, 2);
		out.write(messageType, 3);
		out.write(requestId, 4);
		out.write(servantName, 5);
		out.write(funcName, 6);
		out.write(buffer, 7);
		out.write(timeout, 8);
		out.write(context, 9);
		out.write(status, 10);
	}

	public final void readFrom(DataBuffer in) throws IOException {
		// Each long read is narrowed by a cast, which drops the bits that do not fit the field.
		version = (short) in.readLong(1, true);
		packetType = (byte) in.readLong(2, true);
		messageType = (int) in.readLong(3, true);
		requestId = (int) in.readLong(4, true);
		servantName = in.readString(5, true);
		funcName = in.readString(6, true);
		buffer = in.readObject((byte) 0, 7, true);
		timeout = (int) in.readLong(8, true);
		// A new table with one empty-string entry is given to readHashtable, and the field is
		// replaced by the table it returns.
		context = new Hashtable();
		context.put("", "");
		context = in.readHashtable(context, 9, true);
		status = new Hashtable();
		status.put("", "");
		status = in.readHashtable(status, 10, true);
	}

	public final String getName() {
		return "com.qq.taf.RequestPacket";
	}

}

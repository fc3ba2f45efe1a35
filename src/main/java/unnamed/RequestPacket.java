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
	public final void writeTo(DataBuffer df1) throws IOException {
		df1.write(version, 1);
		df1.write(packetType, 2);
		df1.write(messageType, 3);
		df1.write(requestId, 4);
		df1.write(servantName, 5);
		df1.write(funcName, 6);
		df1.write(buffer, 7);
		df1.write(timeout, 8);
		df1.write(context, 9);
		df1.write(status, 10);
	}

	public final void readFrom(DataBuffer df1) throws IOException {
		// Every field is read as required, so a missing tag fails the whole packet.
		version = (short) (int) df1.readLong(1, true);
		packetType = (byte) (int) df1.readLong(2, true);
		messageType = (int) df1.readLong(3, true);
		requestId = (int) df1.readLong(4, true);
		servantName = df1.readString(5, true);
		funcName = df1.readString(6, true);
		buffer = (byte[]) df1.readObject(((byte) (0)), 7, true);
		timeout = (int) df1.readLong(8, true);
		// A map holding one empty-string pair is passed as a template for the map's key and value
		// types.
		context = new Hashtable();
		context.put("", "");
		context = (Hashtable) df1.readHashtable(context, 9, true);
		status = new Hashtable();
		status.put("", "");
		status = (Hashtable) df1.readHashtable(status, 10, true);
	}

	public final String getName() {
		return "com.qq.taf.RequestPacket";
	}

}

/*
 * Mutable record whose public fields other code reads and writes directly. The five-argument
 * constructor fills sender, title, body and attachment and sets level to 1. reset sets title to an
 * empty string and drops the entries and all held data, while clearPayload drops only the two byte
 * arrays.
 */
package unnamed;

import java.util.Vector;

public final class DataRecord {

	public String title;
	public int index = -1;
	public long timestamp;
	public byte type = 1;
	public boolean dirty;

	public Vector entries = new Vector(1);
	public byte level = 1;

	public byte[] payload;
	public short count;
	public String sender;
	public String body;
	public byte[] attachment;
	public byte state = -1;

	public DataRecord(byte level) {
		this.level = level;
	}

	public DataRecord(byte level, String sender, String title, String to, byte[] data) {
		this.level = 1;
		this.sender = sender;
		this.title = title;
		this.body = to;
		this.attachment = data;
	}

	public final void reset() {
		title = "";
		if (entries != null) {
			entries.removeAllElements();
		}
		payload = null;
		body = null;
		attachment = null;
	}

	public final void clearPayload() {
		payload = null;
		attachment = null;
	}
}

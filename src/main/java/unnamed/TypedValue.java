/*
 * Holds a type code, name, mode and byte payload; a new value starts with mode 1 and no payload.
 */
package unnamed;

public final class TypedValue {

	public byte type;
	public String name;
	public byte mode;
	public byte payload[];

	public TypedValue(byte type, String name) {
		this.type = type;
		mode = 1;
		payload = null;
		this.name = name;
	}
}

package unnamed;

import java.io.IOException;

/**
 * Base class for objects that can be read from and written to a {@link DataBuffer}.
 * Subclass and override writeTo/readFrom as needed.
 * Every struct follows the same convention, which DataBuffer relies on for nested structs:
 * writeTo writes, readFrom reads.
 */
public abstract class Persistent {

	/**
	 * Writes this object's fields to a {@link DataBuffer}, each under its tag.
	 * Default implementation is a no-op.
	 */
	public void writeTo(DataBuffer buf) throws IOException {}

	/**
	 * Reads this object's fields back from a {@link DataBuffer}, under the tags writeTo writes.
	 * Default implementation is a no-op.
	 */
	public void readFrom(DataBuffer buf) throws IOException {}

	/**
	 * Returns the name of this object.
	 */
	public abstract String getName();

}

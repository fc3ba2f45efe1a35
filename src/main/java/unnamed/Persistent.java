package unnamed;

import java.io.IOException;

/**
 * Base class for objects that can be read from and written to a {@link DataBuffer}.
 * Subclass and override load/save as needed.
 * Every struct follows the same convention, which DataBuffer relies on for nested structs:
 * load writes, save reads.
 */
public abstract class Persistent {

	/**
	 * Writes this object's fields to a {@link DataBuffer}, each under its tag.
	 * Default implementation is a no-op.
	 */
	public void load(DataBuffer buf) throws IOException {}

	/**
	 * Reads this object's fields back from a {@link DataBuffer}, under the tags load writes.
	 * Default implementation is a no-op.
	 */
	public void save(DataBuffer buf) throws IOException {}

	/**
	 * Returns the name of this object.
	 */
	public abstract String getName();

}

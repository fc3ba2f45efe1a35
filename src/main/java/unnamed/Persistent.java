package unnamed;

import java.io.IOException;

/**
 * Base class for objects that can be read from and written to a {@link DataBuffer}.
 * Subclass and override load/save as needed.
 */
public abstract class Persistent {

	/**
	 * Load this object from a {@link DataBuffer}.
	 * Default implementation is a no-op.
	 */
	public void load(DataBuffer buf) throws IOException {}

	/**
	 * Save this object to a {@link DataBuffer}.
	 * Default implementation is a no-op.
	 */
	public void save(DataBuffer buf) throws IOException {}

	/**
	 * Returns the name of this object.
	 */
	public abstract String getName();

}

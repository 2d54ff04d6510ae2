package com.selsaza.psnext.docking;

/**
 * Transforms an object to a cargo.
 *
 */
public interface CargoSerializer {
	/**
	 * Creates a {@link Cargo} representing the specified object.
	 */
	public Cargo deserialize(Object object);

	/** Makes the cargo stored under the key. */
	public default Cargo createCargo(Object key) {
		return deserialize(key);
	}
}

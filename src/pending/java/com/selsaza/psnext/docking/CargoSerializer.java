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
}

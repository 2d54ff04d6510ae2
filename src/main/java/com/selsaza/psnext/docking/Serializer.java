package com.selsaza.psnext.docking;

import java.io.IOException;
import java.io.ObjectInput;

/**
 * Implemented by every type PortUtilities.readSerializer can build.
 */
public interface Serializer {

	/**
	 * Reads this object's state from <code>in</code> in the context of <code>port</code>.
	 */
	/** Reads the object back; called read or readLegacy by the implementations, each the other. */
	default void read(Port port, ObjectInput in) throws IOException, ClassNotFoundException {
		readLegacy(port, in);
	}

	default void readLegacy(Port port, ObjectInput in) throws IOException, ClassNotFoundException {
		read(port, in);
	}

}

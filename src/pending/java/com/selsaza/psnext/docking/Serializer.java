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
	void read(Port port, ObjectInput in) throws IOException, ClassNotFoundException;

}

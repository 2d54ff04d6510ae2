package com.selsaza.psnext.docking;

import java.io.Externalizable;

/**
 * A marker interface to represent the docking constraint of a cargo.
 *
 */
public interface Constraint extends Serializer, Externalizable {
}

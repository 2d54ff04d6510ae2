package com.selsaza.psnext.util;

/**
 *
 * SameObjectEqualator is a default implementation of the Equalator interface
 *  which just checks for identical objects.
 */
public class SameObjectEqualator implements Equalator {

    @Override
    public boolean areEqual(Object o1, Object o2) {
        // Identity only: distinct objects that are equals() still count as different.
        return (o1==o2);
    }

}

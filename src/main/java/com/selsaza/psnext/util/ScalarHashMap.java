package com.selsaza.psnext.util;

import java.util.HashMap;

/**
 *
 * This class is a Map that can easily hold and return scalar values (long or double),
 *  returning a configurable default value when nothing is stored for a key.
 */
public class ScalarHashMap<K> extends HashMap {

    public static final long serialVersionUID = -568552730610188148L;

    /**
     * Defaults are only returned, never stored, so changing them affects later reads of missing
     * keys.
     */
    private long defaultLong = 0;
    private double defaultDouble = 0;

    /**
     * Set a default value that will be returned if no item is
     *  found for the requested key.
     */
    public void setDefaultLong(long defaultLong) {
        this.defaultLong = defaultLong;
    }

    /**
     * Set a default value that will be returned if no item is
     *  found for the requested key.
     */
    public void setDefaultDouble(double defaultDouble) {
        this.defaultDouble = defaultDouble;
    }

    /**
     * @param key The Object to return the long value for.
     * @return The long that was put for this key, or the defaultLong if none was
     *  put.
     */
    public long getLong(K key) {
        // A key mapped to any non-Long value, such as a Double, makes this throw
        // ClassCastException. A key mapped to null returns the default.
        Long storedValue = (Long)super.get(key);

        if (storedValue != null) {
            return storedValue.longValue();
        } else {
            return defaultLong;
        }
    }

    /**
     * @param key The Object to put the long value for.
     * @param value The long to put into the map at this key.
     * @return The previous long that was put for this key, or the defaultLong if none was
     *  put.
     */
    public long putLong(K key, long value) {
        // Because a new key returns the default, the caller cannot tell a new key from one that
        // held the default value.
        Long previous = (Long)super.put(key, new Long(value));

        if (previous != null) {
            return previous.longValue();
        } else {
            return defaultLong;
        }
    }

    /**
     * @param key The Object to return the double value for.
     * @return The double that was put for this key, or the defaultDouble if none was
     *  put.
     */
    public double getDouble(K key) {
        Double storedValue = (Double)super.get(key);

        if (storedValue != null) {
            return storedValue.doubleValue();
        } else {
            return defaultDouble;
        }
    }

    /**
     * @param key The Object to put the double value for.
     * @param value The double to put into the map at this key.
     * @return The previous double that was put for this key, or the defaultDouble if none was
     *  put.
     */
    public double putDouble(K key, double value) {
        Double previous = (Double)super.put(key, new Double(value));

        if (previous != null) {
            return previous.doubleValue();
        } else {
            return defaultDouble;
        }
    }
}

package com.selsaza.psnext.fieldengine;

/**
 * A marker interface for a context in which fields compute data.
 */
public interface FieldContext {

    /** A cache a context keeps while fields compute in it; released when the work in the context ends. */
    public interface Cache {
        void release();
    }

    /** The cache of a context that keeps none: there is nothing to release. */
    Cache NO_CACHE = new Cache() {
        public void release() {
        }
    };

    /** The cache of the items read in this context; a context that keeps none gives NO_CACHE. */
    default Cache getItemCache() {
        return NO_CACHE;
    }

    /** The cache of the field data computed in this context; a context that keeps none gives NO_CACHE. */
    default Cache getDataCache() {
        return NO_CACHE;
    }
}

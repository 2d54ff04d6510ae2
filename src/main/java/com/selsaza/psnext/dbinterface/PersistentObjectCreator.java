/*
 * Factory callback that supplies a PersistentObject when create is called.
 */
package com.selsaza.psnext.dbinterface;

public interface PersistentObjectCreator {
    public PersistentObject create();
}

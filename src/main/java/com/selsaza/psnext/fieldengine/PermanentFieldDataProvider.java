package com.selsaza.psnext.fieldengine;

/** PermanentFieldDataProvider interface for classes being permanent.
 *
 */
public interface PermanentFieldDataProvider extends MemoryManagedFieldDataProvider, FieldDataProviderProvider
{
}

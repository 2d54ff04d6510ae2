package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.FieldDataProvider;

/**
 * A hook a sandbox may carry (Sandbox.referenceResolver) to resolve reference fields itself
 * instead of loading their targets: reference fields hand it their kind (5 = the assignments of
 * a provider) and the provider, and use what it returns as the reference's target.
 */
public interface ReferenceResolver
{
    Object resolve( int referenceKind, FieldDataProvider provider );
}

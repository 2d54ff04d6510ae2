/*
 * Declares an empty interface, with no methods or constants.
 */
package com.selsaza.psnext.fieldengine;

public interface FieldReferenceResolver
{
}

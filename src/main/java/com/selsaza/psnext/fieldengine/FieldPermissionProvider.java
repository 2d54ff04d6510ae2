/*
 * Single callback that reports whether a Field passes a permission check for an integer argument.
 */
package com.selsaza.psnext.fieldengine;

public interface FieldPermissionProvider
{
    public abstract boolean checkPermission(Field field, int i);
}

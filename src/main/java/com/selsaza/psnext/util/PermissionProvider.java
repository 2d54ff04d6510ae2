package com.selsaza.psnext.util;

/**
 * The PermissionProvider is used to check permissions to elements
 * against a provider.
 */
public interface PermissionProvider {
    /**
     * Returns whether the provider grants the given permission type.
     */
    boolean hasPermission(int type);
}

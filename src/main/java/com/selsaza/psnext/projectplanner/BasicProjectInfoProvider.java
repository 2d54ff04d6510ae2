package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.util.InternalIdProvider;
import com.selsaza.psnext.util.PermissionProvider;

/**
 * Implemented by objects that have basic information like id and name.
 */
public interface BasicProjectInfoProvider extends InternalIdProvider, Comparable, IconProvider, PermissionProvider,
        ProjectIDProvider
{
    /**
     * Return the name of this object.
     */
    String getName();

    /**
     * Return the id of this object.
     */
    String getId();

    /**
     * Returns the main project for this object.
     */
    Project getProject();

    /**
     * Returns whether this object is active.
     */
    boolean isActive();
}

package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.ResIDProvider;

/**
 * An interface that if implemented provides access to the ResId  attached
 * to an assignment in addition to its TaskID.
 */
public interface AssignmentIDProvider extends TaskIDProvider, ResIDProvider
{
}

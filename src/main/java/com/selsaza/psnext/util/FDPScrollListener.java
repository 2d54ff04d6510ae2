package com.selsaza.psnext.util;

import com.selsaza.psnext.fieldengine.Field;

/**
 * A view that can scroll to the row of a data provider (and the column of a field), as a find
 * asks it to.
 */
public interface FDPScrollListener
{
    public void scrollTo(int fieldDataProviderId, Field field);
}

package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.ColDef;

/**
 * Provides the two columns of an HC object.
 */
public interface HCColumnProvider
{
    /**
     * The primary column.
     */
    public ColDef getPrimaryColumn();

    /**
     * The secondary column.
     */
    public ColDef getSecondaryColumn();
}

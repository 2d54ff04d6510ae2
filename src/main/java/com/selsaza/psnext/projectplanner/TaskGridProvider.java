package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.spreadsheet.FieldGrid;

/**
 * The interface for all task grid providers.
 */
public interface TaskGridProvider
{
    FieldGrid getGrid();
}

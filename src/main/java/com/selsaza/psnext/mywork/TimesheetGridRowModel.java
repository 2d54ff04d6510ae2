/*
 * Supplies row heights for the timesheet grid from the active preference's fonts and caches them
 * in two fields, where -1 means not yet computed. invalidateCache resets both so that the next
 * call measures again.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.spreadsheet.DefaultGridRowModel;

import java.awt.Component;

public class TimesheetGridRowModel extends DefaultGridRowModel
{
    public int headerHeight = -1;
    public int rowHeight = -1;
    public Component owner          = null;
    public TimesheetPreference.TimesheetPreferenceContainer preferenceContainer  = null;

    public TimesheetGridRowModel(Component owner, TimesheetPreference.TimesheetPreferenceContainer preferenceContainer)
    {
    	this.owner = owner;
    	this.preferenceContainer = preferenceContainer;
    }

    @Override
    public void invalidateCache()
    {
        super.invalidateCache();
        headerHeight = -1;
        rowHeight = -1;
    }

    @Override
    public int getRowHeight(int rowIndex)
    {
        if(rowIndex == -1)
        {
            // The header row (index -1) gets two bold-font lines plus 4 pixels, so a font height
            // of 15 gives 34. Without a preference container the header height stays -1.
            if(headerHeight == -1 && preferenceContainer != null)
                headerHeight = 2 * owner.getFontMetrics(preferenceContainer.getActivePreference().getBoldFont()).getHeight() + 4;
            return headerHeight;
        }
        // Data rows get one plain-font line plus 4 pixels, with a floor of 20: a height of 14
        // gives 18, which is stored as 20 until the next invalidateCache.
        if(rowHeight == -1 && preferenceContainer != null)
            rowHeight = owner.getFontMetrics(preferenceContainer.getActivePreference().getPlainFont()).getHeight() + 4;

        //give 20 pxl as min height
        if(rowHeight < 20)
        	rowHeight = 20;

        return rowHeight;
    }
}

package com.selsaza.psnext.util;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.help.HelpProvider;
import com.selsaza.psnext.help.ToolTipProvider;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;

/**
 * The help of a grid column: the field shown in it, or the information of its header, or only a
 * help key. Its tool tip is taken from the field or header when made and may be replaced after
 * a help edit.
 */
public class HelpInfo
{
    private Field field;
    private GridColHeaderInfo colHeaderInfo;
    private String helpKey;
    private String toolTip;

    public HelpInfo(Field field)
    {
        this.field = field;
        if (field != null) {
            if (field instanceof HelpProvider)
                helpKey = ((HelpProvider) field).getHelpKey();
            if (helpKey == null)
                helpKey = field.getName();
            if (field instanceof ToolTipProvider)
                toolTip = ((ToolTipProvider) field).getToolTipText();
        }
    }

    public HelpInfo(GridColHeaderInfo colHeaderInfo)
    {
        this.colHeaderInfo = colHeaderInfo;
        if (colHeaderInfo != null) {
            helpKey = colHeaderInfo.getKey();
            toolTip = colHeaderInfo.getToolTipText();
        }
    }

    /** Help by key only (no field or header to edit). */
    public HelpInfo(String helpKey)
    {
        this.helpKey = helpKey;
    }

    public Field getField()
    {
        return field;
    }

    public GridColHeaderInfo getColHeaderInfo()
    {
        return colHeaderInfo;
    }

    public String getHelpKey()
    {
        return helpKey;
    }

    public String getToolTip()
    {
        return toolTip;
    }

    public void setToolTip(String toolTip)
    {
        this.toolTip = toolTip;
    }

    public boolean hasToolTip()
    {
        return toolTip != null && toolTip.length() > 0;
    }

    /** Whether there is a field or header whose help can be edited. */
    public boolean hasHelpContext()
    {
        return field != null || colHeaderInfo != null;
    }
}

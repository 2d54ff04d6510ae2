/*
 * English labels and tooltip texts for a panel that edits the fields a graph draws.
 */
package com.selsaza.psnext_en.graph;

import java.util.ListResourceBundle;

/**
 * English strings of graph.FieldDrawerPanel.
 */
public class FieldDrawerPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * _Data_format_ ends with a space, so a value placed right after it reads as separate text.
     */
    static final Object[][] contents = {
        { "CumCheckBox", "Cum Check Box" },
        { "ScaleCheckBox", "Scale Check Box" },
        { "_Data_format_", "Data format: " },
        { "arrowDown_Tip", "Arrow Down" },
        { "arrowUp_Tip", "Arrow Up" },
        { "delete_Tip", "Delete" },
        { "insertBefore_Tip", "Insert Before" },
    };
}

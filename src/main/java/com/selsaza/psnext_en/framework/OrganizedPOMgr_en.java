/*
 * Maps the organized manager's view names, undo, redo and save actions and their tip sentences to
 * English.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.OrganizedPOMgr.
 */
public class OrganizedPOMgr_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Some values put extra text after a '#', e.g. "Redo#ctrl Y"; a caller that shows the raw
     * value shows that part too. The two HTML values, when shown in a Swing component, render as
     * HTML, so "<br>" splits "Pending Organizations" over two lines.
     */
    static final Object[][] contents = {
        { "Organizations", "Organizations" },
        { "_HTML_Organizations_HTML_", "<html>Organizations</html>" },
        { "_HTML_Pending_Organizations_HTML_", "<html>Pending<br>Organizations</html>" },
        { "Pending_Organizations", "Pending Organizations" },
        { "Redo1", "Redo" },
        { "Redo_CtrlY", "Redo#ctrl Y" },
        { "Save", "Save#ctrl S" },
        { "Tree", "Tree" },
        { "Undo1", "Undo" },
        { "Undo_CtrlZ", "Undo#ctrl Z" },
        { "Redo_last_operation", "Redo last operation" },
        { "Save_Tip", "Save" },
        { "Show_redo_list", "Show redo list" },
        { "Show_the_Organization_Tree", "Show the Organization Tree" },
        { "Show_the_Pending_Organization", "Show the Pending Organization" },
        { "Show_undo_list", "Show undo list" },
        { "Undo_last_operation", "Undo last operation" },
    };
}

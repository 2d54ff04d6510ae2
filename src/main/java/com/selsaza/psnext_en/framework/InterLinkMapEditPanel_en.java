/*
 * Supplies English column headers and labels for interlink map editing, with two dotted keys
 * repeating Source and Target.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.InterLinkMapEditPanel.
 */
public class InterLinkMapEditPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * A dot in a key is an ordinary character to ResourceBundle, so
     * fldOther.dlgEditInterlink.Source is looked up as one whole string.
     */
    static final Object[][] contents = {
        { "SrcCol", "Source" },
        { "TargetCol", "Target" },
        { "bDelete", "B Delete" },
        { "fldOther.dlgEditInterlink.Source", "Source" },
        { "fldOther.dlgEditInterlink.Target", "Target" },
    };
}

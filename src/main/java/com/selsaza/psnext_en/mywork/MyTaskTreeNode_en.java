/*
 * Supplies two English names plus an HTML suffix whose closing tag means it must end text that
 * opened an HTML block.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.MyTaskTreeNode.
 */
public class MyTaskTreeNode_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Assignments", "Assignments" },
        { "Managed_Tasks", "Managed Tasks" },
        { "_B_new_B_HTML_", " <B>(new)</B></HTML>" },
    };
}

/*
 * One English entry, PageSetupGenToolName, whose value is Page Setup; other keys fall through to
 * the parent bundle.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.PageSetupAction.
 */
public class PageSetupAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "PageSetupGenToolName", "Page Setup" },
    };
}

/*
 * English strings for pooled risk; Pooled_Risk and Pooled_Risk_ are two distinct keys that both
 * give the text Pooled Risk.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.PooledRiskAction.
 */
public class PooledRiskAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Pooled_Risk", "Pooled Risk" },
        { "Pooled_Risk_", "Pooled Risk" },
    };
}

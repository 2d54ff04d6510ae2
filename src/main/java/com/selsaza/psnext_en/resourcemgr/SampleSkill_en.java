/*
 * Supplies the English word for the key Skill; ListResourceBundle reads the one-row table once, at
 * the first lookup.
 */
package com.selsaza.psnext_en.resourcemgr;

import java.util.ListResourceBundle;

/**
 * English strings of resourcemgr.SampleSkill.
 */
public class SampleSkill_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Skill", "Skill" },
    };
}

/*
 * Empty English bundle for the unit group parser.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.UnitGroupParser.
 */
public class UnitGroupParser_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Every lookup misses here and goes to a parent bundle, if any.
     */
    static final Object[][] contents = {

    };
}

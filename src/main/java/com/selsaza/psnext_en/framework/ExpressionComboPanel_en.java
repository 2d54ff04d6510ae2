/*
 * Gives English text for a formula label and for two control names spelled out as words, such as
 * Cb Formula.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.ExpressionComboPanel.
 */
public class ExpressionComboPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Formula_", "Formula" },
        { "bFormulaDots", "B Formula Dots" },
        { "cbFormula", "Cb Formula" },
    };
}

/*
 * Provides the node style panel's labels for background, border, color, shape, filter and shadow
 * settings plus its insert and delete buttons; getContents hands the static pairs to
 * ListResourceBundle for key lookup.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.NodeStyleEditPanel.
 */
public class NodeStyleEditPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Numbered keys such as Border1 and Border2 are separate entries, each resolved on its own;
     * _No_Filter_1 differs from _No_Filter_ in its text too, which ends in 1.
     */
    static final Object[][] contents = {
        { "Background", "Background" },
        { "Border", "Border" },
        { "Border1", "Border" },
        { "Border2", "Border" },
        { "Choose_Background_ColorPrompt", "Choose Background Color" },
        { "Color", "Color" },
        { "Enable_node_drop_shadows", "Enable node drop shadows" },
        { "Fill", "Fill" },
        { "Filter", "Filter" },
        { "Filter1", "Filter" },
        { "Override_background_color", "Override background color" },
        { "Shadows", "Shadows" },
        { "Shape", "Shape" },
        { "_Category_", "Category" },
        { "_No_Filter_", "No Filter" },
        { "_No_Filter_1", "No Filter 1" },
        { "bBGColor", "B BGColor" },
        { "bDeleteBorder", "B Delete Border" },
        { "bDeleteColor", "B Delete Color" },
        { "bDeleteShape", "B Delete Shape" },
        { "bInsertBorder", "B Insert Border" },
        { "bInsertColor", "B Insert Color" },
        { "bInsertShape", "B Insert Shape" },
    };
}

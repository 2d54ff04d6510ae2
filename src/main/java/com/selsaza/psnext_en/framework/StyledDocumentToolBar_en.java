/*
 * Supplies English captions and tooltips for the styled document toolbar, covering alignment,
 * clipboard, undo and redo, color, picture insertion and font lists, as a list-based resource
 * bundle.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.StyledDocumentToolBar.
 */
public class StyledDocumentToolBar_en extends ListResourceBundle
{
    /**
     * Returns the static table; every row must be a two-element pair with a String key.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The keys with a ctrl suffix resolve to bare captions without the shortcut; for example,
     * Copy_ctrlC becomes "Copy". Each _Tip key is a separate tooltip entry with the same text as
     * its caption, so the two can diverge without touching the other. The cbFont keys resolve to
     * their split names.
     */
    static final Object[][] contents = {
        { "AlignCenter", "Align Center" },
        { "AlignLeft", "Align Left" },
        { "AlignRight", "Align Right" },
        { "Choose_Color", "Choose Color" },
        { "Copy_ctrlC", "Copy" },
        { "Cut_ctrlX", "Cut" },
        { "Insert_Picture", "Insert Picture" },
        { "Paste_ctrlV", "Paste" },
        { "Picture_files", "Picture files" },
        { "Redo_ctrlY", "Redo" },
        { "Undo_ctrlZ", "Undo" },
        { "cbFontFaceList", "Cb Font Face List" },
        { "cbFontSizeList", "Cb Font Size List" },
        { "AlignCenter_Tip", "Align Center" },
        { "AlignLeft_Tip", "Align Left" },
        { "AlignRight_Tip", "Align Right" },
        { "Copy_Tip", "Copy" },
        { "Cut_Tip", "Cut" },
        { "Paste_Tip", "Paste" },
        { "Redo_Tip", "Redo" },
        { "Undo_Tip", "Undo" },
    };
}

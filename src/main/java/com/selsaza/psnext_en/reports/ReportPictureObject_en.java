/*
 * Maps the keys used by the ReportPictureObject code to English text as a ListResourceBundle.
 * ResourceBundle.getBundle picks it for an English locale, and keys such as "Border:" keep their
 * colon as part of the key.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportPictureObject.
 */
public class ReportPictureObject_en extends ListResourceBundle
{
    /**
     * Returns the shared static rows from which ListResourceBundle builds its lookup.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * "1_1_Centered" uses argument index 1 twice. MessageFormat with the arguments ("x", "Fit")
     * gives "Fit Fit Centered". The other values hold no placeholders.
     */
    static final Object[][] contents = {
        { "1_1_Centered", "{1} {1} Centered" },
        { "Background_Color:", "Background Color:" },
        { "Border:", "Border:" },
        { "Display:", "Display:" },
        { "FileFieldLabel", "File field:" },
        { "File_Field", "File Field" },
        { "Fill", "Fill" },
        { "Fill_Centered", "Fill Centered" },
        { "Fit", "Fit" },
        { "Fit_Centered", "Fit Centered" },
        { "Graphics_Files", "Graphics Files" },
        { "Picture", "Picture" },
        { "PictureFileLabel", "Picture file:" },
        { "Picture_chooser", "Picture chooser" },
        { "Stretch", "Stretch" },
        { "Tile", "Tile" },
        { "Transparency:", "Transparency:" },
        { "bFromFileDots", "B From File Dots" },
        { "cbBorder", "Cb Border" },
        { "panelBgColor", "Panel Bg Color" },
    };
}

/*
 * English texts for a PDF print and export dialog, together with two numeric settings stored as
 * strings of digits.
 */
package com.selsaza.psnext_en.freehep;

import java.util.ListResourceBundle;

/**
 * English strings of freehep.dialogText.
 */
public class dialogText_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * maximumDecimalDigits and unitsPerHundredInchesFactor hold digit strings rather than Integer
     * objects, so getString returns text that a caller has to parse to use as a number.
     */
    static final Object[][] contents = {
        { "BadFilePostMessage", "Bad File Post Message" },
        { "BadFilePreMsg", "Bad File Pre" },
        { "Destination_PDF_File", "Destination PDF File" },
        { "Options_for", "Options for" },
        { "PDF_files", "PDF files" },
        { "PSNext", "Report" },
        { "PSNext1", "Report" },
        { "PSNext_PDF_Print", "Report PDF Print" },
        { "PSNext_pdf", "Report pdf" },
        { "PrintMsgDlgTitle", "Print" },
        { "maximumDecimalDigits", "1" },
        { "unitsPerHundredInchesFactor", "100" },
    };
}

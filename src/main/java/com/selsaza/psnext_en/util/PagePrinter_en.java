/*
 * Holds English texts for printing and exporting pages: menu labels, tooltips and descriptions for
 * print, preview, page setup, PDF, HTML and snapshot output.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.PagePrinter.
 */
public class PagePrinter_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Values such as &Print... keep an ampersand before one letter and a trailing ellipsis as part
     * of the stored text. Print and Printer_CtrlP are different keys with close wording, so each
     * must be changed on its own.
     */
    static final Object[][] contents = {
        { "Close", "&Close" },
        { "Export", "&Export" },
        { "General_", "&General..." },
        { "HTML", "&HTML..." },
        { "Output_to_an_HTML_file", "Output to an HTML file" },
        { "PDFSetupToolTip", "Set up the pages of PDF files" },
        { "PDF_", "P&DF..." },
        { "PageSetupToolTip", "Set up the pages" },
        { "Page_Setup", "Page &Setup" },
        { "Print", "&Print" },
        { "Print_Preview", "Print Pre&view" },
        { "Print_Preview_desc", "Show the pages as they will be printed" },
        { "Print_to_PDF_File", "Print to PDF File" },
        { "Print_to_Printer", "Print to Printer" },
        { "PrinterSetupToolTip", "Set up the printer" },
        { "Printer_", "&Printer..." },
        { "Printer_CtrlP", "&Print..." },
        { "Save_Snapshot_to_clipboard", "Save Snapshot to clipboard" },
        { "Save_Snapshot_to_file", "Save Snapshot to file" },
        { "Snapshot", "S&napshot" },
        { "To_Clipboard_", "To &Clipboard..." },
        { "To_File_", "To &File..." },
    };
}

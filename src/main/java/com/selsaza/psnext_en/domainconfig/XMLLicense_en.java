/*
 * Holds English messages for reading an XML license file: parser setup errors, the line and column
 * of a parse fault, a missing file, format and token errors, and an unknown failure.
 */
package com.selsaza.psnext_en.domainconfig;

import java.util.ListResourceBundle;

/** English texts of domainconfig.XMLLicense. */
public class XMLLicense_en extends ListResourceBundle {
    /**
     * File_not_found_Path_name takes the path as {0}. IOException and UnsupportedEncodingException
     * end in a colon and a space, so the cause text can follow. Keys with a 1 suffix repeat the
     * text of their base key under a second name.
     */
    protected Object[][] getContents() {
        return new Object[][] {
            { "Check_to_see_if_parser_conforms", "Check to see if parser conforms" },
            { "Check_to_see_if_parser_conforms1", "Check to see if parser conforms" },
            { "Column_number", "Column number" },
            { "Error_JAXP_DocumentBuilderFactory", "Error JAXP DocumentBuilderFactory" },
            { "Error_JAXP_DocumentBuilderFactory1", "Error JAXP DocumentBuilderFactory" },
            { "Exception_caught_in_XMLLicense_importXML_n", "Exception caught in XMLLicense importXML\n" },
            { "File_not_found_Path_name", "File not found. Path name: {0}" },
            { "Format_Error", "The license file is not in the expected format." },
            { "IOException", "Input or output error: " },
            { "Line_number", "Line number" },
            { "Token_Format_Error", "The token value is not in the expected format." },
            { "Unknown_Error", "An unknown error occurred while reading the license file." },
            { "UnsupportedEncodingException", "Unsupported encoding: " },
        };
    }
}

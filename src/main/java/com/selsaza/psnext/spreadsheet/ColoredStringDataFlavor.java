package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.util.NamedDataFlavor;

/**
 * Data flavor for transferring colored strings.
 */
public class ColoredStringDataFlavor extends NamedDataFlavor
{
    /**
     * The flavor names ColoredString as its class; both ends of a drag must build it the same way
     * to match.
     */
    public static final long serialVersionUID = 1L;

    /**
     * Construct the data flavor.
     */
    public ColoredStringDataFlavor()
    {
        super("ColoredStringFlavor", ColoredString.class, "Colored String");
    }
}

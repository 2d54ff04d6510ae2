/*
 * Gives English names for the finish-finish and start-start link types of a node chart connector,
 * keyed in lower case.
 */
package com.selsaza.psnext_en.nodechart;

import java.util.ListResourceBundle;

/**
 * English strings of nodechart.Connector.
 */
public class Connector_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "finish_finish", "Finish finish" },
        { "start_start", "Start start" },
    };
}

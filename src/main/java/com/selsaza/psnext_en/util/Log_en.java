/*
 * Supplies five English logging messages about the current logging configuration and about servlet
 * and client logging starting or shutting down. The order of pairs in the array has no effect on
 * lookup, since lookups go by key.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.Log.
 */
public class Log_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Current_logging_configuration", "Current logging configuration" },
        { "PSNext_servlet_logging_started_", "The program servlet logging started" },
        { "PSNext_servlet_shutting_down_", "The program servlet shutting down" },
        { "Logging_for_PSNext_client", "Logging for the program client" },
        { "PSNext_client_logging_shutting", "The program client logging shutting" },
    };
}

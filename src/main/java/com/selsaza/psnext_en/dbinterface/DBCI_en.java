/*
 * Supplies English error texts for database connection and login failures, as a ListResourceBundle
 * table.
 */
package com.selsaza.psnext_en.dbinterface;

import java.util.ListResourceBundle;

/** English texts of dbinterface.DBCI. */
public class DBCI_en extends ListResourceBundle {
    protected Object[][] getContents() {
        // A new array is built on each call, but ListResourceBundle calls this only once per
        // instance. The trailing space in "Driver cannot accept URL: " keeps an appended URL apart
        // from the colon.
        return new Object[][] {
            { "Datasource_exception", "Datasource exception" },
            { "Driver_cannot_accept_URL_", "Driver cannot accept URL: " },
            { "Driver_manager_did_not_return", "Driver manager did not return" },
            { "It_looks_like_the_driver_for", "It looks like the driver for" },
            { "No_connection_from_datasource", "No connection from datasource" },
            { "The_connection_to_the_database", "The connection to the database" },
            { "You_must_have_a_valid_password", "You must have a valid password" },
            { "You_must_log_in_first_", "You must log in first " },
        };
    }
}

/*
 * Holds English texts for table maintenance messages, such as dropping a table and counting
 * processed records.
 */
package com.selsaza.psnext_en.dbinterface;

import java.util.ListResourceBundle;

/** English texts of dbinterface.TableDef. */
public class TableDef_en extends ListResourceBundle {
    /**
     * With MessageFormat, _0_records_processed and 42 give "42 records processed".
     * Subsequent_processing_0_ ends in a colon and a space, so appended text reads on.
     */
    protected Object[][] getContents() {
        return new Object[][] {
            { "Dropping_table", "Dropping table {0} {1}" },
            { "Subsequent_processing_0_", "Subsequent processing {0}: " },
            { "The_connection_to_the_database", "The connection to the database" },
            { "_0_records_processed", "{0} records processed" },
        };
    }
}

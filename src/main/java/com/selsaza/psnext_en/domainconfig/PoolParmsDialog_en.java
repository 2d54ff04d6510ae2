/*
 * Supplies English labels for the connection pool settings dialog: initial, minimum and maximum
 * connections, upper thresholds, shrink step, skimmer frequency, connection lifetime and timeout,
 * and verbose logging.
 */
package com.selsaza.psnext_en.domainconfig;

import java.util.ListResourceBundle;

/** English texts of domainconfig.PoolParmsDialog. */
public class PoolParmsDialog_en extends ListResourceBundle {
    /**
     * Upper_pool_size_threshhold and Upper_pool_size_threshold are separate keys that differ in
     * spelling, so each lookup finds only its own entry. Fragments such as
     * _When_this_limit_is_reached_ and busy_connection_to_be_freed_ end in a space so they can be
     * joined into longer sentences.
     */
    protected Object[][] getContents() {
        return new Object[][] {
            { "Cancel", "Cancel" },
            { "Checked_out_connection_timeout", "Checked out connection timeout" },
            { "Database_Connection_Pooling", "Database Connection Pooling" },
            { "Initial_connections_", "Initial connections: " },
            { "Max_connections", "Max connections" },
            { "Maximum_pool_size_limit_connections_", "Maximum pool size limit connections " },
            { "Min_connections_", "Min connections: " },
            { "OK", "OK" },
            { "Physical_connection_lifetime", "Physical connection lifetime" },
            { "Save_Pooling_parameters", "Save Pooling parameters" },
            { "Shrink_by_connections_", "Shrink by connections: " },
            { "Skimmer_frequency_secs_", "Skimmer frequency secs: " },
            { "Specify_maximum_pool_size", "Specify maximum pool size" },
            { "Specify_upper_pool_size_thresholds", "Specify upper pool size thresholds" },
            { "Upper_pool_size_threshhold", "Upper pool size threshhold" },
            { "Upper_pool_size_threshold", "Upper pool size threshold" },
            { "Verbose_logging", "Verbose logging" },
            { "_Number_of_connections_can", "Number of connections can" },
            { "_When_this_limit_is_reached_", "When this limit is reached " },
            { "back_down_to_threshold_when", "Back down to threshold when" },
            { "busy_connection_to_be_freed_", "Busy connection to be freed " },
        };
    }
}

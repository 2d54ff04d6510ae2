/*
 * English tab names, page-setup name, menu labels and log messages for a contract view of resource
 * requests.
 */
package com.selsaza.psnext_en.resourcemgr;

import java.util.ListResourceBundle;

/**
 * English strings of resourcemgr.RacContractView.
 */
public class RacContractView_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Two keys share the value Contract. The log messages come as a pair: a count pattern taking
     * the number in {0}, so 5 gives 5 Requests logged, and fixed text for exactly one request.
     */
    static final Object[][] contents = {
        { "Contract", "Contract" },
        { "ContractTab", "Contract" },
        { "ContractViewPageSetupName", "Contract View" },
        { "Distr", "Distribution" },
        { "Filters_and_Sorting", "Filters and Sorting" },
        { "Log_Capture_Selected_Requests", "Log Capture Selected Requests" },
        { "Page_Setup", "Page Setup" },
        { "ResourceContract", "Resource Contract" },
        { "Resource_Request", "Resource Request" },
        { "Spreadsheet", "Spreadsheet" },
        { "Toolbars", "Toolbars" },
        { "_0_Requests_logged_", "{0} Requests logged" },
        { "_1_Request_logged_", "1 Request logged" },
    };
}

/*
 * English captions, tooltips and date-validation messages for a contract toolbar. Its buttons
 * submit, recall or rework the selected requests and set the view's date range.
 */
package com.selsaza.psnext_en.resourcemgr;

import java.util.ListResourceBundle;

/**
 * English strings of resourcemgr.ContractToolBar.
 */
public class ContractToolBar_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each request action has three keys: a SimpleName key, a Btn key for the button and a ToolTip
     * key, so short and long texts are kept apart. The end-later and start-earlier messages read
     * as sentence openings. The two Set_View_Date keys have _Tip twins with the same value for
     * tooltips.
     */
    static final Object[][] contents = {
        { "Date_control", "Date control" },
        { "End_", "End" },
        { "End_date_must_be_later_than", "End date must be later than" },
        { "Invalid_date_time", "Invalid date time" },
        { "RMRecall_SimpleName", "Recall" },
        { "RMRework_SimpleName", "Rework" },
        { "RMSubmit_SimpleName", "Submit" },
        { "RecallBtn", "Recall" },
        { "ResourceReq_defaultRefFieldName", "Resource Request" },
        { "ReworkBtn", "Rework" },
        { "Set_View_Date_From_", "Set View Date From" },
        { "Set_View_Date_To_", "Set View Date To" },
        { "Start_", "Start" },
        { "Start_date_must_be_earlier", "Start date must be earlier" },
        { "SubmitBtn", "Submit" },
        { "RecallToolTip", "Recall the selected requests" },
        { "ReworkToolTip", "Send the selected requests back for rework" },
        { "Set_View_Date_From_Tip", "Set View Date From" },
        { "Set_View_Date_To_Tip", "Set View Date To" },
        { "SubmitToolTip", "Submit the selected requests" },
    };
}

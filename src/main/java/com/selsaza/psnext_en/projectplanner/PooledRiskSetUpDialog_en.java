/*
 * Serves the labels, tooltips and validation messages of a simulation set-up dialog as one
 * ListResourceBundle table; the first lookup builds a map from getContents, and later lookups read
 * from that map.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.PooledRiskSetUpDialog.
 */
public class PooledRiskSetUpDialog_en extends ListResourceBundle
{
    /**
     * ListResourceBundle copies each row into its lookup map, with the first element as key and
     * the second as value; a null in either throws NullPointerException while that map is built.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * BadCountMsg and MaxNumSimulationsMsg each hold one {0} slot for the simulation limit:
     * formatted by java.text.MessageFormat with 500, they read "...from 1 to 500." and "(at most
     * 500)". The first row maps the empty key to empty text, so a lookup of "" returns "" instead
     * of throwing MissingResourceException. Keys such as RecalcBufferStart&Dura and All-caps-free
     * ones like tfMinutes must be requested exactly as written, ampersand included.
     */
    static final Object[][] contents = {
        { "", "" },
        { "Advanced_field_updating_", "Advanced field updating" },
        { "BadConfidenceMsg", "The confidence must be a percentage of at least 0 and below 100." },
        { "BadCountMsg", "The number of simulations must be a whole number from 1 to {0}." },
        { "BadFormulaMsg", "The formula is not valid." },
        { "BadMinutesMsg", "The minutes must be a whole number above 0." },
        { "CancelBtn", "Cancel" },
        { "Clear", "Clear" },
        { "ConfidenceLbl", "Confidence" },
        { "Delete_Tip", "Delete" },
        { "FinishingMsg", "Finishing" },
        { "FormMustBeDuraMsg", "The formula must give a duration" },
        { "FormulaLbl", "Formula" },
        { "Help", "Help" },
        { "HelpBtn", "Help" },
        { "InsertBefore_Tip", "Insert Before" },
        { "LockBuffersBtn", "Lock Buffers" },
        { "MaxNumSimulationsMsg", "(at most {0})" },
        { "NeedBufferTaskMsg", "The project has no buffer task: insert the buffers before you run the pooled risk." },
        { "NumIterateBtn", "Simulations" },
        { "NumMinuteBtn", "Minutes" },
        { "NumSimulationsBorder", "Number of simulations" },
        { "NumSimulsPerfomedLbl", "Simulations performed" },
        { "OK", "OK" },
        { "OptsBtn", "Opts" },
        { "Pooled_Risk_Simulation", "Pooled Risk Simulation" },
        { "Pooled_Risk_Simulation_Status", "Pooled Risk Simulation Status" },
        { "Pooled_Risk_is_not_supported", "Pooled Risk is not supported" },
        { "RecalcBufferStart&Dura", "Recalculate buffer start and duration" },
        { "RemMinutesLbl", "Remaining minutes" },
        { "RemSimulsLbl", "Remaining simulations" },
        { "RoundDuraLbl", "Round duration" },
        { "RunBtn", "Run" },
        { "RunResLevelBtn", "Run Resource Level" },
        { "RunningSimulationsMsg", "Running Simulations" },
        { "SetBufferExpFinish", "Set Buffer Exp Finish" },
        { "SetDuraBorder", "Set duration" },
        { "_Advanced_", "Advanced" },
        { "bExprDlg", "B Expr" },
        { "dlgNeedBufferTask", "Dlg Need Buffer Task" },
        { "dlgNotSupportedWithHonorReqDate", "Dlg Not Supported With Honor Req Date" },
        { "tfIterations", "Tf Iterations" },
        { "tfMinutes", "Tf Minutes" },
    };
}

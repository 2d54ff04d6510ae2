package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.PooledRiskSetUpDialog.
 */
public class PooledRiskSetUpDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "", "" },
        { "Advanced_field_updating_", "Advanced field updating" },
        { "BadConfidenceMsg", "Bad Confidence" },
        { "BadCountMsg", "Bad Count" },
        { "BadFormulaMsg", "Bad Formula" },
        { "BadMinutesMsg", "Bad Minutes" },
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
        { "MaxNumSimulationsMsg", "Max Num Simulations" },
        { "NeedBufferTaskMsg", "Need Buffer Task" },
        { "NumIterateBtn", "Num Iterate" },
        { "NumMinuteBtn", "Num Minute" },
        { "NumSimulationsBorder", "Num Simulations Border" },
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

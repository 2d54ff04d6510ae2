/*
 * Provides English text for baseline save and remove dialogs, looked up by key through
 * ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.BaselineDialog.
 */
public class BaselineDialog_en extends ListResourceBundle
{
    /**
     * Supplies the pair table that backs every lookup on this bundle.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * BaseName keeps a trailing space inside its value, so text appended directly after it stays
     * separated, and trimming it would run the two together. OverwriteMsg is phrased as a
     * question, fitting a confirm prompt. A null key or value throws NullPointerException when the
     * map is built.
     */
    static final Object[][] contents = {
        { "AllInCurrProj", "All in current project" },
        { "AllSelected", "All Selected" },
        { "BaseName", "Baseline " },
        { "BaselinesFieldName", "Baselines" },
        { "BuffCalcTitle", "Buffer Calculation" },
        { "CancelBtn", "Cancel" },
        { "DateCol", "Date" },
        { "HelpBtn", "Help" },
        { "NameCol", "Name" },
        { "OKBtn", "OK" },
        { "OverwriteMsg", "Some of the selected baselines already hold dates. Overwrite them?" },
        { "OverwriteTitle", "Overwrite Baseline" },
        { "ProjectRefFieldName", "Project" },
        { "RemoveBaseDlg", "Remove Base" },
        { "RemoveCol", "Remove" },
        { "SaveBaseDlg", "Save Base" },
        { "SaveCCBaseDlg", "Save CCBase" },
        { "SaveCol", "Save" },
        { "SaveFullIfNoExistBtn", "Save Full If No Exist" },
        { "SaveFullSpanBtn", "Save Full Span" },
        { "SaveRemBtn", "Save remaining" },
        { "Save_baseline", "Save baseline" },
        { "ShiftBtn", "Shift" },
        { "SomeNotModified", "Some Not Modified" },
        { "TaskRefFieldName", "Task" },
        { "TasksBox", "Tasks Box" },
        { "rem_baseline", "Remove baseline" },
    };
}

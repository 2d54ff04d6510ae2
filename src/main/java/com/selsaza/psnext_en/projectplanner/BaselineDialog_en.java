package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.BaselineDialog.
 */
public class BaselineDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "AllInCurrProj", "All in current project" },
        { "AllSelected", "All Selected" },
        { "BaseName", "Base Name" },
        { "BaselinesFieldName", "Baselines Field Name" },
        { "BuffCalcTitle", "Buff Calc Title" },
        { "CancelBtn", "Cancel" },
        { "DateCol", "Date Col" },
        { "HelpBtn", "Help" },
        { "NameCol", "Name Col" },
        { "OKBtn", "OK" },
        { "OverwriteMsg", "Overwrite" },
        { "OverwriteTitle", "Overwrite Title" },
        { "ProjectRefFieldName", "Project Ref Field Name" },
        { "RemoveBaseDlg", "Remove Base" },
        { "RemoveCol", "Remove Col" },
        { "SaveBaseDlg", "Save Base" },
        { "SaveCCBaseDlg", "Save CCBase" },
        { "SaveCol", "Save Col" },
        { "SaveFullIfNoExistBtn", "Save Full If No Exist" },
        { "SaveFullSpanBtn", "Save Full Span" },
        { "SaveRemBtn", "Save remaining" },
        { "Save_baseline", "Save baseline" },
        { "ShiftBtn", "Shift" },
        { "SomeNotModified", "Some Not Modified" },
        { "TaskRefFieldName", "Task Ref Field Name" },
        { "TasksBox", "Tasks Box" },
        { "rem_baseline", "Remove baseline" },
    };
}

/*
 * Maps the launch panel's labels, button texts and field keys to English display strings.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.LaunchPanel.
 */
public class LaunchPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Values come back exactly as stored, so "launchLabel" carries its own colon while
     * "Views_URL_" loses the key's trailing underscore.
     */
    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "Close", "Close" },
        { "Executable_FilesDescription", "Executable FilesDescription" },
        { "Help", "Help" },
        { "Launch_Information", "Launch Information" },
        { "OK", "OK" },
        { "Views_URL_", "Views URL" },
        { "bFileDots", "B File Dots" },
        { "bLaunchAppDots", "B Launch App Dots" },
        { "bURLDots", "B URLDots" },
        { "formula", "Formula" },
        { "launchLabel", "Launch:" },
        { "none", "None" },
        { "parameters", "Parameters" },
        { "text", "Text" },
        { "tfFile", "Tf File" },
        { "tfLaunchApp", "Tf Launch App" },
        { "tfLaunchParam", "Tf Launch Param" },
        { "tfURL", "Tf URL" },
    };
}

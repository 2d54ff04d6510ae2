/*
 * Maps four base field keys and one assignment name key to English text, handed to
 * ListResourceBundle through getContents.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.SampleXMLLaborAssignment.
 */
public class SampleXMLLaborAssignment_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Every key and value is a non-null String; a null in any pair would make ListResourceBundle
     * throw NullPointerException when it loads the array.
     */
    static final Object[][] contents = {
        { "BaseCostFld", "Base Cost" },
        { "BaseEffortFld", "Base Effort" },
        { "BaseFinishFld", "Base Finish" },
        { "BaseStartFld", "Base Start" },
        { "XMLLaborAsgnName", "XMLLabor Assignment Name" },
    };
}

/*
 * English error text for a swimlane grid when a form is not found or a field edit is refused.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.SwimlaneGrid.
 */
public class SwimlaneGrid_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The rejection text opens with two newlines, so it starts a new paragraph when appended to
     * another message. The field message takes one argument in {0}.
     */
    static final Object[][] contents = {
        { "Could_not_find_form", "Could not find form" },
        { "Field_0_is_not_editable", "Field {0} is not editable" },
        { "_n_nChange_rejected_", "\n\nChange rejected" },
    };
}

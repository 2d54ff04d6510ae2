package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.projectplanner.SampleTask;

/**
 * The default fields of the planner's first, second and third sort options (UserOptions makes its
 * SortDialog.Options from them when none are stored): the task outline order, i.e. WBS, then name,
 * then id.
 */
public class SortContext
{
    public final Field firstSortFields;
    public final Field secondSortFields;
    public final Field thirdSortFields;

    public SortContext( Sandbox sandbox )
    {
        SampleTask tasks = sandbox.getTaskFields();
        firstSortFields = tasks.wbsField;
        secondSortFields = tasks.nameField;
        thirdSortFields = tasks.idField;
    }
}

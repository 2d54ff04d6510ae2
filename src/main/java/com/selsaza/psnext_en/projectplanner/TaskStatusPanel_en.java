/*
 * Supplies the English labels and tooltips of the task status panel, covering navigation between
 * tasks and the task filter, as pairs read through getContents.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.TaskStatusPanel.
 */
public class TaskStatusPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Pairs such as NextTaskTip and Next_Task share a value but stay separate keys, so each can
     * change without affecting the other.
     */
    static final Object[][] contents = {
        { "Active_Task", "Active Task" },
        { "NextTaskTip", "Next Task" },
        { "Next_Task", "Next Task" },
        { "PrevTaskTip", "Previous Task" },
        { "Previous_Task", "Previous Task" },
        { "SetTaskFilt", "Set Task Filter" },
        { "SetTaskFiltTip", "Set Task Filter" },
        { "TaskLbl", "Task" },
        { "Task_Filter_Off", "Task Filter Off" },
        { "Turn_task_filter_off", "Turn task filter off" },
    };
}

/*
 * Grid data model for the task Gantt view: only the task name column is editable, direct cell
 * writes are refused and data change events are ignored. Rows come from the iterator provider,
 * narrowed by two filter providers, with data-banded or display-list iteration chosen by the view
 * preference.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.framework.DataBandIterator;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDisplayList;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;

/**
* Override some methods
*   onDataChanged: do nothing since it can't be used
*   setCellValue: returns false since it can't be used
*   isCellEditable: return true for task name to allow edit task name in place
**/
public class TaskFieldDataModel extends TaskGanttView.FieldDataModel
{
    public final FieldIteratorProvider iteratorProvider;
    public final FieldIteratorProvider.FieldIteratorFilterProvider filter;
    public final FieldIteratorProvider.FieldIteratorFilterProvider levelFilter;
    public final TaskGanttView ganttView;

    public TaskFieldDataModel(final TaskGanttView ganttView, final Sandbox sandbox, final FieldGridColumnModel columnModel, final TaskGanttView.ViewPreference viewPreference, final FieldIteratorProvider iteratorProvider, final FieldIteratorProvider.FieldIteratorFilterProvider filter, final FieldIteratorProvider.FieldIteratorFilterProvider levelFilter) {
        // Qualified super call because FieldDataModel is an inner class of TaskGanttView and needs
        // an enclosing instance.
        ganttView.super(sandbox, columnModel, viewPreference);
        this.ganttView = ganttView;
        this.iteratorProvider = iteratorProvider;
        this.filter = filter;
        this.levelFilter = levelFilter;
    }
    
    @Override
    public void onDataChanged(final GridDataEvent e) {
    }
    
    @Override
    public boolean isCellEditable(final int r, final int c) {
        final Field columnField = ganttView.columnModel.getField(c);
        // Field ids are compared, so a column is editable only when its field id matches the name
        // field's id, and the row never matters.
        return columnField.getFieldId() == ganttView.sandbox.getTaskFieldList().nameField.getFieldId();
    }
    
    @Override
    public boolean setCellValue(final Object v, final int r, final int c) {
        return false;
    }
    
    @Override
    public ExtIterator getProjects() {
        // The schedule commit and the level-1 query sit between pushState and popState, and the
        // filter is applied again only after popState.
        iteratorProvider.pushState();
        iteratorProvider.commitSchedule();
        final ExtIterator allTasks = iteratorProvider.iteratorFor(1, filter);
        iteratorProvider.popState();
        return iteratorProvider.filterIterator(allTasks, filter);
    }
    
    @Override
    public ExtIterator getBackingIterator() {
        final TaskGanttView.OnlyCheckTasksCriteria onlyCheckTasksCriteria = new TaskGanttView.OnlyCheckTasksCriteria(FieldIteratorProvider.getLevelCriteria(levelFilter, 2), iteratorProvider.buildCriteria(levelFilter));
        if (ganttView.viewPreference.isDataBanding()) {
            // collectTasks fills this.tasks from the projects' tasks, so it must run before
            // this.tasks is read on the next line.
            collectTasks(new ProjectTaskIterator(getProjects(), null, 0));
            return new DataBandIterator(ganttView.sandbox, new CriteriaExtIterator(this.tasks, onlyCheckTasksCriteria), ganttView.outliner, ganttView.viewPreference.dataBandOptions.getBandingOrder().getFields());
        }
        // Without banding, display-list rows pass the same level criteria, shaped by the
        // summary-bar setting and the outliner.
        return new GridDisplayList.GDLCriteriaExtIterator(this.displayList.extIterator(), onlyCheckTasksCriteria, ganttView.viewPreference.isShowSummaryBars(), ganttView.outliner);
    }
}

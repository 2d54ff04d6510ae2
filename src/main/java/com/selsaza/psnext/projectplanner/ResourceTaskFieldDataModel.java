/*
 * Supplies a Gantt grid with the projects and tasks of one labor resource. The resource's hash
 * provider is looked up lazily from the sandbox by resourceId and kept on the shared ganttView, so
 * both iterators and the view read the same one. getBackingIterator filters the resource's tasks
 * and rebuilds the shared outliner, setting flag 16 on matching tasks. fillBarData then reads that
 * flag to draw those bars from task start to finish. Only the name column and issues columns can
 * be editable, and setCellValue returns false for every cell.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.framework.DataBandIterator;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.CompoundCriteria;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.OutlinerIterator;

/**
* Data model listing the tasks and projects of one resource.
**/
public class ResourceTaskFieldDataModel extends TaskGanttView.FieldDataModel
{
    public final long resourceId;
    public final Criteria extraCriteria;
    public final Criteria taskCriteria;
    public final TaskGanttView.MyGanntOutliner ganttOutliner;
    public final TaskGanttView ganttView;

    /**
     * extraCriteria narrows the projects from getProjects, and taskCriteria narrows the tasks from
     * getBackingIterator; either may be null.
     */
    public ResourceTaskFieldDataModel(final TaskGanttView ganttView, final Sandbox sandbox, final FieldGridColumnModel columnModel, final TaskGanttView.ViewPreference viewPreference, final long hashID, final Criteria extraCriteria, final Criteria taskCriteria, final TaskGanttView.MyGanntOutliner o) {
        // TaskGanttView.FieldDataModel is an inner class, so its constructor must be called on an
        // enclosing TaskGanttView instance.
        ganttView.super(sandbox, columnModel, viewPreference);
        this.ganttView = ganttView;
        resourceId = hashID;
        this.extraCriteria = extraCriteria;
        this.taskCriteria = taskCriteria;
        ganttOutliner = o;
    }
    
    @Override
    public void onDataChanged(final GridDataEvent e) {
    }
    
    @Override
    public void fillBarData(final FieldDataProvider fdp, final ExtIterator criteriaIter, final GanttBarData data) {
        // The owner is reset before the branches run, and none of them sets it again here.
        data.setOwner((Object) null);
        if (fdp instanceof Task) {
            final Task t = (Task)fdp;
            data.setEditing(!ganttView.viewPreference.isTaskBarsReadOnly());
            t.fillBarData(data, ganttView.viewPreference.isDetailedBars());
            // Flag 16 is set in getBackingIterator on tasks that passed the filters, and cleared
            // on their summary parents when summary bars are shown. Flagged tasks get a bar
            // spanning start to finish, overriding the bounds that t.fillBarData set.
            if (t.hasFlag(16)) {
                data.setBarStart(t.getStart());
                data.setBarEnd(t.getFinish());
            }
        }
        else if (fdp instanceof Project) {
            data.setEditing(!ganttView.viewPreference.isProjectBarsReadOnly());
            final Project proj = (Project)fdp;
            proj.fillBarData(data);
            data.setBarStart(proj.getStartTimeValue());
            data.setBarEnd(proj.getFinishTimeValue());
            // For each of the 14 slots that is enabled, the reference range is added on the
            // project's calendar. A negative reference start adds nothing.
            for (int i = 0; i < 14; ++i) {
                if (data.isSlotEnabled(i)) {
                    final long value = proj.getReferenceStart();
                    if (value >= 0L) {
                        data.getSlotList(i).addScheduledRange(value, proj.getReferenceFinish(), proj.getCalendar());
                    }
                }
            }
            data.clearSlots();
        }
        else {
            // Providers that are neither tasks nor projects fall back to the parent model's
            // filling.
            super.fillBarData(fdp, criteriaIter, data);
        }
    }
    
    @Override
    public boolean setCellValue(final Object v, final int r, final int c) {
        return false;
    }
    
    @Override
    public boolean isCellEditable(final int r, final int c) {
        final Field f = ganttView.columnModel.getField(c);
        // Outside the issues columns, only the column whose field id equals the sandbox task name
        // field's id is editable.
        if (!(f instanceof Task.IssuesField) && !(f instanceof Task.SpecialIssuesField)) {
            return f.getFieldId() == ganttView.sandbox.getTaskFieldList().nameField.getFieldId();
        }
        // In an issues column, the cell's real field must exist, belong to the row's own provider
        // (matching provider ids), and allow editing for that slot.
        final FieldDataProvider me = this.getProvider(r, c, false);
        final Field realF = this.getField(r, c, me);
        return realF != null && realF.getProviderId() == me.getFieldDataProviderId() && realF.canEdit(this.getSandbox(), me, this.getSlot(r, c), null);
    }
    
    @Override
    public ExtIterator getProjects() {
        // The resource is resolved once; after hashProvider is set, later calls reuse it.
        if (ganttView.sandbox != null && ganttView.hashProvider == null) {
            ganttView.hashProvider = ganttView.sandbox.getLaborResource(this.resourceId);
        }
        if (ganttView.hashProvider == null) {
            // If the resource is not found, an empty list is returned instead of null.
            return new LinkedNodeList().extIterator();
        }
        ExtIterator result = ProjectHash.loadPlannerAssignments(ganttView.sandbox, ganttView.hashProvider);
        // Combines the project filter field and extraCriteria. If both are present they are joined
        // in a CompoundCriteria, if only one is present it is used alone, and if neither is
        // present the assignments pass unfiltered.
        Criteria theC = null;
        if (ganttView.viewPreference.getProjectFilterField() != null) {
            theC = new FieldIteratorProvider.SimpleFilterFieldCriteria(ganttView.sandbox, ganttView.viewPreference.getProjectFilterField());
        }
        if (this.extraCriteria != null) {
            if (theC != null) {
            	theC = new CompoundCriteria(theC, this.extraCriteria);
            }
            else {
                theC = this.extraCriteria;
            }
        }
        if (theC != null) {
            result = new CriteriaExtIterator(result, theC);
        }
        return result;
    }
    
    @Override
    public ExtIterator getBackingIterator() {
        if (ganttView.sandbox != null && ganttView.hashProvider == null) {
            ganttView.hashProvider = ganttView.sandbox.getLaborResource(this.resourceId);
        }
        // If the resource is missing from the sandbox but is the current user, a LaborResource in
        // state 0 is built from the id and loaded through the sandbox. A load failure is reported
        // and yields an empty list.
        if (ganttView.hashProvider == null && Client.getCurrentUser().getInternalID() == this.resourceId) {
            final LaborResource me = new LaborResource(this.resourceId);
            me.setState(0);
            try {
                ganttView.hashProvider = ganttView.sandbox.loadHashProvider(me);
            }
            catch (Throwable t) {
                ErrorProcessing.report(t);
                return new LinkedNodeList().extIterator();
            }
        }
        if (ganttView.hashProvider == null) {
            return new LinkedNodeList().extIterator();
        }
        ExtIterator result = ProjectHash.loadProjectTaskIterator(ganttView.sandbox, ganttView.hashProvider);
        Criteria theC = null;
        // The view's task filter counts only while enabled; it is joined with taskCriteria the
        // same way getProjects joins its criteria.
        if (ganttView.viewPreference.isTaskFilterEnabled()) {
            theC = ganttView.viewPreference.getTaskFilter();
        }
        if (this.taskCriteria != null) {
            if (theC != null) {
            	theC = new CompoundCriteria(theC, this.taskCriteria);
            }
            else {
                theC = this.taskCriteria;
            }
        }
        if (theC != null) {
            result = new CriteriaExtIterator(result, theC);
        }
        // The walk must start from the first node, and the outliner is cleared so that nodes from
        // an earlier call are not kept.
        result.rewind();
        this.ganttOutliner.clear();
        while (result.hasNext()) {
            final OutlineNode on = (OutlineNode)result.next();
            if (on instanceof Task) {
                // Each matching task is held as pending and flagged. With summary bars on, every
                // task ancestor found through getParent2 is added as a parent and unflagged. So a
                // match that is also the parent of a later match ends up without flag 16.
                this.ganttOutliner.addPending(on);
                ((Task)on).setFlag(16);
                if (ganttView.viewPreference.isShowSummaryBars()) {
                    for (OutlineNode o = on.getParent2(); o instanceof Task; o = o.getParent2()) {
                        this.ganttOutliner.addParent(o);
                        ((Task)o).clearFlag(16);
                    }
                }
            }
            else {
                // Pending tasks are flushed before each non-task node is added, and again after
                // the loop so the last tasks are not left pending.
                this.ganttOutliner.flushPending();
                this.ganttOutliner.addNode(on);
            }
        }
        this.ganttOutliner.flushPending();
        ExtIteratorAdapter iter = null;
        // With data banding, the outlined tasks are collected into tasks and grouped by the
        // banding order's fields. Otherwise the outliner is walked directly, showing summary rows
        // when summary bars are on.
        if (ganttView.viewPreference.isDataBanding()) {
            collectTasks(this.ganttOutliner.extIterator());
            iter = new DataBandIterator(ganttView.sandbox, new CollectionExtIterator(this.tasks), this.ganttOutliner, ganttView.viewPreference.dataBandOptions.getBandingOrder().getFields());
        }
        else {
            iter = new OutlinerIterator(this.ganttOutliner, this.ganttOutliner.extIterator(), null, ganttView.viewPreference.isShowSummaryBars());
        }
        return iter;
    }
}

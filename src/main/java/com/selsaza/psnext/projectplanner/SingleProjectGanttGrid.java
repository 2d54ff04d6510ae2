/*
 * Gantt grid for one project: it holds a single Project, which setProject replaces and getProject
 * returns whatever id is asked for (null until set). It also draws a highlighted, focused cell
 * with the unfocused selection background and font.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridRowModel;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.Outliner;

import java.awt.Container;

public class SingleProjectGanttGrid extends TaskGanttView.TaskGanttGrid
{
    public static final long serialVersionUID = 1L;
    public Project project;
    public final TaskGanttView ganttView;

    public SingleProjectGanttGrid(final TaskGanttView ganttView, final Sandbox sandbox, final ExtActionDelegator actionDelegator, final Container container, final FieldGridDataModel dataModel, final GridRowModel rowModel, final FieldGridColumnModel columnModel, final Outliner outliner, final TaskGanttView.ViewPreference viewPreference) {
        // TaskGanttGrid is an inner class of TaskGanttView, so its constructor is called on the
        // ganttView instance.
        ganttView.super(sandbox, actionDelegator, container, dataModel, rowModel, columnModel, outliner, viewPreference);
        this.ganttView = ganttView;
    }
    
    @Override
    public void configureRendererWithValue(final int row, final int column, final GridCellRendererInfo rend, final Object value) {
        super.configureRendererWithValue(row, column, rend, value);
        // A cell that is both highlighted and focused gets the selection colours for the unfocused
        // state, replacing those the parent renderer chose.
        if (rend.isHighlighted() && rend.isFocused()) {
            rend.setBackground(this.getSelectionBackground(false));
            rend.setFont(this.getSelectionFont(false));
        }
    }

    @Override
    public Project getProject(final long id) {
        return project;
    }

    @Override
    public void setProject(final long id, final Project project) {
        this.project = project;
    }
}

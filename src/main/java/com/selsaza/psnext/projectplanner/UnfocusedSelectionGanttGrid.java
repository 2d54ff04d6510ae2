/*
 * Gantt grid that restyles any cell that is both highlighted and focused, giving it the selection
 * background and font obtained with a false argument.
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

public class UnfocusedSelectionGanttGrid extends TaskGanttView.TaskGanttGrid
{
    public static final long serialVersionUID = 1L;
    public final TaskGanttView ganttView;

    public UnfocusedSelectionGanttGrid(final TaskGanttView ganttView, final Sandbox sandbox, final ExtActionDelegator actionDelegator, final Container container, final FieldGridDataModel dataModel, final GridRowModel rowModel, final FieldGridColumnModel columnModel, final Outliner outliner, final TaskGanttView.ViewPreference viewPreference) {
        ganttView.super(sandbox, actionDelegator, container, dataModel, rowModel, columnModel, outliner, viewPreference);
        this.ganttView = ganttView;
    }
    
    @Override
    public void configureRendererWithValue(final int row, final int column, final GridCellRendererInfo rend, final Object value) {
        // The base renderer is configured first, so the two setters below override only its
        // background and font.
        super.configureRendererWithValue(row, column, rend, value);
        // Cells that are not both highlighted and focused keep whatever styling the base renderer
        // gave them.
        if (rend.isHighlighted() && rend.isFocused()) {
            rend.setBackground(this.getSelectionBackground(false));
            rend.setFont(this.getSelectionFont(false));
        }
    }
}

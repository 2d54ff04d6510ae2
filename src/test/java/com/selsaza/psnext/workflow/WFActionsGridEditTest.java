package com.selsaza.psnext.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.junit.Test;

/**
 * The actions grid of the workflow dialog: a click on the focused "To State" cell opens its
 * combo box, and the selection change that the same click makes (the grid reloads the state
 * choices) leaves that editor open with the cell's value.
 */
public class WFActionsGridEditTest
{
    @Test
    public void clickedTargetStateEditorStaysOpen() throws Exception
    {
        Sandbox sandbox = LoggedInClient.start("wfactions").sandbox;
        WorkFlowItem flow = new WorkFlowItem("Issue flow", 2);
        WorkFlowNode open = WorkflowStatesTest.state(flow, "Open");
        WorkFlowNode closed = WorkflowStatesTest.state(flow, "Closed");
        flow.setStartNode(open);
        WorkflowStatesTest.action(open, closed, "Close", 1);

        WFActionsPanel panel = new WFActionsPanel(null, sandbox, flow, null, false, 0);
        panel.onNodeChanged(open);
        WFActionsPanel.ActionsGrid grid = panel.actionsGrid;
        grid.setFocusCell(0, 0);
        MouseEvent click = new MouseEvent(grid, MouseEvent.MOUSE_PRESSED, 0L, InputEvent.BUTTON1_DOWN_MASK,
                5, 5, 1, false, MouseEvent.BUTTON1);
        assertTrue(grid.startEditing(0, 0, click));
        // what the click's selection change runs
        panel.refreshState();

        assertTrue(grid.isEditing());
        GridCellComboBoxEditor editor = (GridCellComboBoxEditor) grid.getCurrentEditor();
        assertEquals("Closed", editor.getValue3().toString());
        assertEquals(3, editor.getComboBox().getItemCount());
    }
}

/*
 * A grid cell editor that lets the current user pin or unpin the project of a timesheet row with
 * one button click. It edits with the same PinButton the renderer uses. Its PinAction looks up the
 * row's assignment from the container's data provider and toggles that project's id in the shared
 * timesheet options. It then cancels and restarts editing.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.BasicAssignment;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.spreadsheet.GridButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellComponent;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JPanel;

public class PinCellEditor extends GridButtonEditor
{
    public static ResourceBundle messages = ExtResourceBundle.loadBundle("mywork.PinCellEditor");

    private FieldCellEditorContainer container;

    public boolean isPinned = false;

    public PinCellEditor(FieldCellEditorContainer container)
    {
        super(new PinCellRenderer.PinButton(container));
        this.container = container;

        // Clicks go to PinAction, an inner class, so it can reach this editor's container.
        addActionListener2(new PinAction());
    }

    @Override
    public Component prepareEditor(GridCellEditorInfo info, Object value)
    {
        // A fresh panel is styled like the cell so its background can be copied to the button; the
        // value argument is not used.
        JPanel measurePanel = new JPanel();
        GridCellComponent.applyStyle(info, measurePanel);
        getButton().setBackground(measurePanel.getBackground());
        return getButton();
    }

    class PinAction implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            // A data provider of any other type leaves assignment null, and the click then changes
            // nothing.
            FieldDataProvider dataProvider = getContainer(
                    PinCellEditor.this).getFieldDataProvider();
            // The data provider may be a TimesheetTreeNode or a TimesheetAssignment
            BasicAssignment assignment = null;
            if (dataProvider instanceof TimesheetTreeNode)
                assignment = ((TimesheetTreeNode)dataProvider).assignment;
            else if (dataProvider instanceof TimesheetAssignment)
                assignment = ((TimesheetAssignment)dataProvider)
                        .getAssignment2();

            // Only an assignment whose getAssignmentUid equals the current user id may toggle its
            // pin, the same test PinCellRenderer uses before showing any icon.
            boolean readOnly = (assignment != null && assignment
                    .getAssignmentUid() != Client.getCurrentUserId());

            if (assignment != null && !readOnly)
            {
                long projectId = assignment.getProjectUid();
                TimesheetPersistentOptionData options = Util.getContext()
                        .getTimesheetOptions();

                // An already-pinned project is removed first, so the limit check applies only when
                // adding. addId returning false is taken to mean the limit was reached, and the
                // project stays unpinned.
                if (options.containsId(projectId))
                    options.removeId(projectId);
                else if (!options.addId(projectId))
                {
                    // User has reached the max number pinned
                    MessageDialog.showMessage(messages
                            .getString("There_is_a_maximum_of_30_pinned"), messages
                            .getString("Maximum_reached"), 0);
                }
            }

            // Both calls run after every click, including clicks that changed nothing.
            fireEditingCancelled();
            fireEditingStarted();
        }
    }

    /**
     * A static accessor that PinAction uses to reach the private container field.
     */
    public static FieldCellEditorContainer getContainer(PinCellEditor editor)
    {
        return editor.container;
    }
}

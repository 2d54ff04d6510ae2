/*
 * Shows a modal dialog for editing one link between a predecessor and a successor task: their
 * names (read-only), the lead or lag, the link calendar and the relation type. Either constructor
 * records the sandbox, both tasks and the link, then calls initComponents, which builds and lays
 * out the widgets and ends with populateFields to load the link's current values. OK runs
 * applyChanges, which writes the values back inside one undoable edit, reschedules the
 * predecessor's project and broadcasts message 101. Delete removes the link under its own edit and
 * broadcasts the same message. Cancel only disposes.
 */
package com.selsaza.psnext.projectplanner;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.nodechart.NodeGrid;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class LinkDialog extends ExtJDialog {
    /**
     * Localized texts for the title, labels and buttons; keys such as "Relation_" and "OK" are
     * looked up here by the bind calls in initComponents.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle
            .forBaseName("projectplanner.LinkDialog");
    public JPanel contentPanel = new JPanel();
    private GridLayout gridLayout = new GridLayout();
    private JPanel buttonGridPanel = new JPanel();
    private FlowLayout flowLayout = new FlowLayout();
    private JPanel buttonBarPanel = new JPanel();
    private ExtJButton cancelButton = new ExtJButton();
    private JPanel relationPanel = new JPanel();
    private ExtJLabel relationLabel = new ExtJLabel();
    private ExtJComboBox relationCombo = new ExtJComboBox();
    private ExtJLabel leadLagLabel = new ExtJLabel();
    private VerticalFlowLayout verticalLayout =
            new VerticalFlowLayout();
    private JPanel taskPanel = new JPanel();
    private ExtJLabel successorLabel = new ExtJLabel();
    private ExtGridBagLayout taskPanelLayout =
            new ExtGridBagLayout();
    private ExtJTextField successorField =
            new ExtJTextField();
    private ExtJLabel predecessorLabel = new ExtJLabel();
    private ExtJTextField predecessorField =
            new ExtJTextField();
    private ExtJLabel linkCalendarLabel = new ExtJLabel();
    private ExtJComboBox linkCalendarCombo =
            new ExtJComboBox();
    private ExtJTextField leadLagField =
            new ExtJTextField();
    private ExtGridBagLayout relationPanelLayout =
            new ExtGridBagLayout();
    /**
     * Both constructors set this and the next three fields before initComponents runs;
     * populateFields and the button handlers dereference them without null checks.
     */
    public Sandbox sandbox;
    public Task predecessorTask;
    public Task successorTask;
    /**
     * The link being edited. When the dialog is built from a chart link, this is whatever findLink
     * returns for the two tasks.
     */
    public TaskLink link;
    private ExtJButton deleteButton = new ExtJButton();
    private ExtJButton okButton = new ExtJButton();
    private ExtJButton helpButton = new ExtJButton();

    // Constructors
    public LinkDialog(Sandbox s, NodeGrid.Link l) {
        // Modal, and owned by the application's main frame.
        super(Util.getMainFrame(), true);
        // The chart link's endpoints are cast to task nodes; these casts run before initForTasks,
        // outside its try block.
        Task.TaskNode pred = (Task.TaskNode) l.getFrom();
        Task.TaskNode succ = (Task.TaskNode) l.getTo();
        initForTasks(s, pred.getTask(), succ.getTask());
    }

    public LinkDialog(Sandbox s, TaskLink link) {
        super(Util.getMainFrame(), true);
        // Any failure while building or filling the dialog is wrapped with a message and handed to
        // ErrorProcessing instead of being thrown; pack() is then skipped.
        try {
            sandbox = s;
            predecessorTask = link.getPredecessor();
            successorTask = link.getSuccessor();
            this.link = link;
            initComponents();
            pack();
        } catch (Throwable e) {
            ErrorProcessing.handle(ExtException.wrap(e,
                    "There was a problem bringing up the Link dialog."));
        }

    }

    /**
     * Shared setup for the chart-link constructor, with the same steps as the TaskLink constructor
     * except that the link is looked up on the predecessor instead of being passed in.
     */
    private void initForTasks(Sandbox s, final Task predecessor, final Task successor) {
        try {
            sandbox = s;
            predecessorTask = predecessor;
            successorTask = successor;

            // The null second argument is cast to TaskLink so that Java selects the findLink
            // overload taking a TaskLink.
            link = predecessorTask
                    .findLink(successor, (TaskLink) null);
            initComponents();
            pack();
        } catch (Throwable e) {
            ErrorProcessing.handle(ExtException.wrap(e,
                    "There was a problem bringing up the Link dialog."));
        }
    }

    // Component initialization
    private void initComponents() throws Exception {
        // Fixed component names give each input an identifier that does not depend on its
        // localized label.
        relationCombo.setName("cbRelation");
        leadLagField.setName("tfLeadLag");
        successorField.setName("tfSuccTask");
        predecessorField.setName("tfPredTask");
        linkCalendarCombo.setName("cbLinkCal");
        setTitleFromBundle(resourceBundle,
                "Predecessor_Successor_Link");

        // The content panel stacks the task panel, relation panel and button bar vertically, in
        // the order they are added below.
        contentPanel.setLayout(verticalLayout);
        // GridLayout's default constructor already sets one row, and a non-zero row count makes it
        // ignore the column count of 2. The four buttons therefore share one row of equal-width
        // cells, 5 pixels apart.
        gridLayout.setHgap(5);
        gridLayout.setColumns(2);
        buttonGridPanel.setLayout(gridLayout);
        // The button grid sits right-aligned, with a 16-pixel gap on every side.
        flowLayout.setAlignment(FlowLayout.RIGHT);
        flowLayout.setHgap(16);
        flowLayout.setVgap(16);
        buttonBarPanel.setLayout(flowLayout);
        cancelButton.bindText(resourceBundle, "Cancel");
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onCancel(e);
            }
        });
        relationLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        relationLabel.setLabelFor(relationCombo);
        relationLabel.bindText(resourceBundle,
                "Relation_");
        leadLagLabel.setLabelFor(leadLagField);
        leadLagLabel.bindText(resourceBundle,
                "Lead_or_lag_");

        successorLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        successorLabel.setLabelFor(successorField);
        successorLabel.bindText(resourceBundle,
                "Successor_task_");
        taskPanel.setLayout(taskPanelLayout);
        // Task names are shown for context only; the fields are disabled, and applyChanges never
        // reads them.
        successorField.setEnabled(false);
        predecessorLabel.setLabelFor(predecessorField);
        predecessorLabel.bindText(resourceBundle,
                "Predecessor_task_");
        predecessorField.setEnabled(false);
        linkCalendarLabel.setLabelFor(linkCalendarCombo);
        linkCalendarLabel.bindText(resourceBundle,
                "Link_calendar_");
        relationPanel.setLayout(relationPanelLayout);
        deleteButton.bindText(resourceBundle, "Delete");
        deleteButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onDelete(e);
            }
        });
        okButton.bindText(resourceBundle, "OK");
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onOk(e);
            }
        });
        helpButton.bindText(resourceBundle, "Help");
        helpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onHelp(e);
            }
        });

        // Layout the panel
        getContentPane().add(contentPanel);
        contentPanel.add(taskPanel, null);
        // Labels go in column 0 and inputs in column 2; column 1 holds nothing. Predecessor is row
        // 0, the successor label is row 2 with its field spanning rows 1 and 2, and the calendar
        // is row 3. Only the inputs have weightx 1.0, so they take all extra width.
        taskPanel.add(successorLabel,
                new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                        , GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(12, 12, 0, 12), 0, 0));
        taskPanel.add(successorField,
                new GridBagConstraints(2, 1, 1, 2, 1.0, 0.0
                        , GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(12, 0, 0, 12), 0,
                        0));
        taskPanel.add(predecessorLabel,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                        , GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(12, 12, 0, 12), 0, 0));
        taskPanel.add(predecessorField,
                new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0
                        , GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(12, 0, 0, 12), 0,
                        0));
        taskPanel.add(linkCalendarLabel,
                new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
                        , GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(12, 12, 0, 12), 0, 0));
        taskPanel.add(linkCalendarCombo,
                new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0
                        , GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(12, 0, 0, 12), 0,
                        0));
        contentPanel.add(relationPanel, null);
        // The relation panel is a single row: label, relation combo, lead/lag label, lead/lag
        // field. Both inputs have weightx 1.0 and so split the extra width equally.
        relationPanel.add(relationLabel,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                        , GridBagConstraints.WEST
                        , GridBagConstraints.NONE,
                        new Insets(12, 12, 12, 0), 0, 0));
        relationPanel.add(relationCombo,
                new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                        , GridBagConstraints.WEST
                        , GridBagConstraints.HORIZONTAL,
                        new Insets(12, 12, 12, 0), 0, 0));
        relationPanel.add(leadLagLabel,
                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                        , GridBagConstraints.WEST
                        , GridBagConstraints.NONE,
                        new Insets(12, 12, 12, 0), 0, 0));
        relationPanel.add(leadLagField,
                new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0
                        , GridBagConstraints.WEST
                        , GridBagConstraints.HORIZONTAL,
                        new Insets(12, 12, 12, 12), 0, 0));
        contentPanel.add(buttonBarPanel, null);
        buttonBarPanel.add(buttonGridPanel, null);
        // Buttons fill the grid in the order they are added, which fixes their left-to-right
        // order.
        buttonGridPanel.add(deleteButton, null);
        buttonGridPanel.add(okButton, null);
        buttonGridPanel.add(cancelButton, null);
        buttonGridPanel.add(helpButton, null);
        // Fill data fields
        populateFields();
    }

    /**
     * Must run after the widgets exist and after the sandbox, both tasks and the link are set. The
     * lead or lag is read through the sandbox's sample task link: its leadLagField fetches the
     * value from this link and formats it with the field's own format. applyChanges later parses
     * the text with that same format.
     */
    private void populateFields() {
        predecessorField.setText(predecessorTask.getName());
        successorField.setText(successorTask.getName());

        Field f = sandbox.getSampleTaskLink().leadLagField;
        FieldData value = f.fetchData((FieldSandbox) sandbox, (FieldDataProvider) link, (Slot) null);
        String text = value.toText(f.getFormat());
        leadLagField.setText(text);

        Vector v = new Vector(10);
        ExtIterator i = sandbox.getWorkScheduleList()
                .itemIterator();
        // Every calendar of the sandbox's work schedule list is offered, in iterator order; the link's
        // calendar is then selected by equality.
        for (i.reset(); i.hasNext(); ) {
            WorkSchedule calendar = (WorkSchedule) i.next();
            v.addElement(calendar);
        }

        // Each call builds a new model, replacing any earlier calendar list.
        linkCalendarCombo.setModel(new DefaultComboBoxModel(
                v));
        linkCalendarCombo.setSelectedItem(link.getCalendar());

        // Relation labels are added in id order, so each label's position in the combo equals its
        // id in format4.
        v = new Vector(3);
        FieldLinkLogicData.LinkLogicFieldFormat format =
                FieldLinkLogicData.format4;
        for (int id = 0; id < format.size(); id++) {
            v.addElement(format.getLabel(id));
        }
        relationCombo.setModel(new DefaultComboBoxModel(v));
        // The link type is used directly as the combo index, so link type values must line up with
        // those ids; for example, type 0 selects the first label.
        relationCombo.setSelectedIndex(link.getLinkType());
    }

    // Help Event Handler
    public void onHelp(ActionEvent e) {
        // Opens help at this dialog's fixed help topic key.
        openHelp("dlgPredecessorSuccessorLink");
    }

    // validate entry field &
    // return success/fail
    //
    private boolean applyChanges() {
        // Stays false unless every step through the reschedule completes; onOk closes the dialog
        // only when this method returns true.
        boolean success = false;
        // Everything below forms one undoable edit named "Modify_Link", so a single undo reverts
        // lead/lag, calendar and relation together.
        sandbox.getUndoManager().beginEdit("Modify_Link", 101
        );
        try {
            // apply changes
            Field f = sandbox.getSampleTaskLink().leadLagField;
            FieldData co = f.createData();
            String proposedText = leadLagField.getText();
            // Only a positive parse result writes the value. Zero or less leaves the stored lead
            // or lag as it was, and no error is shown.
            if (co.parse(proposedText, f.getFormat()) > 0) {
                f.setValue(sandbox, link, co, null, null);
            }

            // apply changes
            WorkSchedule changeCalendar = (WorkSchedule) linkCalendarCombo.getSelectedItem();
            // The calendar is set directly on the link rather than through the field engine used
            // for the other two values.
            link.setCalendar(changeCalendar);
            f = sandbox.getSampleTaskLink().logicField;
            co = f.createData();
            // The selected relation label is turned back into a value by parsing it with the logic
            // field's format, the reverse of how populateFields filled the combo.
            proposedText = relationCombo.getSelectedItem().toString();
            if (co.parse(proposedText, f.getFormat()) > 0) {
                f.setValue(sandbox, link, co, null, null);
            }

            // Rescheduling runs inside the same edit, after all three writes.
            predecessorTask.getProject().reschedule();

            success = true;

        } catch (Exception e) {
            // An exception with no message cancels the edit without showing anything to the user.
            if (e.getMessage() != null) {
                MessageDialog.showError(e.getMessage());
            }
            sandbox.getUndoManager().cancelEdit();
        }

        // endEdit runs on both paths; after an error it follows cancelEdit.
        sandbox.getUndoManager().endEdit();
        // Only a successful apply broadcasts 101, the message LinksView answers by refreshing and
        // repainting both link lists.
        if (success)
            sandbox.getMessageManager().broadcast(this, 101
            );
        return success;

    }

    /**
     * Deletes the link under its own undoable edit "Delete_Link", then reschedules the project,
     * broadcasts 101, ends the edit and closes the dialog.
     */
    public void onDelete(ActionEvent e) {
        sandbox.getUndoManager().beginEdit("Delete_Link", 101
        );

        link.remove();
        // After remove(), both task references on the link are cleared.
        link.setTasks(null, null);

        predecessorTask.getProject().reschedule();
        sandbox.getMessageManager().broadcast(this, 101
        );
        sandbox.getUndoManager().endEdit();
        dispose();
    }

    // Cancel Event Handler
    public void onCancel(ActionEvent e) {
        // Closes without writing anything back, so any edits in the fields are dropped.
        dispose();
    }

    // OK Event Handler
    public void onOk(ActionEvent e) {
        if (applyChanges())
            dispose();
        // if we succeeded, go ahead and close the dialog, otherwise do the
        // default error behavior
    }
}

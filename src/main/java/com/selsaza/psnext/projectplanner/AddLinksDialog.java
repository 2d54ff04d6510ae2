package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJTextArea;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MessageListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Dialog for adding links between the current task and the tasks selected in a grid.
 */
public class AddLinksDialog extends ExtJDialog implements ActionListener, MessageListener {

    public AddLinksDialog(Sandbox sandbox, long projectId) {
        super(Client.getMainFrame());
        // save the sandbox
        this.sandbox = sandbox;
        // and the id of the editable project
        this.projectId = projectId;
        // build a task chooser grid for the project
        Project project = sandbox.getProject(projectId);
        // Slot 2 of the sandbox holds the current task; it may be null, and in that case both add
        // buttons are disabled.
        currentTask = (Task) sandbox.getCurrent(2);
        taskGrid = new TaskChooserGrid(sandbox, project, null);

        // set up gui
        layoutComponents();

        // set the title from the bundle
        getFieldData();

        // set name
        setName("dlgAddLinks");

        // set initial button states
        addPredecessorsButton.setEnabled(currentTask != null);
        addSuccessorsButton.setEnabled(currentTask != null);

        // register callbacks
        addPredecessorsButton.addActionListener(this);
        addSuccessorsButton.addActionListener(this);
        closeButton.addActionListener(this);
        helpButton.addActionListener(this);
    }

    /**
     * Listeners are registered only while the dialog is displayable and removed in removeNotify,
     * so a disposed dialog does not keep receiving messages.
     */
    public void addNotify() {
        super.addNotify();
        // register for messages from the data manager
        sandbox.getDataManager().addListener(this);
        // register taskChooser for messages too
        sandbox.getDataManager().addListener(taskGrid);
    }

    public void removeNotify() {
        super.removeNotify();
        // unregister for messages from the data manager
        sandbox.getDataManager().removeListener(this);
        // unregister taskChooser for messages too
        sandbox.getDataManager().removeListener(taskGrid);
    }

    public void getFieldData() {
        // move some info from the bundle into the title
        if (currentTask != null) {
            setFormattedTitle(AddLinksDialog.bundle,
                                 "Add_Links_To_01", new Object[] {
                                      Integer.toString(currentTask.getRowNumber()),
                                      currentTask.getTaskName() });
        } //
        else {
            setBundleTitle(AddLinksDialog.bundle,
                                 "Add_Links_To");
        }
    }

    public void layoutComponents() {
        setModal(false);
        getContentPane().setLayout(new BorderLayout());
        buttonPanel.setLayout(buttonLayout);
        buttonLayout.setHgap(10);
        addSuccessorsButton.setBundleText(AddLinksDialog.bundle,
                                          "AddSuccBtn");
        addSuccessorsButton.setName("bAddSuccessors");
        addPredecessorsButton.setBundleText(AddLinksDialog.bundle,
                                            "AddPredBtn");
        addPredecessorsButton.setName("bAddPredecessors");
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        contentPanel.setBorder(new EmptyBorder(6, 6, 6, 6));
        getRootPane().setDefaultButton(closeButton);
        contentPanel.setLayout(new ExtGridBagLayout());
        setSize(400, 400);
        hintArea.setWrapStyleWord(true);
        hintArea.setLineWrap(true);
        hintArea.setBorder(BorderFactory.createEtchedBorder());
        hintArea.setBundleText(AddLinksDialog.bundle,
                               "In_the_spreadsheet");
        Color backColor = getBackground();
        // Alpha 0 makes the hint area's background fully transparent, so it shows the dialog's own
        // background colour.
        hintArea.setBackground(new Color(backColor.getRed(), backColor.getGreen(),
                                         backColor.getBlue(), 0));
        hintArea.setFont(getFont());
        contentPanel.add(taskGrid, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0,
                                                          GridBagConstraints.NORTHWEST,
                                                          GridBagConstraints.BOTH,
                                                          new Insets(6, 6, 6, 6), 0, 0));
        contentPanel.add(hintArea, new GridBagConstraints(1, 3, 1, 1, 0.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
        contentPanel.add(buttonPanel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                                                             GridBagConstraints.SOUTHEAST,
                                                             GridBagConstraints.NONE,
                                                             new Insets(5, 5, 5, 5), 0, 0));
        buttonPanel.add(closeButton, null);
        buttonPanel.add(helpButton, null);
        contentPanel.add(toolBar, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
                                                         GridBagConstraints.WEST,
                                                         GridBagConstraints.NONE,
                                                         new Insets(0, 0, 0, 0), 0, 0));
        toolBar.add(addPredecessorsButton, null);
        toolBar.add(addSuccessorsButton, null);
    }

    @Override
    public void onMessage(Object source, int message) {

        switch (message) {
        // These messages refresh the current task, the button states and the title.
        case 103:
        case 104:
        case 105:
        case 107:
        case 113:
            currentTask = (Task) sandbox.getCurrent(2);
            addPredecessorsButton.setEnabled(currentTask != null);
            addSuccessorsButton.setEnabled(currentTask != null);
            getFieldData();
            break;
        }
    }

    /**
     * The warning text depends on whether at least one link was still created.
     */
    private void showLinkWarning(boolean linksCreated) {
        if (linksCreated) {
            MessageDialog.showWarning(AddLinksDialog.bundle,
                                             "Some_links_were");
        }

        else {
            MessageDialog.showWarning(AddLinksDialog.bundle,
                                             "Circular_link_is");
        }
    }

    private boolean addPredecessors() {

        // build links from the selected objects in the grid to the current task..
        // iterate over grid selection to build the list
        Task target = currentTask;
        boolean linksCancelled = false;
        boolean linksCreated = false;
        
        // Every link is made inside a single edit. When nothing was created the edit is cancelled
        // before endEdit runs.
        sandbox.getEditManager().beginEdit("Add_predecessors", 101);
        
        ExtIterator it =  ((FieldGridDataModel) taskGrid.getGridModel()).dataIterator(taskGrid.getSelectedRange(true), true);
        it.reset();
        while (it.hasNext()) {
            Object datum = it.next();
            if (datum instanceof Task) {

                // get predecessor index
                Task task = (Task) datum;
                try {
                    TaskLink.create(sandbox, task, target);
                    linksCreated = true;
                } //
                catch (TaskLink.AlreadyExistsException alreadyExists) {
                    // Don't actually do anything with this exception,
                    // continue to process rest of loop.
                } //
                catch (Exception cyclicLink) {
                    linksCancelled = true;
                }
            }
        }
        if (linksCreated) {
            Project project = sandbox.getProject(projectId);
            project.markDirty();
            project.updateTasks();
        } //
        else {
            sandbox.getEditManager().cancelEdit();
        }
        sandbox.getEditManager().endEdit();
        // Show warning message if any links were cancelled
        if (linksCancelled) {
            showLinkWarning(linksCreated);
        }
        return linksCreated;
    }

    private boolean addSuccessors() {

        // build links from the current task to the selected objects in the
        // grid..
        // iterate over grid selection to build the list
        boolean linksCancelled = false;
        boolean linksCreated = false;
        Task target = currentTask;
        
        sandbox.getEditManager().beginEdit("Add_successors", 101);
        
        ExtIterator it =  ((FieldGridDataModel) taskGrid.getGridModel()).dataIterator(taskGrid.getSelectedRange(true), true);
        it.reset();
        while (it.hasNext()) {
            Object datum = it.next();
            if (datum instanceof Task) {

                // get successor
                Task task = (Task) datum;
                try {
                    // The current task is the predecessor here, the reverse of addPredecessors.
                    TaskLink.create(sandbox, target, task);
                    linksCreated = true;
                } //
                catch (TaskLink.AlreadyExistsException alreadyExists) {
                    // Do nothing
                } //
                catch (Exception cyclicLink) {
                    linksCancelled = true;
                }
            }
        }
        if (linksCreated) {
            Project project = sandbox.getProject(projectId);
            project.markDirty();
            project.updateTasks();
        } //
        else {
            sandbox.getEditManager().cancelEdit();
        }
        sandbox.getEditManager().endEdit();
        // Show warning message if any links were cancelled
        if (linksCancelled) {
            showLinkWarning(linksCreated);
        }
        return linksCreated;
    }

    /**
     * Runs only when at least one link was created. It refreshes the project's tasks, broadcasts
     * message 101 and clears the grid selection.
     */
    private void finishLinking() {
        // Need to update our task content since we just modified
        // the project
        Project project = sandbox.getProject(projectId);
        project.updateTasks();
        // notify listeners
        sandbox.getDataManager().dispatch(this, 101);
        // reset the grid selection
        taskGrid.setSelection(-1, -1, -1, -1);
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == addPredecessorsButton) {
            if (addPredecessors()) {
                finishLinking();
            }
        } else if (e.getSource() == addSuccessorsButton) {
            if (addSuccessors()) {
                finishLinking();
            }
        } else if (e.getSource() == closeButton) {
            dispose();
        } else if (e.getSource() == helpButton) {
            openHelp("dlgAddLinks.html");
        }

    }

    // Attributes
    // the sandbox which we are editing
    private Sandbox sandbox;
    // the id of the edited project
    private long projectId;
    // the view controller allowing us to select tasks from
    // the specified project
    private TaskChooserGrid taskGrid;
    // the task from which we are adding links
    private Task currentTask;
    // the description below the grid
    public ExtJTextArea hintArea = new ExtJTextArea();
    // the main dialog panel
    public JPanel contentPanel = new JPanel();
    // the panel with the Close and Help buttons
    public JPanel buttonPanel = new JPanel();
    // button to close the dialog, aligned at the
    // bottom right
    public ExtJButton closeButton = new ExtJButton(AddLinksDialog.bundle,
                                                   "Close");
    // button
    public ExtJButton helpButton = new ExtJButton(AddLinksDialog.bundle,
                                                  "Help");
    // the grid layout for the button panel
    public GridLayout buttonLayout = new GridLayout();
    // the toolbar for the to/from buttons
    public ExtJToolBar toolBar = new ExtJToolBar();
    // button to arrange for the currently selected tasks to
    // be successors
    public ExtJButton addSuccessorsButton = new ExtJButton(ImageUtil.getIcon("addpredecessor.png"));
    // button to arrange for the currently selected tasks to
    // be predecessors
    public ExtJButton addPredecessorsButton = new ExtJButton(ImageUtil.getIcon("addsuccessor.png"));

    public static ResourceBundle bundle = ExtResourceBundle.getBundle("projectplanner.AddLinksDialog");

}

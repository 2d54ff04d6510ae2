/*
 * A dialog that lets the user pick tasks or assignments from a project tree shown in a grid,
 * filtered by name, ID, schedule and saved project and task filters. Every filter change goes
 * through rebuildTree, which builds a fresh AddTaskTree and AddTaskGridDataModel from the same
 * FilteringOptions and maps and rewires them into the single grid. OK copies the tree's expanded
 * nodes into the nodes list and sets result to 1, Cancel sets it to 0. After the dialog closes,
 * the caller can use the load methods to attach timesheet assignments, assignment inputs or task
 * and assignment inputs, fetched from the server, onto those chosen nodes.
 */
package com.selsaza.psnext.mywork;

import com.borland.jbcl.layout.BoxLayout2;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBError;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.AssignmentTableDef;
import com.selsaza.psnext.framework.BasicAssignment;
import com.selsaza.psnext.framework.BasicTask;
import com.selsaza.psnext.framework.FilterControl;
import com.selsaza.psnext.framework.Person;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.framework.ProjectHierarchyManager;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.TaskTableDef;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * Listens for the "filtercombo.filter" property on both filter controls, so choosing a saved
 * filter rebuilds the tree.
 */
public class AddTaskDlg extends ExtJDialog implements PropertyChangeListener
{
    /**
     * resource bundle for the dialog's texts
     */
    public static ResourceBundle resources = ExtResourceBundle.forBaseName("mywork.AddTaskDlg");//$NON-NLS-1$

    private static Log          log                   = Log
                                                          .getLoggerFor(AddTaskDlg.class);

    private JPanel              mainPanel             = new JPanel();
    private JPanel              centerPanel           = new JPanel();
    private JPanel              buttonPanel           = new JPanel();
    private JPanel              buttonGridPanel       = new JPanel();
    private ExtJButton          okButton              = new ExtJButton();
    private ExtJButton          cancelButton          = new ExtJButton();
    private ExtJButton          helpButton            = new ExtJButton();
    private FlowLayout          flowLayout            = new FlowLayout();
    private GridLayout          gridLayout            = new GridLayout();
    private BorderLayout        borderLayout          = new BorderLayout();
    private ExtJLabel           headerLabel           = new ExtJLabel();
    private ExtJLabel           statusLabel           = new ExtJLabel();
    private Border              emptyBorder;
    private BoxLayout2          boxLayout             = new BoxLayout2();
    private BorderLayout        panelLayout           = new BorderLayout();
    private Border              buttonBorder;
    private int                 counter               = 0;
    private LinkedNodeList      nodeList              = new LinkedNodeList();

    /**
     * Copied from the sandbox's system settings in buildUi; it stays false until buildUi has run.
     */
    public boolean              useNonProjectCharges  = false;

    /**
     * 1 after OK and 0 after Cancel; it is also 0 if the dialog is closed some other way, because
     * the field is never set then.
     */
    private int                 result;

    private AddTaskGrid          grid;
    private AddTaskGridDataModel gridModel;
    private AddTaskTree          tree;
    private Person               person;
    private long                 personId;
    private PlainDate              startDate;

    private PlainDate              endDate;
    /**
     * Stays empty until onOk replaces it with the tree's expanded nodes, so the load methods
     * return an empty list unless OK was pressed.
     */
    private ArrayList            nodes                 = new java.util.ArrayList();
    /**
     * One instance lives for the whole dialog and is handed to every AddTaskTree, so a filter set
     * by one control carries over each time the tree is rebuilt.
     */
    private FilteringOptions     filteringOptions      = new FilteringOptions();

    private ExtJLabel           nameLabel             = new ExtJLabel();
    private ExtJLabel           idLabel               = new ExtJLabel();
    private ExtJTextField       nameField             = new ExtJTextField();
    private ExtJTextField       idField               = new ExtJTextField();
    private ExtJCheckBox       allowSelectionCheckBox = new ExtJCheckBox();
    private ExtJCheckBox        scheduledOnlyCheckBox = new ExtJCheckBox();

    private ArrayList taskFilterFields=new ArrayList();
    /**
     * Both controls are built while the fields are initialized, before the constructor body runs,
     * so Client.getClient() must already return a client with shared filters when the dialog is
     * created.
     */
    private FilterControl taskFilterControl=new FilterControl(new MiniTaskFLP(),taskFilterFields,Client.getClient().getSharedFilters(),resources,"Task_filter_");
    private ArrayList projectFilterFields=new ArrayList();
    private FilterControl projectFilterControl=new FilterControl(new MiniProjectFLP(),projectFilterFields,Client.getClient().getSharedFilters(),resources,"Project_filter_");

    /**
     * These three maps come from the caller and are passed unchanged to every AddTaskTree this
     * dialog builds.
     */
    private HashMap projectMap;
    private HashMap taskMap;
    public HashMap nodeMap;
    /**
     * Value 1 selects the managed-task header text in buildUi; any other value selects the
     * assignment header.
     */
    public int selectionMode;
	/**
	 * A negative value means no assignment was given; getFieldData only toggles the selected nodes
	 * when this is 0 or more.
	 */
	private long assignmentId=-1L;
    private long taskId=-1L;
    private String projectFilter;
    private String taskFilter;

    /**
     * While true, rebuildTree does nothing and buildUi skips the first tree load, so the temporary
     * filters can be installed before the tree is built.
     */
    private boolean deferRefresh=false;

    //Construct the dialog
    public AddTaskDlg(Frame parent, int selectionMode, HashMap nodeMap, HashMap projectMap, HashMap taskMap, String title, Person person, long personId,
        PlainDate startDate, PlainDate endDate, boolean modal,long assignmentId,String projectFilter,long taskId,String taskFilter)
    {
        super(parent, title, modal);

        // The arguments are stored before buildUi runs, because buildUi passes them into the first
        // AddTaskTree.
        this.nodeMap = nodeMap;
        this.projectMap = projectMap;
        this.taskMap = taskMap;
        this.selectionMode = selectionMode;
        this.assignmentId=assignmentId;
        this.taskId=taskId;
        this.projectFilter=projectFilter;
        this.taskFilter=taskFilter;
        this.person = person;
        this.personId = personId;
        this.startDate = startDate;
        this.endDate = endDate;

        // Listeners are registered before the temporary filters are added below, so any filter
        // event fired while adding them reaches propertyChange and updates filteringOptions.
        taskFilterControl.addPropertyChangeListener("filtercombo.filter", this);
        projectFilterControl.addPropertyChangeListener("filtercombo.filter", this);
        try
        {
        		// A preset project or task filter defers the first tree load until both filters
        		// are installed, so the tree is built once and not first with no filter.
        		if ((projectFilter!=null) || (taskFilter!=null)) {
        			deferRefresh=true;
        		}
        		
                buildUi();

                // Sizes the dialog from the 900x500 preferred size that buildUi gives mainPanel.
                pack();

                if(projectFilter!=null) 
                	projectFilterControl.addTemporaryProjectFilter(projectFilter);
                if(taskFilter!=null) 
                	taskFilterControl.addTemporaryTaskWPFilter(taskFilter);

                // The flag must be cleared before rebuildTree, or that call would return without
                // building anything.
                if (deferRefresh) {
                	deferRefresh=false;

                	rebuildTree();
                }
                
        }
        catch(Exception e)
        {
            // Any failure is reported and the constructor still returns, so the caller can get a
            // partly built dialog.
            ErrorProcessing.reportWithContext(e, "Initialization error in AddTaskDlg");
        }
    }

    /**
     * Brings the grid in line with the preset assignment and task after a rebuild; it reads
     * tree.selectedProjectNode and tree.selectedWorkPackageNode, which the new tree fills in, so
     * it must run after loadTree.
     */
    public void getFieldData()
    {

    	// With a preset assignment, toggleNode is called with false on each selected project and
    	// work package node.
    	if(assignmentId >= 0L ) {
        	if(tree.selectedProjectNode!=null) 
        		grid.toggleNode(tree.selectedProjectNode,false);
        	if(tree.selectedWorkPackageNode!=null) 
        		grid.toggleNode(tree.selectedWorkPackageNode,false);
        }

    	// A preset task is searched for only when a project node is selected and no work package
    	// node is, since the search starts at that project node.
    	if(taskId>=0L && tree.selectedWorkPackageNode == null && tree.selectedProjectNode!=null) {
        	AddTaskTreeNode node= null;
        	// Walks the project subtree depth first and stops at the first basic-task node whose
        	// internalId equals taskId; if none matches, node stays null and nothing is expanded.
        	Enumeration enumeration=tree.selectedProjectNode.depthFirstEnumeration();
        	while(enumeration.hasMoreElements()) {
        		AddTaskTreeNode n=(AddTaskTreeNode)enumeration.nextElement();
        		if(n.isBasicTask && n.basicTask!=null && ((BasicTask)n.basicTask).internalId==taskId){
        			node=n;
        			break;
        		}
        	}
        	if(node!=null) {
        		AddTaskTreeNode n=node;
        		// Starting at the found node and going upward, makes each node's children visible;
        		// the loop stops at the first node with no parent, so the root itself is left as
        		// it is. For a task three levels deep, the task, its parent and its grandparent
        		// are changed, but not the root.
        		while(n.getParent()!=null){
        			n.setChildrenVisible(true);
        			n=(AddTaskTreeNode)n.getParent();
        		}
        	}
        }



        // Runs in every case, so the grid shows any visibility changes made above.
        grid.refresh();
    }


    /**
     * OK starts disabled in buildUi; this lets other code turn it on once something can be chosen.
     */
    public void setOkEnabled(boolean act)
    {
        okButton.setEnabled(act);
    }


    //Component initialization
    public void buildUi() throws Exception
    {
        // The component names give the two filter fields fixed identifiers apart from their
        // labels.
        nameField.setName("tfName");
        idField.setName("tfId");

	    useNonProjectCharges = Util.getSandbox().getSystemSettings().getUseNonProjectCharges();

        // With no person given, the tree is loaded for the logged-in user's person.
        if (person == null)
        {
            person = Client.getCurrentUser().getPerson();
        }
        
        this.getContentPane().setLayout(boxLayout);

        this.getContentPane().add(mainPanel, null);

        //    Remove if you don't want this panel centered with a margin
        emptyBorder = BorderFactory.createEmptyBorder(12, 12, 12, 12);
        mainPanel.setBorder(emptyBorder);

        //    Remove if you want the base panel's layout customized with BoxLayout
        borderLayout.setVgap(8);
        mainPanel.setLayout(borderLayout);

        mainPanel.setMinimumSize(new Dimension(300, 300));
        mainPanel.setPreferredSize(new Dimension(900, 500));
        mainPanel.setSize(new Dimension(900, 500));

       // The header text depends only on selectionMode: 1 means managed tasks, any other value
       // means assignments.
       if (selectionMode == 1)
        {
            headerLabel.setBundleText(resources, "Select_managed_task_s_to");
        } else
        {
            headerLabel.setBundleText(resources, "Select_assignment");
        }
        headerLabel.setVerticalAlignment(SwingConstants.NORTH);

        // The first tree, model and grid are created here; rebuildTree later replaces the tree and
        // model but keeps this grid.
        tree = new AddTaskTree(selectionMode, personId, nodeMap, projectMap, taskMap, startDate, endDate,filteringOptions,assignmentId,taskId);
        gridModel = new AddTaskGridDataModel(Util.getSandbox(), tree);
        grid = new AddTaskGrid(Util.getSandbox(), this, gridModel);
        

        JPanel p = new JPanel();

        nameLabel.setBundleText(resources, "Name_contains_");
        nameLabel.setLabelFor(nameField);

        idLabel.setBundleText(resources, "ID_contains_");
        idLabel.setLabelFor(idField);

        scheduledOnlyCheckBox.setTextFromBundle(resources, "Show_only_tasks_scheduled");

        // filter panel below the grid
        p.setLayout(new ExtGridBagLayout());

        // The filter panel is a two-row grid: column 0 holds the labels, column 1 the text fields,
        // column 2 the task filter (row 0) and project filter (row 1) controls, and column 3 the
        // two check boxes; only columns 1 to 3 take extra width.
        p.add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(4, 4, 4, 4), 0, 0));
        p.add(idLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(4, 4, 4, 4), 0, 0));
        p.add(nameField, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(4, 4, 4, 4), 0, 0));
        p.add(idField, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(4, 4, 4, 4), 0, 0));
        p.add(taskFilterControl, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,
                new Insets(4, 4, 4, 4), 0, 0));
        p.add(projectFilterControl, new GridBagConstraints(2, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,
                new Insets(4, 4, 4, 4), 0, 0));
        p.add(allowSelectionCheckBox, new GridBagConstraints(3, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
        p.add(scheduledOnlyCheckBox, new GridBagConstraints(3, 1, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));

        // Checked by default to match FilteringOptions.allowSelection, which also starts as true,
        // so the box and the options agree before the first click.
        allowSelectionCheckBox.setTextFromBundle(resources, "Allow_selection_of");
        allowSelectionCheckBox.setEnabled(true);
        allowSelectionCheckBox.setSelected(true);

        // The model is told its grid after both exist, since each one is built with a reference to
        // the other.
        gridModel.setGrid(grid);

        centerPanel.setLayout(panelLayout);

        centerPanel.add(headerLabel, BorderLayout.NORTH);
        centerPanel.add(grid, BorderLayout.CENTER);

        buttonBorder = BorderFactory.createEmptyBorder(8, 0, 0, 0);

        okButton.setBundleText(resources, "OK");
        okButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onOk(e);
            }
        });
        // OK stays off until setOkEnabled(true) is called; making it the default button lets Enter
        // trigger it once it is enabled.
        this.okButton.setEnabled(false);
        this.getRootPane().setDefaultButton(this.okButton);
        cancelButton.setBundleText(resources, "Cancel");
        cancelButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onCancel(e);
            }
        });
        helpButton.setBundleText(resources, "Help");
        helpButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onHelp(e);
            }
        });
        // Each filter widget writes its value into filteringOptions and then rebuilds the whole
        // tree; the static accessors let the anonymous listeners reach the dialog's private
        // fields.
        allowSelectionCheckBox.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                getFilteringOptions(AddTaskDlg.this).setAllowSelection(getAllowSelectionBox(AddTaskDlg.this).isSelected());
                rebuildTreeFor(AddTaskDlg.this);
            }
        });
        // A text field fires its action on Enter, so the name and ID filters take effect only when
        // Enter is pressed, not on each keystroke.
        nameField.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                getFilteringOptions(AddTaskDlg.this).setNameFilter(getNameField(AddTaskDlg.this).getText());
                rebuildTreeFor(AddTaskDlg.this);
            }
        });

        idField.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                getFilteringOptions(AddTaskDlg.this).setIdFilter(getIdField(AddTaskDlg.this).getText());
                rebuildTreeFor(AddTaskDlg.this);
            }
        });

        scheduledOnlyCheckBox.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                getFilteringOptions(AddTaskDlg.this).setScheduledOnly(getScheduledOnlyBox(AddTaskDlg.this).isSelected());
                rebuildTreeFor(AddTaskDlg.this);
            }
        });
        buttonGridPanel.add(okButton, null);
        buttonGridPanel.add(cancelButton, null);
        buttonGridPanel.add(helpButton, null);
        gridLayout.setHgap(5);
        buttonGridPanel.setLayout(gridLayout);
        buttonPanel.add(buttonGridPanel, null);

        centerPanel.add(p, BorderLayout.SOUTH);

        flowLayout.setAlignment(FlowLayout.RIGHT);
        flowLayout.setHgap(0);
        flowLayout.setVgap(0);
        buttonPanel.setLayout(flowLayout);
        buttonBorder = BorderFactory.createEmptyBorder(8, 0, 0, 0);
        buttonPanel.setBorder(buttonBorder);
        mainPanel.add(centerPanel, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        // When the first load is deferred, the constructor calls rebuildTree later, which builds a
        // new tree; the tree created above is then never loaded.
        if (!deferRefresh) {
            tree.loadTree(person);
             // The row map is refreshed before the model receives the tree, so the model sees the
             // loaded rows.
             tree.refreshRowMap();
             gridModel.setTree(tree);
        }
    }

    public boolean isAllowSelection()
    {
        // Follows the allow-selection check box, which writes into filteringOptions each time it
        // is clicked.
        return filteringOptions.isAllowSelection();
    }

    /** The task rows the user checked (AddTaskTreeNodes). */
    public ArrayList getSelectedTasks()
    {
        // This reads the tree's expanded nodes directly, so it can be called before OK, unlike the
        // nodes list.
        return tree.getExpandedNodes();
    }

    public int getResult()
    {
        return result;
    }

    /**
     * Attaches each chosen task's timesheet assignment for personId to its node and returns the
     * same nodes list; on any Throwable it reports the error and returns null.
     */
    public ArrayList loadTimesheetAssignments()
    {
        try
        {
            // With nothing chosen, the empty list is returned and no server call is made.
            if (nodes.size() == 0)
            {
                return nodes;
            }

            HashMap map = new HashMap();
            ArrayList ids = new ArrayList();

            Iterator iter = nodes.iterator();

            while (iter.hasNext())
            {
                AddTaskTreeNode node = (AddTaskTreeNode) iter.next();

                // Only task or project-task nodes that are not basic tasks have a myWorkTask to
                // key by; each one is keyed by the decimal string of its unique id, so task 42
                // gives "42".
                if ((node.isTask || node.isProjectTask) && !node.isBasicTask)
                {
                    String idString = Long.toString(node.myWorkTask.getUniqueId());

                    map.put(idString, node);
                    ids.add(idString);
                }
            }

            // A single call loads the assignments for all collected ids at once.
            ArrayList assignments = ProjectHierarchyManager.loadTimesheetAssignments(ids, personId);

            iter = assignments.iterator();

            while (iter.hasNext())
            {
                TimesheetAssignment assignment = (TimesheetAssignment) iter.next();
                // The sandbox is attached to each loaded assignment before it is stored on a node.
                assignment.attachSandbox(Util.getSandbox());

                String idString = Long.toString(((TimesheetObject) assignment).taskId);
                AddTaskTreeNode node = (AddTaskTreeNode) map.get(idString);

                // Assignments with no matching node are logged at debug level and skipped, so a
                // node with no assignment keeps whatever timesheetAssignment it had before.
                if (node == null)
                {
                    log
                        .debug("WARNING: Timesheet assignment loaded in AddTaskDlg, no matching task found: [" + ((TimesheetObject) assignment).taskId
                            + "]");
                    continue;
                }

                node.timesheetAssignment = assignment;
            }

            return nodes;
        }
        catch (Throwable t)
        {
            ErrorProcessing.report(t);

            return null;
        }
    }

	/**
	 * Removes the temporary project and task filters added by the constructor from both controls
	 * and from their tracked-filter lists; a control with no temporary filter is left alone.
	 */
	public void clearFilters()
	{
		if(projectFilterControl.temporaryFilter!=null){
			projectFilterControl.removeUserFilter(projectFilterControl.temporaryFilter);

			List projectTracking=projectFilterControl.getTrackedFilters();

			// The tracked list can be null or may not contain the filter, so both are checked
			// before removing it.
			if(projectTracking!=null && projectTracking.contains(projectFilterControl.temporaryFilter))
				projectTracking.remove(projectFilterControl.temporaryFilter);
		}
		if(taskFilterControl.temporaryFilter!=null){
			taskFilterControl.removeUserFilter(taskFilterControl.temporaryFilter);
			
			List taskTracking=taskFilterControl.getTrackedFilters();
			
			if(taskTracking!=null && taskTracking.contains(taskFilterControl.temporaryFilter))
				taskTracking.remove(taskFilterControl.temporaryFilter);
		}
	} 
    
    /**
     * Loads this person's assignment inputs for the chosen task nodes in one remote select and
     * stores each on its node; it returns the nodes list, or null after reporting a Throwable.
     */
    public ArrayList loadAssignmentInputs()
    {
        try
        {
            if (nodes.size() == 0)
            {
                return nodes;
            }

            HashMap map = new HashMap();
            DBMetaData metaData = Client.getDatabase().getMetaData();

            // The clause opens a parenthesis that is closed after the task conditions are added.
            // For personId 7 and tasks 10 and 11 it becomes WHERE (resource = 7 AND (task = 10 OR
            // task = 11)), using the columns' full names.
            String where = "WHERE (" + AssignmentInputTable.resourceIdColumn.getFullName(metaData) + " = "
            + Long.toString(personId);

            Iterator iter = nodes.iterator();
            boolean foundOne = false;
            String condition = AssignmentInputTable.taskIdColumn.getFullName(metaData);
            String partial = "";

            while (iter.hasNext())
            {
                AddTaskTreeNode node = (AddTaskTreeNode) iter.next();

                if ((node.isTask || node.isProjectTask) && !node.isBasicTask)
                {
                    // " OR " goes before every condition except the first, which foundOne tracks.
                    if (foundOne)
                    {
                        partial += " OR ";
                    }
                    else
                    {
                        foundOne = true;
                    }

                    map.put(Long.toString(node.myWorkTask.getUniqueId()), node);
                    partial += condition + " = " + node.myWorkTask.getUniqueId();
                }
            }

            // If no node qualifies, the clause is only WHERE (resource = personId), so every
            // assignment input of the person is loaded and each one is then skipped as unmatched.
            if (foundOne)
            {
                where += " AND (" + partial + ")";
            }

            where += ")";

            // The begin, list and end calls form one remote-select sequence on the same
            // connection; the end call returns the server's warnings, which are only logged.
            ServletConnection conn = (ServletConnection) PersistentObject.beginRemoteSelect(Client.getSession(),
                Client.getDatabase(), "com.selsaza.psnext.mywork.MyAssignmentInputs", where, null);
            ArrayList list = (ArrayList) PersistentObject.getRemoteSelectList(conn);
            ArrayList warnings = PersistentObject.endRemoteSelect(conn);

            String warningMessage = "";

            for (int i = 0; i < warnings.size(); i++)
            {
                DBError error = (DBError) warnings.get(i);
                warningMessage += "\n" + error.formatMessage();
            }

            if (!warnings.isEmpty())
            {
                log.debug("SELECT warning(s) reported by server:" + warningMessage);
            }

            iter = list.iterator();

            while (iter.hasNext())
            {
                MyAssignmentInputs inputs = (MyAssignmentInputs) iter.next();

                // Inputs are matched to nodes by task id, using the same decimal-string keys as
                // the map.
                AddTaskTreeNode node = (AddTaskTreeNode) map.get(Long.toString(((MyTaskInputs) inputs).taskId));

                if (node == null)
                {
                    log.debug("WARNING: Timesheet assignment loaded in AddTaskDlg, no matching task found: ["
                        + ((MyTaskInputs) inputs).taskId + "]");
                    continue;
                }

                node.assignmentInputs = inputs;
            }

            return nodes;
        }
        catch (Throwable t)
        {
            ErrorProcessing.report(t);

            return null;
        }
    }

    /**
     * Runs a MyTaskInputs select with the given clause and pushes each row into its node's
     * myWorkTask through updateInputs(inputs, true); failures are reported and not rethrown, so
     * the caller goes on.
     */
    public void loadTaskInputs(String where, HashMap map)
    {
        try
        {
            ServletConnection conn = (ServletConnection) PersistentObject.beginRemoteSelect(Client.getSession(),
                Client.getDatabase(), "com.selsaza.psnext.mywork.MyTaskInputs", where, null);
            ArrayList list = (ArrayList) PersistentObject.getRemoteSelectList(conn);
            ArrayList warnings = PersistentObject.endRemoteSelect(conn);

            String warningMessage = "";

            for (int i = 0; i < warnings.size(); i++)
            {
                DBError error = (DBError) warnings.get(i);
                warningMessage += "\n" + error.formatMessage();
            }

            if (!warnings.isEmpty())
            {
                log.debug("SELECT warning(s) reported by server:" + warningMessage);
            }

            Iterator iter = list.iterator();

            while (iter.hasNext())
            {
                MyTaskInputs inputs = (MyTaskInputs) iter.next();
                // map must be keyed by the decimal string of each task's unique id, as
                // reloadInputs builds it.
                AddTaskTreeNode node = (AddTaskTreeNode) map.get(Long.toString(((MyTaskInputs) inputs).taskId));

                if (node == null)
                {
                    log.debug("WARNING: MyTaskInputs loaded in AddTaskDlg, no matching task found: ["
                        + ((MyTaskInputs) inputs).taskId + "]");
                    continue;
                }

                node.myWorkTask.updateInputs(inputs, true);
            }
        }
        catch (Throwable t)
        {
            ErrorProcessing.report(t);
        }
    }



    /**
     * Builds the composite lookup key used in loadAssignments; task 42 with resource 7 gives "42 :
     * 7".
     */
    private String formatKey(long taskId,long resourceId)
    {
        return Long.toString(taskId) + " : " + Long.toString(resourceId);
    }

    
    /**
     * Both selects run before either result is processed, so the assignment inputs can be matched
     * against the complete set of assignments.
     */
    public void loadAssignments(String assignmentWhere,String assignmentInputsWhere,HashMap map)
    {
        try
        {

        	HashMap assignmentMap=new HashMap();
            ServletConnection conn = (ServletConnection) PersistentObject.beginRemoteSelect(Client.getSession(),
                Client.getDatabase(), "com.selsaza.psnext.framework.ReallyBasicAssignment", assignmentWhere, null);
            ArrayList list = (ArrayList) PersistentObject.getRemoteSelectList(conn);
            ArrayList warnings = PersistentObject.endRemoteSelect(conn);

            String warningMessage = "";

            for (int i = 0; i < warnings.size(); i++)
            {
                DBError error = (DBError) warnings.get(i);
                warningMessage += "\n" + error.formatMessage();
            }

            if (!warnings.isEmpty())
            {
                log.debug("SELECT warning(s) reported by server:" + warningMessage);
            }

            // Warnings from this second select are logged on their own, separately from those of
            // the first.
            ServletConnection conn2 = (ServletConnection) PersistentObject.beginRemoteSelect(Client.getSession(),
                    Client.getDatabase(), "com.selsaza.psnext.mywork.MyAssignmentInputs", assignmentInputsWhere, null);
              ArrayList list2 = (ArrayList) PersistentObject.getRemoteSelectList(conn2);
              ArrayList warnings2 = PersistentObject.endRemoteSelect(conn2);

              String warningMessage2 = "";

              for (int i = 0; i < warnings2.size(); i++)
              {
                  DBError error = (DBError) warnings2.get(i);
                  warningMessage2 += "\n" + error.formatMessage();
              }

              if (!warnings2.isEmpty())
              {
                  log.debug("SELECT warning(s) reported by server:" + warningMessage2);
              } 
            
            Iterator iter = list.iterator();

            while (iter.hasNext())
            {
                BasicAssignment inputs = (BasicAssignment) iter.next();
                // An assignment is matched to its task node through getProjectUid, which is looked
                // up in the same task-id map.
                AddTaskTreeNode node = (AddTaskTreeNode) map.get(Long.toString(inputs.getProjectUid()));

                if (node == null)
                {
                    log.debug("WARNING: ReallyBasicAssignment loaded in AddTaskDlg, no matching task found: ["
                        + inputs.getProjectUid() + "]");
                    continue;
                }

                // The list is created only when the first assignment for a node arrives; later
                // assignments are added to the same list.
                if(node.linkedNodes==null){
                	node.linkedNodes=new LinkedNodeList();	
                }
                
                node.linkedNodes.add(inputs);
                // Assignments are keyed by getProjectUid and getAssignmentUid, and inputs are
                // looked up below by taskId and resourceId, so an input attaches only where those
                // two pairs are equal.
                assignmentMap.put(formatKey(inputs.getProjectUid(),inputs.getAssignmentUid()),inputs);
            }
            
            Iterator iter2=list2.iterator();
            
            while(iter2.hasNext()){
                MyAssignmentInputs inputs = (MyAssignmentInputs) iter2.next();
                BasicAssignment asgn= (BasicAssignment)assignmentMap.get(formatKey(((MyTaskInputs) inputs).taskId, inputs.resourceId));
                if(asgn==null){
                    log.debug("WARNING: MyAssignmentInputs loaded in AddTaskDlg, no matching assignment found: ["
                            + ((MyTaskInputs) inputs).taskId +":"+inputs.resourceId+ "]");                	
                }else{
                	// Inputs with no matching assignment were only logged above; here the matching
                	// assignment receives them through updateInputs with true.
                	asgn.updateInputs(inputs,true);
                }
            }
        }
        catch (Throwable t)
        {
            ErrorProcessing.report(t);
        }
    }
    
    
    /**
     * Builds three WHERE clauses from the chosen non-basic task nodes, then loads the task inputs
     * and then the assignments with their inputs; project-task nodes are not included here.
     */
    public void reloadInputs()
    {
        HashMap map = new HashMap();
        DBMetaData metaData = Client.getDatabase().getMetaData();

        String twhere = "WHERE (";
        String awhere = "WHERE (";
        String iwhere = "WHERE (";

        // The assignment clause joins assignments to persons and tasks and keeps only tasks whose
        // project version is 0, then adds the OR list of task ids at the end.
        iwhere += 
        		AssignmentTableDef.resourceId.getFullName(metaData) + " = " + PersonTable.internalId.getFullName(metaData) + " AND " +
        		AssignmentTableDef.taskId.getFullName(metaData) + " = " + TaskTableDef.internalIdCol.getFullName(metaData)+ " AND " +
        		TaskTableDef.projectVersionCol.getFullName(metaData) + " = " + 0 + " AND ";

        Iterator iter = nodes.iterator();
        boolean foundOne = false;
        String taskCond = TaskInputTable.taskId.getFullName(metaData);
        String taskAsgnCond = AssignmentInputTable.taskIdColumn.getFullName(metaData);
        String asgnCond = AssignmentTableDef.taskId.getFullName(metaData);
        String taskPartial = "";
        String taskAsgnPartial = "";
        String asgnPartial = "";

        
        
        while (iter.hasNext())
        {
            AddTaskTreeNode node = (AddTaskTreeNode) iter.next();
            
            // Only nodes with isTask set count here, unlike loadAssignmentInputs, which also takes
            // isProjectTask nodes.
            if(node.isTask){
	            if (!node.isBasicTask)
	            {
	                if (foundOne)
	                {
	                	taskPartial += " OR ";
	                	taskAsgnPartial += " OR ";
	                	asgnPartial += " OR ";
	                }
	                else
	                {
	                    foundOne = true;
	                }
	                
	                map.put(Long.toString(node.myWorkTask.getUniqueId()), node);
	                
	                // The three OR lists grow together, one condition each per task. For tasks 10
	                // and 11 the task list is task = 10 OR task = 11, with the right column name
	                // in each list.
	                taskPartial += taskCond + " = " + node.myWorkTask.getUniqueId();
	                taskAsgnPartial += taskAsgnCond + " = " + node.myWorkTask.getUniqueId();
	                asgnPartial += asgnCond + " = " + node.myWorkTask.getUniqueId();
	            }
            }
        }

        // Without any qualifying task no query is issued; the check below is then always true.
        if (!foundOne)
        {
            return;
        }

        if (foundOne)
        {
        	twhere += "(" + taskPartial + ")";
        	awhere += "(" + taskAsgnPartial + ")";
        	iwhere += "(" + asgnPartial + ")";
        }

        // Closes the parenthesis opened by "WHERE (", so the task clause for tasks 10 and 11 ends
        // as WHERE ((task = 10 OR task = 11)).
        twhere += ")";
        awhere += ")";
        iwhere += ")";
        
        loadTaskInputs(twhere, map);
        // The argument order matters: the assignment join clause goes first, and the
        // assignment-input clause goes second.
        loadAssignments(iwhere,awhere,map);
    }
    
    
    /**
     * Returns the nodes list after loading task and assignment inputs onto it; an empty list is
     * returned without a query, and null only if a Throwable escapes reloadInputs.
     */
    public ArrayList loadAllInputs()
    {
        try
        {
            if (nodes.size() == 0)
            {
                return nodes;
            }

            // Load failures inside reloadInputs are reported by its helpers and do not reach the
            // catch below.
            reloadInputs();

            return nodes;
        }
        catch (Throwable t)
        {
            ErrorProcessing.report(t);

            return null;
        }
    }

    /**
     * Maps the project control to the secondary filter field and the task control to the primary
     * one, then rebuilds the tree.
     */
    @Override
    public void propertyChange(PropertyChangeEvent ce)
    {
        if (ce.getPropertyName().equals("filtercombo.filter"))
        {

            if (ce.getSource() == projectFilterControl)
            {
                filteringOptions.setSecondaryFilterField(projectFilterControl.getSelectedFilter());
            }

            if (ce.getSource() == taskFilterControl)
            {
                filteringOptions.setPrimaryFilterField(taskFilterControl.getSelectedFilter());
            }

            // The rebuild runs for every filter event with this property name, whichever source
            // sent it.
            rebuildTree();
        }
    }

    /**
     * Replaces the tree and model with new ones built from the current filtering options and
     * reloads them into the existing grid; it does nothing while deferRefresh is set.
     */
    private void rebuildTree()
    {   if(!deferRefresh){
	        tree = new AddTaskTree(selectionMode, personId, nodeMap, projectMap, taskMap, startDate, endDate,filteringOptions,assignmentId,taskId);
	        gridModel = new AddTaskGridDataModel(Util.getSandbox(), tree);
	        // The grid receives the new tree and model before loading, and the model gets its grid
	        // back, the same pairing that buildUi sets up.
	        grid.setTree(tree);
	        grid.setDataModel(gridModel);
	        gridModel.setGrid(grid);
	        tree.loadTree(person);
	         tree.refreshRowMap();
	         gridModel.setTree(tree);
	        // getFieldData needs the loaded tree's selected nodes and ends by refreshing the grid.
	        getFieldData();
	        // Passing -1 in each position clears whatever grid selection the previous tree left.
	        grid.setSelection(-1,-1,-1,-1);
    	}
    }

    /**
     * The chosen nodes are fixed here, once, before the dialog is disposed; the load methods work
     * on this list later.
     */
    public void onOk(ActionEvent e)
    {
        // finalize the nodelist
        nodes.clear();
        // The old list is cleared and dropped, and nodes then refers to the list the tree returns.
        nodes = null;
        nodes = tree.getExpandedNodes();

        result = 1;
        dispose();
    }

    public void onHelp(ActionEvent e)
    {
        showHelp();
    }

    public void onCancel(ActionEvent e)
    {
        // nodes is left as it was, so after Cancel the load methods return an empty list unless OK
        // was pressed before.
        result = 0;
        dispose();
    }

    /**
     * These static accessors let the anonymous listeners in buildUi read and change the dialog's
     * private state.
     */
    public static ExtJCheckBox getAllowSelectionBox(AddTaskDlg dlg)
    {
        return dlg.allowSelectionCheckBox;
    }

    public static FilteringOptions getFilteringOptions(AddTaskDlg dlg)
    {
        return dlg.filteringOptions;
    }

    public static void rebuildTreeFor(AddTaskDlg dlg)
    {
        dlg.rebuildTree();
    }

    public static ExtJTextField getNameField(AddTaskDlg dlg)
    {
        return dlg.nameField;
    }

    public static ExtJTextField getIdField(AddTaskDlg dlg)
    {
        return dlg.idField;
    }

    public static ExtJCheckBox getScheduledOnlyBox(AddTaskDlg dlg)
    {
        return dlg.scheduledOnlyCheckBox;
    }

    /**
     * Holds the filter values that each AddTaskTree is built with; the dialog keeps one instance
     * and edits it in place.
     */
    public static class FilteringOptions
    {
        /**
         * Text filters start empty and are never null unless a setter is given null, in which case
         * the getters would fail on replaceAll.
         */
        private String projectFilter = "";
        private String taskFilter    = "";
        private String nameFilter    = "";
        private String idFilter      = "";
        private String projectIdFilter = "";

        /**
         * Starts true to match the allow-selection check box, which buildUi also checks.
         */
        public boolean allowSelection = true;

        public boolean scheduledOnly = false;

        /**
         * The primary field comes from the task filter control and the secondary from the project
         * filter control; both stay null until a filter is picked.
         */
        public FilterField primaryFilterField = null;
        public FilterField secondaryFilterField = null;

        public boolean isAllowSelection()
        {
            return allowSelection;
        }

        /**
         * Each text getter doubles every single quote, so it's comes back as it''s; the stored
         * value is left as it is.
         */
        public String getTaskFilter()
        {
            return taskFilter.replaceAll("'", "''");
        }

        public String getProjectFilter()
        {
            return projectFilter.replaceAll("'", "''");
        }

        public String getIdFilter()
        {
            return idFilter.replaceAll("'", "''");
        }

        public String getNameFilter()
        {
            return nameFilter.replaceAll("'", "''");
        }

        public boolean isScheduledOnly()
        {
            return scheduledOnly;
        }

        public void setAllowSelection(boolean allowSelection)
        {
            this.allowSelection = allowSelection;
        }

        public void setTaskFilter(String taskFilter)
        {
            this.taskFilter = taskFilter;
        }

        public void setProjectFilter(String projectFilter)
        {
            this.projectFilter = projectFilter;
        }

        public void setIdFilter(String idFilter)
        {
            this.idFilter = idFilter;
        }

        public void setNameFilter(String nameFilter)
        {
            this.nameFilter = nameFilter;
        }

        public void setScheduledOnly(boolean scheduledOnly)
        {
            this.scheduledOnly = scheduledOnly;
        }


        public void setPrimaryFilterField(FilterField filterField)
        {
            this.primaryFilterField = filterField;
        }

        public FilterField getPrimaryFilterField()
        {
            return this.primaryFilterField;
        }

        public FilterField getSecondaryFilterField()
        {
            return this.secondaryFilterField;
        }

        public void setSecondaryFilterField(FilterField filterField)
        {
            this.secondaryFilterField = filterField;
        }

        /** The project filter control's field is the secondary filter field. */
        public void setProjectFilterField(FilterField filterField)
        {
            setSecondaryFilterField(filterField);
        }

        /** The task filter control's field is the primary filter field. */
        public void setTaskFilterField(FilterField filterField)
        {
            setPrimaryFilterField(filterField);
        }

        /**
         * Project name filters are stored in projectFilter, so getProjectFilter returns them with
         * quotes doubled.
         */
        public void setProjectNameFilter(String filter)
        {
            setProjectFilter(filter);
        }

        /**
         * Stored separately from projectFilter; no getter for it is shown.
         */
        public void setProjectIdFilter(String filter)
        {
            this.projectIdFilter = filter;
        }

        /** The task name and id filters are the dialog's name and id fields. */
        public void setTaskNameFilter(String filter)
        {
            setNameFilter(filter);
        }

        public void setTaskIdFilter(String filter)
        {
            setIdFilter(filter);
        }
    }//static class FilteringOptions

	/**
	 * Lists the project fields that can be used in the project filter control, limited to those
	 * that pass the checks in initialize.
	 */
	public static class MiniProjectFLP extends DefaultFieldListProvider
	{
		public MiniProjectFLP()
		{
			// The list is filled from the current sandbox while the object is built, so a sandbox
			// must already be available.
			initialize(Util.getSandbox());
		}
	
		/**
		 * Reports the id of the sandbox's project field provider, so filters built here are tied
		 * to that provider.
		 */
		@Override
		public int getFieldDataProviderId()
		{
			return Util.getSandbox().getProjectFieldProvider().getFieldDataProviderId();
		}
		
		/**
		 * (re)initialize the list of fields from the sandbox object
		 */
		@Override
		public void initialize(Sandbox sb)
		{
			// The iterator is reset before use so the scan covers every field from the start.
			ExtIterator it = sb.getProjectFieldProvider().getFields();// all ProjectFields
			it.reset();
			while (it.hasNext())
			{
				Field f = (Field) it.next();
	
				// A default field is kept only when it has a column definition; a filter field is
				// kept only when validateFields(1, true) passes. Any other field is left out.
				if ((f instanceof DefaultField) && (((DefaultField)f).getColDef()!=null)) {
					addField(f);
				} else if ((f instanceof FilterField) && (((FilterField) f).validateFields(1, true))) {
					addField(f);
				}
			}
		}
		
		@Override
		public String toString()
		{
			return Util.getSandbox().getProjectFieldProvider().toString();
		}
	};

	/**
	 * Does the same for task fields, taking them from the sandbox's task field provider.
	 */
	public static class MiniTaskFLP extends DefaultFieldListProvider
	{
		public MiniTaskFLP()
		{
			initialize(Util.getSandbox());
		}
	
		@Override
		public int getFieldDataProviderId()
		{
			return Util.getSandbox().getTaskFieldProvider().getFieldDataProviderId();
		}
		
		/**
		 * (re)initialize the list of fields from the sandbox object
		 */
		@Override
		public void initialize(Sandbox sb)
		{
			ExtIterator it = sb.getTaskFieldProvider().getFields();// all task fields
			it.reset();
			while (it.hasNext())
			{
				Field f = (Field) it.next();
	
				// Same rule as for projects, except that filter fields are checked with
				// validateFields(2, true).
				if ((f instanceof DefaultField) && (((DefaultField)f).getColDef()!=null)) {
					addField(f);
				} else if ((f instanceof FilterField) && (((FilterField) f).validateFields(2, true))) {
					addField(f);
				}
			}
		}
		
		@Override
		public String toString()
		{
			return Util.getSandbox().getTaskFieldProvider().toString();
		}
	};

}

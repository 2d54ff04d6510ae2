/*
 * Swing panel for the My Work overview that shows an OverviewTree model in a JTree and turns a
 * double-click or a released space key on a row into navigation. A selection listener sets
 * selectionActive only for rows with a navigable flag, and zoomToSelected docks the timesheet or
 * task sheet view in the enclosing CargoProviderPort and sets its dates, or brings up a
 * collaboration component. init loads the tree once and attaches the expand, collapse and print
 * commands; onMessage rebuilds the tree after certain session messages, and reloadModel installs
 * and fully expands the current model.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.CollaborationComponent;
import com.selsaza.psnext.docking.PortUtilities;
import com.selsaza.psnext.framework.CargoProviderPort;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.framework.layout.LayoutActionItem;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtJTree;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkData;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class OverviewPlugin extends JPanel implements MyWorkPlugin, MouseListener,
	PortUtilities.BestFocusableComponentProvider, MessageListener
{
    /**
     * Shared by getTitle and the nested actions for their localized labels.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("mywork.OverviewPlugin");

    public static boolean debugMode = false;

    public ExtJToolBar toolBar;
    /**
     * Stays false until init first runs in the matching module; onMessage drops every message
     * before then.
     */
    public boolean loaded = false;
    public MyWorkComponent workComponent;
    public JLabel overviewLabel = new JLabel("Overview Plugin");

    private ExtGridBagLayout headerLayout = new ExtGridBagLayout();
    private JPanel reportPanel = new JPanel();
    private JLabel reportLabel = new JLabel();
    private ExtGridBagLayout reportPanelLayout = new ExtGridBagLayout();
    private JPanel treePanel = new JPanel();
    private JScrollPane scrollPane = new JScrollPane();
    private ExtGridBagLayout treePanelLayout = new ExtGridBagLayout();
    private ExtJTree tree = new ExtJTree();
    private OverviewTreeCellRenderer cellRenderer = new OverviewTreeCellRenderer();
    /**
     * rebuildTree replaces this instance, so other code must read the field again rather than keep
     * an old reference.
     */
    public OverviewTree overviewTree = new OverviewTree(this);
    private ZoomToAction zoomToAction = new ZoomToAction();
    private ExtAction expandAllAction = new ExpandAllAction();
    private ExtAction collapseAllAction = new CollapseAllAction();
    private PagePrinter.PrintCommandHelper	printHelper;
    /**
     * True only while the selected row carries one of the navigable flags; mouseClicked checks it
     * before zooming.
     */
    private boolean selectionActive = false;

    /**
     * Static and shared by all instances; reloadModel switches to it briefly so that installing
     * the real model is a genuine model change.
     */
    public static DefaultTreeModel emptyTreeModel = new DefaultTreeModel(new OverviewTreeNode());

    @Override
    public Component getFocusComponent ()
    {
        return tree;
    }

    public OverviewPlugin(MyWorkComponent component)
    {
        workComponent = component;
        setName(getPluginName());

        toolBar = ExtJToolBar.createDefault();

        // Any failure while building the tree is reported and swallowed, which can leave a panel
        // without its listeners or print helper.
        try
        {
            initComponents();

            tree.setName("trMyWorkOverview");
            tree.setRootVisible(false);
            tree.setShowsRootHandles(true);
            tree.setCellRenderer(cellRenderer);
            tree.setRowHeight(19);
            tree.getSelectionModel().setSelectionMode(javax.swing.tree.TreeSelectionModel.SINGLE_TREE_SELECTION);
            tree.addMouseListener(this);
            tree.getInputMap().put(KeyStroke.getKeyStroke("SPACE"),"pressed");
            // The released space stroke runs ZoomToAction, so space navigates like a double-click
            // but without the selectionActive test.
            tree.getInputMap().put(KeyStroke.getKeyStroke("released SPACE"),"released");
            tree.getActionMap().put("released", zoomToAction);

            tree.addTreeSelectionListener(new TreeSelectionListener()
            {
                @Override
                public void valueChanged(TreeSelectionEvent e)
                {
                    OverviewTreeNode node = (OverviewTreeNode) tree.getLastSelectedPathComponent();
                    if (node == null)
                    {
                        selectionActive = false;
                    }
                    else
                    {
                        // These twelve flags match the cases zoomToSelected handles; a flag added
                        // there must also be added here, or double-click ignores rows that carry
                        // only that flag.
                        if (node.issueRow || node.issueRow2 || node.timesheetPeriod || node.assignmentTracking || node.nextAssignmentTracking
                            || node.missingAssignment || node.noTasks || node.overdueTracking || node.nextTaskTracking
                            || node.upcomingTimesheet || node.overdueTimesheet || node.missingTimesheet)
                        {
                            selectionActive = true;
                        }
                        else
                        {
                            selectionActive = false;
                        }
                    }
                }
            });

            // The print helper pages the tree itself under the My Work label and this plugin's
            // title; init registers it and start unregisters it.
            printHelper = new PagePrinter.PrintCommandHelper(workComponent, 
            	new PagePrinter.SimplePageIteratorProvider(tree, Rights.myWorkLabel + ":" + getTitle()), false);
        } 
        catch (Throwable e)
        {
            ErrorProcessing.report(e);
        }
    }

	@Override
	public void addNotify()
	{
		super.addNotify();

		// The listener is held only while the panel is attached to a displayable parent, so a
		// removed panel stops receiving rebuild messages.
		Util.getSession().getMessageDispatcher().addListener(this);
	}

	@Override
	public void removeNotify()
	{
		super.removeNotify();

		Util.getSession().getMessageDispatcher().removeListener(this);
	}

    public void zoomToSelected()
    {
        OverviewTreeNode node = (OverviewTreeNode) tree.getLastSelectedPathComponent();
        // Returns with no effect when nothing is selected or there is no enclosing
        // CargoProviderPort, because the docking branches below need that port.
        if (node == null) return;

        CargoProviderPort port = (CargoProviderPort) SwingUtilities.getAncestorOfClass(CargoProviderPort.class, this);
        if (port == null) return;

        // For issue rows, an already open component with id 64 is brought forward; otherwise one
        // is created from the user role's layout action with that id, and the node's forum search
        // result is then selected in the shared collaboration cache.
        if (node.issueRow2 || node.issueRow)
        {
        	Component activityLog = Client.findOpenComponent(64L);
        	
        	if (activityLog == null)
        	{
            	UserRoleObject role = Client.getLogin().getUserRole();
            	
            	if (role != null)
            	{
                	LayoutActionItem item = role.findLayoutAction(64L);
                	
                	if (item != null)
                		activityLog = LayoutActionItem.Helper.getComponent(item);
            	}
        	}
        	else
        	{
        		activityLog = Util.getClient().getInstanceManager().setSelectedComponent(activityLog);
        	}
        	
            // If no component was found or created, or it is not a CollaborationComponent, nothing
            // is selected.
            if (activityLog instanceof CollaborationComponent)
            {
                CollaborationComponent collaborationComponent = (CollaborationComponent) activityLog;

                CollaborationComponent.getDataCache().getSearchResults().select(node.forumSearchResult);
            }
        }

        // These checks are independent ifs rather than else-if, so a node with several flags runs
        // each matching branch in turn and the last one decides which view stays docked.
        if (node.timesheetPeriod)
        {
            TimesheetPlugin tsPlugin = (TimesheetPlugin) port.dock(port.getActiveCargo(), "TIMESHEET_VIEW", 0).getContent();

            tsPlugin.trackingDateComponent.setDate(node.periodStart);

            selectionActive = true;
        }

        if (node.upcomingTimesheet)
        {
            TimesheetPlugin tsPlugin = (TimesheetPlugin) port.dock(port.getActiveCargo(), "TIMESHEET_VIEW", 0).getContent();

            // The project node is the parent, or the grandparent when the parent is a work package
            // node; the same lookup is repeated in the next branch.
            OverviewTreeNode projectNode = (OverviewTreeNode) node.getParent();
            if (projectNode.isWorkPackageNode) projectNode = (OverviewTreeNode) projectNode.getParent();

            PlainDate beforeStartPeriod = new PlainDate();
            // One millisecond before the project's tracking start; for example a tracking start at
            // midnight yields a time on the previous day.
            beforeStartPeriod.setTimeInMillis(OverviewTree.getTrackingStartTime(projectNode.project) - 1);

            tsPlugin.trackingDateComponent.setDate(beforeStartPeriod);

            selectionActive = true;
        }

        if (node.overdueTimesheet || node.missingTimesheet)
        {
            TimesheetPlugin tsPlugin = (TimesheetPlugin) port.dock(port.getActiveCargo(), "TIMESHEET_VIEW", 0).getContent();

            OverviewTreeNode projectNode = (OverviewTreeNode) node.getParent();
            if (projectNode.isWorkPackageNode) projectNode = (OverviewTreeNode) projectNode.getParent();

            PlainDate endPeriod = new PlainDate();
            // Unlike the static getTrackingStartTime, the end time comes from the current
            // overviewTree instance.
            endPeriod.setTimeInMillis(overviewTree.getTrackingEndTime(projectNode.project));
            tsPlugin.trackingDateComponent.setDate(endPeriod);

            selectionActive = true;
        }

        if ((node.missingAssignment || node.assignmentTracking || node.nextAssignmentTracking) && node.overviewAssignment != null)
        {
            TasksPlugin tasksPlugin = (TasksPlugin) port.dock(port.getActiveCargo(), "TASKSHEET_VIEW", 0).getContent();

            PlainDate statusDate = new PlainDate();
            // Both baseline dates must be non-null here, or getTime throws; the baseline finish
            // becomes the task sheet end date and the baseline start its start date.
            statusDate.setMillis(node.overviewAssignment.baselineFinish.getTime());
            PlainDate startPeriod = new PlainDate();
            startPeriod.setMillis(node.overviewAssignment.baselineStart.getTime());

            tasksPlugin.dateControl.getStartComponent().applyDate(startPeriod, false);
            tasksPlugin.dateControl.getEndComponent().setDate(statusDate);

            selectionActive = true;
        }

        if (node.noTasks || node.overdueTracking || node.nextTaskTracking)
        {
            TasksPlugin tasksPlugin = (TasksPlugin) port.dock(port.getActiveCargo(), "TASKSHEET_VIEW", 0).getContent();

            PlainDate statusDate = new PlainDate();
            // These rows take their range from the node's MyWorkTask status date and period start
            // instead of assignment baselines.
            statusDate.setMillis(node.myWorkTask.getStatusDate().getMillis());
            PlainDate startPeriod = new PlainDate();
            startPeriod.setMillis(node.myWorkTask.getPeriodStart().getMillis());

            tasksPlugin.dateControl.getStartComponent().applyDate(startPeriod, false);
            tasksPlugin.dateControl.getEndComponent().setDate(statusDate);

            selectionActive = true;
        }

    }
    @Override
    public void onMessage(Object msg, int msgType)
    {
        // Messages that arrive before the first init are ignored; init performs the first load
        // itself.
        if (!loaded) return;

        switch (msgType)
        {
            // Both message types trigger a full rebuild; all other types are ignored.
            case 175:
            case 176:
                rebuildTree();
                break;
        }
    }

    // implementation of MyWorkPlugin interface
    @Override
    public void init()
    {
        // Runs only when the session's current module is 32; otherwise init does nothing,
        // including attaching actions and focusing the tree.
        if (Util.getSession().currentModule == 32L)
        {
            if (!loaded)
            {
                loaded = true;
                overviewTree.refresh();
            }

            // The connected flag is consumed here, cleared before rebuilding so a later init does
            // not rebuild again for the same connection.
            if (StaticContainer.getCurrentContainer().connected)
            {
                StaticContainer.getCurrentContainer().connected = false;
                rebuildTree();
            }

            // reattach "expand all" and "collapse all" menu actions

            workComponent.attachAction(ExtActionIDs.expandAllId, expandAllAction);
            workComponent.attachAction(ExtActionIDs.collapseAllId, collapseAllAction);

			if (printHelper != null)
				printHelper.register();

			tree.requestFocus();
        }
    }

    // implementation of MyWorkPlugin interface
    @Override
    public void handleLink(LinkData linkData)
    {
    }

    public void rebuildTree()
    {
        // A new OverviewTree replaces the old one; the JTree keeps showing the previous model
        // until reloadModel runs.
        overviewTree = new OverviewTree(this);

        overviewTree.refresh();
    }

    // implementation of MyWorkPlugin interface
    @Override
    public void unload()
    {
        // Session data is reset first so that the refresh which follows runs against the reset
        // session.
        Util.getSession().resetData();
        overviewTree.refresh();
    }

    public void reloadModel()
    {
        // Passing through the empty model makes setModel see a real change even when overviewTree
        // is already the tree's model, so the tree and its UI reset before every node is expanded
        // again.
        tree.setModel(emptyTreeModel);
        tree.setModel(overviewTree);
        expandNode((OverviewTreeNode)overviewTree.getRoot());
        tree.repaint();
    }

    private void expandNode(OverviewTreeNode node)
    {
        // Expands this node's path and then recurses into each child, so the whole subtree below
        // the given node ends up expanded.
        TreePath treePath = new TreePath(node.getPath());
        tree.expandPath(treePath);

        Enumeration enumeration = node.children();
        while (enumeration.hasMoreElements())
        {
            expandNode((OverviewTreeNode)enumeration.nextElement());
        }
    }
    
    private void collapseNode(OverviewTreeNode node)
    {
        // Post-order: children collapse before their parent, and the hidden root is skipped so its
        // children remain visible as the top rows.
        Enumeration enumeration = node.children();
        while (enumeration.hasMoreElements())
        {
            collapseNode((OverviewTreeNode)enumeration.nextElement());
        }

        if (node != overviewTree.getRoot())
        {
            TreePath treePath = new TreePath(node.getPath());
            tree.collapsePath(treePath);
        }
    }

    // implementation of MyWorkPlugin interface
    @Override
    public boolean isPluginEnabled()
    {
        return true;
    }

    // implementation of MyWorkPlugin interface
    @Override
    public void start()
    {
        // Detaches the expand and collapse actions and unregisters printing, the reverse of what
        // init attaches and registers.
        workComponent.detachAction(ExtActionIDs.expandAllId, expandAllAction);
        workComponent.detachAction(ExtActionIDs.collapseAllId, collapseAllAction);
		
        if (printHelper != null)
			printHelper.unregister();
    }

    // implementation of MyWorkPlugin interface
    @Override
    public boolean isActive()
    {
        return true;
    }

    // implementation of MyWorkPlugin interface
    @Override
    public void stop()
    {
    }

    @Override
    public String getTitle()
    {
        return resourceBundle.getString("Overview");
    }

    @Override
    public String getPluginName()
    {
        // Built from the owning component's getName3, so it needs workComponent; the main
        // constructor also uses it as the Swing component name.
        return workComponent.getName3() + "plugOverview";
    }

    public void expandAll()
    {
        expandNode((OverviewTreeNode)overviewTree.getRoot());
    }

    public void collapseAll()
    {
        collapseNode((OverviewTreeNode)overviewTree.getRoot());
    }

    /**
     * Builds only the layout, with no tree setup, listeners or print helper; printHelper stays
     * null here, which init and start allow for.
     */
    public OverviewPlugin()
    {
        try
        {
            initComponents();
        }
        catch(Exception e)
        {
            ErrorProcessing.reportWithContext(e, "Initialization error in OverviewPlugin");
        }

    }

    private void initComponents() throws Exception
    {
        this.setLayout(headerLayout);
        reportLabel.setText("Report goes here");
        reportPanel.setBackground(Color.white);
        reportPanel.setLayout(reportPanelLayout);
        treePanel.setLayout(treePanelLayout);
        this.add(treePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // Grid width and height of 0 equal GridBagConstraints.REMAINDER, so the scroll pane takes
        // the remaining row and column of the tree panel and fills them.
        treePanel.add(scrollPane, new GridBagConstraints(0, 1, 0, 0, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        scrollPane.getViewport().add(tree, null);
    }

    @Override
    public void mouseClicked(MouseEvent e)
    {
        // Zooms only on a multi-click over a navigable row; a single click just selects.
        if(e.getClickCount() > 1 && selectionActive) zoomToSelected();
    }

    @Override
    public void mousePressed(MouseEvent e) { }

    @Override
    public void mouseReleased(MouseEvent e) { }

    @Override
    public void mouseEntered(MouseEvent e) { }

    @Override
    public void mouseExited(MouseEvent e) { }

    /**
     * Focus and container both resolve to this panel, so the menu or toolbar command applies to
     * this plugin's tree.
     */
    class ExpandAllAction extends ExtAction implements ExtActionListener
    {
        public ExpandAllAction()
        {
            super(OverviewPlugin.resourceBundle, "Expand_All", "Expand_Overview_completely",
                ImageUtil.loadMenuIcon("expall.png"), null, true);
            setPrimaryText("tbactionExpandAll");
        }
        @Override
        public void actionPerformed(ActionEvent e)
        {
            expandAll();
        }
        @Override
        public Component getFocusComponent()
        {
            return OverviewPlugin.this;
        }
        @Override
        public Container getContainer()
        {
            return OverviewPlugin.this;
        }
    }
    /**
     * Mirrors ExpandAllAction, using the post-order collapse that keeps the root open.
     */
    class CollapseAllAction extends ExtAction implements ExtActionListener
    {
        public CollapseAllAction()
        {
            super(OverviewPlugin.resourceBundle, "Collapse_All", "Collapse_Overview_completely",
                ImageUtil.loadMenuIcon("colall.png"), null, true);
            setPrimaryText("tbactionCollapseAll");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            collapseAll();
        }
        @Override
        public Component getFocusComponent()
        {
            return OverviewPlugin.this;
        }
        @Override
        public Container getContainer()
        {
            return OverviewPlugin.this;
        }
    }
    /**
     * This action calls zoomToSelected without checking selectionActive; for a row with none of
     * the flags, zoomToSelected changes nothing.
     */
    class ZoomToAction extends ExtAction
    {
        public ZoomToAction()
        {
            super(OverviewPlugin.resourceBundle, "Zoom_To", "Zoom_to_selected_object", ImageUtil.loadMenuIcon("zoomto.png"), null, true);
            setPrimaryText("tbactionZoomTo");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            zoomToSelected();
        }
    }
}

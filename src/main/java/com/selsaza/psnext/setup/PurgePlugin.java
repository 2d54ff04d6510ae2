/*
 * Shows the records that can be purged in a tabbed panel and runs the purge for the rows the user
 * selects. There are four tabs, for projects, resources, cost items and users. `refresh` fills the
 * plugin's own lists from remote selects, and the grid models read those same lists. The Delete
 * action sorts the selected rows by type. Each type then goes through a sequence of lock, check,
 * confirm, purge and cache clean-up, and the rows are unlocked again if any step fails. Project
 * and resource purges run through the client command from `getCommand`, which calls back into
 * `execute`. Cost items and users are purged directly. `buildMenus` must run before `refresh`,
 * because it builds the models that `refresh` invalidates.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.costmgr.CostProcessor;
import com.selsaza.psnext.costmgr.CostTable;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.AddProjAccessGridListener;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.IndexerFieldGridDataModel;
import com.selsaza.psnext.framework.LoadInterruptedException;
import com.selsaza.psnext.framework.POSaver;
import com.selsaza.psnext.framework.Person;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.framework.PurgeCostItem;
import com.selsaza.psnext.framework.PurgeObject;
import com.selsaza.psnext.framework.PurgeProject;
import com.selsaza.psnext.framework.PurgeResource;
import com.selsaza.psnext.framework.PurgeUser;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SetupGridColumnModel;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.framework.UserTable;
import com.selsaza.psnext.framework.customize.ClientCommand;
import com.selsaza.psnext.framework.customize.ClientCommandProvider;
import com.selsaza.psnext.framework.customize.ClientCommands;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.mywork.AddTaskGridDataModel;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectOpenSave;
import com.selsaza.psnext.projectplanner.ProjectProcessor;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.resourcemgr.BaseLaborResourceTable;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.PersonalResDataTable;
import com.selsaza.psnext.resourcemgr.ResourceProcessor;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.GridColumnModelAdapter;
import com.selsaza.psnext.sysadmin.UserProcessor;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionList;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.ScrollableMsgDlg;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.util.WorkerThreadManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * One object plays several roles. It is the setup plugin panel and the listener for tab changes.
 * It is the sorter for the project grid and the provider whose `execute` performs purges. It is
 * also the listener told when project access is added, after which only projects are reloaded.
 */
public class PurgePlugin extends JPanel implements SetupPlugin, ChangeListener, ProjectSorter, ClientCommandProvider, AddProjAccessGridListener
{
	/**
	 * Public and static so that the nested dialog, the column models and the command classes can
	 * look up their texts here as well.
	 */
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("setup.PurgePlugin");
	/**
	 * Holds the display name that `toString` returns, and `exitEditMode` and `enterEditMode` pass
	 * that name on.
	 */
	private static final HelpEditInfo helpInfo = new HelpEditInfo(bundle, "Purge"); // NORES
	
	private ExtJTabbedPane tabs = new ExtJTabbedPane();
	private BorderLayout layout = new BorderLayout();
	private AddProjAccessPlugin.AddProjAccessGrid projectGrid;
	private FieldGrid resourceGrid;
	private FieldGrid costItemGrid;
	private FieldGrid userGrid;
	/**
	 * Grid of the tab that is currently selected. `DeleteCommand` reads it to find the selection
	 * and the model to purge, and `getCommand` reads it to pick the project or the resource
	 * command.
	 */
	private FieldGrid currentGrid;
	private AddProjAccessPlugin.AddProjAccessGridDataModel projectModel;
	private PurgeGridDataModel resourceModel;
	private PurgeGridDataModel costItemModel;
	private PurgeGridDataModel userModel;
	
	private Sandbox sandbox;
	private SetupComponent setupComponent;
	private ExtActionList actionList;
	
	/**
	 * toolbar associated with the plugin
	 */
	public ExtJToolBar toolBar = new ExtJToolBar();
	public ExtAction deleteAction;
	public JMenuBar menuBar = new JMenuBar();
	public boolean initialized = false;
	/**
	 * Project rows that `loadProjects` fills and `applySort` sorts in place; `projectModel` reads
	 * this same list, so changes show after an invalidate.
	 */
	private LinkedNodeList<PurgeProject> projects = new LinkedNodeList<PurgeProject>();
	private LinkedNodeList<PurgeResource> resources = new LinkedNodeList<PurgeResource>();
	/**
	 * Resources whose type is 1 are collected here instead of in `resources`, so no grid shows
	 * them and they cannot be selected for a purge.
	 */
	private LinkedNodeList<PurgeResource> flaggedResources = new LinkedNodeList<PurgeResource>();
	private LinkedNodeList<PurgeCostItem> costItems = new LinkedNodeList<PurgeCostItem>();
	/**
	 * Cost items whose category is not 0 are never shown. `purgeCostItems` uses them to catch
	 * selected items that also appear here, and removes those matches after a successful purge.
	 */
	private LinkedNodeList<PurgeCostItem> otherCostItems = new LinkedNodeList<PurgeCostItem>();
	private LinkedNodeList<PurgeUser> users = new LinkedNodeList<PurgeUser>();
	/**
	 * Pending flag for the setup framework; only `setPending` sets it and `updateActions` clears
	 * it when the plugin is left.
	 */
	private boolean modified = false;
	/**
	 * Set only through `setChanged`; `isReadOnly` returns it and `DeleteCommand` keeps the delete
	 * action disabled while it is true.
	 */
	private boolean busy;
	/**
	 * `purgeResources` clears this flag before running the resource command and reads it
	 * afterwards. `execute` sets it from `executeResourcePurge`, so the flag reflects that run
	 * only if the command calls `execute` before it returns.
	 */
	private boolean resourcePurgeFailed = false;
	
	private ExtActionListener deleteCommand;
	/**
	 * Stays null when the two-argument constructor is used, so `getKey` then returns null.
	 */
	private String pluginName = null;

	@Override
	public String getKey()
	{
		return pluginName;
	}

	@Override
	public HelpEditInfo getHelpInfo()
	{
		return helpInfo;
	}
	
	@Override
	public String toString()
	{
		return helpInfo.displayName;
	}

	/**
	 * Empties the shared menu and tool bars and stops and clears the action list. Any actions
	 * needed afterwards must be added to the list again.
	 */
	@Override
	public void onCreate()
	{
    Util.clearContainer(menuBar);
    Util.clearContainer(toolBar);
    actionList.stopListening();
    actionList.clearActions();	
	}

	/**
	 * Delegates to the other constructor first, so the actions exist before the key is set.
	 */
	public PurgePlugin(Sandbox sandbox, SetupComponent setupComponent, String pluginName)
	{
		this(sandbox, setupComponent);		
		this.pluginName = pluginName;
	}

	/**
	 * `setupComponent` must be assigned before `initActions`, because `DeleteAction` reads it
	 * through `getSetupComponent` while it is constructed.
	 */
	public PurgePlugin(Sandbox sandbox, SetupComponent setupComponent)
	{
		this.sandbox = sandbox;
		this.setupComponent = setupComponent;
		initActions();
	}
	
	/**
	 * Called once by `buildMenus`. It creates one grid and model per tab, wires each model to its
	 * backing list, and registers the tab listener.
	 */
	private void buildUI()
	{
		// Marks the plugin busy, which `isReadOnly` reports and which keeps `DeleteCommand` from
		// enabling the delete action.
		setChanged(true);
		exitEditMode();

		//build the menu bar and toolbutton
		menuBar = setupComponent.getMenuBar();
		// The menu bar just above and this tool bar replace the plugin's own bars with the setup
		// component's shared ones, which `buildMenus` then fills.
		toolBar = setupComponent.getToolBar();

		//the container layout
		setLayout(layout);
		// Gives the tabbed pane a 6-pixel margin on every side.
		setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		//build and add the tabbed pane
		add(tabs, BorderLayout.CENTER);
		tabs.setName("tbpPurgePlug");
		
		//create Project models
		projectModel = new AddProjAccessPlugin.AddProjAccessGridDataModel(this, sandbox, getGridColumnModel(), this.projects);
		// The project grid uses the same column model that the sorter methods read and write, so a
		// sort chosen in the grid and `applySort` agree on the field and direction.
		projectGrid = new AddProjAccessPlugin.AddProjAccessGrid(sandbox, projectModel, null, getGridColumnModel(), true, true);
		projectGrid.setGridName("gridPurgePlugProject");
		tabs.addBundleTab(bundle, "Projects", projectGrid); // NORES
		projectGrid.setSelectionBehavior(1, true, true);
		
		//create resource models
		resourceModel = new PurgeGridDataModel(sandbox, new PurgeResourcesColumnModel(sandbox), resources);
		// The resource, cost item and user grids each get a `PurgeGridDataModel` over the plugin's
		// own list, so `purge` on a model also removes the rows from that field.
		resourceGrid = new FieldGrid(sandbox, resourceModel, null, null, true, true);
		resourceGrid.setGridName("gridPurgePlugResource");
		tabs.addBundleTab(bundle, "Resources", resourceGrid); // NORES
		resourceGrid.setModelMode(4);
		resourceGrid.setSelectionBehavior(1, true, true);
		
		//create cost item models
		costItemModel = new PurgeGridDataModel(sandbox, new PurgeCostItemsColumnModel(sandbox), costItems);
		costItemGrid = new FieldGrid(sandbox, costItemModel, null, null, true, true);
		costItemGrid.setGridName("gridPurgePlugCostItem");
		tabs.addBundleTab(bundle, "Cost_Items", costItemGrid); // NORES
		costItemGrid.setModelMode(4);
		costItemGrid.setSelectionBehavior(1, true, true);
		
		//create user models
		userModel = new PurgeGridDataModel(sandbox, new PurgeUsersColumnModel(sandbox), users);
		userGrid = new FieldGrid(sandbox, userModel, null, null, true, true);
		userGrid.setGridName("gridPurgePlugUser");
		tabs.addBundleTab(bundle, "Users", userGrid); // NORES
		userGrid.setModelMode(4);
		userGrid.setSelectionBehavior(1, true, true);
		
		//add a listener to the tabbedpane so that the current grid is in sync
		//with current tab selection
		tabs.addChangeListener(this);

		// Seeds `currentGrid` from the tab that is selected at this point, because tabs added
		// before the listener was registered never reached `stateChanged`. The cast requires the
		// selected tab to be a `FieldGrid`.
		setCurrentGrid((FieldGrid)tabs.getSelectedComponent());
	}
	
	public FieldGrid getCurrentGrid()
	{
		return this.currentGrid;
	}
	private void setCurrentGrid(FieldGrid grid)
	{
		this.currentGrid = grid;
	}

	public ExtActionList getActionList()
	{
		return this.actionList;
	}
	
	public void setActionList(ExtActionList actionList)
	{
		this.actionList = actionList;
	}
	
	/**
	 * Replaces the action list with a new one and keeps `deleteAction` as the handle used for the
	 * tool bar and the menu in `buildMenus`.
	 */
	public void initActions()
	{
		this.setActionList(new ExtActionList());
		deleteAction = actionList.addAction(new DeleteAction());
	}
	
	/**
	 * Attaches a new `DeleteCommand` each time the panel is shown, and `removeNotify` detaches it.
	 * This pairing keeps exactly one command attached to `deleteAction` while the panel is
	 * displayed.
	 */
	@Override
	public void addNotify()
	{
		super.addNotify();

		deleteCommand = new DeleteCommand();
		deleteAction.addListener(deleteCommand);
	}
	
	@Override
	public void removeNotify()
	{
		super.removeNotify();

		deleteAction.removeListener(deleteCommand);
	}

	/**
	 * Delete action built from the bundle keys with the plugin's setup component. It is created
	 * inside the constructor through `initActions`.
	 */
	class DeleteAction extends ExtAction
	{
		public DeleteAction()
		{
			super(PurgePlugin.bundle, "Delete", "Delete_Tip", ImageUtil.loadMenuIcon("delete.png"), getSetupComponent(PurgePlugin.this));
			setResourceKey("PurgePlugDelete");
			setPrimaryText("tbactionSystemDelete");
		}
	}
	
	/**
	 * Listener that does the work of the Delete action for whichever tab is current.
	 */
	class DeleteCommand extends ExtActionListenerAdapter
	{
		public DeleteCommand()
		{
		}

		/**
		 * Enabled only when the plugin is not busy and the current grid has a selection;
		 * `stateChanged` clears the selection on every tab switch, which disables the action until
		 * the user selects again.
		 */
		@Override
		public void applyEnabled(ExtAction action)
		{
			action.setEnabled(!isReadOnly() && getCurrentGrid().hasSelection());
		}

		/**
		 * Sorts the selected providers into four lists by their runtime type. Each list goes to
		 * its purge method in turn. Every list that succeeds is removed from the current grid's
		 * model, and then the grid is refreshed and its selection cleared.
		 */
		@Override
		public void actionPerformed(ActionEvent event)
		{
			LinkedNodeList projects = new LinkedNodeList<PurgeProject>();
			LinkedNodeList resources = new LinkedNodeList<PurgeResource>();
			LinkedNodeList costItems = new LinkedNodeList<PurgeCostItem>();
			LinkedNodeList users = new LinkedNodeList<PurgeUser>();
			ExtIterator iter = ((FieldGridDataModel)getCurrentGrid().getGridDataModel()).getSelectedProviders(getCurrentGrid().getSelection(true), true);
			for (iter.reset(); iter.hasNext();)
			{
				FieldDataProvider fdp = (FieldDataProvider)iter.next();

				// Selected positions without a provider come back as null and are skipped.
				if (fdp == null)
				{
					continue;
				}

				// A row that matches none of the four types is dropped silently.
				if (fdp instanceof PurgeProject)
				{
					projects.append(fdp);
				}
				else if (fdp instanceof PurgeResource)
				{
					resources.append(fdp);
				}
				else if (fdp instanceof PurgeCostItem)
				{
					costItems.append(fdp);
				}
				else if (fdp instanceof PurgeUser)
				{
					users.append(fdp);
				}
			}
			// An empty list makes the purge method return true at once, and `purge` on the model
			// then removes nothing. Only the list for the current tab's type does any work.
			if (canPurgeProjects(PurgePlugin.this, projects))
			{
				((PurgeObjectContainer)getCurrentGrid().getGridDataModel()).purge(projects);
			}
			// Every removal below goes to the current grid's model, which holds only that tab's
			// rows, so `removeAll` with objects of another type changes nothing.
			if (canPurgeResources(PurgePlugin.this, resources))
			{
				((PurgeObjectContainer)getCurrentGrid().getGridDataModel()).purge(resources);
			} 
			if (canPurgeCostItems(PurgePlugin.this, costItems))
			{
				((PurgeObjectContainer)getCurrentGrid().getGridDataModel()).purge(costItems);
			}
			if(canPurgeUsers(PurgePlugin.this, users))
			{
				((PurgeObjectContainer)getCurrentGrid().getGridDataModel()).purge(users);
			} 
			
			((FieldGridDataModel)getCurrentGrid().getGridDataModel()).fireDataChanged();
			// `-1` for every coordinate clears the selection, which also disables the delete
			// action through `applyEnabled`.
			getCurrentGrid().setSelection(-1, -1, -1, -1);
		}

		@Override
		public Container getContainer()
		{
			return PurgePlugin.this;
		}

		@Override
		public Component getFocusComponent()
		{
			return getCurrentGrid();
		}
	}


	
	/**
	 * Keeps `currentGrid` in step with the selected tab and clears the selection there, so a
	 * selection left on another tab is never purged.
	 */
	@Override
	public void stateChanged(ChangeEvent event)
	{
		if (event.getSource() instanceof JTabbedPane)
		{
			// Components that are not grids are ignored, and `currentGrid` then keeps its previous
			// value.
			if( ((JTabbedPane)event.getSource()).getSelectedComponent() instanceof FieldGrid )
			{
				setCurrentGrid((FieldGrid)((JTabbedPane)event.getSource()).getSelectedComponent());
				getCurrentGrid().setSelection(-1, -1, -1, -1);
			}
		}
	}

	/**
	 * The sorter state is kept on the shared project column model: the sort field is the model's
	 * field and the direction is its enabled flag.
	 */
	@Override
	public void setSortField(Field field)
	{
		getGridColumnModel().setField(field);
	}
	
	@Override
	public Field getSortField()
	{
		return getGridColumnModel().getField();
	}

	/**
	 * Ascending is stored as the column model's enabled flag, and `isAscending` reads the same
	 * flag back.
	 */
	@Override
	public void setAscending(boolean asc)
	{
		getGridColumnModel().setEnabled(asc);
	}
	
	@Override
	public boolean isAscending()
	{
		return getGridColumnModel().isEnabled();
	}
	
	/**
	 * Sorts the project rows by the sort field's data. A missing value orders before present ones
	 * when ascending and after them when descending. If no sort field is set, every pair compares
	 * equal and the current order stays.
	 */
	@Override
	public void applySort()
	{
		// The comparator casts both arguments to `PurgeProject`, so it is only valid for the
		// `projects` list.
		Comparator comparator = new Comparator()
		{
			@Override
			public int compare(Object o1, Object o2)
			{
				// Re-reads the sort field and direction on every comparison, so one sort always
				// uses the column model's current settings.
				if (getSortField() == null)
				{
					return 0;
				}

				FieldData rf1 = (FieldData)((PurgeProject)o1).getFieldValue(getSortField(), getSandbox(PurgePlugin.this));
				FieldData rf2 = (FieldData)((PurgeProject)o2).getFieldValue(getSortField(), getSandbox(PurgePlugin.this));

				if (rf1 == null)
				{
					if (rf2 == null)
					{
						return 0;
					}

					// Example with `rf1` missing and `rf2` present: ascending gives -1 × 1 = -1,
					// so the missing value goes first, and descending gives -1 × -1 = +1, so it
					// goes last.
					return (-1) * (isAscending() ? 1 : -1);
				}

				if (rf2 == null)
				{
					return (1) * (isAscending() ? 1 : -1);
				}

				// Both values are present, so the field data's own comparison decides, with its
				// sign flipped for a descending sort.
				return rf1.compareWith(getSandbox(PurgePlugin.this), rf2) * (isAscending() ? 1 : -1);
			}

			@Override
			public boolean equals(Object obj)
			{
				return false;
			}
		};
		
		// `Collections.sort` is stable, so projects that compare equal keep their loaded order.
		Collections.sort(this.projects, comparator);
		//fire up an event so that the grid gets refreshed.
		if (projectModel != null)
		{
			// `projectModel` is null until `buildUI` has run; before that the list is sorted but
			// no grid is refreshed.
			projectModel.invalidate();
			repaint();
		}
	}
	
	/**
	 * Returns the current user's project column model. On the first call it creates one over the
	 * project field list, sorted ascending by name, and stores it in the user options. Later calls
	 * and the sorter then share that one instance.
	 */
	public SetupGridColumnModel getGridColumnModel()
	{
		SetupGridColumnModel colModel = Client.getCurrentUser().getUserOptions().getProjectColumnModel();
		// A missing model in the user options is the only case that builds a new one.
		if (colModel == null)
		{
			colModel = new SetupGridColumnModel(AddTaskGridDataModel.createProjectFieldList(sandbox).getFields());
			colModel.setField(sandbox.getProjectFields().nameField);
			colModel.setEnabled(true);
			Client.getCurrentUser().getUserOptions().setProjectColumnModel(colModel);
		}
		
		return colModel;
	}
	
	/**
	 * Loads every purgeable project with values for each field in the column model, so all
	 * displayed columns and the sort field are filled. Each project then receives user data, and
	 * the list is sorted.
	 */
	private void loadProjects() throws Throwable
	{
		try
		{
			//grab the list of fields from the grid column model
			ArrayList<Field> allFields = new ArrayList<Field>();
	
			// Copies the fields in column order; the count and the fields are read from the same
			// column model on each pass.
			for (int i = 0; i < getGridColumnModel().getFieldCount(); i++)
			{
				Field f = getGridColumnModel().getField(i);
	
				allFields.add(f);
			}
	
			//load all of the purgeable projects
			projects.clear();
			// Replaces the list's contents, so calling this again does not duplicate rows.
			projects.addAll(ProjectProcessor.loadPurgeProjects(Client.getDBInterface(), Client.getSession(), allFields));
			// The loop ends at the first null entry, and projects after it don't receive user
			// data.
			for (Iterator iter = projects.iterator(); iter.hasNext();)
			{
				PurgeProject pop = (PurgeProject)iter.next();
	
				if (pop != null)
				{
					pop.applyUserData(sandbox);
				}
				else
				{
					break;
				}
			}
	
			applySort();
		}
		catch (Throwable t)
		{
			throw t;
		}
	}

	
	/**
	 * Re-reads the selected projects under lock and checks them against the listed copies. Any
	 * lock, version or missing-row problem is reported and the selected projects are unlocked.
	 * Otherwise the user is asked to confirm, and the purge command runs with the confirmation
	 * dialog's options.
	 */
	private boolean purgeProjects(LinkedNodeList<PurgeProject> projects)
	{		
		// Returning early keeps the where clause from ending in an empty `AND ()`.
		if (projects.isEmpty())
		{
			return true;
		}
		
		// Working copy from which each project found in the database is removed; whatever remains
		// afterwards was not returned and is reported.
		LinkedNodeList<PurgeProject> lockedProjects = (LinkedNodeList<PurgeProject>) projects.clone();
		// Collects a `ProjectOpenSave` for each row read back; these wrappers are what the purge
		// command receives.
		LinkedNodeList<ProjectOpenSave> newProjects = new LinkedNodeList<ProjectOpenSave>();
		DBMetaData metaData = Client.getDBInterface().getMetaData();
		// Example for two selected projects: internal id 5, version 0 and internal id 7, version 1
		// give `WHERE (<active> = '0') AND ((<id> = 5 AND <version> = 0) OR (<id> = 7 AND
		// <version> = 1) )`.
		String whereClause = "WHERE (" + ProjectTableDef.activeCol.getFullName(metaData) + " = '0') AND ("; // NORES
		
    ExtIterator iter = projects.extIterator();

		iter.reset();
		// The first pair is written without `OR`, and the loop below prefixes every later pair
		// with it.
		if (iter.hasNext())
		{
			PurgeProject project = (PurgeProject) iter.next();
						
			whereClause += "(" + ProjectTableDef.internalIdCol.getFullName(metaData) + " = " + project.getInternalId() + " AND " + 
			               ProjectTableDef.versionCol.getFullName(metaData) + " = " + project.getStatus() + ") ";
		}
		
		for (; iter.hasNext();)
		{
			PurgeProject project = (PurgeProject) iter.next();
			
			whereClause += "OR (" + ProjectTableDef.internalIdCol.getFullName(metaData) + " = " + project.getInternalId() + " AND " +
			               ProjectTableDef.versionCol.getFullName(metaData) + " = " + project.getStatus() +") ";
		}
				
		// Closes the bracket opened after `AND`.
		whereClause += ")";
		
		// Every check below appends to this text. Any non-empty result blocks the purge and shows
		// the whole text in one dialog.
		String errorMessage = ""; // NORES
		
		ServletConnection connection = null;
		try
		{
			// The rows are selected with the flag set to true, unlike the load methods, which pass
			// false. Each returned row is then checked for being locked by the current user.
			connection = PersistentObject.beginRemoteSelect(
				Client.getSession(), Client.getDBInterface(), "com.selsaza.psnext.framework.PurgeProject", whereClause, true, null); // NORES
			
			PurgeProject project = null;
			
			while ((project = (PurgeProject)PersistentObject.getNextRemoteRecord(connection)) != null)
			{
				// A row locked by someone else adds a message with the lock holder's name, but it
				// is still matched below, so its lock value is still copied.
				if (!project.isLockedByCurrentUser())
				{
					errorMessage += MessageFormat.format(bundle.getString("Project_0_ID_1_version"),
							project.getName(), project.getCode(),
							Project.versionName(project.getStatus()),
							project.getLockHoldingUserName());
				}
				
				// compare the project against the list
				iter = lockedProjects.extIterator();
		  	for (iter.reset(); iter.hasNext();)
				{
		  		PurgeProject listProject = (PurgeProject) iter.next();
		  						  		
		  		// Matches on internal id and version together, because the same internal id can be
		  		// selected in more than one version.
		  		if (listProject.getInternalId() == project.getInternalId() &&
		  		    listProject.getStatus() == project.getStatus())
				  {
				    // Copies the lock just read from the database, with the session holding it, onto
				    // the listed object, so that a later unlock acts on the current lock value.
				    listProject.setInternalLock(project.getInternalLock());
				    listProject.setSessionID(project.getSessionID());
				    
				    // A listed copy with a lower internal version than the database row means the
				    // project changed after the list was loaded.
				    if (listProject.getInternalVersion() < project.getInternalVersion())
				    {
				    	errorMessage += MessageFormat.format(bundle.getString("Project_0_ID_1_version1"),
				    			project.getName(), project.getCode(),
				    			Project.versionName(project.getStatus()));
				    }
				    
				    // Removing the match and breaking keeps one database row from matching a
				    // second list entry.
				    lockedProjects.remove(listProject);				    
				    newProjects.append(new ProjectOpenSave(project));
				    break;
				  }
				}
			}
			
			// lastly, check to ensure that all of the locks were returned
			iter = lockedProjects.extIterator();
			for (iter.reset(); iter.hasNext();)
			{
		  	project = (PurgeProject) iter.next();
		  	
		  	// Each project still in `lockedProjects` had no row in the select, for example because
		  	// it was purged or changed elsewhere.
		  	errorMessage += MessageFormat.format(bundle.getString("Project_0_ID_1_version2"),
		  			project.getName(), project.getCode(),
						Project.versionName(project.getStatus()));
			}
	  }
		catch (Exception e)
		{
			// An exception ends the reading, but its message is added to the errors, so the purge
			// is still blocked and the unlock still runs.
			errorMessage += e.getMessage();
		}
		finally
		{
			try
			{
				// Ends the remote select even after an exception; a failure to end it is also
				// reported as an error.
				if (connection != null)
				{
					PersistentObject.endRemoteSelect(connection);
				}
			}
			catch (Exception e)
			{
				errorMessage += e.getMessage();
			}
		}

		// Unlocks every selected project with the lock values copied from the database above, then
		// reports failure so the grid keeps the rows.
		if (errorMessage.length() > 0)
		{
			String message = errorMessage +
				bundle.getString("_br_br_Please_refresh_PSNext");
			
			ScrollableMsgDlg.showMessage(Client.getMainWindow(),
																	message,
																	bundle.getString("Purge_Errors"),
																	JOptionPane.ERROR_MESSAGE);
			unlockObjects(projects);
			return false;
		}
		
		PurgeProject selectedProject = null;
		
		// With exactly one project, the dialog names it and sets its options from that project's
		// version. With several, `null` selects the general message.
		if (projects.size() == 1)
		{
			selectedProject = (PurgeProject) projects.first();
		}
		
		// get confirmation from the user
		PurgeCollabAndTrackingDialog dlg = new PurgeCollabAndTrackingDialog(selectedProject);
		// The dialog is constructed as modal, so this returns only after it is closed and `result`
		// holds the answer.
		dlg.show();

		if (dlg.result != JOptionPane.YES_OPTION)
		{
			unlockObjects(projects);
			return false;
		}
		
		try
		{
			ExtIterator purgeParams = newProjects.extIterator();
			// Order matters: `execute` reads index 0 as the project iterator, index 1 as the
			// publication option and index 2 as the working-version option.
			List executeParams = new ArrayList(2);
			executeParams.add(purgeParams);
			executeParams.add(new Boolean(dlg.removeDataOnPubRadio.isSelected()));
			executeParams.add(new Boolean(dlg.removeDataOnWorkRadio.isSelected()));
			
			// With the project grid current, `getCommand` returns the project purge command, and
			// `execute` handles this list in its project branch.
			getCommand().execute(sandbox, this, executeParams, purgeParams);
		}
		catch (ExtException e)
		{
			ErrorProcessing.report(e);
			unlockObjects(projects);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Reads the resources whose purge flag is '1', joined to their labor resource and personal
	 * data rows by person id. Type 1 rows go to `flaggedResources` and all others to the visible
	 * list, which is then sorted by name.
	 */
	private void loadResources() throws Throwable
	{
		try
		{
			DBMetaData metaData = Client.getDBInterface().getMetaData();
			String whereClause = "WHERE " + PersonTable.canPurgeRes.getFullName(metaData) + " = '1' AND " + // NORES
				PersonTable.internalId.getFullName(metaData) + " = " + // NORES
				BaseLaborResourceTable.personIdColumn.getFullName(metaData) + " AND " + // NORES				
				PersonTable.internalId.getFullName(metaData) + " = " + // NORES
				PersonalResDataTable.personIdCol.getFullName(metaData);
			
			ServletConnection connection = PersistentObject.beginRemoteSelect(
				Client.getSession(), Client.getDBInterface(), "com.selsaza.psnext.framework.PurgeResource", whereClause, false, null); // NORES
			
			PurgeResource resource = null;
			
			while ((resource = (PurgeResource)PersistentObject.getNextRemoteRecord(connection)) != null)
			{
				if (resource.getType() == 1)
				{
					flaggedResources.append(resource);
				}
				else
				{
					resources.append(resource);
				}
			}
			
			// The select is ended only when the loop finishes without an exception.
			PersistentObject.endRemoteSelect(connection);
			
			Collections.sort(resources, Util.nameComparator);
		}
		catch (Throwable t)
		{
			throw t;
		}
	}
		
	/**
	 * Locks the selected resources in a worker and checks each locked record against the listed
	 * copy. Any problem is reported and the resources are unlocked. Otherwise the user confirms,
	 * and the resource command runs `executeResourcePurge` with the lists gathered here.
	 */
	private boolean purgeResources(LinkedNodeList<PurgeResource> resources)
	{				
		if (resources.isEmpty())
		{
			return true;
		}
		
		// Internal ids of the selected resources, passed to the lock call and later to the purge
		// and the cache clean-up.
		LinkedNodeList<Long> coder = new LinkedNodeList<Long>();
		// Labor resources already in the sandbox. They are fully loaded before locking so that
		// their job class summaries can be updated after the purge.
		LinkedNodeList<LaborResource> jobClassSummaries = new LinkedNodeList<LaborResource>();
		// The subset of those resources that have calendar dependents; their skill summaries are
		// updated after the purge.
		LinkedNodeList<LaborResource> calendarsToNotify = new LinkedNodeList<LaborResource>();
		// Display ids, given to the command as its second argument.
		ArrayList idList = new ArrayList();
		
		// created a coder list for the locking code
    ExtIterator iter = resources.extIterator();
		
    for (iter.reset(); iter.hasNext();)
		{
			PurgeResource resource = (PurgeResource) iter.next();
		
			long internalId = resource.getInternalId();
			
			coder.append(new Long(internalId));
			idList.add(resource.getId());
			
			LaborResource laborResource = sandbox.getLaborResource(internalId);
			if (laborResource != null)
			{
				jobClassSummaries.add(laborResource);
				
				if (!laborResource.getCalendarDependents().isEmpty())
				{
					calendarsToNotify.add(laborResource);
				}
			}
		}
		
		if (!jobClassSummaries.isEmpty())
		{
			try
			{
				// An interrupted load is only printed and the purge goes on; the summary updates
				// then work with whatever was loaded.
				sandbox.loadLaborResources(jobClassSummaries.extIterator());
			}
			catch (LoadInterruptedException e)
			{
				e.printStackTrace();
			}
		}		
		
		boolean errorFound = false;
		String errorText = ""; // NORES
		HashMap verificationMap = null;

		// The lock call runs on a worker with the id list as its first parameter. It returns the
		// map of locked records, or null when the lock call fails or the thread was interrupted.
		WorkerThreadManager workerMgr = new WorkerThreadManager(1000, coder, null, null)
		{
			@Override
			public Object doWork(WorkerThreadManager manage)
			{
				// Get the coder list from the params
				manage.setStatusMessage(bundle.getString("Locking_selected_resources_"));
				LinkedNodeList lockList = (LinkedNodeList) getFirstParam();
				HashMap map = null;

				try
				{
					map = ResourceProcessor.lockLaborResourcesWithOption(Client.getDBInterface(),
						Client.getSession(), lockList, getSandbox(PurgePlugin.this), true);
				}
		    catch (ExtException ee)
		    {
		    	map = null;
		    	ErrorProcessing.report(ee);
		    }

		    if (Thread.interrupted())
				{
		    	return null;
				}

				return map;
			}
		};

		workerMgr.executeDefault();

		// A cancelled worker leaves `verificationMap` null, so the check loop below is skipped and
		// only the cancel message is shown.
		if (workerMgr.isCancelled())
		{
			errorFound = true;
			errorText += bundle.getString("_br_The_purge_operation_was");
		}
		else
		{
			// Retrieve the objects
			verificationMap = (HashMap)workerMgr.getResult();
			
			// A null result means the lock call failed or was interrupted; the error has already
			// been reported inside the worker.
			if (verificationMap == null)
			{
				errorFound = true;
				errorText += bundle.getString("_br_A_general_error_occurred");
			}
		}
        
		// compare the params, workers to the returned list
		iter = resources.extIterator();
		// The iterator is reset only when there is a map, and the loop condition repeats the test,
		// so nothing is checked without a map.
		if (verificationMap != null)
		{
			iter.reset();
		}
		for (; (verificationMap != null) && iter.hasNext();)
		{
			PurgeResource param = (PurgeResource) iter.next();
			// The published version is keyed by the negated internal id and the working version by
			// the plain id. For example, internal id 42 is looked up under -42 here and under 42
			// below.
			LaborResource worker = (LaborResource) verificationMap.get(new Long(-param.getInternalId()));
			String name = param.getName();
			String id = param.getId();

			
			// Without a published record the working-version check is skipped as well.
			if (worker == null)
			{
				errorFound = true;
				errorText += MessageFormat.format(bundle.getString("_br_Resource_0_ID_1_"),
					name, id);
				continue;
			}
			else
			{
				// The base resource, the resource data and the personal data are checked in that
				// order, and only the first one locked by another user is reported.
				if (!worker.getBaseResource().isLockedByCurrentUser())
				{
					errorFound = true;
					errorText += MessageFormat.format(bundle.getString("_br_Resource_0_ID_1_1"),
						name, id,
						worker.getBaseResource().getLockHoldingUserName());
				}
				else if (!worker.getResourceData().isLockedByCurrentUser())
				{
					errorFound = true;
					errorText += MessageFormat.format(bundle.getString("_br_The_published_version"),
						name, id,
						worker.getResourceData().getLockHoldingUserName());
				}
				else if (!worker.getPersonalResData().isLockedByCurrentUser())
				{
					errorFound = true;
					errorText += MessageFormat.format(bundle.getString("_br_The_calendar_of_Resource"),
						name, id,
						worker.getPersonalResData().getLockHoldingUserName());
				}

				// Checked even when a lock failed, so one resource can add both a lock message and
				// a version message.
				if (param.differsFrom(worker))
				{
					errorFound = true;
					errorText += MessageFormat.format(bundle.getString("_br_A_newer_version_of_Resource"),
						name, id);
				}
			}

			// The working version is looked up under the positive id.
			worker = (LaborResource) verificationMap.get(new Long(param.getInternalId()));
			if (worker == null)
			{
				// the published version was retrieved but not the working version
				Verify.isTrue(false, "Published version retrieved," //NORES
					+ " but not working version - purgeResources"); //NORES
			}
			else
			{
				if (!worker.getResourceData().isLockedByCurrentUser())
				{
					errorFound = true;
					errorText += MessageFormat.format(bundle.getString("_br_The_working_version_of"),
						name, id,
						worker.getResourceData().getLockHoldingUserName());
				}
			}
		}

		// if there were any errors, return
		if (errorFound)
		{
			// The general message is used only if an error was flagged without any text.
			String message = ""; // NORES

			if (errorText.length() > 0)
			{
				message += bundle.getString("The_following_errors_were");
				message += errorText;
			}
			else
			{
				message += bundle.getString("Errors_were_encountered_during");
			}
			
			message += bundle.getString("_br_br_Please_refresh_PSNext1");
			
			ScrollableMsgDlg.showMessage(Client.getMainWindow(), message,
				bundle.getString("Purge_Errors1"),
				JOptionPane.ERROR_MESSAGE);
			
			// Releases the locks taken by the worker before reporting failure.
			unlockObjects(resources);
			return false;
		}

		// confirm the operation with the user
		String message = ""; // NORES
		// With one resource the confirmation names it and gives its id; with more it uses the
		// general text.
		if (resources.size() > 1)
		{
			message = bundle.getString("Are_you_sure_you_want_to_permanently2");
		}
		else
		{
			PurgeResource resource = (PurgeResource)resources.first();
			message = MessageFormat.format(bundle.getString("Are_you_sure_you_want_to_permanently3"),
				resource.getName(), resource.getId());
		}
				
		if (MessageDialog.showConfirm(message, bundle.getString("Purging_Resources"), "dlgRemoveSelectedResources") != JOptionPane.YES_OPTION) // NORES
		{
			unlockObjects(resources);
			return false;
		}
		
		try
		{
			// Order matters: `execute` passes indices 0 to 3 to `executeResourcePurge` as
			// resources, ids, job class resources and calendar resources.
			List executeParams = new ArrayList(4);
			executeParams.add(resources);
			executeParams.add(coder);
			executeParams.add(jobClassSummaries);
			executeParams.add(calendarsToNotify);
			// Cleared first so that a value left from an earlier failure cannot make this run look
			// failed.
			resourcePurgeFailed = false;
			
			// Returns false without unlocking when `resourcePurgeFailed` is set, because
			// `executeResourcePurge` has already unlocked them.
			getCommand().execute(sandbox, this, executeParams, idList);			
			if (resourcePurgeFailed)
			{
				return false;
			}
			// Sandbox listeners are notified only after a purge that did not fail.
			sandbox.getChangeNotifier().fireChange(this, 30);
		}
		catch (ExtException e1)
		{
			ErrorProcessing.reportWithContext(e1, "Errors while purging resources."); // NORES
			return false;
		}
				
		return true;
	}
	
	/**
	 * Purges the locked resources on a worker. Afterwards it updates job class and skill
	 * summaries, drops each purged id from the sandbox caches and lifts the restriction on a
	 * cached user's person with the same id. A failed or cancelled purge unlocks the resources and
	 * returns false.
	 */
	private boolean executeResourcePurge(LinkedNodeList<PurgeResource> resources, LinkedNodeList<Long> coder,
	                                     LinkedNodeList<LaborResource> jobClassSummaries,
	                                     LinkedNodeList<LaborResource> calendarsToNotify)
	{
		boolean purgeSuccessful = false;
		
		// The worker returns a Boolean in every path: false on a thrown error or interruption,
		// otherwise true.
		WorkerThreadManager workerMgr = new WorkerThreadManager(5000, coder, null, null)
		{
			@Override
			public Object doWork(WorkerThreadManager manage)
			{
				manage.setStatusMessage(bundle.getString("Purging_resources_"));

				try 
				{
					LinkedNodeList lockList = (LinkedNodeList) getFirstParam();
					ResourceProcessor.purgeLaborResources(Client.getDBInterface(), Client.getSession(), lockList);
				}
				catch (Throwable t) 
				{
					ErrorProcessing.report(t);
					return new Boolean(false);
				}

	    	if (Thread.interrupted())
				{
	    		return new Boolean(false);
				}

				return new Boolean(true);
			}
		};

		workerMgr.executeDefault();

		if (workerMgr.isCancelled())
		{
			purgeSuccessful = false;
		}
		else
		{
			purgeSuccessful = ((Boolean) workerMgr.getResult()).booleanValue();
		}
		
		// Unlocking happens here, so the caller only reports the failure.
		if (!purgeSuccessful)
		{
			unlockObjects(resources);
			return false;
		}
		
		// update the job class summaries
		if (!jobClassSummaries.isEmpty())
		{
			// Runs only after a successful purge, so summaries never drop resources that still
			// exist.
			ResourceProcessor.updateJobClassSummaries(sandbox, jobClassSummaries, true);
			sandbox.fireJobClassificationsChanged();
		}
				
		// update skill summaries
		if (!calendarsToNotify.isEmpty())
		{
			ResourceProcessor.updateSkillSummaries(sandbox, calendarsToNotify, true);
			sandbox.fireSkillsChanged();
		}
		
		// The same ids that were locked and purged drive the cache clean-up.
		ExtIterator iter = coder.extIterator();
		
		// clean up the section that manages the stored resource-specific data 
		for (iter.reset(); iter.hasNext();)
		{
  		long purgedResourceId = ((Long) iter.next()).longValue();
  		// Both the labor resource cache and the resource cache are keyed by the resource's
  		// internal id.
  		sandbox.getLaborResourceCache().removeById(purgedResourceId);
  		sandbox.getResourceCache().removeById(purgedResourceId);
  		
  		// A user cached under the purged id keeps a `Person` object, and that person is marked as
  		// not restricted.
  		BasicUser basicUser = sandbox.getUserCache().getUser(purgedResourceId);
  		if (basicUser != null)
  		{
  			Person person = basicUser.getPerson();
  			person.setRestricted(false);  			
  		}
		}
		
		return true;
	}

	/**
	 * Reads every cost item whose purge flag is '1'. Category 0 items go to the visible list,
	 * which is then sorted by name; all others go to `otherCostItems`.
	 */
	private void loadCostItems() throws Throwable
	{
		try
		{
			DBMetaData metaData = Client.getDBInterface().getMetaData();
			String whereClause = "WHERE " + CostTable.colCanPurge.getFullName(metaData) + " = '1'"; // NORES
			
			ServletConnection connection = PersistentObject.beginRemoteSelect(
				Client.getSession(), Client.getDBInterface(), "com.selsaza.psnext.framework.PurgeCostItem", whereClause, false, null); // NORES
			
			PurgeCostItem costItem = null;
			
			while ((costItem = (PurgeCostItem)PersistentObject.getNextRemoteRecord(connection)) != null)
			{
				if (costItem.getCategory() == 0)
				{
					costItems.append(costItem);
				}
				else
				{					
					otherCostItems.append(costItem);
				}
			}
			
			PersistentObject.endRemoteSelect(connection);
			
			Collections.sort(costItems, Util.nameComparator);
		}
		catch (Throwable t)
		{
			throw t;
		}
	}
		
	/**
	 * Re-reads the selected cost items under lock and checks lock holder, total and presence for
	 * the category 0 rows. It notes matching `otherCostItems` entries and copies their locks.
	 * After confirmation it purges the ids collected in `coder` on a worker and clears the caches;
	 * any failure unlocks `lockedCostItems`.
	 */
	private boolean purgeCostItems(LinkedNodeList<PurgeCostItem> costItems)
	{		
		if (costItems.isEmpty())
		{
			return true;
		}
		
		// Starts as a copy of the selection and also receives every returned row that was not
		// reported as locked, so the unlock covers both the listed copies and those rows.
		LinkedNodeList<PurgeCostItem> lockedCostItems = (LinkedNodeList<PurgeCostItem>) costItems.clone();
		// Working copy from which each returned category 0 row is removed. An entry left over was
		// either missing from the select or came back with another category.
		LinkedNodeList<PurgeCostItem> lockedRecategorizedCostItems = (LinkedNodeList<PurgeCostItem>) costItems.clone();
		// Entries of `otherCostItems` that share an internal id with a selected item. They receive
		// lock values below and are removed from `otherCostItems` after a successful purge.
		LinkedNodeList<PurgeCostItem> cannotPurgeCostItems = new LinkedNodeList<PurgeCostItem>();
		// Only ids of returned category 0 rows are added, and only those are handed to the purge.
		LinkedNodeList<Long> coder = new LinkedNodeList<Long>();
		DBMetaData metaData = Client.getDBInterface().getMetaData();
		// Example for ids 3 and 8: `WHERE (<canPurge> = '1' ) AND ((<id> = 3) OR (<id> = 8) )`.
		// The first id has no `OR`, every later one does.
		String whereClause = "WHERE (" + CostTable.colCanPurge.getFullName(metaData) + " = '1' ) AND ("; // NORES
		
    ExtIterator iter = costItems.extIterator();

		iter.reset();
		if (iter.hasNext())
		{
			PurgeCostItem costItem = (PurgeCostItem) iter.next();
			
			whereClause += "(" + CostTable.colInternalId.getFullName(metaData) + " = " + costItem.getInternalId() + ") "; // NORES
		
			// Only the first matching entry in `otherCostItems` is recorded for each selected
			// item.
			ExtIterator iterX = otherCostItems.extIterator();
			for (iterX.reset(); iterX.hasNext();)
			{
				PurgeCostItem costItemUnused = (PurgeCostItem) iterX.next();
				if (costItemUnused.getInternalId() == costItem.getInternalId())
				{
					cannotPurgeCostItems.append(costItemUnused);
					break;
				}
			}
		}
		
		for (; iter.hasNext();)
		{
			PurgeCostItem costItem = (PurgeCostItem) iter.next();
			
			whereClause += "OR (" + CostTable.colInternalId.getFullName(metaData) + " = " + costItem.getInternalId() + ") "; // NORES
			
			ExtIterator iterX = otherCostItems.extIterator();
			for (iterX.reset(); iterX.hasNext();)
			{
				PurgeCostItem costItemUnused = (PurgeCostItem) iterX.next();
				if (costItemUnused.getInternalId() == costItem.getInternalId())
				{
					cannotPurgeCostItems.append(costItemUnused);
					break;
				}
			}
		}
				
		// The empty-list return at the top keeps this from closing an empty `AND (`.
		whereClause += ")"; // NORES
		
		String errorMessage = ""; // NORES
		
		ServletConnection connection = null;
		try
		{
			connection = PersistentObject.beginRemoteSelect(
				Client.getSession(), Client.getDBInterface(), "com.selsaza.psnext.framework.PurgeCostItem", whereClause, true, null); // NORES
			
			PurgeCostItem costItem = null;
			
			while ((costItem = (PurgeCostItem)PersistentObject.getNextRemoteRecord(connection)) != null)
			{
				// A lock error is reported only for items of category 0.
				if (!costItem.isLockedByCurrentUser() &&
				    costItem.getCategory() == 0)
				{
					// Only category 0 rows are reported as locked by others; rows of any other
					// category pass without a message.
					errorMessage += MessageFormat.format(bundle.getString("Cost_Item_0_ID_1_is"),
							costItem.getName(), costItem.getId(),
							costItem.getLockHoldingUserName());
				}
				else
				{
					// Rows of other categories land here even when someone else holds the lock;
					// the unlock later saves only rows locked by the current user.
					lockedCostItems.append(costItem);
				}
				
				if (costItem.getCategory() == 0)
				{
		  		// compare the cost item against the list
		  		iter = lockedRecategorizedCostItems.extIterator();
		  		for (iter.reset(); iter.hasNext();)
					{
		  			PurgeCostItem listCostItem = (PurgeCostItem) iter.next();
		  		
		  			// Copying the lock onto the listed item lets a later unlock act on the lock
		  			// value just read.
		  			if (listCostItem.getInternalId() == costItem.getInternalId())
						{
				    	listCostItem.setInternalLock(costItem.getInternalLock());
				    
				    	// A listed total below the database total means the item changed after
				    	// loading, and a message is added.
				    	if (listCostItem.getTotal() < costItem.getTotal())
				    	{
				    		errorMessage += MessageFormat.format(bundle.getString("Cost_Item_0_ID_1_has"),
				    				costItem.getName(), costItem.getId());
				    	}
				    
				    	lockedRecategorizedCostItems.remove(listCostItem);
				    	// The id goes to the purge list even when a lock or total error was
				    	// recorded; any error stops the purge before this list is used.
				    	coder.append(new Long(costItem.getInternalId()));
				  	  break;
						}
		  		}
				}
				else // check this cost item against the items which cannot be purged
				{
					iter = cannotPurgeCostItems.extIterator();
					for (iter.reset(); iter.hasNext();)
					{
						PurgeCostItem recategorizedCostItem = (PurgeCostItem) iter.next();
		  		
		  				if (recategorizedCostItem.getInternalId() == costItem.getInternalId())
							{
		  						// Gives the matching non-purgeable entry the current lock value;
		  						// the lock is copied and the loop stops at the first match.
		  						recategorizedCostItem.setInternalLock(costItem.getInternalLock());		  						    		
		  						break;
							}
					}
				}
			}
			
			// lastly, check to ensure that all of the locks were returned
			iter = lockedRecategorizedCostItems.extIterator();
			// Example: a selected item with id 9 that now has category 2 in the database is never
			// removed from `lockedRecategorizedCostItems`, so it is reported here and the purge
			// stops.
			for (iter.reset(); iter.hasNext();)
			{
		  	costItem = (PurgeCostItem) iter.next();
		  	
		  	errorMessage += MessageFormat.format(bundle.getString("Cost_Item_0_ID_1_is1"),
		  			costItem.getName(), costItem.getId());
			}
		}
		catch (Exception e)
		{
			errorMessage += e.getMessage();
		}
		finally
		{
			try
			{
				if (connection != null)
				{
					PersistentObject.endRemoteSelect(connection);
				}
			}
			catch (Exception e)
			{
				errorMessage += e.getMessage();
			}
		}
						
		// On any error the whole `lockedCostItems` list is unlocked and nothing is purged.
		if (errorMessage.length() > 0)
		{
			String message = errorMessage +
				bundle.getString("_br_br_Please_refresh_PSNext2");
			
			ScrollableMsgDlg.showMessage(Client.getMainWindow(),
																	message,
																	bundle.getString("Purge_Errors2"),
																	JOptionPane.ERROR_MESSAGE);
			unlockObjects(lockedCostItems);			

			return false;
		}
		
		// confirm the operation with the user
		String message = ""; // NORES
		if (costItems.size() > 1)
		{
			message = bundle.getString("Are_you_sure_you_want_to_permanently4");
		}
		else
		{
			PurgeCostItem selectedCostItem = (PurgeCostItem)costItems.first();
			message = MessageFormat.format(bundle.getString("Are_you_sure_you_want_to_permanently5"),
					selectedCostItem.getName(), selectedCostItem.getId());
		}
				
		// Declining unlocks the same list as an error does.
		if (MessageDialog.showConfirm(message, bundle.getString("Purging_Cost_Items"), "dlgRemoveSelectedCostItems") != JOptionPane.YES_OPTION) // NORES
		{
			unlockObjects(lockedCostItems);
			
			return false;
		}
		
		// The worker purges the ids in `coder` and returns Boolean false on a thrown error or
		// interruption, and true otherwise.
		WorkerThreadManager workerMgr = new WorkerThreadManager(5000, coder, null, null)
		{
			@Override
			public Object doWork(WorkerThreadManager manage)
			{
				manage.setStatusMessage(bundle.getString("Purging_cost_items_"));

				try 
				{
					LinkedNodeList lockList = (LinkedNodeList) getFirstParam();
					CostProcessor.purgeCosts(Client.getDBInterface(), Client.getSession(), lockList);
				}
				catch (Throwable t)
				{
					ErrorProcessing.report(t);
					return new Boolean(false);
				}

	    	if (Thread.interrupted())
				{
	    		return new Boolean(false);
				}

				return new Boolean(true);
			}
		};

		workerMgr.executeDefault();

		boolean purgeSuccessful = false;
		if (workerMgr.isCancelled())
		{
			purgeSuccessful = false;
		}
		else
		{
			purgeSuccessful = ((Boolean) workerMgr.getResult()).booleanValue();
		}
		
		// If the purge was successful, remove the other objects from the CostItems list
		if (purgeSuccessful)
		{
			// Drops the matching non-purgeable entries from the plugin's hidden list; the caller
			// removes the purged rows from the visible list through the model.
			this.otherCostItems.removeAll(cannotPurgeCostItems);			
			iter = coder.extIterator();
		  for (iter.reset(); iter.hasNext();)
			{
		  	long purgedCostItemId = ((Long) iter.next()).longValue();
		  	
		  	// The cost cache and the cost item cache are both keyed by the internal id.
		  	sandbox.getCostCache().removeById(purgedCostItemId);
		  	sandbox.getCostItemCache().removeById(purgedCostItemId);
			}
		  
		  return true;
		}
		
		// Either the worker manager was cancelled or there was an error
		unlockObjects(lockedCostItems);
		// Reached on a cancelled worker or a false result; the locks are released first.
		return false;
	}
	
	/**
	 * Reads every user whose purge flag is '1', joined to the user table by person id. The
	 * signed-in user's own record is excluded, so it can never be selected for a purge. The list
	 * is sorted by name.
	 */
	private void loadUsers() throws Throwable
	{
		try
		{
			DBMetaData metaData = Client.getDBInterface().getMetaData();
			String whereClause = "WHERE " + PersonTable.canPurgeUser.getFullName(metaData) + " = '1' AND " + // NORES
					  				   PersonTable.internalId.getFullName(metaData) + " = " + // NORES
					  				   UserTable.personIdColumn.getFullName(metaData) + " AND " + // NORES
					  				   PersonTable.internalId.getFullName(metaData) + " != " + // NORES
					  				   Client.getCurrentUser().getInternalId();
					  				   
			
			ServletConnection connection = PersistentObject.beginRemoteSelect(
				Client.getSession(), Client.getDBInterface(), "com.selsaza.psnext.framework.PurgeUser", whereClause, false, null); // NORES
			
			PurgeUser implicatedUser = null;
			
			while ((implicatedUser = (PurgeUser)PersistentObject.getNextRemoteRecord(connection)) != null)
			{				
				users.append(implicatedUser);
			}
			
			PersistentObject.endRemoteSelect(connection);
			Collections.sort(users, Util.nameComparator);
		}
		catch (Throwable t)
		{
			throw t;
		}
	}
	
	/**
	 * Locks the selected users on a worker and checks each locked record against the listed copy.
	 * Any problem is reported and the users are unlocked. Otherwise, after confirmation, the users
	 * are purged directly and each affected person loses their user role and rights in the
	 * sandbox.
	 */
	private boolean purgeUsers(LinkedNodeList<PurgeUser> users)
	{				
		if (users.isEmpty())
		{
			return true;
		}
		
		LinkedNodeList<Long> coder = new LinkedNodeList<Long>();
		
		// created a coder list for the locking code
    ExtIterator iter = users.extIterator();
		
    for (iter.reset(); iter.hasNext();)
		{
			PurgeUser user = (PurgeUser) iter.next();
		
			long internalId = user.getInternalId();
			
			coder.append(new Long(internalId));
		}
		
		boolean errorFound = false;
		String errorText = ""; // NORES
		HashMap verificationMap = null;

		// Same worker pattern as for resources: the lock call returns a map, or null after a
		// failure or interruption.
		WorkerThreadManager workerMgr = new WorkerThreadManager(1000, coder, null, null)
		{
			@Override
			public Object doWork(WorkerThreadManager manage)
			{
				// Get the coder list from the params
				manage.setStatusMessage(bundle.getString("Locking_selected_users_"));
				LinkedNodeList lockList = (LinkedNodeList) getFirstParam();
				HashMap map = null;

				try
				{
					map = UserProcessor.lockUsers(Client.getDBInterface(), Client.getSession(), lockList, getSandbox(PurgePlugin.this));
				}
		    catch (ExtException ee)
		    {
		    	map = null;
		    	ErrorProcessing.report(ee);
		    }

		    if (Thread.interrupted())
				{
		    	return null;
				}

				return map;
			}
		};

		workerMgr.executeDefault();

		// A cancelled worker leaves the map null and skips the check loop.
		if (workerMgr.isCancelled())
		{
			errorFound = true;
			errorText += bundle.getString("_br_The_purge_operation_was1");
		}
		else
		{
			// Retrieve the objects
			verificationMap = (HashMap)workerMgr.getResult();
			
			if (verificationMap == null)
			{
				errorFound = true;
				errorText += bundle.getString("_br_A_general_error_occurred1");
			}
		}
        
		// compare the params, workers to the returned list
		iter = users.extIterator();
		if (verificationMap != null)
		{
			iter.reset();
		}
		for (; (verificationMap != null) && iter.hasNext();)
		{
			PurgeUser param = (PurgeUser) iter.next();
			// Users are keyed by their plain internal id; there is no published version to check.
			User worker = (User) verificationMap.get(new Long(param.getInternalId()));
			String name = param.getName();
			String id = param.getId();
			
			// A missing record is reported, and the checks below are skipped for that user.
			if (worker == null)
			{
				errorFound = true;
				errorText += MessageFormat.format(bundle.getString("_br_User_0_ID_1_is"),
					name, id);
			}
			else
			{
				// The person is checked before the base user, and only the first one locked by
				// someone else is reported.
				if (!worker.getPerson().isLockedByCurrentUser())
				{
					errorFound = true;
					errorText += MessageFormat.format(bundle.getString("_br_User_0_ID_1_is1"),
						name, id,
						worker.getPerson().getLockHoldingUserName());
				}
				else if (!worker.getBaseUser().isLockedByCurrentUser())
				{
					errorFound = true;
					errorText += MessageFormat.format(bundle.getString("_br_User_0_ID_1_is2"),
							name, id,
							worker.getBaseUser().getLockHoldingUserName());
				}

				// Checked even after a lock failure, so one user can add two messages.
				if (param.differsFrom(worker))
				{
					errorFound = true;
					errorText += MessageFormat.format(bundle.getString("_br_A_newer_version_of_User"),
						name, id);
				}
			}
		}

		// if there were any errors, return
		if (errorFound)
		{
			String message = ""; // NORES

			if (errorText.length() > 0)
			{
				message += bundle.getString("The_following_errors_were1");
				message += errorText;
			}
			else
			{
				message += bundle.getString("Errors_were_encountered_during1");
			}
			
			message += bundle.getString("_br_br_Please_refresh_PSNext3");
			
			ScrollableMsgDlg.showMessage(Client.getMainWindow(), message,
				bundle.getString("Purge_Errors3"),
				JOptionPane.ERROR_MESSAGE);
			
			// Releases the user locks taken by the worker.
			unlockObjects(users);
			return false;
		}

		// confirm the operation with the user
		String message = ""; // NORES
		// With one user the confirmation names them and gives their id; with more it uses the
		// general text.
		if (users.size() > 1)
		{
			message = bundle.getString("Are_you_sure_you_want_to_permanently6");
		}
		else
		{
			PurgeUser user = (PurgeUser)users.first();
			message = MessageFormat.format(bundle.getString("Are_you_sure_you_want_to_permanently7"),
					user.getName(), user.getId());
		}
				
		if (MessageDialog.showConfirm(message, bundle.getString("Purging_Users"), "dlgPurgingUsers") != JOptionPane.YES_OPTION) // NORES
		{
			unlockObjects(users);
			
			return false;
		}
		
		// Rebuilds the same ids as `coder`; this list drives both the purge and the cache
		// clean-up.
		iter = users.extIterator();
		LinkedNodeList<Long> purgedIds = new LinkedNodeList<Long>();
		
    for (iter.reset(); iter.hasNext();)
		{
			PurgeUser user = (PurgeUser) iter.next();
		
			long internalId = user.getInternalId();
			
			purgedIds.append(new Long(internalId));
		}
		
		try 
		{
			// Runs directly on the calling thread, not through a worker or a client command.
			UserProcessor.purgeUsers(Client.getDBInterface(), Client.getSession(), purgedIds);
		}
		catch (ExtException e1) 
		{
			ErrorProcessing.report(e1);
			// A failed purge releases the locks; on success they are not released here.
			unlockObjects(users);
			return false;
		}
		
		iter = purgedIds.extIterator();
		
		// clean up the section that manages the stored user-specific data 
		for (iter.reset(); iter.hasNext();)
		{
  		long purgedUserId = ((Long) iter.next()).longValue();
  		// Drops the user from the cache. If the sandbox still has the person, that person is set
  		// to the non-user role with all rights removed.
  		sandbox.getUserCache().removeById(purgedUserId);
  		Person person = sandbox.getPerson(purgedUserId);
  		if (person != null)
  		{
  			person.setUserRole(UserRoleObject.nonUserRole);
  		  person.getRights().removeRights(Rights.allRightsSet);
  		}
		}
        		
		return true;
	}
	
	/**
	 * Only `setPending` and `updateActions` change the returned flag.
	 */
	@Override
	public boolean isPending() 
	{
	  return modified;
	}
	@Override
	public void setPending(boolean modify)
	{
	  modified = modify;
	}

	/**
	 * Builds the UI on the first call only, then fills the shared bars with the delete action. It
	 * also registers the plugin with the project grid and starts the action list. `updateActions`
	 * undoes both, so every activation should be followed by one deactivation.
	 */
	@Override
	public void buildMenus()
	{
		if (! initialized)
		{
			buildUI();
			initialized = true;
		}

		setupComponent.installControls(toolBar, menuBar, false);

		toolBar.addSeparator();
		// The separator keeps the delete action apart from the setup component's standard tools.
		toolBar.addAction(deleteAction);
		
		setupComponent.addExtraTools(toolBar);

		// The second component of the shared menu bar must be an `ExtJMenu`; the delete item is
		// added there.
		ExtJMenu deleteMenu = (ExtJMenu)menuBar.getComponent(1);
		deleteMenu.setEnabled(true);
		deleteMenu.addActionItem(deleteAction);

		setupComponent.showBars(toolBar, menuBar);
		onEdited(false);
		exitEditMode();
		repaint();
		
    // add ourself as a listener to the add project access grid
		this.projectGrid.addListener((AddProjAccessGridListener) this);
		
		// Starting the listening here and stopping it in `updateActions` limits action updates to
		// the time the plugin is active.
		this.getActionList().startListening();
	}
	
	@Override
	public boolean updateActions()
	{
		// Ask if its modified and if its saveable
		if (setupComponent.isEditMode() && !setupComponent.promptSaveChanges())
		{
			// Stays on the plugin when the setup component is in edit mode and its save prompt
			// returns false.
			return false;
		}
		
		// Unhooks what `buildMenus` registered, so a deactivated plugin neither reloads projects
		// nor updates actions.
		this.projectGrid.removeListener(this);
		this.getActionList().stopListening();
				
		// Ok to leave
		modified = false;
		// Clears the pending flag before leaving.
		return true;
	}

	/**
	 * Leaving the plugin has the same side effects as `updateActions`.
	 */
	@Override
	public boolean canDeactivate()
	{
		return updateActions();
	}
	
	
	/**
	 * The plugin itself is the panel that is displayed.
	 */
	@Override
	public Component getPanel()
	{
		return this;
	}
	
	/**
	 * implement the user interface part of remove
	 */
	@Override
	public void onRemove() throws Throwable
	{
	}
			
	//the save functionality of the plugin
	@Override
	public void onApply() throws Throwable
	{
	}
	//the following 2 methods are for changing titles
	@Override
	public String getTitleFor(PersistentObject o)
	{
		// The title is chosen by the object's runtime type. Any other object gets the generic
		// title from `getTitle`.
		if (o instanceof PurgeProject)
		{
			PurgeProject project = (PurgeProject)o;
			return MessageFormat.format(bundle.getString("Project_0_"),
					project.getName());
		}
		else if (o instanceof PurgeResource)
		{
			PurgeResource resource = (PurgeResource)o;
			return MessageFormat.format(bundle.getString("Resource_0_"),
																	resource.getName());
		}
		else if (o instanceof PurgeUser)
		{
			PurgeUser user = (PurgeUser)o;
			return MessageFormat.format(bundle.getString("User_0_"),
					user.getName());
		}
		else if (o instanceof PurgeCostItem)
		{
			PurgeCostItem costItem = (PurgeCostItem)o;
			return MessageFormat.format(bundle.getString("Cost_Item_0_"),
					costItem.getName());
		}
		
		return getTitle();
	}
	
	@Override
	public String getTitle()
	{
		return bundle.getString("an_item_which_could_be_purged");
	}
	
	/**
	 * Always true, so `exitEditMode` always allows editing in the setup component.
	 */
	public boolean allowsPurge()
	{
		return true;
	}
	
	
	
	/**
	 * set the plugin to exit the edit mode, which means that
	 * the plugin has to switch to read-only mode
	 */
	@Override
	public void exitEditMode() 
	{
		// Invalidates the tool bar so it is laid out again, shows the read-only message, and sets
		// whether editing is allowed from `allowsPurge`.
		toolBar.invalidate();
		SetupComponent.showReadOnlyMessage(toString());
		setupComponent.setAllowEdit(allowsPurge());
	}

	/**
	 * Called to enter the edit mode by the implementation,
	 * It has to switch into an edit mode
	 */
	@Override
	public void enterEditMode()
	{
		toolBar.invalidate();
		// Shows the edit-mode message under the plugin's display name.
		SetupComponent.showEditModeMessage(toString());
	}

	/**
	* Called to notify of the edit status.  The isChanged flag
	* indicates that the isChanged flag should be shown
	*/
	@Override
	public void onEdited(boolean isChanged)
	{
		// not used
	}
	
	/**
	 * Always false, so the setup component never sees unsaved changes from this plugin.
	 */
	@Override
	public boolean hasChanges()
	{
		return false;
	}

	@Override
	public void onFinish() throws Throwable
	{
		// Sets the busy flag that `isReadOnly` returns.
		setChanged(true);
	}
	
	/**
	 * Releases locks on a list of one type, chosen from the first element. Resources and users are
	 * unlocked by internal id on a worker. Any other purge objects, such as projects and cost
	 * items, are saved with a cleared lock. A null or empty list does nothing.
	 */
	private void unlockObjects(LinkedNodeList objects)
	{
		if (objects == null || objects.isEmpty())
		{
			return;
		}		
		ExtIterator iter = objects.extIterator();
		// All elements are assumed to be of the first element's type; a mixed list would fail the
		// casts inside the workers.
		PurgeObject object = (PurgeObject) objects.first();
		
		if (object instanceof PurgeResource)
		{
			// The iterator built above is the worker's first parameter and is reset before use. An
			// error stops the loop at that resource, and the remaining ones stay locked.
			WorkerThreadManager workerMgr = new WorkerThreadManager(1000, iter, null, null)
			{
				@Override
				public Object doWork(WorkerThreadManager manage)
				{
					manage.setStatusMessage(bundle.getString("Unlocking_selected_resources_"));
					Boolean result = new Boolean(true);

					try 
					{
						PurgeResource resource = null;
						
						ExtIterator iter = (ExtIterator)getFirstParam();
						for (iter.reset(); iter.hasNext(); )
						{
							resource = (PurgeResource)iter.next();
							ResourceProcessor.unlockLaborResource(Client.getDBInterface(), Client.getSession(), resource.getInternalId());
						}
					}
					catch (ExtException e) 
					{
						result = new Boolean(false);
						ErrorProcessing.report(e);
					}

	    		// An interruption turns the result into false. The result is not read afterwards,
	    		// so failures show only through `ErrorProcessing.report`.
	    		if (Thread.interrupted())
					{
	    			result = new Boolean(false);
					}
	    		
	    		return result;
				}
			};
			
			workerMgr.executeDefault();
		}
		else if (object instanceof PurgeUser)
		{
			// Unlike the resource worker, this loop uses the iterator without resetting it; it is
			// new and has not been read yet.
			WorkerThreadManager workerMgr = new WorkerThreadManager(1000, iter, null, null)
			{
				@Override
				public Object doWork(WorkerThreadManager manage)
				{
					manage.setStatusMessage(bundle.getString("Unlocking_selected_users_"));
					Boolean result = new Boolean(true);

					try 
					{
						PurgeUser user = null;
						
						for (ExtIterator iter = (ExtIterator)getFirstParam(); iter.hasNext(); )
						{
							user = (PurgeUser)iter.next();
							UserProcessor.unlockUser(Client.getDBInterface(), Client.getSession(), user.getInternalId());
						}
					}
					catch (ExtException e) 
					{
						result = new Boolean(false);
						ErrorProcessing.report(e);
					}

	    		if (Thread.interrupted())
					{
	    			result = new Boolean(false);
					}
	    		
	    		return result;
				}
			};
			
			workerMgr.executeDefault();
		}
		else
		{
			// Projects and cost items take this path. They rely on lock values copied onto the
			// listed objects when the rows were read back.
			for(; iter.hasNext();)
			{
				object = (PurgeObject)iter.next();
				// Only objects the current user still holds are written. An object that is not
				// locked is left unchanged.
				if (object.isLockedByCurrentUser())
				{
					object.setInternalLock(0L);
					POSaver saver = new POSaver(object);
					// The state is set after the saver is created but before `save`, so the save
					// uses that state.
					object.setDBstate(3);
					saver.save();
					// the update wrote the next version to the row: the listed object keeps in step
					if (saver.isSucceeded())
						object.setInternalVersion(object.getInternalVersion() + 1);
				}
			}
		}
	}
	
	@Override
	public void onDiscard() throws Throwable
	{
		// Not used
	}

	/**
	 * Returns the busy flag, which `buildUI` and `onFinish` both set to true through `setChanged`.
	 */
	@Override
	public boolean isReadOnly()
	{		
		return busy;
	}
	
	@Override
	public void setChanged(boolean changed)
	{	
		busy = changed;
	}
	
	/**
	 * Clears all six lists and reloads them in the order projects, resources, cost items, users.
	 * The models are invalidated and the current grid repainted, all under a wait cursor. The
	 * models are used without checks, so `buildMenus` must have built the UI first.
	 */
	@Override
	public void refresh()
	{
		try
		{
			CursorMgr.pushWaitCursor();
			
  		//clear the previous content
  		projects.clear();
  		// `resources`, `flaggedResources`, `costItems`, `otherCostItems` and `users` only receive
  		// appended rows during loading, so this clearing is what prevents duplicates.
  		resources.clear();
  		flaggedResources.clear();
  		costItems.clear();
  		otherCostItems.clear();
  		users.clear();

  		// All four loads share one try, so a failure in one of them skips the loads after it. The
  		// lists loaded before the failure are still shown.
  		try
  		{
  			//load all objects first
  			loadProjects();
  			loadResources();
  			loadCostItems();
  			loadUsers();
  		}
  		catch (Throwable e)
  		{
  			ErrorProcessing.reportWithContext(e, "Some objects which are eligible for purging may have failed to load."); //NORES
  		}

			// Models are invalidated even after a load failure, so the grids show what was loaded.
			projectModel.invalidate();
			resourceModel.invalidate();
			costItemModel.invalidate();			
			userModel.invalidate();
			getCurrentGrid().repaint();
		}
		finally
		{
			// The cursor is popped in `finally`, so even a failure in the models leaves no wait
			// cursor behind.
			CursorMgr.popCursor();
		}
	}
	
	/**
	 * Called back by the client command with the list built in `purgeProjects` or
	 * `purgeResources`. The branch is picked from `getCommand`, which depends on the current grid,
	 * so the list must have been built for that same tab.
	 */
	@Override
	public Object execute(Sandbox sandbox, Object input) throws ExtException
	{	
		List list = (List)input;
		
		if (getCommand().getCommandId() == ClientCommands.PURGE_PROJECT)
		{
			// Index 0 is the iterator of `ProjectOpenSave` wrappers; indices 1 and 2 are the two
			// dialog options.
			ProjectProcessor.purgeProjects(Util.getClientApp().getCurrentSession(), (ExtIterator)list.get(0),
				(((Boolean)list.get(1)).booleanValue()),
				(((Boolean)list.get(2)).booleanValue()));
		}
		else
		{
			// Stores the inverted outcome so that `purgeResources` can read it after the command
			// returns.
			resourcePurgeFailed = !executeResourcePurge((LinkedNodeList) list.get(0), (LinkedNodeList) list.get(1), 
			  (LinkedNodeList) list.get(2), (LinkedNodeList) list.get(3));
		}
		// Always returns null; results travel only through `resourcePurgeFailed`.
		return null;
	}
	
	@Override
	public ClientCommand getCommand()
	{
		// Any grid other than the project grid yields the resource command; only the project and
		// resource purges ask for a command.
		if (this.currentGrid == projectGrid)
		{
			return ClientCommands.getCommand(ClientCommands.PURGE_PROJECT);
		}
		else
		{
			return ClientCommands.getCommand(ClientCommands.PURGE_RESOURCE);
		}
	}
	
	/**
	 * Reloads only the project list when project access changes; the other tabs keep their rows.
	 */
	@Override
	public void onAccessAdded()
	{
		try
		{
			CursorMgr.pushWaitCursor();
			
  		//clear the previous content
  		projects.clear();
  		
  		// A load failure is reported, and the grid still repaints with whatever is in the list.
  		try
  		{
  			//load all objects first
  			loadProjects();
  		}
  		catch (Throwable e)
  		{
  			ErrorProcessing.reportWithContext(e, "Some objects which are eligible for purging may have failed to load."); //NORES
  		}

			projectModel.invalidate();
			getCurrentGrid().repaint();
		}
		finally
		{
			CursorMgr.popCursor();
		}
		
		return;
	}
	
	/**
	 * Modal Yes/No confirmation for a project purge. It shows two option groups, and
	 * `purgeProjects` reads the chosen options from the first button of each group.
	 */
	class PurgeCollabAndTrackingDialog extends ExtJDialog implements ActionListener
	{
    public JPanel mainPanel = new JPanel();
    public JLabel messageLabel = new JLabel();
    public ExtJTitledPanel collabPanel = new ExtJTitledPanel();
    public ExtJRadioButton removeDataOnPubRadio = new ExtJRadioButton(bundle, "RemoveDataOnPub");
    public ExtJRadioButton removeDataOnAllRadio = new ExtJRadioButton(bundle, "RemoveDataOnAllPurge");
    public ButtonGroup collabGroup = new ButtonGroup();    
		public ExtJTitledPanel resourcePanel = new ExtJTitledPanel();
    public ExtJRadioButton removeDataOnWorkRadio = new ExtJRadioButton(bundle, "RemoveDataOnWorkPurge");
    public JRadioButton removeDataOnAllResRadio = new ExtJRadioButton(bundle, "RemoveDataOnAllPurge");
    public ButtonGroup resourceGroup = new ButtonGroup();
    private JPanel buttonPanel = new JPanel();
    public ExtJButton yesButton = new ExtJButton(bundle, "Yes");
    public ExtJButton noButton = new ExtJButton(bundle, "No");
        
		/**
		 * Set only by the Yes and No buttons; `purgeProjects` accepts only
		 * `JOptionPane.YES_OPTION`.
		 */
		public int result;

		/**
		 * A null project means several projects are selected. A given project sets the message and
		 * decides which option groups are enabled.
		 */
		public PurgeCollabAndTrackingDialog(PurgeProject project)
		{
			// The `true` argument makes the dialog modal, so `show` blocks the caller.
			super(Util.getActiveFrame(), PurgePlugin.bundle, "Purging_Projects", true);
			setPersistBounds(false);
			setName("dlgRemoveSelectedProjs");

			// create the data which is common to all cases
			String message = "";
			if (project != null)
			{
				// Single project
				message = MessageFormat.format(bundle.getString("Are_you_sure_you_want_to_permanently1"),
						project.getName(), project.getCode(),
						Project.versionName(project.getStatus()));
			}
			else
			{
				// Multiple projects
				message = bundle.getString("Are_you_sure_you_want_to_permanently");
			}
			// Wrapping the text in `<html>` lets the label render and wrap markup from the bundle
			// text.
			message = "<html>" + message + "</html>";
			this.messageLabel.setText(message);

			// Setup the collab panel with the radio buttons
			this.collabPanel.setTitleFromBundle(bundle, "Collaboration_and_Tracking");
			this.collabPanel.setLayout(new GridLayout(2, 1, 0, 6));
			this.collabPanel.add(removeDataOnPubRadio);
			this.collabPanel.add(removeDataOnAllRadio);			
			this.collabGroup.add(removeDataOnPubRadio);
			this.collabGroup.add(removeDataOnAllRadio);
			boolean collabVisible;
			// With several projects the publication option is enabled and selected. With one
			// project it is enabled and selected only for a version of 0; otherwise both buttons
			// are disabled and the other option is selected.
			if (project == null)
			{
				// always enabled when multiple projects are involved
				collabVisible = true;
			}
			else
			{
				collabVisible = (project.getStatus() == 0);
			}
			// Example: a single project with version 1 gives `collabVisible` false, so the
			// publication option is off and disabled, and `purgeProjects` passes false at index 1.
			this.removeDataOnPubRadio.setSelected(collabVisible);
			this.removeDataOnAllRadio.setSelected(!collabVisible);
			this.removeDataOnPubRadio.setEnabled(collabVisible);
			this.removeDataOnAllRadio.setEnabled(collabVisible);

			// Setup the resource data panel with the radio buttons
			this.resourcePanel.setTitleFromBundle(bundle, "Resource_Request_data");
			this.resourcePanel.setLayout(new GridLayout(2, 1, 0, 6));
			this.resourcePanel.add(removeDataOnWorkRadio);
			this.resourcePanel.add(removeDataOnAllResRadio);			
			this.resourceGroup.add(removeDataOnWorkRadio);
			this.resourceGroup.add(removeDataOnAllResRadio);
			// The resource request group follows the same rule with version 1. Example: a single
			// project with version 0 gets the working option off and disabled, so index 2 becomes
			// false.
			boolean resourceVisible = (project == null) || (project.getStatus() == 1);
			this.removeDataOnWorkRadio.setSelected(resourceVisible);
			this.removeDataOnAllResRadio.setSelected(!resourceVisible);
			this.removeDataOnWorkRadio.setEnabled(resourceVisible);
			this.removeDataOnAllResRadio.setEnabled(resourceVisible);
			
			// OK, now lets lay everything out...
			getContentPane().setLayout(new BorderLayout());
			// Rows 0 to 3 of the grid bag hold the message, the two option panels and the buttons.
			// The button row has weight 1 on both axes and sits at the bottom right.
			getContentPane().add(this.mainPanel, BorderLayout.CENTER);			
			this.mainPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));			
			this.mainPanel.setLayout(new ExtGridBagLayout());
			this.buttonPanel.setLayout(new GridLayout(1, 2, 12, 0));
			this.buttonPanel.add(this.yesButton);
			this.buttonPanel.add(this.noButton);
			this.mainPanel.add(this.messageLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
			this.mainPanel.add(this.collabPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 18, 0, 6), 0, 0));
			this.mainPanel.add(this.resourcePanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 18, 0, 6), 0, 0));
			this.mainPanel.add(this.buttonPanel, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
			// Both buttons share this dialog as listener, and `actionPerformed` tells them apart
			// by the event source.
			this.yesButton.addActionListener(this);
			this.noButton.addActionListener(this);

			// pack yourself
			pack();
		}

		/**
		 * Yes and No both store their answer before disposing the dialog, which ends the modal
		 * `show`.
		 */
		@Override
		public void actionPerformed(ActionEvent event)
		{
			if (event.getSource() == yesButton)
			{
				result = JOptionPane.YES_OPTION;
				dispose();
			}
			else if (event.getSource() == noButton)
			{
				result = JOptionPane.NO_OPTION;
				dispose();
			}
		}
	}
	
	/**
	 * class Column model for resources grid
	 */
	static public class PurgeResourcesColumnModel extends GridColumnModelAdapter implements FieldGridColumnModel
	{
		/**
		 * Column 0 shows the name and column 1 the id, with labels from the field keys set in the
		 * constructor.
		 */
		public PurgeResource.NameField nameField;
		public PurgeResource.IdField idField;
		/**
		 *constructor
		 */
		public PurgeResourcesColumnModel(Sandbox s)
		{
			nameField = new PurgeResource.NameField(s);
			nameField.setLabel("fldPurge.tabResources.Name"); // NORES
			idField = new PurgeResource.IdField(s);
			idField.setLabel("fldPurge.tabResources.ID"); // NORES
		}

		/**
		 * Only indexes 0 and 1 map to fields; any other index returns null, which matches the
		 * count of 2.
		 */
		@Override
		public Field getField(int col)
		{
			if (col == 0)
			{
				return nameField;
			}
			else if (col == 1)
			{
				return idField;
			}
			else
			{
				return null;
			}
		}

		@Override
		public Field getFieldForProvider(int col, FieldDataProvider p)
		{
			return getField(col);
		}

		/**
		 * Fixed at two columns: name and id.
		 */
		@Override
		public int getFieldCount()
		{
			return 2;
		}

		@Override
		public int getAlignment(int col)
		{
			return -1;
		}
		
		@Override
		public boolean isColumnVisible(int col)
		{
			return false;
		}

		@Override
		public void moveColumn(int from, int to)
		{
			// we don't really care
		}

		/**
		 * Every column has the same width of 100.
		 */
		@Override
		public int getColumnWidth(int col)
		{
			return 100;
		}

		@Override
		public boolean isWrapRow(int row)
		{
			return false;
		}

		@Override
		public boolean isWrapColumn(int col)
		{
			return false;
		}

		@Override
		public boolean isShowHorizontalGridLines()
		{
			return true;
		}
	 
		@Override
		public boolean isShowVerticalGridLines()
		{
			return true;
		}
	}	
	
	/**
	 * Cost item variant of the two-column model: name in column 0 and id in column 1, each
	 * labelled from a fixed key.
	 */
	static public class PurgeCostItemsColumnModel extends GridColumnModelAdapter implements FieldGridColumnModel
	{
		public PurgeCostItem.NameField nameField;
		public PurgeCostItem.IdField idField;
		/**
		 *constructor
		 */
		public PurgeCostItemsColumnModel(Sandbox s)
		{
			nameField = new PurgeCostItem.NameField(s);
			nameField.setLabel("fldPurge.tabCostItems.Name"); // NORES
			idField = new PurgeCostItem.IdField(s);
			idField.setLabel("fldPurge.tabCostItems.ID"); // NORES
		}

		/**
		 * Indexes other than 0 and 1 return null.
		 */
		@Override
		public Field getField(int col)
		{
			if (col == 0)
			{
				return nameField;
			}
			else if (col == 1)
			{
				return idField;
			}
			else
			{
				return null;
			}
		}

		@Override
		public Field getFieldForProvider(int col, FieldDataProvider p)
		{
			return getField(col);
		}

		@Override
		public int getFieldCount()
		{
			return 2;
		}

		@Override
		public int getAlignment(int col)
		{
			return -1;
		}
		
		@Override
		public boolean isColumnVisible(int col)
		{
			return false;
		}

		@Override
		public void moveColumn(int from, int to)
		{
			// we don't really care
		}

		@Override
		public int getColumnWidth(int col)
		{
			return 100;
		}

		@Override
		public boolean isWrapRow(int row)
		{
			return false;
		}

		@Override
		public boolean isWrapColumn(int col)
		{
			return false;
		}

		@Override
		public boolean isShowHorizontalGridLines()
		{
			return true;
		}
	 
		@Override
		public boolean isShowVerticalGridLines()
		{
			return true;
		}
	}
	
	/**
	 * class Column model for user grid
	 */
	static public class PurgeUsersColumnModel extends GridColumnModelAdapter implements FieldGridColumnModel
	{
		/**
		 * User variant of the same two-column layout, with the name first and the id second.
		 */
		public PurgeUser.NameField nameField;
		public PurgeUser.IdField idField;
		/**
		 *constructor
		 */
		public PurgeUsersColumnModel(Sandbox s)
		{
			nameField = new PurgeUser.NameField(s);
			nameField.setLabel("fldPurge.tabUsers.Name"); // NORES
			idField = new PurgeUser.IdField(s);
			idField.setLabel("fldPurge.tabUsers.ID"); // NORES
		}

		/**
		 * Indexes other than 0 and 1 return null.
		 */
		@Override
		public Field getField(int col)
		{
			if (col == 0)
			{
				return nameField;
			}
			else if (col == 1)
			{
				return idField;
			}
			else
			{
				return null;
			}
		}

		@Override
		public Field getFieldForProvider(int col, FieldDataProvider p)
		{
			return getField(col);
		}

		@Override
		public int getFieldCount()
		{
			return 2;
		}

		@Override
		public int getAlignment(int col)
		{
			return -1;
		}
		
		@Override
		public boolean isColumnVisible(int col)
		{
			return false;
		}

		@Override
		public void moveColumn(int from, int to)
		{
			// we don't really care
		}

		@Override
		public int getColumnWidth(int col)
		{
			return 100;
		}

		@Override
		public boolean isWrapRow(int row)
		{
			return false;
		}

		@Override
		public boolean isWrapColumn(int col)
		{
			return false;
		}

		@Override
		public boolean isShowHorizontalGridLines()
		{
			return true;
		}
	 
		@Override
		public boolean isShowVerticalGridLines()
		{
			return true;
		}
	}	
	
	/**
	 * GridDataModel for the purge grids
	 */
	static public class PurgeGridDataModel extends IndexerFieldGridDataModel implements PurgeObjectContainer
	{
		/**
		 * The plugin's own list, not a copy. Loads, clears and sorts on that field show in this
		 * grid after `invalidate`.
		 */
		private LinkedNodeList items;
		
		/**
		 * Constructor
		 * 
		 * @param s -
		 *          Current sandbox
		 * @param colModel
		 *          the table model
		 */
		public PurgeGridDataModel(Sandbox s, FieldGridColumnModel colModel, LinkedNodeList theItems)
		{
			super(s, colModel);
			// The model keeps the list reference it receives, so the plugin must clear and refill
			// its lists in place and never replace them.
			items = theItems;			
		}

		/**
		 * @return an iterator on the row source
		 */
		@Override
		public ExtIterator getRowIterator()
		{
			// Rows and the backing data both come from a new iterator over the same list.
			return items.extIterator();
		}
		
		@Override
		public ExtIterator getBackingIterator()
		{
			return items.extIterator();
		}
				
		/**
		 * Removes the purged objects from the backing list, and so from the plugin's field, then
		 * invalidates the grid.
		 */
		@Override
		public void purge(LinkedNodeList purgedObjects)
		{
			// Objects not in the list are ignored, so a list of another type changes nothing.
			items.removeAll(purgedObjects);
			invalidate();
		}
		
		@Override
		public int getNumRows()
		{
			// Reports one row fewer than the superclass count.
			return super.getNumRows() - 1;
		}
	}
	
	/**
	 * Static accessor used where `PurgePlugin.this` is not directly available, as in the anonymous
	 * workers and the sort comparator.
	 */
	static public Sandbox getSandbox(PurgePlugin plugin)
	{
		return plugin.sandbox;
	}
	
	/**
	 * Lets `DeleteAction` reach the setup component while the plugin is still being constructed.
	 */
	static public SetupComponent getSetupComponent(PurgePlugin plugin)
	{
		return plugin.setupComponent;
	}

	/**
	 * Runs the whole project lock, confirm and purge sequence and returns its outcome; true means
	 * the rows can be removed from the grid.
	 */
	static public boolean canPurgeProjects(PurgePlugin plugin, LinkedNodeList projects)
	{		
		return plugin.purgeProjects(projects);
	}
	
	/**
	 * Runs the whole resource purge sequence, including the command callback, and returns its
	 * outcome.
	 */
	static public boolean canPurgeResources(PurgePlugin plugin, LinkedNodeList resources)
	{		
		return plugin.purgeResources(resources);
	}
	
	/**
	 * Runs the whole cost item purge sequence and returns its outcome.
	 */
	static public boolean canPurgeCostItems(PurgePlugin plugin, LinkedNodeList costItems)
	{		
		return plugin.purgeCostItems(costItems);
	}
	
	/**
	 * Runs the whole user purge sequence and returns its outcome.
	 */
	static public boolean canPurgeUsers(PurgePlugin plugin, LinkedNodeList users)
	{		
		return plugin.purgeUsers(users);
	}

	/**
	 * Client command for the project purge. `getCommand` returns it while the project tab is
	 * current.
	 */
	static public class PurgeProjectCommand extends ClientCommand
	{
		@Override
		public Long getCommandId()
		{
			return ClientCommands.PURGE_PROJECT;
		}
		
		@Override
		public String getCommandName()
		{
			return PurgePlugin.bundle.getString("Purge_Project");
		}
		
		@Override
		public void initialize(Sandbox s)
		{
			// Declares one reference field at index 0, with its name taken from the plugin's
			// bundle.
			addField(new CommandReferenceField(s, 0, bundle, "ProjectRefFieldName"));
		}
		
		@Override
		public int getFieldDataProviderId()
		{
			return 1;
		}
	}
	
	/**
	 * Client command for the resource purge. `getCommand` returns it for every tab except the
	 * project tab.
	 */
	static public class PurgeResourceCommand extends ClientCommand
	{
		@Override
		public Long getCommandId()
		{
			return ClientCommands.PURGE_RESOURCE;
		}
		
		@Override
		public String getCommandName()
		{
			return PurgePlugin.bundle.getString("Purge_Resource");
		}
		
		@Override
		public void initialize(Sandbox s)
		{
			// Declares one reference field at index 0, with its name taken from the plugin's
			// bundle.
			addField(new CommandReferenceField(s, 0, bundle, "ResourceRefFieldName"));
		}
		
		@Override
		public int getFieldDataProviderId()
		{
			return 6;
		}
	}
}

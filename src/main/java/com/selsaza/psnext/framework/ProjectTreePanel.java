/*
 * Shows a project tree grid above a panel of filter controls, and keeps both in step with the
 * active PrefItem of a preference manager. The constructor loads the active item into the grid's
 * column, sort, grouping and row models. Edits to the check box, the two combos and the filter
 * control are written to the active item and also applied straight to the row model, keeping the
 * tree's expansion and selection. Messages 186, 187 and 109 reload everything from the active
 * item, and the updating flag mutes the control listeners meanwhile. PrefList and PrefItem hold
 * and serialize the settings, and PrefPlugin edits a clone in the options dialog and copies it
 * back.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.docking.PortUtilities;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.projectplanner.OpenSaveGrid;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectAccess;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.DefaultFieldSortListProvider;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelEditPanel;
import com.selsaza.psnext.spreadsheet.FieldSortListProvider;
import com.selsaza.psnext.spreadsheet.FiltersAndSortingOptionsPanel;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDisplayOptions;
import com.selsaza.psnext.spreadsheet.GridOutlineModel;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.ActiveItemPreferenceListProvider;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.DefaultWithGridPreferenceItem;
import com.selsaza.psnext.util.EditPanel;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.MutableTabIdProvider;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.SerializableMatcher;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
public class ProjectTreePanel extends JPanel
	implements ActionListener, GridSelectionListener, PropertyChangeListener,
		ActiveItemPreferenceListProvider,
		ViewPreferences.IndexProvider,
                MessageListener,PortUtilities.BestFocusableComponentProvider,
				FieldGrid.EditDialogProvider
{
  	// --------------- Msg bundle -----------------------
  	public static ResourceBundle bundle =  ExtResourceBundle.forBaseName("framework.ProjectTreePanel");

	
	private Sandbox sandbox;
	public DockableComponent dockable;
	/**
	 * Created in the constructor with index 30 and the context id. Every reload and every user
	 * edit works on its active item.
	 */
	public InstanceState.PreferenceManager prefManager;
	private long contextId;
	public ProjectTreeGrid treeGrid;
	public FilteringPanel filteringPanel;
	/**
	 * Used only as the message id sent when the grid reports a type 4 selection event.
	 */
	private int gridId;
	/**
	 * The four model fields are cast from the grid's models in the constructor, so createGrid must
	 * return a grid whose models are the OpenSaveGrid types, or construction fails with a
	 * ClassCastException.
	 */
	private OpenSaveGrid.OSDataModel dataModel;
	private OpenSaveGrid.OSRowDataModel rowDataModel;
	private OpenSaveGrid.OSGroupingSortModel groupingSortModel;
	private GridOutlineModel outlineModel;
    /**
     * True while onMessage pushes item values into the controls. JComboBox.setSelectedItem fires
     * an action event even when the selection does not change, so without this flag a reload would
     * write the values back into the item and broadcast again.
     */
    public  boolean updating = false ;
	
	public ProjectTreePanel(Sandbox sbox, DockableComponent dockable, 
			ColDef colDef, int gridId, long contextId)
	{
		this.sandbox = sbox;
		this.dockable = dockable;
		this.gridId = gridId;
		this.contextId = contextId;
		
		// This must run before getPrefItem, which reads from the manager. The index 30 matches
		// getIndex and PrefItem.getIndex.
		prefManager = dockable.getInstanceState().createPreferenceManager(30, contextId);

		// The argument is not consulted; the result is the manager's active item.
		PrefItem prefItem = getPrefItem(contextId);

		// The grid starts with the active item's column model; the other models are configured
		// from the same item below.
		treeGrid = createGrid(sbox, Util.getClientSession(), prefItem.getColumnModel(), colDef, this);
		treeGrid.setPreferredSize(Util.scaledDimension(75,25));
		treeGrid.setEditDialogProvider(this);
		dataModel = (OpenSaveGrid.OSDataModel) treeGrid.getDataModel();
		groupingSortModel = (OpenSaveGrid.OSGroupingSortModel) treeGrid.getSortModel();
		// The sort lists go into the sort model before the row model is handed that sort model,
		// the same order onMessage uses.
		groupingSortModel.setListsByGroup(prefItem.getSortLists());
		rowDataModel = (OpenSaveGrid.OSRowDataModel) treeGrid.getFilteredRowModel();
		rowDataModel.setGroupingMap(prefItem.getSortedDataAccessors());
		rowDataModel.setSortModel(groupingSortModel);
		// Picks the write or read access column from the item's showWritePermission flag.
		rowDataModel.setColDef(prefItem.getTableDef());
		outlineModel = treeGrid.getOutlineModel();
		
		// Built from the same item, so the controls start out showing the state the models were
		// just given.
		filteringPanel = new FilteringPanel(sbox, prefItem);
		
		layoutComponents();
		// The row model's indent level comes from the version id and its maximum depth from the
		// filter status, as in onMessage.
		rowDataModel.setIndentLevel(prefItem.getVersionId());
		rowDataModel.setMaxDepth(prefItem.getFilterStatus());
		rowDataModel.setFilterField(filteringPanel.filterControl.getSelectedFilter());

        // Listeners are added only after FilteringPanel has set its initial selections, so those
        // selections never reach actionPerformed or propertyChange.
        treeGrid.addGridSelectionListener((GridSelectionListener) this);
        filteringPanel.showWriteCheckBox.addActionListener(this);
        filteringPanel.versionCombo.addActionListener(this);
        filteringPanel.statusCombo.addActionListener(this);

        // Only the filter control's "filtercombo.filter" property is listened to.
        filteringPanel.filterControl.addPropertyChangeListener("filtercombo.filter", this);

		treeGrid.setOpaque(true);
		treeGrid.getTable().setOpaque(true);
	}
	
	/* (non-Javadoc)
     * @see javax.swing.JComponent#addNotify()
     */
    @Override
    public void addNotify() {
        super.addNotify();
        // The table gets focus each time the panel is added to a displayed hierarchy.
        getFocusComponent().requestFocus();
        // The message listener is added here and removed in removeNotify, so only a displayed
        // panel reacts to dispatcher messages.
        getSandbox().getMessageDispatcher().addMessageListener(this);
    }

    /* (non-Javadoc)
     * @see javax.swing.JComponent#removeNotify()
     */
    @Override
    public void removeNotify() {
        super.removeNotify();
        getSandbox().getMessageDispatcher().removeMessageListener(this);
    }

    @Override
    public Component getFocusComponent()
    {
        // The inner table, not the grid wrapper, is the component that takes focus.
        return getTreeGrid().getTable();
    }
    
	public PrefItem getPrefItem(long projectId)
	{
		return (PrefItem) prefManager.getActiveItem();
	}
	
	@Override
	public ActiveItemPreferenceList getPreferenceList()
	{
		return prefManager.getList();
	}
	
	/* (non-Javadoc)
	 * @see com.selsaza.psnext.framework.ViewPreferences.IndexProvider#getIndex()
	 */
	@Override
	public int getIndex()
	{
		// The preference list index shared with the manager created in the constructor and with
		// PrefItem.
		return 30;
	}

	public ProjectTreeGrid createGrid(Sandbox sbox, ClientSession clientSession, DefaultFieldGridColumnModel dfcm, 
			ColDef colDef, ProjectTreePanel ptp)
	{
		// Uses sbox, the session, the column model and colDef with this panel's dockable and
		// context id; the panel argument is not used. Called from the constructor, before any
		// other model field is set.
		return new ProjectTreeGrid(sbox, dockable, clientSession, dfcm, colDef, 30, contextId);
	}
	
	@Override
	public boolean handleDoubleClick(MouseEvent event)
	{
		// Opens the options dialog on the tree node that holds the active item.
		UserOptionsMasterDialog dialog = new UserOptionsMasterDialog();
		UserOptionsTreeNode treeNode = dialog.selectNodeByItem(prefManager.getActiveItem());
		if (treeNode != null)
		{
			// Only a PrefPlugin node has a column edit panel, so the clicked column is preselected
			// only in that case.
			if (treeNode.getDialogPlugin() instanceof ProjectTreePanel.PrefPlugin)
			{
				// A click outside any column gives a negative index and leaves the column selection
				// unchanged.
				int r = treeGrid.columnAtPoint(event.getPoint());
				if (r >= 0)
					((ProjectTreePanel.PrefPlugin) treeNode.getDialogPlugin()).getColumnEditPanel().selectColumn(r);
			}
		}
		// Always returns true after restoring the dialog's window state, whether or not a node was
		// found.
		dialog.restoreWindowState();
		return true;
	}

	public int getSelectedVersion() {
		return filteringPanel.getSelectedVersion();
	}

	public void layoutComponents()
	{
		// The grid takes all extra space in both directions, and the filter panel below it only
		// stretches horizontally.
		setLayout(new ExtGridBagLayout());
		add(treeGrid, new GridBagConstraints(0, 0, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
		add(filteringPanel, new GridBagConstraints(0, 3, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
	}


	@SuppressWarnings("serial")
	public static class FilteringPanel extends JPanel
	{
		public PrefItem prefItem;
		public FilterControl filterControl;
		public ExtJCheckBox showWriteCheckBox = new ExtJCheckBox(bundle, "ShowWritePermissionItems");		
		public ExtJLabel versionLabel = new ExtJLabel(bundle, "Version");
		public ExtJComboBox versionCombo = new ExtJComboBox();
		public ExtJLabel statusLabel = new ExtJLabel(bundle, "Status");
		public ExtJComboBox statusCombo = new ExtJComboBox();
	
		public FilteringPanel(Sandbox sbox, PrefItem pi)
		{
			prefItem = pi;
			versionCombo.setName("cbVersion");
			versionLabel.setLabelFor(versionCombo);
			statusCombo.setName("cbStatus");
			statusLabel.setLabelFor(statusCombo);
			
			
			// The combo lists entries in this order: the "All" entry with value -5000, then 0,
			// then 1 to 5, then 6 to 8, then 15.
			Vector versionList = new Vector();
			versionList.add(new Project.ProjectVersion(bundle.getString("All"), 
					-5000));
			addAllVersion(versionList);
			addStandardVersions(versionList);
			addLateVersions(versionList);
			addOtherVersions(versionList);

			showWriteCheckBox.setSelected(pi.isShowWritePermission());

			versionCombo.setMaximumRowCount(10);
			versionCombo.setModel(new DefaultComboBoxModel(versionList));
			// JComboBox looks through its list for an entry equal to this probe and selects that
			// entry, so its real label is shown. If no entry is equal, the selection stays as it
			// was.
			versionCombo.setSelectedItem(new Project.ProjectVersion("", pi.getVersionId()));
			versionCombo.setName("cbVersion");
			
			Vector filterList = new Vector();
			// Status entries map All to 1, Active to 0 and Inactive to 2, and these values are
			// stored as the item's filter status.
			filterList.add(new ActiveFilter(bundle.getString("All"), 1));
			filterList.add(new ActiveFilter(bundle.getString("Active"), 0));
			filterList.add(new ActiveFilter(bundle.getString("Inactive"), 2));
			statusCombo.setModel(new DefaultComboBoxModel(filterList));
			// ActiveFilter equality looks only at the value, so this probe with an empty label
			// selects the listed entry with the stored status.
			statusCombo.setSelectedItem(new ActiveFilter("", pi.getFilterStatus()));

			filterControl = new FilterControl(
					ProjectOutlineListBuilder.createLockedFieldProvider(sbox), pi.getFilterFields(), 
					sbox.getClient().getSharedFilters());
			// The filter control is first given the item's list of filter fields, then the item's
			// chosen filter is selected within it.
			filterControl.selectFilter(pi.getFilterField());

			setLayout(new ExtGridBagLayout());
			add(showWriteCheckBox, new GridBagConstraints(0, 0, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
			add(versionLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
			add(versionCombo, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
			add(statusLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
			add(statusCombo, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
			add(filterControl, new GridBagConstraints(0, 3, 2, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
			
			// The version label and combo stay visible only when the item's tab id is 4L;
			// setFilterVisible can change this later.
			if(pi.getTabId() != 4L)
			{
				versionLabel.setVisible(false);
				versionCombo.setVisible(false);
			}
		}
		private void addAllVersion(Vector versionList)
		{
			versionList.add(new Project.ProjectVersion(
					0, 0));
		}
		private void addStandardVersions(Vector versionList)
		{
			versionList.add(new Project.ProjectVersion(
					1, 1));
			versionList.add(new Project.ProjectVersion(
					2, 2));
			versionList.add(new Project.ProjectVersion(
					3, 3));
			versionList.add(new Project.ProjectVersion(
					4, 4));
			versionList.add(new Project.ProjectVersion(
					5, 5));
		}
		private void addLateVersions(Vector versionList)
		{
			versionList.add(new Project.ProjectVersion(
					6, 6));
			versionList.add(new Project.ProjectVersion(
					7, 7));
			versionList.add(new Project.ProjectVersion(
					8, 8));
		}
		private void addOtherVersions(Vector versionList)
		{
			versionList.add(new Project.ProjectVersion(
					15, 15));
		}
		public int getSelectedVersion()
		{
			// Returns the selected entry's bit, which callers store as the item's version id.
			return ((Project.ProjectVersion) versionCombo.getSelectedItem()).getBit();
		}
		
		public int getSelectedFilter()
		{
			return ((ActiveFilter) statusCombo.getSelectedItem()).getValue();
		}
		
		public void applyToPrefItem()
		{
			// Copies all four control values into the item the panel was built with. Nothing else
			// in the panel changes that item.
			prefItem.setShowWritePermission(showWriteCheckBox.isSelected());
			prefItem.setFilterStatus(getSelectedFilter());
			prefItem.setVersionId(getSelectedVersion());
			prefItem.setFilterField(filterControl.getSelectedFilter());
		}
		
	}
	
	
	static class ActiveFilter
	{
		public String label;
		private int value;
		
		public ActiveFilter(String label, int j) {
			this.label = label;
			this.value = j;
		}

		public int getValue()
		{
			return value;
		}
		
		@Override
		public String toString()
		{
			return label;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			if (obj instanceof ActiveFilter)
				return value == ((ActiveFilter) obj).value;
			return false;
		}

	}

	@SuppressWarnings("serial")
	static class FiltersList extends ArrayList implements Externalizable
	{
		public static final long serialVersionUID = 1L;

		public FiltersList()
		{
			super();
		}
		
		/* (non-Javadoc)
		 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
		 */
		@Override
		public void writeExternal(ObjectOutput out) throws IOException
		{
			// The format is a version int, a count, then one reference or null per element.
			out.writeInt(0); // version
			out.writeInt(size());
			for(int i = 0; i < size(); i++)
			{
				Field f = (Field) get(i);
				out.writeObject(f != null ? f.getReference() : null);
			}
		}

		/* (non-Javadoc)
		 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
		 */
		@Override
		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			// The version int is read and ignored. Elements are appended to the current contents,
			// not put in their place.
			in.readInt(); // version
			
			int s0 = in.readInt();
			for(int i = 0; i < s0; i++)
			{
				add(in.readObject());
			}
		}
		
		public boolean resolveFields(Sandbox sbox)
		{
	
			// One visited set is shared by every validation in the pass.
			HashSet visited = new HashSet();
			// Walking from the end means remove(i) only shifts elements that have already been
			// handled. For example, with three elements where the middle one fails, index 2 is
			// kept, index 1 is removed, and index 0 is still at 0.
			for(int i = size() - 1; i >= 0; i--)
			{
				Field f = (Field) get(i);
				
				f = Field.validateField(sbox, f, visited);
				
				if (f instanceof FilterField)
				{
					set(i, f);
				}
				else
				{
					remove(i);
				}
			}
			
			// Always returns true; elements that do not validate to a FilterField are dropped
			// rather than reported.
			return true;
		}
	}

	public void refreshFilterControl() 
	{
		// Rebuilds the filter control from fresh field providers, the active item's filter fields
		// and the client's shared filters.
		filteringPanel.filterControl.reset(
				ProjectOutlineListBuilder.createLockedFieldProvider(sandbox), 
				getPrefItem(contextId).getFilterFields(), 
				Client.getClient().getSharedFilters());
		// Calls the reload handler directly with 186 so the controls and row model pick up the
		// rebuilt filter control.
		onMessage(this, 186);
	}

	@SuppressWarnings("serial")
	public static class PrefList extends ActiveItemPreferenceList
		implements MutableTabIdProvider
	{
		public static final long serialVersionUID = 1L;
		public static final String title = bundle.getString("Project_Tree");
		
		private transient Sandbox sandbox;
		private transient long projectId; 
		
		public PrefList()
		{
			super();
		}
		
        public PrefList(ActiveItemPreferenceList list, Criteria criteria,
                boolean reference) {
            super(list, criteria, reference);
    		// The source list must be a PrefList, since its sandbox is taken by a cast.
    		this.sandbox = ((PrefList) list).sandbox;
        }

		public PrefList(Sandbox sandbox, long id)
		{
			super(title);
			this.sandbox = sandbox;
			this.projectId = id;
		}

        /* (non-Javadoc)
         * @see com.selsaza.psnext.util.PreferenceList#filteredCopy(com.selsaza.psnext.util.Criteria, boolean)
         */
        @Override
        public PreferenceList copyFiltered(Criteria criteria, boolean reference) {
            return new PrefList(this, criteria, reference);
        }

		/* (non-Javadoc)
		 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
		 */
		@Override
		public void writeExternal(ObjectOutput out)
				throws IOException 
		{
			out.writeInt(0); // version
			
			super.writeExternal(out);
		}

		/* (non-Javadoc)
		 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
		 */
		@Override
		public void readExternal(ObjectInput in)
				throws IOException, ClassNotFoundException 
		{
			// The version int is read and ignored.
			in.readInt(); // version
			
			super.readExternal(in);
			
			// The stored name is replaced by the localized title after every read.
			setName8(title);
		}

		@Override
		public boolean isValid(Sandbox sandbox)
		{
			// The sandbox is stored and the tab id pushed into every item before the superclass
			// validates them.
			this.sandbox = sandbox;
			setTabId(projectId);
			return super.isValid(sandbox);
		}
		
		@Override
		public int addItem(PreferenceItem item)
		{
			((PrefItem) item).setTabId(projectId);
			return super.addItem(item);
		}
		
        @Override
        public long getTabId()
        {
            return projectId;
        }
        
		@Override
		public void setTabId(long projectId)
		{
			// Sets the field and every item's tab id, keeping items consistent with the list.
			this.projectId = projectId; 
			for(Iterator it = iterator(); it.hasNext();)
			{
				PrefItem item = (PrefItem) it.next();
				item.setTabId(projectId);
			}
		}
		/**
		 * Create a new item specific to the this tab.
		 */
		@Override
		public PreferenceItem createItem()
		{
			// The tab id is passed as the new item's flags, which PrefItem reports as its tab id.
			return new PrefItem(sandbox, createUniqueName((String) null), projectId);
		}
		
		@Override
		public void refreshView()
		{
			// Sends 186 through the sandbox dispatcher; it is one of the ids that onMessage
			// reloads on.
			sandbox.getMessageDispatcher().sendMessage(this, 186);
		}
		
		@Override
		public void refresh()
		{
			// Sends 187, which onMessage treats the same way as 186.
			sandbox.getMessageDispatcher().sendMessage(this, 187);
		}
		
		@Override
		public boolean insertItem(PreferenceItem item)
		{
			// Adding an item here means opening the options dialog on that item; the result is
			// always true.
			UserOptionsMasterDialog dialog = new UserOptionsMasterDialog();
			dialog.selectNodeByItem(item);
			dialog.restoreWindowState();
			
			return true;
		}
	}
	
	@SuppressWarnings("serial")
	public static class PrefItem extends DefaultWithGridPreferenceItem
		implements FieldDataProviderTreeGrid.Options,
			Externalizable,
			ViewPreferences.IndexProvider,
			ItemReferencer,
			MutableTabIdProvider
	{
		public static final long serialVersionUID = 1L;
		public Sandbox sandbox;
		private long flags;

		private DefaultFieldGridColumnModel columnModel;
		private ArrayList filterFields;
		/**
		 * Keys are Integer group ids (1 and 2 by default), and getSortListProviders unboxes them.
		 * Values are FieldSortObjectLists.
		 */
		public HashMap sortLists;
		private Field filterField;
		private int filterStatus = 0;
		/**
		 * The defaults 0 and 1 also apply to items read from streams older than version 4, because
		 * readExternal then leaves these fields alone.
		 */
		private int versionId = 1;
		private boolean showWritePermission = false;
		
		public PrefItem()
		{
			super();
		}
		
		public PrefItem(Sandbox sbox, String name, long flags)
		{
			this(sbox, name, flags, new ArrayList());
		}

		public PrefItem(Sandbox sbox, String name, long flags, ArrayList filterFields)
		{
			super(name);
			// The sandbox must be set before initDefaultSorts, which looks up fields through it.
			this.sandbox = sbox;
			
			this.flags = flags;
			
			columnModel = new OpenSaveGrid.OSColumnModel(sbox);
			this.filterFields = filterFields;
			filterStatus = 0;
			versionId = 1;
			showWritePermission = false;
			initDefaultSorts();
		}
		
		public PrefItem(PrefItem pi)
		{
			copyFrom(pi);
		}

		@Override
		public Object clone()
		{
			return new PrefItem(this);
		}
		
		public void copyFrom(PrefItem pi)
		{
			// Replaces every field with values from pi. The sort map is new and each list in it is
			// a clone. The filter field list is a new ArrayList holding the same Field objects.
			// pi's sortLists must not be null.
			super.copyFrom(pi);
					
			this.sandbox = pi.sandbox;
			flags = pi.flags;
			
			columnModel = (DefaultFieldGridColumnModel) pi.columnModel.clone();
			filterFields = (ArrayList) pi.filterFields.clone();
			filterStatus = pi.filterStatus;
			versionId = pi.versionId;
			filterField = (pi.filterField != null) ? (Field) pi.filterField.clone() : null;
			showWritePermission = pi.showWritePermission;
			sortLists = new HashMap();
			for(Iterator it = pi.sortLists.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry entry = (Map.Entry) it.next();
				sortLists.put(entry.getKey(), ((FieldSortObjectList) entry.getValue()).clone());
			}
		}
		
		@Override
		public void writeExternal(ObjectOutput out) throws IOException 
		{
			// The stream is written as: super data, column model, filter field count and
			// references, sort list count and key/value pairs, then status, version id, chosen
			// filter reference and the write flag.
			out.writeInt(4); // version
			
			super.writeExternal(out);
			
			out.writeObject(columnModel);

			out.writeInt(filterFields.size());
			for(int i = 0; i < filterFields.size(); i++)
			{
				Field f = (Field) filterFields.get(i);
				out.writeObject(f != null ? 
						f.getReference() : 
						null);
			}

			// version 3
			if (sortLists == null)
				out.writeInt(0);
			else
			{
				out.writeInt(sortLists.size());
				for(Iterator it = sortLists.entrySet().iterator(); it.hasNext();)
				{
					Map.Entry entry = (Map.Entry) it.next();
			
					out.writeObject(entry.getKey());
					out.writeObject(entry.getValue());
				}
			}

			// version 4
			out.writeInt(filterStatus);
			out.writeInt(versionId);
			out.writeObject(filterField != null ? filterField.getSerializableReference() : null);
			out.writeBoolean(showWritePermission);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException
		{
			// Each block after the filter fields is read only for stream versions that have it, so
			// older streams leave later fields at their defaults.
			int version = in.readInt();
			super.readExternal(in);
			
			// The column model must read back as an OSColumnModel, or the cast fails.
			columnModel = (OpenSaveGrid.OSColumnModel) in.readObject();

			int s0 = in.readInt();
			// Elements are read as stored, as references or null; isValid later resolves them.
			filterFields = new ArrayList(s0);
			for(int i = 0; i < s0; i++)
				filterFields.add(in.readObject());

			// version 1
			if (version == 1)
			{
				super.displayOptions = (GridDisplayOptions) in.readObject();
			}
			
			// version 3
			if (version >= 3)
			{
				sortLists = new HashMap();
				int c = in.readInt();
				for(int i = 0; i < c; i++)
				{
					Object key = in.readObject();
					Object value = in.readObject();
					
					sortLists.put(key, value);
				}
			}

			// version 4
			if (version >= 4)
			{
				filterStatus = in.readInt();
				versionId = in.readInt();
				filterField = (Field) in.readObject();
				showWritePermission = in.readBoolean();
			}
		}
		
		@Override
		public boolean isValid(Sandbox sandbox)
		{
			// Order matters here: first the superclass, then the sandbox, then the column model,
			// then the filter fields and chosen filter, and last the sort lists. Each step after
			// the sandbox resolves against the new sandbox. Always returns true.
			super.isValid(sandbox);
			this.sandbox = sandbox;
			
			ProjectOutlineListBuilder.FieldCriteria criteria = new ProjectOutlineListBuilder.FieldCriteria();
			// A missing column model is replaced by a fresh one; an existing one is pruned to the
			// sandbox and to the criteria.
			if (columnModel != null)
			{
				columnModel.pruneBySandbox(sandbox);
				columnModel.pruneByCriteria(criteria);
            }
			else
			{
				columnModel = new OpenSaveGrid.OSColumnModel(sandbox);
			}
            // filter field
			HashSet visited = new HashSet();
			// Goes backwards so removals do not skip elements. Entries that are not eligible
			// FilterFields are dropped.
			for(int i = filterFields.size() - 1; i >= 0; i--)
			{
				Field f = (Field) filterFields.get(i);
				
				f = Field.validateField(sandbox, f, visited);
				
				if ((f instanceof FilterField) && ((FilterField) f).isEligible(criteria))
					filterFields.set(i, f);
				else
					filterFields.remove(i);
			}
			
			// The chosen filter is validated with the same visited set as the list entries.
			filterField = Field.validateField(sandbox, filterField, visited);
			
			if (sortLists == null)
			{
				initDefaultSorts();
			}
			else
			{
				// sorters
				for(Iterator it = sortLists.values().iterator(); it.hasNext(); )
				{
					FieldSortObjectList list =  (FieldSortObjectList) it.next();
					list.resolveFields(sandbox, false);
					list.pruneByCriteria(criteria);
				}
			}
			
			// Items whose tab id is 64L or 131072L always have their version id reset to 0 on
			// validation.
			if (flags == 64L || 
			    flags == 131072L)
				versionId = 0;
			
			return true;
		}
		
		@Override
		public boolean referencesItem(Object obj)
		{
			// An item counts as referencing obj if the superclass, the column model, any filter
			// field or the chosen filter refers to it. When obj is a Field, one is also looked for
			// in each sort list. sortLists must not be null here.
			if (super.referencesItem(obj))
				return true;
			
			if (columnModel.referencesItem(obj))
				return true;

            for(int i = 0; i < filterFields.size(); i++)
            {
            	if (Field.refersTo((Field) filterFields.get(i), obj))
            		return true;
            }
            
            if (Field.refersTo(filterField, obj))
            	return true;
            
            if ((obj instanceof Field))
            {
				for (Iterator i = sortLists.values().iterator(); i.hasNext();)
				{
					FieldSortObjectList sortList = (FieldSortObjectList) i.next();
					if (sortList.containsField((Field) obj))
						return true;
				}
            }
            
			return false;
		}
		
		
		private void initDefaultSorts() {
			// Group 1 is sorted by the project name field and group 2 by the version string field.
			// The keys are autoboxed Integers, as getSortListProviders expects.
			sortLists = new HashMap();
			FieldSortObjectList sortList = new FieldSortObjectList(1);
			sortList.addSort(sandbox.getProjectFields().nameField, true, false, sandbox);
			sortLists.put(1, sortList);
			
			sortList = new FieldSortObjectList(2);
			sortList.addSort(ProjectOutlineListBuilder.getVersionStringField(sandbox, 2), true, false, sandbox);
			sortLists.put(2, sortList);
		}
		
		@Override
		public long getTabId()
		{
			// The flags field is the tab id; setTabId overwrites it.
			return flags;
		}
		
		
		@Override
		public void setTabId(long id)
		{
			flags = id;
		}
		
		/** The item's type: the index of the preference list holding it. */
		public int getItemType() {
		    return getIndex();
		}

		@Override
		public int getIndex() 
		{
			return 30;
		}
		
		@Override
		public UserOptionsDialogPlugin getDialogPlugin() 
		{
			// Each call makes a new plugin, which edits a clone of this item.
			return new PrefPlugin(sandbox, this);
		}

		public DefaultFieldGridColumnModel getColumnModel()
		{
			return columnModel;
		}
		public ArrayList getFilterFields()
		{
			return filterFields;
		}
				
		public int getFilterStatus() {
			return filterStatus;
		}
		public void setFilterStatus(int filterStatus) {
			this.filterStatus = filterStatus;
		}
		public int getVersionId() {
			return versionId;
		}
		public void setVersionId(int versionId) {
			this.versionId = versionId;
		}
		
		public FilterField getFilterField() {
			// Cast on read, so a chosen filter that is not a FilterField fails here.
			return (FilterField)filterField;
		}
		public void setFilterField(FilterField filterField) {
			this.filterField = filterField;
		}
		public boolean isShowWritePermission() {
			return showWritePermission;
		}
		public void setShowWritePermission(boolean showWritePermission) {
			this.showWritePermission = showWritePermission;
		}
		
		public ColDef getTableDef()
		{
			// Write permission on gives the planner write column and off gives the read column;
			// the row model uses it as its column definition.
			return showWritePermission ? ProjectAccess.TableDef.allowPlannerWriteCol 
					: ProjectAccess.TableDef.allowPlannerReadCol;
		}
		
		public HashMap getSortedDataAccessors()
		{
			// Builds a map with the same group keys, holding accessors only for the grouped
			// entries, in list order. For example, group 1 with name grouped and another field not
			// grouped maps to a list holding one accessor for name. A group with no grouped
			// entries maps to an empty list.
			HashMap sortedAccessorsMap = new HashMap();
			for(Iterator it = sortLists.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry entry = (Map.Entry) it.next();
				FieldSortObjectList list = (FieldSortObjectList) entry.getValue();
				ArrayList lockedInList = new ArrayList();
				for(Iterator lit = list.iterator(); lit.hasNext();)
				{
					FieldSortObject fso = (FieldSortObject) lit.next();
					if (fso.grouped)
						lockedInList.add(new FieldDataAccessor(sandbox, fso.field));
				}
				
				sortedAccessorsMap.put(entry.getKey(), lockedInList);
			}			
			
			return sortedAccessorsMap;
		}

		public HashMap getSortLists()
		{
			return sortLists;
		}
		
		public FieldSortListProvider[] getSortListProviders()
		{
			ArrayList fieldSortListProviders = new ArrayList();
			// One provider per group, in HashMap iteration order, not key order. Group 1 uses the
			// locked field list, group 2 the version field list, and any other key asks the
			// sandbox, cast to FieldSandbox, for its list under that key.
			for(Iterator it = sortLists.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry entry = (Map.Entry) it.next();
				int j = ((Integer) entry.getKey()).intValue();
				FieldListProvider flp;
				if (j == 1)
				{
					flp = ProjectOutlineListBuilder.createLockedFieldProvider(sandbox);
				}
				else if (j == 2)
				{
					flp = ProjectOutlineListBuilder.createVersionFieldProvider(sandbox);
				}
				else
				{
					flp = FieldSandboxUtilities.getFieldListProvider((FieldSandbox) sandbox, j);
				}
				FieldSortObjectList list = (FieldSortObjectList) entry.getValue();
				fieldSortListProviders.add(new DefaultFieldSortListProvider
						(list, flp, this));
			}
			
			return (FieldSortListProvider[]) fieldSortListProviders.toArray(
				new FieldSortListProvider[fieldSortListProviders.size()]);
		}

	}
	
	public static class PrefPlugin extends ExtJTabbedPane
		implements UserOptionsDialogPlugin
	{
		private FieldGridColumnModelEditPanel columnEditPanel;
		private EditPanel editPanel;
		private FilteringPanel filteringPanel;
		public FiltersAndSortingOptionsPanel sortingPanel;
		public Sandbox sandbox;
		private UserOptionsMasterDialog dialog = null;
		private PrefItem originalItem, editedItem;
		
		public PrefPlugin(Sandbox sbox, PrefItem pi)
		{
			super();
			this.sandbox = sbox;
			originalItem = pi;
			// The clone is what every tab edits.
			editedItem = (PrefItem) pi.clone();
			columnEditPanel = new FieldGridColumnModelEditPanel(
					sbox, editedItem.getColumnModel(), new FieldListProvider[]
					 { 
							ProjectOutlineListBuilder.createLockedFieldProvider(sbox),
							ProjectOutlineListBuilder.createVersionFieldProvider(sbox),
							sbox.getFieldProvider()
					 });

			editPanel = editedItem.getEditPanel();

			filteringPanel = new FilteringPanel(sbox, editedItem);
			// The sorting panel gets providers built on the clone's own sort lists.
			sortingPanel = new FiltersAndSortingOptionsPanel(sbox, editedItem.getSortListProviders(), null, null, true);

			addBundleTab(bundle, "Spreadsheet_Contents", columnEditPanel);
			addBundleTab(editPanel.getResourceBundle(), editPanel.getTitle(), (Component)editPanel);
			addBundleTab(bundle, "Filtering", filteringPanel);
			addBundleTab(bundle, "Sorting", sortingPanel);
			
			addChangeListener(new ChangeListener()
			{
				@Override
				public void stateChanged(ChangeEvent e)
				{
				}
			});

		}
		public FieldGridColumnModelEditPanel getColumnEditPanel() {
			return columnEditPanel;
		}

		/* (non-Javadoc)
		 * @see com.selsaza.psnext.framework.UserOptionsDialogPlugin#asComponent()
		 */
		@Override
		public Component asComponent() {
			return this;
		}

		/* (non-Javadoc)
		 * @see com.selsaza.psnext.framework.UserOptionsDialogPlugin#getHelpKey(com.selsaza.psnext.framework.UserOptionsTreeNode)
		 */
		@Override
		public String getHelpKey(UserOptionsTreeNode optionsTreeNode) {
			return null;
		}

		/* (non-Javadoc)
		 * @see com.selsaza.psnext.framework.UserOptionsDialogPlugin#onOptionChanged(com.selsaza.psnext.framework.UserOptionItem)
		 */
		@Override
		public void onOptionChanged(UserOptionItem optionItem) {
			// attachDialog must have run first, since dialog starts as null.
			dialog.markModified(null);
		}

		/* (non-Javadoc)
		 * @see com.selsaza.psnext.framework.UserOptionsDialogPlugin#isAvailable()
		 */
		@Override
		public boolean isAvailable() {
			return true;
		}

		/* (non-Javadoc)
		 * @see com.selsaza.psnext.framework.UserOptionsDialogPlugin#attachDialog(com.selsaza.psnext.framework.UserOptionsMasterDialog)
		 */
		@Override
		public void attachDialog(UserOptionsMasterDialog dialog) {
			this.dialog = dialog;
			// Each attach opens the first tab.
			getModel().setSelectedIndex(0);
		}

		/* (non-Javadoc)
		 * @see com.selsaza.psnext.framework.UserOptionsDialogPlugin#reset()
		 */
		@Override
		public void reset() {
			// First the pending column, edit-panel and filtering edits are applied to the clone.
			columnEditPanel.applyChanges();
			this.editPanel.apply();
			filteringPanel.applyToPrefItem();

			// ensure the title is not clobbered
			editedItem.setLocalizableString(originalItem.getLocalizableString());
			
			// The item is compared and reported before copyFrom, because after the copy both would
			// serialize the same. A change is reported only for an item the sandbox holds, and
			// only when the serialized forms differ.
			if (editedItem.sandbox.containsItem((Object) originalItem))
			{
				if (!SerializableMatcher.isSerializedEqual(originalItem, editedItem))
				{
					editedItem.sandbox.notifyItemChanged(originalItem);
				}
			}
			// The original takes the clone's values, and 186 then makes open panels reload from
			// the active item.
			originalItem.copyFrom(editedItem);
			sandbox.getMessageDispatcher().sendMessage(this, 186);
		}
		
	}

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.util.MessageListener#onMessage(java.lang.Object, int)
	 */
	@Override
	public void onMessage(Object source, int id) 
	{
		// Ids 187, 186 and 109 all run the same full reload; other ids are ignored.
		switch(id)
		{
			case 187:
			case 186:
			case 109:
			{
				PrefItem prefItem = ((PrefItem) prefManager.getActiveItem());
	        	
				// The column model is replaced before the flag is set; only the control updates
				// below need to be muted.
				treeGrid.setColumnModel((GridColumnModel) prefItem.getColumnModel());
                updating = true;
				filteringPanel.showWriteCheckBox.setSelected(prefItem.isShowWritePermission());
				filteringPanel.versionCombo.setSelectedItem(
					new Project.ProjectVersion("", prefItem.getVersionId()));
				filteringPanel.statusCombo.setSelectedItem(
						new ActiveFilter("", prefItem.getFilterStatus()));
				filteringPanel.filterControl.setSelection(prefItem.getFilterFields());
				filteringPanel.filterControl.selectFilter(prefItem.getFilterField());
				// The sort lists must be set before the sort model is handed on, so the row model
				// receives the updated sort model.
				groupingSortModel.setListsByGroup(prefItem.getSortLists());
				// All row model settings are applied before a single refresh, so the rows are
				// rebuilt once with the full new state.
				rowDataModel.setIndentLevel(prefItem.getVersionId());
				rowDataModel.setMaxDepth(prefItem.getFilterStatus());
		        rowDataModel.setFilterField(prefItem.getFilterField()); 
				rowDataModel.setGroupingMap(prefItem.getSortedDataAccessors());
				rowDataModel.setSortModel(groupingSortModel);
				rowDataModel.setColDef(prefItem.getTableDef());
				rowDataModel.refresh();
                updating = false;
				// The repaint comes after updating is cleared, so the controls are live again by
				// the time the user can interact.
				getTreeGrid().repaint();
				break;
			}

		}
	}

    /* (non-Javadoc)
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) 
    {
        // Skips changes made while a reload is running.
        if(!updating && evt.getPropertyName().equals("filtercombo.filter"))
        {
			// Selection and expansion are saved before the filter changes and put back afterwards,
			// so the tree keeps its open nodes and selection.
			HashSet selectedList = outlineModel.getSelectedObjects();
			HashMap expansionMap = outlineModel.getExpansionStates();

            PrefItem item = (PrefItem) prefManager.getActiveItem();
            // An item that is not visible is edited through a copy from the manager, except in
            // corporate preferences mode, where it is edited in place.
            if (!item.isVisible() && !Client.isCorporatePrefsMode())
            {
                item = (PrefItem) prefManager.copyItem(item, true);
            }

			item.setFilterField(filteringPanel.filterControl.getSelectedFilter());
            
	        rowDataModel.setFilterField(item.getFilterField()); 
            outlineModel.setExpansionStates(expansionMap);
            outlineModel.setSelectedObjects(selectedList);
			// Broadcasts 186 through the dispatcher after the row model already has the new
			// filter.
			prefManager.getList().refreshView();
			treeGrid.repaint();
        }
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e) 
    {
        // Skips combo action events fired by the reload in onMessage.
        if (updating)
            return;
        if (e.getSource() == filteringPanel.showWriteCheckBox)
        {
    			// Each branch follows the same steps: save the tree state, get the item or a copy
    			// of it, store the new value, broadcast, set the one matching row model property,
    			// then restore the state and repaint.
    			HashSet selectedList = outlineModel.getSelectedObjects();
    			HashMap expansionMap = outlineModel.getExpansionStates();

            PrefItem item = (PrefItem) prefManager.getActiveItem();
            if (!item.isVisible() && !Client.isCorporatePrefsMode())
            {
                item = (PrefItem) prefManager.copyItem(item, true);
            }

            item.setShowWritePermission(filteringPanel.showWriteCheckBox.isSelected());
            
    		prefManager.getList().refreshView();
        	
        	// Switching the flag swaps the row model's column between the write column and the
        	// read column.
        	rowDataModel.setColDef(item.getTableDef());

            outlineModel.setExpansionStates(expansionMap);
            outlineModel.setSelectedObjects(selectedList);
            
			treeGrid.repaint();
        }
        else if (e.getSource() == filteringPanel.versionCombo)
        {
            HashSet selectedList = outlineModel.getSelectedObjects();
            HashMap expansionMap = outlineModel.getExpansionStates();

            PrefItem item = (PrefItem) prefManager.getActiveItem();
            if (!item.isVisible() && !Client.isCorporatePrefsMode())
            {
                item = (PrefItem) prefManager.copyItem(item, true);
            }

            item.setVersionId(getSelectedVersion());
            prefManager.getList().refreshView();
            
            // The version id drives the row model's indent level.
            rowDataModel.setIndentLevel(item.getVersionId());
            
            outlineModel.setExpansionStates(expansionMap);
            outlineModel.setSelectedObjects(selectedList);
            
            treeGrid.repaint();
        }
        else if (e.getSource() == filteringPanel.statusCombo)
        {
            HashSet selectedList = outlineModel.getSelectedObjects();
            HashMap expansionMap = outlineModel.getExpansionStates();

            PrefItem item = (PrefItem) prefManager.getActiveItem();
            if (!item.isVisible() && !Client.isCorporatePrefsMode())
            {
                item = (PrefItem) prefManager.copyItem(item, true);
            }

            item.setFilterStatus(filteringPanel.getSelectedFilter());
            prefManager.getList().refreshView();
            
            // The status value drives the row model's maximum depth.
            rowDataModel.setMaxDepth(item.getFilterStatus());
            
            outlineModel.setExpansionStates(expansionMap);
            outlineModel.setSelectedObjects(selectedList);
            
            treeGrid.repaint();
        }
    }

    public Sandbox getSandbox() 
	{
		return sandbox;
	}
    
	public ProjectTreeGrid getTreeGrid() 
	{
		return treeGrid;
	}

	public void setFilterVisible(boolean visible) {
		// Shows or hides only the version label and combo, overriding the choice made from the tab
		// id when the panel was built.
		filteringPanel.versionLabel.setVisible(visible);
		filteringPanel.versionCombo.setVisible(visible);
	}

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.spreadsheet.GridSelectionListener#onSelectionChanged(com.selsaza.psnext.spreadsheet.GridSelectionEvent)
	 */
	@Override
	public void onSelectionChanged(GridSelectionEvent event) {
		// Only type 4 events are passed on, sent with the grid as source and gridId as the message
		// id.
		if (event.type == 4)
			sandbox.getMessageDispatcher().sendMessage(treeGrid, gridId);
	}
	
}

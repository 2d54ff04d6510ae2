/*
 * Builds a Swing panel for editing one or more sort-field lists, shown as an outline grid under a
 * toolbar with insert, delete, move-up and move-down actions. Each FieldSortListProvider
 * contributes a root row followed by one child row per FieldSortObject in its sort list, and the
 * inner row model rebuilds this flat outline from the providers whenever the grid is refreshed.
 * Actions read the current row, look up its sort object, list and owning provider through the
 * grid, change the list, refresh and reselect the grid, then call sort on the affected provider.
 * Cell edits write the field, direction or group flag straight into the row's FieldSortObject.
 * Subclasses supply the title and updateState, which runs on each grid selection change.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.collaboration.SampleForumFile;
import com.selsaza.psnext.collaboration.SampleIssue;
import com.selsaza.psnext.costmgr.SampleCost;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.framework.FieldSortObject;
import com.selsaza.psnext.framework.FieldSortObjectList;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.SampleLaborAssignment;
import com.selsaza.psnext.projectplanner.SampleNonLaborAssignment;
import com.selsaza.psnext.projectplanner.SampleProject;
import com.selsaza.psnext.projectplanner.SampleResourceRequest;
import com.selsaza.psnext.projectplanner.SampleTask;
import com.selsaza.psnext.resourcemgr.SampleResource;
import com.selsaza.psnext.resourcemgr.SampleResourceCommitment;
import com.selsaza.psnext.util.DefaultOutlineListNode;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionList;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.MutableOutlineNode;
import com.selsaza.psnext.util.OutlineList;
import com.selsaza.psnext.util.Outliner;
import com.selsaza.psnext.util.OutlinerIterator;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * The dialog based implementation of the sort by fields control.
 * It uses a grid to display lists of fields to sort by.
 */
public abstract class SortByFieldsControl
	extends JPanel
{
	
	/**
	 * Supplies the column headers, the action labels and the Ascending/Descending strings;
	 * getCellValue and setCellValue compare cell text against these same strings, so the direction
	 * mapping depends on them.
	 */
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("spreadsheet.SortByFieldsControl");
	/**
	 * Indexed by grid column; the third entry is only reachable when showGroup is true, because
	 * getNumColumns then reports 3 instead of 2.
	 */
	public static final GridColHeaderInfo[] columnHeaders = new GridColHeaderInfo[3];

	static {
		columnHeaders[0] = new GridColHeaderInfo(bundle, "Field");
		columnHeaders[1] = new GridColHeaderInfo(bundle, "Sort_Direction");
		columnHeaders[2] = new GridColHeaderInfo(bundle, "Group");
	}

	public Sandbox sandbox;
	/**
	 * One provider per root row, in the same order as the row model's rootNodes; rebuild pairs
	 * providers[idx] with rootNodes[idx], so the array must keep its length after construction.
	 */
	public FieldSortListProvider[] providers; 

    public ExtJToolBar toolBar = new ExtJToolBar();

    public ExtJButton upButton = new ExtJButton(); 
    public ExtJButton downButton = new ExtJButton(); 
   
    public ExtJButton insertButton = new ExtJButton(); 
    public ExtJButton deleteButton = new ExtJButton(); 

	public ExtAction upAction;
	public ExtAction downAction;
	public ExtAction deleteAction;
	public ExtAction insertAction;

    public ExtActionList actions;
	public SortByFieldsGrid grid;

	public ExtGridBagLayout layout = new ExtGridBagLayout();
	public ExtGridBagLayout innerLayout = new ExtGridBagLayout();

	/**
	 * Read by the grid constructor, so it must be assigned before initComponents runs.
	 */
	public boolean showGroup = false;
	/**
	 * May be null, in which case every root row is placed at outline level 0 and its sort objects
	 * at level 1.
	 */
	public Outliner outliner; 
	
	/**
	 * Single provider, no outliner and the group column hidden.
	 */
	public SortByFieldsControl(Sandbox sandbox,  FieldSortListProvider provider) {
		this(sandbox, new FieldSortListProvider[] {provider}, null);
	}

	public SortByFieldsControl(Sandbox sandbox,  FieldSortListProvider provider, boolean showGroup) {
		this(sandbox, new FieldSortListProvider[] {provider}, null, showGroup);
	}

	public SortByFieldsControl(Sandbox sandbox,  FieldSortListProvider[] providers, Outliner outliner) {
		this(sandbox, providers, outliner, false);
	}

	/**
	 * Fields are assigned before initComponents because the grid and its row model read sandbox,
	 * providers, outliner and showGroup while they are being built. A failure during setup is
	 * reported instead of thrown, so the panel can end up only partly built.
	 */
	public SortByFieldsControl(Sandbox sandbox,  FieldSortListProvider[] providers, Outliner outliner, boolean showGroup) {
		this.sandbox = sandbox;
		this.showGroup = showGroup;
		this.providers = providers;
		this.outliner = outliner; 
		
		try {
			initComponents();
			// Listening starts only after all four actions have been registered in the list.
			actions.startListening();
		} catch (Exception e) {
			ErrorProcessing.reportWithContext(e, "Initialization of SortByFieldsControl failed");
		}
	}

	/**
	 * Called from the grid constructor while this base constructor is still running, so the
	 * subclass's own fields are not yet initialized when it executes.
	 */
	abstract public String getTitle();

	/**
	 * Invoked on each grid selection change through selectionChanged.
	 */
	abstract public void updateState();

	/**
	 * Initialize the grid, the actions and the tool bar
	 */
	private void initComponents() throws Exception {		
		
		// Must come first: the actions and the toolbar layout below use the grid.
		grid = new SortByFieldsGrid(this, showGroup);
		actions = new ExtActionList();

		upAction = actions.addAction(new SortByFieldsControl.UpAction());
		downAction = actions.addAction(new SortByFieldsControl.DownAction());
		deleteAction = actions.addAction(new SortByFieldsControl.DeleteAction());
		insertAction = actions.addAction(new SortByFieldsControl.InsertAction());
		
			upButton.setName("bUp");
	        downButton.setName("bDown");
	        insertButton.setName("bInsert");
	        deleteButton.setName("bDelete");
	    
	        // The toolbar shows insert and delete, then a separator, then up and down.
	        toolBar.attachAction (insertAction, insertButton); 
	        toolBar.attachAction (deleteAction, deleteButton); 
	        toolBar.addSeparator();
	        toolBar.attachAction (upAction, upButton); 
	        toolBar.attachAction (downAction, downButton); 
	    	toolBar.setMargin(new Insets(0,0,0,0));
			toolBar.setBorder(BorderFactory.createEmptyBorder());

		setLayout(new GridBagLayout());
		grid.setBorder(BorderFactory.createLineBorder(Color.gray));

		// The toolbar row takes no extra space, while the grid in row 1 has weights 1,1 and fill
		// BOTH, so it absorbs all resizing.
		add(toolBar, new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(6, 6, 0, 6),0,0));
		add(grid, new GridBagConstraints(0, 1 ,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.BOTH, new Insets(0,6,6,6),0,0));
	}

	/**
	 * Get the Sort Object at this index
	 * @param row The row index
	 * @return The FieldSortObject
	 */
	public FieldSortObject getSortObject(int row) 
	{
		return grid.getSortObject(row); 
	}

	/**
	 * Get the current sort list at this index
	 * @param row The row index
	 * @return The FieldSortObjectList
	 */
	public FieldSortObjectList getSortList(int row) 
	{
		return grid.getSortList(row); 
	}

	/**
	 * Get index in current sort list at this index
	 * @param row The row index
	 * @return The list index
	 */
	public int getSortIndex(int row) 
	{
		// This is the position inside the row's own sort list, not the grid row. If the outline
		// shows root A, A's two fields, root B and then B's first field, the row holding B's first
		// field has sort index 0 although it sits at grid row 4.
		return getSortList(row).indexOf(getSortObject(row));
	}

	/**
	 * Get fields provider from the Sort List at this index
	 * @param row The row index
	 * @return The FieldSortListProvider
	 */
	public FieldSortListProvider getProvider(int row) 
	{
		// Matches providers by comparing the id of a freshly created list provider with the list's
		// id; a new list provider is created for every candidate on each call. The first provider
		// with a matching id wins, and null is returned when none matches.
		FieldSortObjectList list = getSortList(row);

		// find the provider of this sort list
		for (int i = 0; i < Array.getLength(providers); i++) {
			if (providers[i].createListProvider(sandbox).getFieldDataProviderId() == list.getFieldDataProviderId()) {
				return providers[i];
			}
		}
		return null;
	}

	class UpAction 
		extends ExtAction
	{
		public UpAction()
		{
			// Name, tooltip and icon come from the bundle keys and icon file given here; the same
			// pattern is used by the other three actions.
			super(bundle, "Move_Up", "Move_field_up_higher_priority", ImageUtil.loadMenuIcon("arrowup.png"));
			setResourceKey("MoveUp"); 
			setPrimaryText("tbactionMoveRowUpDialog");
		}

		/**
		 * Returns false for root rows, which carry no sort object, and for the first entry of a
		 * list, so a move never crosses into another provider's list.
		 */
		private boolean canMoveUp (int idx)
		{
			if (getSortObject(idx) == null)
				return false;
			
			return getSortIndex(idx) > 0;
		}

		@Override
		public void actionPerformed(ActionEvent ev)
		{
			// The int returned by ClearSelection is used as the current row for every lookup
			// below.
			int idx = grid.ClearSelection(); 

			if (canMoveUp(idx))
			{
				// All four lookups happen before the list changes, because after refresh the row
				// idx may hold a different object.
				int sortIndex = getSortIndex(idx); 
				FieldSortObjectList list = getSortList(idx);
				FieldSortObject obj = getSortObject(idx); 
				FieldSortListProvider provider = getProvider(idx);

				// Remove then reinsert one slot earlier: moving c in [a,b,c] (sort index 2) gives
				// [a,b] and then [a,c,b].
				list.remove(obj);
				list.add(sortIndex - 1, obj);
				
				// The outline is rebuilt from the lists. Rows of one list are consecutive, so the
				// moved object now sits at idx - 1. The cell range is then cleared, and finally
				// the provider applies the new order.
				grid.refresh(); 
				grid.selectRow(idx - 1); 
				grid.setCellRange(-1,-1,-1,-1);

				provider.sort(); 
			}
		}
	    
		@Override
		public void applyEnabled (ExtAction action)
		{
			boolean enabled = false; 

	        // Moving is enabled only when exactly one row is selected.
	        if (grid.getSelectedRows(false).length == 1)
	        { 
				enabled = canMoveUp(grid.ClearSelection());
	        }

			setEnabled(enabled);
		}
	}

	class DownAction 
		extends ExtAction
	{
		public DownAction()
		{
			super(bundle, "Move_Down", "Move_field_down_lower_priority", ImageUtil.loadMenuIcon("arrowdown.png"));
			setResourceKey("MoveDown"); 
			setPrimaryText("tbactionMoveRowDownDialog");
		}

		private boolean canMoveDown (int idx)
		{
			if (getSortObject(idx) == null)
				return false;
			
			// For a list of size 3, the object at sort index 2 cannot move down, since 2 is not
			// less than 3 - 1.
			return getSortIndex(idx) < getSortList(idx).size() - 1;	
		}

		@Override
		public void actionPerformed(ActionEvent ev)
		{
			int idx = grid.ClearSelection(); 

			if (canMoveDown(idx))
			{
				int sortIndex = getSortIndex(idx); 
				FieldSortObjectList list = getSortList(idx); 
				FieldSortObject obj = getSortObject(idx); 
				FieldSortListProvider provider = getProvider(idx);

				list.remove(obj);
				// Moving a in [a,b,c] down gives [b,c] and then, inserting at index 1, [b,a,c].
				list.add(sortIndex + 1, obj);

				grid.refresh(); 
				// The moved object lands one row lower, because rows of the same list are
				// consecutive.
				grid.selectRow(idx + 1);
				grid.setCellRange(-1,-1,-1,-1); 

				provider.sort(); 
			}
		}

		@Override
		public void applyEnabled (ExtAction action)
		{
			boolean enabled = false;
			
	        if (grid.getSelectedRows(false).length == 1)
	        { 
	        	enabled = canMoveDown(grid.ClearSelection());
	        }

			setEnabled(enabled);
		}
	}

	class DeleteAction 
		extends ExtAction
	{
		public DeleteAction()
		{
			super(bundle, "Delete", "Delete_field_from_sort_list", ImageUtil.loadMenuIcon("delete.png"));
			setResourceKey("Delete"); 
			setPrimaryText("tbactionDeleteRowDialog");
		}

		@Override
		public void actionPerformed(ActionEvent ev)
		{
        	// Works on every selected row, unlike the move actions, which need exactly one.
        	int indices[] = grid.getSelectedRows(false); 
			int nb = Array.getLength(indices); 

			// Holds alternating list and object entries; the second loop reads them back in pairs,
			// so the two adds in the first loop must stay in this order.
			ArrayList sortData = new ArrayList();
			// A set, so each affected provider sorts only once even when several of its rows are
			// deleted.
			HashSet providers = new HashSet(); 
			FieldSortObjectList list; 
			FieldSortObject obj; 

			for (int idx = 0; idx < nb; idx+=1) {
				obj = getSortObject(indices[idx]); 
				list = getSortList(indices[idx]); 
			
				sortData.add(list); 
				sortData.add(obj);
				providers.add(getProvider(indices[idx])); 
			}

			for (Iterator i = sortData.iterator(); i.hasNext(); ) {
				FieldSortObjectList l = (FieldSortObjectList) i.next(); 

				FieldSortObject o = (FieldSortObject) i.next(); 
				l.remove(o); 
			}

			grid.refresh(); 
			// Selection returns to the first row after a delete, because the old row indices no
			// longer match the rebuilt outline.
			grid.selectRow(0); 
			grid.setCellRange(-1,-1,-1,-1);

			for (Iterator i = providers.iterator(); i.hasNext(); ) {
				FieldSortListProvider p = (FieldSortListProvider) i.next(); 
				p.sort(); 
			}
		}

		public boolean canDelete (int idx)
		{
			return (getSortObject(idx) != null);   
		}

		@Override
		public void applyEnabled (ExtAction action) 
		{
			// Disabled when the whole panel is disabled or the current row is a root row without a
			// sort object.
			setEnabled (SortByFieldsControl.this.isEnabled() && canDelete(grid.ClearSelection())); 
		}
	}

	class InsertAction 
		extends ExtAction
	{
		public InsertAction()
		{
			super(bundle, "Insert", "Insert_field_into_sort_list", ImageUtil.loadMenuIcon("insertafter.png"));
			setResourceKey("Insert"); 
			setPrimaryText("tbactionInsertRowDialog");
		}

		@Override
		public void actionPerformed(ActionEvent ev)
		{
			int idx = grid.ClearSelection(); 

			// The provider is looked up before addField, because addField resets the row model and
			// the row could then map to a different node.
			FieldSortListProvider provider = getProvider(idx); 
			grid.addField (idx); 
			// addField inserts directly after the current object, so the new entry is the next
			// row.
			grid.selectRow(idx + 1);
			grid.setCellRange(-1,-1,-1,-1);

			provider.sort(); 
		}

		public boolean canInsert (int idx)
		{
			return true; 
		}

		@Override
		public void applyEnabled (ExtAction action) 
		{
			setEnabled (SortByFieldsControl.this.isEnabled() && canInsert(grid.ClearSelection())); 
		}
	}

	/**
	 * Forwards grid selection events to selectionChanged, which hands them to the subclass's
	 * updateState.
	 */
	public class SortByFieldsGridListener
		implements GridSelectionListener
    {
        @Override
        public void onSelectionChanged (GridSelectionEvent event)
        {
    		selectionChanged (event); 
     	}
	}

    public void selectionChanged (GridSelectionEvent event) 
	{
		updateState();
	}

	/**
	 * Serves as its own data model and cell expander. Rows come from rowModel, while outline
	 * behaviour (levels, icons, expand and collapse) is delegated to outlineModel.
	 */
	class SortByFieldsGrid
		extends PopupMenuGrid
		implements GridDataModel, GridCellExpander
	{
		public static final long serialVersionUID = 1L;

		public SortByFieldsGridListener listener = null;
		
		private DefaultComboBoxModel comboModel;
		public GridCellComboBoxEditor comboEditor;
		public GridCellComboBoxRenderer fieldRenderer = new GridCellComboBoxRenderer();
		public GridCellComboBoxRenderer directionRenderer = new GridCellComboBoxRenderer();

		public GridCellCheckBoxEditor checkBoxEditor;
		public GridCellCheckBoxRenderer checkBoxRenderer;

		public SortByFieldsControl owner;
		public boolean showGroup;

		public GridOutlineModel outlineModel;
		public MyIndexerRowDataModel rowModel;
		
		public boolean readOnly;

		public SortByFieldsGrid(SortByFieldsControl owner, boolean showGroup)
		{
			super(null, null, null, false, true); 

			this.owner = owner;
			this.showGroup = showGroup; 

			// The row model is built first and immediately rebuilds its outline; the outline model
			// wraps it afterwards, so the row model's createRowIterator, which reads outlineModel,
			// is only usable once this constructor has passed that line.
			rowModel = new MyIndexerRowDataModel();
			outlineModel = new MyOutlineModel(this, rowModel);

			setComponentName(this.owner.getTitle()); 
			
			setDataModel((GridDataModel) this);
			setEditMode(2); 

			listener = new SortByFieldsControl.SortByFieldsGridListener();
			addSelectionListener(listener); 
			// With readOnly false, isCellEditable returns true for every cell; root rows are made
			// uneditable through their editors instead.
			setReadOnly(false);

			initEditors();
		} 

		private void initEditors()
		{
			// build the direction combo box

			comboModel = new DefaultComboBoxModel();
			// The order is Ascending then Descending, and setCellValue maps the chosen text back
			// to direction 0 or 1.
			comboModel.addElement (bundle.getString("Ascending")); 
			comboModel.addElement (bundle.getString("Descending")); 

			comboEditor = new GridCellComboBoxEditor(comboModel);

			// build the group check box

		    checkBoxEditor = new GridCellCheckBoxEditor();
		    checkBoxRenderer = new GridCellCheckBoxRenderer();
		}

		public boolean isReadOnly()
		{
			return readOnly;
		}

		public void setReadOnly(boolean readOnly)
		{
			this.readOnly = readOnly;
		}

		@Override
		public void customizeRendererInfo(int row, int column, GridCellRendererInfo defaultInfo) 
		{
			super.customizeRendererInfo(row, column, defaultInfo);
		}

        @Override
        public int getNumRows ()
        {
			return GridRowDataModel.Utilities.getLastRowIndex(rowModel, false); 
	   	}

        @Override
        public int getNumColumns ()
        {
        	// Three columns with the group check box, otherwise two; the group column is simply
        	// not counted.
        	return 3 - (showGroup ? 0 : 1); 
   		}

        @Override
        public GridCellEditor getCellEditor (int row, int col, Object defaultEditor)
        {
        	// Rows holding a sort object get a specific editor per column, and other rows keep the
        	// default; either way, the result is passed through the outline model.
        	GridCellEditor editor = super.getCellEditor(row, col, defaultEditor);
			SortNode n = (SortNode)rowModel.getRowData(row); 

         	if (n.value instanceof FieldSortObject)
        	{
	 			if (col == 0)
		 		{ 
			 		FieldSortListProvider provider = owner.getProvider(row); 
			 		FieldListProvider listprovider = provider.createListProvider(sandbox); 

					// A new combo model is built from the provider's current fields on every call,
					// so the choices reflect the fields available at edit time.
					ExtIterator i = listprovider.getFields();                                         	
	         	    editor = new GridCellComboBoxEditor(new IteratorListModel(i));
				}
				else if (col == 1)
		 		{ 
				 	editor = comboEditor;
			 	}
	 			else if (col == 2)
	 			{ 
	 				editor = checkBoxEditor;
	 			}
        	}
        	else if (editor instanceof GridCellTextEditor) 
        	{
        		((GridCellTextEditor) editor).getTextComponent().setEditable (false); 
        	}
        	
        	return outlineModel.getCellEditor2(editor, row, col, defaultEditor);
		}   

        @Override
        public GridCellRenderer getCellRenderer (int row, int column, Object defaultRenderer)
    	{ 
        	// Rows without a sort object keep the default renderer. For sort-object rows, column 0
        	// gets a new combo renderer on each call, while columns 1 and 2 reuse shared
        	// renderers.
        	GridCellRenderer renderer = super.getCellRenderer(row, column, defaultRenderer);
        	SortNode n = (SortNode) rowModel.getRowData(row); 

        	if (n == null || !(n.value instanceof FieldSortObject))
        		return outlineModel.getCellRenderer2(renderer, row, column, defaultRenderer);
        			
        	if (column == 0) { 
	        	renderer = new GridCellComboBoxRenderer();
        	}
        	else if (column == 1) { 
        		renderer = directionRenderer;
			}
        	else if (column == 2) {
				renderer = checkBoxRenderer;
        	}
        	return outlineModel.getCellRenderer2(renderer, row, column, defaultRenderer);
       	}

        @Override
        public Object getColumnHeaderValue (int col)
        {
            // Columns outside the visible range get an empty header; with the group column hidden,
            // column 2 counts as out of range.
            if (col >= 0 && col < getNumColumns())
            { 
            	return columnHeaders[col].text;
            }
       		return ""; 
       	}

        @Override
        public HelpInfo getColumnHeaderHelpInfo (int col)
        {
            if (col >= 0 && col < getNumColumns())
            { 
            	return new HelpInfo(columnHeaders[col]);
            }
            return null;  
		}

        @Override
        public Object getRowHeaderValue (int row)
        {
            return null; 
       	}

        @Override
        public boolean isCellEditable (int row, int col)
		{
			// Depends only on readOnly and not on the row; root rows still show read-only text
			// editors from getCellEditor.
			return !isReadOnly();
        }

        /**
         * Returns null for root rows and for rows with no data, which the actions use to tell root
         * rows from field rows.
         */
        public FieldSortObject getSortObject(int row)
        {
        	SortNode n = (SortNode)rowModel.getRowData(row); 
         	if (n != null && n.value instanceof FieldSortObject)
        		return (FieldSortObject) n.value; 
         	else 
         		return null; 
        }

        /**
         * Root rows also carry their provider's list, so this is non-null for both root and field
         * rows.
         */
        public FieldSortObjectList getSortList(int row)
        {
        	SortNode n = (SortNode)rowModel.getRowData(row);
        	
        	if (n != null)
        		return n.list; 
        	else 
        		return null; 
        }

        /**
         * Must follow any change to a sort list, because the rows are SortNode objects built from
         * the lists at rebuild time.
         */
        public void refresh()
        {
        	rowModel.reset(); // rebuild the outline
        }

		/**
		 * Helper method that collects all of the Fields that may be added to 
		 * the sort list. For some providers only Fields carrying a given flag 
		 * are accepted. 
		 * @param provider The provider for the list
		 * @return The collected java.util.List
		 */
        private ArrayList collectAvailableFields(FieldSortListProvider provider) {
			// Fields keep the provider's iteration order, and any field the current sort list
			// reports as contained is skipped.
			ArrayList list = new ArrayList();

			Iterator i = provider.createListProvider(sandbox).getFields();
			while (i.hasNext()) {
				Field f = (Field) i.next();
				if (!provider.getSortList().contains(f))
				{
					// For providers with id 22 or 17, a field is kept only when it has flag
					// 1048576.
					if ((provider.createListProvider(sandbox).getFieldDataProviderId() == 22 ||
						 provider.createListProvider(sandbox).getFieldDataProviderId() == 17) && !f.hasFlags(1048576)) {
						continue; // skip Fields without the required flag
					}
					list.add(f);
				}
			}

			return list;
		}
        
        /**
         * Adds the first field not yet in the list, right after the current object, and does
         * nothing when no field is left.
         */
        public void addField(int row) {
			FieldSortListProvider provider = getProvider(row); 
			FieldSortObjectList list = getSortList(row); 
			FieldSortObject obj = getSortObject(row); 

			ArrayList fields = collectAvailableFields(provider);

			if (!fields.isEmpty()) {
				// The new object is resolved against the sandbox with the provider's id before it
				// is inserted.
				FieldSortObject bestFSO = new FieldSortObject((Field) fields.get(0));
				bestFSO.resolve(sandbox, provider.createListProvider(sandbox).getFieldDataProviderId());
				// For list [a,b] with b current (index 1), the new object goes in at index 2,
				// giving [a,b,new].
				list.add(list.indexOf(obj) + 1, bestFSO);
				this.rowModel.reset();
			}
		}

		@Override
		public Object getCellValue (int row, int column)
		{
        	// Column 0 shows the field name for field rows and the list provider's text for root
        	// rows. Column 1 shows Ascending for direction 0 and Descending for any other value.
        	// Column 2 shows the grouped flag as a Boolean, and root rows show empty text in
        	// columns 1 and 2.
        	SortNode n = (SortNode) rowModel.getRowData(row); 

            if (n == null)
       			return ""; 

        	if (column == 0)
       			return n.getText(); 
        	else
        	{
        		if (column == 1 && (n.value instanceof FieldSortObject))
        		{
        			if (((FieldSortObject) n.value).getDirection() == 0)
        			{
	           			return bundle.getString("Ascending"); 
        			}
        			else
        			{
	           			return bundle.getString("Descending"); 
        			}
        		}
				else if (column == 2 && (n.value instanceof FieldSortObject))
        		{ 
					if (((FieldSortObject) n.value).getGrouped())
        				return new Boolean(true); 
        			else
        				return new Boolean(false); 
					}
        		else
        		{
        			return ""; 
        		}
        	} 
       	}

		@Override
		public boolean setCellValue (Object value, int row, int column)
		{
        	// Returns true without changing anything when the row has no data or is a root row.
        	SortNode n = (SortNode)rowModel.getRowData(row); 

            if (n == null)
			{ 
            	return true; 
			}

			if (n.value instanceof FieldSortObject)
			{
				FieldSortObject obj = (FieldSortObject) n.value; 

				if (column == 0)
				{
					Object o = null; 

					// A Field value is used as is; any other value is matched by its text against
					// the provider's field names.
					if (value instanceof Field)
					{
						o = value; 
					}
					else
					{
						FieldSortListProvider provider = getProvider(row); 
						FieldListProvider listprovider = provider.createListProvider(sandbox); 
						o = FieldSandboxUtilities.findProviderFieldByName (listprovider, value.toString()); 
					}

					// Returning false leaves the object's field unchanged when no field of that
					// name exists.
					if (o == null)
					{ 
						return false; 
					}

					obj.setField((Field) o); 
					
				}
	
				if (column == 1)
				{
					int s;

					// Only text equal to the localized Ascending string gives direction 0;
					// anything else becomes 1.
					if (((String)value).compareTo(bundle.getString("Ascending")) == 0) { 
						s = 0;
					}
					else
					{
						s = 1; 
					}

					obj.setDirection(s); 
				}

				if (column == 2)
				{
					// The group column's editor is a check box, so its value is expected to be a
					// Boolean.
					obj.setGrouped(((Boolean)(value)).booleanValue()); 
				}
			}

			return true;
		}

		@Override
		public boolean clear (int x, int y) 
		{ 
			// Always reports false for this grid.
			return false; 
		}

		// outline model

        @Override
        public boolean canCollapseRow (int row, int level)
        {
            // The four expand and collapse queries are answered by the outline model.
            return outlineModel.canCollapseRow (row, level); 
        }

        @Override
        public boolean canExpandRow (int row, int level)
        {
        	return outlineModel.canExpandRow (row, level); 
        }
      	
		@Override
		public boolean canCollapseColumn(int row, int level)
		{
			return outlineModel.canCollapseColumn(row, level); 
		}

    	@Override
    	public boolean canExpandColumn(int row, int level)
    	{
    		return outlineModel.canExpandColumn(row, level); 
		}

    	
    	/**
    	 * Root nodes are created once per provider and reused; field nodes are recreated on every
    	 * rebuild.
    	 */
    	class MyIndexerRowDataModel
    		extends IndexerGridRowDataModel
		{
    		public OutlineList outline; 
    		/**
    		 * Each root node's value is the FieldListProvider, which the root row displays through
    		 * toString.
    		 */
    		public SortNode[] rootNodes; 

    		public MyIndexerRowDataModel()
    		{ 
    			int nb = Array.getLength(providers); 
    			rootNodes = new SortNode[nb]; 

    			for (int i = 0; i < nb; i += 1)
    				rootNodes[i] = new SortNode(providers[i].createListProvider(sandbox), providers[i].getSortList());

    			rebuild();          
    		}

    		@Override
    		public ExtIterator createSearchIterator() { 
   				// The search iterator covers every outline node, while the row iterator goes
   				// through the outline model's outliner.
   				return outline.extIterator(); 
			}

			@Override
			public ExtIterator createRowIterator() { 
				return new OutlinerIterator(SortByFieldsGrid.this.outlineModel.getOutliner(), outline.extIterator(), null, true); 
			}

    		@Override
    		public void reset()
    		{ 
    			// The outline is rebuilt before the base reset, so the base model sees the new
    			// rows.
    			rebuild();          
				super.reset(); 
    		}

    		private void addNode (MutableOutlineNode node, int index)
			{
				outline.add(node);
				node.getChildIndex(index);
			}

			private void rebuild()
        	{
				// Created on first use and cleared on every later rebuild, so the same OutlineList
				// instance is kept.
				if (outline == null)
					outline = new OutlineList(); 
				else 
					outline.clear(); 

				if (rootNodes != null)
				{
					FieldSortObjectList list;
					

					for (int idx = 0; idx < rootNodes.length; idx += 1) { 
						// The list is read from the provider on each rebuild, while the root node
						// keeps the list it was given at construction.
						list = providers[idx].getSortList(); 
						// Without an outliner, roots sit at level 0; otherwise they take the
						// outliner's level for the provider, and their fields go one level deeper
						// (level 2 gives children at level 3).
						int index = outliner == null ? 0 : outliner.getLevelOf(providers[idx]);
					
						addNode(rootNodes[idx], index); 

						for (Iterator i = list.iterator(); i.hasNext(); ) { 
							FieldSortObject node = (FieldSortObject) i.next(); 
							SortNode n = new SortNode(node, list); 
							addNode(n, index+1); 
						}
					}
				}
        	}
    	}

    	
    	/**
    	 * Column 0 holds the outline, no row can collapse, and the icon provider is created on
    	 * first request.
    	 */
    	class MyOutlineModel 
			extends GridOutlineModel
    	{
            public MyOutlineNodeIconProvider iconProvider;

        	public MyOutlineModel(Grid grid, IndexerGridRowDataModel model)
        	{ 
        		super(grid, model); 
        	}

        	@Override
        	public OutlineNodeIconProvider getIconProvider ()
        	{
                if (iconProvider == null)
                { 
                    iconProvider = new SortByFieldsControl.SortByFieldsGrid.MyOutlineNodeIconProvider();
                }
                return iconProvider;
        	}
    		
    		@Override
    		public boolean isOutlineColumn (int column)
    		{
    			return column == 0; 
    		}

    		@Override
    		public boolean isCollapsible (Object rowData)
    		{ 
    			return false; 
    		}
    	}

    	
    	/**
    	 * The value is a FieldListProvider for root rows or a FieldSortObject for field rows, and
    	 * list is the sort list the row belongs to.
    	 */
    	class SortNode
    		extends DefaultOutlineListNode
        {
    		public Object value; 
    		public FieldSortObjectList list; 

    		public SortNode(Object value, FieldSortObjectList list)
    		{
    			this.value = value; 
    			this.list = list; 
    		}

    		public SortNode(FieldListProvider value, FieldSortObjectList list)
    		{
    			this.value = value; 
    			this.list = list; 
    		}

			@Override
			public boolean equals(Object obj) {
				if (this == obj)
					return true;
				if (obj == null)
					return false;
				if (getClass() != obj.getClass())
					return false;
				final SortNode other = (SortNode) obj;
				// Equality and hashCode use value only, so two nodes wrapping the same object are
				// equal even if their lists differ.
				return value.equals(other.value);
			}

			@Override
			public int hashCode() {
				final int PRIME = 31;
				int result = 1;
				result = PRIME * result + ((value == null) ? 0 : value.hashCode());
				return result;
			}

			/**
			 * Field rows show the field name, other rows the value's toString, and a null value
			 * gives an empty string.
			 */
			public String getText() { 
	        	if (value instanceof FieldSortObject)
	        		return ((FieldSortObject) value).getFieldName(); 
	        	else if (value != null)        		
	        		return value.toString(); 
	        	else
	        		return "";
            }

			@Override
			public String toString()
			{
				return getText(); 
			}
        }

    	/**
    	 * Each icon is loaded on its first request and cached in its field afterwards.
    	 */
    	class MyOutlineNodeIconProvider
    		implements OutlineNodeIconProvider
    	{
    	    private Icon leafIcon			= null;
    	    private Icon requestIcon		= null;
    	    private Icon commitIcon			= null;
    	    private Icon projectIcon		= null;
    	    private Icon taskIcon			= null;
    	    private Icon issueIcon			= null;
    	    private Icon documentIcon		= null;
    	    private Icon laborAssignmentIcon= null;
    	    private Icon nonLaborAssignmentIcon = null;
    	    private Icon resourceIcon		= null;
    	    private Icon costIcon			= null;

    	    public MyOutlineNodeIconProvider()
    	    {
    	    }

            @Override
            public boolean hasIcons()
        	{
            	// Reports false, although getExpandedIcon can still return icons.
            	return false;
        	}

            @Override
            public Icon getIcon4(Object rowData)
            {
                return null;
            }

        	@Override
        	public Icon getCollapsedIcon(Object rowData)
        	{
        		return null;
        	}

            public Icon getIssueIcon()
            {
                if (issueIcon == null)
                    issueIcon = ImageUtil.loadIcon("miniissues.png");

                return issueIcon;
            }

            public Icon getDocumentIcon()
            {
                if (documentIcon == null)
                    documentIcon = ImageUtil.loadIcon("document.png");

            	return documentIcon;
            }

            public Icon getProjectIcon()
            {
                if (projectIcon == null)
                    projectIcon = ImageUtil.loadIcon("projicon1.png");

            	return projectIcon;
            }

            public Icon getTaskIcon()
            {
                if (taskIcon == null)
                    taskIcon = ImageUtil.loadIcon("taskicon.png");

            	return taskIcon;
            }

            public Icon getResourceIcon()
            {
                if (resourceIcon == null)
                    resourceIcon = ImageUtil.loadIcon("miniresources.png");

            	return resourceIcon;
            }

            public Icon getCostIcon()
            {
                if (costIcon == null)
                    costIcon = ImageUtil.loadIcon("minicostitems.png");

            	return costIcon;
            }

            public Icon getRequestIcon()
            {
                if (requestIcon == null)
                    requestIcon = ImageUtil.loadIcon("resrequest.png");

            	return requestIcon;
            }

            public Icon getCommitIcon()
            {
                if (commitIcon == null)
                    commitIcon = ImageUtil.loadIcon("rescommit.png");

            	return commitIcon;
            }

            public Icon getLaborAssignmentIcon()
            {
                if (laborAssignmentIcon == null)
                    laborAssignmentIcon = ImageUtil.loadIcon("miniasgn.png");

            	return laborAssignmentIcon;
            }

            public Icon getNonLaborAssignmentIcon()
            {
                if (nonLaborAssignmentIcon == null)
                    nonLaborAssignmentIcon = ImageUtil.loadIcon("miniciasgn.png");

            	return nonLaborAssignmentIcon;
            }

            public Icon getLeafIcon()
            {
                if (leafIcon == null)
                    leafIcon = UIManager.getIcon ("Tree.leafIcon");

            	return leafIcon;
            }
           
            @Override
            public Icon getExpandedIcon(Object rowData)
            {
        		// Checks run in the order shown and the first matching type wins; FieldSortObject
        		// rows get the leaf icon, and any other value gets null.
        		if(rowData != null && rowData instanceof SortNode)
        		{
        			if(((SortNode)rowData).value instanceof SampleResourceRequest)
        				return getRequestIcon();
        			if(((SortNode)rowData).value instanceof SampleResourceCommitment)
        				return getCommitIcon();
        			if(((SortNode)rowData).value instanceof SampleProject)
        				return getProjectIcon();
        			if(((SortNode)rowData).value instanceof SampleTask)
        				return getTaskIcon();
        			if(((SortNode)rowData).value instanceof SampleResource)
        				return getResourceIcon();
        			if(((SortNode)rowData).value instanceof SampleCost)
        				return getCostIcon();
        			if(((SortNode)rowData).value instanceof SampleIssue)
        				return getIssueIcon();
        			if(((SortNode)rowData).value instanceof SampleForumFile)
        				return getDocumentIcon();
        			if(((SortNode)rowData).value instanceof SampleLaborAssignment)
        				return getLaborAssignmentIcon();
        			if(((SortNode)rowData).value instanceof SampleNonLaborAssignment)
        				return getNonLaborAssignmentIcon();
        			if(((SortNode)rowData).value instanceof FieldSortObject)
        				return getLeafIcon();
        		}
        		return null;
            }
    	}
	}
}

/*
 * Shows project outline nodes in a tree grid and wires four models that depend on each other. The
 * row model's list builder produces the nodes. The outline model decides which columns expand the
 * tree and which nodes may collapse. The data model reads cell values through each node's field
 * data provider, and the sort model's comparators keep special nodes (type 100 and above) ahead of
 * ordinary ones. resetModels builds these models in order and then hands the outline and sort
 * models back to the row model. The column model points back to the grid so that column moves
 * clear the row cache, and Options stores and restores that column model.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.framework.FieldDataProviderTreeGrid;
import com.selsaza.psnext.framework.FieldSortObjectList;
import com.selsaza.psnext.framework.GroupingFieldGridSortModel;
import com.selsaza.psnext.framework.ProjectOutlineListBuilder;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SingleFieldGridSortModel;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.DefaultGridRowModel;
import com.selsaza.psnext.spreadsheet.FieldColumn;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridComparator;
import com.selsaza.psnext.spreadsheet.FieldGridRenderer;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridOutlineModel;
import com.selsaza.psnext.spreadsheet.GridPopupMenu;
import com.selsaza.psnext.spreadsheet.GridRowDataModel;
import com.selsaza.psnext.spreadsheet.GridSortModel;
import com.selsaza.psnext.spreadsheet.IndexerGridRowDataModel;
import com.selsaza.psnext.spreadsheet.MultiFieldColumn;
import com.selsaza.psnext.spreadsheet.MultiFieldGridComparator;
import com.selsaza.psnext.spreadsheet.OutlineAdjustmentEvent;
import com.selsaza.psnext.spreadsheet.OutlineNodeIconProvider;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.DefaultOutlineListNode;
import com.selsaza.psnext.util.DefaultOutliner;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.OutlineList;
import com.selsaza.psnext.util.Outliner;
import com.selsaza.psnext.util.OutlinerIterator;
import com.selsaza.psnext.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

public class OpenSaveGrid extends FieldDataProviderTreeGrid
    {

	public ClientSession clientSession;
	public ColDef colDef;
	/**
	 * Passed to the row model in resetModels; when true it adds bit 2 to the list builder flags.
	 */
	public boolean workPackagesShown;
	/**
	 * Kept with the narrower OSColumnModel type so resetModels and getFieldModel can pass it on
	 * without a cast.
	 */
	private OSColumnModel columnModel2;
	
	public OpenSaveGrid(Sandbox sandbox, OSColumnModel columnModel, ClientSession session, ColDef colDef, boolean wpShown)
		{
		super(sandbox, columnModel);
		this.columnModel2 = columnModel;
		// Until owner is set, moveColumn only reaches the base model and does not clear this
		// grid's row cache.
		columnModel2.owner = this;
		// resetModels reads the session, column definition and work-package flag, and these are
		// assigned before initializeGrid runs.
		clientSession = session;
		this.colDef = colDef;
		workPackagesShown = wpShown;
		
		initializeGrid();
		// Starts in descending order on the sandbox's primary key field.
		sortModel.setDescending(sandbox.getPrimaryFields().keyField, true);
		}
	
	/**
	 * Sets the grid up for a dialog: the project version listed (published/working), whether
	 * cells take edits, and whether one row or several can be selected.
	 */
	public void configure(int version, boolean readOnly, boolean singleSelect) {
		setEditable(!readOnly);
		// Mode 1 is used for single selection and mode 2 for multiple selection.
		setSelectionMode(singleSelect ? 1 : 2);
		((OSRowDataModel) getFilteredRowModel()).setVersion(version);
	}

	@Override
	public void resetModels() {
		// The row model is created first because each of the other three models takes it. The
		// outline model also needs the column model, and the data model needs both the outline and
		// sort models.
		filteredRowModel = new OSRowDataModel(getSandbox(), this, clientSession, colDef, workPackagesShown);
		super.outlineModel = new OSOutlineModel(getSandbox(), this, filteredRowModel, columnModel2);
		sortModel = new OpenSaveGrid.OSFieldSortModel(getSandbox(), (OpenSaveGrid.OSRowDataModel)filteredRowModel);
		super.dataModel = new OpenSaveGrid.OSDataModel(getSandbox(), filteredRowModel, columnModel2, super.outlineModel, sortModel);
		((OpenSaveGrid.OSRowDataModel)filteredRowModel).setOutlineModel(super.outlineModel);
		((OpenSaveGrid.OSRowDataModel)filteredRowModel).setSortModel(sortModel);
		}
	
	/** The grid's own field column model. */
	public OSColumnModel getFieldModel() {
		return columnModel2;
	}

	@Override
	public void setColumnModel(GridColumnModel columnModel) {
		super.setColumnModel(columnModel);
		// Only field column models are forwarded, because the outline model picks out outline
		// columns by their field.
		if (columnModel instanceof FieldGridColumnModel)
			((OpenSaveGrid.OSOutlineModel)super.outlineModel).setColumnModel((FieldGridColumnModel)columnModel);
		}
	
	@Override
	public FieldListProvider[] getFieldProviders()
		{
		// The order is locked fields, version fields, then the sandbox's own list, which is the
		// same order OSFieldColumn.getProviders returns.
		return new FieldListProvider[] { ProjectOutlineListBuilder.createLockedFieldProvider(getSandbox()),
				ProjectOutlineListBuilder.createVersionFieldProvider(getSandbox()),
				getSandbox().getFieldListProvider() };
		}
	
	@Override
	public GridPopupMenu createPopupMenu(Grid grid, GridDataModel dataModel, int rowNum, int colNum)
		{
		return super.createPopupMenu(grid, dataModel, rowNum, colNum);
		}

	/** the selected nodes of the row model (whole branches for closed nodes), in visible order */
	public LinkedNodeList getSelectedNodes()
		{
		LinkedNodeList nodes = new LinkedNodeList();
		// Copying the row model's LinkedHashSet keeps its insertion order, which is visible-row
		// order.
		nodes.addAll(((OSRowDataModel) getFilteredRowModel()).getSelectedNodes());
		return nodes;
		}

	public LinkedNodeList getLinkedNodes()
		{
		return (LinkedNodeList)this.getRows(new LinkedNodeList(), false);
		}
	
	   @Override
	   public GridCellRenderer getCellRenderer(int row, int col, Object obj) {
	        // A new renderer is made on each call and handed to the outline model, which returns
	        // the renderer for that cell.
	        FieldGridRenderer renderer = new FieldGridRenderer(super.sandbox3);

	        return super.outlineModel.getCellRenderer2(renderer, row, col, obj);
	    }

	
	/**
	 * The no-argument constructor is used when the model is read back through Externalizable; the
	 * Sandbox constructor builds the default column layout.
	 */
	public static class OSColumnModel extends DefaultFieldGridColumnModel implements Externalizable {
		public static final long serialVersionUID = 1L;
		
		public OSColumnModel() { }
		public OSColumnModel(Sandbox sandbox)
			{
			// Columns are added in this order, by numeric field id, from the locked-field
			// provider.
			int[] fieldIds = {1, 5001, 0, 62, 5000};
			addColumnsByIds(ProjectOutlineListBuilder.createLockedFieldProvider(sandbox), fieldIds);
			
			// When the key-field column holds several fields, it also shows the secondary label
			// field.
			FieldColumn column = findColumn(sandbox.getPrimaryFields().keyField);
			if(column instanceof MultiFieldColumn) 
				((MultiFieldColumn)column).addField(sandbox.getSecondaryFields().labelField);
			
			// Each call below runs the moveColumn override, but owner is still null during
			// construction, so only the base model is changed.
			moveColumn(-1, 1);
			
			moveColumn(0, 240);
			moveColumn(1, 90);
			moveColumn(2, 90);
			moveColumn(3, 90);
			
			setSelectedIndex(1);
			}
		
		/**
		 * Used by clone.
		 */
		public OSColumnModel(OpenSaveGrid.OSColumnModel model)
			{
			super(model);
			}

		@Override
		public Object clone()
			{
		return new OpenSaveGrid.OSColumnModel(this);
			}
		
		@Override
		public void writeExternal(ObjectOutput out) throws IOException
			{
			// A format number is written before the base data. readExternal reads it and discards
			// it, so both methods must keep this order.
			out.writeInt(0); // version
			super.writeExternal(out);
			}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
			{
			// The value is not checked, so any format number is accepted.
			in.readInt();
			super.readExternal(in);
			}

		@Override
		public void moveColumn(int from, int to)
			{
			super.moveColumn(from, to);
			// owner is null for models built by Options or by deserialization, and then no cache
			// is cleared.
			if (owner != null)
				{ // affects all rows
				((DefaultGridRowModel)owner.getRowModel()).invalidateCache();
				}
			}

		@Override
		public FieldColumn createColumn(Field field)
			{
			// Every column created from a field is an OSFieldColumn that starts out frozen and
			// hidden.
			FieldColumn column = new OpenSaveGrid.OSColumnModel.OSFieldColumn();
			column.setField(field);
			column.setFrozen(true);
			column.setHidden(true);

			return column;
			}
		
		/**
		 * Set only by the OpenSaveGrid constructor.
		 */
		public OpenSaveGrid owner;

		static class OSFieldColumn extends MultiFieldColumn implements Externalizable {
			public static final long serialVersionUID = 1L;
			public OSFieldColumn() {}
			public OSFieldColumn(OpenSaveGrid.OSColumnModel.OSFieldColumn column)
				{ super(column); }

			@Override
			public Object clone()
				{ return new OpenSaveGrid.OSColumnModel.OSFieldColumn(this); }
			
			@Override
			public void writeExternal(ObjectOutput out) throws IOException
				{
				// Same format number as in OSColumnModel, read back and ignored by readExternal.
				out.writeInt(0); // version
				super.writeExternal(out);
				}

			@Override
			public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
				{
				in.readInt();
				super.readExternal(in);
				}
			
			@Override
			public FieldListProvider[] getProviders(FieldSandbox fieldSandbox)
				{
				// A FieldSandbox that is not a Sandbox makes this cast throw ClassCastException.
				Sandbox sandbox = (Sandbox)fieldSandbox;
				return new FieldListProvider[] { ProjectOutlineListBuilder.createLockedFieldProvider(sandbox),
						ProjectOutlineListBuilder.createVersionFieldProvider(sandbox),
						sandbox.getFieldListProvider() };
				}
			}
		}
	
	public static class OSRowDataModel extends FieldDataProviderTreeGrid.FilteredRowDataModel
		{
		public OSRowDataModel(Sandbox sandbox, Grid owningGrid, ClientSession session, ColDef showMode, boolean showWPs)
			{
			// Builds the flag bits. With showWPs true the value is 2|4|8|0x10 = 30; with false it
			// is 28.
			this(sandbox, session, showMode, (showWPs ? 2 : 0) | 4 | 8 | 0x10);
			// Assigned after the delegating constructor, so it stays null when the four-argument
			// constructor is used directly, and buildOutlineList then skips clearing the grid
			// cache.
			this.owningGrid = owningGrid;
			}
		
		public Grid owningGrid;
		
		public OSRowDataModel(Sandbox sandbox, ClientSession session, ColDef colDef, int flags)
			{
			// The list builder is the only source of rows. Each setter below changes it and then
			// calls reset so that the rows are rebuilt.
			listBuilder = new ListBuilder(sandbox, session, colDef, flags);
			}
		
		public void setOutlineModel(GridOutlineModel outlineModel)
			{
			this.outlineModel = outlineModel;
			// createRowIterator reads outlineModel, so this must run before rows are iterated.
			listBuilder.setOutliner(outlineModel.getOutliner());
			}
		
		public void setSortModel(GridSortModel sortModel)
			{
			this.sortModel = sortModel;
			}

		/** Values read for the rows, by row object; each dialog gives its own map, so sessions never share entries. */
		public HashMap rowCache;
		/** The fields the rows show (the grid's columns). */
		public List fieldList;

		public void setRowCache(HashMap cache)
			{
			rowCache = cache;
			}

		public void setCache(HashMap cache)
			{
			setRowCache(cache);
			}

		/** New fields make the cached values stale, so the cache is emptied. */
		public void setFieldList(List fields)
			{
			fieldList = fields;
			if(rowCache != null)
				rowCache.clear();
			}

		/** Takes the column settings of the grid's column model (its fields). */
		public void applySettings(List settings)
			{
			setFieldList(settings);
			}
		
		public void setIndentLevel(int levels)
			{
			listBuilder.applyVersionFilter(levels);
			reset();
			}
		
		public void setMaxDepth(int viewMode)
			{
			listBuilder.setViewMode(viewMode);
			reset();
			}
		
		public void setColDef(ColDef def)
			{
			listBuilder.setTableDef(def);
			reset();
			}

		/** Shows the projects of the given version only. */
		public void setVersion(int version)
			{
			listBuilder.setVersionFilter(version);
			reset();
			}
		
		public void expandNode(ProjectOpenNode node)
			{
			listBuilder.expandProject(node, false, true);
			}
		
		@Override
		public void setFilterField(FilterField filterField)
			{
			// The wrapper tests type 2 nodes directly, tests type 3 nodes through their nearest
			// type 2 ancestor, and rejects type 105 nodes.
			setFilterCriteria(new PONFilterFieldCriteria(listBuilder.getSandbox(), filterField));
			}
		
		public void setCriteria(Criteria criteria, boolean filtered)
			{
			// The list is rebuilt when criteria arrive while none were set, or when filtering
			// switches from off to on; null criteria never trigger a rebuild. For example, with
			// filterActive false, filtered true and non-null criteria, invalidate runs.
			if (criteria != null && (getUserCriteria() == null || (filtered && !filterActive)))
				{ // rebuild the list when a filter is turned on
				listBuilder.invalidate();
				}
			// Recorded before the base call; createSearchIterator reads this flag.
			filterActive = filtered;
			super.setUserCriteria(criteria);
			}
		
		@Override
		public void setUserCriteria(Criteria criteria)
			{
			// Only a change from no criteria to some criteria rebuilds the list. Replacing one
			// filter with another keeps the list already built.
			if (criteria != null && getUserCriteria() == null)
				{ // rebuild the list when a filter is turned on
				listBuilder.invalidate();
				}
			
			super.setUserCriteria(criteria);
			}
		
		public void setGroupingMap(HashMap groupMap)
			{
			listBuilder.setGroupMap(groupMap);
			reset();
			}
		
		public void setComparator(Comparator comparator)
			{
			listBuilder.setComparator(comparator);
			reset();
			}
		
		public void refresh()
			{
			// Unlike the setters, this forces a rebuild even when no builder setting changed.
			listBuilder.invalidate();
			reset();
			}
		
		@Override
		public ExtIterator createSearchIterator()
			{
			ExtIterator iterator;
			
			// When a second compound criterion exists, dangling items are shown and a filter is
			// active, the list is built flattened for this one iterator. The builder's flattened
			// setting is then restored so later builds are not affected.
			if(super.compoundCriteria.getSecond() != null && listBuilder.isDanglingShown() && filterActive)
				{
				boolean flattened = listBuilder.isFlattened();
				listBuilder.setFlattened(true);
				iterator = listBuilder.buildOutlineList().extIterator();
				listBuilder.setFlattened(flattened);
				}
			else
				iterator = listBuilder.buildOutlineList().extIterator();
			return iterator;
			}
		
		@Override
		public int getNumRows()
			{
			// Math.max keeps an empty model at 0 rather than -1.
			return Math.max(0, super.getNumRows() - 1);  // don't count root node
			}
		
		@Override
		public ExtIterator createRowIterator()
			{
			// Combines the outliner, the built list and the compound criteria into the iterator
			// the grid reads rows from.
			return new OutlinerIterator(outlineModel.getOutliner(), createSearchIterator(), compoundCriteria, true);
			}
		
		class ListBuilder extends ProjectOutlineListBuilder
			{
			public ListBuilder(Sandbox sandbox, ClientSession session, ColDef colDef, int flags) {
				super(sandbox, session, colDef, -5000, 0, flags);
				}

			@Override
			public OutlineList buildOutlineList()
				{
				// The rebuild flag must be read before super.buildOutlineList() resets it; a
				// rebuild drops the model's row indexer and clears the grid's row cache.
				boolean flatten = isRebuildNeeded();
				OutlineList outlineList = super.buildOutlineList();
				if(flatten)
					{
					OSRowDataModel.this.refreshIndexer(true);
					if(owningGrid != null)
						((DefaultGridRowModel)owningGrid.getRowModel()).invalidateCache();
					}
				return outlineList;
				}
			}
		
		public ProjectOutlineListBuilder listBuilder;
		public GridOutlineModel outlineModel;
		public GridSortModel sortModel;
		/**
		 * Set only by setCriteria and read by createSearchIterator.
		 */
		public boolean filterActive;
		
		/**
		 * Types 0, 1 and 105 act as containers, and each of their descendants is collected in
		 * turn. A type 2 node is added if it passes the criteria. A type 3 node is added unless
		 * its nearest type 2 ancestor is already in the set, so a project and its child are not
		 * both returned. Other types are ignored.
		 */
		private void collectNodes(HashSet nodeSet, ProjectOpenNode node, Criteria criteria)
			{
			if(node.getType() == 0 || node.getType() == 1 || node.getType() == 105)
				{
				// expand node
				ExtIterator iterator = new DescendentIterator(listBuilder.buildOutlineList().iteratorAt(((DefaultOutlineListNode)node).getListNode()), true);
				
				// skip root
				iterator.first();
				iterator.next();
				// A type 2 node reached here is added before the type 3 nodes under it, so those
				// children are then left out.
				while(iterator.hasNext())
					collectNodes(nodeSet, (ProjectOpenNode)iterator.next(), criteria);
				}
			else if(node.getType() == 2)
				{
				if(criteria.accepts(node))
					nodeSet.add(node);
				}
			else if(node.getType() == 3)
				{
				ProjectOpenNode current = node;
				do
					{
					current = (ProjectOpenNode)current.getParent2();
					}
				while(current != null && current.getType() != 2);
				
				// current is null when the node has no type 2 ancestor, and the node is then added
				// by itself. It is also added when its project was rejected by the criteria.
				if(current == null || current.getType() != 2 || !nodeSet.contains(current))
					nodeSet.add(node);
				}
			}
		
		// ensures that entire branches are returned when nodes are closed
		public LinkedHashSet getSelectedNodes()
			{
			// The LinkedHashSet drops nodes reached through overlapping branches and keeps the
			// order of the visible rows.
			LinkedHashSet nodeSet = new LinkedHashSet();
			
			// Only visible rows are starting points. Type 2 nodes are tested against the row
			// model's compound criteria, so projects that are filtered out are left out.
			for(ProjectOpenNode node : (Collection<ProjectOpenNode>)outlineModel.collectVisibleRows(new ArrayList()))
				collectNodes(nodeSet, node, compoundCriteria);
			
			return nodeSet;
			}
		
		private class PONFilterFieldCriteria implements Criteria
			{
			public FilterField filterField;
			public Sandbox sandbox;
			
			public PONFilterFieldCriteria(Sandbox sandbox, FilterField filterField)
				{
				this.sandbox = sandbox;
				this.filterField = filterField;
				}
			@Override
			public boolean accepts(Object obj)
				{
				// A null filter accepts every node, and so do node types not handled below, such
				// as 0 and 1.
				if(filterField != null)
					{
					ProjectOpenNode node = (ProjectOpenNode)obj;
					if(node.getType() == 2)
						return filterField.evaluate(sandbox, node.getFieldDataProvider());
					else if(node.getType() == 3)
						{ // evaluated on the nearest ancestor of type 2
						do
							{
							node = (ProjectOpenNode)node.getParent2();
							// A type 3 node with no type 2 ancestor is accepted.
							if(node == null)
								return true;
							}
						while(node.getType() != 2);
						return filterField.evaluate(sandbox, node.getFieldDataProvider());
						}
					else if(node.getType() == 105)
						return false;
					}
				return true;
				}
			@Override
			public Object clone()
				{
				// The copy shares the same FilterField and sandbox.
				return new PONFilterFieldCriteria(sandbox, filterField);
				}
			}
		}
	
	public static class OSOutlineModel extends GridOutlineModel
		{
		public OSOutlineModel(Sandbox sandbox, Grid grid, IndexerGridRowDataModel dataModel, FieldGridColumnModel columnModel)
			{
			super(grid, dataModel);
			this.columnModel = columnModel;
			
			// fields that can expand the outline tree
			columnObjects = new OutlineColumnObjects();
			// Each lookup takes two numeric ids. The fields found here are the only fields for
			// which isOutlineColumn returns true.
			columnObjects.addObject(FieldSandboxUtilities.findFieldByIds(sandbox, 1, 1));
			columnObjects.addObject(FieldSandboxUtilities.findFieldByIds(sandbox, 2, 4));
			columnObjects.addObject(FieldSandboxUtilities.findFieldByIds(sandbox, 19, 0));
			}
		
		@Override
		public boolean isOutlineColumn(int columnNum)
			{
			// Checks the field at that column index in the current column model, which
			// setColumnModel keeps up to date.
			return columnObjects.containsObject(columnModel.getField(columnNum));
			}
		
		public void setColumnModel(FieldGridColumnModel columnModel)
			{
			this.columnModel = columnModel;
			}
		
		@Override
		public OutlineNodeIconProvider getIconProvider()
			{ return new ProjectOpenNode.IconProvider(); }
		
		@Override
		public Outliner createOutliner()
			{ return new OSOutliner(); }

		/**
		 * Expansion state is neither saved nor restored: null is returned here and incoming maps
		 * are ignored.
		 */
		@Override
		public HashMap getExpansionStates()
			{ return null; }
		
		@Override
		public void setExpansionStates(HashMap state)
			{ }
		
		public FieldGridColumnModel columnModel;
		public OutlineColumnObjects columnObjects;
		
		class OSOutliner extends DefaultOutliner
			{
			public OSOutliner()
				{ }

			@Override
			public boolean isExpandable(Object obj)
				{
				// A node holding a BasicProject can expand only if the builder shows dangling
				// items and the project has work packages. Other nodes follow the default
				// outliner.
				Object dataNode =((ProjectOpenNode)obj).getObject();
				if(dataNode instanceof BasicProject)
					return ((OSRowDataModel)getDataModel(OSOutlineModel.this)).listBuilder.isDanglingShown() && ((BasicProject)dataNode).hasWorkPackages();
				
				return super.isExpandable(obj);
				}
			}
		
		@Override
		public boolean isCollapsible(Object obj)
			{
			if(obj instanceof ProjectOpenNode)
				{
				ProjectOpenNode node = ((ProjectOpenNode)obj);
				if(node.getType() == 102)
					return false; // cannot be collapsed
				else if(node.getType() == 101)
					return false; // cannot be collapsed
				else if(node.getType() == 103)
					return false; // cannot be collapsed
				// A type 2 node whose children are already in the outliner cannot collapse; one
				// with no children can.
				if(this.getOutliner().hasChildrenOf(obj))
					if(node.getType() == 2)
						return false;
				}

			return true;
			}
		
		/**
		 * Lets the inner OSOutliner read the outline model's dataModel field.
		 */
		public static IndexerGridRowDataModel getDataModel(OpenSaveGrid.OSOutlineModel outlineModel) {
            return ((GridOutlineModel)outlineModel).dataModel;
        }

		@Override
		public void adjustmentChanged(OutlineAdjustmentEvent e)
			{
			// At outline level 0, type 101 and 103 nodes set the current container's enabled and
			// busy flags from their expanded state. A type 2 node at level 0 takes this branch, so
			// it is never passed to expandNode.
			if(e.getSource() instanceof ProjectOpenNode && ((ProjectOpenNode)e.getSource()).getOutlineLevel() == 0)
				{
				if(((ProjectOpenNode)e.getSource()).getType() == 101)
					StaticContainer.getCurrentContainer().enabled = ((ProjectOpenNode)e.getSource()).isExpanded();
				else if(((ProjectOpenNode)e.getSource()).getType() == 103)
					StaticContainer.getCurrentContainer().busy = ((ProjectOpenNode)e.getSource()).isExpanded();
				}
			else if(e.getSource() instanceof ProjectOpenNode && ((ProjectOpenNode)e.getSource()).getType() == 2
					&& ((ProjectOpenNode)e.getSource()).isExpanded())
				((OSRowDataModel)super.dataModel).expandNode((ProjectOpenNode)e.getSource());
			
			// The base handler runs last, after any children have been loaded.
			super.adjustmentChanged(e);
			}
		}
	
	public static class OSDataModel extends FieldDataProviderTreeGrid.FieldDataProviderDataModel
		{
		public GridOutlineModel outlineModel;
		
		public OSDataModel(Sandbox sandbox, GridRowDataModel rowDataModel, FieldGridColumnModel columnModel, GridOutlineModel outlineModel,
				GridSortModel sortModel)
			{
			super(sandbox, rowDataModel, columnModel, sortModel);
			this.outlineModel = outlineModel;
			}
		
		@Override
		public Object getCellValue(int row, int col)
			{
			if(col >= 0 && row >= 0 && outlineModel.isOutlineColumn(col))
				{ // special nodes show their own name in outline columns
				ProjectOpenNode node = (ProjectOpenNode)super.rowModel.getRowData(row);
				// Node types 0 and 100 or above show getDisplayName in outline columns; every
				// other type falls through to its field value.
				if(node != null && (node.getType() >= 100 || node.getType() == 0))
					return node.getDisplayName();
				}
			return super.getCellValue(row, col);
			}
		
		@Override
		public boolean isCellEditable(int row, int col)
			{
			// Returns false for every cell, regardless of the grid's editable setting.
			return false;
			}
		
		public String getNodeText(Object obj)
			{
			return ((ProjectOpenNode)obj).getDisplayName();
			}
		
		@Override
		public FieldDataProvider getProvider(int row, int col, boolean flag)
			{
			ProjectOpenNode node = (ProjectOpenNode)super.rowModel.getRowData(row);
			// A row with no node gives a null provider instead of throwing.
			return node != null ? node.getFieldDataProvider() : null;
			}
		
		/**
		 * Only type 2 and 3 nodes are selectable. With includeExpanded, expanded type 0 and 1
		 * nodes are also selectable. Objects that are not ProjectOpenNodes are rejected.
		 */
		public Criteria getSelectionCriteria(boolean includeExpanded)
			{
			class IncludeInSelectionCriteria implements Criteria
				{
				private boolean includeExpanded;
				
				public IncludeInSelectionCriteria(boolean includeExpanded)
					{
					this.includeExpanded = includeExpanded;
					}
				
				@Override
				public boolean accepts(Object obj)
					{
					if(obj instanceof ProjectOpenNode)
						{
						ProjectOpenNode node = (ProjectOpenNode)obj;
						if(includeExpanded)
							return node.getType() == 2 || node.getType() == 3 || (node.getType() == 0 || node.getType() == 1) && node.isExpanded();
						return node.getType() == 2 || node.getType() == 3;
						}
					return false;
					}
				
				@Override
				public Object clone()
					{
					return new IncludeInSelectionCriteria(includeExpanded);
					}
				}
			return new IncludeInSelectionCriteria(includeExpanded);
			}
		}
	
	/**
	 * Puts special nodes (type 100 and above) before all others and orders them among themselves
	 * by type. Ordinary nodes are ordered by the delegate, then by getVersion3, then by display
	 * name.
	 */
	public static class OSComparator implements Comparator
		{
		public Comparator delegate;
		public OSComparator(Comparator delegate)
			{
			this.delegate = delegate;
			}
		@Override
		public int compare(Object obj1, Object obj2)
			{
			ProjectOpenNode node1 = (ProjectOpenNode) obj1;
			ProjectOpenNode node2 = (ProjectOpenNode) obj2;
			int result;
			if (node1.getType() >= 100)
				{
				if (node2.getType() >= 100)
					result = node1.getType() - node2.getType();
				else
					result = Integer.MIN_VALUE;
				}
			else
				{
				if (node2.getType() >= 100)
					result = Integer.MAX_VALUE;
				else
					{
					result = delegate.compare(obj1, obj2);
					if (result == 0)
						{
						// Ties on the delegate put the lower version first; for example, versions
						// 1 and 2 give -1.
						result = node1.getVersion3() - node2.getVersion3();
						if (result == 0)
							result = Util.compareStrings(node1.getDisplayName(), node2.getDisplayName());
						}
					}
				}
			return result;
			}
		}
	
	public static class OSFieldSortModel extends SingleFieldGridSortModel
		{
		public OSFieldSortModel(Sandbox sandbox, OpenSaveGrid.OSRowDataModel rowDataModel)
			{
			super(sandbox);
			this.rowDataModel = rowDataModel;
			}

		@Override
		public Comparator getComparator()
			{
			// Each call wraps a new base comparator, so special nodes keep their place whichever
			// field is sorted.
			return new MyComparator(super.getComparator());
			}
		
		@Override
		public void clearSort()
			{
			// Hands the builder a comparator built from the model's current state and resets the
			// rows; the order itself is not dropped.
			rowDataModel.listBuilder.setComparator(getComparator());
			rowDataModel.reset();
			}
		
		class MyComparator extends OpenSaveGrid.OSComparator implements FieldGridComparator
			{
			public MyComparator(Comparator baseComparator)
				{ super(baseComparator); }
			@Override
			public boolean isAscending() { return !isDescending(); }
			@Override
			public Field getField() { return getSortField(); }
			}
		public OpenSaveGrid.OSRowDataModel rowDataModel;
		}

	public static class OSGroupingSortModel extends GroupingFieldGridSortModel
		{
		public OSGroupingSortModel(Sandbox sandbox, HashMap<Integer, FieldSortObjectList> ascendingMap, OpenSaveGrid.OSRowDataModel rowDataModel)
			{
			super(sandbox, ascendingMap);
			this.rowDataModel = rowDataModel;
			}

		@Override
		public Comparator getComparator()
			{
			return new MyComparator(super.getComparator());
			}
		
		@Override
		public void clearSort()
			{
			rowDataModel.listBuilder.setComparator(getComparator());
			// Instead of resetting the rows itself, this posts event 186 on the current sandbox's
			// event bus.
			Util.getSandbox().getEventBus().post(this, 186);
			}
		
		class MyComparator extends OpenSaveGrid.OSComparator implements FieldGridComparator, MultiFieldGridComparator
			{
			public MyComparator(Comparator comparator)
				{ super(comparator); }
			@Override
			public boolean isAscending() { return true; }
			@Override
			public Field getField() { return null; }
			@Override
			public boolean acceptsField(Field field)
				{ return OSGroupingSortModel.this.isAscending(field); }
			@Override
			public boolean isGroupField(Field field)
				{ return OSGroupingSortModel.this.isSortColumn(field); }
			}
		public OpenSaveGrid.OSRowDataModel rowDataModel;
		}

	public static class Options implements Externalizable
	{
		public static final long serialVersionUID = 1L;
		private OpenSaveGrid.OSColumnModel columnModel;

		public Options() {}

		public Options(Sandbox sandbox) { this.columnModel = new OpenSaveGrid.OSColumnModel(sandbox); }

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// A format number is written first; readExternal reads it and ignores it.
			out.writeInt(0); // version
			out.writeObject(this.columnModel);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			in.readInt();
			this.columnModel = ((OpenSaveGrid.OSColumnModel)in.readObject());
		}

		/**
		 * A restored column model is pruned against the sandbox and against
		 * ProjectOutlineListBuilder.FieldCriteria. If no model was read, a default one is built.
		 * The method always returns true.
		 */
		public boolean initialize(Sandbox sandbox) {
			if (this.columnModel != null) {
				this.columnModel.pruneBySandbox(sandbox);
				this.columnModel.pruneByCriteria(new ProjectOutlineListBuilder.FieldCriteria());
			} else {
				this.columnModel = new OpenSaveGrid.OSColumnModel(sandbox);
			}
			return true;
		}

		public OpenSaveGrid.OSColumnModel getColumnModel() {
			return this.columnModel;
		}
	}
	}

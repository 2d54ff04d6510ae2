/*
 * Shows a project's tasks, narrowed by a filter, as an outline whose name column is drawn and
 * handled by outline node components, and keeps the set of tasks the user has expanded.
 * TaskOutliner answers expansion queries from selectedTasks, so expanding a node adds it to that
 * set and collapsing removes it. The data model walks the project's task list through an
 * OutlinerIterator built on that outliner and the filter. Clicking an outline node flips its
 * membership and invalidates the model, while sandbox messages prune or empty the set; drag and
 * drop is turned off.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellLabelRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.OutlineAdjustmentEvent;
import com.selsaza.psnext.spreadsheet.OutlineAdjustmentListener;
import com.selsaza.psnext.spreadsheet.OutlineNodeEditor;
import com.selsaza.psnext.spreadsheet.OutlineNodeRenderer;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.DefaultOutliner;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.Outliner;
import com.selsaza.psnext.util.OutlinerIterator;

import java.awt.datatransfer.DataFlavor;
import java.util.HashSet;
import java.util.Iterator;

public class TaskChooserGrid extends FieldGrid implements MessageListener, OutlineAdjustmentListener
{
	private OutlineNodeRenderer nodeRenderer;
	private OutlineNodeEditor nodeEditor;
	private TaskChooserOutlineIconProvider iconProvider;
	/**
	 * Tasks currently expanded in the outline. TaskOutliner reads and writes this set, so it must
	 * exist before any rendering or row iteration.
	 */
	public HashSet selectedTasks;
	public DataModel dataModel;
	private Outliner outliner;
	
	public TaskChooserGrid(Sandbox sandbox, Project p, Criteria taskFilter)
	{
		super(sandbox, null, null, null, true, true);
		
		setGridName("gridTaskChooser");
		
		ColumnModel gcm = new ColumnModel(sandbox);
		this.selectedTasks=new HashSet();
		// Created before the node renderer and editor below, because both are handed this
		// outliner.
		this.outliner=new TaskOutliner();
		
		this.dataModel=new DataModel(sandbox, gcm, p, taskFilter);
		
		this.setDataModel(this.dataModel);
		
		this.setColumnModel(gcm);
		
		this.setFrozenColumns(1);
		
		this.iconProvider = new TaskChooserOutlineIconProvider();
		
		nodeRenderer=new OutlineNodeRenderer(new GridCellLabelRenderer(), this.outliner);
		nodeRenderer.getNodePanel().setIconProvider(this.iconProvider);
	
		nodeEditor=new OutlineNodeEditor(new TCellEditor(), this.outliner);
		nodeEditor.getNodePanel().setIconProvider(this.iconProvider);
		nodeEditor.addAdjustmentListener(this);
		
		this.getGridComponent().setDropTarget(null); // We don't need drag and drop on this grid
	}
	
	@Override
	public void adjustmentChanged(OutlineAdjustmentEvent e)
	{
		// Toggles the node: a task already in selectedTasks counts as expanded and is removed,
		// otherwise it is added. A non-Task source still triggers the refresh below.
		if(e.getSource() instanceof Task)
		{
			Task t=(Task)e.getSource();
			boolean expanded = this.outliner.hasChildrenOf(t);
			this.outliner.setExpanded(t, !expanded);
		}
		// Invalidating the model makes the next row walk rebuild the visible rows from the changed
		// expansion set; the cells are then refreshed.
		this.dataModel.invalidate();
		this.refreshCells(-1, -1, -1, -1);
	}
	
	@Override
	public GridCellRenderer getCellRenderer(int row, int col, Object value)
	{
		FieldGridColumnModel m=(FieldGridColumnModel)this.getColumnModel();
		if(m.getField(col)==this.getSandbox().getTaskFields().nameField)
		{
			// One renderer instance serves every row of the name column, so its node is reset to
			// this row's provider on each call before it is returned.
			this.nodeRenderer.setNode(this.dataModel.getProvider(row, col, false));
			return nodeRenderer;
		}
		else
		{
			return super.getCellRenderer(row, col, value);
		}
	}
	
	@Override
	public GridCellEditor getCellEditor(int row, int col, Object value)
	{
		FieldGridColumnModel m=(FieldGridColumnModel)this.getColumnModel();
		if(m.getField(col)==this.getSandbox().getTaskFields().nameField)
		{
			// Same pattern as the renderer: the shared node editor is pointed at the row's
			// provider before it is returned.
			this.nodeEditor.setNodeValue(this.dataModel.getProvider(row, col, false));
			return nodeEditor;
		}
		else
		{
			return super.getCellEditor(row, col, value);
		}
	}
	
	@Override
	public boolean isDragEnabled()
	{
		return false;
	}
	
	@Override
	public boolean acceptsDataFlavor(DataFlavor supportedFlavor)
	{
		return false;
	}
	
	static class ColumnModel extends DefaultFieldGridColumnModel
	{
		public ColumnModel(Sandbox sandbox)
		{
			addColumnWithWidth(sandbox.getTaskFields().idField, 56);
			addColumnWithWidth(sandbox.getTaskFields().idField, 64);
			addColumnWithWidth(sandbox.getTaskFields().nameField, 220);
		}
	}
	
	/**
	 * Wrapped by the outline node editor; refusing every edit keeps the task name text read-only.
	 */
	class TCellEditor extends GridCellTextEditor
	{
		@Override
		public boolean canEditCell(GridCellEditorInfo info, int row, int col)
		{
			return false;
		}
	}
	
	class DataModel extends TaskGridDataModel
	{
		private Project p;
		private Criteria taskFilter;
		
		public DataModel(Sandbox sandbox, FieldGridColumnModel cm, Project p, Criteria taskFilter)
		{
			super(sandbox, cm);
			
			this.taskFilter=taskFilter;
			this.p=p;
		}
		
		@Override
		public ExtIterator getBackingIterator()
		{
			// With no project there is no backing list; getRowIterator and pruneSelectedTasks both
			// handle this null.
			if(p==null)
				return null;
			else
				return p.getTaskListIterator();
		}
		
		@Override
		public ExtIterator getRowIterator()
		{
			ExtIterator it=getBackingIterator();
			// The outliner decides which children appear, based on selectedTasks, and taskFilter
			// decides which tasks pass; a new iterator is built on every call.
			if(it!=null)
				return new OutlinerIterator(TaskChooserGrid.getOutliner(TaskChooserGrid.this),
											it, this.taskFilter, false);
			else 
				return null;
		}
		
        @Override
        public int getNumRows()
        {
            // Reports one row fewer than the base model, never below zero: 5 rows become 4, and 0
            // rows stay 0.
            return Math.max(0,super.getNumRows()-1);
        }
        
		@Override
		public boolean isCellEditable(int row, int col)
		{
			// Only the name column counts as editable; its editor is the outline node editor,
			// whose inner text editor refuses text edits.
			return this.getColumnModel().getField(col)==getSandbox().getTaskFields().nameField;
		}
	}
	
	/**
	 * Treats outline expansion as selection: a node shows children exactly when it is in
	 * selectedTasks.
	 */
	class TaskOutliner extends DefaultOutliner
	{	
		@Override
		public boolean hasChildrenOf(Object n)
		{
			return selectedTasks.contains(n);
		}
		
		@Override
		public void setExpanded(Object n, boolean e)
		{
			if(e)
				selectedTasks.add(n);
			else
				selectedTasks.remove(n);
		}
	}
	
	/**
	 * Static accessor so the inner data model can reach the outliner of its enclosing grid.
	 */
	public static Outliner getOutliner(TaskChooserGrid grid)
	{
		return grid.outliner;
	}
	
	/**
	 * Drops selected tasks no longer in the project's task list; with no project the set is
	 * emptied. An empty set is left untouched.
	 */
	public void pruneSelectedTasks()
	{
		if(this.selectedTasks.size()>0)
		{
			// Copy of the current task list, so each membership test below is a hash lookup rather
			// than a walk of the list.
			HashSet flatSet=new HashSet();
			
			ExtIterator it=this.dataModel.getBackingIterator();
			
			if(it!=null)
			{
				// Rewinds the iterator, which an earlier walk may have left part-way through.
				it.reset();
				while(it.hasNext())
				{
					flatSet.add(it.next());
				}
				
				Iterator lit=this.selectedTasks.iterator();	
				// Removing through the iterator keeps the set consistent while it is being walked;
				// for example, selected {A, B} with list {A, C} leaves {A}.
				while(lit.hasNext())
					if(!flatSet.contains(lit.next()))
						lit.remove();
			}
			else
			{
				this.selectedTasks.clear();
			}
		}
	}
	
	@Override
	public void onMessage(Object source, int messageType)
	{	
		// The first group of message types prunes the set to tasks still present, and the second
		// empties it. Both then invalidate the model and repaint so the rows are rebuilt.
		switch(messageType)
		{
			case 101:
			case 103:
			case 158:
			case 218:
				pruneSelectedTasks();
				dataModel.invalidate();
				this.repaint();
				break;
			case 104:
			case 107:
			case 113:
				this.selectedTasks.clear();
				dataModel.invalidate();
				this.repaint();
				break;
			default:
				break;
		}
	}
}

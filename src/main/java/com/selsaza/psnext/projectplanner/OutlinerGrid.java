/*
 * Grid that draws and edits its outline columns through one shared hierarchical node renderer and
 * editor. It turns cell selection, newly created rows, focus arriving from outside and expand or
 * collapse requests into sandbox state changes and posted queue messages. Columns listed by
 * setFields get the outline treatment, and the others keep the inherited renderer and editor.
 * Toggles from the editor's adjustment events and from the GridCellExpander row calls all go
 * through adjustmentChanged. selectProvider turns a chosen provider into the sandbox's current
 * task, project, resource or cost.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.IndexerFieldGridDataModel;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.spreadsheet.FdpCreatedListener;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellExpander;
import com.selsaza.psnext.spreadsheet.GridCellLabelRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridRowModel;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.OutlineAdjustmentEvent;
import com.selsaza.psnext.spreadsheet.OutlineAdjustmentListener;
import com.selsaza.psnext.spreadsheet.OutlineNodeEditor;
import com.selsaza.psnext.spreadsheet.OutlineNodeIconProvider;
import com.selsaza.psnext.spreadsheet.OutlineNodeRenderer;
import com.selsaza.psnext.util.DefaultOutliner;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ModifyTracker;
import com.selsaza.psnext.util.Outliner;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/**
 * an outline grid
 */
public class OutlinerGrid extends SchedulerFieldGrid
	implements FocusListener, OutlineAdjustmentListener, 
		GridSelectionListener, FdpCreatedListener, GridCellExpander
{
	/**
	 * Kept alongside the inherited model to read node values and to register as created-listener;
	 * setDataModel keeps it in step, and it stays null until a view assigns a model.
	 */
	private FieldGridDataModel _model;
	private Sandbox _sandbox;
	
	/**
	 * Never null after construction, because the constructor substitutes a DefaultOutliner when
	 * none is given.
	 */
	public Outliner _outliner;
	public OutlineNodeRenderer _renderer;
	public OutlineNodeEditor _editor;
	public OutlineNodeIconProvider _iconProvider;
	/**
	 * Last component inside this grid that took focus from it, or null when focus went outside;
	 * focusGained compares against it.
	 */
	private Component _oppositeComponent;
	/**
	 * Outline columns, matched by containsField; while null, no column is outlined.
	 */
	private Field[] _fields;
	/**
	 * Key under which the sandbox stores the root project for getProject and setProject; fixed at
	 * construction.
	 */
	private long _projectId;
	// Icon display modes of the outline column and of the row header, chosen by the view
	// (PortFolderView sets 2 for both); 0 until a view sets them.
	private int _outlineIconMode;
	private int _rowIconMode;

	public OutlinerGrid(
		Sandbox sandbox,
		ExtActionDelegator delegator,
		FieldGridDataModel dataModel,
		GridRowModel rowModel,
		FieldGridColumnModel columnModel,
		Outliner outliner,
		boolean swapEnabled,
		boolean noChooser,
		long projectId)
	{
		super(sandbox, delegator, dataModel, rowModel, columnModel, swapEnabled, noChooser);
		_sandbox = sandbox;
		_model = dataModel;
		_outliner = (outliner != null) ? outliner : new DefaultOutliner();
		_projectId = projectId;
		_fields = null;
		_oppositeComponent = null;

		_iconProvider = new PlannerOutlineIconProvider();

		// add a hierarchical renderer -------------------

		// (the advanced renderer's theRenderer instance is changed
		// per call, so we just construct one instance here and reuse it)
		_renderer = new OutlineNodeRenderer(new GridCellLabelRenderer(), _outliner);
		// Renderer and editor share one icon provider, so both draw the same node icons.
		_renderer.getNodePanel().setIconProvider(_iconProvider);

		// add a hierarchical editor ---------------------

		// (the advanced editor's theEditor instance is changed
		// per call, so we just construct one instance here and reuse it)
		_editor = new OutlineNodeEditor(new GridCellTextEditor(), _outliner);
		_editor.getNodePanel().setIconProvider(_iconProvider);
		// Expand and collapse clicks made inside the editor arrive in adjustmentChanged.
		_editor.addAdjustmentListener(this);

		// We will have to use some knowledge of who gets the focus.
		getGridComponent().addFocusListener(this);

		addSelectionListener((GridSelectionListener)this);
		// a view that sets its model later (PortFolderView) has none yet
		if (dataModel != null)
			dataModel.addCreatedListener(this);
	}

	@Override
	public void focusGained(FocusEvent e)
	{
		// find out who it is
		// ignore if its somebody on the same window or
		// the component that lost the focus before

		Component opposite = e.getOppositeComponent();
		boolean isContained = isAncestorOf( opposite);

		// Posts message 100 only when focus comes from outside this grid, so moves between the
		// grid's own parts raise nothing. The message is queued so it is handled after focus has
		// settled.
		if (!isContained && (_oppositeComponent == null || _oppositeComponent != opposite))
		{
			// post a message after the focus is really set
			_sandbox.getMessageQueue().post(this, 100);
		}
	}

	@Override
	public void focusLost(FocusEvent e)
	{
		// remember the opposite component only if it is inside this grid
		_oppositeComponent = e.getOppositeComponent();

		// Containment is checked after the assignment, so an outside or null opposite leaves the
		// field null.
		if (!isAncestorOf( _oppositeComponent))
		{
			_oppositeComponent = null;
		}
	}

	public void setOutlineIconMode(int mode)
	{
		_outlineIconMode = mode;
		repaint();
	}

	public void setRowIconMode(int mode)
	{
		_rowIconMode = mode;
		repaint();
	}

	public void setFields(Field[] theFields)
	{
		_fields = theFields;
	}

	public boolean containsField(Field column)
	{
		boolean success = false;

		// A null column, or no fields set, yields false.
		if (column != null && _fields != null)
		{
			for (int i = 0; i < _fields.length; ++i)
			{
				// Matches on id and category rather than identity, so a distinct Field instance
				// describing the same column still counts.
				if (column.getId() == _fields[i].getId() &&
					column.getCategory() == _fields[i].getCategory())
				{
					success = true;
					break;
				}
			}
		}

		return success;
	}

	/**
	 * Toggles a node inside one undo edit of kind 218. Both branches pass setExpanded the negation
	 * of hasChildrenOf(node), the same flag summarizeAll passes as its summary argument; only the
	 * undo label differs. Example: a node with hasChildrenOf true is recorded as Expand_Task and
	 * gets setExpanded(node, false).
	 */
	@Override
	public void adjustmentChanged(OutlineAdjustmentEvent e)
	{
		Object node = e.getSource();

		if (_outliner.hasChildrenOf(node))
		{
			_sandbox.getUndoManager().beginEdit("Expand_Task", 218);
			_outliner.setExpanded(node, !_outliner.hasChildrenOf(node));
			_sandbox.getUndoManager().endEdit();
		}
		else
		{
			_sandbox.getUndoManager().beginEdit("Collapse_Task", 218);
			_outliner.setExpanded(node, !_outliner.hasChildrenOf(node));
			_sandbox.getUndoManager().endEdit();
		}

		// Posted after endEdit, so receivers see the finished change.
		_sandbox.getMessageQueue().post(this, 218);
	}

	/**
	 * Reads the node behind a cell, passing false as getValueAt's third argument; the renderer,
	 * editor, expander and selection paths all get nodes this way.
	 */
	public Object getCellValue2(int row, int column)
	{
		return _model.getValueAt(row, column, false);
	}

	@Override
	public void setDataModel(GridDataModel dataModel)
	{
		super.setDataModel(dataModel);
		// Registers only when the model actually changes, so setting the same model again adds no
		// second listener. Any non-null model must be a FieldGridDataModel or the cast throws.
		if (dataModel != null && dataModel != _model)
			((FieldGridDataModel)dataModel).addCreatedListener(this);
		_model = (FieldGridDataModel)dataModel;
	}

	public long getProjectId() { return _projectId; }

	/**
	 * GridCellExpander methods
	 */
	@Override
	public boolean canExpandRow(int row, int column)
	{
		// Despite the query name, a positive answer also performs the toggle through
		// adjustmentChanged, so the caller must not toggle again. True only for an expandable node
		// whose hasChildrenOf is true.
		boolean success = false;

		Object node = getCellValue2(row, column);

		if (_outliner.isExpandable(node) && _outliner.hasChildrenOf(node))
		{
			adjustmentChanged(new OutlineAdjustmentEvent(node));
			success = true;
		}

		return success;
	}

	@Override
	public boolean canCollapseRow(int row, int column)
	{
		// Mirror of canExpandRow: toggles and returns true for an expandable node whose
		// hasChildrenOf is false.
		boolean success = false;

		Object node = getCellValue2(row, column);

		if (_outliner.isExpandable(node) && !_outliner.hasChildrenOf(node))
		{
			adjustmentChanged(new OutlineAdjustmentEvent(node));
			success = true;
		}

		return success;
	}

	/**
	 * Only reports and toggles nothing, using the same condition as canCollapseRow.
	 */
	@Override
	public boolean canExpandColumn(int row, int column)
	{
		boolean success = false;

		Object node = getCellValue2(row, column);

		if (_outliner.isExpandable(node) && !_outliner.hasChildrenOf(node))
		{
			success = true;
		}

		return success;
	}

	/**
	 * True for any expandable node whatever its hasChildrenOf state; nothing is toggled.
	 */
	@Override
	public boolean canCollapseColumn(int row, int column)
	{
		boolean success = false;

		Object node = getCellValue2(row, column);

		if (_outliner.isExpandable(node))
		{
			success = true;
		}

		return success;
	}

	/**
	 * The returned outline renderer is one shared instance reset on every call with the current
	 * delegate and node, so it holds only until the next call. The node comes from getCellValue2,
	 * not from the value argument.
	 */
	@Override
	public GridCellRenderer getCellRenderer(int row, int column, Object value)
	{
		GridCellRenderer delegate = super.getCellRenderer(row, column, value);

		if(containsField( ((FieldGridColumnModel)getColumnModel()).getField(column) ))
		{
			_renderer.setContentRenderer(delegate);
			_renderer.setNode(getCellValue2(row, column));

			return _renderer;
		}

		return delegate;
	}

	/**
	 * Same sharing as the renderer: one editor instance is rewired per call, wrapping the
	 * inherited editor for outline columns.
	 */
	@Override
	public GridCellEditor getCellEditor(int row, int column, Object value)
	{
		GridCellEditor delegate = super.getCellEditor(row, column, value);

		if(containsField( ((FieldGridColumnModel)getColumnModel()).getField(column) ))
		{
			_editor.setDelegate(delegate);
			_editor.setNode(getCellValue2(row, column));

			return _editor;
		}

		return delegate;
	}

	/**
	 *
	 * Project related methods
	 */
	public Project getProject(long projectId)
	{
		return _sandbox.getProject(projectId);
	}

	public void setProject(long projectId, Project project)
	{
		_sandbox.setProject(projectId, project);
	}

	/**
	 * 
	 * Selection related methods 
	 */
	public void selectProvider(FieldDataProvider provider)
	{
		// Other provider types, and null, change nothing.
		if (provider instanceof Task || provider instanceof Assignment || provider instanceof Project)
		{
			Project project = null;
			Task task = null;

			if (provider instanceof Task)
			{
				task = (Task)provider;
				project = task.getProject();
			}
			else if (provider instanceof Project)
			{
				project = (Project)provider;
				task = null;
			}
			else if (provider instanceof Assignment)
			{
				task = ((Assignment)provider).getTask();
				project = task.getProject();
			}

			// Example: a task from a project other than the one stored under _projectId replaces
			// that stored project, becomes current in slot 2 and posts 107. A Project equal to the
			// stored one while a task is current clears slot 2 to null and posts 105.
			Project rootProject = getProject(_projectId);
			if (project != null && project != rootProject)
			{
				setProject(_projectId, project);
				// For a Project provider the task is null here, so the current task slot is
				// cleared.
				_sandbox.setCurrent(2, task);
				_sandbox.getMessageQueue().post(this, 107);
			}
			else if (task != _sandbox.getCurrent(2))
			{
				_sandbox.setCurrent(2, task);
				_sandbox.getMessageQueue().post(this, 105);
			}
		}
		else if (provider instanceof LaborResource)
		{
			LaborResource resource = (LaborResource)provider;
			// Posts only when the current object actually changes, so selecting the same resource
			// again is silent.
			if (resource != _sandbox.getCurrentResource())
			{
				// Resources use slot 6 and message 106; costs below use slot 11 and message 108.
				_sandbox.setCurrent(6, resource);
				_sandbox.getMessageQueue().post(this, 106);
			}
		}
		else if (provider instanceof Cost)
		{
			Cost cost = (Cost)provider;
			if(cost != _sandbox.getCurrentCost())
			{
				_sandbox.setCurrent(11, cost);
				_sandbox.getMessageQueue().post(this, 108);
			}
		}
	}

	/**
	 * from FdpCreatedListener
	 */
	@Override
	public void onFieldDataProviderCreated(FieldDataProvider fdp, int row, int col)
	{
		// The created message is posted before selectProvider runs, so it is queued ahead of any
		// selection message.
		if (fdp instanceof Project)
			_sandbox.getMessageQueue().post(this, 113);
		else if (fdp instanceof Task)
			_sandbox.getMessageQueue().post(this, 158);
		selectProvider(fdp);
		setSelection(row, -1, -1, -1);
	}

	/**
	 * from GridSelectionListener
	 */
	@Override
	public void onSelectionChanged(GridSelectionEvent e)
	{
		// Only events of type 1 drive selection; all others are ignored.
		if(e.type == 1)
		{
			selectProvider(_model.getValueAt(e.row, e.column, false));
		}
	}

	/**
	 * Passes summary as the setExpanded flag to each expandable node among the rows of the
	 * selected cells, marking ModifyTracker nodes modified. Only an IndexerFieldGridDataModel is
	 * handled; with any other model nothing happens and no undo edit is opened.
	 */
	public void summarizeAll(boolean summary)	
	{
		GridDataModel dataModel = getDataModel();
		if (dataModel instanceof IndexerFieldGridDataModel)
		{
			IndexerFieldGridDataModel model = (IndexerFieldGridDataModel)dataModel;

			boolean modified = false;
			// One edit wraps the whole loop, so every changed row is undone in a single step.
			_sandbox.getUndoManager().beginEdit(summary ? "Summarize" : "Unsummarize", 218);

			ExtIterator i = model.collectRows(getSelectedCellIterator(true), false).elements();
			i.reset();
			while (i.hasNext())
			{
				Object node = i.next();
				if (_outliner.isExpandable(node))
				{
					_outliner.setExpanded(node, summary);
					if (node instanceof ModifyTracker)
						((ModifyTracker)node).markModified();
					modified = true;
				}
			}

			// With nothing changed, the edit is discarded before it is closed, so no empty undo
			// step remains and no 218 message is posted.
			if (modified == false)
				_sandbox.getUndoManager().discardEdit();

			_sandbox.getUndoManager().endEdit();	

			if (modified)
				_sandbox.getMessageQueue().post(this, 218);
		}
	}

	/**
	 * Whether the grid may let go of the folder it shows (prompting to save pending changes where
	 * it holds one locked). A grid that locks no folder can always let go.
	 */
	public boolean canAbandonFolder()
	{
		return true;
	}

	/**
	 * True as soon as one row touched by the selection holds an expandable node; false for an
	 * empty selection or a model that is not an IndexerFieldGridDataModel. It uses the same row
	 * collection as summarizeAll, so it reports whether summarizeAll would change anything.
	 */
	public boolean hasOutlineNodes()
	{
		boolean expandable = false;

		GridDataModel dataModel = getDataModel();
		if (dataModel instanceof IndexerFieldGridDataModel)
		{
			IndexerFieldGridDataModel model = (IndexerFieldGridDataModel)dataModel;

			ExtIterator i = model.collectRows(getSelectedCellIterator(true), false).elements();
			i.reset();
			while (i.hasNext())
			{
				Object node = i.next();
				if (_outliner.isExpandable(node))
				{
					expandable = true;
					break;
				}
			}
		}

		return expandable;
	}
}

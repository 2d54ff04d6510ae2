/*
 * Shows a project plan's tasks in an outliner grid and supplies the editing actions for it. The
 * constructor wires the grid to its data model, a name-field cell editor with a button, and focus
 * and selection events. createActionListeners maps each action ID to an inner listener. Most
 * listeners read the providers behind the selected rows, wrap their edits in one operation on the
 * sandbox's undo manager, then refresh projects and fire a change notification. Each listener's
 * applyEnabled decides whether its action is available, usually from owner membership (findOwner
 * on ownerId) and Client.isEditMode(). The editable flag gates pasting.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.IndexerFieldGridDataModel;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.customize.ClientCommand;
import com.selsaza.psnext.framework.customize.ClientCommands;
import com.selsaza.psnext.projectplanner.actions.InsertTemplateAction;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridRowModel;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionDelegator;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.ModifyTracker;
import com.selsaza.psnext.util.Outliner;
import com.selsaza.psnext.util.UndoOperationException;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;

/*
 * 
 * TaskGrid.java
 * 
 *  Grid to display tasks in the i.planner.
 *  
 */
public class TaskGrid extends OutlinerGrid implements TaskGridProvider {
    
    /*
     * Variables
     */
    public Sandbox sandbox11;
    /**
     * Same object the constructor passes to the superclass as the grid data model.
     * createActionListeners casts it to IndexerFieldGridDataModel, so the model must be of that
     * type before the listeners are built.
     */
    public FieldGridDataModel dataModel;
    /**
     * Inner listeners read this through the static getOwnerId to ask the sandbox whether this
     * grid's owner is present before enabling an action.
     */
    private long ownerId;
    /**
     * The button's action events go to this grid, which the constructor registers as the listener.
     */
    private GridCellWithButtonEditor cellEditor;
    /**
     * Set to true by the constructor. Only setEditable changes it, and only pasteFromFlavor and
     * pasteSelection read it.
     */
    private boolean editable;
    
    /**
     * Static, so every grid and the static InsertTemplateCommand share one bundle for dialog texts
     * and command names.
     */
    public static ResourceBundle bundle =
    		ExtResourceBundle.forBaseName("projectplanner.TaskGrid");

    /**
     * Constructor for TaskGrid.
     */
    public TaskGrid(Sandbox sandbox11, ExtActionDelegator help, Container ctnr, FieldGridDataModel gridDataModel, 
    		GridRowModel gridRowModel, FieldGridColumnModel gridColumnModel, Outliner outliner, 
    		boolean lazyLoad, boolean preferDefaultRowHeight, long ownerId) {
		
    		// The superclass receives the same ownerId that is stored locally below. It keeps the
    		// models and outliner, so getGridDataModel() later returns gridDataModel.
    		super(sandbox11, help, gridDataModel, gridRowModel, gridColumnModel, outliner, lazyLoad, preferDefaultRowHeight, ownerId);
    	
			this.sandbox11 = sandbox11;
			this.dataModel = gridDataModel;
			this.ownerId = ownerId;
		
			// Only the task name field is given to the grid as its field list.
			Field[] fields = { sandbox11.getTaskFields().nameField };
			
			setFields(fields);
			
			editable = true;
			cellEditor = new GridCellWithButtonEditor(new GridCellTextEditor());
			cellEditor.getButton().addActionListener(this);
			
			// Registers this grid for focus and selection events and for data model changes.
			// Handlers therefore run on this object from the moment construction ends.
			getGridComponent().addFocusListener(this);
			addGridSelectionListener((GridSelectionListener) this);
			
			dataModel.addListener(this);
		}
        
	/**
	 * Returns this object, so code working through TaskGridProvider reaches this grid itself.
	 */
	@Override
	public FieldGrid getGrid()
		{
		return this;
		}
		
	public void setEditable( boolean isEditable ) {
		editable = isEditable;
		// The cell is enabled when isEditable is true and disabled when it is false; the editable
		// flag itself gates pasting.
		super.editor.setCellEnabled(isEditable);
	}

	/**
	 * Collects the providers behind the selected rows, with the flag passed as true. It calls
	 * applyValue(count) on each Task only and returns how many it touched. For example, a
	 * selection of two tasks and one assignment returns 2. This loop reads the item with current()
	 * and advances with next(), unlike the loops below that take each item from next().
	 */
	public int applyToTasks( int count ) {
		int numChanged = 0;
		boolean stuck = true;
		
		ExtIterator iter = dataModel.getProviders(getSelectedRows(true), stuck);
		for ( iter.reset(); iter.hasNext(); iter.next()) {
			FieldDataProvider item = (FieldDataProvider)iter.current();
			if (item instanceof Task) {
				((Task)item).applyValue(count);
				numChanged++;
			}
		}
		
		return numChanged;
	}


	/**
	 * A read-only grid returns false without pasting. Otherwise the wait cursor is shown both
	 * globally and on the grid component, and the finally block ends both even if the paste
	 * throws.
	 */
	@Override
	public boolean pasteFromFlavor(DataFlavor flavor) {
		if (editable) {
		    CursorMgr.startWait();
			CursorMgr.startWaitOn(getGridComponent());
		    try {
	    	return super.pasteFromFlavor(flavor);
		    } finally {
			CursorMgr.endWait();
			CursorMgr.endWaitOn(getGridComponent());
		    }
		} else {
			return false;
		}
	}
	
	/**
	 * DeleteListener also uses this to clear cells when whole rows are not selected. A read-only
	 * grid returns false there, which makes that listener cancel its undo operation.
	 */
	@Override
	public boolean pasteSelection() {
		if (editable) {
			return super.pasteSelection();
		} else {
			return false;
		}
	}

	/**
	 * Asks the model with column -1 and the flag false. An assignment row yields its owning task,
	 * a task row yields the task, and a project row, any other provider or no provider yields
	 * null.
	 */
	public Task getTaskAt(int modelRow) {
		FieldDataProvider provider = 
			((FieldGridDataModel)getGridDataModel()).getProviderAt( modelRow, -1, false );
		if ( provider instanceof Assignment ) {
			return ((Assignment)provider).getTask();
		} else if ( provider instanceof Task ) {
			return (Task)provider;
		}
		return null;
	}

	/**
	 * Resolves the project for every provider kind the grid shows. A resource request holds only a
	 * project id, so its project is fetched from the project manager. Null or any other type gives
	 * null. InOutDentListener groups selected rows by the result.
	 */
	public Project getProjectOf( FieldDataProvider provider ) {
		if ( provider instanceof Assignment ) {
			return ((Assignment)provider).getTask().getProject();
		} else if ( provider instanceof Task ) {
			return ((Task)provider).getProject();
		} else if ( provider instanceof Project ) {
			return (Project)provider;
		} else if (provider instanceof ResourceRequest) {
			long id = ((ResourceRequest)provider).getProjectId();			
			return sandbox11.getProjectManager().getProject(id,
					1);
		}
		return null;		
	}

	/**
	 * The local dataModel hides the field of the same name. When the first lookup finds nothing,
	 * the lookup is repeated with the flag true and the result is stored back at column 0. In that
	 * case a project is returned only if the result is a Task; anything else leaves null.
	 */
	public Project getProjectAt(int modelRow) {
		FieldGridDataModel dataModel = (FieldGridDataModel)getGridDataModel();
		FieldDataProvider provider = dataModel.getProviderAt( modelRow, -1, false);
		Project proj = null;
		if (provider == null) {
			provider = dataModel.getProviderAt( modelRow, -1, true );
			if ( provider instanceof Task ) {
				proj = ((Task)provider).getProject();
			}
			dataModel.setProviderAt(modelRow, 0, provider);
		} else {
			proj = getProjectOf( provider );
		}

		return proj;
	}

	/**
	 * Scans the selection, then runs its gates in a fixed order: published items, actuals,
	 * baselines, cross-project. Each of the first three needs a user right, then a yes/no answer.
	 * Missing the right shows an error and returns false; answering no returns false. Any other
	 * answer goes on to the next gate. Returns true only if the scan and every raised gate pass.
	 * The int flags only ever hold 0 or 1.
	 */
	public boolean confirmDelete( boolean ignoreHierarchy, boolean keepAssignments )
		{		
		boolean ignorePublishedCheck = Util.isPublishedCheckIgnored();

		
		ExtIterator iter = ((FieldGridDataModel)getGridDataModel()).getProviders(getSelectedRows(true), true);
		// Outside the ignore mode, the whole selection is tested at once through the iterator. The
		// loop below calls reset() before reading, so it still sees every item after this pass.
		int pubDelete = ignorePublishedCheck
			? 0
			: TaskIdPublishedRequestee.isPublished( iter ) ? 1 : 0;
		int actTasks = 0;
		int baseTasks = 0;
		int diffProj = 0;
		Project prevProj = null;
		
		for ( iter.reset(); iter.hasNext(); ) {
			FieldDataProvider obj = (FieldDataProvider)iter.next();
			if ( obj instanceof Task ) {
				Task t = (Task)obj;
				// Returns at once, before any rights dialog, when a task forbids deletion. It also
				// returns at once when confirmRemove is declined. Tasks already scanned do not
				// change that outcome.
				if ( !t.isDeleteAllowed() ) {
					MessageDialog.showError( bundle, "TaskNotAllowedDelMsg" );
					return false;
				}
				// Only in ignore mode is the published flag raised per task here. In the other
				// mode the value from the bulk test above stands.
				if ( ignorePublishedCheck 
					&& t.getInternalId() >= 0
					&& t.getInternalId() < 144115188075855872L
					&& t.getProject().getPublishedId() >= 0 ) {
					pubDelete = 1;
				}
				if ( t.hasActuals() ) {
					actTasks = 1;
				}
				if ( t.hasBaselines() ) {
					baseTasks = 1;
				}
				if ( !t.confirmRemove() ) {
					return false;
				}
				// Projects are compared by identity with the first task's project. Tasks of A, A,
				// B set diffProj on the third task.
				if ( prevProj == null ) {
					prevProj = ((Task)obj).getProject();
				} else if ( prevProj != ((Task)obj).getProject() ) {
					diffProj = 1;
				}
			} else if ( obj instanceof Assignment && !keepAssignments ) {
				Assignment a = (Assignment)obj;
				if ( a.hasActuals() ) {
					actTasks = 1;
				}
				if ( a.hasBaselines() ) {
					baseTasks = 1;
				}
			}
		}
		if ( pubDelete != 0 ) {
			if ( !Client.getCurrentUser().hasRight( Rights.rightBit6AltSet ) ) {
				MessageDialog.showError( bundle, "CannotDelPublishedTasks" );
				return false;
			} else if ( MessageDialog.askText( bundle.getString( "QueryDelPublishedTasks" ), "dlgDeletePubTasks" )
					== JOptionPane.NO_OPTION ) {
				return false;
			}
		}
		if ( actTasks != 0 ) {
			if ( !Client.getCurrentUser().hasRight( Rights.rightBit7AltSet2 ) ) {
				MessageDialog.showError( bundle, "NoRightToDelActMsg" );
				return false;
			} else if ( MessageDialog.askText( bundle.getString( "QueryDelActItems" ), "dlgDeleteTasksWithActuals" )
					== JOptionPane.NO_OPTION ) {
				return false;
			}
		}
		if ( baseTasks != 0 ) {
			if ( !Client.getCurrentUser().hasRight( Rights.rightBit4AltSet ) ) {
				MessageDialog.showError( bundle, "NoRightToDelBaseMsg" );
				return false;
			} else if ( MessageDialog.askText( bundle.getString( "QueryDelBaseItems" ), "dlgDeleteTasksWithBaselines" )
					== JOptionPane.NO_OPTION ) {
				return false;
			}
		}
		// The cross-project question is asked only when ignoreHierarchy is true. It needs no user
		// right, only a yes/no answer.
		if ( ignoreHierarchy && diffProj != 0 ) {
			if ( MessageDialog.ask( bundle, "CutAcrossProjectsMsg" ) 
					== JOptionPane.NO_OPTION ) {
				return false;
			}
		}
		
		return true;
		}

	/**
	 * Base of all inner listeners. The grid is the focus component, and the container given at
	 * creation is the source of most change notifications below.
	 */
	class ViewListener extends com.selsaza.psnext.util.ExtActionListenerAdapter {
		public Container container;

		public ViewListener( Container ctnr ) {
			container = ctnr;
		}

		@Override
		public Component getFocusComponent() {
			return TaskGrid.this;
		}
		
        @Override
        public Container getContainer() {
            return container;
        }
	}

	/**
	 * Reuses the summarize behaviour and its enable rule with the flag cleared, so the action
	 * calls summarizeAll(false).
	 */
	class UnsummarizeListener extends SummarizeListener {
		public UnsummarizeListener( Container ctnr ) {
			super( ctnr );
			summarize = false;
		}
	}

	/**
	 * Enabled only while the grid has outline nodes to fold.
	 */
	class SummarizeListener extends ViewListener {
		public boolean summarize = true;

		public SummarizeListener( Container ctnr ) {
			super( ctnr );
		}

		@Override
		public void actionPerformed( ActionEvent e1 ) {
			summarizeAll( summarize );
		}

		@Override
		public void applyEnabled( ExtAction action )
			{
			action.setEnabled( hasOutlineNodes() );
			}
	}

	/**
	 * The outliner and indexer model come from createActionListeners. They are handed to the level
	 * dialog together with the model's row iterator.
	 */
	class SummarizeAtLevelListener extends ViewListener {
		private IndexerFieldGridDataModel indexerModel;
		private Outliner outliner;
		
		public SummarizeAtLevelListener( Container ctnr, Outliner outliner, IndexerFieldGridDataModel indexerModel ) {
			super( ctnr );
			this.outliner = outliner;
			this.indexerModel = indexerModel;
		}

		@Override
		public void applyEnabled( ExtAction action )
			{
			action.setEnabled( sandbox11.findOwner(getOwnerId(TaskGrid.this)) );
			}

		/**
		 * Ownership is tested again when the action fires, not only in applyEnabled.
		 */
		@Override
		public void actionPerformed( ActionEvent e1 ) {
			if ( sandbox11.findOwner(getOwnerId(TaskGrid.this)) ) {
			    // Use a pop-up dialog comp to choose the ind level that autosumm should kick in
			    SummarizeLevelDialog dlg = new SummarizeLevelDialog (sandbox11, outliner, indexerModel.getRowIterator(), getOwnerId(TaskGrid.this));
			}
		}
	}

	/**
	 * Extends DeleteListener to reuse deleteItems. Dissolving passes delSubTasks and
	 * keepAssignments as true, so tasks go through dissolveTask and assignments stay.
	 */
	class DissolveListener extends DeleteListener {
		public DissolveListener( Container ctnr ) {
			super( ctnr );
		}

		@Override
		public void actionPerformed( ActionEvent e1 ) {
			boolean b = false;

			// The operation begins before the confirmation. A declined confirmation or a run that
			// removes nothing is cancelled, and endOperation still runs so each begin is paired
			// with an end.
			sandbox11.getUndoManager().beginOperation( "Dissolve_Tasks", 101 );
			if ( confirmDelete( false, true ) ) {
				b = deleteItems( true, true );
			}

			if ( !b ) {
				sandbox11.getUndoManager().cancelOperation();
			}
			sandbox11.getUndoManager().endOperation();
			if ( b ) {
				// If the selection cannot be restored near the current row, current-object slot 2
				// is cleared.
				if (!((FieldGridDataModel)getGridDataModel()).restoreSelection(sandbox11, getCurrentRow())) {
					sandbox11.setCurrentObject(2, null);
				}
				sandbox11.getProjectManager().refreshAll();
				sandbox11.getChangeNotifier().fireChange( container, 101 );
			}
		}

		@Override
		public void applyEnabled( ExtAction action )
			{
			// Requires the owner, a whole-row selection and edit mode.
			action.setEnabled( sandbox11.findOwner(getOwnerId(TaskGrid.this)) && isRowSelection() && Client.isEditMode() );
			}
	}

	class DeleteListener extends ViewListener {
		/**
		 * Set by deleteItems when a project row was selected. actionPerformed reads it after a run
		 * that changed nothing.
		 */
		private boolean projectSelected;

		public DeleteListener( Container ctnr ) {
			super( ctnr );
		}

		/**
		 * Removes the selected items by type and returns true if at least one was removed. Each
		 * project's schedule state is recorded once, before its first task is removed, and written
		 * back after the loop. For example, deleting three tasks of project P records P's state
		 * before the first deletion and restores it at the end. The IdentityHashMap keys projects
		 * by object identity.
		 */
		public boolean deleteItems( boolean delSubTasks, boolean keepAssignments ) {
			projectSelected = false;
			boolean isChanged = false;
			Project lastProj = null;
			IdentityHashMap times = new IdentityHashMap();
			ExtIterator iter = ((FieldGridDataModel)getGridDataModel()).getProviders(getSelectedRows(true), true);
			iter.reset();
			while ( iter.hasNext() ) {
				FieldDataProvider fdp = (FieldDataProvider)iter.next();
				if (fdp instanceof Assignment) {
					if (!keepAssignments) {
						Assignment a = (Assignment)fdp;
						Task t = a.getTask();
						t.removeAssignment(a);
						isChanged = true;
					}
				} else if (fdp instanceof Task) {
					Task t = (Task)fdp;
					Project p = t.getProject();
					if (!times.containsKey(p)) {
						times.put(p, p.getScheduleState());
					}
					// The project decides first. t.remove runs only when dissolveTask or
					// deleteTask returns true; a refused task is left in place and does not count
					// as a change.
					if (delSubTasks) {
						if (p.dissolveTask(t)) {
							t.remove(sandbox11, p);
							isChanged = true;
						}
					} else {
						if (p.deleteTask(t)) {
							t.remove(sandbox11, p);
							isChanged = true;						
						}
					}
				} else if (fdp instanceof Project) {
					projectSelected = true;
				} else if (fdp instanceof ResourceRequest) {
					// A resource request counts as changed only when the scheduler accepts its
					// removal. Its DB state is then set to 4, and its parent is marked modified
					// when the parent tracks modifications.
					if (!keepAssignments) {
						ResourceRequest r = (ResourceRequest)fdp;
						if (sandbox11.getResourceScheduler().removeRequest(r)) {
							r.setDBstate(4);
							if (r.getParent() instanceof ModifyTracker) {
								((ModifyTracker)r.getParent()).markModified();
							}
							isChanged = true;						
						}
					}
				}
			}
			for ( Iterator itr = times.entrySet().iterator(); itr.hasNext(); ) {			
				Map.Entry e = (Map.Entry)itr.next();
				Project p = (Project)e.getKey();
				p.setScheduleState(e.getValue());				
			}
			return isChanged;
		}

		/**
		 * A whole-row selection deletes items under "Delete_Tasks" with action type 103. A cell
		 * selection clears cells through pasteSelection under "Clear" with type 101. The same type
		 * is passed to the change notifier afterwards.
		 */
		@Override
		public void actionPerformed( ActionEvent e ) {
			boolean rowSelection = isRowSelection();
			boolean isChanged = false;
			int actionType = rowSelection 
					? 103 
					: 101;
			sandbox11.getUndoManager().beginOperation( 
					rowSelection ? "Delete_Tasks" : "Clear",
					actionType );
			// Cleared here so a value from an earlier run cannot show the message. On the cell
			// path deleteItems never runs, so it stays false.
			projectSelected = false;
			if ( rowSelection ) {
				if ( confirmDelete( false, false ) ) {
					isChanged = deleteItems( false, false );
				}
			} else {
				isChanged = pasteSelection();
			}
			if ( !isChanged ) {
				sandbox11.getUndoManager().cancelOperation();
			}
			sandbox11.getUndoManager().endOperation();
			if ( isChanged ) {
				// Selection is restored only after row deletion. After a cell clear the rows are
				// still there.
				if (rowSelection && !((FieldGridDataModel)getGridDataModel()).restoreSelection(sandbox11, getCurrentRow())) {
					sandbox11.setCurrentObject(2, null);
				}
				sandbox11.getProjectManager().refreshAll();
				sandbox11.getChangeNotifier().fireChange( container, actionType );
			} else if ( projectSelected ) {
				MessageDialog.showError( bundle, "UseCloseToDeleteMsg" );
			}
		}

		@Override
		public void applyEnabled( ExtAction action )
			{
			action.setEnabled( sandbox11.findOwner(getOwnerId(TaskGrid.this)) && Client.isEditMode() );
			}
	}

	/**
	 * Acts as its own Criteria, so findNextRow skips to the next row holding a Task. A negative
	 * result leaves the selection unchanged. clone builds a new listener on the same container
	 * instead of copying state.
	 */
	class NextListener extends ViewListener implements Criteria {
		public NextListener( Container ctnr ) {
			super( ctnr );
		}

		@Override
		public boolean accepts( Object obj )
			{
			return obj instanceof Task;
			}

		@Override
		public Object clone() {
			return new NextListener( container );
		}

		@Override
		public void actionPerformed( ActionEvent e ) {
			int row = findNextRow( this );
			if ( row >= 0 ) {
				selectRow( row );
			}
		}
	}

	/**
	 * Mirror of NextListener, searching backwards with findPreviousRow.
	 */
	class PreviousListener extends ViewListener implements Criteria {
		public PreviousListener( Container ctnr ) {
			super( ctnr );
		}

		@Override
		public boolean accepts( Object obj )
			{
			return obj instanceof Task;
			}

		@Override
		public Object clone() {
			return new PreviousListener( container );
		}

		@Override
		public void actionPerformed( ActionEvent e ) {
			int row = findPreviousRow( this );
			if ( row >= 0 ) {
				selectRow( row );
			}
		}
	}

	/**
	 * Flips the dual-parent flag on each selected task that has children and is editable; other
	 * rows are left alone. It is enabled by ownership alone, not edit mode.
	 */
	class ToggleShowNonSumm extends ViewListener {
		public ToggleShowNonSumm( Container ctnr ) {
			super( ctnr );
		}

		@Override
		public void actionPerformed( ActionEvent e ) {
			ExtIterator iter = ((FieldGridDataModel)getGridDataModel()).getProviders(getSelectedRows(true), false);
			sandbox11.getUndoManager().beginOperation( "ToggleShowNonSumm", 101 );
			for ( iter.reset(); iter.hasNext(); ) {
				Object obj = iter.next();
				if ( obj instanceof Task ) {
					Task t = (Task)obj;
					if ( t.hasChildren() && t.isEditable() ) {
						t.setDualParent( !t.isDualParent() );
					}
				}
			}
			sandbox11.getUndoManager().endOperation();
			sandbox11.getChangeNotifier().fireChange( container, 101 );
		}

		@Override
		public void applyEnabled( ExtAction action )
			{
			action.setEnabled( sandbox11.findOwner(getOwnerId(TaskGrid.this)) );
			}
	}

	/**
	 * Hides each selected task from the Gantt view and marks it modified. Only this grid's owner
	 * is refreshed, not every project.
	 */
	class CloseTasksListener extends ViewListener {
		public CloseTasksListener( Container ctnr ) {
			super( ctnr );
		}

		@Override
		public void actionPerformed( ActionEvent e ) {
			ExtIterator iter = ((FieldGridDataModel)getGridDataModel()).getProviders(getSelectedRows(true), false);
			sandbox11.getUndoManager().beginOperation( "CloseTasks", 101 );
			for ( iter.reset(); iter.hasNext(); ) {
				Object obj = iter.next();
				if ( obj instanceof Task ) {
					((Task)obj).setHiddenFromGantt( true );
					((Task)obj).markModified();			
				}
			}
			sandbox11.getUndoManager().endOperation();
			sandbox11.getProjectManager().refreshOwner(getOwnerId(TaskGrid.this));
			sandbox11.getChangeNotifier().fireChange( container, 101 );
		}

		@Override
		public void applyEnabled( ExtAction action )
			{
			action.setEnabled( sandbox11.findOwner(getOwnerId(TaskGrid.this)) && Client.isEditMode() );
			}
	}

	/**
	 * Links consecutive selected tasks in selection order, skipping non-task rows. For rows task
	 * A, an assignment, task B and task C, it creates A to B and B to C. A pair that already has a
	 * link is skipped, but the chain still moves on. The operation is kept only if at least one
	 * link was created.
	 */
	class ChainLinkListener extends ViewListener {
		public ChainLinkListener( Container ctnr ) {
			super( ctnr );
		}

		@Override
		public void actionPerformed( ActionEvent e ) {
			boolean b = false;
			ExtIterator iter = ((FieldGridDataModel)getGridDataModel()).getProviders(getSelectedRows(true), false);
			sandbox11.getUndoManager().beginOperation( "ChainLink_Tasks", 101 );
			Task prevTask = null;
			for ( iter.reset(); iter.hasNext(); ) {
				FieldDataProvider obj = (FieldDataProvider)iter.next();
				if ( obj instanceof Task ) {
					Task t = (Task)obj;
					if ( prevTask != null 
							&& t.findLink( prevTask, (TaskLink) null ) == null ) {
						try { 
							TaskLink.create( sandbox11, prevTask, t );
							b = true;
						} catch ( Exception e1 ) { 
						}
					}
					prevTask = t;
				}
			}
			if ( !b ) {
				sandbox11.getUndoManager().cancelOperation();
			} else {
				// The refresh runs inside the undo operation, before endOperation. The change is
				// fired with the grid as source rather than the container.
				sandbox11.getProjectManager().refreshAll();
			}
			sandbox11.getUndoManager().endOperation();
			if ( b ) {
				sandbox11.getChangeNotifier().fireChange( TaskGrid.this, 101 );
			}
		}

		@Override
		public void applyEnabled( ExtAction action )
			{
			action.setEnabled( Client.isEditMode() );
			}
	}

	/**
	 * Removes every link of each selected task, not just links among the selection. Each task is
	 * marked modified and all projects are refreshed.
	 */
	class ChainDelinkListener extends ViewListener {
		public ChainDelinkListener( Container ctnr ) {
			super( ctnr );
		}

		@Override
		public void actionPerformed( ActionEvent e ) {
			ExtIterator iter = ((FieldGridDataModel)getGridDataModel()).getProviders(getSelectedRows(true), false);
			sandbox11.getUndoManager().beginOperation( "ChainDelink_Tasks", 101 );
			for ( iter.reset(); iter.hasNext(); ) {
				FieldDataProvider obj = (FieldDataProvider)iter.next();
				if ( obj instanceof Task ) {
					Task t = (Task)obj;
					t.removeLinks();
					t.markModified();
				}
			}
			sandbox11.getUndoManager().endOperation();
			sandbox11.getProjectManager().refreshAll();
			sandbox11.getChangeNotifier().fireChange( TaskGrid.this, 101 );
		}

		@Override
		public void applyEnabled( ExtAction action )
			{
			action.setEnabled( Client.isEditMode() );
			}
	}

	/**
	 * Preferences are read once for the whole run. Tasks drop their actuals directly. Each
	 * assignment is reset from its task's start with the preference settings, then its task
	 * reapplies default options from its assignment end.
	 */
	class RemoveActualsListener extends ViewListener {
		public RemoveActualsListener( Container ctnr ) {
			super( ctnr );
		}

		@Override
		public void actionPerformed( ActionEvent e1 ) {
			AssignmentOptions options = Client.getPreferences().getAssignmentOptions();
			ExtIterator iter = ((FieldGridDataModel)getGridDataModel()).getProviders(getSelectedRows(true), false);
			sandbox11.getUndoManager().beginOperation( "RemoveActuals", 101 );
			for ( iter.reset(); iter.hasNext(); ) {
				Object obj = iter.next();
				if ( obj instanceof Task ) {
					((Task)obj).removeActuals();
				} else if ( obj instanceof Assignment ) {
					Assignment asgn = (Assignment)obj;
					Task task = asgn.getTask();
					asgn.resetActuals( -1L, task.getStart(), 
							options.isOptionEnabledFor(asgn),
							options.getEffortDistributionType() );
					task.applyDefaultOptions( 
							task.getAssignmentEnd(), options );
				}
			}
			sandbox11.getUndoManager().endOperation();
			sandbox11.getProjectManager().refreshOwner(getOwnerId(TaskGrid.this));
			sandbox11.getChangeNotifier().fireChange( container, 101 );
		}

		@Override
		public void applyEnabled( ExtAction action )
			{
			action.setEnabled( sandbox11.findOwner(getOwnerId(TaskGrid.this)) && Client.isEditMode() );
			}
	}

	/**
	 * Hands the selected providers to the dialog, which does the work. No undo operation is opened
	 * here.
	 */
	class RemoveDelaysListener extends ViewListener {
		public RemoveDelaysListener( Container ctnr ) {
			super( ctnr );
		}

		@Override
		public void actionPerformed( ActionEvent e ) {
			
			
			ExtIterator iter = ((FieldGridDataModel)getGridDataModel()).getProviders(getSelectedRows(true), false);
			RemoveDelaysDialog dialog = 
				new RemoveDelaysDialog( sandbox11, iter );
			dialog.show();
		}

		@Override
		public void applyEnabled( ExtAction action )
			{
			action.setEnabled( sandbox11.findOwner(getOwnerId(TaskGrid.this)) && Client.isEditMode() );
			}
	}

	class InOutDentListener extends ViewListener {
		public boolean indent;

		/**
		 * False when the owner is missing or any selected row is a project. An empty selection is
		 * allowed.
		 */
		public boolean isIndentAllowed() {
			if ( sandbox11.findOwner( getOwnerId(TaskGrid.this) ) ) {
				ExtIterator iter = ((FieldGridDataModel)getGridDataModel()).getProviders(getSelectedRows(true), false);
				for ( iter.reset(); iter.hasNext(); ) {
					FieldDataProvider obj = (FieldDataProvider)iter.current();
					if ( obj instanceof Project ) {
						return false;
					}
					iter.next();
				}
				return true;
			}
			return false;
		}

		public InOutDentListener( Container ctnr, boolean isIndent ) {
			super( ctnr );
			indent = isIndent;
		}

		@Override
		public void actionPerformed( ActionEvent e1 ) {
			// Groups selected providers by project, by identity and in selection order, so each
			// project indents or outdents only its own rows. The order in which projects are
			// processed follows IdentityHashMap iteration, which is unspecified.
			IdentityHashMap projMap = new IdentityHashMap();
			sandbox11.getUndoManager().beginOperation( indent ? "Indent_Tasks" : "Outdent_Tasks", 
					101 );
			ExtIterator iter = ((FieldGridDataModel)getGridDataModel()).getProviders(getSelectedRows(true), false);
			for ( iter.reset(); iter.hasNext(); ) {
				FieldDataProvider fdp = (FieldDataProvider)iter.next();
				Project proj = getProjectOf( fdp );
				ArrayList value = (ArrayList)projMap.get( proj );
				if ( value == null ) {
					value = new ArrayList();
					projMap.put( proj, value );
				}
				value.add( fdp );	
			}	
			try {
				for ( Iterator itr = projMap.entrySet().iterator(); itr.hasNext(); ) {			
					Map.Entry e2 = (Map.Entry)itr.next();
					Project proj = (Project)e2.getKey();			
					CollectionExtIterator projIter = new CollectionExtIterator((ArrayList)e2.getValue());
					if ( indent ) {
						proj.indent(projIter);
					} else {
						proj.outdent(projIter);
					}
					Task.refreshOutline( projIter );
                    proj.updateOutline();
				}
			} catch ( com.selsaza.psnext.util.UndoOperationException e2 ) {
				sandbox11.getUndoManager().abortOperation();
				sandbox11.getUndoManager().endOperation();
				if ( e2.getMessage() != null ) {
					MessageDialog.showErrorText( e2.getMessage(), "dlgInOutDentError" );
				}
				repaint();
				return;
			}
			sandbox11.getUndoManager().endOperation();
			sandbox11.getChangeNotifier().fireChange( container, 101 );
		}

		@Override
		public void applyEnabled( ExtAction action )
			{
			action.setEnabled( isIndentAllowed() && Client.isEditMode() );
			}
	}

	class InsertAfterListener extends ViewListener {

		public InsertAfterListener( Container ctnr ) {
			super( ctnr );
		}

		/**
		 * Inserts a new task after the given one. If the project forbids top-level tasks and the
		 * new task lands at level 0, it is moved to level 1. Returns null when the project refuses
		 * the insertion.
		 */
		private Task insertTaskAfter( Task task )
				throws UndoOperationException
			{
			Task newTask = new Task( sandbox11, task.getProject() );
			Project proj = task.getProject();
			if ( proj.insertAfter( newTask, task ) ) {
				if ( !proj.allowsTopLevel() && newTask.getLevel() == 0 ) {
					proj.setLevel( newTask, 1 );
				}
			} else {
				newTask = null;
			}
			return newTask;	
			}

		/**
		 * Inserts next to the current row inside one "Insert_After" operation. A row with no
		 * provider is looked up again with the flag true, and an existing Task found that way
		 * becomes the result without creating another. An assignment row inserts after its task. A
		 * project row inserts before the project's anchor task. On success it notifies with codes
		 * 105 and then 158 and returns focus to the grid. It returns the new object or null.
		 */
		public FieldDataProvider insertAfter( Container ctnr, boolean doNext ) {
			FieldDataProvider newObj = null;
			FieldGridDataModel gridDataModel 
				= (FieldGridDataModel)getGridDataModel(); 
			FieldDataProvider fdp = gridDataModel.getProviderAt( getCurrentRow(), 0, false );
			sandbox11.getUndoManager().beginOperation( "Insert_After", 103 );
			try {
				if ( fdp == null ) {
					fdp = gridDataModel.getProviderAt( getCurrentRow(), 0, true );
					if ( fdp instanceof Task ) {
						newObj = fdp;
					}
				} else if ( fdp instanceof Assignment ) {
					newObj = insertTaskAfter( ((Assignment)fdp).getTask() );
				} else if ( fdp instanceof Task ) {
					newObj = insertTaskAfter( (Task)fdp );
				} else if ( fdp instanceof Project ) {
					Project proj = (Project)fdp;
					Task lastTask = proj.getAnchorTask();
					Task newTask = new Task( sandbox11, proj );
					if ( proj.insertBefore( newTask, lastTask ) ) {
						newObj = newTask;
					}
				}
			} catch ( UndoOperationException e2 ) {
				sandbox11.getUndoManager().abortOperation();
				sandbox11.getUndoManager().endOperation();
				return null;
			}
			// initInserted runs inside the undo operation. markModified and fireChanged run after
			// it has ended.
			if ( newObj != null ) {
				((Task)newObj).initInserted();
			} else {
				sandbox11.getUndoManager().cancelOperation();
			}
			sandbox11.getUndoManager().endOperation();
			if ( newObj != null ) {
				((Task)newObj).markModified();
				((Task)newObj).getProject().fireChanged();
				
				sandbox11.setCurrentObject( 2, newObj );
				sandbox11.getChangeNotifier().fireChange( ctnr, 105 );
				// The model must be refreshed before findRow, or the new task's row cannot be
				// located for selection.
				if ( doNext ) {
					gridDataModel.refresh();
					selectRow( gridDataModel.findRow((Task)newObj) );
				}
				sandbox11.getChangeNotifier().fireChange( ctnr, 158 );
				getGridComponent().requestFocus();
			}
			return newObj;
		}

		public boolean canInsertAfter()
			{
			return sandbox11.findOwner(getOwnerId(TaskGrid.this));
			}

		@Override
		public void actionPerformed( ActionEvent e ) {
			insertAfter( container, true );
		}

		@Override
		public void applyEnabled( ExtAction action )
			{
			action.setEnabled( canInsertAfter() && Client.isEditMode() );
			}
	}

	class InsertBeforeListener extends ViewListener {

		public InsertBeforeListener( Container ctnr ) {
			super( ctnr );
		}

		/**
		 * Unlike insertTaskAfter, this does not adjust the new task's level.
		 */
		private Task insertTaskBefore( Task task ) {
			Task newTask = new Task( sandbox11, task.getProject() );
			if ( !task.getProject().insertBefore( newTask, task ) ) {
				newTask = null;
			}
			return newTask;	
		}

		/**
		 * Follows the same steps as insertAfter but has no project-row case. The project is
		 * recalculated inside the undo operation. A refused insertion yields null and a cancelled
		 * operation.
		 */
		public FieldDataProvider insertBefore( Container ctnr, boolean doNext ) {
			FieldDataProvider newObj = null;
			FieldGridDataModel gridDataModel 
				= (FieldGridDataModel)getGridDataModel();
			FieldDataProvider fdp = gridDataModel.getProviderAt( getCurrentRow(), 0, false );
			sandbox11.getUndoManager().beginOperation( "Insert_Before", 103 );
			if ( fdp == null ) {
				fdp = gridDataModel.getProviderAt( getCurrentRow(), 0, true );
				if ( fdp instanceof Task ) {
					newObj = fdp;
				}
			} else if ( fdp instanceof Assignment ) {
				newObj = insertTaskBefore( ((Assignment)fdp).getTask() );
			} else if ( fdp instanceof Task ) {
				newObj = insertTaskBefore( (Task)fdp );
			}
			if ( newObj != null ) {
				((Task)newObj).getProject().recalculate();
			} else {
				sandbox11.getUndoManager().cancelOperation();
			}
			sandbox11.getUndoManager().endOperation();
			if ( newObj != null ) {
				((Task)newObj).markModified();
				((Task)newObj).getProject().fireChanged();
				sandbox11.setCurrentObject( 2, newObj );
				sandbox11.getChangeNotifier().fireChange( ctnr, 105 );
				if ( doNext ) {
					gridDataModel.refresh();
					selectRow( gridDataModel.findRow((Task)newObj) );
				}
				sandbox11.getChangeNotifier().fireChange( ctnr, 158 );
				getGridComponent().requestFocus();
			}
			return newObj;
		}

		/**
		 * Enabled only when the current row has no provider or holds a Task.
		 */
		public boolean canInsertBefore()
			{
			FieldDataProvider fdp 
				= ((FieldGridDataModel)getGridDataModel()).getProviderAt( getCurrentRow(), 0, false );
			return fdp == null || fdp instanceof Task;
			}

		@Override
		public void actionPerformed( ActionEvent e ) {
			insertBefore( container, true );
		}

		@Override
		public void applyEnabled( ExtAction action )
			{
			action.setEnabled( canInsertBefore() && Client.isEditMode() );
			}
	}

	class InsertTemplateListener extends ViewListener {
		public InsertTemplateListener( Container ctnr ) {
			super( ctnr );
		}

		/**
		 * The target plan comes from the task on the current row, or else from the project row.
		 * Templates chosen in the open dialog with type 2 are each opened and passed to the
		 * command of the InsertTemplateAction on the button that fired the event. The target list
		 * is template, plan, task (task may be null); the source list is template and plan.
		 */
		@Override
		public void actionPerformed( ActionEvent e ) {
			Project newProj = null;
			Task task = getTaskAt( getCurrentRow() );
			Project proj = task != null ? task.getProject() : getProjectAt( getCurrentRow() );
			if ( proj != null ) {
				/** Open the file */
				OpenSaveDialog openDialog = new OpenSaveDialog( 
						sandbox11, 
						bundle, 
						"OpenTemplateDlg", 
						15, 
						ProjectAccess.TableDef.allowPlannerReadCol,
						"",
						6 ); 
				openDialog.setHelpId( "dlgInsertTemplate" );
				openDialog.show();
				ExtIterator iter = openDialog.getSelectedItems();
				/** Check we got something */
				if ( iter != null ) {
					boolean b = false;
					sandbox11.getUndoManager().beginOperation( "Insert_Template", 103 );
					try { 
						iter.reset();
						while ( iter.hasNext() ) {
							ProjectOpenSave pos = (ProjectOpenSave)iter.next();
							if ( pos.getType() 
									== 2 ) { 
								newProj = Project.open( 
										Util.getConnection(), 
										sandbox11, 
										pos.getId2(), 
										pos.getVersion3(), 
										false );
								if ( newProj != null ) {
									ArrayList source = new ArrayList(3);
									source.add( newProj );	/** Template */
									source.add( proj ); /** Target Plan */
									List dest = new ArrayList(3);
									dest.add( newProj );
									dest.add( proj );
									dest.add( task );
									InsertTemplateAction action = 
										(InsertTemplateAction)((AbstractButton)e.getSource()).getAction();
									Boolean bObj = (Boolean)action.getCommand().execute( 
											sandbox11, 
											action, 
											dest, 
											source );
									// b holds the last non-null command result. If two templates
									// return true and then false, b ends false and the whole
									// operation is cancelled.
									if ( bObj != null ) {
										b = bObj.booleanValue();
									}
								}
							}
						}
					} catch ( Throwable e1 ) {
						ErrorProcessing.reportWithContext( e1, "Error...cannot open template project" );
					}
					if ( b ) {
						proj.recalculate();
					} else {
						sandbox11.getUndoManager().cancelOperation();
					}
					sandbox11.getUndoManager().endOperation();
					if ( b ) {
						if ( task != null ) {
							task.markModified();
						}
						proj.markModified();
						proj.fireChanged();
						sandbox11.getChangeNotifier().fireChange( container, 158 );
					}
				}
			}
		}

		@Override
		public void applyEnabled( ExtAction action )
			{
			action.setEnabled( sandbox11.findOwner(getOwnerId(TaskGrid.this)) && Client.isEditMode() );
			}
	}
	
	/**
	 * Describes the insert-template command: its code, its display name from the shared bundle,
	 * and two reference fields at indices 0 and 1.
	 */
	public static class InsertTemplateCommand extends ClientCommand {
	    @Override
	    public Long getCommandCode() {
	      return ClientCommands.INSERT_TEMPLATE;
	    }
		@Override
		public String getCommandName() {
          return TaskGrid.bundle.getString("SimpleName");
        }

	    @Override
	    public void initialize(Sandbox sandbox11) {
	      addField( new CommandReferenceField( sandbox11, 0, bundle, "projRefField" ) );
	      addField( new CommandReferenceField( sandbox11, 1, bundle, "targetProjRefField" ) );
	    }

	    @Override
	    public int getFieldDataProviderId() {
	      return 1;
	    }
	    
	}

	/**
	 * The undo operation opens before the dialog, so the dialog's insertions fall inside it. A
	 * dialog that is not confirmed cancels them all. The target project is chosen as in
	 * InsertTemplateListener.
	 */
	class InsertRecurringListener extends ViewListener {
		public InsertRecurringListener( Container ctnr ) {
			super( ctnr );
		}

		@Override
		public void actionPerformed( ActionEvent e ) {
			Project proj = null;
			Task task = getTaskAt( getCurrentRow() );
			if ( task != null ) {
				proj = task.getProject();
			} else {
				proj = getProjectAt( getCurrentRow() );
			}
			if ( proj != null ) {
				sandbox11.getUndoManager().beginOperation( "Insert_Recurring_Task", 103 );
				InsertRecurringTaskDialog dialog 
					= new InsertRecurringTaskDialog( 
							sandbox11, 
							proj,
							task);
				dialog.show();	  
				if ( dialog.isConfirmed() ) {
					proj.recalculate();		
				} else {
					sandbox11.getUndoManager().cancelOperation();
				}
				sandbox11.getUndoManager().endOperation();
				if ( dialog.isConfirmed() ) {
					FieldGridDataModel gridDataModel = (FieldGridDataModel)getGridDataModel();
					if (!gridDataModel.restoreSelection(sandbox11, getCurrentRow())) {
						sandbox11.setCurrentObject(2, null);										
					}
					proj.fireChanged();
					sandbox11.getChangeNotifier().fireChange( container, 158 );
				}
			}
		}

		@Override
		public void applyEnabled( ExtAction action )
			{
			action.setEnabled( sandbox11.findOwner(getOwnerId(TaskGrid.this)) && Client.isEditMode() );
			}
	}

	/**
	 * Builds one listener per action ID for the given container. Insert-before, insert-after and
	 * indent/outdent come from public factory methods that a subclass can override. Summarize and
	 * unsummarize get separate instances.
	 */
	public ExtActionListenerList createActionListeners( ExtActionDelegator help, Container ctnr, Outliner outliner )
		{
		ExtActionListenerList actionListeners = new ExtActionListenerList();

		actionListeners.add
			( help, ExtActionIDs.INSERT_BEFORE, createInsertBeforeListener( ctnr ) );
		actionListeners.add
			( help, ExtActionIDs.INSERT_AFTER, createInsertAfterListener( ctnr ) );
		actionListeners.add
			( help, ExtActionIDs.INSERT_RECURRING, new InsertRecurringListener( ctnr ) );
		actionListeners.add
			( help, ExtActionIDs.INSERT_TEMPLATE, new InsertTemplateListener( ctnr ) );
		actionListeners.add
			( help, ExtActionIDs.DELETE, new DeleteListener( ctnr ) );
		actionListeners.add
			( help, ExtActionIDs.DISSOLVE, new DissolveListener( ctnr ) );
		actionListeners.add
			( help, ExtActionIDs.INDENT, createInOutDentListener( ctnr, true ) );
		actionListeners.add
			( help, ExtActionIDs.OUTDENT, createInOutDentListener( ctnr, false ) );
		actionListeners.add
			( help, ExtActionIDs.NEXT, new NextListener( ctnr ) );
		actionListeners.add
			( help, ExtActionIDs.PREVIOUS, new PreviousListener( ctnr ) );
		actionListeners.add
			( help, ExtActionIDs.REMOVE_DELAYS, new RemoveDelaysListener( ctnr ) );
		actionListeners.add
		( help, ExtActionIDs.SUMMARIZE_AT_LEVEL, new SummarizeAtLevelListener( ctnr, outliner, (IndexerFieldGridDataModel)dataModel ) );
		actionListeners.add
			( help, ExtActionIDs.SUMMARIZE, new SummarizeListener( ctnr ) );
		actionListeners.add
			( help, ExtActionIDs.UNSUMMARIZE, new UnsummarizeListener( ctnr ) );
		actionListeners.add
			( help, ExtActionIDs.REMOVE_ACTUALS, new RemoveActualsListener( ctnr ) );
		actionListeners.add
			( help, ExtActionIDs.CHAIN_LINK, new ChainLinkListener( ctnr ) );
		actionListeners.add
			( help, ExtActionIDs.CHAIN_DELINK, new ChainDelinkListener( ctnr ) );
		actionListeners.add
			( help, ExtActionIDs.CLOSE_TASKS, new CloseTasksListener( ctnr ) );
		actionListeners.add
			( help, ExtActionIDs.TOGGLE_SHOW_NON_SUMM, new ToggleShowNonSumm( ctnr ) );
		return actionListeners;
		}

	public ExtActionListener createInsertAfterListener( Container ctnr )
		{
		return new InsertAfterListener( ctnr );
		}

	public ExtActionListener createInsertBeforeListener( Container ctnr )
		{
		return new InsertBeforeListener( ctnr );
		}

	public ExtActionListener createInOutDentListener( Container ctnr, boolean indent )
		{
		return new InOutDentListener( ctnr, indent );
		}
	
	/**
	 * Static accessor that inner listeners call as getOwnerId(TaskGrid.this) to read the private
	 * owner id.
	 */
	public static long getOwnerId(TaskGrid taskGrid){
		return taskGrid.ownerId;
	}
		
}

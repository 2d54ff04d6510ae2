/*
 * Shows collaboration documents or issues as an outline grid over a ForumTopicTree, using each
 * grid row index directly as the tree's row index. The constructor wires the outline renderer and
 * editor, listeners, a calendar button editor and the node transfer handler. Selections and
 * outline toggles ask CollaborationDataCache to load nodes or children, then rebuild the tree's
 * row index so rows and nodes stay aligned. Renderers, editors, borders and colours are chosen per
 * cell from node flags and the column's field. The popup menu edits the preference's sort and
 * group list, and drops or Move To move nodes.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.BlobOutputStream;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FilterList;
import com.selsaza.psnext.framework.CalendarDialog;
import com.selsaza.psnext.framework.CalendarGridCellEditor;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.FieldSortObject;
import com.selsaza.psnext.framework.FieldSortObjectList;
import com.selsaza.psnext.framework.InstanceState;
import com.selsaza.psnext.framework.Locker;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.mywork.DescriptionCellEditor;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridCheckBoxEditor;
import com.selsaza.psnext.spreadsheet.FieldGridCheckBoxRenderer;
import com.selsaza.psnext.spreadsheet.FieldGridTextEditor;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellBorderInfo;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellExpander;
import com.selsaza.psnext.spreadsheet.GridCellHeaderRenderer;
import com.selsaza.psnext.spreadsheet.GridCellLabelRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridPopupMenu;
import com.selsaza.psnext.spreadsheet.GridRowModel;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.GridTransferData;
import com.selsaza.psnext.spreadsheet.GridTransferHandler;
import com.selsaza.psnext.spreadsheet.LockerGridCellEditor;
import com.selsaza.psnext.spreadsheet.LockerGridCellListener;
import com.selsaza.psnext.spreadsheet.OutlineAdjustmentEvent;
import com.selsaza.psnext.spreadsheet.OutlineAdjustmentListener;
import com.selsaza.psnext.spreadsheet.OutlineNodeEditor;
import com.selsaza.psnext.spreadsheet.OutlineNodeRenderer;
import com.selsaza.psnext.spreadsheet.ScrollEvent;
import com.selsaza.psnext.spreadsheet.ScrollListener;
import com.selsaza.psnext.util.ActivePreferenceItemGetter;
import com.selsaza.psnext.util.ActivePreferenceManager;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtJMenuItem;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.Color;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JComponent;

public class CollaborationGrid extends FieldGrid implements GridDataListener, ActionListener, OutlineAdjustmentListener, LockerGridCellListener, GridCellExpander, ActivePreferenceItemGetter{

	// ========
	// Colors
	// ========
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("collaboration.CollaborationGrid");
	/**
	 * Background for project rows in configureRendererWithValue.
	 */
	public Color accentColor = new Color (55,98,157);
	public Color accentLightColor = new Color(139,176,225);
	/**
	 * Background for task rows and rows with an organization child, and for non-editable cells of
	 * rows whose file has no owner or whose issue has no internal lock.
	 */
	public Color sectionColor = new Color(195,222,255);
	/**
	 * Background for post rows whose parent issue or document has no internal lock.
	 */
	public Color paleFillColor = new Color(230,241,254);
	public Color headerColor = new Color(55,98,157);
	/**
	 * Background for filter folder rows.
	 */
	public Color issueColor = new Color(17,53,103);
	/**
	 * Background for work package rows.
	 */
	public Color outlineColor = new Color(139,176,225);
	/**
	 * Background for organization rows that are not expanded.
	 */
	public static final Color brownColor = new Color(91,82,51);
	/**
	 * Background for non-editable cells of file rows with an owner user id above 0, or of issue
	 * rows with an internal lock above 0.
	 */
	public static final Color goldColor = new Color(233,214,146);
	/**
	 * Background for post rows whose parent issue or document is locked.
	 */
	public static final Color paleYellowColor = new Color(239,235,205);
	/**
	 * Set in the constructor from the data model's preferences; it supplies the sort list for
	 * header icons and the grid preference that maps columns to fields, and popup actions may
	 * replace it with a local copy.
	 */
	public ForumPreference.ForumPreferenceContainer preferenceContainer;

	/**
	 * Background for root and filter rows and for expanded organization rows.
	 */
	public Color darkGrayColor = new Color(77,77,77);
	/**
	 * Background for placeholder rows.
	 */
	public Color grayColor = new Color(99,99,99);

	/**
	 * Forwards only selection events of type 1 to onSelectionChanged.
	 */
	public ForumGridListener gridListener = new ForumGridListener();
	public ForumHorizontalScrollListener horizontalScrollListener = new ForumHorizontalScrollListener();
	/**
	 * Field initializers run after super(...) returns, so this is the model passed to the
	 * constructor; it must be a ForumGridDataModel or the cast throws.
	 */
	public ForumGridDataModel dataModel = (ForumGridDataModel) getGridDataModel();
	public GridCellHeaderRenderer headerRenderer2 = new GridCellHeaderRenderer();
	/**
	 * Wraps textEditor2; its button opens a CalendarDialog in actionPerformed.
	 */
	private GridCellWithButtonEditor buttonEditor2;
	/**
	 * Its button's actions go straight to descriptionEditor rather than to this grid.
	 */
	private GridCellWithButtonEditor descriptionButtonEditor;
	private FieldGridTextEditor textEditor2;
	
	/**
	 * Declared after dataModel so that field is already set when this initializer reads its tree.
	 */
	public ForumTopicTree topicTree = dataModel.topicTree;
	
	public OutlineNodeRenderer outlineRenderer;
	public OutlineNodeEditor outlineEditor;
	public ForumOutlineIconProvider outlineIconProvider;
    public DescriptionCellEditor descriptionEditor;
	
	/**
	 * The sandbox given to the constructor, used for the text editor and the calendar dialog's
	 * work schedule.
	 */
	public Sandbox sandbox2 = null;
	
	/**
	 * 22 marks a document grid in isDocumentGrid; any other value is treated as an issue grid. The
	 * constructor overwrites this default.
	 */
	public int gridType = 22;

	public CollaborationGridView gridView;
	public CollaborationDataCache dataCache;

	/**
	 * Kept apart from editContainer, so setting cell data for a renderer does not change the
	 * provider and field held for an editor.
	 */
	private MWFieldCellContainer renderContainer;

	private MWFieldCellContainer editContainer;

	/** The manager where the grid takes its preferences from */
	public InstanceState.PreferenceManager preferenceManager;
	
	/**
	 * The view must already have a dockable with instance state, since the preference manager is
	 * read from it as the last step.
	 */
	public CollaborationGrid(CollaborationDataCache cache, CollaborationGridView view, Sandbox sb, ForumGridDataModel model, GridRowModel rowModel, GridColumnModel columnModel, int type){
		super(sb,model,rowModel,columnModel,true,true);
		this.sandbox2 = sb;
		this.dataCache = cache;
		this.gridView = view;
		this.gridType = type;
		this.setRowHeaderVisible(false);
		this.setAutoResize(false);
		this.setHeaderTextEditing(2);
		this.setEditMode(2);
		this.setSelectionMode(2, false, true);
		// Renderer and editor each get their own ForumTreeRenderer over the same topic tree but
		// share one icon provider.
		this.outlineRenderer = new OutlineNodeRenderer(new ForumTreeRenderer(this.topicTree,true));
		this.outlineEditor = new OutlineNodeEditor(new ForumTreeRenderer(this.topicTree,true));
		this.outlineIconProvider = new ForumOutlineIconProvider();
		this.outlineRenderer.getNodePanel().setIconProvider(this.outlineIconProvider);
		this.outlineEditor.getNodePanel().setIconProvider(this.outlineIconProvider);
		// Clicks on the editor's outline buttons arrive in adjustmentChanged, which toggles the
		// node's expansion.
		this.outlineEditor.addAdjustmentListener(this);
		this.addSelectionListener(this.gridListener);
		this.addScrollListener(this.horizontalScrollListener);
		this.addDataListener(this);
		this.textEditor2 = new FieldGridTextEditor(this.sandbox2);
		this.buttonEditor2 = new GridCellWithButtonEditor(this.textEditor2);
		this.buttonEditor2.getButton().addActionListener(this);
		// A FieldDateData instance is built only for its class, so every cell whose value has that
		// class gets the calendar button editor by default.
		this.setDefaultEditor(new FieldDateData(this.sandbox2).getClass(),this.buttonEditor2);
		this.preferenceContainer = ((ForumGridDataModel)this.getGridDataModel()).preferences;
        
        descriptionEditor = new DescriptionCellEditor(this);
        this.descriptionButtonEditor = new GridCellWithButtonEditor(descriptionEditor);
        this.descriptionButtonEditor.getButton().addActionListener(descriptionEditor);
        setTransferEnabled(true);
		
		this.renderContainer = new MWFieldCellContainer(this);
		this.editContainer = new MWFieldCellContainer(this);
		if (this.gridType==22)
			this.setGridName("gridCollabDocuments");
		else
			this.setGridName("gridCollabIssues");
		// The custom handler makes the grid component report the ForumTreeNode flavor when it is
		// offered.
		this.getGridComponent().setTransferHandler(new ForumTreeNodeHandler(this));
        
        this.getGridComponent().addMouseListener(new CollaborationGridMouseListener(this));
        // The manager's arguments differ between document and issue grids; the rest of the class
        // reads the active preference from it.
        this.preferenceManager = view.getDockable().getInstanceState().getPreferenceManager
		(isDocumentGrid() ? 15 : 16, isDocumentGrid() ? 131072L : 64L);
	}
	/**
	 * Lock requests from the LockerGridCellEditors built with this grid as listener are accepted
	 * without any action.
	 */
	@Override
	public void cellLockRequested(int row, int column) {
	}
	
	@Override
	public void refreshCurrentCell (boolean finished) {
		// Called from MWFieldCellContainer.setEditing with its editing flag.
		int row = this.getCurrentRow();
		int column = this.getCurrentColumn();
		if(finished) {
			// The check is given false, so it reports whenever finished is true; the data event is
			// still fired afterwards.
			Verify.check (false,"fireDataEvent(true) invoked in ForumGrid");
		}
		this.fireDataEvent(new GridDataEvent(this,row,column));
	}
	
	/** {@inheritDoc} */
	public void actionPerformed(ActionEvent event) {
		// Only the calendar button of buttonEditor2 is handled; the dialog starts from the text
		// currently in the editor and the sandbox's default work schedule.
		Sandbox sb = this.sandbox2;
		if(event.getSource() == this.buttonEditor2.getButton()) {
			CalendarDialog dialog = CalendarDialog.showFromText(this, sb, sb.getDefaultWorkSchedule(), this.textEditor2.getTextComponent().getText());
			dialog.show();
			// A null formatted date means no date was chosen, so the edit is cancelled; otherwise
			// the date is written into the editor and editing is stopped to commit it.
			if(dialog.getFormattedDate() != null) {
				this.textEditor2.setValue3(dialog.getFormattedDate());
				this.stopEditing();
			}
			else {
				this.cancelEditing();
			}
			this.validate();
		}
	}
	
	/**
	 * Hook reached from ForumHorizontalScrollListener on every scroll; it does nothing.
	 */
	public void onScroll(ScrollEvent event) {
		
	}

	public class ForumHorizontalScrollListener implements ScrollListener{
		/** {@inheritDoc} */
		public void scrolled(ScrollEvent event) {
			onScroll(event);
		}
	}

	public boolean isDocumentGrid(){
		// Only gridType 22 counts as a document grid; every other value is an issue grid.
		return (this.gridType == 22);
	}
	
	public void onSelectionChanged(GridSelectionEvent event){
		// The row is looked up in the view's topic tree; rows with no node leave the cache
		// untouched.
		ForumTreeNode node = this.gridView.getTopicTree().getNodeAt(event.row);
		if(node == null)
			return;
		// File and issue are checked separately, so a node holding both loads both.
		if(node.file != null)
			this.dataCache.loadDocument(node,false);
		if(node.issue != null)
			this.dataCache.loadIssue(node,false);
		// Loading puts new post rows in place of the node's post rows, so the row index is rebuilt.
		this.topicTree.rebuildRowIndex();
		// The current node is set only after the row index is rebuilt, and the selected nodes come
		// from getSelectedNodes, which keeps only file rows and kind 2 issue rows.
		this.dataCache.setCurrentNode(node, isDocumentGrid());
		this.dataCache.setSelectedNodes(this.getSelectedNodes(), isDocumentGrid());
		
	}
	
	public class ForumGridListener implements GridSelectionListener{

		/** {@inheritDoc} */
		public void onSelectionChanged(GridSelectionEvent event) {
			// Other event types are dropped here.
			if(event.type == 1)
				CollaborationGrid.this.onSelectionChanged(event);
		}
		
	}

	public void onDataChanged(GridDataEvent event) {
		// Only events whose source is a Grid are handled; the event's row is repainted on that
		// grid first.
		if(event.getSource() instanceof Grid) {
			((Grid)event.getSource()).repaintRange(event.row,-1,event.row,-1);
			if(isDocumentGrid()){
				ForumTreeNode node = this.gridView.getTopicTree().getNodeAt(event.row);
				if (node != null && node.file != null) {
					boolean filteredOut = false;
	                // In a document grid the active preference must be a ForumDocumentPreference,
	                // or this cast throws.
	                FilterList filter = ((ForumDocumentPreference)this.preferenceManager.getActivePreference()).getFilterList();
	                if (filter != null){
	                	filteredOut = !filter.evaluateAll(Util.getSandbox(), node.file);
	                }
					// Marking the cache modified happens for any document row with a file, once
					// the filter has been read.
					this.dataCache.setModified(true);
				}

			} else {
				ForumTreeNode node = this.gridView.getTopicTree().getNodeAt(event.row);
				if (node != null && node.issue != null && node.issue.getKind()==2) {
					boolean filteredOut = false;
	                // In an issue grid the active preference must be a ForumIssuePreference, or
	                // this cast throws.
	                FilterList filter = ((ForumIssuePreference)this.preferenceManager.getActivePreference()).getFilterList();
	                if (filter != null){
	                	filteredOut = !filter.evaluateAll(Util.getSandbox(), node.issue);
	                }
					this.dataCache.setModified(true);
				}
			}
		}
	}
	
	public void adjustmentChanged (OutlineAdjustmentEvent oae){
		// The node's enabled flag records whether it is expanded: an enabled node is collapsed and
		// removed from the view's expansion state, any other node is enabled, added to it and has
		// its children loaded.
		ForumTreeNode node = (ForumTreeNode)oae.getSource();
		if(node.isEnabled()){
			node.setEnabled(false);
			this.gridView.getExpansionState().removeNodeFromSet(node,dataCache);
		}
		else{
			node.setEnabled(true);
			this.gridView.getExpansionState().addNodeToSet(node,dataCache);
			this.dataCache.loadChildren(node,isDocumentGrid());
		}
		// Children loaded above must be in place before the row index is rebuilt, so new child
		// rows map to nodes; the whole grid is then repainted.
		this.topicTree.rebuildRowIndex();
		this.repaintRange(-1,-1,-1,-1);
	}
	
	
	
	/** {@inheritDoc} */
	public GridCellRenderer getHeaderRenderer(int column, Object value) {
		// The icon is cleared first, so a column without a field is returned with no icon.
		GridCellHeaderRenderer renderer =  (GridCellHeaderRenderer) super.getHeaderRenderer(column, value);
		renderer.setHeaderIcon(null);
		Field field = this.getGridPreference().getColumnField(column);
		if (field == null) {
			return renderer;
		}

		// The icon comes from the active preference's sort list for this column's field.
		renderer.setHeaderIcon(preferenceContainer.getPreference().getSortList().getSortIcon(field));
		return renderer;
	}

	/** {@inheritDoc} */
	public GridCellRenderer getCellRenderer(int row, int column, Object value) {
		// Choices run in order: no node gives the default renderer; the outline column (field id 0
		// of a document or issue field) gives the shared outline renderer; file rows and kind 2
		// issue rows then try type 4, type 3 and field renderers before the default.
		ForumTopicTree tree = ((ForumGridDataModel)this.getGridDataModel()).topicTree;
		ForumTreeNode node = tree.getNodeAt(row);
		if (node == null) {
			return super.getCellRenderer(row, column, value);
		}
		Field field = this.getGridPreference().getColumnField(column);
		if((field != null)&&(
				(isDocumentField(field) && field.getFieldId() == 0)||
				(isIssueField(field) && field.getFieldId() == 0))){
			// The shared outlineRenderer is repointed at this row's node on every call.
			if(row < tree.nodeCount){
				this.outlineRenderer.setNode(tree.getNodeAt(row));
				return this.outlineRenderer;
			}
		}
		
		if(node.file != null || (node.issue!= null && node.issue.getKind()==2)){
			Field columnField = this.getGridPreference().getColumnField(column);
			if( columnField != null && !columnField.hasCellRenderer()) {
				return super.getCellRenderer(row, column, value);
			}
			
			if(columnField != null && (isDocumentField(columnField) || isIssueField(columnField)) ) {
				if(columnField.getFieldType() == 4) {
					// Type 4 columns get a new button renderer around a label renderer on each
					// call.
					return new GridCellWithButtonRenderer (new GridCellLabelRenderer());
				}
                		
				else if (columnField.getFieldType() == 3) {
					return new FieldGridCheckBoxRenderer ();
				}
                		
				else if (columnField.hasRenderer()){
					FieldDataProvider provider;
					if(node.file != null){
						provider = node.file;
					}
					else {
						provider = node.issue;
					}
					// A provider id of -1 matches any row; a field with provider id 22 reaches its
					// own renderer only on rows whose provider reports 22. Any other mismatch goes
					// to the default renderer at the end.
					if (provider != null && columnField.getProviderId() != -1 && columnField.getProviderId() != provider.getFieldDataProviderId()){
						//if field is the wrong object type, follow custom field rules.
					}
                             
				else {
					// The container is set to this row's provider and field just before the field
					// builds its renderer; a null renderer falls through to the default.
					renderContainer.setCellData(provider, columnField, null);
					GridCellRenderer renderer = columnField.getRenderer(renderContainer);
					if (renderer != null) {
						return renderer;
					}
				}
      		  }
            }
        }
		
        return super.getCellRenderer(row, column, value);
    }
	
	/** {@inheritDoc} */
	public GridCellEditor getCellEditor(int row, int column, Object value) {
		// The outline column test comes before the null-node check, so outline cells with a row
		// below nodeCount get the shared outline editor wrapping the default editor.
		Field field = this.getGridPreference().getColumnField(column);
		ForumTreeNode node = this.topicTree.getNodeAt(row);
		GridCellEditor cellEditor = super.getCellEditor(row, column, value);
		if (field == null)
			return cellEditor;

		if(((field.getFieldId() == 0 && isDocumentField(field)) ||
			(field.getFieldId() == 0 && isIssueField(field))) &&
			row < this.topicTree.nodeCount){
			this.outlineEditor.setEditor(cellEditor);
			this.outlineEditor.setNodeValue(this.topicTree.getNodeAt(row));
			return this.outlineEditor;
		}
		
		if(node == null)
			return super.getCellEditor(row, column, value);

		// Rows without a file use their issue as provider, which may be null.
		FieldDataProvider provider = null;
		if(node.file != null){
			provider = node.file;
		}
		else {
			provider = node.issue;
		}

		Field columnField = this.getGridPreference().getColumnField(column); 
        
        // Read-only columns on file rows and kind 2 issue rows still get a calendar editor for
        // type 4 and a check box editor for type 3, both wrapped in a LockerGridCellEditor.
        if((node.file != null || (node.issue!=null && node.issue.getKind()==2)) &&
         		columnField!= null && this.getGridPreference().isColumnReadOnly(column))
        {
           	if(columnField.getFieldType() == 4) {
           		// Provider fields read from the file or issue; other fields read from the tree
           		// node itself.
           		if(columnField.isProviderField()){
           			this.editContainer.setCellData(provider, columnField, null);
               	}
               	else{
               		this.editContainer.setCellData(node, columnField, null);
               	}
				// The provider is cast to Locker, so files and issues reaching here must implement
				// it.
				return new LockerGridCellEditor(new CalendarGridCellEditor(this.editContainer), (Locker) provider, this);
           	}
           	else if (columnField.getFieldType() == 3) {
           		return new LockerGridCellEditor(new FieldGridCheckBoxEditor(Util.getSandbox()), (Locker) provider, this);
           	}
        }
         
		// A field's own editor is built from editContainer set to this row's provider, and a null
		// editor falls through.
		if(columnField != null && columnField.hasEditor()) {
			this.editContainer.setCellData(provider, columnField, null);
			GridCellEditor editor = columnField.getEditor(this.editContainer);
			if(editor != null) {
				return new LockerGridCellEditor(editor,(Locker) provider, this);
			}
		}
		
		// Any other row with a provider gets the default editor wrapped in a LockerGridCellEditor;
		// rows with no provider get it unwrapped.
		if(provider != null) {
			GridCellEditor cellEditor1 = super.getCellEditor(row, column, value);
			return new LockerGridCellEditor(cellEditor1,(Locker) provider, this);
		}
		
		return super.getCellEditor(row, column, value);
	}
	
	public List<ForumTreeNode> getSelectedNodes(){
		// Only rows whose node has a file or a kind 2 issue are kept; for selected rows 3 and 5
		// where only row 5 qualifies, the list holds one node. Any throwable is reported and the
		// nodes gathered so far are returned.
		int[] selectedRows = this.getSelectedRows(false);
		List<ForumTreeNode> selectedNodes = new ArrayList<ForumTreeNode>();
		try{
			for(int i = 0; i < selectedRows.length; i++){
				ForumTreeNode node = this.topicTree.getNodeAt(selectedRows[i]);
				if(node.file != null || (node.issue != null && node.issue.getKind()==2)){
					selectedNodes.add(node);
				}
			}
		}
		catch(Throwable t){
			ErrorProcessing.report(t);
		}
		return selectedNodes;
	}

	/** {@inheritDoc} */
	@Override
	public boolean addFieldDataToTransfer (GridTransferData transferData) {
		// Nodes are also limited to effective level 4, serialized together as one list under the
		// ForumTreeNode flavor.
		boolean hasNodeFlavor = false;
		int[] selectedRows = this.getSelectedRows(true);
		List<ForumTreeNode> selectedNodes = new ArrayList<ForumTreeNode>();
		try{
			for(int i = 0; i < selectedRows.length; i++){
				ForumTreeNode node = this.topicTree.getNodeAt(selectedRows[i]);
				if((node.file != null || (node.issue !=null && node.issue.getKind()==2)) && node.getEffectiveLevel(false) == 4) 
					selectedNodes.add(node);
			}
		
			if(selectedNodes.size() > 0){
				BlobOutputStream stream = new BlobOutputStream(1000);
				stream.writeObject(selectedNodes);
				transferData.addItem(ForumTreeNode.getDataFlavor(), stream.getBytes());
				hasNodeFlavor = true;
			}
		}
		catch(Throwable t){
			ErrorProcessing.report(t);
		}
		// Super is called first in this expression and after the try, so ordinary field data is
		// still offered when node serialization fails; the result is true if either added data.
		return super.addFieldDataToTransfer(transferData) || hasNodeFlavor;
		
	}

	@Override
	public boolean acceptsTransferable(Transferable transferable) {
		// Any transferable offering the node flavor is accepted without asking super.
		DataFlavor nodeFlavor = ForumTreeNode.getDataFlavor();
		if(transferable != null &&
				transferable.isDataFlavorSupported(nodeFlavor)){
			return true;
		}
		return super.acceptsTransferable(transferable);
	}

	public boolean importFieldData (Transferable transferData, Point importPoint, boolean visibleOnly, DataFlavor matchedFlavor) {
		// Imports that are not limited to visible cells are passed to super unchanged.
		if (!visibleOnly){
			return super.importFieldData(transferData, importPoint, visibleOnly,matchedFlavor);
		}
		
		boolean performed = false;
		// Node-flavor drops need a target from findOwnerOrTask on the drop row's node, and that
		// node must be at effective level 4 or deeper.
		if(matchesFlavor(transferData, matchedFlavor, ForumTreeNode.getDataFlavor())){
			//get this grid's node.
			int row;
			if (importPoint != null) {
				row = getRowAt(importPoint);
			} else {
				row = getCurrentRow();
			}
			// The grid row is used directly as the topic tree index.
			// getRowAt may report Integer.MAX_VALUE for a point past the last row, so that value
			// is refused as well as negatives.
			if(row < 0 || row == Integer.MAX_VALUE)
				return false;
			ForumTreeNode node = null;
			ForumTreeNode target = null;
			node = this.topicTree.getNodeAt(row);
			target = node != null ? node.findOwnerOrTask() : null;
			if(target != null){
				if (node.getEffectiveLevel(false) < 4){
					return false;
				}
				try {
					// Handle data
					List<Object> transferObjects = new ArrayList<Object>();
					// The transfer bytes are turned back into the node list written by
					// addFieldDataToTransfer.
					transferObjects.addAll(ForumTreeNode.deserializeList(transferData.getTransferData(ForumTreeNode.getDataFlavor())));
					// The dialog's static move runs first; when it saved, migrateNodes updates the cache
					// with removeFromSource false, so the source rows are not removed by this
					// second call.
					if (CollaborationMigrationDialog.moveItems(this.dataCache,isDocumentGrid(), transferObjects, target))
						CollaborationGrid.migrateNodes(isDocumentGrid(),transferObjects,target,this.topicTree,this.dataCache,this.gridView.getExpansionState(),false);
				} catch (Throwable e) {
					ErrorProcessing.report(e);
				}
			}

		}
		else{
			performed = super.importFieldData(transferData, importPoint, visibleOnly,matchedFlavor);
		}
		return performed;
	}
	
	/** {@inheritDoc} */
	public void mouseClicked(MouseEvent event) {
	}

	/** {@inheritDoc} */
	public void mouseEntered(MouseEvent event) {
	}

	/** {@inheritDoc} */
	public void mouseExited(MouseEvent event) {
	}

	/** {@inheritDoc} */
	public void mousePressed(MouseEvent event) {
		// Super runs first, so when it consumes the event the options dialog is not opened.
		super.mousePressed(event);
		try {
			if ( (!event.isConsumed()) && (event.getClickCount() > 1) && (getRowAt(event.getPoint()) == -1) ) { //a click in the background, not in the grid.
				// A background double click opens the user options on the documents folder in a
				// document grid, or on the collaboration folder otherwise.
				UserOptionsMasterDialog dialog = new UserOptionsMasterDialog();
				if(isDocumentGrid())
					dialog.selectActiveChild(dialog.documentsFolderNode);
				else
					dialog.selectActiveChild(dialog.collaborationFolderNode);
				dialog.restoreWindowState();
				this.repaint();
			}
		} catch (Throwable t) {
			ErrorProcessing.reportWithContext(t, "Exception caught in ForumGrid.mousePressed");
		}
	}
	
	public static void migrateNodes(boolean isDocument, List fieldData, ForumTreeNode targetNode, ForumTopicTree topicTree, CollaborationDataCache dataCache, CollaborationNodeExpansionState expansionState, boolean removeFromSource){
		// The move is done by the data cache; only when it reports a move is an event broadcast,
		// 200 for documents or 188 for issues, with a null payload.
		boolean movedNodes = dataCache.moveNodes(2, fieldData, targetNode, isDocument,removeFromSource, expansionState);
		if(movedNodes){
			if(isDocument)
				Util.getSandbox().getEventBroadcaster().broadcast((Object)null,200);
			else
				Util.getSandbox().getEventBroadcaster().broadcast((Object)null,188);
		}
	}
	public static void showMigrationDialog(boolean isDocuments, ForumTreeNode sourceNode, ForumTopicTree topicTree, CollaborationDataCache dataCache, CollaborationNodeExpansionState expansionState){
		// The dialog works on a copy of the source node; nodes are migrated only when it finishes,
		// and with removeFromSource true, unlike the drop path, which passes false.
		ForumTreeNode node = new ForumTreeNode(sourceNode);
		CollaborationMigrationDialog migrationDialog = new CollaborationMigrationDialog(dataCache, isDocuments, true, node);
		migrationDialog.show();
		if(migrationDialog.finished){
			CollaborationGrid.migrateNodes(isDocuments,migrationDialog.getFieldData(),migrationDialog.getSelectedTarget(),topicTree,dataCache,expansionState,true);
		}
	}

	/**
	 * Opens the file for a row on a double click in the outline column.
	 */
	public class CollaborationGridMouseListener implements MouseListener{
		public CollaborationGrid grid = null;
		public CollaborationGridMouseListener(CollaborationGrid grid){
			this.grid = grid;
		}
		
		/** {@inheritDoc} */
		public void mouseReleased(MouseEvent event) {
		}
		
		public void mouseClicked(MouseEvent event) {
				try {
					Point location = new Point(event.getX(), event.getY());
					int row = getRowAt(location);
					int column = getColumnAt(location);
					if (event.getClickCount() > 1  && row != -1) {//more than one click and we're in the grid
						// The column's field is found through the static helpers with the outer
						// grid, using the same outline column test as getCellRenderer.
						Field field = CollaborationGrid.getPreference(CollaborationGrid.this).getColumnField(column);
						if((field != null)&&(
								(CollaborationGrid.isDocumentFieldIn(CollaborationGrid.this,field) && field.getFieldId() == 0)||
							(CollaborationGrid.isIssueFieldIn(CollaborationGrid.this,field) && field.getFieldId() == 0))
							){
							// Editing is stopped before the view shows the file for the row.
							grid.stopEditing();
							grid.gridView.showFileForRow(row);
						}
					}
				} catch (Throwable t) {
					ErrorProcessing.reportWithContext(t, "Exception caught in SummaryPlugin.mouseClicked");
				}

		}
		
		/** {@inheritDoc} */
		public void mouseEntered(MouseEvent event) {
		}

		/** {@inheritDoc} */
		public void mouseExited(MouseEvent event) {
		}

		/** {@inheritDoc} */
		public void mousePressed(MouseEvent event) {
		}

	}
	
	/**
	 * These static helpers forward to the outer grid's preference and private field checks.
	 */
	public static ForumGridPreference getPreference(CollaborationGrid grid) {
		return grid.getGridPreference();
	}

	public static boolean isDocumentFieldIn(CollaborationGrid grid, Field field)
	{
		return grid.isDocumentField(field);
	}

	public static boolean isIssueFieldIn(CollaborationGrid grid, Field field)
	{
		return grid.isIssueField(field);
	}

	private ForumGridPreference getGridPreference() {
		// Resolved from the active preference on each call, so column fields follow a replaced
		// preference at once.
		return preferenceContainer.getPreference().getGridPreference(Util.getSandbox());
	}

	/** Per column, whether its cells may be edited, as the view last set it from its preference. */
	private boolean[] columnEditability = new boolean[0];

	public void setColumnEditability(boolean[] editability) {
		// The array is stored as given, so later changes by the caller show through.
		this.columnEditability = editability;
	}
	
	/** {@inheritDoc} */
	public PreferenceItem getPreferenceItem() {
		// Null when the grid has no preference container.
		if(this.preferenceContainer != null)
			return this.preferenceContainer.getPreference();
		return null;
	}

	private boolean isDocumentField(Field field) {
		if(field == null)
			return false;
		// Document fields are those with provider id 22; a null field is neither kind.
		return field.getProviderId() == 22;
	}
	
	private boolean isIssueField(Field field) {
		if(field == null)
			return false;
		// Issue fields are those with provider id 17.
		return field.getProviderId() == 17;
	}
	
    /**
     * Holds the provider and field set by the grid just before a field builds a renderer or
     * editor; the slot is ignored, so getSlot and getValue are always null.
     */
    public static class MWFieldCellContainer implements FieldCellEditorContainer {
        private CollaborationGrid grid;
        private FieldDataProvider dataProvider;
        private Field field;
        
        public Grid getGrid() {
            return this.grid;
        }
        
        public MWFieldCellContainer(CollaborationGrid grid) {
            this.grid = grid;
        }

		public Sandbox getSandbox() {
			// Returns the global sandbox, not the grid's sandbox2.
			return Util.getSandbox();
		}
        
        public void setCellData(FieldDataProvider provider, Field field, Slot slot) {
            // The slot argument is dropped.
            this.dataProvider = provider;
            this.field = field;
        }

        
        public FieldDataProvider getFieldDataProvider() {
            return this.dataProvider;
        }

        /**
         * <p>Retrieve the field
         *
         * @return  The current field
         */
        public Field getField() {
            return this.field;
        }

        /**
         * <p>No slot is kept for the current field.
         *
         * @return  null
         */
        public Slot getSlot() {
            return null;
        }

        /**
         * <p>No value is kept for the current field.
         *
         * @return  null
         */
        public Object getValue() {
            return null;
        }

        /**
         * <p>Cancels the editing in the grid.</p>
         */
        public void refresh() {
        	grid.cancelEditing();
        }
        
        public boolean isEditing() {
            // Answers with the result of stopEditing, so asking also tries to end the edit.
            return this.grid.stopEditing();
        }
        
        public void setEditing(boolean editing) {
            // Passing true leads refreshCurrentCell into its failed check before the event is
            // fired.
            this.grid.refreshCurrentCell(editing);
        }
        
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void prepareBorderInfo(int row, int column, GridCellBorderInfo borderInfo) {
		// Right and bottom borders start on for every cell; the header column -1 keeps both. Node
		// flags then remove the bottom border.
		super.prepareBorderInfo(row, column, borderInfo);
		ForumTopicTree tree = ((ForumGridDataModel)this.getGridDataModel()).topicTree;
		ForumTreeNode node = tree.getNodeAt(row);
		borderInfo.borderRight = true;
		borderInfo.borderBottom = true;
		if(column == -1)
			return;
		if(node != null){
			Field field = this.getGridPreference().getColumnField(column);
			
			// Root, filter, folder and placeholder rows lose the bottom border, though later
			// checks may still change it.
			if(node.isProjectsRoot || node.isProjectsFilter || node.isPortfolioFilter || node.isFilterFolder || node.isDocumentsRoot || node.isIssuesRoot || node.isPlaceholder)
				borderInfo.borderBottom = false;

			if(node.isPost){
				borderInfo.borderBottom = false;
				return;
			}
			
			// Project, work package and organization rows end with no bottom border in every
			// column.
			if(node.isProject || node.isWorkPackage || node.isOrganization){
				if(isDocumentField(field) && (field.getFieldId() == 0 || field.getFieldId() == 16)){
					borderInfo.borderBottom = true;
				}
				if(isIssueField(field) && (field.getFieldId() == 0 || field.getFieldId() == 26)){
					borderInfo.borderBottom = true;
				}
				borderInfo.borderBottom = false;
				return;
			}
			
			// Tasks and rows with an organization child keep the bottom border only in column 0.
			if((node.hasOrgChild || node.isTask)&& column > 0){
				borderInfo.borderBottom = false;
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void configureRendererWithValue(int row, int column, GridCellRendererInfo rendererInfo, Object value) {
		// Super sets the colours first; highlighted cells that are not selected keep them.
		// Row-kind checks then run in order, and a later match overrides an earlier one.
		super.configureRendererWithValue(row, column, rendererInfo, value);
		ForumGridDataModel model = (ForumGridDataModel)this.getGridDataModel();
		ForumTopicTree tree = model.topicTree;
		ForumTreeNode node = tree.getNodeAt(row);
		if (column < 0) {
			return;
		}
		if(node != null){
			if(!rendererInfo.isSelected() && rendererInfo.isHighlighted())
				return;
			if(rendererInfo.isSelected())
				rendererInfo.setForeground(Color.black);
			if(node.isProjectsRoot || node.isProjectsFilter || node.isPortfolioFilter || node.isDocumentsRoot || node.isIssuesRoot){
				rendererInfo.setBackground(darkGrayColor);
				rendererInfo.setForeground(Color.white);
			}
			if(node.isPlaceholder){
				rendererInfo.setBackground(grayColor);
				rendererInfo.setForeground(Color.white);
			}
			if(node.isFilterFolder){
				rendererInfo.setBackground(issueColor);
				rendererInfo.setForeground(Color.white);
			}
			if(node.isProject){
				rendererInfo.setBackground(accentColor);
				rendererInfo.setForeground(Color.white);
			}
			if(node.isOrganization){
				if(node.expanded){
					rendererInfo.setBackground(darkGrayColor);
					rendererInfo.setForeground(Color.white);
				}
				else{
					rendererInfo.setBackground(brownColor);
				}
			}
			if(node.hasOrgChild || node.isTask){
				rendererInfo.setForeground(Color.black);
				rendererInfo.setBackground(sectionColor);
			}
			if(node.isWorkPackage){
				rendererInfo.setForeground(Color.black);
				rendererInfo.setBackground(outlineColor);
			}
			if(node.isPost){
				rendererInfo.setForeground(Color.black);
				// A post is pale yellow when its parent issue or document is locked.
				ForumTreeNode parent = (ForumTreeNode)node.getParent();
				// The parent is taken as holding an issue or else a file.
				if((parent.issue != null ? parent.issue.getInternalLock() : parent.file.getInternalLock()) > 0)
					rendererInfo.setBackground(paleYellowColor);
				else
					rendererInfo.setBackground(paleFillColor);
				
			}
			
			
			Field field = this.getGridPreference().getColumnField(column);
			
			// For file rows and kind 2 issue rows the cell colour is set again: white when
			// editable, otherwise gold or section colour.
			if (node.file != null || (node.issue!= null && node.issue.getKind()==2)) {
				boolean editable = false;
				// A document cell is editable when the model allows it and its field id is not 0,
				// 17 or 20; a document field with id 5 on an editable cell turns white.
				if(model.isCellEditable(row, column) && field != null && isDocumentField(field) 
						&& field.getFieldId()!= 0
						&& field.getFieldId()!= 17
						&& field.getFieldId()!= 20) 
				{
					editable = true;
				}
				// An issue cell is editable when the model allows it and its field id is neither 0
				// nor 29.
				if(model.isCellEditable(row, column) && field != null && isIssueField(field) 
						&& field.getFieldId()!= 0
						&& field.getFieldId()!= 29) 
				{
					editable = true;
				}
				
				if(editable) {
					rendererInfo.setBackground(Color.white);
				} else if (isDocumentGrid()) {
					if(node.file.getOwnerUserId()>0)
						rendererInfo.setBackground(goldColor);
					else
						rendererInfo.setBackground(sectionColor);
				} else {
					if(node.issue.getInternalLock()>0)
						rendererInfo.setBackground(goldColor);
					else
						rendererInfo.setBackground(sectionColor);
				}

			}
				
		}
	}

	/** {@inheritDoc} */
    public boolean canExpandRow(int row, int column){
    	// Returns true only when it actually expanded a collapsed node.
    	boolean expandedRow = false;
    	ForumTopicTree tree = ((ForumGridDataModel)this.getGridDataModel()).topicTree;
    	ForumTreeNode node = tree.getNodeAt(row);
		// canExpandRow and canCollapseRow toggle through adjustmentChanged, so expansion state,
		// children and row index stay in step with the outline buttons.
		if( node != null && (!node.isEnabled())){
			this.adjustmentChanged(new OutlineAdjustmentEvent(node));
			expandedRow = true;
		}
		return expandedRow;
    }
	/** {@inheritDoc} */
    public boolean canCollapseRow(int row, int column){
    	// Returns true only when it actually collapsed an expanded node.
    	boolean collapsedRow = false;
    	ForumTopicTree tree = ((ForumGridDataModel)this.getGridDataModel()).topicTree;
    	ForumTreeNode node = tree.getNodeAt(row);
		if( node != null && (node.isEnabled())){
			this.adjustmentChanged(new OutlineAdjustmentEvent(node));
			collapsedRow = true;
		}
		return collapsedRow;
    }
	/** {@inheritDoc} */
    public boolean canCollapseColumn(int row, int column) {
		// Only reports whether the row's node is enabled; nothing is changed.
		boolean collapsible = false;
    	ForumTopicTree tree = ((ForumGridDataModel)this.getGridDataModel()).topicTree;
    	ForumTreeNode node = tree.getNodeAt(row);
		if( node != null && (node.isEnabled())){
			collapsible = true;
		}
		return collapsible;
    }
	/** {@inheritDoc} */
    public boolean canExpandColumn(int row, int column) {
		// Uses the node's isExpandable flag, not its enabled flag.
		boolean expandable = false;
    	ForumTopicTree tree = ((ForumGridDataModel)this.getGridDataModel()).topicTree;
    	ForumTreeNode node = tree.getNodeAt(row);
		if( node != null && (node.isExpandable())){
			expandable = true;
		}
		return expandable;
    }
    
	/** {@inheritDoc} */
    public GridPopupMenu createPopupMenu(Grid grid, GridDataModel model, int row, int column) {
    	// Both grid kinds get the same PopupMenu; it tells them apart through initialize.
    	if(this.isDocumentGrid())
    		return new PopupMenu(grid, model, row, column, this.preferenceManager);
    	else
    		return new PopupMenu(grid, model, row, column,this.preferenceManager);
    	
    }
    
    
	/**
	 * Each menu holds its own items; the constructor adds the sort and group items for a header
	 * click and a Move To item for node rows.
	 */
	public class PopupMenu extends GridPopupMenu{

		public ExtJMenuItem sortItem = new ExtJMenuItem();
		public ExtJMenuItem alsoSortItem = new ExtJMenuItem();
		public ExtJMenuItem changeDirectionItem = new ExtJMenuItem();
		public ExtJMenuItem groupItem = new ExtJMenuItem();
		public ExtJMenuItem alsoGroupItem = new ExtJMenuItem();
		public ExtJMenuItem stopGroupingItem = new ExtJMenuItem();
		public ExtJMenuItem stopSortingItem = new ExtJMenuItem();
		
		public PopupMenu(Grid grid, GridDataModel model, int row, int column,ActivePreferenceManager preferenceManager) {
			super(grid, model, row, column);
			if (row < 0 && CollaborationGrid.getPreference(CollaborationGrid.this).getColumnField(column) != null) {
				// Sort items are only built for a header click on a column with a field, where
				// row is negative; the column's field is looked up by field id in the active sort list.
				FieldSortObjectList fsol = ((ForumPreference)preferenceManager.getActivePreference()).getSortList();
				Field field = CollaborationGrid.getPreference(CollaborationGrid.this).getColumnField(column);
				boolean sorted = false;
				boolean grouped = false;
				for(FieldSortObject fso : (Iterable<FieldSortObject>) fsol){
					// field is known to be non-null here.
					if (fso.getFieldId() == field.getFieldId())
					{
						if(fso.getGrouped())
							grouped = true;
						else
							sorted = true;
						break;
					}
				}
				// The first sort entry with the column's field id decides: none gives group, also
				// group, sort and also sort; a sort entry gives change direction, group, also
				// group and stop sorting; a group entry gives change direction and stop grouping.
				if(!(sorted || grouped)){
					addGroupItem(field);
					addAlsoGroupItem(field);
					addSortItem(field);
					addAlsoSortItem(field);
				}
				else{
					addChangeDirectionItem();
					if(sorted){
						addGroupItem(field);
						addAlsoGroupItem(field);
						addStopSortingItem(field);
					}
					else{
						addStopGroupingItem(field);
					}
				}
			}
	    	
		    // The Move To item is added for rows whose node has a file or issue and sits at
		    // effective level 4.
		    int r = row;
			ForumTreeNode node = CollaborationGrid.this.topicTree.getNodeAt(r);
			if(node != null && (node.file != null || node.issue != null))
				if(node.getEffectiveLevel(false) == 4){
					ExtJMenuItem moveTo = new ExtJMenuItem(CollaborationGrid.bundle,"Move_To_");
					final ForumTopicTree tree = CollaborationGrid.this.gridView.getTopicTree();
					// The listener keeps this menu's node and the view's tree and opens the
					// migration dialog for that node when chosen.
					moveTo.addActionListener(new ActionListener(){
						public void actionPerformed(ActionEvent e) {
							CollaborationGrid.showMigrationDialog(CollaborationGrid.this.isDocumentGrid(), node, tree,CollaborationGrid.this.dataCache,CollaborationGrid.this.gridView.getExpansionState());
						}
					});
					addMenuItem(moveTo);			
				}
		}
		
		/** Calculate the menu name we need to use for formatting parameters.*/
		public String initialize (){
			// The prefix starts every item name, so a document grid's sort item is named
			// collabDocGridSortOnColumn.
			if(CollaborationGrid.this.isDocumentGrid())
				return "collabDocGrid";
			else
				return "collabIssueGrid";	
		}
		
		public void addSortItem(Field field){
			String name = MessageFormat.format(CollaborationGrid.bundle.getString("Sort_by_"), field.getName());
			// The label comes from the bundle key with the field name as its argument, and the
			// listener calls onSortAction.
			this.sortItem.initFromBundleWithArgs(CollaborationGrid.bundle,"Sort_by_",new Object[]{field.getName()});
			this.sortItem.setName(this.initialize()+"SortOnColumn");
			this.sortItem.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					onSortAction(e);
				}
			});
			this.addMenuItem(this.sortItem);
		}
		public void addChangeDirectionItem(){
			this.changeDirectionItem.initFromBundle(CollaborationGrid.bundle,"Change_sort_direction");
			this.changeDirectionItem.setName(this.initialize()+"ChangeSortDirection");
			this.changeDirectionItem.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					onChangeDirectionAction(e);
				}
			});
			this.addMenuItem(this.changeDirectionItem);
		}
		
		public void addAlsoSortItem(Field field){
			// Its listener calls onAlsoSortAction, which uses addSortFieldReverse.
			this.alsoSortItem.initFromBundleWithArgs(CollaborationGrid.bundle,"Also_sort_by_",new Object[]{field.getName()});
			this.alsoSortItem.setName(this.initialize()+"SortAlsoOnColumn");
			this.alsoSortItem.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					onAlsoSortAction(e);
				}
			});
			this.addMenuItem(this.alsoSortItem);
		}
		
		public void addStopSortingItem(Field field){
			// Its listener calls onStopSortingAction.
			this.stopSortingItem.initFromBundleWithArgs(CollaborationGrid.bundle,"Stop_sorting_by_",new Object[]{field.getName()});
			this.stopSortingItem.setName(this.initialize()+"StopSortingBy");
			this.stopSortingItem.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					onStopSortingAction(e);
				}
			});
			this.addMenuItem(this.stopSortingItem);
		}
		
		public void addStopGroupingItem(Field field){
			// Its listener calls onStopGroupingAction.
			this.stopGroupingItem.initFromBundleWithArgs(CollaborationGrid.bundle,"Stop_grouping_by_",new Object[]{field.getName()});
			this.stopGroupingItem.setName(this.initialize()+"StopGroupingBy");
			this.stopGroupingItem.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					onStopGroupingAction(e);
				}
			});
			this.addMenuItem(this.stopGroupingItem);
			
		}
		
		public void addGroupItem(Field field){
			// Its listener calls onGroupAction.
			this.groupItem.initFromBundleWithArgs(CollaborationGrid.bundle,"Group_by_", new Object[]{field.getName()});
			this.groupItem.setName(this.initialize()+"GroupByColumn");
			this.groupItem.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					onGroupAction(e);
				}
			});
			this.addMenuItem(this.groupItem);
			
		}
		
		public void addAlsoGroupItem(Field field){
			// Its listener calls onAlsoGroupAction, which uses addGroupFieldReverse.
			this.alsoGroupItem.initFromBundleWithArgs(CollaborationGrid.bundle,"Also_group_by_",new Object[]{field.getName()});
			this.alsoGroupItem.setName(this.initialize()+"GroupAlsoByColumn");
			this.alsoGroupItem.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					onAlsoGroupAction(e);
				}
			});
			this.addMenuItem(this.alsoGroupItem);
		}
		
	    /**
	     * This utility method is to be called to wrap a new non-master preference when doing an action.
	     * 
	     * <p>It only creates a new preference if the current preference is a master one.
	     */
		private void ensureLocalPreference() {
			// A copy is made only when the client is in edit mode and the preference is not
			// personal; the copy replaces the container's preference and is saved at once.
			if  (!(!Client.isEditMode() || CollaborationGrid.this.preferenceContainer.getPreference().isPersonal())) {
				CollaborationGrid.this.preferenceContainer.setPreference((ForumPreference) CollaborationGrid.this.preferenceContainer.getPreferenceManager().copyItem(CollaborationGrid.this.preferenceContainer.getPreference(), true));    
                savePreference();
   		 	}
     	}
		
		/**
		 * a utility method to be called to persist a new preference.
		 */
		private void savePreference() {
            CollaborationGrid.this.preferenceContainer.getPreferenceManager().save();
		}
		
		/** Sort the column in ascending order
		 * 
		 * @param e
		 */
		public void onSortAction(ActionEvent e) {
			// The local copy is ensured first so the new sort field goes into it; the field is the
			// one of the column the menu was opened on.
			ensureLocalPreference();
		    CollaborationGrid.this.preferenceContainer.getPreference().addSortField(CollaborationGrid.getPreference(CollaborationGrid.this).getColumnField(this.getColumn()), true);
		    savePreference();
			if (this.getGrid() != null) {
				this.getGrid().repaint();
			}
		}
		
		/** Also sort by the column
		 * 
		 * @param e
		 */
		public void onAlsoSortAction(ActionEvent e) {
			ensureLocalPreference();
		    CollaborationGrid.this.preferenceContainer.getPreference().addSortFieldReverse(CollaborationGrid.getPreference(CollaborationGrid.this).getColumnField(this.getColumn()), true);
		    savePreference();
			if (this.getGrid() != null) {
				this.getGrid().repaint();
			}
		}
		
		/** Change direction
		 */
		public void onChangeDirectionAction(ActionEvent e) {
			// Calls removeSortField for the menu's column, saves and repaints.
			ensureLocalPreference();
		    CollaborationGrid.this.preferenceContainer.getPreference().removeSortField(CollaborationGrid.getPreference(CollaborationGrid.this).getColumnField(this.getColumn()));
		    savePreference();
			if (this.getGrid() != null) {
				this.getGrid().repaint();
			}
		}
		
		/** Group First
		 * 
		 */
		public void onGroupAction(ActionEvent e) {
			ensureLocalPreference();
		    // The field is added as a group field with true, then the preference is saved before
		    // the repaint.
		    CollaborationGrid.this.preferenceContainer.getPreference().addGroupField(CollaborationGrid.getPreference(CollaborationGrid.this).getColumnField(this.getColumn()), true);
		    savePreference();
			if (getGrid() != null) {
				this.getGrid().repaint();
			}
		}
		/** Group Also
		 * 
		 */
		public void onAlsoGroupAction(ActionEvent e) {
			ensureLocalPreference();
		    CollaborationGrid.this.preferenceContainer.getPreference().addGroupFieldReverse(CollaborationGrid.getPreference(CollaborationGrid.this).getColumnField(this.getColumn()), true);
		    savePreference();
			if (getGrid() != null) {
				this.getGrid().repaint();
			}
		}
		
		/**
		 * Stop Grouping By.
		 * 
		 * @param e
		 */
		public void onStopGroupingAction(ActionEvent e) {
			ensureLocalPreference();
		    // The stop-grouping action calls removeField, and so does the stop-sorting action
		    // below.
		    CollaborationGrid.this.preferenceContainer.getPreference().removeField(CollaborationGrid.getPreference(CollaborationGrid.this).getColumnField(this.getColumn()));
		    savePreference();
			if(this.getGrid() != null)
				this.getGrid().repaint();
		}
		
		/**
		 * Stop Sorted By.
		 * 
		 * @param e
		 */
		public void onStopSortingAction(ActionEvent e) {
			ensureLocalPreference();
		    CollaborationGrid.this.preferenceContainer.getPreference().removeField(CollaborationGrid.getPreference(CollaborationGrid.this).getColumnField(this.getColumn()));
		    savePreference();
			if(this.getGrid() != null)
				this.getGrid().repaint();
		}
		
		
	}
    
    class ForumTreeNodeHandler extends GridTransferHandler{
    	/**
    	 * Used by the constructor as the grid component's transfer handler.
    	 */
    	public static final long serialVersionUID = 1L;
        private DataFlavor nodeFlavor;
        
        public ForumTreeNodeHandler(CollaborationGrid grid) {
            super(grid);
            this.nodeFlavor = ForumTreeNode.getDataFlavor();
        }
        
        /**
         * Returns 2 as soon as the node flavor is among the offered flavors; otherwise super
         * decides.
         */
        public int hasStringFlavor (JComponent component, DataFlavor flavors[]) {
        	int stringFlavor = 0;
            for(int i = 0; i < flavors.length; i++) {
                if(this.nodeFlavor.equals(flavors[i])) {
                	stringFlavor = 2;
                	break;
                }
            }
            if(stringFlavor == 0)
            	stringFlavor = super.hasStringFlavor(component, flavors);
            return stringFlavor;
        }
		
    }
	
}

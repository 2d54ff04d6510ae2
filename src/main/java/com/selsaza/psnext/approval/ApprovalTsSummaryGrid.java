/*
 * Shows the approval summary as a grid of persons and field columns and turns edits, selections
 * and double clicks in it into approval actions. The constructor builds a preference manager, then
 * a data model, row model and column model that all work from the same active preference item, and
 * restores the left column, sort column and selected row from it; reload repeats this for a new
 * active item. Editing a review or rework cell saves the selected persons with a matching option,
 * selecting a row sets the shared current person, and a double click on an ordinary cell docks the
 * timesheet view.
 */
package com.selsaza.psnext.approval;

import com.selsaza.psnext.framework.ActiveItemFieldGridColumnModel;
import com.selsaza.psnext.framework.CargoProviderPort;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.InstanceState;
import com.selsaza.psnext.framework.PluginParent;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.spreadsheet.DefaultGridRowModel;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellHeaderRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.util.ActivePreferenceItemGetter;
import com.selsaza.psnext.util.ActivePreferenceManager;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.Util;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;

public class ApprovalTsSummaryGrid extends FieldGrid implements
		GridSelectionListener, GridDataListener, ActivePreferenceItemGetter {

	private static final long serialVersionUID = 1L;

	public static ResourceBundle bundle = ExtResourceBundle
			.forBaseName("approval.ApprovalTsSummaryGrid");

	public SimpleRowModel rowModel;

	public TsColumnModel columnModel;

	public ApprovalTsSumGridDataModel dataModel;

	public InstanceState.PreferenceManager preferenceManager;

	public ApprovalSummaryPrefItem prefItem;

	public ApprovalSharedData sharedData;

	public ApprovalTsSummaryGrid(Sandbox sandbox, PluginParent parent,
			ApprovalSharedData sharedData) {
		super(sandbox, null, null, null, true, true);

		setGridName("gridApprovalTsSumm");

		setVerticalScrollBarPolicy(2);
		setHorizontalScrollBarPolicy(2);

		// A 15-pixel left border painted in the grid's own background colour insets the cells
		// without drawing a visible line.
		setBorder(BorderFactory.createMatteBorder(0, 15, 0, 0, getBackground()));

		getCellPane().addMouseListener(new MyMouseListener());

		// listeners
		addGridDataListener(this);
		addGridSelectionListener(this);

		// The preference manager has to exist first: prefItem is read from it, the column model is
		// built on it, and the data model reads the same preference 26 from the instance state.
		preferenceManager = ((DockableComponent) parent).getInstanceState()
				.createPreferenceManager(26, 16L);

		prefItem = (ApprovalSummaryPrefItem) preferenceManager.getActiveItem();

		this.sharedData = sharedData;

		dataModel = new ApprovalTsSumGridDataModel(sandbox, parent, this.sharedData);
		setDataModel(dataModel);

		rowModel = new SimpleRowModel(this);
		setRowModel(rowModel);

		columnModel = new TsColumnModel(preferenceManager);
		setColumnModel(columnModel);

		// The left column, sort column and selected row are restored from the state kept in the
		// preference's column model.
		setLeftColumn(prefItem.columnModel.getLeftColumn());
		setSortColumn(prefItem.columnModel.getSortColumn());

		selectRow(prefItem.columnModel.getSelectedRow());

	}

	@Override
	public PreferenceItem getActivePreferenceItem() {
		return prefItem;
	}

	public ApprovalTsSumGridDataModel getApprovalDataModel(){
		return (ApprovalTsSumGridDataModel)getGridDataModel();
	}

	@Override
	public void configureRendererWithValue(int row, int col,
			GridCellRendererInfo rendererInfo, Object value) {
		super.configureRendererWithValue(row, col, rendererInfo, null);

		// Cells in a rules column are painted with the read-only colour; every other column keeps
		// the base renderer's background.
		if(dataModel.isRulesColumn(col)){
			rendererInfo.setBackground(Util.getReadOnlyColor());
			}
		
	}

	@Override
	public GridCellRenderer getHeaderRenderer(int column, Object columns) {
		GridCellHeaderRenderer headerRenderer = (GridCellHeaderRenderer) super
				.getHeaderRenderer(column, columns);
		// Review and rework headers show their icon, and every other column is explicitly given no
		// icon.
		if(((ApprovalTsSumGridDataModel)getDataModel()).isReviewColumn(column)){
			headerRenderer.setHeaderIcon(SummaryTimesheetFLP.reviewDarkIcon);
			
		}else if(((ApprovalTsSumGridDataModel)getDataModel()).isReworkColumn(column)){
			headerRenderer.setHeaderIcon(SummaryTimesheetFLP.blacknotIcon);
		}else{
			headerRenderer.setHeaderIcon(null);
		}

		return headerRenderer;
	}

	@Override
	public void onSelectionChanged(GridSelectionEvent e) {

		// The shared busy flag follows multi-selection: it is set when more than one row is
		// selected and cleared at one row or none, with a repaint only when the flag actually
		// flips.
		int[] selected = getSelectedRowNumbers(false);
		if (selected.length > 1 && !sharedData.isBusy()) {
			sharedData.setBusy(true);
			repaint();
		}else if (selected.length <= 1 && sharedData.isBusy()){
			sharedData.setBusy(false);
			repaint();
		}

		
		// Only events of type 1 move the shared current person; event 177 is then fired, the same
		// event a successful save fires.
		if (e.type == 1) {
			ApprovalPerson ap = getSortIcon(e.row);
			sharedData.setCurrentPerson(ap);
			Util.getSandbox().getEventHandlerList().fireEvent(null, 177);
		}
	}

	@Override
	public void onDataChanged(GridDataEvent e) {
		// A review-column edit saves the selection with option 4 and wrong-field mode 0, a rework
		// edit with option 2 and mode 1; any data change, these included, then fires event 175.
		if (dataModel.isReviewColumn(e.column)) {
			saveSelected(4, 0);
		} else if (dataModel.isReworkColumn(e.column)) {
			saveSelected(2, 1);
		} 
		Util.getSandbox().getEventHandlerList().fireEvent(null, 175);
	}
	
	@Override
	public boolean handleDoubleClick(MouseEvent event) {
		
		// Opens the options dialog at the node for this grid's preference item and, when that
		// node's plugin is an ApprovalOptionDialogPlugin, preselects the column under the mouse
		// before restoreWindowState is called; returning true reports the double click as handled.
		UserOptionsMasterDialog d = new UserOptionsMasterDialog();
		UserOptionsTreeNode node = d.selectNodeByItem(prefItem);
		if (node != null) {
			if (node.getDialogPlugin() instanceof ApprovalOptionDialogPlugin) {
				ApprovalOptionDialogPlugin approvalOptionDialogPlugin = (ApprovalOptionDialogPlugin) node
						.getDialogPlugin();
				
				
				int colInView = getColumnAt(event.getPoint());
				if (colInView >= 0){
					approvalOptionDialogPlugin.spreadsheetPanel.selectColumn(colInView);
				}
				
			}
		}
		d.restoreWindowState();
		
		return true;	
	}



    /**
     * Saves the selected persons with the given option over the data model's start and end dates;
     * wrongFieldsMode is handed to the timesheet button filter that decides who may be saved.
     */
    public void saveSelected(int option, int wrongFieldsMode){
    	
    	ApprovalPersonList personList = new ApprovalPersonList();
    	
    	boolean rejectSomeNotApproved = false;
    	int[] rows = getSelectedRowNumbers(false);

    	for (int r=0;r<rows.length;r++) {
        	ApprovalPerson personWithWrongField = (ApprovalPerson)sharedData.getFilteredPersons().get(rows[r]);
	    	// A person goes into the list only if the filter accepts them and they are not locked
	    	// for the period; if one of three otherwise accepted rows is locked, two are listed
	    	// and rejectSomeNotApproved is set.
	    	if(ApprovalPerson.createTimesheetButtonFilter().accepts(personWithWrongField, wrongFieldsMode)){
	    		if(!personWithWrongField.isLockedForPeriod())
	    			personList.add(personWithWrongField);
	    		else
	    			rejectSomeNotApproved = true;
	    	}else{
	    		rejectSomeNotApproved = true;
	    	}
    		
    	}
        // An empty list stops here with a notice; option 4, the review save, shows the first
        // message key, and any other option shows the second.
        if (personList.isEmpty()) {
        	if(option == 4){
        		MessageDialog.showNotice(bundle, "You_must_select_one", "dlgYouMustSelectOne");
        	}else{
        		MessageDialog.showNotice(bundle, "You_must_select_one1", "dlgYouMustSelectOne");
        	}
        	return;
        }

        if (rejectSomeNotApproved) {
            // A result of 1 from the confirm dialog cancels the whole save; any other result goes
            // on with the accepted persons only.
            int result = MessageDialog.showConfirm(this, bundle, "You_have_selected_one");

            if(result == 1)
            	return;
           
        }

        try {

            String errors = ApprovalSaveProcessor.saveTimesheetData(
    				personList, getApprovalDataModel().getStartDate(), getApprovalDataModel().getEndDate(), option);

            // A non-null string from the save is error text to show, and only a null result fires
            // event 177; throwables from the save are reported here and do not reach the caller.
            if (errors != null) {
            	MessageDialog.showMessage(errors, 0);

        	} else {
        		Util.getSandbox().getEventHandlerList().fireEvent(null, 177);
        		
        		
        	}
		} catch (Throwable e) {
             ErrorProcessing.report(e);
        }        
	}

	/**
	 * Re-reads the active item, restores the view state from it, hands it to the data model (which
	 * fires a data change), clears the row model cache so header and row heights are measured
	 * again, and updates the column model.
	 */
	public void reload() {
		
		prefItem = (ApprovalSummaryPrefItem) preferenceManager
		.getActiveItem();
		// restore the column model etc from the new prefItem
		setLeftColumn(prefItem.columnModel.getLeftColumn());
		setSortColumn(prefItem.columnModel.getSortColumn());
		
		selectRow(prefItem.columnModel.getSelectedRow());
		
		dataModel.setPrefItem(prefItem);
		((DefaultGridRowModel) getRowModel()).invalidateCache();
		columnModel.updateModel(prefItem);
	}
	
	
	public ApprovalSummaryPrefItem getPrefItem(){
		return prefItem;
	}
	
    /**
     * Static access used by the mouse listener; it returns the person at that index of the shared
     * filtered list.
     */
    public static ApprovalPerson getPersonAt(ApprovalTsSummaryGrid grid, int row) {
    	return grid.getSortIcon(row);
    }


    private ApprovalPerson getSortIcon(int row) {
        return (ApprovalPerson) sharedData.getFilteredPersons().get(row);
    }

	public class MyMouseListener implements MouseListener {

		@Override
		public void mouseClicked(MouseEvent e) {
			try {
				Point point = new Point(e.getX(), e.getY());
				int row = getRowAt(point);
				int column = getColumnAt(point);
				
				
				// Only a double click on a real row outside the review, rework and rules columns
				// sets the clicked person as current and asks the nearest CargoProviderPort
				// ancestor to dock the APPROVALTIMESHEET_VIEW with its active cargo; with no such
				// ancestor nothing is docked.
				if (e.getClickCount() > 1 && row != -1
						&& !dataModel.isReviewColumn(column)
						&& !dataModel.isReworkColumn(column)
						&& !dataModel.isRulesColumn(column)
						) {

					// get the person from filteredPersons.
					sharedData.setCurrentPerson(getPersonAt(ApprovalTsSummaryGrid.this, row));

					CargoProviderPort cpp = (CargoProviderPort) SwingUtilities
							.getAncestorOfClass(CargoProviderPort.class,
									ApprovalTsSummaryGrid.this);

					if (cpp != null)
						cpp.dock(cpp.getActiveCargo(),
								"APPROVALTIMESHEET_VIEW",
								0);

				}
			} catch (Throwable ex) {
				ErrorProcessing.reportWithContext(ex,
						"Exception caught in SummaryPlugin.mouseClicked");
			}
		}

		@Override
		public void mouseEntered(MouseEvent event) {
		}

		@Override
		public void mouseExited(MouseEvent event) {
		}

		@Override
		public void mousePressed(MouseEvent event) {
		}

		@Override
		public void mouseReleased(MouseEvent event) {
		}

	}

	/**
	 * Measures heights from the renderer font as font height plus 4 pixels, caching them in two
	 * fields that invalidateCache resets to -1 so the next call measures again.
	 */
	class SimpleRowModel extends DefaultGridRowModel {

		private int headerHeight6 = -1;

		private int rowHeight = -1;

		public SimpleRowModel(Grid grid) {
			super(grid);

			invalidateCache();
		}

		@Override
		public void invalidateCache() {
			super.invalidateCache();

			headerHeight6 = -1;
			rowHeight = -1;
		}

		// the header row is hidden
		@Override
		public boolean isRowHidden(int r) {
			return r == -1;
		}

		@Override
		public void setRowHeight(int row, int height) {
			// Setting the header height stores the requested value in the preference; the
			// font-based minimum is only computed here to fill the cache.
			if (row == -1) {
				// setting header height
				if (headerHeight6 == -1) {
					GridCellRendererInfo rendererInfo = super.grid
							.createRendererInfo(-1, 0);

					headerHeight6 = ApprovalTsSummaryGrid.this.getFontMetrics(rendererInfo.getFont())
							.getHeight() + 4;
				}

				prefItem.columnModel.setHeaderHeight(height);
			}
		}

		@Override
		public int getRowHeight(int row) {
			if (row == -1) {
				if (headerHeight6 == -1) {
					GridCellRendererInfo rendererInfo = super.grid
							.createRendererInfo(-1, 0);

					headerHeight6 = ApprovalTsSummaryGrid.this.getFontMetrics(rendererInfo.getFont())
							.getHeight() + 4;
				}

				// The header is never shorter than its font: with a 15-pixel font height the
				// minimum is 19, so a stored header height of 12 still yields 19 while 25 yields
				// 25.
				return Math.max(headerHeight6,
						prefItem.columnModel.getHeaderHeight());
			}
			// Every body row gets the same height, measured from the font of whichever row is
			// asked for first.
			if (rowHeight == -1) {
				GridCellRendererInfo rendererInfo = super.grid
						.createRendererInfo(row, 0);

				rowHeight = ApprovalTsSummaryGrid.this.getFontMetrics(rendererInfo.getFont()).getHeight() + 4;
			}
			return rowHeight;
		}
	}

	/**
	 * Works from the grid's preference manager; its width lookup goes through the grid's data
	 * model, so that model must be set before any widths are asked for.
	 */
	class TsColumnModel extends ActiveItemFieldGridColumnModel {

		public TsColumnModel(ActivePreferenceManager activePreferenceManager) {
			super(activePreferenceManager);
		}

		@Override
		public int getColumnWidth(int column) {
			if((ApprovalTsSummaryGrid.this.getApprovalDataModel().isReviewColumn(column)) || (ApprovalTsSummaryGrid.this.getApprovalDataModel().isReworkColumn(column)))
				// icon columns are as wide as a row is high
				return ApprovalTsSummaryGrid.this.getRowModel().getRowHeight(0);
			else
				return super.getColumnWidth(column);
		}

		
	}
}

/*
 * Feeds ContractDistrGrid its rows, cells, headers and date slots from the contract view's data
 * model. Rows come from the display list through DistrViewRowIterator; group rows span the row,
 * and each data row's provider is a resource request or commitment. The model also listens to the
 * grid and the event bus. Selection changes go to the contract data model, while data and lock
 * changes mark the row's object with DB state 3 and report it. Listed message types invalidate the
 * model and all cells. Edits lock the provider and move its request to state 2 before the base
 * setter stores the value. DateScrollEvents mirror scrolling between the grid and other
 * ScrollListeners. setGrid must be called before grid-using methods run.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.DateScrollEvent;
import com.selsaza.psnext.framework.IndexerFieldGridDistrDataModel;
import com.selsaza.psnext.framework.Locker;
import com.selsaza.psnext.framework.OrganizedPO;
import com.selsaza.psnext.framework.WorkScheduleProvider;
import com.selsaza.psnext.graph.GraphField;
import com.selsaza.psnext.projectplanner.DistrViewOptions;
import com.selsaza.psnext.projectplanner.DistrViewRowIterator;
import com.selsaza.psnext.projectplanner.ResourceRequest;
import com.selsaza.psnext.spreadsheet.DistrGridColumnModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.GridDisplayList;
import com.selsaza.psnext.spreadsheet.GridLockEvent;
import com.selsaza.psnext.spreadsheet.GridLockListener;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.ScrollEvent;
import com.selsaza.psnext.spreadsheet.ScrollListener;
import com.selsaza.psnext.spreadsheet.ScrollNotifier;
import com.selsaza.psnext.util.DateRangeProvider;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.util.ResourceBundle;

/**
 * Data model for the ContractDistrGrid.
 */
public class ContractDistrGridDataModel 
        extends IndexerFieldGridDistrDataModel   
        implements DateRangeProvider, GridDataListener, ScrollListener,
                GridSelectionListener, GridLockListener, MessageListener, GridColumnModel.MultiCol {
             
    /**
     * Loaded once, when the class is initialized; supplies the header texts below.
     */
    public static ResourceBundle resourceBundle =
            ExtResourceBundle.forBaseName("resourcemgr.ContractDistrGridDataModel");
    
    /**
     * One entry per header column: index 0 is Category and index 1 is Field.
     */
    private final static GridColHeaderInfo[] headerInfos = {
        new GridColHeaderInfo(resourceBundle, "Category"),
        new GridColHeaderInfo(resourceBundle, "Field")
    };

    /**
     * Null until setGrid is called; refresh checks for null, but onMessage, scrolled, setScaleMode
     * and notifyScrollToCurrent use it directly.
     */
    private ContractDistrGrid grid;
    /**
     * Fans DateScrollEvents out to the listeners added by addScrollListener.
     */
    public ScrollNotifier scrollNotifier;
    /**
     * Set by setScaleMode; refresh uses it to choose the tick mode and whether to reconfigure the
     * date range.
     */
    private boolean dayScale;
    /**
     * Makes refresh reconfigure the date range even in day scale.
     */
    private boolean fullRefresh;
    /**
     * True only while an incoming DateScrollEvent is being applied, so that the grid's own
     * resulting scroll is not broadcast back out.
     */
    private boolean scrolling;
    private RacContractView contractView;        
    
    /**
     * Constructor.
     */
    public ContractDistrGridDataModel(RacContractView contractView) {
        super(Util.getSandbox());
        this.contractView = contractView;
        // Invalidated up front so the first read rebuilds the data.
        invalidate();
        setDefaultWidth( 700);
        scrollNotifier = new ScrollNotifier();
        dayScale = false;
        fullRefresh = false;
        scrolling = false;
    }

    public RacContractView getContractView() {
        return contractView;
    }

    public RacContractView.ViewPreference getViewPreference() {
        return (RacContractView.ViewPreference) contractView.getPreferenceItem();
    }

    /** The view's preference list the edits are made under; its refresh tells the views to show a change. */
    public RacContractView.ViewPreferenceList getEditContext() {
        return (RacContractView.ViewPreferenceList) contractView.getPreferenceList();
    }

    public DistrViewOptions getViewOptions() {
        return getViewPreference().getViewOptions();
    }

    public DistrGridColumnModel getDistrColumnModel() {
        return getViewPreference().getColumnModel();
    }

    // Implement GridColumnModel.MultiCol

    @Override
    public int getMultiColumnCount() { return(40); }
    
    @Override
    public int getNumColumns() {
        // The header columns (Category, Field) come before the date columns.
        return super.getNumColumns() + getDistrColumnModel().getColumnCount();
    }

    @Override
    public int getNumRows() {
        return super.getNumRows() - 1;
    }

    @Override
    public Object getCellValue(int row, int col) {
        // Group rows show their text in column 0 and are blank in every other column.
        Object item = getIndexer().getItem(row);        
        if (item instanceof GridDisplayList.GroupDescriptor) {
            return col==0 ? item.toString() : null;
        }
        return super.getCellValue(row, col);
    }

    /**
     * Gets the column header value for the specified column.
     * @param column Column number.
     * @return Column header value.
     */
    @Override
    public Object getColumnHeaderValue(int column) {
        // Columns below skip are header columns; the ones after are shifted down by skip, so with
        // skip 2 grid column 5 is base column 3.
        int skip = getDistrColumnModel().getColumnCount();
        if (column < skip) {
            if (column == 0) {
                return headerInfos[column].text;
            } else if (column == 1) {
                return headerInfos[column].text;
            }
        }
        return super.getColumnHeaderValue(column-skip);
    }

    @Override
    public HelpInfo getColumnHeaderHelpInfo(int column) {
        // Only columns 0 and 1 have help; any other column returns null.
        if (column < getDistrColumnModel().getColumnCount()) {
            if (column == 0) {
                return new HelpInfo(headerInfos[column]);
            } else if (column == 1) {
                return new HelpInfo(headerInfos[column]);
            }
        }
        return null;
    }

    public void setGrid(ContractDistrGrid g) {
        grid = g;
    }

    public ContractDistrGrid getGrid() {
        return grid;
    }

    /**
     * General implementation of Indexer utility.
     */
    @Override
    public ExtIterator getRowIterator() {
        // Both iterators read the same display list with the same distrOptions: this one walks it
        // unsorted and getBackingIterator walks it sorted.
        return new DistrViewRowIterator(
            contractView.getContractDataModel().getDisplayList().iterateUnsorted(), getViewPreference().distrOptions, false);
    }    
    
    @Override
    public ExtIterator getBackingIterator() {
        return new DistrViewRowIterator(
            contractView.getContractDataModel().getDisplayList().iterateSorted(), getViewPreference().distrOptions, false);
    }

    // Implements DateRangeProvider.

    @Override
    public Slot getSlot() {
        // The adjusted slot is the range given to DateRangeProvider users; getVisibleSlot returns
        // the unadjusted one, which the grid uses to gray cells.
        return(contractView.getContractDataModel().getAdjustedSlot());
    }

    public Slot getVisibleSlot() {
        return(contractView.getContractDataModel().getSlot());
    }

    /**
     * Returns slot of the data at row and col.
     */
    @Override
    public Slot getSlot(int row, int col) {
        // Turns a grid column into a date column; with 2 header columns, grid column 2 maps to
        // base column 0.
        return (super.getSlot(row, col - getDistrColumnModel().getColumnCount()));
    }
    
    @Override
    public LinkedNodeList buildList(ExtIterator iter, boolean uniqueFields) {
        return super.buildList(iter, uniqueFields);
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        // Negative indices, as used for header cells, take the base rule.
        if (row < 0 || col < 0) {
            return super.isCellEditable(row, col);
        }
        
        OrganizedPO orgObj = (OrganizedPO)getDataProvider(row, col, false);
        ResourceRequest request = null;
        
        // A commitment is judged by its request; any other provider takes the base rule.
        if (orgObj instanceof ResourceRequest) 
            request = (ResourceRequest) orgObj;
        else if (orgObj instanceof ResourceCommitment) {
            request = ((ResourceCommitment) orgObj).getRequest();
        }
        else {
            return super.isCellEditable(row, col);
        }
                
        // Only requests in states 1, 2 or 5 can be edited
        if (!request.getOrganization().isWritable()) {
            return false;
        }
        int state = request.getState();
        if ((state != 1) &&
            (state != 2) &&
            (state != 5)) {
            return false;
        }
                
        // On a request row only the comments field is editable, while on a commitment row every
        // cell passing the checks above is editable.
        if (orgObj instanceof ResourceRequest) {
            // Currently, only the comment field is editable
            Field fld = getField(row, col, (FieldDataProvider) orgObj);
            if (fld instanceof ResourceRequest.CommentsField) {
                return true;
            }
            else {
                return false;
            }
        }
        return true;
    }

    /**
     * General implementation of Indexer utility.
     */
    @Override
    public ExtIterator getIterator(int row, int col, Field field,
                          FieldDataProvider fdp) {
        // A graph field with more than one subfield gets a MultiIterator that joins one recursive
        // iterator per subfield, all with the same row, column and provider.
        if (field instanceof GraphField) {
            GraphField graphField = (GraphField) field;
            if (graphField.getFieldCount() > 1) {
                GraphField.MultiIterator iterator = new GraphField.MultiIterator();
                ExtIterator iter2 = graphField.iterateFields();
                iter2.reset();
                while (iter2.hasNext()) {
                    iterator.addIterator(getIterator(row, col, (Field) iter2.next(),
                                                    fdp));
                }
                return (iterator);
            }
        }
        // Provider id 21 on a request row gives that request's commitments, and id 20 on a
        // commitment row gives a one-element iterator over its request; every other combination
        // gives null.
        if (field.getProviderId() == 21 &&
            fdp instanceof ResourceRequest) {
            ExtIterator erci = ((ResourceRequest) fdp).getCommitmentIterator();
            return (erci);
        }
        else if (field.getProviderId() == 20 &&
                 fdp instanceof ResourceCommitment) {
            return (new OneObjectExtIterator(((ResourceCommitment) fdp).getRequest()));
        }
        return(null); 
    }

    @Override
    public void onMessage( Object client, int eventType) {
        // Each listed type invalidates the model and every cell; these include 39 and 40, which
        // the grid sends after zooming and clearing.
        switch ( eventType) {
            case 3:
            case 7:
            case 10:
            case 11:
            case 14:
            case 15:
            case 19:
            case 20:
            case 39:
            case 40:
            case 41:
            case 42:
            case 101:
            case 114:
                invalidate();
         	getGrid().invalidateCells(-1, -1, -1, -1);
                break;
            default:
                break;
        }	
    }

    @Override
    public void onDataChanged( GridDataEvent event) {
        // Invalidation happens for every event; only an event coming from a Grid marks the row's
        // provider, looked up at column 0, and reports it.
        invalidate();
        if (event.getSource() instanceof Grid) {
            OrganizedPO orgObj = (OrganizedPO) getDataProvider(event.row, 0, false);
            if (orgObj != null) { 
                orgObj.setDBstate(3);
                contractView.getContractDataModel().onPOChanged(orgObj);
            }
        }

        // Message 40 goes out through the message broker whether or not a row was marked.
        getSandbox().getMessageBroker().sendMessage(event.getSource(), 40);
    }

    @Override
    public void scrolled(ScrollEvent event) {
        // When xOffset is 1, yOffset is read as a column index; when xOffset is 2, yOffset is
        // passed to grid.scrollTo.
        if (event.xOffset == 1) {
            // Renderer cache entries that became invalid are dropped, and a repaint follows only
            // if any were removed.
            if (grid.getRendererCache().removeInvalid()) {
                grid.repaint();
            }
            if (event instanceof DateScrollEvent) {
                // A DateScrollEvent moves the grid to the date's column while the flag is set, so
                // the grid's own scroll event is not fired out again.
                scrolling = true;
                grid.scrollToColumn(findSlot(((DateScrollEvent) event).date));
                scrolling = false;
            } else if (event.getSource() == grid) {
                if (!scrolling) {
                    // The grid's own scrolls are announced with the start date of the first row's
                    // slot at that column, read through the unshifted base getSlot.
                    Slot slot = super.getSlot(0, event.yOffset);
                    if (slot != null) {
                        scrollNotifier.fireScroll(new DateScrollEvent(grid,
                                1, event.yOffset,
                                slot.getStart()));
                    }
                }
                // Views with a drawer list are also repainted on each grid scroll.
                if (getViewOptions().hasDrawerList()) {
                    grid.repaint();
                }
            }
        } else if (event.xOffset == 2) {
            grid.scrollTo(event.yOffset);
        }
    }

    /**
     * General implementation of Indexer utility.
     */
    @Override
    public FieldDataProvider getProvider(int row, int col, boolean copy) {
        // The provider is the row item itself when that item is a FieldDataProvider; group rows
        // give null, and col and copy are ignored.
        Object item = getIndexer().getItem(row);
        if (item instanceof FieldDataProvider) {
            return ((FieldDataProvider) item);
        }
        return(null);
    }
    
    @Override
    public Field getField(int row, int col, FieldDataProvider fdp) {
        if (row >= 0 && col >= 0) {
            // Moves the indexer's row iterator to the row and lets it build the field for the
            // column, passing the grid along.
            DistrViewRowIterator iter = (DistrViewRowIterator) getIndexer().advanceTo(row);
            if (iter != null) {
                return (iter.createCellField(getSandbox(), grid, col));
            }
        }
        return (null);
    }
    
    /**
     * Only stores the flags and fixes the header columns in place; the new scale takes effect at
     * the next refresh.
     */
    public void setScaleMode( boolean ds, boolean fullRefresh) {
        this.dayScale = ds;
        this.fullRefresh = fullRefresh;
        grid.setFixedColumnCount(getDistrColumnModel().getColumnCount());
    }
    
    public boolean isDayScale() {
        return dayScale;
    }

    public boolean isFullRefresh() {
        return fullRefresh;
    }

    public void addScrollListener( ScrollListener l) {
        scrollNotifier.addScrollListener( l);
    }    

    public void removeScrollListener( ScrollListener l) {
        scrollNotifier.removeScrollListener( l);
    }

    public void notifyScrollToCurrent() {
        // Holds the first visible column; its slot start becomes the date sent to listeners.
        int row = grid.getFirstVisibleColumn();
        Slot slot = super.getSlot(0, row);
        if (slot != null) {
            scrollNotifier.fireScroll(new DateScrollEvent(grid, 1, row,
                    slot.getStart()));
        }
    }

    /**
     * Overridden to update the grid cell rendered cache, if any.
     */
    @Override
    public void refresh( boolean recreate) {
        // Cached renderers are dropped first so the rebuilt data is not drawn from stale entries.
        if (grid != null) {
            grid.getRendererCache().clear();
        }
        super.refresh( recreate);
        int tickCol = (dayScale ? 0 : 1);
        // Skipped only in day scale without fullRefresh; for example, dayScale false reconfigures
        // with mode 1, and dayScale true with fullRefresh true reconfigures with mode 0.
        if (!dayScale || fullRefresh) {
            configure(this, getViewOptions(), getViewOptions(), (WorkScheduleProvider) null);        
			getDateRangeModel().setMode(tickCol);
        }
    }
    
    // from GridLockListener
    
    @Override
    public void onLockChanged(GridLockEvent e) {
        // The model is invalidated for every event; the rest of the steps run only for events
        // coming from a Grid.
        invalidate();
        if (e.getSource() instanceof Grid) {
            // Refresh the fields that are currently selected
            ((Grid) e.getSource()).fireSelectionChanged(new GridSelectionEvent(e.getSource(), 1,
                    e.x, e.y));
            ((Grid) e.getSource()).invalidateCells(-1, -1, -1, -1);
            // The row's provider is looked up at column 0, marked with DB state 3 and reported, as
            // in onDataChanged.
            OrganizedPO orgObj = (OrganizedPO) getDataProvider(e.x, 0, false);
            if (orgObj != null) { 
                orgObj.setDBstate(3);
                contractView.getContractDataModel().onPOChanged(orgObj);
            }
        }
    }
        
    // from GridSelectionListener

    @Override
    public void onSelectionChanged( GridSelectionEvent e) {
        // Only type 1 events are passed on, the same type that setCellValue and onLockChanged
        // fire.
        if (e.type == 1) {
            OrganizedPO orgObj = (OrganizedPO) getDataProvider(e.row, e.column, false);
            contractView.getContractDataModel().onPOSelectionChanged(orgObj);
        } 
    }
    
    @Override
    public boolean setCellValue( Object value, int row, int col) {
        // A commitment's request or the request itself is the one later moved to state 2; any
        // other provider leaves request null.
        FieldDataProvider fdp = getDataProvider(row, col, false);
        ResourceRequest request = null;
        
        if (fdp instanceof ResourceCommitment) {
            request = (ResourceRequest) ((ResourceCommitment) fdp).getRequest();
        }
        
        if (fdp instanceof ResourceRequest) {
            request = (ResourceRequest) fdp;
        } 
        
        // Selection is reported before the lock attempt, so the contract data model sees it even
        // when the edit is refused.
        getGrid().fireSelectionChanged(new GridSelectionEvent(getGrid(), 1, row, col));
        
        // Lock the provider if it can be locked
        boolean lockSuccess = true;
        // Providers that are not Lockers skip locking; a failed lock returns false without calling
        // the base setter, so the value is not stored.
        if (fdp instanceof Locker && !Locker.Helper.tryLock((Locker) fdp, true))
            lockSuccess = false;
        if (!lockSuccess)
            return(false);
                
        // Move the request to state 2 if it is not there yet.
        if (request != null && request.getState() != 2) {
            request.setState(2);
            try {
                // A single save call, followed by a refresh of the edit context so the views show
                // the new state.
                ResourceProcessor.saveResourceRequestWithRetry(request, false);                
                getEditContext().refresh();
            } catch (ExtException e) { 
                ErrorProcessing.report(e);
            }
        }
                   
        return (super.setCellValue( value, row, col));
    }
    
    @Override
    public int computeSpan( int row, int col, int availableSpan) {
        if (col >= 0) {
            Object item = getIndexer().getItem(row);        
            if (row >= 0 && item instanceof GridDisplayList.GroupDescriptor) {
                // A group row's span is the column count minus availableSpan; with 42 columns and
                // availableSpan 2 it is 40. Every other cell spans 1.
                return getNumColumns() - availableSpan;
            }
        }            
        return 1;        
    }

    @Override
    public int getSpanStart(int row, int col) {
        if (col >= 0) {
            Object item = getIndexer().getItem(row);
            if (row >= 0 && item instanceof GridDisplayList.GroupDescriptor) {
                // Group rows start their span at column 0, and every other cell starts at its own
                // column.
                return 0;
            }
        }
        return col;
    }
    
    @Override
    public int getSpanEnd(int row, int col) {
        Object item = getIndexer().getItem(row);        
        // Unlike the two methods above, col is not checked here: a group row gives 0 for any col,
        // and other rows give col back.
        if (row >= 0 && item instanceof GridDisplayList.GroupDescriptor) {
            return 0;
        }
        return col;
    }
}

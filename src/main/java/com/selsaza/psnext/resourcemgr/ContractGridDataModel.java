/*
 * Feeds a spreadsheet grid with resource requests and their commitments, and keeps the grid, the
 * selection and a shared time slot in step with the contract view. filterPOs keeps the matching
 * entries of the request list in filteredList. sortPOs sorts them and rebuilds the visible list,
 * placing each request's matching commitments right after it unless the outliner already holds
 * children for that request. rebuildDisplay hands the visible list to a GridDisplayList, which
 * also yields group rows. An IteratorIndexer over its row iterator maps row numbers to objects.
 * Cell edits lock the edited object, move its request to state 2 and apply it through
 * ResourceProcessor, and changes travel as numbered messages that onMessage answers.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.ComparingFieldComparator;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.FieldSortObject;
import com.selsaza.psnext.framework.FieldSortObjectList;
import com.selsaza.psnext.framework.InstanceState;
import com.selsaza.psnext.framework.Locker;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.OrganizedPO;
import com.selsaza.psnext.framework.OrganizedPODefinitionView;
import com.selsaza.psnext.framework.OrganizedPOGridDataModel;
import com.selsaza.psnext.framework.OrganizedPOList;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.DistrViewOptions;
import com.selsaza.psnext.projectplanner.DistrViewRowIterator;
import com.selsaza.psnext.projectplanner.ResourceRequest;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.GridDisplayList;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.ScrollEvent;
import com.selsaza.psnext.spreadsheet.ScrollListener;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorIndexer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Outliner;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.ResourceBundle;

import javax.swing.Icon;

/**
 * Grid data model for resource requests and their commitments.
 *
 */
public class ContractGridDataModel extends OrganizedPOGridDataModel implements GridDataListener, ScrollListener, GridColumnModel.MultiCol
{
    /**
     * Shared message bundle for the notices, dialog titles and the save prompt used below.
     */
    public static ResourceBundle bundle = ExtResourceBundle.loadBundle("resourcemgr.ContractGridDataModel");

    /**
     * Maps a row number to the object at that row of createRowIterator(); it is rebuilt by
     * setViewOptions and reset after each rebuildDisplay.
     */
    private IteratorIndexer indexer;

    /**
     * When set, rows are read through a DistrViewRowIterator; change it through setViewOptions so
     * the indexer is rebuilt, since assigning the public field alone leaves the old indexer in
     * place.
     */
    public DistrViewOptions viewOptions = null;

    /**
     * Holds the grid rows in display order: request, commitment and group rows built from the
     * visible POs.
     */
    private GridDisplayList displayList;

    /**
     * Filter managers 20 and 21, which matchesFilter applies to requests and to commitments
     * respectively.
     */
    private InstanceState.FilterManager requestFilter;
    private InstanceState.FilterManager commitmentFilter;

    /**
     * Entries of the request list that passed matchesFilter, in sorted order once sortPOs has run;
     * fillVisibleList reads from it.
     */
    private LinkedNodeList filteredList = new LinkedNodeList();

    /**
     * Constructor
     *
     * @param view View for the grid.
     */
    public ContractGridDataModel( OrganizedPODefinitionView view )
    {
        super( view );
        // The view must be a RacContractView whose preference item is a
        // RacContractView.ViewPreference, or the casts below fail; sort level 0 is the
        // preference's sort fields and level 1 its sort list.
        FieldSortObjectList[] sortInfo = new FieldSortObjectList[ 2 ];

        sortInfo[ 0 ] = ( ( RacContractView ) view ).getPreferenceItem().getSortFields();
        sortInfo[ 1 ] = ( ( RacContractView.ViewPreference ) ( ( RacContractView ) view ).getPreferenceItem() ).getSortList();
        requestFilter = this.getDefinitionView().getMgr().getInstanceState().getFilterManager( 20 );
        commitmentFilter = this.getDefinitionView().getMgr().getInstanceState().getFilterManager( 21 );
        // Ids 20 and 21, the same ids as the two filter managers, are handed to the display list
        // as kept fields.
        LinkedNodeList keptFields = new LinkedNodeList();
        keptFields.add( new Integer( 20 ) );
        keptFields.add( new Integer( 21 ) );
        // The display list is created once here; rebuildDisplay later calls update and refresh on
        // it rather than building a new one.
        displayList = new GridDisplayList( sortInfo, null, ( ( RacContractView ) this.getDefinitionView() ).getOutliner(),
                                           getVisiblePOs().extIterator(),
                                           this.getSandbox(),
                                           keptFields );
        // The indexer reads the display list's rows, so it can only be created after displayList
        // exists.
        indexer = new IteratorIndexer( createRowIterator() );
    }

    @Override
    public FieldDataProvider createNewPO()
    {
        ResourceCommitment commitment = new ResourceCommitment();
        commitment.setDBstate( 2 );
        return commitment;
    }

    /**
     * Unlike createRowIterator, this never wraps the rows in the view options iterator.
     */
    public ExtIterator getDisplayIterator()
    {
        return displayList.rowIterator();
    }

    @Override
    public int getNumRows()
    {
        IteratorIndexer i = getIndexer();

        // One row more than the indexer holds is reported; with no indexer the grid has no rows.
        if ( i != null )
        {
            return i.size() + 1;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Negative indices go to the superclass. Otherwise a row is editable only when its object is a
     * request or commitment whose request's organization can write contracts and whose request is
     * in state 1, 2 or 5. Request rows allow only the comments field. Example: every cell of a
     * commitment whose request is in state 3 is read-only.
     */
    @Override
    public boolean isCellEditable( int row, int col )
    {
        if ( row < 0 || col < 0 )
        {
            return super.isCellEditable( row, col );
        }
        OrganizedPO po = ( OrganizedPO ) getProviderAt( row, col, false );
        ResourceRequest request = null;

        if ( po instanceof ResourceRequest )
        {
            request = ( ResourceRequest ) po;
        }
        else if ( po instanceof ResourceCommitment )
        {
            request = ( ( ResourceCommitment ) po ).getRequest();
        }
        else
        {
            // Group rows have no provider, so they land here and are never editable.
            return false;
        }

        if ( !request.getOrganization().canWriteContracts() )
        {
            return false;
        }

        int state = request.getState();
        if ( state != 1 &&
             state != 2 &&
             state != 5 )
        {
            return false;
        }

        if ( po instanceof ResourceRequest )
        {
            if ( getCellField( row, col, ( FieldDataProvider ) po ) instanceof ResourceRequest.CommentsField )
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return true;
        }
    }

    /**
     * Called by the parent grid when the grid's columns have changed.
     */
    @Override
    public void onColumnsChanged()
    {
        // Message 41 makes onMessage rebuild the visible POs and restore the selection.
        Util.getClient().getMessageBus().post( this, 41 );
    }

    /**
     * Called by the parent grid when the grid's data has changed.
     *
     * @param evt Event.
     */
    @Override
    public void onDataChanged( GridDataEvent evt )
    {
        super.onDataChanged( evt );

        // The superclass handles the event first; message 40 is then posted with the event's
        // source as sender, and onMessage answers it by rebuilding the display.
        Util.getClient().getMessageBus().post( evt.getSource(), 40 );
    }

    /**
     * Creates the row iterator.
     *
     * @return Row iterator.
     */
    public ExtIterator createRowIterator()
    {
        ExtIterator it = displayList.rowIterator();

        // With view options each row comes back wrapped by DistrViewRowIterator, which indexOfPO
        // unwraps.
        if ( viewOptions != null )
        {
            return new DistrViewRowIterator( it, viewOptions, true );
        }
        else
        {
            return it;
        }
    }

    /** The display list: the request and commitment rows in grid order. */
    public GridDisplayList getDisplayList()
    {
        return displayList;
    }

    /**
     * Returns the outliner of the display list.
     *
     * @return Outliner of the display list.
     */
    public Outliner getOutliner()
    {
        return displayList.getDisplayOutliner();
    }

    /**
     * Sets the viewOptions
     *
     * @param viewOptions viewOptions to set
     */
    public void setViewOptions( DistrViewOptions viewOptions )
    {
        this.viewOptions = viewOptions;
        // The indexer is rebuilt after the field changes so that row lookups go through the new
        // wrapping.
        indexer = new IteratorIndexer( createRowIterator() );
    }

    @Override
    public Icon getSortIcon( Field field )
    {
        if ( field == null )
        {
            return null;
        }

        // Fields of provider 21 take their icons from the preference's sort list, sort level 1;
        // all other fields use the superclass icons.
        if ( field.getProviderId() == 21 )
        {
            RacContractView.ViewPreference pref = ( RacContractView.ViewPreference ) getViewPreferences();

            for ( FieldSortObject sfield : ( Iterable<FieldSortObject> ) pref.getSortList() )
            {
                // A sort entry matches when its field has the same class as the given field;
                // direction 0 shows the up arrow, any other direction the down arrow.
                if ( sfield != null && sfield.field != null && sfield.field.getClass() == field.getClass() )
                {
                    if ( sfield.getDirection() == 0 )
                    {
                        return ImageUtil.loadIcon( "sortup.png" );
                    }
                    else
                    {
                        return ImageUtil.loadIcon( "sortdown.png" );
                    }
                }
            }
        }

        return super.getSortIcon( field );
    }

    @Override
    public Object getCellValue( int row, int col )
    {
        Object o = indexer.getItem( row );

        // Group rows show their text in column 0 and leave every other column empty; object rows
        // use the superclass.
        if ( o instanceof GridDisplayList.GroupDescriptor )
        {
            if ( col == 0 )
            {
                return ( ( GridDisplayList.GroupDescriptor ) o ).toString();
            }
            else
            {
                return null;
            }
        }
        else
        {
            return super.getCellValue( row, col );
        }
    }

    @Override
    public OrganizedPO getPOAt( int row )
    {
        // Negative rows have no PO, and group rows also yield null.
        if ( row < 0 )
        {
            return null;
        }

        Object o = indexer.getItem( row );

        if ( o instanceof OrganizedPO )
        {
            return ( OrganizedPO ) o;
        }
        else
        {
            return null;
        }
    }

    /**
     * Unlike getPOAt, this also returns group descriptors, which the span methods use to detect
     * group rows.
     */
    public Object getRowObject( int row )
    {
        if ( row < 0 )
        {
            return null;
        }

        return indexer.getItem( row );
    }

    @Override
    public FieldDataProvider getProviderAt( int row, int col, boolean forDisplay )
    {
        Object o = indexer.getItem( row );

        // Group rows yield null; isCellEditable treats that as not editable, and
        // onSelectionChanged falls back to the distribution model.
        if ( o instanceof FieldDataProvider )
        {
            return ( FieldDataProvider ) o;
        }
        else
        {
            return null;
        }
    }

    @Override
    public int indexOfPO( Object po )
    {
        // Anything that is not an OrganizedPO maps to row 0, and so does a PO that no row holds.
        if ( !( po instanceof OrganizedPO ) )
        {
            return 0;
        }

        OrganizedPO findPO = ( OrganizedPO ) po;
        int i = 0;
        // Walks a fresh row iterator instead of the indexer, counting every row including group
        // rows, so the result uses the same numbering that createRowIterator gives the indexer.
        ExtIterator it = createRowIterator();

        it.reset();

        while ( it.hasNext() )
        {
            Object o = ( Object ) it.next();
            OrganizedPO curr;

            // with view options each row is a copy of the row iterator standing on its object
            if ( o instanceof ExtIterator )
            {
                o = ( ( ExtIterator ) o ).current();
            }

            if ( !( o instanceof OrganizedPO ) )
            {
                ++i;
                continue;
            }
            else
            {
                curr = ( OrganizedPO ) ( OrganizedPO ) o;
            }

            // Rows match on internal ID and version, so a copy of the object with another version
            // is not found and row 0 is returned.
            if ( curr.getInternalID() == findPO.getInternalID() &&
                 curr.getVersion() == findPO.getVersion() )
            {
                return i;
            }

            ++i;
        }

        return 0;
    }

    /**
     * Called when the user has changed his selection on the grid.
     *
     * @param evt Event.
     */
    @Override
    public void onSelectionChanged( GridSelectionEvent evt )
    {
        // Only events of type 1 change the selection.
        if ( evt.type == 1 )
        {
            // Retrieve the selected object
            OrganizedPO obj = ( OrganizedPO ) getProviderAt( evt.row, evt.column, false );

            if ( obj == null )
            {
                // When the cell has no provider, such as on a group row, the object is taken from
                // column 0 of the same row in the view's distribution data model.
                RacContractView view = ( RacContractView ) ( ( ContractGrid ) getGrid() ).getDefinitionView();

                obj = ( OrganizedPO ) view.getDistrDataModel().getProviderAt( evt.row, 0, false );
            }

            // A null obj makes onPOSelectionChanged save and clear the current PO and leaves no
            // current request.
            onPOSelectionChanged( obj );
        }
    }

    /**
     * Called when the outer grid scrolls.
     *
     * @param evt Event.
     */
    @Override
    public void scrolled( ScrollEvent evt )
    {
        // Only events whose xOffset is 2 are followed, by scrolling this grid to the event's
        // yOffset.
        if ( evt.xOffset == 2 )
        {
            getGrid().scrollTo( evt.yOffset );
        }
    }

    @Override
    public ExtIterator getIterator( int row, int column, Field field, FieldDataProvider provider )
    {
        return null;
    }

    public IteratorIndexer getIndexer()
    {
        return indexer;
    }

    private void setIndexer( IteratorIndexer indexer )
    {
        this.indexer = indexer;
    }

    /**
     * Runs the superclass rebuild first, then reads the sort levels again from the grid's
     * definition view. It updates the display list with the current visible POs, refreshes it
     * under a wait cursor and resets the indexer.
     */
    @Override
    public void rebuildDisplay()
    {
        super.rebuildDisplay();

        FieldSortObjectList[] sortInfo = new FieldSortObjectList[ 2 ];

        // These are the same two sort levels as in the constructor, read again on every rebuild so
        // that preference changes take effect.
        sortInfo[ 0 ] = ( ( RacContractView ) ( ( ContractGrid ) getGrid() ).getDefinitionView() ).getPreferenceItem().getSortFields();
        sortInfo[ 1 ] = ( ( RacContractView.ViewPreference ) ( ( RacContractView ) ( ( ContractGrid ) getGrid() ).getDefinitionView() ).getPreferenceItem() ).getSortList();
        LinkedNodeList keptFields = new LinkedNodeList();
        keptFields.add( new Integer( 20 ) );
        keptFields.add( new Integer( 21 ) );
        displayList.update(
                            sortInfo,
                            null,
                            ( ( RacContractView ) getDefinitionView() ).getOutliner(),
                            getVisiblePOs().extIterator(),
                            keptFields );
        // The finally block pops the wait cursor even when refresh throws.
        try
        {
            CursorMgr.pushWaitCursor();
            displayList.refresh( false, false );
        }
        finally
        {
            CursorMgr.popCursor();
        }
        // The reset comes after the refresh, so the indexer serves rows of the refreshed list.
        if ( indexer != null )
        {
            indexer.reset();
        }
    }

    @Override
    public void filterPOs()
    {
        // Starts from an empty list on every call, so repeated calls keep no stale or duplicate
        // entries.
        filteredList.clear();
        // Reads the request list, not the visible list; the result stays in list order until
        // sortPOs sorts it.
        ExtIterator it = getPOList().iterator();

        it.reset();
        while ( it.hasNext() )
        {
            OrganizedPO po = ( OrganizedPO ) ( OrganizedPO ) it.next();

            if ( matchesFilter( po ) )
            {
                filteredList.append( po );
            }
        }
    }

    public void fillVisibleList()
    {
        // Rebuilds the visible list from filteredList, so filterPOs must have filled it first.
        this.getAllPOs().clear();

        ExtIterator it = filteredList.extIterator();

        it.reset();
        while ( it.hasNext() )
        {
            OrganizedPO po = ( OrganizedPO ) ( OrganizedPO ) it.next();

            // Each entry is tested again here, against the filters as they stand now.
            if ( matchesFilter( po ) )
            {
                this.getAllPOs().append( po );

                if ( po instanceof ResourceRequest )
                {
                    ResourceRequest req = ( ResourceRequest ) po;

                    // Commitments are appended only when the outliner shows no children of the
                    // request; otherwise they do not enter the visible list.
                    if ( req.hasCommitments() &&
                         !( ( RacContractView ) this.getDefinitionView() ).getOutliner().hasChildrenOf( req ) )
                    {
                        ExtIterator cit = req.getCommitmentIterator();

                        while ( cit.hasNext() )
                        {
                            ResourceCommitment cmt = ( ResourceCommitment ) ( ResourceCommitment ) cit.next();

                            if ( matchesFilter( cmt ) )
                            {
                                this.getAllPOs().append( cmt );
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void sortPOs()
    {
        // Sorting filteredList and then rebuilding the visible list keeps each commitment right
        // after its own request, whatever the sort order.
        ComparingFieldComparator comp = new ComparingFieldComparator( getViewPreferences().getSortFields() );

        Collections.sort( filteredList, comp );
        fillVisibleList();
    }

    /** Rebuilds the visible POs and then the display. */
    @Override
    public void rebuildVisiblePOs()
    {
        super.rebuildVisiblePOs();
        rebuildDisplay();
    }

    /**
     * Called when the selected PO has changed.
     *
     * @param obj Selected PO
     */
    @Override
    public void onPOSelectionChanged( OrganizedPO obj )
    {
        // A commitment resolves to its request, which also records that commitment as its current
        // one.
        ResourceRequest request = null;

        if ( obj instanceof ResourceRequest )
        {
            request = ( ResourceRequest ) obj;
        }
        if ( obj instanceof ResourceCommitment )
        {
            request = ( ( ResourceCommitment ) obj ).getRequest();
            request.setCurrentCommitment( ( ResourceCommitment ) obj );
        }
        // With no current PO there is nothing to save, so the request is simply made current and
        // message 42 is posted.
        if ( getCurrentPO() == null )
        {
            // nothing is selected
            getSandbox().getResourceRequestList().setCurrent( request );
            getSandbox().getMessageBus().post( this, 42 );
            return;
        }
        // Moving to another request, compared by internal ID, or to no object saves the current
        // PO, clears it and reloads the view. A failure is only reported, and the new selection is
        // still applied.
        if ( ( obj == null ) || ( request.getInternalID() != getCurrentPO().getInternalID() ) )
        {
            try
            {
                save( getCurrentPO() );
                setCurrentPO( null );
                getDefinitionView().reloadData();
            }
            catch ( Throwable cause )
            {
                ErrorProcessing.report( cause );
            }
        }
        // the new selection
        getSandbox().getResourceRequestList().setCurrent( request );
        getSandbox().getMessageBus().post( this, 42 );
    }

    @Override
    public void onPOChanged( OrganizedPO po )
    {
        // Changes on a commitment row are passed on as changes to its request; any other object
        // passes null.
        ResourceRequest request = null;

        if ( po instanceof ResourceRequest )
        {
            request = ( ResourceRequest ) po;
        }
        if ( po instanceof ResourceCommitment )
        {
            request = ( ( ResourceCommitment ) po ).getRequest();
        }
        super.onPOChanged( request );
    }

    @Override
    public boolean clear( int row, int col )
    {
        FieldDataProvider provider = getProviderAt( row, col, false );
        ResourceRequest request = null;

        if ( provider instanceof ResourceCommitment )
        {
            request = ( ( ResourceCommitment ) provider ).getRequest();
        }
        if ( provider instanceof ResourceRequest )
        {
            request = ( ResourceRequest ) provider;
        }
        boolean changed = super.clear( row, col );

        // After a successful clear the request moves to state 2, is applied with false and the
        // view is reloaded; when the superclass reports no change nothing else happens.
        if ( changed )
        {
            request.setState( 2 );
            try
            {
                ResourceProcessor.apply( request, false );
                getDefinitionView().reloadData();
            }
            catch ( ExtException cause )
            {
                ErrorProcessing.report( cause );
            }
        }

        return changed;
    }

    @Override
    public int getPOCount()
    {
        // A fixed count, whatever the list holds.
        return 40;
    }

    @Override
    public void prepareSelection( OrganizedPO po )
    {
        // A request is selected: make it the owner of the list
        if ( po instanceof ResourceRequest )
        {
            // Selecting a request makes it owner of the request list; message 49 later passes that
            // owner to onPOChanged.
            getPOList().setOwner( po );
            Util.getSandbox().getMessageBus().post( po, 42 );
        }
        // A commitment is selected: make it the current commitment
        if ( po instanceof ResourceCommitment )
        {
            ( ( ResourceRequestList ) getPOList() ).rebuildList().setCurrentCommitment( ( ResourceCommitment ) po );
        }
    }

    /**
     * Makes sure the request is in state 2 before the superclass stores the value, and rolls the
     * state back when nothing was stored. Example: a request in state 1 is locked, set to state 2,
     * applied and reloaded; if the value is then refused, state 1 is set and applied again. A
     * request already in state 2 is neither locked nor applied.
     */
    @Override
    public boolean setCellValue( Object value, int row, int column )
    {
        FieldDataProvider provider = getProviderAt( row, column, false );
        ResourceRequest request = null;

        if ( provider instanceof ResourceCommitment )
        {
            request = ( ( ResourceCommitment ) provider ).getRequest();
        }
        if ( provider instanceof ResourceRequest )
        {
            request = ( ResourceRequest ) provider;
        }

        // What's the state before the change ?
        int oldState = request.getState();

        if ( oldState != 2 )
        {
            // Lock the object before changing it
            if ( !Locker.Helper.tryLock( ( Locker ) provider, true ) )
            {
                // A failed lock leaves the request and its state untouched and reports no change.
                return false;
            }

            request.setState( 2 );

            try
            {
                ResourceProcessor.apply( request, false );
                getDefinitionView().reloadData();
            }
            catch ( ExtException exception )
            {
                ErrorProcessing.report( exception );
            }
        }

        boolean changed = super.setCellValue( value, row, column );

        // Restore the previous state if the value was not set
        if ( !changed && oldState != request.getState() )
        {
            // This rollback only runs when the state was moved to 2 above.
            request.setState( oldState );
            try
            {
                ResourceProcessor.apply( request, false );
                getDefinitionView().reloadData();
            }
            catch ( ExtException exception )
            {
                ErrorProcessing.report( exception );
            }
        }

        return changed;
    }

    @Override
    public boolean canAddRow()
    {
        // Allows the row when the current organization can write contracts; otherwise it shows a
        // notice naming an organization and refuses the row.
        Organization org = ( Organization ) Util.getSandbox().getCurrentObject( 7, 1L );
        if ( org.canWriteContracts() )
        {
            return true;
        }
        else
        {
            MessageDialog.showNotice( bundle,
                                      "You_do_not_have_permission",
                                      new Object[]
                                      {
                                          ( ( Organization ) Util.getSandbox().getCurrentObject( 7, 8L ) ).getCustomName()
                                      },
                                      "dlgCostItemCreatePermissions" );
            return false;
        }
    }

    @Override
    public String getCreateTitle()
    {
        return bundle.getString( "Cancel_" );
    }

    @Override
    public String getCreateMessage()
    {
        return bundle.getString( "PSNext" );
    }

    @Override
    public String getEditTitle()
    {
        return bundle.getString( "Cancel_Edit_" );
    }

    @Override
    public String getEditMessage()
    {
        return bundle.getString( "PSNext" );
    }

    @Override
    public OrganizedPOList getPOList()
    {
        // The grid works on the sandbox's resource request list, which filtering, the slot and the
        // selection code all read.
        OrganizedPOList lst = Util.getSandbox().getResourceRequestList();

        return lst;
    }

    @Override
    public OrganizedPO fetchCurrentPO()
        throws Throwable
    {
        // The current PO is cast to ResourceRequest, so it must be a request when this is called.
        return Util.getSandbox().reloadRequest( ( ResourceRequest ) getCurrentPO() );
    }

    @Override
    public String getDataName()
    {
        // Also requires the current PO to be a ResourceRequest; its request name fills the bundle
        // message.
        return MessageFormat.format( bundle.getString( "Save_changes_to_Resource_Request" ), new Object[] {
                ( ( ResourceRequest ) getCurrentPO() ).getRequestName() } );
    }

    public boolean moveSlotStart( long newValue )
    {
        // The start may move at most up to the current end. Example: with a slot from 100 to 200,
        // 200 is accepted and 250 is refused, leaving the slot unchanged.
        if ( newValue <= getSlot().getEnd() )
        {
            getSlot().setStart( newValue );
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean moveSlotEnd( long newValue )
    {
        // The end may not move before the start; with 100 to 200, 100 is accepted and 50 refused.
        if ( newValue >= getSlot().getStart() )
        {
            getSlot().setEnd( newValue );
            return true;
        }
        else
        {
            return false;
        }
    }

    public Slot getSlot()
    {
        // The slot lives in the client's contract settings, so every model on the same client
        // shares it; initSlot computes it only when it is absent.
        if ( Client.getClient().getContractSettings().getSlot() == null )
        {
            initSlot();
        }
        return Client.getClient().getContractSettings().getSlot();
    }

    public Slot getAdjustedSlot()
    {
        if ( Client.getClient().getContractSettings().getSlot() == null )
        {
            initSlot();
        }
        // Works on a copy, so the shared slot keeps its unrounded dates.
        Slot slot = new Slot( Client.getClient().getContractSettings().getSlot() );
        TimeScale timeScale = ( ( RacContractView.ViewPreference ) getViewPreferences() ).getViewOptions().getTimeScale();

        slot.setStart( timeScale.floorTime( getSandbox().getCalendar(), slot.getStart() ) );
        PlainDate pd = new PlainDate();

        pd.setTimeInMillis( slot.getEnd() );
        // An end already on a time-scale boundary is kept as is; any other end goes through
        // timeScale.ceil and is then floored, which lands it on a boundary.
        if ( timeScale.floorTime( getSandbox().getCalendar(), pd.getMillis() ) != pd.getMillis() )
        {
            timeScale.ceil( pd );
        }
        slot.setEnd( timeScale.floorTime( getSandbox().getCalendar(), pd.getMillis() ) );

        return slot;
    }

    /**
     * Computes the initial time slot from the dates of the requests.
     */
    private void initSlot()
    {
        long minStart = Long.MAX_VALUE;
        long maxEnd = Long.MIN_VALUE;

        // Every entry of the request list is cast to ResourceRequest, so the list must hold only
        // requests.
        ExtIterator it = getPOList().iterator();

        while ( it.hasNext() )
        {
            ResourceRequest po = ( ResourceRequest ) ( ResourceRequest ) it.next();

            minStart = Math.min( minStart, po.getStartDate() );
            // Once minStart is zero or negative it can never rise again, so that request and every
            // later one are skipped for maxEnd and for the slot.
            if ( minStart <= 0L )
            {
                continue;
            }
            maxEnd = Math.max( maxEnd, po.getFinishDate() );

            // A latest finish before the earliest start gives an empty slot at the sandbox's
            // current time.
            if ( minStart > maxEnd )
            {
                long now = getSandbox().getCurrentTime();

                Client.getClient().getContractSettings().setSlot( new Slot( now, now ) );
                continue;
            }

            // The slot is replaced on every pass, so the last request processed decides it, and
            // the end is capped at a fixed bound. Example: requests from 1000 to 3000 and from
            // 2000 to 5000 give 1000 to 3000, then 1000 to 5000.
            Client.getClient().getContractSettings().setSlot( new Slot( minStart, Math.min( maxEnd, 4102488000000L ) ) );
        }
        // With no usable request, including an empty list, the slot falls back to the current time
        // at both ends.
        if ( Client.getClient().getContractSettings().getSlot() == null )
        {
            long now = getSandbox().getCurrentTime();

            Client.getClient().getContractSettings().setSlot( new Slot( now, now ) );
        }
        // The slot is set by now, so getSlot does not call initSlot again; the start is floored to
        // the view's time scale.
        getSlot()
                .setStart(
                           ( ( RacContractView.ViewPreference ) getViewPreferences() ).getViewOptions().getTimeScale().floorTime( getSandbox().getCalendar(),
                                                                                                       getSlot().getStart() ) );
    }

    @Override
    public boolean matchesFilter( OrganizedPO po )
    {
        // A request's date range is widened by its commitments' slot lists before it is compared
        // with the slot. Example: a request from 10 to 20 with a commitment from 5 to 30 covers 5
        // to 30, so it overlaps a slot from 25 to 40.
        if ( po instanceof ResourceRequest )
        {
            long finish = ( ( ResourceRequest ) po ).getFinishDate();
            long start = ( ( ResourceRequest ) po ).getStartDate();

            for ( Object obj : ( ( ResourceRequest ) po ).getCommitments() )
            {
                long newStart = ( ( ResourceCommitment ) obj ).getSlotList().getStart();
                long newFinish = ( ( ResourceCommitment ) obj ).getSlotList().getEnd();

                if ( newStart < start )
                {
                    start = newStart;
                }
                if ( newFinish > finish )
                {
                    finish = newFinish;
                }
            }
            // Only objects whose date range overlaps the time slot
            if ( ( finish < getSlot().getStart() ) || ( start > getSlot().getEnd() ) )
            {
                return false;
            }

            // Requests in state 0 are hidden, as are those whose organization is missing or cannot
            // read contracts.
            if ( ( ( ResourceRequest ) po ).getState() == 0 )
            {
                return false;
            }
            if ( ( po.getOrganization() == null ) || !( po.getOrganization().canReadContracts() ) )
            {
                return false;
            }
            if ( !getViewPreferences().accepts( po ) )
            {
                return false;
            }
            return requestFilter.matches( getSandbox(), ( FieldDataProvider ) po, null, 1L );

        }
        else if ( po instanceof ResourceCommitment )
        {
            // Commitments skip the date and permission checks; they need only the view preferences
            // and the commitment filter.
            if ( !getViewPreferences().accepts( po ) )
            {
                return false;
            }

            return commitmentFilter.matches( getSandbox(), ( FieldDataProvider ) po, null, 1L );
        }
        else
        {
            // Any other object is always shown.
            return true;
        }
    }

    // ==========================================================================
    // Message Protocol
    // ==========================================================================
    /**
     * Processes changes to the contract data or details.
     */
    @Override
    public void onMessage( Object src, int type )
    {
        // Messages 40 and 41 come from this class's own posts, and 42 from selection changes; 49
        // uses the list owner that prepareSelection sets.
        switch ( type )
        {
            case 3:
            case 7:
            case 10:
            case 11:
            case 14:
            case 15:
            case 40:
                // These rebuild the display and repaint every cell.
                rebuildDisplay();
                getGrid().redrawCells( -1, -1, -1, -1 );
                break;
            case 39:
            case 167:
                rebuildDisplay();
                // These rebuild the display and then recompute the grid layout rather than only
                // repainting.
                getGrid().refreshLayout();
                break;
            case 41:
                // Unlike 40, this also updates the default PO and rebuilds the visible POs, and it
                // restores the selection after the repaint.
                updateDefaultPO();
                rebuildVisiblePOs();
                getGrid().redrawCells( -1, -1, -1, -1 );
                restoreSelection();
                break;
            case 42:
                // only repaint the grid
                getGrid().redrawCells( -1, -1, -1, -1 );
                break;
            case 49:
                onPOChanged( getPOList().getOwner() );
                getGrid().redrawCells( -1, -1, -1, -1 );
                break;
            // These messages (the current or selected organization, job classification or skill
            // changed) refresh the request filter when it uses that global field. The commitment
            // filter is left untouched.
            case 4:
                onFilterChanged( requestFilter, Util.getSandbox().getGlobal().curOrg, 1L );
                break;
            case 8:
                onFilterChanged( requestFilter, Util.getSandbox().getGlobal().curPendingOrg, 1L );
                break;
            case 12:
                onFilterChanged( requestFilter, Util.getSandbox().getGlobal().curJobClass, 1L );
                break;
            case 16:
                onFilterChanged( requestFilter, Util.getSandbox().getGlobal().curSkill, 1L );
                break;
            case 210:
                onFilterChanged( requestFilter, Util.getSandbox().getGlobal().selOrg, 1L );
                break;
            case 212:
                onFilterChanged( requestFilter, Util.getSandbox().getGlobal().selJobClass, 1L );
                break;
            case 213:
                onFilterChanged( requestFilter, Util.getSandbox().getGlobal().selSkill, 1L );
                break;
            default:
                break;
        }
    }

    @Override
    public void fireDataChanged()
    {
        // Message 40 is the one onMessage answers by rebuilding the display and repainting.
        Util.getClient().getMessageBus().post( this, 40 );
    }

    /** Redraws the request and commitment rows (message 40, the same as a data change). */
    @Override
    public void refreshView()
    {
        fireDataChanged();
    }

    @Override
    public void refreshGrid()
    {
        // Message 41 makes onMessage rebuild the visible POs as well as the display.
        Util.getClient().getMessageBus().post( this, 41 );
    }

    @Override
    public void onViewChanged()
    {
    }

    @Override
    public void discardNew( OrganizedPO po )
    {
    }

    /**
     * Saves the data.
     * Tells the processor to save the resource request of the given PO.
     *
     * @param po The current OrganizedPO.
     * @throws Throwable if there was an error.
     */
    @Override
    public void save( OrganizedPO po )
        throws Throwable
    {
        // A commitment is saved through its request; saving passes true, while cell edits pass
        // false.
        if ( po instanceof ResourceCommitment )
        {
            ResourceProcessor.apply( ( ( ResourceCommitment ) po ).getRequest(), true );
        }
        if ( po instanceof ResourceRequest )
        {
            ResourceProcessor.apply( ( ResourceRequest ) po, true );
        }
    }

    /**
     * Returns the number of columns to combine or split using multi-column headers.
     *
     * @param row The row index.
     * @param col The column index.
     * @param numCols The number of columns.
     * @return The number of columns to combine or split using multi-column headers.
     */
    @Override
    public int computeSpan( int row, int col, int numCols )
    {
        // Group rows, for columns at 0 or above, span getNumColumns() minus numCols; every other
        // cell spans 1. Example: 12 columns with numCols 2 give a span of 10.
        if ( col >= 0 )
        {
            Object rowObj = getRowObject( row );
            if ( rowObj instanceof GridDisplayList.GroupDescriptor )
            {
                return getNumColumns() - numCols;
            }
        }
        return 1;
    }

    /**
     * Returns the start column for the column to merge or split using multi-column headers.
     *
     * @param row The row index.
     * @param col The column index.
     * @return The start column for the column to merge or split using multi-column headers.
     */
    @Override
    public int getSpanStart( int row, int col )
    {
        // Group rows start their span at column 0; every other cell starts at its own column.
        if ( col >= 0 )
        {
            Object rowObj = getRowObject( row );
            if ( rowObj instanceof GridDisplayList.GroupDescriptor )
            {
                return 0;
            }
        }
        return col;
    }

    /**
     * Returns the end column for the column to merge or split using multi-column headers.
     *
     * @param row The row index.
     * @param col The column index.
     * @return The end column for the column to merge or split using multi-column headers.
     */
    @Override
    public int getSpanEnd( int row, int col )
    {
        // Group rows end at column 0 even for negative columns, while other cells end at their own
        // column.
        Object rowObj = getRowObject( row );
        if ( rowObj instanceof GridDisplayList.GroupDescriptor )
        {
            return 0;
        }
        else
        {
            return col;
        }
    }
}

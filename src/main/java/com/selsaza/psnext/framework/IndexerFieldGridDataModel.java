package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelProvider;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.GridRowDataModel;
import com.selsaza.psnext.spreadsheet.IndexerGridRowDataModel;
import com.selsaza.psnext.util.Equalator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.IteratorIndexer;
import com.selsaza.psnext.util.LinkedNodeList;

/**
 * A read-only field grid model whose rows come from an IndexerGridRowDataModel. Either a fixed
 * column model or a provider is used.
 */
public abstract class IndexerFieldGridDataModel extends FieldGridDataModel {
    private FieldGridColumnModel columnModel;
    private FieldGridColumnModelProvider columnModelProvider;

    private IndexerGridRowDataModel rowDataModel;

    public IndexerFieldGridDataModel(Sandbox sandbox,
            FieldGridColumnModel columnModel) {
        super(sandbox);
        this.columnModel = columnModel;
        columnModelProvider = null;
        rowDataModel = new MyIndexerRowDataModel();
    }

    /**
     * Delayed constructor to get the column model
     **/
    public IndexerFieldGridDataModel(Sandbox sandbox,
            FieldGridColumnModelProvider columnModelProvider) {
        super(sandbox);
        columnModel = null;
        this.columnModelProvider = columnModelProvider;
        rowDataModel = new MyIndexerRowDataModel();
    }

    /**
     * Extensions MUST define this method to provide the iterator the row data
     * model searches.
     **/
    public abstract ExtIterator getRowIterator();

    /**
     * Extensions MUST define this method to provide the iterator the row data
     * model takes its rows from.
     **/
    public abstract ExtIterator getBackingIterator();

    @Override
    public FieldDataProvider getProvider(int row, int column,
            boolean ignoreSubReferenceColumn) {
        return getFieldDataProvider(row, column, ignoreSubReferenceColumn);
    }

    /** The row's provider; a subclass that answers getProvider itself reaches it through super. */
    @Override
    public FieldDataProvider getFieldDataProvider(int row, int column,
            boolean ignoreSubReferenceColumn) {
        // The column is ignored: every cell of a row shares the row's provider.
        return (FieldDataProvider) rowDataModel.getRowData(row);
    }

    /**
     * no effect. Data model is read-only
     **/
    @Override
    public void setProvider(int row, int column, FieldDataProvider rowData) {
    }

    @Override
    public Field getField(int row, int column, FieldDataProvider provider) {
        return getColumnModel().getFieldForProvider(column, provider);
    }

    @Override
    public int getNumRows() {
        return rowDataModel.getNumRows();
    }

    public FieldGridColumnModel getColumnModel() {
        // The provider wins when set, so the column model is fetched fresh on each call.
        if (columnModelProvider != null) {
            return columnModelProvider.getFieldGridColumnModel();
        }
        return columnModel;
    }

    @Override
    public int getNumColumns() {
        return getColumnModel().getFieldCount();
    }

    public IteratorIndexer getIndexer() {
        return rowDataModel.getIndexer();
    }

    /**
     * Invalidates this model, then refreshes the indexer of the row data
     * model.
     * 
     * @param rebuild
     *            passed on to the row data model's indexer refresh
     */
    public void refresh(boolean rebuild) {
        // The model is invalidated before the indexer refresh. invalidate itself routes here with
        // rebuild true.
        super.invalidate();
        rowDataModel.refreshIndexer(rebuild);
    }

    @Override
    public void invalidate() {
        refresh(true);
    }

    /** Reloads the model after its rows changed: the indexer counts the rows again. */
    @Override
    public void refresh() {
        refresh(true);
    }

    public int indexOf(Object item, Equalator equ) {
        return rowDataModel.indexOf2(item, equ);
    }

    @Override
    public int indexOf(Object item) {
        // Matches by identity only. Use the Equalator overload for equality.
        return rowDataModel.indexOfSameObject(item);
    }

    /**
     * Collects rows of the given iterator into a new LinkedNodeList.
     * 
     * @param overallIterator
     *            an iterator with all rows
     * @return a LinkedNodeList instance containing the collected rows
     */
    public LinkedNodeList collectRows(ExtIterator overallIterator,
            boolean hidden) {
        // The hidden flag is passed through to the row data model's collection.
        return (LinkedNodeList) GridRowDataModel.Utilities.collectRowData(
                rowDataModel, overallIterator, hidden, new LinkedNodeList());
    }

    /** Simply defines the abstract methods for us */
    class MyIndexerRowDataModel extends IndexerGridRowDataModel {
        public MyIndexerRowDataModel() {
        }

        @Override
        public ExtIterator createSearchIterator() {
            return IndexerFieldGridDataModel.this.getRowIterator();
        }

        @Override
        public ExtIterator createRowIterator() {
            return IndexerFieldGridDataModel.this.getBackingIterator();
        }
    }

}

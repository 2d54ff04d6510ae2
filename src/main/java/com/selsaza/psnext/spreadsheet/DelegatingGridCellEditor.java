/*
 * Wraps another GridCellEditor and forwards each editor call to it unchanged, so the editor in use
 * can be swapped with setDelegate while the grid keeps holding this one. Listener registration is
 * the exception: a listener is stored by the superclass and is also passed to the current
 * delegate, so events fired by either one reach it.
 */
package com.selsaza.psnext.spreadsheet;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.EventObject;

/**
 * An editor that delegates to the provided editor internally
 */
public class DelegatingGridCellEditor extends AbstractGridCellEditor {
    private GridCellEditor delegate;

    /**
     * Leaves the delegate null, so setDelegate must be called before any forwarded method, each of
     * which dereferences the delegate.
     */
    public DelegatingGridCellEditor() {
        setDelegate((GridCellEditor)null);
    }

    public DelegatingGridCellEditor(GridCellEditor delegate) {
        setDelegate(delegate);
    }

    /**
     * Only replaces the reference: listeners added earlier stay on the previous delegate and are
     * not added to the new one.
     */
    public void setDelegate(GridCellEditor delegate) {
        this.delegate = delegate;
    }

    public GridCellEditor getDelegate() {
        return this.delegate;
    }

    // ********************************************
    // * GridCellEditor Interface
    // ********************************************
    @Override
    public Component prepareEditor(GridCellEditorInfo editInfo, Object value) {
        return delegate.prepareEditor(editInfo, value);
    }

    @Override
    public boolean hasEdit() {
        return delegate.hasEdit();
    }

    @Override
    public void resetEdit() {
        delegate.resetEdit();
    }

    @Override
    public Object getValue3() {
        return delegate.getValue3();
    }

    @Override
    public void setValue3(Object value) {
        delegate.setValue3(value);
    }

    @Override
    public boolean isEditStart(GridCellEditorInfo info, int x, int y, Rectangle clipRect) {
        return delegate.isEditStart(info, x, y, clipRect);
    }

    @Override
    public void focusEditor(EventObject triggeringEvent, Component editorComponent, GridCellEditorInfo info) {
        delegate.focusEditor(triggeringEvent, editorComponent, info);
    }
    @Override
    public boolean shouldStartEdit(EventObject event) {
        return delegate.shouldStartEdit(event);
    }

    /**
     * Adds the listener to both lists so it hears events whether this wrapper or the delegate
     * fires them; removeEditorListener undoes both.
     */
    @Override
    public void addEditorListener(GridCellEditorListener listener) {
        super.addEditorListener(listener);
        delegate.addEditorListener(listener);
    }

    @Override
    public void removeEditorListener(GridCellEditorListener listener) {
        super.removeEditorListener(listener);
        delegate.removeEditorListener(listener);
    }

    @Override
    public  Rectangle getEditorBounds(Grid.CellPane cellPane, Rectangle cell) {
        return delegate.getEditorBounds(cellPane, cell);
    }

    @Override
    public  Rectangle getButtonBounds(Grid.CellPane cellPane, Rectangle cell) {
        return delegate.getButtonBounds(cellPane, cell);
    }
}

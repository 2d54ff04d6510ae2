package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.EventObject;

/**
 * An abstract implementation of the GridCellEditor interface.
 */
public abstract class AbstractGridCellEditor implements GridCellEditor
{
    /**
     * Indicates whether this editor is editable or not.
     */
    public boolean editable;

    /**
     * The listeners for this GridEditor.
     */
    private LinkedNodeList listeners;

    /**
     * Creates a new AbstractGridCellEditor object
     */
    /** Whether the value is typed in its formatted (display) form, to be parsed with the cell's format. */
    protected boolean formattedInput;

    public void setFormattedInput(boolean formattedInput)
    {
        this.formattedInput = formattedInput;
    }

    public AbstractGridCellEditor()
    {
        // Listeners are kept in insertion order, so events reach them in the order they were
        // added.
        listeners = new LinkedNodeList();
    }

    @Override
    public abstract Component prepareEditor(GridCellEditorInfo editorInfo, Object object);

    /**
     * Default editor bounds.
     *
     * @param cellRect
     *
     * @return null, which means editor will use default sizing
     */
    @Override
    public Rectangle getEditorBounds(Grid.CellPane cellPane, Rectangle cellRect)
    {
    	// Returning null leaves sizing to the grid; subclasses override this to place the editor
    	// somewhere other than the cell rectangle.
    	return null;
    }

    /**
     * Get bounds of button (or null, if there isn't one)
     *
     * @param cellRect the cell bounds
     *
     * @return the button bounds, or null if there is no button
     */
    @Override
    public Rectangle getButtonBounds(Grid.CellPane cellPane, Rectangle cellRect)
    {
        return null;
    }

    @Override
    public void setName3(String string)
    {
    }

    /**
     * Does the editor have any edit data
     */
    @Override
    public boolean hasEdit()
    {
    	// The default reports pending edit data at all times, so callers treat every editor as
    	// having something to save unless a subclass says otherwise.
    	return true;
    }

    /**
     * Remove edit data
     */
    @Override
    public void resetEdit()
    {
    }

    /**
     * Return the final value for this editor
     *
     * @return the value for this grid cell
     */
    @Override
    public abstract Object getValue3();

    /**
     * Determine whether we can place the editor on this cell
     *
     * @param row the cell row
     * @param col the cell col
     *
     * @return true if the cell is editable
     */
    public boolean canEditCell(GridCellEditorInfo editorInfo, int row, int col)
    {
		// Editability is decided only by the editor info; the row and column are passed so
		// subclasses can refine the rule per cell.
		return editorInfo.isCellEditable();
	}

	@Override
	public boolean isEditStart(GridCellEditorInfo editorInfo, int row, int col, Rectangle cellRect)
    {
        // Editing may start exactly where the cell can be edited; the cell rectangle is ignored
        // here.
        return canEditCell(editorInfo, row, col);
    }

    /**
     * Sets the focus to the desired component upon go into edit mode
     *
     * @param ev
     * @param editorInfo
     */
    @Override
    public abstract void focusEditor(EventObject ev, Component editComponent, GridCellEditorInfo editorInfo);

    /**
     * Return whether we should automatically start editing when you hit a key
     *
     * @param ev the key event
     *
     * @return true if we should automatically start editing
     */
    @Override
    public boolean shouldStartEdit(EventObject ev)
    {
        // By default any key event starts editing, with the key passed on as literal input.
        return true; // wants literal events by default
    }

    /**
     * add an editor listener
     *
     * @param listener the listener
     */
    @Override
    public void addEditorListener(GridCellEditorListener listener)
    {
        // The same listener can be added twice and will then be notified twice.
        listeners.addLast2(listener);
    }

    /**
     * remove an editor listener
     *
     * @param listener the listener
     */
    @Override
    public void removeEditorListener(GridCellEditorListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Fire off an editor event indicating that we are no longer editing
     *
     * @param explicit    true if we saved the edit, false if it was cancelled
     * @param autoReject  true if the edit was cancelled automatically
     */
    public void fireEditingStopped(boolean explicit, boolean autoReject)
    {
        // The event object is built only when someone is listening.
        if (listeners.size() > 0)
        {
            GridEditorEvent e = new GridEditorEvent(this, explicit, autoReject);

            ExtIterator it = listeners.extIterator();
            // The iterator is reset before the walk so it starts at the first listener.
            it.reset();
            while (it.hasNext())
            {
                ((GridCellEditorListener)it.current()).editingStopped(e);
                // Advancing happens after the call, so a listener removing itself during the
                // callback depends on how the list iterator copes with that.
                it.next();
            }
        }
    }

    /**
     * Stop editing
     */
    public void stopEditing()
    {
        // Stopping through this method always counts as an explicit save, never an automatic
        // rejection.
        fireEditingStopped(true, false);
    }

    /**
     * Fire off an editor event indicating that we are no longer editing and the edits have been cancelled
     */
    public void fireEditingCancelled()
    {
        if (listeners.size() > 0)
        {
            GridEditorEvent e = new GridEditorEvent(this);

            ExtIterator it = listeners.extIterator();
            it.reset();
            while (it.hasNext())
            {
                ((GridCellEditorListener)it.current()).editingCanceled(e);
                it.next();
            }
        }
    }


    /**
     * Listener told when the editor wrote the cell's value itself (through the field) rather
     * than handing it back on stop.
     */
    public interface ValueChangeListener
    {
        void editorValueChanged(GridEditorEvent event);
    }

    /**
     * Stop editing, keeping the edited value.
     */
    public void commitEdit()
    {
        fireEditingStopped(true, false);
    }

    /**
     * End editing without handing a value back: on cancel, or after the editor wrote the value
     * itself.
     */
    public void closeEditor()
    {
        fireEditingCancelled();
    }

    public void cancelEdit()
    {
        fireEditingCancelled();
    }

    /**
     * Tell the listeners that the cell's value was changed by the editor itself.
     */
    public void notifyValueChanged()
    {
        if (listeners.size() > 0)
        {
            GridEditorEvent e = new GridEditorEvent(this);

            ExtIterator it = listeners.extIterator();
            it.reset();
            while (it.hasNext())
            {
                Object l = it.current();
                if (l instanceof ValueChangeListener)
                    ((ValueChangeListener)l).editorValueChanged(e);
                it.next();
            }
        }
    }

    /**
     * Fire off an editor event indicating that editing has started
     */
    public void fireEditingStarted()
    {
        if (listeners.size() > 0)
        {
            GridEditorEvent e = new GridEditorEvent(this);

            ExtIterator it = listeners.extIterator();
            it.reset();
            while (it.hasNext())
            {
                ((GridCellEditorListener)it.current()).editingStarted(e);
                it.next();
            }
        }
    }

    /**
     * Is the editor's button visible in the editor?
     *
     * @param editing is this editor being edited
     *
     * @return true to show
     */
    @Override
    public boolean isButtonVisible(boolean editing)
    {
        // The button shows only while the cell is being edited and the editor is editable; either
        // false hides it.
        return editable && editing;
    }

    /**
     * Specify whether this editor is editable
     *
     * @param editable whether to turn on editability
     */
    public void setEditable2(boolean editable)
    {
        this.editable = editable;
    }
}

package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridDataModel;

/**
 * The container of an edited field
 */

public interface FieldCellEditorContainer extends FieldCellRendererContainer
{

    public abstract void refresh();


    public abstract boolean isEditing();


    public abstract void setEditing(boolean isEditing);
    
    /**
     * Returns the grid holding the edited cell.
     */
    public Grid getGrid();

    // The forms other classes use for the members above.

    /** The object whose field is edited. */
    default FieldDataProvider getProvider() {
        return getFieldDataProvider();
    }


    /** The slot (time span) of the edited value. */
    default Slot getEditContext() {
        return getSlot();
    }

    default Slot getSelectedSlot() {
        return getSlot();
    }

    /** The component the editor works in. */
    default Grid getComponent() {
        return getGrid();
    }

    default Grid getOwner() {
        return getGrid();
    }

    /** Ends the edit. */
    default boolean finishEditing() {
        return stopEditing();
    }

    default boolean commitEditing() {
        return stopEditing();
    }

    /** Ends the edit; answers whether it ended (a grid refuses while its cell value is invalid). */
    default boolean stopEditing() {
        setEditing(false);
        return true;
    }

    default void commit() {
        setEditing(false);
    }

    default void commitText(boolean keepEditing) {
        setEditing(keepEditing);
    }

    /** Marks the cell as being edited. */
    default void setHasEdit() {
        setEditing(true);
    }

    /** Shows the changed value. */
    default void fireChanged(boolean fromGrid) {
        refresh();
    }

    default void refreshCell() {
        refresh();
    }
    
    /**
     * Finds a provider of the wanted class for the cell being edited, looking first at the
     * container and then at the grid model.
     */
    public static class FdpContext
    {
    	public FdpContext(FieldCellEditorContainer thisClass, Class clazz)
    	{
    		provider = thisClass.getFieldDataProvider();
    		// The container's own provider is used only if it is an instance of clazz; otherwise
    		// the cell in the grid is tried.
    		if (!clazz.isInstance(provider))
    		{
    			this.provider = null;
                grid = thisClass.getGrid();
                GridDataModel viewModel = grid.getDataModel();
                if (viewModel instanceof FieldGridDataModel)
                {
                	gridModel = (FieldGridDataModel) viewModel;
                    // First looks up an existing provider without creating one.
                    provider = gridModel.fetchProvider(grid.getRow(), grid.getColumn(), false);
                    if (provider == null)
                    {
                    	// Only when none exists is one created; created then records that this
                    	// context made it, so a caller can clear it with clearFromGrid.
                    	provider = gridModel.fetchProvider(grid.getRow(), grid.getColumn(), true);
                        if (clazz.isInstance(provider))
                        	created = true;
                        else if (provider != null)
                        {
                            // A newly created provider of the wrong class is still stored in the
                            // grid, but this context does not use it.
                            gridModel.storeProvider(grid.getRow(), grid.getColumn(), provider);
                        	this.provider = null;	// Can't do anything with it, so forget it
                        }
                    }
                    else if (!clazz.isInstance(provider))
                    	provider = null;
    				
    			}
    		}
    	}
    	/**
    	 * Stores the provider back into the current cell; does nothing unless a grid model and
    	 * provider were found.
    	 */
    	public void saveToGrid()
    	{
    		if (gridModel != null  &&
    			grid != null &&
    			provider != null)
    		{
    			gridModel.storeProvider(grid.getRow(), grid.getColumn(),
    			    provider);
    		}
    	}

    	/**
    	 * Removes the provider from the current cell, under the same conditions as saveToGrid.
    	 */
    	public void clearFromGrid()
    	{
    		if (gridModel != null &&
    			grid != null &&
    			provider != null)
    		{
    			gridModel.removeProvider(provider, grid.getRow(), grid.getColumn());
    		}
    	}
    	
        public FieldDataProvider provider;
    	public boolean created = false;
        private Grid grid = null;
        private FieldGridDataModel gridModel = null;
    }

}

package com.selsaza.psnext.spreadsheet;

import javax.swing.JLabel;

public class DefaultGridRowModel extends GridRowModelAdapter {
    public Grid grid;
    private JLabel measureLabel;
    public boolean headerAutosize;
    /**
     * -1 means not yet measured; the value is re-measured lazily in getRowHeight.
     */
    public int cachedHeaderHeight;
    public int headerHeight;
    public boolean rowAutosize;
    public int cachedRowHeight;
    /**
     * -1 entries mean no stored height; index -1 is the header, kept separately.
     */
    public int[] rowHeights;

    /**
     * Creates a model. Use setGrid() to associate it with a grid.
     */
    public DefaultGridRowModel() {
        this(null, false, false);
    }

    /**
     * Creates a model for a given grid.
     */
    public DefaultGridRowModel(Grid grid) {
        this(grid, false, false);
    }

    /**
     * Creates a model for a given grid with the
     * given auto-sizing attributes.
     */
    public DefaultGridRowModel(Grid grid, boolean headerAutosize, boolean rowAutosize) {
        this.grid = grid;
        this.measureLabel = new JLabel("G");
        this.headerAutosize = headerAutosize;
        this.rowAutosize = rowAutosize;
        this.headerHeight = -1;
        // Starts with one unset slot; setRowHeight grows it as needed.
        this.rowHeights = new int[1];
        this.rowHeights[0] = -1;
        invalidateCache();
    }

    public void setGrid(Grid grid) {
        this.grid = grid;
    }

    public void invalidateCache() {
        this.cachedHeaderHeight = -1;
        this.cachedRowHeight = -1;
    }

    @Override
    public void refreshRows() {
        invalidateCache();
        if (grid != null) {
            grid.refresh();
        }
    }

    @Override
    public boolean isCellEnabled(int row, int col) {
        return false;
    }

    @Override
    public void onRowChanged(int index, Grid grid) {
    }

    public int getStoredRowHeight(int index) {
        if (index == -1) {
            return this.headerHeight;
        } else if (index >= rowHeights.length || index < 0) {
            return -1;
        } else {
            return rowHeights[index];
        }
    }

    @Override
    public boolean isRowHidden(int index) {
        if (index == -1) {
            // Returns the autosize flags, not a hidden state.
            return headerAutosize;
        } else {
            return rowAutosize;
        }
    }

    /**
     * Sets the height of a row, programmatically or via
     * interaction with the user ('user' in this case includes a wide range
     * of potential behaviors: auto-sizing, dragging, adjusting in
     * a preferences dialog, ...). This default implementation simply
     * stores the height for later retrieval by getRowHeight().
     *
     * @param index The row's index
     * @param height The new desired height
     */
    @Override
    public void setRowHeight(int index, int height) {
        if (index == -1) {
            this.headerHeight = height;
        } else {
            if (index >= rowHeights.length) {
                int[] old = rowHeights;
                // Grows to exactly index+1 and fills new slots with -1 so they read as unset.
                rowHeights = new int[index + 1];
                int copySize = old.length;
                System.arraycopy(old, 0, rowHeights, 0, copySize);
                for (int i = copySize; i < rowHeights.length; i++) {
                    rowHeights[i] = -1;
                }
            }
            rowHeights[index] = height;
        }
    }

    /**
     * Returns the height of a row. <p>
     *
     * This implementation takes the maximum of the stored height
     * and a measured default height. The measured height of the
     * header row and of the data rows is cached.
     *
     * @param index The row's index
     */
    @Override
    public int getRowHeight(int index) {
        int height;

        if (index == -1) {
            if (this.cachedHeaderHeight < 0) {
                this.cachedHeaderHeight = measureRowHeight(index);
            }
            height = this.cachedHeaderHeight;
        } else {
            if (this.cachedRowHeight < 0) {
                this.cachedRowHeight = measureRowHeight(index);
            }
            height = this.cachedRowHeight;
        }
        // Stored height can only enlarge a row beyond the measured default, never shrink it.
        return Math.max(height, getStoredRowHeight(index));
    }

    public int measureRowHeight(int index) {
        // Requires a grid; a model built without one throws here until setGrid is called.
        GridCellRendererInfo style = new GridCellRendererInfo(grid);
        grid.configureRenderer(index, 0, style);
        GridCellComponent.applyStyle(style, measureLabel);
        // Measures one styled character, plus 2 pixels of padding.
        return measureLabel.getPreferredSize().height + 2;
    }

    /**
     * This class implements a default row model that incorporates
     * auto-sizing of the data rows. Its default height computation
     * follows the same rules as its superclass.
     *
     * To also auto-size the header row, use the constructor taking
     * a header autosize flag and pass 'true'.
     */
    public static class WithAutosizing extends DefaultGridRowModel {
        // Number of rows that have had their height computed
        // (stored in height array).
        private int autosizedCount = 0;
        /**
         * Guards against re-entry, since grid.autosizeRow may call back into getStoredRowHeight.
         */
        private boolean resizing = false;

        public WithAutosizing() {
            super(null, false, true);
        }

        public WithAutosizing(Grid grid) {
            super(grid, false, true);
        }

        public WithAutosizing(Grid grid, boolean headerAutosize) {
            super(grid, headerAutosize, true);
        }

        @Override
        public int getStoredRowHeight(int index) {
            int result = super.getStoredRowHeight(index);
            // Autosizes only unset rows; the header is autosized only when headerAutosize is set.
            if (!resizing && result < 0 && (index >= 0 || headerAutosize)) {
                try {
                    resizing = true;
                    // Ask grid to auto-size row
                    super.grid.autosizeRow(index);
                    // Try getting row height again
                    result = super.getStoredRowHeight(index);
                } finally {
                    resizing = false;
                }
                if (result < 0) {
                    // Somehow grid didn't set the height for that row, so do it here
                    result = measureRowHeight(index);
                    setRowHeight(index, result);
                }

                if (index >= autosizedCount) {
                    // Tracks the highest autosized row so invalidateCache clears just that range.
                    autosizedCount = index + 1;
                }
            }
            return result;

        }

        @Override
        public void invalidateCache() {
            super.invalidateCache();
            // Reset all rows that have been computed thus far to -1
            // (such that their height will be recalculated in the
            // next call to getStoredRowHeight()).
            for (int i = 0; i < autosizedCount; i++) {
                // rowHeights only grows, so indices below autosizedCount stay in bounds.
                rowHeights[i] = -1;
            }
            autosizedCount = 0;
        }

        public void invalidateRow(int index) {
            super.invalidateCache();
            // Index -1 clears the stored header height; other indices out of range are ignored.
            if (index == -1) {
                this.headerHeight = -1;
            } else if (index >= 0 && index < rowHeights.length) {
                rowHeights[index] = -1;
            }
        }
    }
}

/*
 * Builds a Swing window whose grid sorts ten colored strings into cells, with one row whose
 * criterion accepts every item and one column per color. The inner grid acts as its own data
 * model: groupItems fills a map keyed by Point(col, row) with lists of matching items, and
 * getCellValue reads those lists back. Dropping a serialized colored string onto a color column
 * recolors the equal item in the shared list and regroups, so the item moves to that column. A
 * focus listener for the whole application draws a black border around whichever editor panel
 * inside this grid holds focus.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.dbinterface.BlobInputStream;
import com.selsaza.psnext.dbinterface.BlobOutputStream;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.HelpInfo;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.event.AWTEventListener;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class AgileGridTest
{

    public JFrame frame;
    /**
     * Shared item list: the constructor passes it to the grid, and importTransferable recolors
     * entries in place and regroups this same list.
     */
    public ArrayList<ColoredString> coloredStrings = new ArrayList<ColoredString>();
    public Grid grid;

    public AgileGridTest()
    {
        coloredStrings.add(new ColoredString(Color.BLACK, "Hello"));
        coloredStrings.add(new ColoredString(Color.BLUE, "aaa"));
        coloredStrings.add(new ColoredString(Color.BLUE, "bbb"));
        coloredStrings.add(new ColoredString(Color.BLUE, "ccc"));
        coloredStrings.add(new ColoredString(Color.BLACK, "ddd"));
        coloredStrings.add(new ColoredString(Color.RED, "there"));
        coloredStrings.add(new ColoredString(Color.RED, "this"));
        coloredStrings.add(new ColoredString(Color.RED, "fox"));
        coloredStrings.add(new ColoredString(Color.BLACK, "dog"));
        coloredStrings.add(new ColoredString(Color.BLACK, "boy"));
        frame = new JFrame();
        // The grid groups the items inside its own constructor, so its cells are filled before the
        // frame is shown.
        grid = new CriteriaGrid(coloredStrings);
        frame.setLayout(new BorderLayout());
        JPanel p = new JPanel();
        frame.add(grid, BorderLayout.CENTER);
        frame.add(p, BorderLayout.SOUTH);
        frame.setSize(500, 500);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
    }

    /**
     * Grid that answers its own data-model queries from the cells map and handles focus borders
     * and colored-string drag and drop.
     */
    class CriteriaGrid extends Grid implements GridDataModel, AWTEventListener
    {

        /**
         * Keys are Points with x as column and y as row, and values are ArrayLists of items; a
         * cell that matches no item has no entry.
         */
        public HashMap cells = new HashMap();
        public ArrayList<Criteria> rowCriteria = new ArrayList<Criteria>();
        public ArrayList<Criteria> columnCriteria;
        /**
         * exportSelection casts this to ColoredString and serializes it; a failed cast or write
         * makes the export return false.
         */
        public Object dragValue;

        /**
         * @param coloredStrings
         */
        public CriteriaGrid(ArrayList coloredStrings)
        {
            super(null, null, null);
            // The only row criterion accepts everything, so the grid has one row and every item
            // reaches the column step.
            rowCriteria.add(new AllCriteria());

            columnCriteria = new ArrayList<Criteria>();
            columnCriteria.add(new ColorCriteria("Black", Color.BLACK));
            columnCriteria.add(new ColorCriteria("Blue", Color.BLUE));
            columnCriteria.add(new ColorCriteria("Green", Color.GREEN));
            columnCriteria.add(new ColorCriteria("Red", Color.RED));

            // The transfer handler offers only the colored-string flavor with a copy action, which
            // matches the copy-only drop target installed next.
            getCellPane().setTransferHandler(new FieldGrid.FieldGridTransferHandler(this, new FieldGrid.FlavorTransferType[]
            {
                new FieldGrid.FlavorTransferType(new ColoredStringDataFlavor(), DnDConstants.ACTION_COPY)
            }, false));
            getCellPane().setDropTarget(new MyDropTarget(this));
           
            // From here the grid queries this object, so getNumRows, getCellValue and the other
            // overrides below drive what it shows.
            setDataModel((GridDataModel)this);
            setRowModel(new DefaultGridRowModel.WithAutosizing(this));

            // Focus events from every component in the application arrive here; eventDispatched
            // keeps only those from inside this grid.
            Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.FOCUS_EVENT_MASK);

            groupItems(coloredStrings);
        }

        /**
         * Group all the items according to criteria
         * 
         * @param items
         */
        public void groupItems(ArrayList items)
        {
            // The map is rebuilt from scratch on each call, so a recolored item leaves its old
            // cell rather than appearing twice.
            cells.clear();
            for (int k=0; k<items.size(); k++)
            {
                Object obj = items.get(k);
                // An item is added to every cell whose row and column criteria both accept it:
                // blue "aaa" goes to Point(1,0), while the four black items share Point(0,0) in
                // list order and the Green column gets no entry.
                for (int row=0; row<rowCriteria.size(); row++)
                {
                    if (rowCriteria.get(row).accepts(obj))
                    {
                        for (int col=0; col<columnCriteria.size(); col++)
                        {
                            if (columnCriteria.get(col).accepts(obj))
                            {
                                Point p = new Point(col, row);
                                ArrayList list = (ArrayList)cells.get(p);
                                if (list == null)
                                {
                                    list = new ArrayList();
                                    cells.put(p, list);
                                }
                                list.add(obj);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public int getNumRows()
        {
            return rowCriteria.size();
        }

        @Override
        public int getNumColumns()
        {
            return columnCriteria.size();
        }

        @Override
        public Object getRowHeaderValue(int row)
        {
            // ColorCriteria returns its name here; AllCriteria does not override toString, so its
            // header shows the default Object text.
            return rowCriteria.get(row).toString();
        }

        @Override
        public Object getColumnHeaderValue(int col)
        {
            return columnCriteria.get(col).toString();
        }

        @Override
        public HelpInfo getColumnHeaderHelpInfo(int col)
        {
            return null;
        }

        @Override
        public Object getCellValue(int row, int col)
        {
            // Point compares by coordinates, so a newly built key finds the stored list; an empty
            // cell returns null.
            return cells.get(new Point(col, row));
        }

        @Override
        public boolean setCellValue(Object value, int row, int col)
        {
            // The value is not stored; cell contents change only when groupItems runs.
            return true;
        }

        @Override
        public boolean isCellEditable(int row, int col)
        {
            return true;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.selsaza.psnext.spreadsheet.GridDataModel#clear(int, int)
         */
        @Override
        public boolean clear(int row, int col)
        {
            return false;
        }

        @Override
        public GridCellEditor getCellEditor(int row, int col, Object value)
        {
            // A new editor wrapping the cell's list is built on every call; the renderer below is
            // built the same way.
            return new GridFormEditor((ArrayList)value);
        }

        @Override
        public GridCellRenderer getCellRenderer(int row, int col, Object value)
        {
            return new GridFormEditor((ArrayList)value);
        }

        @Override
        public void onModelChanged()
        {
        }

        @Override
        public boolean exportSelection(GridTransferData data)
        {
            try
            {
                ColoredString s = (ColoredString)dragValue;
                BlobOutputStream out = new BlobOutputStream(10);
                out.writeObject(s);
                data.addItem(new ColoredStringDataFlavor(), out.getBytes());
                return true;
            }
            catch (Exception ex)
            {
                return false;
            }
        }

        @Override
        public boolean importTransferable(Transferable data, Point p, boolean autoscroll, DataFlavor flavor)
        {
            boolean stateChanged = false;
            
            // Only colored strings are imported
            ColoredStringDataFlavor coloredStringFlavor = new ColoredStringDataFlavor();
            // Work is done only when the transfer carries the colored-string flavor; otherwise the
            // method returns false.
            if (acceptsFlavor(data, flavor, coloredStringFlavor))
            {
                // Any edit in progress is ended before the cells can be regrouped beneath it.
                stopEditing();

                ColoredString coloredString = null;
                try
                {
                    // Any read or cast failure leaves coloredString null, which skips the rest and
                    // returns false.
                    BlobInputStream in = new BlobInputStream(((byte[])data.getTransferData(coloredStringFlavor)));
                    coloredString = (ColoredString)in.readObject();
                    in.close();
                }
                catch (Exception ex)
                {
                }

                if (coloredString != null)
                {
                    // The drop point picks the cell when one is given, otherwise the current cell;
                    // negative indexes and Integer.MAX_VALUE are rejected as no cell.
                    int row = (p != null) ? getRowAt(p) : getCurrentRow();
                    if (row >= 0 && row != Integer.MAX_VALUE)
                    {
                        int col = (p != null) ? getColumnAt(p) : getCurrentColumn();
                        if (col >= 0 && col != Integer.MAX_VALUE)
                        {
                            // Only color columns change anything; the drop row is checked but does
                            // not affect the result.
                            Criteria cri = columnCriteria.get(col);
                            if (cri instanceof ColorCriteria)
                            {
                                // Update item's color with criteria color
                                int k = coloredStrings.indexOf(coloredString);
                                if (k >= 0)
                                {
                                    coloredStrings.get(k).setColor(((ColorCriteria)cri).getColor());
                                    groupItems(coloredStrings);

                                    stateChanged = true;
                                    // Repaints so the regrouped lists are shown.
                                    repaint();
                                }
                            }
                        }
                    }
                }
            }

            return stateChanged;
        }

        @Override
        public void eventDispatched(AWTEvent event)
        {
            if (event instanceof FocusEvent)
            {
                FocusEvent fe = (FocusEvent)event;
                // Focus changes outside this grid are ignored, and so are those with no enclosing
                // editor border panel.
                if (isAncestorOf(fe.getComponent()))
                {
                    GridFormEditor.BorderPanel panel = (GridFormEditor.BorderPanel)SwingUtilities.getAncestorOfClass(GridFormEditor.BorderPanel.class, fe.getComponent());
                    if (panel != null)
                    {
                        // Both borders are two pixels wide, so the panel keeps the same insets and
                        // its contents do not shift when focus moves.
                        if (fe.getID() == FocusEvent.FOCUS_LOST)
                            panel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
                        else
                            panel.setBorder(BorderFactory.createLineBorder(Color.BLACK, 2));
                    }
                }
            }
        }

        /**
         * 	Drop target for this grid.
         */
        class MyDropTarget extends GridDropTarget
        {
            /**
             * Construct a extended grid drop target.
             *
             * @param grid the grid to add a drop target to
             */
            public MyDropTarget(Grid grid)
             {
                super(grid);
            }

            /**
             * Returns the actions supported by this drop target.
             *
             * @return the actions supported by this drop target.
             */
            @Override
            public int getAcceptedActions()
            {
                // Copy is the only accepted action and also the default below, matching the copy
                // action given to the transfer handler.
                return DnDConstants.ACTION_COPY;
            }

            /**
             * Return the default drop action.
             *
             * @return the default drop action
             */
            @Override
            public int getDefaultAction()
            {
                return DnDConstants.ACTION_COPY;
            }

            /**
             * Return the actual drop operation allowed on this drop.
             *
             * Copy is our only possible drop
             *
             * @param pdstCtx destination drop location
             * @param cursor  the User Action
             *
             * @return the drop action selected (only if it has been accepted by the destination)
             */
            @Override
            public int computeDropAction(int cursor, Point pdstCtx)
            {
                if (getDragMode() == DnDConstants.ACTION_COPY)
                {
                    return 2;
                }

                return 0;
            }
        }

    }

}

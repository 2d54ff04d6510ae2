/*
 * Presents a report's table layout as an outline of blocks, lines and cells, alongside tabs for
 * format, frozen rows and columns, memory cache, specific data providers and, for locked
 * components, extras. The constructor builds editedReport from the passed report and builds the UI
 * over its root block. OutlineGrid shows that block's nodes through DataModel, and the toolbar
 * handlers insert, delete, copy, paste and edit nodes, each change recorded as a named step on the
 * report component's undo manager. UNDO_MARK is placed when the dialog starts and placed again
 * after each successful apply. Cancel undoes back to it, while OK applies, prunes disabled
 * providers and removes it. Each selection change runs updateButtons, which enables actions
 * according to the shape of the selection.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.setup.LocalizableProvider;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridButtonEditor;
import com.selsaza.psnext.spreadsheet.GridButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellLabelRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.OutlineAdjustmentEvent;
import com.selsaza.psnext.spreadsheet.OutlineAdjustmentListener;
import com.selsaza.psnext.spreadsheet.OutlineNodeEditor;
import com.selsaza.psnext.spreadsheet.OutlineNodeIconProvider;
import com.selsaza.psnext.spreadsheet.OutlineNodeRenderer;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MutableOutlineNode;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.Verify;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreeNode;

/**
 * Form values and providers are gathered into editedReport and copied into originalReport by
 * apply, while the outline handlers work on the tree returned by editedReport.getRootBlock().
 */
public class ReportEditTableDlg extends ExtJDialog
{
	/**
	 * The internationalization bundle for this class
	 */
    public static final ResourceBundle bundle = ExtResourceBundle.forBaseName( "reports.ReportEditTableDlg" );

    /**
     * Set true by a successful apply, and by onCancel when a cell was inserted during the dialog.
     */
    public boolean changed = false;

    /**
     * Result of the last apply: true when a frozen row or column value is not a non-negative
     * integer, when an enabled provider reports a requirement error, or when the extras panel
     * rejects its changes. onOk closes the dialog only when it is false.
     */
    public boolean hasErrors = false;

    private Sandbox sandbox = null;

    private ReportComponent reportComponent = null;

    /**
     * Working copy built from originalReport in the constructor; form values are written here
     * first and copied back by apply.
     */
    private Report editedReport;

    /**
     * The report passed in; apply records its undo state and then copies editedReport into it.
     */
    private Report originalReport;

    /**
     * References to the nodes selected at the last copy, in selection order. Nothing is duplicated
     * until pasteNode runs, so a paste reflects the nodes as they are at paste time. Null until
     * the first copy made with a selection.
     */
    private Object[] copiedNodes = null;

    private ExtJToolBar toolBar = new ExtJToolBar();

    private ExtJTabbedPane tabbedPane = new ExtJTabbedPane();
    private JPanel formatTab = new JPanel();
    private JPanel layoutTab = new JPanel();
    private JPanel buttonPanel = new JPanel();
    private JPanel dimensionsPanel = new JPanel();
    private JPanel specificDataPanel = new JPanel();
    private JScrollPane specificDataScroll = new JScrollPane();
    /**
     * Created only when the report component is locked; it then holds the ExtendPanel and becomes
     * the Extras tab.
     */
    private JPanel extrasPanel = null;

    private ExtJButton editButton = new ExtJButton();
    private ExtJButton editFormatButton = new ExtJButton();
    private ExtJButton deleteButton = new ExtJButton();
    private ExtJButton insertLoopButton = new ExtJButton();
    private ExtJButton insertCellButton = new ExtJButton();
    private ExtJButton insertLineButton = new ExtJButton();
    private ExtJButton copyButton = new ExtJButton();
    private ExtJButton pasteButton = new ExtJButton();
    private ExtJButton expandButton = new ExtJButton();
    private ExtJButton collapseButton = new ExtJButton();
    private ExtJButton insertReportButton = new ExtJButton();
    private ExtJButton cancelButton = new ExtJButton();
    private ExtJButton okButton = new ExtJButton();
    private ExtJButton applyButton = new ExtJButton();
    private ExtJButton helpButton = new ExtJButton();
    private ExtGridBagLayout layoutTabLayout = new ExtGridBagLayout();
    private ExtGridBagLayout formatTabLayout = new ExtGridBagLayout();
    private ExtGridBagLayout dimensionsLayout = new ExtGridBagLayout();
    private ExtJLabel frozenColumnLabel = new ExtJLabel();
    private ExtJLabel frozenRowLabel = new ExtJLabel();
    private ExtJTextField rowsField = new ExtJTextField();
    private ExtJTextField colsField = new ExtJTextField();
    private ExtJCheckBox useMemoryCacheCheckBox = new ExtJCheckBox();
    private FormatInfoPanel formatInfoPanel = new FormatInfoPanel( 5 );
    public GridLayout buttonGridLayout = new GridLayout();
    public ExtGridBagLayout contentLayout = new ExtGridBagLayout();
    /**
     * Created in buildUi from the block passed to initialize; most handlers read its selected rows
     * and turn them into nodes with nodeAt.
     */
    public Grid outlineGrid;

    /**
     * Width of the outline column last set through setColumnWidth, held in a static so it carries
     * over to the next dialog. -1 means nothing has been saved yet, which makes a new grid freeze
     * four columns instead of three and keep the default width.
     */
    public static int savedColumnWidth = -1;

    /**
     * Grid model over a Block: one row per node that the block reports through getNodeCount and
     * getNodeAt, with column 0 holding the node itself and column 1 the text of text block
     * elements.
     */
    class DataModel implements GridDataModel
    {
        public Block block;

        public DataModel( Block block )
        {
            this.block = block;
        }

        @Override
        public int getNumRows()
        {
            // The row count is read live from the block, so the grid must be refreshed with
            // updateRows after each change to the tree, as the handlers below do.
            return block.getNodeCount();
        }

        @Override
        public boolean isCellEditable( int row, int col )
        {
            // Every cell reports itself editable, but the node column's editor has in-place text
            // editing disabled in OutlineGrid.
            return true;
        }

        @Override
        public boolean clear( int row, int col )
        {
            // Clearing is refused for every cell, so clear requests leave nodes and texts
            // untouched.
            return false;
        }

        @Override
        public int getNumColumns()
        {
            // Only two model columns exist; grid columns 2 to 4 are button columns supplied by
            // OutlineGrid's editors and renderers.
            return 2;
        }

        @Override
        public Object getRowHeaderValue( int row )
        {
            return "";
        }

        @Override
        public Object getColumnHeaderValue( int col )
        {
            // Out-of-range indexes, including the row header's -1, give an empty header instead of
            // an array index error.
            if( col >= 0 && col < getNumColumns() )
            {
                return getColumnHeaders()[ col ].text;
            }
            return "";
        }

        @Override
        public HelpInfo getColumnHeaderHelpInfo( int col )
        {
            if( col >= 0 && col < getNumColumns() )
            {
                return new HelpInfo( getColumnHeaders()[ col ] );
            }
            return null;
        }

        @Override
        public Object getCellValue( int row, int col )
        {
			// Row r maps to block.getNodeAt(r); the node returned for column 0 is what
			// getCellRenderer and getCellEditor hand to the outline renderer and editor.
			OutlineNode node = block.getNodeAt( row );

			if( col == 0 )
			{
				return node;
			}

			// Any column other than 0 shows the element text for text block elements and an empty
			// string for other nodes.
			if( node instanceof Report.TextBlockElement )
			{
				return ((Report.TextBlockElement) node).getText();
			}

			return "";
        }

        @Override
        public boolean setCellValue( Object value, int row, int col )
        {
			if( col == 1 )
			{
				OutlineNode node = block.getNodeAt( row );
				// Only column 1 of a text block element is written, and the value must be non-null
				// because its toString becomes the new text; a false return rejects the edit.
				if( node instanceof Report.TextBlockElement )
				{
					((Report.TextBlockElement) node).setText( value.toString() );
					return true;
				}
			}

			return false;
        }
    }

    /**
	 * A grid for showing nodes as in a tree.
	 */
    class OutlineGrid extends PopupMenuGrid implements
			OutlineAdjustmentListener,
			OutlineNodeIconProvider,
			GridColumnModel,
			MouseListener,
			GridSelectionListener
    {
		/**
		 * Button editors for the edit, font color and delete columns.
		 */
        private GridButtonEditor editButtonEditor;
        /**
         * Editors for columns 3 and 4, paired with the renderers below; getCellEditor returns the
         * same instance for every row.
         */
        private GridButtonEditor fontColorEditor;
        private GridButtonEditor deleteEditor;

        /**
         * Button renderers for the edit, font color and delete columns.
         */
        private GridButtonRenderer editButtonRenderer;
        private GridButtonRenderer fontColorRenderer;
        private GridButtonRenderer deleteRenderer;


        /**
		 * An outline editor to edit nodes (in place).
		 */
        public OutlineNodeEditor nodeEditor;

        /**
		 * An outline renderer to show nodes.
		 */
        public OutlineNodeRenderer nodeRenderer;

        /**
		 * The icons shown for the node types.
		 */
        private Icon blockIcon = null;
        private Icon lineIcon = null;
        private Icon cellIcon = null;

        private Icon plusIcon;
        private Icon minusIcon;

		/**
		 * Builds the grid over a DataModel of the given block and registers this object as its
		 * column model, icon provider, adjustment listener and selection listener. Column widths,
		 * node icons, expand and collapse clicks and toolbar updates are therefore all handled by
		 * this class and the enclosing dialog.
		 */
		public OutlineGrid(Block block)
		{
			super(new DataModel(block), null, null, false, true);
			// Registering this object as the column model makes getColumnWidth, isColumnVisible
			// and the width setters below govern the grid layout.
			setColumnModel (this);

			nodeRenderer = new OutlineNodeRenderer(new GridCellLabelRenderer());
			nodeRenderer.getNodePanel().setIconProvider(this);

			setColumnVisible (1, true, true);

			nodeEditor = new OutlineNodeEditor(new GridCellTextEditor());
			nodeEditor.addAdjustmentListener(this);
			// In-place text editing of the node column is turned off; the node editor still
			// reports expand and collapse clicks through adjustmentChanged, and double-clicks open
			// a dialog through mouseReleased.
			nodeEditor.setEditingDisabled(true);
			nodeEditor.getNodePanel().setIconProvider(this);


			blockIcon = ImageUtil.loadIcon("block.png");
			lineIcon = ImageUtil.loadIcon("line.png");
			cellIcon = ImageUtil.loadIcon("cell.png");
			plusIcon = ImageUtil.loadIcon("plussignwhite.gif");
			minusIcon = ImageUtil.loadIcon("minussignwhite.gif");

			// edit button
			editButtonRenderer = new GridButtonRenderer(ImageUtil.loadIcon("edit.png"));
			editButtonEditor = new GridButtonEditor(ImageUtil.loadIcon("edit.png"));
			editButtonRenderer.getButton().setMargin(new Insets (2, 0, 2, 0));
			editButtonRenderer.getButton().setSize(20, 20);

			// font color button
			fontColorRenderer = new GridButtonRenderer(ImageUtil.loadIcon("font_color.png"));
			fontColorEditor = new GridButtonEditor(ImageUtil.loadIcon("font_color.png"));

			// delete button
			deleteRenderer = new GridButtonRenderer(ImageUtil.loadIcon("delete.png"));
			deleteEditor = new GridButtonEditor(ImageUtil.loadIcon("delete.png"));

			// A width saved by an earlier dialog is restored on column 0 and three columns are
			// frozen; with nothing saved, four columns are frozen.
			if (savedColumnWidth != -1)
			{
				setFrozenCount(3);
				setColumnWidth(0, savedColumnWidth);
			}
			else
			{
				setFrozenCount(4);
			}

			// Each selection change reaches onSelectionChanged, which recomputes the toolbar
			// state.
			addSelectionListener(this);
		}

		/**
		 * @see GridSelectionListener#onSelectionChanged(GridSelectionEvent)
		 */
		@Override
		public void onSelectionChanged(GridSelectionEvent e)
		{
			updateButtons();
		}


		@Override
		public void mouseReleased(MouseEvent me)
		{
			super.mouseReleased(me);

			// Only an unconsumed multi-click on the cell pane is handled; single clicks and clicks
			// already consumed by the superclass fall through.
			if( me.isConsumed() || me.getClickCount() <= 1 || !(me.getSource() instanceof Grid.CellPane) )
			{
				return;
			}

			int row = getRowAt(me.getPoint());
			// Negative row indexes and rows past getLastRow, such as clicks below the last row,
			// are ignored.
			if( row < 0 || row > getLastRow() )
			{
				return;
			}

			int col = getColumnAt(me.getPoint());
			// Only the node column opens an editor; double-clicks on the comment or button columns
			// do nothing here.
			if( col != 0 )
			{
				return;
			}

			// The event is consumed before onEdit is queued with invokeLater, so it runs only
			// after the current event has finished dispatching; onEdit(null) then edits the first
			// selected node.
			me.consume();
			// Don't execute right away, wait for regular Listeners to finish firing
			SwingUtilities.invokeLater(
				new Runnable()
				{
					public void run()
					{
						onEdit(null);
					}
				});
		}

		/**
		 * Get the cell editor for the specified cell.
		 * @param row the row to consider
		 * @param col the column to consider. Column 0 uses the node editor,
		 * columns 2 to 4 use button editors.
		 * @param value the value that needs to be edited in that cell. This is an {@link OutlineNode OutlineNodes}
		 * that represents the node for that row.
		 * @return the editor for that cell.
		 */
		@Override
		public GridCellEditor getCellEditor(int row, int col, Object value)
		{
			switch( col )
			{
				case 0:
				{
					// One node editor serves every row, so the row's node is loaded into it before
					// it is returned.
					nodeEditor.setNodeValue(value);
					return nodeEditor;
				}

				case 2:
				{
					return editButtonEditor;
				}

				case 3:
				{
					return fontColorEditor;
				}

				case 4:
				{
					return deleteEditor;
				}

				default:
				{
					return super.getCellEditor(row, col, value);
				}
			}
		}

		/**
		 * Get the renderer for the specified cell.
		 * @param row the row to consider
		 * @param col the column to consider. Column 0 uses the node renderer,
		 * columns 2 to 4 use button renderers.
		 * @param value the value that needs to be rendered in that
		 * cell. This is an OutlineNodes that represents the node
		 * for that row.
		 * @return the renderer for that cell.
		 */
		@Override
		public GridCellRenderer getCellRenderer(int row, int col, Object value)
		{
			switch( col )
			{
				case 0:
				{
					// The shared renderer is pointed at this row's node on each call, so a
					// returned renderer reflects only the most recent call.
					nodeRenderer.getNodePanel().setNode(value);
					return nodeRenderer;
				}

				case 2:
				{
					return editButtonRenderer;
				}

				case 3:
				{
					return fontColorRenderer;
				}

				case 4:
				{
					return deleteRenderer;
				}

				default:
				{
					return super.getCellRenderer(row, col, value);
				}
			}
		}

		/**
		 * Widths of the two model columns, indexed by column; the button columns get a fixed 20
		 * from getColumnWidth.
		 */
		public int[] columnWidths =
		{
			100,
			100
		};

        @Override
        public boolean isColumnResizable(int col)
        {
            // Only the node and comment columns can be resized; the button columns stay 20 wide.
            return (col == 0 || col == 1);
        }

        @Override
        public void setColumnWidth(int col, int width)
        {
            // Widths for columns other than 0 and 1 are dropped. Column 0's width is also stored
            // in the static savedColumnWidth; for example, setting column 0 to 180 makes later
            // grids freeze 3 columns and open that column at 180.
            if (col == 0 || col == 1)
            {
               columnWidths[col] = width;
            }

            if (col == 0)
            {
               savedColumnWidth = width;
            }
        }

        @Override
        public int getColumnWidth(int col)
        {
		    // -1 is the row header column
		    if (col == -1)
		    {
			    // The row header column gets zero width, so no row numbers show.
			    return 0;
		    }
            else if (col == 0 || col == 1)
            {
               return columnWidths[col];
            }
            // Every other column, which covers the three button columns, is 20 wide.
            return 20;
        }

        @Override
        public boolean isResizable()
        {
            // The grid as a whole is reported as not resizable; per-column resizing is decided by
            // isColumnResizable.
            return false;
        }

        /** Which of the two data columns show; the row header (-1) never does. */
        public boolean[] columnVisible = { true, true };

        @Override
        public boolean isColumnVisible(int col)
        {
            // Negative columns are hidden, and columns past the two tracked flags are always
            // visible. For example, col 3 gives 3 >= 2 and is therefore visible, while col 1 uses
            // columnVisible[1].
            return col >= 0 && (col >= columnVisible.length || columnVisible[col]);
        }

        /** Shows or hides a data column, laying the grid out again when relayout is set. */
        public void setColumnVisible(int col, boolean visible, boolean relayout)
        {
            // Indexes outside the tracked data columns are ignored, but a refresh still happens
            // when relayout is true.
            if (col >= 0 && col < columnVisible.length)
            {
                columnVisible[col] = visible;
            }
            if (relayout)
            {
                refresh();
            }
        }

        /** The column model's width setter (as the other outline grids use it). */
        @Override
        public void moveColumn(int col, int width)
        {
            // Forwards to setColumnWidth, so a change to column 0 made here also updates
            // savedColumnWidth.
            setColumnWidth(col, width);
        }

		/**
		 * Handle an adjustment (collapse, expand) requested from the
		 * user clicking on the collapse/expand icon.
		 * @param e the adjustment event.
		 */
		@Override
		public void adjustmentChanged(OutlineAdjustmentEvent e)
		{
			// Events whose source cannot change its expansion are ignored.
			if( ! (e.getSource() instanceof MutableOutlineNode) )
			{
				return;
			}

			MutableOutlineNode node = (MutableOutlineNode)e.getSource();
			// Toggles the node's own expanded flag, then refreshes with updateRows(-1, -1, -1,
			// -1), the same call the dialog's handlers use after changing the tree.
			node.setExpanded(!node.isExpanded());
			updateRows(-1, -1, -1, -1);
		}

        /**
		 * Tell whether icons are rendered with the nodes.
		 * @return always true.
		 */
		@Override
		public boolean hasIcons()
		{
			return true;
		}

		/**
		 * Return the plus icon for a node that has a parent.
		 * @param node the node to consider
		 * @return the plus icon or null if the node has no parent.
		 */
		@Override
		public Icon getIcon4(Object node)
		{
			// The root has no parent node and gets null; every other node gets the plus icon.
			if (((OutlineNode) node).getParentNode() != null)
			{
				return plusIcon;
			}

			return null;
		}

		/**
		 * Return the collapsed icon for the specified node.
		 * @param node the node to consider
		 * @return the minus icon or null if the node has no parent.
		 */
		@Override
		public Icon getCollapsedIcon(Object node)
		{
			// Mirrors getIcon4: the root gets null and any child node gets the minus icon.
			if (((OutlineNode) node).getParentNode() != null)
			{
				return minusIcon;
			}

			return null;
		}

		/**
		 * Return the icon matching the type of the specified node.
		 * @param node the node to consider
		 * @return the icon for the node type or null if the node is null.
		 */
		@Override
		public Icon getExpandedIcon(Object node)
		{
			// The checks run in order, so a Line or Cell gets its fixed icon even if it also
			// implements IconProvider, while a Block that implements IconProvider shows its own
			// icon instead of blockIcon.
			if (node != null)
			{
				if (node instanceof Line)
				{
					return lineIcon;
				}
				else if (node instanceof Cell)
				{
					return cellIcon;
				}
				else if (node instanceof IconProvider)
				{
					return ((IconProvider) node).getIcon();
				}
				else if (node instanceof Block)
				{
					return blockIcon;
				}

				// any other node type is shown with the line icon
				else
					return lineIcon;
			}
			else
				return null;

		}

    }

	/**
	 * Compute the index of the row represented by the specified node.
	 * @param node the node to look up
	 */
    public int getRowIndex(OutlineNode node)
    {
    	// Position of a node in the root block's node sequence, which is how the grid numbers its
    	// rows; used after inserts to select the new node.
    	Block tree = editedReport.getRootBlock();
        return tree.indexOfNode(node);
    }

	/**
	   This return the node shown at the specified row
	   @param index is the row index of the grid
	 */
    private OutlineNode nodeAt( int index )
    {
    	// Inverse of getRowIndex: maps a grid row to the root block's node at that index, which is
    	// how every handler turns selected rows into nodes.
    	return editedReport.getRootBlock().getNodeAt( index );
    }

	/**
	 * Initialize the dialog with the blocks of the specified report <code>originalReport</code>.
	 * <p>The dialog makes a copy of the blocks into <code>editedReport</code> and allow the end
	 * user to edit them.
	 * @param originalReport the report being edited in the dialog.
	 */
    public ReportEditTableDlg( Frame frame, Sandbox sandbox, Report originalReport, ReportComponent reportComponent )
    {
        // Sets up the working copy and builds the UI over its root block, then loads the format,
        // frozen counts and cache flag into the Format tab controls. reportComponent must be
        // non-null because its generated flag is reset here.
        super( frame );
        this.sandbox = sandbox;
        this.originalReport = originalReport;
        editedReport = new Report( originalReport );
        editedReport.dataFieldInfo = this.originalReport.dataFieldInfo; // make the datafieldinfo the same, rather than a copy

        this.reportComponent = reportComponent;
        // Cleared at the start so onCancel can tell whether insertCellAt inserted a cell during
        // this dialog.
        reportComponent.generated = false;
        // The copy is given the original's root block, and initialize then builds the outline from
        // that block.
        editedReport.setBlock( this.originalReport.getRootBlock() );
        initialize( editedReport.getRootBlock() );
        formatInfoPanel.loadFormat( editedReport.formatInfo, null );
        rowsField.setText( Integer.toString( editedReport.frozenRows ) );
        colsField.setText( Integer.toString( editedReport.frozenColumns ) );
        // The checkbox is ticked for any positive cacheSize, while apply writes back 2000 when it
        // is ticked and 0 otherwise. A previous size of 500, for example, becomes 2000 after an
        // apply with the box left ticked.
        useMemoryCacheCheckBox.setSelected( editedReport.cacheSize > 0 );
    }

	/**
	 * Initialize the components on the dialog and the grid model.
	 * @param block the root node of the original table.
	 */
    public void initialize( Block block )
    {
        // Builds the UI, binds the Delete key, sizes the dialog, selects the first row and places
        // UNDO_MARK. Any exception along the way is reported through ErrorProcessing instead of
        // propagating, which leaves the dialog partly built.
        try
        {
        	buildUi( block );
        	// A second delete action, separate from the toolbar's, backs only the keyboard binding
        	// below; both call onDelete.
        	Action deleteAction = new ExtAction(bundle,"Delete",null) { public void actionPerformed(ActionEvent e) { onDelete(e); } };

            // WHEN_IN_FOCUSED_WINDOW lets Delete work wherever focus is inside the dialog, and the
            // action's name links the input map entry to the action map entry.
            InputMap inputMap = getRootPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW );
            ActionMap actionMap = getRootPane().getActionMap();

            inputMap.put( KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
            		     deleteAction.getValue(Action.NAME) );
            actionMap.put( deleteAction.getValue(Action.NAME), deleteAction );

            setSize( 550, 600 );
            setHelpTopic();
            tabbedPane.setSelectedIndex( 0 );
            // Row 0 is selected and made the active cell, and focus is requested on the cell pane,
            // so the dialog opens with a selection and keys go to the grid.
            outlineGrid.setSelectedRows( new int[]
            { 0 } );
            outlineGrid.setActiveCell( 0, 0 );

            outlineGrid.getCellPane().requestFocusInWindow();

            // add marker for the undo manager
            reportComponent.getReport().getUndoManager().addMarkUndo( UNDO_MARK );
        }
        catch( Exception exception )
        {
            ErrorProcessing.process( exception, "Initialization of ReportEditTableDlg failed" );
        }

    }

	/**
	 * Builds the dialog without a report.
	 */
    public ReportEditTableDlg()
    {
        // Builds the dialog around a null block, with no report, sandbox or component set.
        initialize( (Block) null );
    }

	/**
	 * Build the dialog user interface objects.
	 * @param block the root node of the report outline.
	 */
    private void buildUi( Block block ) throws Exception
    {
        // Creates the toolbar actions, the button row, and the Layout, Format and Specific data
        // tabs, plus Extras for a locked component. outlineGrid is created here, so nothing may
        // use it before this method has run.
        setTitleFromBundle( bundle, "Title" ); //  $NON-NLS-1$
        setName( "dlgReportEditTextBlock" );
        rowsField.setName( "tfRows" );
        colsField.setName( "tfCols" );
        layoutTab.setLayout( layoutTabLayout );

        tabbedPane.addChangeListener(new ChangeListener()
        {
            public void stateChanged( ChangeEvent e )
            {
                onTabChanged( e );
            }
        });

        editButton.setMargin(new Insets (4, 0, 4, 0));
		// Each toolbar button gets an ExtAction with a bundle label and a menu icon that forwards
		// to its handler; the action key and component name are set for each action.
		ExtAction editAction = new ExtAction(bundle, "", "editButton_Text",
				ImageUtil.loadMenuIcon("edit.png"))
		{
			public void actionPerformed(ActionEvent e)
			{
				onEdit(e);
			}
		};
		editAction.setActionKey("Edit");
		editAction.setComponentName("tbactionEditTextBlockEdit");
		editButton.installAction(editAction);
		toolBar.add(editButton);

		editFormatButton.setMargin(new Insets (4, 0, 4, 0));
		ExtAction editFormatAction = new ExtAction(bundle, "", "Edit_Format_",
				ImageUtil.loadMenuIcon("reportformatedit.png"))
		{
			public void actionPerformed(ActionEvent e)
			{
				onEditFormat(e);
			}
		};
		editFormatAction.setActionKey("EditFormat");
		editFormatAction.setComponentName("tbactionEditTextBlockEditFormat");
		editFormatButton.installAction(editFormatAction);
		toolBar.add(editFormatButton);

		deleteButton.setMargin(new Insets (4, 0, 4, 0));
		ExtAction deleteAction = new ExtAction(bundle, "", "deleteButton_Text",
				ImageUtil.loadMenuIcon("delete.png"))
		{
			public void actionPerformed(ActionEvent e)
			{
				onDelete(e);
			}
		};
		deleteAction.setActionKey("Delete");
		deleteAction.setComponentName("tbactionEditTextBlockDelete");
		deleteButton.installAction(deleteAction);
		toolBar.add(deleteButton);

		toolBar.addSeparator();

		insertLoopButton.setMargin(new Insets (4, 0, 4, 0));
		ExtAction insertLoopAction = new ExtAction(bundle, "", "insertLoopButton_Text",
				ImageUtil.loadMenuIcon("insertblock.png"))
		{
			public void actionPerformed(ActionEvent e)
			{
				onInsertLoop(e);
			}
		};
		insertLoopAction.setActionKey("InsertLoop");
		insertLoopAction.setComponentName("tbactionEditTextBlockInsertLoop");
		insertLoopButton.installAction(insertLoopAction);
		toolBar.add(insertLoopButton);

		insertLineButton.setMargin(new Insets (4, 0, 4, 0));
		ExtAction insertLineAction = new ExtAction(bundle, "", "insertLineButton_Text",
				ImageUtil.loadMenuIcon("insertline.png"))
		{
			public void actionPerformed(ActionEvent e)
			{
				onInsertLine(e);
			}
		};
		insertLineAction.setActionKey("InsertLine");
		insertLineAction.setComponentName("tbactionEditTextBlockInsertLine");
		insertLineButton.installAction(insertLineAction);
		toolBar.add(insertLineButton);

		insertCellButton.setMargin(new Insets (4, 0, 4, 0));
		ExtAction insertCellAction = new ExtAction(bundle, "", "Add_Cell_",
				ImageUtil.loadMenuIcon("insertcell.png"))
		{
			public void actionPerformed(ActionEvent e)
			{
				onInsertCell(e);
			}
		};
		insertCellAction.setActionKey("InsertCell");
		insertCellAction.setComponentName("tbactionEditTextBlockInsertCell");
		insertCellButton.installAction(insertCellAction);
		toolBar.add(insertCellButton);

		// The multi-form cell button is a local variable, not a field, so updateButtons never
		// enables or disables it.
		ExtJButton insertMultiFormCellButton = new ExtJButton();
		insertMultiFormCellButton.setMargin(new Insets (4, 0, 4, 0));
		ExtAction insertMultiFormCellAction = new ExtAction(bundle, "", "Add_MFC_",
				ImageUtil.loadMenuIcon("insertmfc.png"))
		{
			public void actionPerformed(ActionEvent e)
			{
				onInsertMultiFormCell(e);
			}
		};
		insertMultiFormCellAction.setActionKey("InsertMFC");
		insertMultiFormCellAction.setComponentName("tbactionEditTextBlockInsertMFC");
		insertMultiFormCellButton.installAction(insertMultiFormCellAction);
		toolBar.add(insertMultiFormCellButton);

		insertReportButton.setMargin(new Insets (4, 0, 4, 0));
		ExtAction insertReportAction = new ExtAction(bundle, "", "insertReportButton_Text",
				ImageUtil.loadMenuIcon("insertreport.png"))
		{
			public void actionPerformed(ActionEvent e)
			{
				onInsertReport(e);
			}
		};
		insertReportAction.setActionKey("InsertReport");
		insertReportAction.setComponentName("tbactionEditTextBlockInsertReport");
		insertReportButton.installAction(insertReportAction);
		toolBar.add(insertReportButton);

		toolBar.addSeparator();

		copyButton.setMargin(new Insets (4, 0, 4, 0));
		ExtAction copyAction = new ExtAction(bundle, "", "copyButton_Text",
				ImageUtil.loadMenuIcon("copy.png"))
		{
			public void actionPerformed(ActionEvent e)
			{
				onCopy(e);
			}
		};

		copyAction.setActionKey("Copy");
		copyAction.setComponentName("tbactionEditTextBlockCopy");
		copyButton.installAction(copyAction);
		toolBar.add(copyButton);

		pasteButton.setMargin(new Insets (4, 0, 4, 0));
		ExtAction pasteAction = new ExtAction(bundle, "", "pasteButton_Text",
				ImageUtil.loadMenuIcon("paste.png"))
		{
			public void actionPerformed(ActionEvent e)
			{
				onPaste(e);
			}
		};
		pasteAction.setActionKey("Paste");
		pasteAction.setComponentName("tbactionEditTextBlockPaste");
		pasteButton.installAction(pasteAction);
		toolBar.add(pasteButton);

		toolBar.addSeparator();

		expandButton.setMargin(new Insets (4, 0, 4, 0));
		ExtAction expandAction = new ExtAction(bundle, "", "Expand",
				ImageUtil.loadMenuIcon("expall.png"))
		{
			public void actionPerformed(ActionEvent e)
			{
				onExpandAll(e);
			}
		};

		expandAction.setActionKey("Expand");
		expandAction.setComponentName("tbactionEditTextBlockExpandAll");
		expandButton.installAction(expandAction);
		toolBar.add(expandButton);

		collapseButton.setMargin(new Insets (4, 0, 4, 0));
		ExtAction collapseAction = new ExtAction(bundle, "", "Collapse",
				ImageUtil.loadMenuIcon("colall.png"))
		{
			public void actionPerformed(ActionEvent e)
			{
				onCollapseAll(e);
			}
		};

		collapseAction.setActionKey("Collapse");
		collapseAction.setComponentName("tbactionEditTextBlockCollapseAll");
		collapseButton.installAction(collapseAction);
		toolBar.add(collapseButton);

        // OK, Cancel and Help are always added, and Apply only when a report component exists;
        // apply refreshes the component only when the Apply button is the event source.
        getContentPane().setLayout(contentLayout);
        cancelButton.setBundleText( bundle, "cancelButton_Text" );
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                onCancel( e );
            }
        });
        okButton.setBundleText( bundle, "okButton_Text" );
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                onOk( e );
            }
        });
        applyButton.setBundleText( bundle, "applyButton_Text" );
        applyButton.setName( "bApply" );
        applyButton.addActionListener(new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                apply( e );
            }
        });
        helpButton.setBundleText( bundle, "helpButton_Text" );
        helpButton.addActionListener(new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                onHelp( e );
            }
        });
        buttonPanel.setLayout( buttonGridLayout );
        buttonGridLayout.setHgap( 12 );
        // OK is the root pane's default button, so Enter in the dialog triggers onOk.
        getRootPane().setDefaultButton( okButton );
        useMemoryCacheCheckBox.setTextFromBundle( bundle, "Use_memory_cache_for_faster" ); //  $NON-NLS-1$
        formatTab.setLayout( formatTabLayout );
        frozenRowLabel.setLabelFromBundle( bundle, "frozenRowLabel_Text" );
        rowsField.setName( "tfRows" );
        frozenRowLabel.setLabelFor( rowsField );
        dimensionsPanel.setLayout( dimensionsLayout );
        frozenColumnLabel.setLabelFromBundle( bundle, "frozenColumnLabel_Text" );
        colsField.setName( "tfCols" );
        frozenColumnLabel.setLabelFor( colsField );

        // Both frozen-count fields are fixed at 50 pixels wide and keep the height of their
        // preferred size.
        Dimension dim = colsField.getPreferredSize();
        int height = dim.height;
        colsField.setMinimumSize( new Dimension( 50, height ) );
        colsField.setPreferredSize( new Dimension( 50, height ) );

        dim = rowsField.getPreferredSize();
        height = dim.height;
        rowsField.setMinimumSize( new Dimension( 50, height ) );
        rowsField.setPreferredSize( new Dimension( 50, height ) );

        getContentPane().add( tabbedPane, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        specificDataPanel.setLayout( new ExtGridBagLayout() );
        specificDataPanel.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createEtchedBorder(
                Color.white, new Color( 165, 163, 151 ) ), BorderFactory.createEmptyBorder( 6, 6, 6, 6 ) ) );
        specificDataPanel.add( new ExtJLabel( bundle, "The_following_data_will_be" ), new GridBagConstraints( 0, 0, 3, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 7, 0, 0 ), 0, 0 ) ); // $NON-NLS-1$
        specificDataPanel.add( new ExtJLabel( bundle, "The_first_instance_of_the" ),
                new GridBagConstraints( 0, 1, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
                        0, 7, 0, 0 ), 0, 0 ) ); // $NON-NLS-1$
        // A missing provider list is replaced by an empty one so buildPanel has a list to fill;
        // onOk sets it back to null when no enabled provider remains.
        if( this.editedReport.specificProviders == null )
        {
            this.editedReport.specificProviders = new LinkedNodeList< SpecificFDPProvider >();
        }
        // Providers are laid out from row 2, below the two intro labels; the filler label placed
        // at row size()+2 with vertical weight 1.0 pushes the rows above it to the top.
        SpecificFDPProvider.buildPanel( specificDataPanel, this.editedReport.specificProviders, 2 );
        // add y-filler
        specificDataPanel.add( new JLabel(), new GridBagConstraints( 0, this.editedReport.specificProviders.size() + 2, 1,
                1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        // The grid is built over the block given to initialize and placed under the toolbar, where
        // it takes all the extra space.
        outlineGrid = new OutlineGrid(block);
        outlineGrid.setGridName( "gridTextBlockLayout" );
        layoutTab.add( toolBar, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets( 7, 5, 0, 0 ), 0, 0 ) );
        layoutTab.add( outlineGrid, new GridBagConstraints( 0, 8, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        dimensionsPanel.add( rowsField, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
        dimensionsPanel.add( colsField, new GridBagConstraints( 1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
        dimensionsPanel.add( frozenColumnLabel, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
        dimensionsPanel.add( frozenRowLabel, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
        formatTab.add( dimensionsPanel, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        formatTab.add( formatInfoPanel, new GridBagConstraints( 0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        formatTab.add( useMemoryCacheCheckBox, new GridBagConstraints( 0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        buttonPanel.add( okButton, null );
        buttonPanel.add( cancelButton, null );
        if( this.reportComponent != null )
        {
            buttonPanel.add( applyButton, null );
        }
        buttonPanel.add( helpButton, null );
        getContentPane().add( buttonPanel, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets( 6, 6, 6, 6 ), 0, 0 ) );
        tabbedPane.addTabFromBundle( layoutTab, bundle, "LayoutTabName" );
        tabbedPane.addTabFromBundle( formatTab, bundle, "FormatTabName" );
        this.specificDataScroll.setViewportView( this.specificDataPanel );
        this.specificDataScroll.getHorizontalScrollBar().setUnitIncrement( 20 );
        this.specificDataScroll.getVerticalScrollBar().setUnitIncrement( 20 );
        this.specificDataScroll.setBorder( null );
        this.tabbedPane.addTabFromBundle( this.specificDataScroll, bundle, "SpecificDataTabName" );
        // The Extras tab exists only for a locked component; extendPanel is then non-null, and
        // apply calls its applyChanges.
        if( this.reportComponent != null && this.reportComponent.isLocked() )
        {
            this.extendPanel = new ExtendPanel( this.reportComponent.getGenerator() );
            this.extrasPanel = new JPanel( new ExtGridBagLayout() );
            this.extrasPanel.add( this.extendPanel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            this.extrasPanel.add( new JLabel(), new GridBagConstraints( 1, 1, 1, 1, 0.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            tabbedPane.addTabFromBundle( this.extrasPanel, Report.strings, "Extras" );
        }
    }

	/**
	 * Null unless the Extras tab was built; apply treats a false result from applyChanges as an
	 * error.
	 */
	private ExtendPanel extendPanel = null;

    /**
     * Tells whether the current selection may be copied; updateButtons uses the answer for the
     * copy button. A selection qualifies when it is non-empty and holds either only cells, or
     * lines and blocks where no node has an earlier selected node among its ancestors. For
     * example, a block at row 3 together with its line at row 4 fails, because the line's parent
     * chain reaches the block.
     */
    public boolean getFieldData()
    {
    	int[] selection;

		selection = outlineGrid.getSelectedRows( false );

		// The selection can be copied only if it holds either cells only, or lines and blocks
		// none of which is an ancestor of another selected node.
		java.util.Set nodes = new HashSet();
		boolean cellSelected = false;

		if(selection.length > 0)
		{
			for( int i = 0; i < selection.length; i++ )
			{
				OutlineNode node = nodeAt( selection[ i ] );

				// Can't mix Cells and Lines in the same selection.
				if( node instanceof Cell )
				{
					// A cell is accepted only while no line or block has been recorded; cells
					// themselves are never added to nodes, so any number of cells in a row stays
					// allowed.
					if( nodes.size() <= 0 )
					{
						cellSelected = true;
					}
					else
						return false;
				}
				else
				{
					// A line or block that follows any cell makes the selection a mix and rejects
					// it.
					if( cellSelected )
					{
						return false;
					}

					// go backwards along the parents to the root of the block
					if( nodes.size() > 0)
					{
						// Each node's ancestors are compared with the nodes recorded so far; with
						// rows in outline order, an ancestor is recorded before its descendants.
						for( OutlineNode parent = (OutlineNode)node.getParentNode(); parent != null; parent = parent.getParentNode()  )
						{
							if( nodes.contains( parent ) )
							{
								// Two items selected are parent/child or ancestor/descendant apart
								return false;
							}
						}
					}
					nodes.add( node );
				}
			}
        }
		else
			return false;

		return true;
    }

    /*
	 * The columns of the grid.
	 */
    private static final GridColHeaderInfo[] columnHeaders = new GridColHeaderInfo[ 2 ];

    /**
     * Headers for the two model columns, resolved from the bundle once when the class loads;
     * DataModel reads their text and help info.
     */
    static
    {
        columnHeaders[ 0 ] = new GridColHeaderInfo( bundle, "Node" );
        columnHeaders[ 1 ] = new GridColHeaderInfo( bundle, "Comment" );
    }

	/**
	 * Get the column headers definition.
	 */
    public static GridColHeaderInfo[] getColumnHeaders()
    {
        return columnHeaders;
    }

    /**
	   Unique undo mark for this dialog
	 */
    private static int UNDO_MARK = 101;

    /**
	   Undo mark when pasting new blocks/lines
	 */
    private static int UNDO_LINE_MARK = 102;

    /*
        EVENT HANDLING CODE FOR THE DIALOG STARTS HERE
    */
    /*
	   Applies the changes and closes the dialog when they are valid
	 */
    public void onOk( ActionEvent e )
    {
        // apply runs first; when it fails, the dialog stays open and the error notice has already
        // been shown.
        apply( e );
        if( hasErrors == false )
        {
            // remove unwanted provider (not enabled)
            if( this.editedReport.specificProviders != null )
            {
                // Disabled providers are removed only on OK, after apply has already copied the
                // report, and a list left empty becomes null.
                Iterator iter = this.editedReport.specificProviders.iterator();
                while( iter.hasNext() )
                {
                    SpecificFDPProvider currentProvider = (SpecificFDPProvider) iter.next();
                    if( ! currentProvider.enabled )
                    {
                        iter.remove();
                    }
                }
                if( this.editedReport.specificProviders.isEmpty() )
                {
                    this.editedReport.specificProviders = null;
                }
            }
            // Removing UNDO_MARK after a successful apply ends the span that a cancel would
            // otherwise undo.
            reportComponent.getReport().getUndoManager().removeMark( UNDO_MARK );
            dispose();
        }
    }

    /**
      Performs the tasks of closing and canceling
    */
    public void onCancel( ActionEvent e )
    {
       // Mark the dialog as changed when cells were inserted
       if (reportComponent.generated)
       {
          changed = true;
       }

       // Everything recorded on this undo manager since UNDO_MARK, meaning since the dialog opened
       // or since the last successful apply, is undone, and then the mark is removed; the dialog's
       // inserts, deletes and pastes are all recorded on this manager.
       ExtUndoManager undoManager = reportComponent.getReport().getUndoManager();
       undoManager.undoUndoBy( UNDO_MARK );
       undoManager.removeMark( UNDO_MARK );

       dispose();
    }

    /**
      Performs the help action
    */
    public void onHelp( ActionEvent e )
    {
       showHelp();
    }

	/**
	 * This button forces all the nodes in the tree to re-expand themselves
	*/
    public void onExpandAll( ActionEvent e )
    {
		// expandAll runs only when some node is still collapsed, but the grid is refreshed either
		// way.
		if( editedReport.getRootBlock().isFullyExpanded() == false )
		{
			editedReport.getRootBlock().expandAll();
		}

        outlineGrid.updateRows( -1, -1, -1, -1 );
    }

	/**
	 * This button forces all the nodes in the tree to collapse themselves
	*/
    public void onCollapseAll( ActionEvent e )
    {
		if( editedReport.getRootBlock().isFullyCollapsed() == false )
		{
			editedReport.getRootBlock().collapseAll();
		}

        outlineGrid.updateRows( -1, -1, -1, -1 );
    }


    /**
      This button opens a dialog to edit the contents of a node depending on what type of node is encountered
    */
    public void onEdit( ActionEvent e )
    {
        // Edit uses dialog title 0; Edit Format uses 1 when a single row is selected.
        editNode( 0 );
    }


    public void onEditFormat( ActionEvent e )
    {
		// With several rows selected, a single format dialog edits all of them; every selected
		// node must be a Report.TextBlockElement, since each one is cast without a check.
		int[] selection = outlineGrid.getSelectedRows( false );
		if (selection.length > 1)
		{
			Report.TextBlockElement element = (Report.TextBlockElement)nodeAt( selection[0] );

			// The status starts from the first element and merges each further element against the
			// first one's format before it is passed to the dialog.
			ReportFormatInfoDlg.MultiFormatStatus status = new ReportFormatInfoDlg.MultiFormatStatus( element );

			for( int i = 1; i < selection.length; ++i )
			{
				Report.TextBlockElement element2 = (Report.TextBlockElement)nodeAt( selection[i] );

				status.mergeFrom( element2, element.getFormat() );
			}

			ReportFormatInfoDlg dlg = new ReportFormatInfoDlg( this, element.getFormat(), status );
			dlg.show();

			// When the dialog is saved, its format is written to every selected element, including
			// the first, with one flag per field telling whether that field's status is not -1.
			if( dlg.saved )
			{
				FormatInfo fi = dlg.getFieldData();

				for( int i = 0; i < selection.length; ++i )
				{
					Report.TextBlockElement element2 = (Report.TextBlockElement) nodeAt( selection[i] );

					// -1 marks a format field that is not used
					element2.setFormat( fi, status.fieldAState != -1,
											status.fieldPState != -1,
											status.fieldIState != -1,
											status.fieldNState != -1,
											status.fieldOState != -1 );
				}
			}

		}
		else
			editNode( 1 );
    }


	/**
	 * @param dialogTitle - 0 for "Edit", 1 for "Format"
	 */
    public void editNode( int dialogTitle )
    {
        // Opens the editor that fits the first selected node: a line dialog, the cell's own
        // editCellAt, or a block dialog. An empty selection or any other node type does nothing.
        int[] selection = outlineGrid.getSelectedRows( false );

		if (selection.length > 0)
		{
			OutlineNode node = nodeAt(selection[0]);
	
			if (node instanceof Line)
			{

				ReportEditLineDlg dlg = new ReportEditLineDlg( this, this.sandbox, (Line)node, this.reportComponent, this.editedReport, dialogTitle );
				dlg.setModal( true );
	
				// The child count taken before editing lets a formerly empty line be collapsed
				// once the dialog has given it its first children.
				int nChildNodesInit = ((TreeNode)node).getChildCount();
	
				dlg.show();
	
				if( dlg.accepted )
				{
					// The line's row is looked up again because the edit may have shifted rows;
					// the selection is restored to that row before the grid refresh.
					selection[0] = getRowIndex( node );
	
					int nChildNodes = ((TreeNode)node).getChildCount();
					if (nChildNodesInit == 0 && nChildNodes > 0)
					{
						((Line)node).setExpanded(false);
					}
					
					outlineGrid.setSelectedRows(selection);
					outlineGrid.updateRows(-1, -1, -1, -1);
				}
	
			}
			else if( node instanceof Cell )
			{
				Cell e = (Cell)node;
				// editCellAt reports whether the cell was changed, and only then is the grid
				// refreshed.
				if( e.editCellAt( this, this.sandbox, e.getLine(), null, this.reportComponent, dialogTitle ) )
				{
					outlineGrid.updateRows(-1, -1, -1, -1);
				}
			}

			else if (node instanceof Block)
			{
				ReportEditBlockDlg dlg = new ReportEditBlockDlg( this, this.sandbox, (Block)node, this.reportComponent, this.editedReport, dialogTitle );
				dlg.show();
				if (dlg.saved)
				{
					outlineGrid.updateRows(selection[0], -1, -1, -1);
				}
			}

		}

   }

    /**
     * Adds a new empty line after lineNode, in the block that owns it, through the dialog flow of
     * insertLineDialog.
     */
    public void insertLineAfter( Line lineNode )
    {
        //
        // Find the block that owns this line so we can manipulate the tree correctly.
        //
        Block block = lineNode.getBlock();

        insertLineInto( lineNode, block );

    }

    /**
     * anchor is the node the new line follows in block; callers pass null when the target is the
     * block itself.
     */
    public void insertLineInto( Object anchor, Block block )
    {
        Line newLine = new Line( 0 );
        insertLineDialog( anchor, block, newLine );
    }


    /**
     * Inserts newLine first and then lets the user edit it in a modal ReportEditLineDlg.
     * Cancelling undoes back to UNDO_LINE_MARK, which takes away the line together with whatever
     * the dialog recorded.
     */
    public void insertLineDialog( Object anchor, Block block, Line newLine )
    {
        ExtUndoManager undoManager = reportComponent.getReport().getUndoManager();

        //
        // Define a mark so later we can undo either the line having been
        // inserted and the dialog having been canceled
        //
        undoManager.addMarkUndo( UNDO_LINE_MARK );

        // The line is inserted before the dialog opens, so the dialog edits a line that is already
        // in the tree.
        insertLineNode( anchor, block, newLine );

        ReportEditLineDlg dlg = new ReportEditLineDlg( this, this.sandbox, newLine, this.reportComponent, this.editedReport );
        dlg.setModal( true );
        dlg.show();

        if( dlg.accepted )
        {
			// An accepted line starts out collapsed.
			newLine.setExpanded( false );
		}
        else
        {
			// This will cancel both the insertion of the Line and the state of the dialog editing
			if( newLine.getBlock() != null )
			{
			    // The undo runs only while the line still belongs to a block.
			    undoManager.undoUndoBy( UNDO_LINE_MARK );
			}
        }

        outlineGrid.updateRows( -1, -1, -1, -1 );
    }

    /**
     * Places newLine after sel in sel's block without opening a dialog; pasted lines take this
     * path.
     */
    public void insertLineBeside( Line sel, Line newLine )
    {
        //
        // Find the block that owns the current selected line so we can manipulate the tree correctly.
        //
        Block block = sel.getBlock();

        insertLineNode( sel, block, newLine );
    }

    /**
     * Inserts newLine after anchor in block as one Insert_Line undo step, collapses the block and
     * selects the new line's row. The selection and refresh run between incrementGuard and
     * decrementGuard, and those two calls must stay paired.
     */
    public void insertLineNode( Object anchor, Block block, Line newLine )
    {
        ExtUndoManager undoManager = reportComponent.getReport().getUndoManager();

        //
        // Now insert the new line into the block after the anchor node
        //
        newLine.setBlock( block );
        undoManager.startUndo( "Insert_Line" );
        block.insertAfter( anchor, newLine );
        undoManager.endUndo();
        // The block's expanded flag is cleared after the insert, and getRowIndex then finds the
        // line in the root block's node sequence.
        block.setExpanded( false );

        int[] selection = new int[] { getRowIndex( newLine ) };
        ExtUndoManager.incrementGuard();
        outlineGrid.setSelectedRows( selection );
        outlineGrid.updateRows( -1, -1, -1, -1 );
        ExtUndoManager.decrementGuard();
    }

	// Pastes a Cell into a Line as a single undoable action.
    public void pasteCellAt( int selectedIndex, Line newParent, Cell newCell )
    {
    	// Inserts newCell at selectedIndex in newParent and, when newParent has a previous line, a
    	// blank cell at the same index in that line, both in one Paste_Cell undo step. For
    	// example, pasting at index 2 puts a blank cell at index 2 of the line above too. The new
    	// cell is then selected, so a following paste lands after it.
    	ExtUndoManager undoManager = reportComponent.getReport().getUndoManager();

    	Line otherLine = newParent.getPreviousLine();
    	Cell otherNewCell = null;
    	if( otherLine != null )
    	{
    		otherNewCell = new Cell( "" );
    	}

		undoManager.startUndo( "Paste_Cell" );

		newParent.insertCell( selectedIndex, newCell );

		if( otherNewCell != null )
		{
			otherLine.insertCell( selectedIndex, otherNewCell );
		}
		undoManager.endUndo();

		int[] selection = new int[] { getRowIndex( newCell ) };
        ExtUndoManager.incrementGuard();
        outlineGrid.setSelectedRows( selection );
        outlineGrid.updateRows( -1, -1, -1, -1 );
        ExtUndoManager.decrementGuard();
    }

    /**
     * Store the selected contents of the tree on the clipboard
     */
    public void onCopy( ActionEvent e )
    {
		// Records the selected nodes; with an empty selection copiedNodes keeps its earlier value.
		// The paste button is enabled in both cases, and the next updateButtons narrows that
		// again.
		int[] selection = outlineGrid.getSelectedRows( false );
        if( selection.length > 0 )
        {
			copiedNodes = new Object[selection.length];
			for( int so = 0; so < selection.length; so++ )
			{
				OutlineNode node = nodeAt( selection[ so ] );
				copiedNodes[ so ] = node;
			}
        }

        pasteButton.setEnabled( true );
    }

	/**
	 * This routine pastes the copied nodes at the current selection.  Cells are
	 * duplicated before being inserted, Lines and Blocks are copied and reinserted.
	 */
    public void onPaste( ActionEvent e )
    {
		// All copied nodes are pasted in order inside one Paste_Nodes undo step. Each pasteNode
		// reads the selection again and the inserts select what they add, so each node lands after
		// the one pasted just before it; copied cells A and B, for example, end up as A followed
		// by B.
		if( copiedNodes != null )
		{

			ExtUndoManager undoManager = reportComponent.getReport().getUndoManager();
			undoManager.startUndo( "Paste_Nodes" );
			for( int i = 0; i < copiedNodes.length; i++ )
			{
				pasteNode( copiedNodes[ i ] );
			}
			undoManager.endUndo();
		}
    }

    /**
     * Clears the uids of a pasted copy so that it does not carry the source uids.
     */
    private static void clearPastedUids( Object copy )
    {
        // Only LocalizableProvider copies have uids cleared; any other object passes through
        // unchanged.
        if( copy instanceof LocalizableProvider )
        {
            LocalizableProvider.Helper.clearUids( (LocalizableProvider) copy );
        }
    }

    public void pasteNode( Object clipObject )
    {
        //
        // Find the current selected line
        //
        int[] selection = outlineGrid.getSelectedRows( false );
        // Nothing is pasted without a selection, and the first selected row decides where the copy
        // goes.
        if( selection.length > 0 )
        {
            OutlineNode selObject = nodeAt( selection[ 0 ] );

            // Determine if we are pasting a cell or a line
            if( clipObject instanceof Cell )
            {
				// A cell is duplicated and its uids cleared, then placed at index 0 of a selected
				// line or directly after a selected cell; when a block is selected nothing is
				// pasted.
				final Cell clipCell = ((Cell) clipObject).duplicate();
				clearPastedUids( clipCell );
				
				if( selObject instanceof Line )
				{
					pasteCellAt( 0, (Line) selObject, clipCell );
				}
				else if( selObject instanceof Cell )
				{
					// getIndex gives the selected cell's position in its line, so index + 1 puts
					// the paste right after it; a cell at index 1, for example, yields a paste at
					// index 2.
					Line parent = (Line)((Cell)selObject).getLine();

					// Determine the location of the cell relative to its parent line
					int index = parent.getIndex( (TreeNode)selObject );

					pasteCellAt( index+1, parent, clipCell );
				}
				else if( selObject instanceof Block )
				{
					// cells are not pasted onto blocks
				}
            }
            else if( clipObject instanceof Line )
            {
				// A line is copied with the Line copy constructor; pasting on a cell places the
				// copy after that cell's line.
				final Line clipLine = new Line( (Line) clipObject );
				clearPastedUids( clipLine );

				if( selObject instanceof Line )
				{
					insertLineBeside( (Line) selObject, clipLine );
				}
				else if( selObject instanceof Cell )
				{
					insertLineBeside( ((Cell) selObject).getLine(), clipLine );
				}
				else if( selObject instanceof Block )
				{
					Block block = (Block) selObject;

					// A selected block that is expanded, has children and has a parent receives
					// the paste after itself in its parent; otherwise the paste goes into the
					// block itself with a null anchor. onInsertLine and onInsertLoop apply the
					// same rule.
					if( block.isExpanded() && block.getChildCount() != 0 && ((Block) selObject).getParentBlock() != null )
					{
						insertLineNode( block, ((Block) selObject).getParentBlock(), clipLine );
					}
					else
						insertLineNode( null, (Block) selObject, clipLine );
				}
            }
            else if( clipObject instanceof Block )
            {
                Block clipBlock = (Block) clipObject;

				// The block is copied with the Block copy constructor and its uids are cleared.
				Block newBlock = new Block( clipBlock );
				clearPastedUids( newBlock );
				Line newHeaderLine = null;
				// Look in the parent block for a preceding header line to copy along with the block
				Block prevBlock = clipBlock.getParentBlock();
				// When the source block directly follows a header line in its parent's child list,
				// that header is copied as well and inserted just before the new block. A source
				// block at index 0, or one without a parent, gets no header.
				if( prevBlock != null )
				{
					// This looks up clipBlock in its parent's child list; the header is copied only
					// when that index is above 0 and the preceding item is a header Line.
					int prevBlockIndex = prevBlock.getChildList().indexOf( clipBlock );
					if( prevBlockIndex > 0 )
					{
						Object obj = prevBlock.getChildList().get( prevBlockIndex-1 );
						if( obj instanceof Line )
						{
							Line sourceHeaderLine = (Line)obj;
							if( sourceHeaderLine.isHeader() )
							{
								newHeaderLine = new Line( sourceHeaderLine );
							}
						}
					}
				}

				if( selObject instanceof Line )
				{
					insertLoopAfterLine( (Line) selObject, newBlock, newHeaderLine );
				}
				else if( selObject instanceof Cell )
				{
					insertLoopAfterLine( ((Cell) selObject).getLine(), newBlock, newHeaderLine );
				}
				else if( selObject instanceof Block )
				{
					Block block = (Block) selObject;

					if( block.isExpanded() && block.getChildCount() != 0 && ((Block) selObject).getParentBlock() != null )
					{
						insertLoopBlock( block, ((Block) selObject).getParentBlock(), newBlock, newHeaderLine );
					}
					else
						insertLoopBlock( null, (Block) selObject, newBlock, newHeaderLine );
				}
				// The new block is marked expanded after insertLoopBlock has collapsed its parent.
				newBlock.setExpanded( true );
			}
		}
	}

	/**
	 * This routine will insert the specified report into this one.  To do this the blocks
	 * will be extracted from the report selected and pasted as they would be if the clipboard
	 * was used.
	 */
    public void onInsertReport( ActionEvent e )
    {
	    // Unless the sandbox mode equals 128, the report library is loaded before its reports are
	    // listed.
	    if( this.sandbox.mode != 128L )
	    {
	        this.sandbox.getReportLibrary().load( this.sandbox );
        }

		// Build the sorted list of reports.
		Collection collection = sandbox.getReportLibrary().getReports();
		// The reports are sorted by their natural ordering, so each must be Comparable, and are
		// then offered in a choice dialog with the none report as the initial value.
		Object[] result = collection.toArray();
		Arrays.sort( result );

		Object selectedValue =
            JOptionPane.showInputDialog(
                this,
                bundle.getString( "Choose_Report_to_be_inserted_" ),
                bundle.getString( "Base_report" ),
                JOptionPane.QUESTION_MESSAGE, null,
                result, MasterReport.getNoneReport());

		// Cancel returns null and picking the none report returns that sentinel; both leave the
		// report untouched.
		if( selectedValue != null && selectedValue != MasterReport.getNoneReport() )
		{
			MasterReport masterReport = (MasterReport)selectedValue;
			// The first generator of the chosen master report that is a Report is used. If that
			// generator is the very report this dialog edits, a new Report built from it is used
			// in its place.
			Iterator iter2 = masterReport.iterateGenerators( this.sandbox );
			MasterReport.ReportGenerator subReport = null;
			while( iter2.hasNext() )
			{
				subReport = (MasterReport.ReportGenerator)iter2.next();
                if( subReport == this.originalReport )
                {
                    subReport = new Report( (Report)subReport );
                }
				if( subReport instanceof Report )
				{
					break;
				}
			}

			// If no generator is a Report, subReport ends as the last generator or as null, and
			// nothing is inserted.
			if( subReport instanceof Report )
			{
				ExtUndoManager undoManager = reportComponent.getReport().getUndoManager();
				undoManager.startUndo( "Insert_Report" );

				// Each top-level child of the chosen report's root block is pasted like a
				// clipboard item, all inside one Insert_Report undo step; because each paste of a
				// line or block selects what it added, those children keep their order.
				Iterator iter = ((Report)subReport).getRootBlock().getChildIterator();
				while( iter.hasNext() )
				{
					final Object object = iter.next();
					this.pasteNode( object );
				}
				undoManager.endUndo();
			}

        } // end if selectedValue is a selection

    }

    /**
     * A selected line, or a selected cell's line, gets a new line after it, and a selected block
     * follows the same placement rule as pasteNode; with no selection a notice is shown.
     */
    public void onInsertLine( ActionEvent e )
    {
		int[] selection = outlineGrid.getSelectedRows( false );
        if( selection.length > 0 )
        {
            OutlineNode selObject = nodeAt( selection[ 0 ] );

            if( selObject instanceof Line )
            {
                insertLineAfter( (Line) selObject );
            }
            else if( selObject instanceof Cell )
            {
                insertLineAfter( ((Cell) selObject).getLine() );
            }
            else if( selObject instanceof Block )
            {
				Block block = (Block) selObject;
				if( block.isExpanded() && block.getChildCount() != 0 && ((Block) selObject).getParentBlock() != null )
				{
					insertLineInto( block, ((Block) selObject).getParentBlock() );
				}
				else
					insertLineInto( null, (Block) selObject );
			}
        }
        else
        {
            MessageDialog.showNotice( bundle, "There_is_nothing_selected" );
        }
    }


    /**
     * Starts insertLoop with the selected line as the anchor, inside that line's own block.
     */
    public void insertLoopFromLine( Line sel )
    {
        Block parentBlock = sel.getBlock();

        insertLoop( sel, parentBlock );
    }

    /**
     * Opens ReportEditBlockDlg on a fresh block whose parent is already set and inserts the block
     * only when the dialog is saved; a cancelled dialog leaves the tree unchanged.
     */
    public void insertLoop( Object anchor, Block parentBlock )
    {
        Block newBlock = new Block( 0 );
        newBlock.setParent( parentBlock );
		ReportEditBlockDlg dlg = new ReportEditBlockDlg( this, this.sandbox, newBlock, this.reportComponent, this.editedReport );
        dlg.show();
        if (dlg.saved)
        {
			//
			// If the block did not have its data set then put in a blank line
			//
			Line firstHeader = null;
			// For a block without data set, one blank line is put inside the new block, and a
			// second line built from the block definition becomes the header that insertLoopBlock
			// places before the block.
			if( newBlock.isSetData() == false )
			{
				firstHeader = new Line( 0 );
				newBlock.insertAfter( null, firstHeader );
				firstHeader.setBlock( newBlock );

				firstHeader = new Line( 0 );
				firstHeader.applyDefinition( newBlock.getDefinition() );
            }

			insertLoopBlock( anchor, parentBlock, newBlock, firstHeader );
        }
    }

    /**
     * Inserts a prepared block, with an optional header, after line sel in sel's block; pasted
     * blocks take this path.
     */
    public void insertLoopAfterLine( Line sel, Block newBlock, Line newHeader )
    {
        Block parentBlock = sel.getBlock();

        insertLoopBlock( sel, parentBlock, newBlock, newHeader );
    }
    /**
     * Inserts the header, if any, after anchor and then newBlock after the header, or directly
     * after anchor when there is no header, all as one Insert_Loop undo step. The parent is then
     * collapsed and the new block selected.
     */
    public void insertLoopBlock( Object anchor, Block parentBlock, Block newBlock, Line header )
    {
        newBlock.setParent( parentBlock );
        ExtUndoManager undoManager = reportComponent.getReport().getUndoManager();
        undoManager.startUndo( "Insert_Loop" );
        if( header != null )
        {
			parentBlock.insertAfter( anchor, header );

			// The header is recorded for undo and bound to the parent block before it becomes the
			// anchor for the new block.
			header.recordLineEdit();
			header.setBlock( parentBlock );
			anchor = header;
        }

        parentBlock.insertAfter( anchor, newBlock );

        undoManager.endUndo();
        parentBlock.setExpanded( false );

        int[] selection = new int[] { getRowIndex( newBlock ) };
        ExtUndoManager.incrementGuard();
        outlineGrid.setSelectedRows( selection );
        outlineGrid.updateRows( -1, -1, -1, -1 );
        ExtUndoManager.decrementGuard();
    }

    /**
     * Uses the same target rules as onInsertLine, but inserts a new block through insertLoop.
     */
    public void onInsertLoop( ActionEvent e )
    {
		int[] selection = outlineGrid.getSelectedRows( false );
        if( selection.length > 0 )
        {
            OutlineNode selObject = nodeAt( selection[ 0 ] );

            if( selObject instanceof Line )
            {
                insertLoopFromLine( (Line) selObject );
            }
            else if( selObject instanceof Cell )
            {
                insertLoopFromLine( ((Cell) selObject).getLine() );
            }
            else if( selObject instanceof Block )
            {
                Block block = (Block) selObject;
				if( block.isExpanded() && block.getChildCount() != 0 && ((Block) selObject).getParentBlock() != null )
				{
					insertLoop( block, ((Block) selObject).getParentBlock() );
				}
				else
					insertLoop( null, (Block)selObject );
            }
        }
        else
        {
            MessageDialog.showNotice( bundle, "There_is_nothing_selected1" );
        }
    }


    /**
     * On a line the new cell goes first, at index 0; on a cell it goes right after that cell; a
     * block gets a notice because cells go only into lines.
     */
    public void onInsertCell( ActionEvent e )
    {
		int[] selection = outlineGrid.getSelectedRows( false );
		if( selection.length > 0 )
        {
            OutlineNode selObject = nodeAt( selection[ 0 ] );

            if( selObject instanceof Line )
            {
                insertCell( 0, (Line) selObject );
            }
            else if( selObject instanceof Cell )
            {
				Line parent = (Line)((Cell)selObject).getLine();

				// Determine the location of the cell relative to its parent line
				int index = parent.getIndex( (TreeNode)selObject );

				insertCell( index+1, parent );
            }
            else if( selObject instanceof Block )
            {
                MessageDialog.showNotice( bundle, "A_cell_cannot_be_inserted" );
            }
        }
        else
        {
            MessageDialog.showNotice( bundle, "There_is_nothing_selected2" );
        }
    }

    /**
     * Uses the same placement as onInsertCell, but the inserted cell is a MultiFormCell.
     */
    public void onInsertMultiFormCell( ActionEvent e )
    {
        int[] selection = outlineGrid.getSelectedRows( false );
        if( selection.length > 0 )
        {
            OutlineNode selObject = nodeAt( selection[ 0 ] );

            if( selObject instanceof Line )
            {
			   Line selLine = (Line) selObject;
               insertCellAt( new MultiFormCell(), 0, selLine );
            }
            else
                if( selObject instanceof Cell )
                {
                    Line parent = (Line) ((Cell) selObject).getLine();
                    // Determine the location of the cell relative to its parent line
                    int index = parent.getIndex( (TreeNode) selObject );
                    insertCellAt( new MultiFormCell(), index + 1, parent );
                }
                else
                    if (selObject instanceof Block)
                    {
                        MessageDialog.showNotice( bundle, "A_cell_cannot_be_inserted" );
                    }
        }
        else
        {
            MessageDialog.showNotice( bundle, "There_is_nothing_selected2" );
        }
    }

    /**
     * Inserts an empty Cell through the edit-then-insert flow of insertCellAt.
     */
    public void insertCell( int index, Line parent )
    {
		insertCellAt( new Cell( "" ), index, parent );
    }

    /**
     * Lets the user edit newCell first, with a blank partner cell prepared for the previous line
     * when one exists. Only if editCell returns true are both inserted at index, in one
     * Insert_Cell undo step, after which the line is collapsed and the new cell selected; a
     * cancelled edit inserts nothing.
     */
    public void insertCellAt( Cell newCell, int index, Line parent )
    {
    	Line otherLine = parent.getPreviousLine();
		Cell otherNewCell = null;
    	if( otherLine != null )
    	{
    		otherNewCell = new Cell( "" );
    	}

        // The partner cell and the target line are passed to editCell along with the new cell.
        if( newCell.editCell( this, this.sandbox, parent, otherNewCell, this.reportComponent ) )
        {
            ExtUndoManager undoManager = reportComponent.getReport().getUndoManager();
            undoManager.startUndo( "Insert_Cell" );

			// mark the report as changed since the cell was inserted.
			this.reportComponent.generated = true;

	        //
	        // Insert the cell in the parent line.
	        //
	        parent.insertCell( index, newCell );

            if( otherNewCell != null )
            {
				otherLine.insertCell( index, otherNewCell );
            }

            undoManager.endUndo();

            parent.setExpanded( false );

			int[] selection = new int[] { getRowIndex( newCell ) };
            ExtUndoManager.incrementGuard();
            outlineGrid.setSelectedRows( selection );
            outlineGrid.updateRows( -1, -1, -1, -1 );
            ExtUndoManager.decrementGuard();

        }
    }

    /**
     * Deletes every selected node as one Delete_Nodes undo step: lines leave their block, cells
     * leave their line, and blocks leave their parent block, while a block without a parent is
     * kept. For each deleted cell, the cell at the same index in the previous line is removed
     * after the loop, unless that previous line itself lost cells.
     */
    public void onDelete( ActionEvent e )
    {
        int[] selection = outlineGrid.getSelectedRows( false );
        // Pairs of entries, a Line followed by an Integer index, naming cells to take out of
        // previous lines once all selected nodes are gone.
        LinkedNodeList linesToAdjust = null;
		// Keep track of the line preceding the line of the cells being deleted, and of the last
		// line whose cells were processed.
		Line prevLine = null;
		Line lastLine = null;
		// Parent lines of the deleted cells; a previous line found here is skipped when the pairs
		// are applied.
		java.util.Set linesBeingDeleted = new HashSet();

        if (selection.length > 0)
        {
			ExtUndoManager undoManager = reportComponent.getReport().getUndoManager();
			undoManager.startUndo( "Delete_Nodes" );

			// The selection is walked from last to first, so with rows in ascending order,
			// removing a node does not shift the rows still to be read through nodeAt.
			for (int nSelection = selection.length - 1; nSelection >= 0; nSelection--)
	       {
	            //
	           // Remove the object from the tree
	           //
	            OutlineNode node = nodeAt(selection[nSelection]);
	
	            if (node instanceof Line)
	            {
					Line line = (Line)node;

	                // Remove the line from the block's children list.
	                line.getBlock().removeChild( (Object) line );
	            }
	            else if (node instanceof Cell)
	            {
	                Cell cell = (Cell)node;

					Line parent = (Line)cell.getLine();

					// Keep track of the previous lines to the ones being edited.
					if( parent != lastLine )
					{
						// The previous line is looked up only when the parent line changes, that
						// is once for each run of cells from the same line.
						prevLine = parent.getPreviousLine();
						lastLine = parent;
						linesBeingDeleted.add(parent);
					}

					// Remove the cell from the parent line.
					int index = parent.removeChild( (TreeNode) cell );

					// Remove the cell from the line above if it has one.
					if( prevLine != null && index < prevLine.getCells().getCount() )
					{
						// Example: deleting cell 2 of a line whose previous line has 4 cells
						// records that line and 2; if the previous line had only 2 cells, index 2
						// is out of range and nothing is recorded.
						if( linesToAdjust == null )
						{
							linesToAdjust = new LinkedNodeList();
						}

						linesToAdjust.append( prevLine );

	                	// Save the index of the cell to remove from the previous line when finished.
						linesToAdjust.append( new Integer( index ) );
					}

	            }
	            else if (node instanceof Block)
	            {
					Block block = (Block)node;
					if( block.getParentBlock() != null )
	               {
						// Remove this node from the parent block list of nodes
						block.getParentBlock().removeChild( (Object) block );
	               }
	            }
	        }
	
			// Is an action necessary
			if( linesToAdjust != null )
			{
				// Now remove the cell indicated from the related line
				for( Iterator itr = linesToAdjust.iterator(); itr.hasNext(); )
				{
					Line line = (Line)itr.next();
					Integer indexObj = (Integer)itr.next();

					// A recorded removal is applied only to a line that lost no cells itself, and
					// only while the index is still in range; otherwise Verify.isTrue is called
					// with false.
					if( linesBeingDeleted.contains( line ) == false )
					{
						if( line.getCells().getCount() > indexObj.intValue() )
						{
							line.getCells().removeAt( indexObj.intValue() );
						}
						else
						{
							Verify.isTrue( false, "Trying to remove header cell with bad index" );
						}
					}
				}
			}
			undoManager.endUndo();
	        
			outlineGrid.updateRows( -1, -1, -1, -1 );
       }
    }

    /**
     * Called when the user selects another tab; updates the help topic.
     */
    public void onTabChanged( ChangeEvent e )
    {
        setHelpTopic();
    }

    public void setHelpTopic()
    {
        // Every tab uses the same help id, so changing tabs only sets it again.
        setHelpId( "dlgEditTextComponent" );
    }

    /**
     * Copies the form values into editedReport and validates them. On success it copies
     * editedReport into originalReport in one Edit_Text_Block undo step and places UNDO_MARK
     * again, so a later cancel reverts only what comes after this apply. On failure it shows
     * BadInputMessage and leaves originalReport as it was, although editedReport already holds the
     * new values.
     */
    public void apply( ActionEvent e )
    {
        hasErrors = false;

        // The format is stored before validation, so it reaches editedReport even when apply then
        // fails.
        editedReport.setFormatInfo( (BlockFormatInfo)formatInfoPanel.getFormat() );

        try
        {
            // A parsed value is stored even when negative, with only hasErrors recording the
            // problem. For example, "-1" is stored as -1 and flags an error, while "abc" keeps the
            // old value and flags an error.
            editedReport.frozenRows = Integer.parseInt( rowsField.getText() );
            if (editedReport.frozenRows < 0)
            {
              hasErrors = true;
            }
        }
        catch( NumberFormatException e1 )
        {
            hasErrors = true;
        }

        try
        {
           editedReport.frozenColumns = Integer.parseInt( colsField.getText() );
           if (editedReport.frozenColumns < 0)
           {
              hasErrors = true;
           }
        }
        catch( NumberFormatException e2 )
        {
            hasErrors = true;
        }

        // The checkbox maps to a cache size of either 2000 or 0.
        editedReport.cacheSize = (useMemoryCacheCheckBox.isSelected()) ? 2000 : 0;

        // check requirement for enabled specific data
        if( this.editedReport.specificProviders != null )
        {
            // Every enabled provider checks its requirements against the full list, and each
            // failure shows its own message before the general notice.
            Iterator iter = this.editedReport.specificProviders.iterator();
            while( iter.hasNext() )
            {
                SpecificFDPProvider currentProvider = (SpecificFDPProvider)iter.next();
                if( currentProvider.enabled )
                {
                    String errorMsg = currentProvider.getRequirementError( this.editedReport.specificProviders );
                    if( errorMsg != null )
                    {
                        hasErrors = true;
                        MessageDialog.showMessage( errorMsg );
                    }
                }
            }
        }


        // applyChanges runs whenever the Extras tab exists, even if earlier checks have already
        // failed.
        if( this.extendPanel != null && this.extendPanel.applyChanges() == false )
        {
            hasErrors = true;
        }

        //
        // Provide feedback to the user that the edits were unsuccessful
        // and will not be applied.
        //
        if( hasErrors )
		{
	    	MessageDialog.showNotice( bundle, "BadInputMessage" );
		}
		else
		{
	    	changed = true;
			ExtUndoManager undoManager = this.reportComponent.getReport().getUndoManager();
			undoManager.startUndo( "Edit_Text_Block" );
			// The original's prior state is recorded before copyFrom so that the step can be
			// undone.
			this.originalReport.recordUndo();
			this.originalReport.copyFrom( editedReport );

    		// Only the Apply button refreshes the component here; onOk passes on its own event,
    		// whose source is the OK button, so no refresh happens on OK.
    		if (e.getSource() == applyButton && this.reportComponent != null)
    		{
    			reportComponent.refresh();
    		}

			undoManager.endUndo();
			// Placing the mark again moves the point that cancel returns to onto this applied
			// state.
			undoManager.addMarkUndo( UNDO_MARK );
		}
    }

    /**
     * Update the state of the buttons when the selection changes
     */
    public void updateButtons()
    {
		// Single-row actions need exactly one selected row, edit format and delete need any
		// selected row, copy needs a selection that getFieldData accepts, and insert cell needs
		// one selected line or cell.
		int[] selection = outlineGrid.getSelectedRows( true );

        boolean hasOneSelected = selection.length == 1;
        boolean isOneLineOrCellSelected = false;
        boolean hasSomethingSelected = selection.length != 0;
        if( hasOneSelected )
        {
            OutlineNode selObject = nodeAt( selection[ 0 ] );
            // Any node that is not a Block counts as a line or cell here.
            isOneLineOrCellSelected = ! (selObject instanceof Block);
        }

        editButton.setEnabled( hasOneSelected );
        insertLoopButton.setEnabled( hasOneSelected );
        insertLineButton.setEnabled( hasOneSelected );
        insertReportButton.setEnabled( hasOneSelected );

        editFormatButton.setEnabled( hasSomethingSelected );
        deleteButton.setEnabled( hasSomethingSelected );

		// getFieldData reads the selection again, through getSelectedRows(false).
		copyButton.setEnabled( getFieldData() );

        insertCellButton.setEnabled( isOneLineOrCellSelected );

        // Was the last copied object a Cell?
        if( copiedNodes != null && copiedNodes.length > 0 && copiedNodes[0] instanceof Cell )
        {
			// After cells were copied, paste needs one selected line or cell, matching where
			// pasteNode puts cells; after lines or blocks were copied, it needs one selected row
			// of any kind.
			pasteButton.setEnabled( isOneLineOrCellSelected );
        }
        else
        {
	        pasteButton.setEnabled( copiedNodes != null && hasOneSelected );
	    }
		// Expand all and collapse all stay enabled whatever the selection.
		expandButton.setEnabled( true );
		collapseButton.setEnabled( true );
    }

}

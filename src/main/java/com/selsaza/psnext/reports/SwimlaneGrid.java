/*
 * Displays a grid whose inner cells each hold a stack of report forms, one per FieldDataProvider
 * in the cell's list, and lets a form be dragged to another cell to give its provider that
 * column's value. The column and row models size columns from the display cells' format scale or
 * from the widest form, and resizeAndRepaint lays every form out once to find maxFormWidth and the
 * row heights. Inner cells are painted and edited by SwimlaneFormEditor, which wraps each
 * SwimlaneFormPane in a BorderPanel and stacks them in a MultiFormPanel inside a scroll pane. A
 * toolkit-wide AWT listener, added in addNotify and removed in removeNotify, follows focus and
 * mouse events inside the grid to set the active pane, change the cursor and start drags, while
 * importFieldData stores the values on drop or paste. lastProvider is shared state: setActivePane
 * and importFieldData write it, and BorderPanel reads it to highlight the active form.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.FDPArrayListDataFlavor;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.AbstractGridCellEditor;
import com.selsaza.psnext.spreadsheet.DefaultGridColumnModel;
import com.selsaza.psnext.spreadsheet.DefaultGridRowModel;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellBorderInfo;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellEditorListener;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.GridDropTarget;
import com.selsaza.psnext.spreadsheet.GridEditorEvent;
import com.selsaza.psnext.spreadsheet.GridTransferData;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

public class SwimlaneGrid extends Grid {
	/** Shown while the pointer is over a form that can be dragged to another lane. */
	static final Cursor DragCursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
	/**
	 * Widest padded form width found by the last resizeAndRepaint; it is reset to 0 at the start
	 * of each run and used as the width of every column above 0 that is fixed-width or has no
	 * display cell.
	 */
	public int maxFormWidth;
	/**
	 * Supplies the texts of the rejection dialog and of the label shown when a form cannot be
	 * built.
	 */
	public static ResourceBundle messages = ExtResourceBundle.forBaseName ("reports.SwimlaneGrid");

	/**
	 * The definition is cast to PrimitiveBlock further down to read its view definition id, so it
	 * must be one.
	 */
	public SwimlaneGrid (FieldIteratorProvider provider, SwimlaneObject.SwimlaneDefinition definition) {
		super (new SwimlaneGridDataModel (provider, definition), null, null);
		
		// Column -1 is always 0 wide. A cell with a format width takes 72 pixels per inch of
		// scale; for example, a scale of 1.5 gives (int) 108.0 = 108 pixels.
		DefaultGridColumnModel columnModel = new DefaultGridColumnModel () {
			@Override
			public int getColumnWidth (int col) {
				if (col == -1) return 0;
				SwimlaneGridDataModel model = (SwimlaneGridDataModel) SwimlaneGrid.this.getGridDataModel ();
				Cell cell = null;
				// Columns above 0 read their width cell from row 0, while column 0 reads it from
				// row 1.
				if (col > 0) cell = model.getDisplayCell (0, col);
				else cell = model.getDisplayCell (1, col);
				if (cell == null || cell.isFixedWidth ()) {
					// Column 0 falls back to the default model width, and every other column to
					// the widest form so that all forms fit.
					if (col == 0) return super.getColumnWidth (col);
					else return SwimlaneGrid.this.maxFormWidth;
				} else return (int)(72.0 * cell.formatInfo.scale);	// cell widths are given in inches
			}

			@Override
			public boolean isColumnVisible (int col) {
				// Only the -1 column is hidden; every column from 0 up stays visible.
				if (col < 0) return false; else
				return true;
			}
			
			@Override
			public boolean isResizable () {
				return true;
			}
		};
		
		setColumnModel (columnModel);

		DefaultGridRowModel rowModel = new DefaultGridRowModel (this, true, true) {
			@Override
			public int getRowHeight (int row) {
				// Negative rows take no height.
				if (row < 0) return 0;
				return super.getRowHeight (row);
			}
			
			@Override
			public boolean isRowHidden (int row) {
				// Row 0 is shown only while the definition's y-cell format is visible; every other
				// row is always shown.
				if (row == 0) return !SwimlaneGrid.this.getDataModel ().definition.getYCell ().formatInfo.isVisible ();
				else return false;
			}

			@Override
			public boolean isEnabled4 () {
				return true;
			}
		};

		setRowModel (rowModel);
		
		// Row heights depend on the grid's own height because tall rows are clipped to it, so they
		// are recomputed on every resize.
		addComponentListener (new ComponentAdapter () {
			@Override
			public void componentResized (ComponentEvent e) {
				SwimlaneGrid.this.resizeAndRepaint ();
			}
		});

		setHorizontalGridLines (false);
		setVerticalGridLines (false);
		// Keeps the -1 column at zero width, matching the column model above.
		getColumnModel ().setColumnWidth (-1, 0);

		setSelectionMode (0);
		setRowMargin (2);
		setCellPaddingX (2);
		setCellEditingEnabled (true);
		initGrid ();

		// Pane transfer handlers export under this flavor, importFieldData accepts it, and it is
		// tied to the definition's view definition id.
		flavor = FDPArrayListDataFlavor.forFieldType (((PrimitiveBlock) definition).viewDefinitionId);
		
		// drag and drop is not set up in this sandbox mode
		if (Util.getSandbox ().accessMode != 256L) {
			// The drop target computes the move action, and the transfer handler imports the
			// dropped provider list through importFieldData.
			getCellPanel ().setDropTarget (new SwimlaneDropTarget (this));
			getCellPanel ().setTransferHandler (new FieldGrid.FieldGridTransferHandler (this, new FieldGrid.FlavorTransferType[] {
				new FieldGrid.FlavorTransferType (flavor, 1)
			}, false));
			// The listener is registered with the toolkit while the grid is displayable, so it sees
			// events of every component; eventDispatched filters for those inside this grid.
			eventListener = new SwimlaneEventListener ();
		}

		// The definition's format can add a report border, colors and a font to the whole grid; a
		// font is applied only when one is set and not null.
		FormatInfo format = definition.format;
		if (format != null) {
			if (format.applyBorders) {
				setBorder (new ReportComponentBorder (format));
			}
			if (format.colorsSet) {
				setBackground (format.background);
				setForeground (format.foreground);
			}
			if (format.fontSet) {
				if (format.font != null) {
					setFont (format.font);
				}
			}
		}
	}

	/**
	 * Stays null when drag and drop is not set up, so addNotify and removeNotify skip
	 * registration.
	 */
	private SwimlaneEventListener eventListener;

	@Override
	public void addNotify () {
		super.addNotify ();
		if (eventListener != null) {
			// The three masks are distinct bits, so adding them equals OR-ing them; focus events
			// are included so that keyboard focus can also change the active pane.
			Toolkit.getDefaultToolkit ().addAWTEventListener (eventListener, AWTEvent.MOUSE_EVENT_MASK + AWTEvent.MOUSE_MOTION_EVENT_MASK + AWTEvent.FOCUS_EVENT_MASK);
		}
	}

	@Override
	public void removeNotify () {
		if (eventListener != null) {
			// Removal comes before super.removeNotify; otherwise the toolkit would keep
			// dispatching every application event to the listener, and keep a reference to this
			// grid, after the grid is no longer displayed.
			Toolkit.getDefaultToolkit ().removeAWTEventListener (eventListener);
		}
		super.removeNotify ();
	}

	public SwimlaneGridDataModel getDataModel () {
		return (SwimlaneGridDataModel) getGridDataModel ();
	}

	/**
	 * Measures each form of each inner cell once and sets row heights: a row takes the tallest
	 * cell, a cell is the sum of its stacked forms, and the minimum is 4. For example, one cell
	 * with padded forms of 100 and 80 and another with one form of 150 give a row of 180; if only
	 * 120 pixels are free, the row is cut to max(120, 150) = 150, so its tallest form stays whole.
	 */
	@Override
	public void resizeAndRepaint () {
		// Not attached to this grid; it records the height of the tallest single form in each row,
		// which is the floor for clipping later.
		DefaultGridRowModel tempRowModel = new DefaultGridRowModel (null, false, true);
		// Keyed by report, so a report returned for several providers is measured only once.
		Map preferredSizes = new HashMap ();
		Sandbox sb = Util.getSandbox ();
		// A separate provider used only to load forms for measuring, so the panes' own providers
		// are left untouched.
		FieldIteratorProvider provider = new FieldIteratorProvider (sb, sb.accessMode);
		SwimlaneGridDataModel model = getDataModel ();
		maxFormWidth = 0;

		FormatInfo format = getDataModel ().definition.format;

		for (int i = 1; i < model.getNumRows (); i++) {
			int height = 4;

			for (int j = 1; j < model.getNumColumns (); j++) {
				List list = model.getCell (i, j);
				if (list != null) {
					int cellHeight = 0;
					
					for (Iterator k = list.iterator (); k.hasNext ();) {
						FieldDataProvider cellProvider = (FieldDataProvider) k.next ();
						
						MasterReport report = model.createReport (cellProvider);
						if (report != null) {
							Dimension dims = (Dimension) preferredSizes.get (report);
							if (dims == null) {
								MasterReport.ReportPanel reportPanel = new MasterReport.ReportPanel (true);
			
								// The cell's provider is put into the context so the measuring
								// panel loads that provider's data.
								provider.putContext (cellProvider.getFieldDataProviderId (), (Object) cellProvider);
								provider.beginLoad (null,true);
			
								reportPanel.loadReport (report,provider);
								dims = reportPanel.getPreferredSize ();
	
								if (format != null && format.applyBorders) {
									// The border is drawn on both the left and the right side, so
									// its width counts twice.
									dims.width = dims.width + 2 * format.borderWidth;
								}
	
								dims.width += 12;	// padding around the form
								dims.height += 12;
								preferredSizes.put (report, dims);
							}
	
							if (dims.width > maxFormWidth) maxFormWidth = dims.width;
							
							// the forms of one cell are stacked, so their heights add up
							cellHeight += dims.height;
							
							// Tracks the tallest single form of the row, which is kept separate
							// from the stacked total in cellHeight.
							if (dims.height > tempRowModel.getStoredRowHeight (i)) {
								tempRowModel.setRowHeight (i, dims.height);
							}
						}
					}
					if (cellHeight > height) height  = cellHeight;
				}
			}

			// Written to the grid's real row model; rows without forms get the minimum of 4.
			getRowModel ().setRowHeight (i, height);
		}
		
		// Row heights have just changed, so the view scrolls back to the first row and column.
		super.setScrollColumn (0);
		super.setScrollRow (0);

		// Rows taller than the visible area are cut down, but not below their tallest form.
		int goodHeight = getHeight () - getRowModel ().getRowHeight (0) - 5;
		// goodHeight is the grid height without row 0 and a 5-pixel margin.
		for (int i = 1; i < model.getNumRows (); i++) {
			if (getRowModel ().getRowHeight (i) > goodHeight) {
				getRowModel ().setRowHeight (i, Math.max (goodHeight, tempRowModel.getStoredRowHeight (i)));
			}
		}
	}

	/**
	 * Layers the colors in order: grid defaults, the definition's format, then the cell's format,
	 * with foreground2 applied last so it overrides the foreground.
	 */
	@Override
	public void configureRenderer (int row, int col, GridCellRendererInfo info) {
		super.configureRenderer (row,col,info);
		Color sbgColor = Util.getGridBackground ();
		info.setForeground (Util.getGridForeground ());
		info.setBackground (sbgColor);

		SwimlaneGridDataModel model = (SwimlaneGridDataModel) getGridDataModel ();

		Cell displayCell = model.getDisplayCell (info.getRow (), info.getColumn ());
		// The focus mark is shown only on a cell that has a display cell and is editable.
		info.setFocused (info.isFocused () && displayCell != null && model.isCellEditable (info.getRow (), info.getColumn ()));
		
		if (getDataModel ().definition.format != null) {
			getDataModel ().definition.format.applyTo (info);
		}
		
		if (displayCell == null) {
			// Cells without a display cell take their format from the definition's filter cell.
			displayCell = getDataModel ().definition.filterCell;
		}
		
		if (displayCell != null && displayCell.getFormat () != null) {
				displayCell.getFormat ().applyTo (info);
				
			if (displayCell.getFormat ().getForeground2 () != null) {
				info.setForeground (displayCell.getFormat ().getForeground2 ());
			}			
		}
	}

	@Override
	public void prepareBorderInfo (int row, int col, GridCellBorderInfo info) {
		// Borders are layered the same way: grid default, the definition's format except on the
		// top left corner, then the cell's own format.
		super.prepareBorderInfo (row,col,info);

		SwimlaneGridDataModel model = (SwimlaneGridDataModel) getGridDataModel ();		
		
		if (getDataModel ().definition.format != null) {
			if (row == 0 && col == 0) {
				// the top left corner keeps its border
			} else {
				getDataModel ().definition.format.applyTo (info);
			}
		}
		
		Cell displayCell = model.getDisplayCell (row,col);
		if (displayCell != null && displayCell.getFormat () != null) {
			displayCell.getFormat ().applyTo (info);
		}

		// The default frame is drawn only when no side has been set, so borders chosen by a format
		// are kept as they are.
		if (model.fieldProvider.showCellBorders && !info.borderTop && !info.borderLeft && !info.borderBottom && !info.borderRight) {
			// draw a border around the report cell
			info.borderTop = true;
			info.borderLeft = true;
			info.borderBottom = true;
			info.borderRight = true;
			info.borderColor = ReportGrid.defaultBackground;
		}
	}

	/**
	 * Rebuilding a SwimlaneFormEditor loads every form of the cell, so the renderer is reused
	 * while painting repeats the same cell; the editor component used for hovering is cached until
	 * the next repaint.
	 */
	public GridCellRenderer cachedRenderer = null;
	public int cachedRow = -1;
	public int cachedColumn = -1;
	public Component cachedEditorComponent;
	public int editorRow;
	public int editorColumn;

	/**
	 * Row 0 and column 0 use the grid's default renderer; inner cells are drawn by a
	 * SwimlaneFormEditor that holds their forms.
	 */
	@Override
	public GridCellRenderer getCellRenderer (int row, int col, Object value) {
		if (row <= 0 || col <= 0) return super.getCellRenderer (row,col,value);
		
		if (isPainting () && cachedRenderer != null && cachedRow == row && cachedColumn == col) {
			return cachedRenderer;
		}
		
		cachedRenderer = new SwimlaneFormEditor (value,getDataModel ());
		cachedRow = row;
		cachedColumn = col;
		return cachedRenderer;
	}

	@Override
	public GridCellEditor getCellEditor (int row, int col, Object value) {
		// Row 0 and column 0 have no editor.
		if (row == 0 || col == 0) return null;
		return new SwimlaneFormEditor (value,getDataModel ());
	}

	/**
	 * Mouse clicks never start cell editing through the grid; presses and drags inside forms are
	 * handled by SwimlaneEventListener.
	 */
	@Override
	public boolean isEditTrigger (MouseEvent e) {
		return false;
	}
	
	@Override
	public void repaint () {
		// Every repaint drops the cached hover component, so the next hover builds the cell's
		// forms afresh with current data.
		cachedEditorComponent = null;
		super.repaint ();
	}

	@Override
	public void repaint (Rectangle r) {
		cachedEditorComponent = null;
		super.repaint (r);
	}

	@Override
	public void repaint (int x, int y, int width, int height) {
		cachedEditorComponent = null;
		super.repaint (x,y,width,height);
	}

	/**
	 * Drop target for the cell panel that accepts a drop as a move.
	 */
	class SwimlaneDropTarget extends GridDropTarget {
		public SwimlaneDropTarget (Grid g) {
			super (g);
		}
		
		@Override
		public int getTextRow () {
			return 1;
		}

		@Override
		public int getTextColumn () {
			return 1;
		}

		@Override
		public int computeDropAction (int dropAction, Point p) {
			// 2 is the standard move action and 0 means no action, so a drop is accepted as a move
			// only in drag mode 1.
			if (getDragMode () == 1) return 2;
			return 0;
		}
	}

	public DataFlavor flavor;
	/**
	 * Provider of the active form pane, or null after the pane loses focus; BorderPanel highlights
	 * the form of this provider.
	 */
	public FieldDataProvider lastProvider;
	
	// Tracks focus and mouse events inside the grid to select form panes and start drags from them.
	class SwimlaneEventListener implements AWTEventListener {
		/**
		 * A drag starts only after the pointer has moved more than this many pixels from the press
		 * point on either axis.
		 */
		public int dragThreshold = 6;
		/**
		 * Set on each press over a form and read by the following drags; a drag over a form is
		 * only reached after a press on one.
		 */
		private Point pressPoint;

		@Override
		public void eventDispatched (AWTEvent event) {
			// Gaining focus inside a form makes that form active; losing focus clears
			// lastProvider.
			if (event instanceof FocusEvent) {
				FocusEvent focusEvent = (FocusEvent) event;
				if (SwimlaneGrid.this.isAncestorOf (focusEvent.getComponent ())) {
					SwimlaneFormPane formPane = (SwimlaneFormPane) SwingUtilities.getAncestorOfClass (SwimlaneFormPane.class,focusEvent.getComponent ());
					if (formPane != null) setActivePane (formPane, focusEvent.getID () == FocusEvent.FOCUS_LOST, false);
				}
			} else if (event instanceof MouseEvent) {
				MouseEvent mouseEvent = (MouseEvent) event;
				// Only mouse events on Swing components inside this grid are handled, and only
				// presses, moves and drags.
				if (!(mouseEvent.getComponent () instanceof JComponent)) return;
				if (!SwimlaneGrid.this.isAncestorOf (mouseEvent.getComponent ())) return;
				if (mouseEvent.getID () != MouseEvent.MOUSE_PRESSED && mouseEvent.getID () != MouseEvent.MOUSE_MOVED && mouseEvent.getID () != MouseEvent.MOUSE_DRAGGED) return;

				JComponent theComponent = (JComponent) mouseEvent.getComponent ();
				SwimlaneFormPane formPane = null;
				Cursor cursor = null;
				Component editorComponent = null;
				
				if (mouseEvent.getID () == MouseEvent.MOUSE_MOVED && theComponent == getCellPanel ()) {
					// If the mouse moves over the grid, find the cell under it and get the
					// components which would be visible there if we were editing that cell.
					
					int col = columnAtPoint (mouseEvent.getPoint ());
					// Skips column 0 and pointers outside the grid, which give Integer.MAX_VALUE;
					// row 0 is skipped the same way below.
					if (col > 0 && col != Integer.MAX_VALUE) {
						int row = rowAtPoint (mouseEvent.getPoint ());
						if (row > 0 && row != Integer.MAX_VALUE) {
							Rectangle cellRectangle = getCellPanel ().getCellRect (row,col,true);
							if (cellRectangle != null) {
								editorComponent = getEditorComponentAt (row,col,cellRectangle);
								if (editorComponent != null) {
									// Convert the point to coordinates of the editor component.
									Point layeredPoint = SwingUtilities.convertPoint (getCellPanel (),mouseEvent.getPoint (),editorComponent);
									// Find out which component contains that point.
									theComponent = (JComponent) SwingUtilities.getDeepestComponentAt (editorComponent,layeredPoint.x,layeredPoint.y);
								}
							}
						}
					}
				}
				
				// A form pane itself can always be dragged.
				if (theComponent instanceof SwimlaneFormPane) {
					formPane = (SwimlaneFormPane) theComponent;	
				} else {
					// See if this is a component that takes input itself - combo boxes, text boxes,
					// checkboxes, etc. 
					formPane = (SwimlaneFormPane) SwingUtilities.getAncestorOfClass (SwimlaneFormPane.class,theComponent);
					if (formPane != null) {
						// Walks up from the hit component to its form pane; any enabled combo box,
						// list, check box, button or editable text field on the way clears
						// theComponent, so that control keeps the mouse and no drag cursor or drag
						// is offered. The walk stops once theComponent is cleared.
						for (Component component = theComponent; component != formPane && theComponent != null; component = component.getParent ()) {
							if (!component.isEnabled ()) continue;
							
							if (component instanceof JComboBox) theComponent = null; else
							if (component instanceof JList) theComponent = null; else
							if (component instanceof JCheckBox) theComponent = null; else
							if (component instanceof JButton) theComponent = null; else
							if (component instanceof JTextField) { 
								if (((JTextField) component).isEditable ()) theComponent = null;
							} 
						}
					}
				}
				
				// A press activates the pane and records the press point. A drag beyond the
				// threshold, for example from (10,10) to (17,12) where 7 > 6, starts a move drag.
				// A move over the cell panel sets the grid cursor, and a move over a pane sets the
				// pane's cursor.
				if (formPane != null) {
					if (mouseEvent.getID () == MouseEvent.MOUSE_PRESSED) {
						setActivePane (formPane, false, true);
						pressPoint = mouseEvent.getPoint ();
					} else if (mouseEvent.getID () == MouseEvent.MOUSE_DRAGGED) {
						// If the cursor is within the form and the mouse is dragged, start a drag with
						// the pane's transfer handler.
						if (theComponent != null && 
							(Math.abs (mouseEvent.getX () - pressPoint.x) > dragThreshold                           || 
							 Math.abs (mouseEvent.getY () - pressPoint.y) > dragThreshold)) {
							formPane.getTransferHandler ().exportAsDrag (formPane,mouseEvent,2);
						}
					} else if (editorComponent != null) {
						if (theComponent != null) {
							cursor = DragCursor;
						}
					} else if (theComponent != null) {
						formPane.setCursor (DragCursor);
					} else {
						formPane.setCursor (null);
					}
				} 

				// The hover component was added to the cell panel only to find what lies under the
				// pointer, so it is taken out again right away.
				if (editorComponent != null) {
					getCellPanel ().remove (editorComponent);
				}
				
				// The grid cursor is cleared unless the pointer is over a draggable part of a cell
				// seen through the cell panel; a null cursor makes the grid use its parent's
				// cursor.
				SwimlaneGrid.this.setCursor (cursor);		
			}
		}
	}

	/**
	 * Reuses the cached editor component while the same cell is asked for and no repaint has
	 * cleared it; otherwise a new editor builds all of the cell's forms. The component is sized to
	 * the cell and added to the cell panel so that deep hit testing works, and the caller must
	 * remove it again.
	 */
	public Component getEditorComponentAt (int row, int col, Rectangle r) {				
		if (cachedEditorComponent == null || editorRow != row || editorColumn != col) {
			Object displayedValue = getGridDataModel ().getCellValue (row,col);
			GridCellEditor editor = (SwimlaneFormEditor) getCellEditor (row,col,displayedValue);	
			GridCellEditorInfo editorInfo = new GridCellEditorInfo (this);
			configureEditor (row,col,null,editorInfo,displayedValue);
			cachedEditorComponent = editor.prepareEditor (editorInfo,displayedValue);
			editorRow = row;
			editorColumn = col;
		}

		cachedEditorComponent.setBounds (r);
		getCellPanel ().add (cachedEditorComponent);
		cachedEditorComponent.validate ();
		return cachedEditorComponent;
	}

	@Override
	public boolean importFieldData (Transferable transferable,Point target,boolean copy,DataFlavor flavor) {
		boolean result = false;

		// The target cell comes from the drop point, or from the selection when there is none; a
		// drop on row 0 or column 0 or outside the grid is refused.
		if (acceptsFlavor (transferable, flavor, this.flavor)) {
			SwimlaneGridDataModel model = getDataModel ();

			// Without a drop point, as on paste, the selected cell is the target; row below zero,
			// column below one or Integer.MAX_VALUE means no cell.
			int row = target != null ? rowAtPoint (target) : getSelectedRow ();
			if (row < 0 || row == Integer.MAX_VALUE) return false;
			
			int col = target != null ? columnAtPoint (target) : getSelectedColumn ();
			if (col <= 0 || col == Integer.MAX_VALUE) return false;
		
			try {		
				Sandbox sb = Util.getSandbox ();
				for (Iterator i = ((ArrayList) transferable.getTransferData (this.flavor)).iterator (); i.hasNext ();) {
					FieldDataProvider provider = (FieldDataProvider)i.next ();
					if (provider == null) continue;
					// Column 1 takes columnValues[0], because column 0 holds no values.
					FieldData fieldData = (FieldData)model.columnValues [col - 1];
					final Field field = ((Cell) model.definition.xCell).field;

					// Each dropped provider gets the column's value in the x-cell field. The first
					// provider that is not writable stops the loop with a message, while providers
					// stored before it keep their new value and still count as success.
					if (field.isWritable ((FieldSandbox) sb,provider,(Slot) null,(FieldContext) null)) {
						field.storeData (Util.getSandbox (),provider,fieldData,null,null);
						result = true;
						if (target != null) selectCell (row,col);
					} else throw new Exception (MessageFormat.format (messages.getString ("Field_0_is_not_editable"),field.getName ()));
					lastProvider = provider;
				}				
			} catch (Exception ex) {
				// Exceptions without a message are dropped without a dialog.
				if (ex.getMessage () != null) {
					MessageDialog.showMessage (ex.getMessage () + messages.getString ("_n_nChange_rejected_"),0);
				}
			}
		}
		
		// After any successful store, a sandbox event is fired with the code from
		// getDropCursorType, and the grid is repainted.
		if (result) {
			Util.getSandbox ().getEventDispatcher ().fireEvent (this,getDropCursorType ());
			repaint ();
		}
		
		return result;
	}

	/**
	 * Maps the definition's provider id to the event code fired after a drop; ids other than 1, 2
	 * and 6 get 101.
	 */
	public int getDropCursorType () {
		switch (getDataModel ().definition.getProviderId ()) {
		case 1:
			return 102;
		case 2:
			return 101;
		case 6:
			return 19;
		}
		return 101;
	}

	/**
	 * Makes the pane's provider the sandbox's active provider, or clears lastProvider when focus
	 * is lost, then repaints the surrounding MultiFormPanel so the BorderPanel highlights follow.
	 */
	public void setActivePane (SwimlaneFormPane formPane, boolean lostFocus, boolean fromMouse) {
		lastProvider = lostFocus ? null : formPane.provider;
		if (lastProvider != null) Util.getSandbox ().setActiveProvider (lastProvider.getFieldDataProviderId (),lastProvider);
		MultiFormPanel multiForm = (MultiFormPanel) SwingUtilities.getAncestorOfClass (MultiFormPanel.class,formPane);
		if (multiForm != null) {
			multiForm.repaint ();
		}
	}

	/**
	 * Form pane bound to a single provider; it loads its report once in the constructor instead of
	 * on init.
	 */
	class SwimlaneFormPane extends ReportFormsPane {
		public FieldDataProvider provider;
		
		public SwimlaneFormPane (Sandbox sb, MasterReport report, FieldDataProvider provider) {
			super (sb, report, sb.accessMode);
			this.provider = provider;
			loadReport (report);
			// Drag source setup is skipped in the same sandbox mode as the grid's drop setup.
			if (sb.accessMode != 256L) {
				setTransferHandler (new SwimlaneFormTransferHandler (provider));
				// a registered mouse listener keeps mouse events on this pane
				addMouseListener (new MouseAdapter () {});
			}
		}

		@Override
		public boolean isLoadOnInit () {
			return false;
		}
		
		@Override
		public FieldDataProvider createProvider () {
			// Puts the bound provider into the field provider's context under its own id, so the
			// form reads that provider's data.
			if (provider != null) {
				fieldProvider.putContext (provider.getFieldDataProviderId (),(Object) provider);
			}
			
			return provider;
		}
		
		@Override
		public boolean isActive () {
			return true;
		}
		
		@Override
		public void refreshContent () {
			// Reloads the report with the pane's field provider before any pending update is
			// applied.
			panel.loadReport (report,fieldProvider);
			applyPendingUpdate ();
		}
		
		@Override
		public boolean isReady () {
			return true;
		}

		@Override
		public void onMessage (Object source, int activity) {
			// Codes of the first group are looked up as field codes and cause an update when no
			// field matches or when the report contains the field. Codes of the second group
			// always cause an update, and all other codes are ignored.
			boolean needUpdate = false;
			switch (activity) {
			case 4:
			case 8:
			case 12:
			case 16:
			case 42:
			case 105:
			case 162:
			case 210:
			case 212:
			case 213:
				Field field = sandbox.getFieldTable ().getFieldByCode (activity);
				if (field == null || report.containsField (sandbox,field)) needUpdate = true;
				break;
			case 43:
			case 101:
			case 102:
			case 103:
			case 104:
			case 107:
			case 110:
			case 113:
			case 157:
			case 158:
				needUpdate = true;
				break;
			}
			
			if (needUpdate) {
				// The field provider's state is pushed and popped around the update, so the update
				// does not leave it changed.
				fieldProvider.pushState ();
				applyPendingUpdate ();				
				fieldProvider.popState ();
			}
		}
		
		class SwimlaneFormTransferHandler extends TransferHandler {
			public FieldDataProvider provider;

			public SwimlaneFormTransferHandler (FieldDataProvider provider) {
				this.provider = provider;
			}

			@Override
			public int getSourceActions (JComponent component) {
				// Offers only the move action (2).
				return 2;
			}

			@Override
			public Transferable createTransferable (JComponent component) {
				// Wraps this pane's single provider in a list under the grid's flavor, which is
				// the list form that importFieldData reads back.
				GridTransferData transferData = new GridTransferData ();
				List list = new ArrayList ();
				list.add (provider);
				transferData.addItem (SwimlaneGrid.this.flavor,list);
				return transferData;
			}
		}
	}
	
	/**
	 * Holds one form and paints a black background behind it while it belongs to lastProvider.
	 * Only the children are painted after that, so the panel's own background and border are
	 * skipped.
	 */
	class BorderPanel extends JPanel {
		public BorderPanel (Component comp) {
			setBorder (BorderFactory.createEmptyBorder ( 0, 0, 0, 0));
			setLayout (new BorderLayout ());
			add (comp, BorderLayout.CENTER);
			setBackground (Util.getFormBorderColor ());
		}

		@Override
		public void paint (Graphics graphics) {
	   	  Component comp = ((BorderLayout) getLayout ()).getLayoutComponent (BorderLayout.CENTER);		
			if (comp instanceof SwimlaneFormPane && lastProvider == ((SwimlaneFormPane) comp).provider) {
				graphics.setColor (Color.BLACK);
				graphics.fillRect (0,0,getWidth (),getHeight ());
			}
			super.paintChildren (graphics);
		}
	}

	/**
	 * Stacks forms in one column with 2-pixel gaps, kept at their preferred size in the top left
	 * corner. Only add(Component) is redirected to rowPanel; the constructor's add with
	 * constraints places rowPanel on this panel itself.
	 */
	class MultiFormPanel extends JPanel {
		public JPanel rowPanel = new JPanel ();
		public GridLayout rowLayout; 
				
		public MultiFormPanel () {
			setLayout (new ExtGridBagLayout ());
			setBorder (BorderFactory.createEmptyBorder (2,2,2,2));
			setBackground (Util.getGridBackground ());
			
			rowPanel.setBackground (Util.getGridBackground ());
			rowPanel.setBorder (null);
				
			GridBagConstraints rowConstraints = new GridBagConstraints (0,0, 1,1, 0.0,1.0, GridBagConstraints.NORTHWEST,GridBagConstraints.NONE, new Insets (0,0,0,0), 0,0);
			add (rowPanel,rowConstraints);
			
			rowLayout = new GridLayout (0,1,2,2);
			rowPanel.setLayout (rowLayout);
		}

		@Override
		public Component add (Component comp) {
			// The GridLayout starts with 0 rows, so each add grows it by one; after three adds it
			// has three rows, one per form.
			rowLayout.setRows (rowLayout.getRows () + 1);
			return rowPanel.add (comp);
		}
	}
	
	/**
	 * Serves as both renderer and editor by returning the same scroll pane of forms, and passes
	 * the events of the forms' inner editors and input grids on as its own editing events.
	 */
	class SwimlaneFormEditor extends AbstractGridCellEditor implements GridCellRenderer, GridCellEditorListener, GridDataListener {
		public JScrollPane scrollPane;
		public MultiFormPanel formPanel;
		public SwimlaneGridDataModel dataModel;
		
		public SwimlaneFormEditor (Object value, SwimlaneGridDataModel dataModel) {
			this.dataModel = dataModel;
			formPanel = new MultiFormPanel ();
			
			FormatInfo format = dataModel.definition.format;
			if (format != null) {
				if (format.colorsSet) {
					formPanel.setBackground (format.background);
					formPanel.rowPanel.setBackground (format.background);
				}
			}
			
			scrollPane = new JScrollPane (formPanel);
			scrollPane.setBorder (null);
			
			// A value that is not a List gives an empty panel.
			if (value instanceof List) {
				for (Iterator i = ((List) value).iterator (); i.hasNext ();) {
					formPanel.add (createFormPanel (i.next ()));
				}
			}
		}
		
		/**
		 * Walks the report's generators, listening to input field editors and input grids, and
		 * recurses into nested result reports. Each nested report id is visited only once through
		 * done, which also stops loops between reports.
		 */
		public void registerListeners (MasterReport report,Set done) {
			for (Iterator iterator = report.iterateGenerators (Util.getSandbox ());iterator.hasNext ();) {
				Object object = iterator.next ();
				
				if (object instanceof ReportInputField) {
					GridCellEditor cellEditor = ((ReportInputField)object).editor;
					if (cellEditor != null) cellEditor.addEditorListener (this);
				} else if (object instanceof ReportUIObject) {
					MasterReport innerReport = ((ReportUIObject)object).resultReport;
					if (innerReport != null && !done.contains (innerReport.getReportId ())) {
						done.add (innerReport.getReportId ());
						registerListeners (innerReport,done);
					}
				} else if (object instanceof ReportInputGrid) {
					JPanel panel = ((ReportInputGrid)object).getPanel ();
					if (panel instanceof Grid) ((Grid)panel).addGridDataListener ((GridDataListener) SwimlaneFormEditor.this);
				} 
			}			  			 
		}
		
		public JPanel createFormPanel (Object value) {
			if (value instanceof FieldDataProvider) {
				FieldDataProvider cellProvider = (FieldDataProvider) value;
				MasterReport report = dataModel.createReport (cellProvider);
				if (report != null) {
					// Each form works on its own copy of the report.
					report = report.duplicate (Util.getSandbox ());
					final SwimlaneFormPane formsPane = new SwimlaneFormPane (Util.getSandbox (),report,cellProvider);
					registerListeners (report,new HashSet ());
					return new BorderPanel (formsPane);
				}
			}
			
			// Shown when the value is not a provider or no report exists for it.
			return new BorderPanel (new JLabel (messages.getString ("Could_not_find_form")));
		}
		
		/**
		 * The editor holds no value of its own; the forms store their data themselves.
		 */
		@Override
		public void setValue3 (Object val) {
		}

		@Override
		public Object getValue3 () {
			return null;
		}

		@Override
		public Component prepareRenderer (GridCellRendererInfo rendererInfo, Object value) {
			return scrollPane;
		}

		@Override
		public Component prepareEditor (GridCellEditorInfo editorInfo, Object value) {
			return scrollPane;
		}

		@Override
		public boolean canEditCell (GridCellEditorInfo editorInfo, int clicks, int modifiers) {
			return true;
		}

		@Override
		public void focusEditor (EventObject triggerEvent, Component editor, GridCellEditorInfo editorInfo) {
		}

		/**
		 * The editor's listener callbacks pass on the event received from an inner editor.
		 */
		@Override
		public void editingStarted (GridEditorEvent event) {
			fireEditingStarted ();
		}
		
		@Override
		public void editingStopped (GridEditorEvent event) {
			fireEditingStopped (event.committed,event.cancelled);
		}

		@Override
		public void onDataChanged (GridDataEvent event) {
			// A data change in an inner input grid is reported as a committed end of editing.
			fireEditingStopped (true,false);
		}

		@Override
		public void editingCanceled (GridEditorEvent event) {
			fireEditingCancelled ();
		}
	}
}

package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.DatedFieldDataSlot;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.framework.MemoFieldGridCellEditor;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.ResourceBundle;

import javax.swing.JPanel;

/**
 * Implements a simple Dialog that shows the slots in a grid
 */
public class FieldMemoSlotEditDialog extends ExtJDialog implements ActionListener
{

	// String constants
	public static ResourceBundle resourceBundle =
		ExtResourceBundle.getBundle("spreadsheet.FieldMemoSlotEditDialog");

	public static final GridColHeaderInfo columnHeaderInfo =
		new GridColHeaderInfo(FieldMemoSlotEditDialog.resourceBundle, "Comment");

	private ExtListIterator slotIterator;
	private LinkedNodeList slotList;

	// tool bar and buttons
	private ExtJToolBar toolBar = new ExtJToolBar();
	private ExtJButton deleteButton = new ExtJButton();

	private ExtJButton okButton = new ExtJButton();
	private ExtJButton cancelButton = new ExtJButton();
	private ExtJButton helpButton = new ExtJButton();

	// the grid to update the slots
	private SlotGrid slotGrid;

	public JPanel buttonPanel = new JPanel();
	public GridLayout buttonLayout = new GridLayout();

	// indicates whether the slots were confirmed with OK
	private boolean confirmed = false;

	/**
	 * Despite its name this returns whether the dialog was closed with OK.
	 */
	public boolean getFieldData() {return confirmed;}
	
	public void setConfirmed(boolean flag){ confirmed = flag;}
	
	/**
	 * Creates the dialog for editing the given memo slots.
	 */
	public FieldMemoSlotEditDialog(Sandbox theUob, ExtListIterator theSlotIterator, FieldFormat format)
	{
		super(Client.getMainFrame(), resourceBundle, "Time_phased_Memo_Edit", true);
		slotIterator = theSlotIterator;
		// The grid edits a copy, so cancel leaves the caller's slots untouched.
		slotList = SlotGrid.copySlots(slotIterator);
		slotGrid = new FieldMemoSlotGrid(theUob, slotList, format);
		try
		{
			initialize();
		}
		catch (Exception exception)
		{
			ErrorProcessing.handleException(exception, "Initialization error in FieldMemoSlotEditDialog");
		}
		// Size is set after initialize so layout preferences do not override it.
		setSize(300, 300);

		// add listeners
		deleteButton.addActionListener(this);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		helpButton.addActionListener(this);
	}

	/**
	 * Prepares the gui.
	 */
	private void initialize() throws Exception
	{
		// configure actions
		ExtAction tmpAction;

		tmpAction = new ExtAction(resourceBundle, "", "Delete_Tip", ImageUtil.getImageIcon("delete.png"));
		tmpAction.setPrimaryText("tbactionDeleteRowDialog");
		deleteButton.installAction(tmpAction);

		// build the tool bar
		toolBar.setRequestFocusEnabled(false);
		toolBar.setBorderPainted(false);
		toolBar.setFloatable(false);
		toolBar.add(deleteButton);

		buttonPanel.setLayout(buttonLayout);
		buttonLayout.setHgap(12);
		buttonLayout.setColumns(3);
		buttonPanel.add(okButton, null);
		buttonPanel.add(cancelButton, null);
		buttonPanel.add(helpButton, null);
		okButton.setBundleText(resourceBundle, "OKBtn");
		cancelButton.setBundleText(resourceBundle, "CancelBtn");

		helpButton.setBundleText(resourceBundle, "HelpBtn");

		getContentPane().setLayout(new ExtGridBagLayout());

		// add the components to the dialog
		getContentPane().add(
			toolBar,
			new GridBagConstraints(
				0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
		getContentPane().add(
			slotGrid,
			new GridBagConstraints(
				0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
		getContentPane().add(
			buttonPanel,
			new GridBagConstraints(
				0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));

		slotGrid.setGridName("gridMemoSlot");
	}

	/**
	 * Sets the initial focus component in the panel
	 * before showing the dialog.
	 */
	@Override
	public void show()
	{
		slotGrid.requestFocus();
		super.show();
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == deleteButton)
		{
			// we need to iterate over the selected rows from highest
			// to lowest so we only delete the correct rows!
			int[] rows = slotGrid.getSelectedRows(false);
			// Removing from highest to lowest index keeps the indexes of rows not yet removed
			// valid.
			for (int i = rows.length - 1; i >= 0; i--)
			{
				int r = rows[i];
				// we delete everything but the first slot
				if (r > 0 && r < slotList.size())
				{
					// Row 0 is never removed, so at least the first slot survives.
					slotList.remove(r);
				}
			}
			repaint();
		}
		else if (e.getSource() == okButton)
		{
			if (slotGrid.validateSlots())
			{
			    // Slots are sorted by SlotCompare before end dates are derived from neighbours.
			    Collections.sort(slotList,new SlotGrid.SlotCompare());
				// The caller's slots are replaced only after validation passes.
				slotIterator.flush();
				// ensure all slots have proper start & end dates
				ExtIterator i = slotList.createIterator();
				// The last slot ends at Long.MAX_VALUE and each earlier slot ends where the next
				// one starts; for starts 10, 20, 30 the ends are 20, 30, MAX_VALUE.
				long newEnd = Long.MAX_VALUE;
				i.moveToEnd();
				// Walking backwards gives each slot's end from the following slot's start.
				while (i.hasPrevious())
				{
					DatedFieldDataSlot slot = (DatedFieldDataSlot) i.previous();
					slot.setEnd(newEnd);
					newEnd = slot.getStart();
					// Slots are inserted while walking from last to first.
					slotIterator.insertItem(slot);
				}
				setConfirmed(true);
				this.dispose();
			}
		}
		else if (e.getSource() == cancelButton)
		{
			setConfirmed(false);
			this.dispose();
		}
		else if (e.getSource() == helpButton)
		{
			openHelp("dlgTimePhasedTextEdit");
		}
	} // actionPerformed

	/**
	 * Sets whether the editor is enabled.
	 */
	@Override
	public void setEnabled(boolean bln)
	{
		deleteButton.setEnabled(bln);
		slotGrid.setEnabled(bln);

		if (!bln)
		{
			// When disabled, OK is hidden and cancel becomes a Close button, so the slots cannot
			// be committed.
			okButton.setVisible(false);
			okButton.setEnabled(false);
			// adjust the cancel button to be close
			cancelButton.setBundleText(resourceBundle, "Close");
		}
	} // setEnabled

	/**
	 * Specific grid for diaplying all slots
	 */
	class FieldMemoSlotGrid extends SlotGrid implements ActionListener
	{
		// the comment editor and renderers
		private FieldGridTextRenderer textRenderer2 = new FieldGridTextRenderer();
		/**
		 * The button renderer wraps the same text renderer used when not editing, so both share
		 * its state.
		 */
		private GridCellWithButtonRenderer buttonRenderer2 = new GridCellWithButtonRenderer(textRenderer2, 1);
		private FieldGridTextEditor textEditor4;
		private MemoFieldGridCellEditor commentEditor;

		/**
		 * Creates the memo slot grid.
		 */
		public FieldMemoSlotGrid(Sandbox uob, LinkedNodeList slotList, FieldFormat format)
		{
			super(uob, slotList);

			// setup the comment editors
			textEditor4 = new FieldGridTextEditor(uob);
			// The comment editor has no sandbox and uses the default text field for its data.
			commentEditor = new MemoFieldGridCellEditor(null, Util.getDefaultTextField(), FieldMemoSlotEditDialog.resourceBundle.getString("Comment"));
			commentEditor.getEditButton().addActionListener(this);
		}

		/**
		 * Returns the number of columns in the grid.
		 */
		@Override
		public int getNumColumns()
		{
			// Column 0 holds the date from SlotGrid and column 1 the comment.
			return 2;
		}

		/**
		 * Returns a column header for the specified column.  This may be
		 * a string or a Component (to create a multi-line header).
		 */
		@Override
		public Object getColumnHeaderValue(int col)
		{
			if (col == 1)
			{
				return FieldMemoSlotEditDialog.columnHeaderInfo.text;
			}
			else
				return super.getColumnHeaderValue(col);
		}

		/**
		 * Returns info for help in the column header.
		 */
		@Override
		public HelpInfo getColumnHeaderHelpInfo(int column)
		{
			HelpInfo info;

			switch (column)
			{
				case 0 :
					info = new HelpInfo(dateColumnHeaderInfo);
					break;

				case 1 :
					info = new HelpInfo(FieldMemoSlotEditDialog.columnHeaderInfo);
					break;

				default :
					info = null;
					break;
			}
			return info;
		}

		/**
		 * Returns true if the cell, specified by the row and column, is editable.
		 */
		@Override
		public boolean isCellEditable(int row, int column)
		{
			return true;
		}

		/**
		 * Returns the data to be displayed in a cell.
		 */
		@Override
		public Object getCellValue(int row, int column)
		{
			Object value;
			DatedFieldDataSlot slot;

			if (column == 1)
			{
				// A negative row asks for the header text.
				if (row < 0)
				{
					value = FieldMemoSlotEditDialog.columnHeaderInfo.text;
				}
				else if (row < slots.size())
				{
					slot = (DatedFieldDataSlot) slots.get(row);
					if (slot == null)
					{
						value = "";
					}
					else if (slot.getData() == null)
					{
						value = "";
					}
					else
					{
						// A null format formats the data with its defaults.
						value = slot.getData().format2( (FieldFormat) null);
					}
				}
				else
				{
					value = super.getCellValue(row, column);
				}
			}
			else
			{
				value = super.getCellValue(row, column);
			}
			return value;
		}

		/**
		 * Sets the data for a cell.
		 */
		@Override
		public boolean setCellValue(Object value, int row, int column)
		{
			int nextColumn = 1;
			boolean performed;
			DatedFieldDataSlot slot = null;
			// Writing past the last row appends a new slot starting now.
			if (row >= slots.size())
			{
				slot = new DatedFieldDataSlot();
				slot.setStart(System.currentTimeMillis());
				slots.addLast(slot);
			}

			if (column == 0)
			{
				performed = super.setCellValue(value, row, column);
			}
			else
			{
				((DatedFieldDataSlot) slots.get(row)).setData(new FieldStringData(Util.getSandbox(), value.toString()));
				performed = true;
			}

			if (performed)
			{
				// When a row was appended, cells from that row to the end are refreshed instead of
				// just the row.
				fireCellsChanged(row, -1, slot != null ? -1 : row, -1);
			}
			else
			{
				// A slot added for a rejected edit is removed so failed edits leave the list
				// unchanged.
				if (slot != null)
					slots.remove(slot);
			}

			return performed;
		}

		/**
		 * Prepare renderer for the slot grid
		 */
		@Override
		public Component prepareRenderer(GridCellRendererInfo info, Object value)
		{
			Component component;

			if (info.getColumn() == 1)
			{
				// check for a button (elipsis) cell that we
				// are editing so display the text in the editor
				if (info.isEditing())
				{
					component = buttonRenderer2.prepareRenderer(info, value);
				}
				else
				{
					component = textRenderer2.prepareRenderer(info, value);
				}
			}
			else
				component = super.prepareRenderer(info, value);
			return component;
		}

		/**
		 * Returns a editor component for the specified cell.
		 */
		@Override
		public GridCellEditor getCellEditor(int row, int column, Object value)
		{
			GridCellEditor editor;

			if (column == 1)
			{
				// The value is stored in textEditor4, but editing goes through commentEditor; a
				// non-string value would fail this cast.
				textEditor4.setValue3((String) value);
				editor = commentEditor;
			}
			else
			{
				editor = super.getCellEditor(row, column, value);
			}
			return editor;
		}
	}
}

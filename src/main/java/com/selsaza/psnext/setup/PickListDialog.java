/*
 * Shows a pick list's entries in an outline grid where the user edits each entry's display value,
 * code and alias values, inserts, deletes, reorders and changes nesting, and renames the list. All
 * edits go to a clone of the passed pick list. The inner DataModel reads and writes that clone
 * through the static accessors at the end of the class, and OutlineGrid draws column 0 as outline
 * nodes. Only the OK button copies the clone's contents, rebuilt alias values and the new name
 * back into the original and saves the current user's data block. Cancel or Close simply disposes,
 * so the original is untouched.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.AliasMapList;
import com.selsaza.psnext.fieldengine.EditablePickListEntry;
import com.selsaza.psnext.fieldengine.NamedPickList;
import com.selsaza.psnext.fieldengine.PickListCollection;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellTextRenderer;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridRowModel;
import com.selsaza.psnext.spreadsheet.OutlineAdjustmentEvent;
import com.selsaza.psnext.spreadsheet.OutlineAdjustmentListener;
import com.selsaza.psnext.spreadsheet.OutlineNodeEditor;
import com.selsaza.psnext.spreadsheet.OutlineNodeRenderer;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class PickListDialog extends ExtJDialog implements ActionListener
{
	private static final long	serialVersionUID = 1L;
	public static ResourceBundle	resourceBundle						= ExtResourceBundle.loadBundle("setup.PickListDialog");
	/**
	 * Column header texts: index 0 for the value column, 1 for the code column, 2 a MessageFormat
	 * pattern whose {0} is filled with an alias name for every alias column.
	 */
	private static final GridColHeaderInfo[] headerInfo = new GridColHeaderInfo[3];

	static
	{
		headerInfo[0] = new GridColHeaderInfo(resourceBundle, "Value");
		headerInfo[1] = new GridColHeaderInfo(resourceBundle, "Code");
		headerInfo[2] = new GridColHeaderInfo(resourceBundle, "AliasColHeader");
	}

	/**
	 * Clone of the caller's pick list that receives every edit until OK is pressed.
	 */
	private NamedPickList		workingPickList;
	/**
	 * Set when OK is pressed and read back through getFieldData.
	 */
	private boolean				confirmed;
	private boolean				readOnly;

	private OutlineGrid			grid;

	private ExtJLabel			label								= new ExtJLabel();
	private ExtJTextField		nameField							= new ExtJTextField();
	private ExtJToolBar			toolBar								= new ExtJToolBar();
	private ExtJButton			insertButton						= new ExtJButton();
	private ExtJButton			deleteButton						= new ExtJButton();
	private ExtJButton			indentButton						= new ExtJButton();
	private ExtJButton			outdentButton						= new ExtJButton();
	private JPanel				buttonPanel							= new JPanel();
	private ExtJButton			closeButton							= new ExtJButton();
	private ExtJButton			okButton							= new ExtJButton();
	private ExtJButton			helpButton							= new ExtJButton();
	private GridLayout			gridLayout							= new GridLayout();
	private ExtJButton			moveUpButton						= new ExtJButton();
	private ExtJButton			moveDownButton						= new ExtJButton();

	// parent for reference to other picklists
	private PickListCollection	collection;
	/**
	 * Its state decides whether every alias gets a column or only the selected alias does.
	 * Toggling it rebuilds the grid columns.
	 */
	private ExtJCheckBox showAllAliasesBox = new ExtJCheckBox(resourceBundle.getString("Show_All_Aliases"));
	/**
	 * The caller's original list, written only when OK is pressed.
	 */
	public NamedPickList pickList;
	
	/**
	 * Alias maps loaded from the working list; their positions are the attribute indexes used for
	 * alias columns.
	 */
	public ArrayList aliases;
    /**
     * Alias shown in the single third column when not all aliases are shown. Null means no alias
     * column is shown.
     */
    public AliasMapList.AliasMap selectedAlias = null;

	public PickListDialog(Sandbox sandbox, PickListCollection collection, NamedPickList pickList, boolean readOnly)
	{
		super(Client.getMainFrame(), resourceBundle, "Pick_List", true);
		setName("dlgPickList");
		// Cloning lets Cancel discard edits simply by disposing the dialog.
		this.workingPickList = (NamedPickList) pickList.clone();
		this.pickList = pickList;
		this.collection = collection;
		confirmed = false;
		
		selectedAlias = sandbox.getAliasMapList().getPreferredAlias();
        // An inactive preferred alias is treated as no alias, so the grid shows only the value and
        // code columns unless all aliases are shown.
        if (selectedAlias != null && selectedAlias.isActive() == false)
        {
        	selectedAlias = null;
        }
        
        aliases = workingPickList.loadAliasMaps(sandbox);
        
		// The grid is built before readOnly is assigned. This is harmless because DataModel reads
		// readOnly only when cells are queried.
		grid = new OutlineGrid(new DataModel(), null, null, false, true);
		this.readOnly = readOnly;
		grid.setResizeMode(2);

		nameField.setText((workingPickList.describe()));

		try
		{
			// A failure while laying out the widgets is reported, not rethrown, so the dialog is
			// still sized and its listeners are still attached.
			jbInit();
		}
		catch (Exception ex)
		{
			ErrorProcessing.reportWithContext(ex, "Initialization error in PickListDialog");
		}
		setSize(500, 300);

		// define action listener for widgets
		okButton.addActionListener(this);
		closeButton.addActionListener(this);
		helpButton.addActionListener(this);
		insertButton.addActionListener(this);
		deleteButton.addActionListener(this);
		indentButton.addActionListener(this);
		outdentButton.addActionListener(this);
		moveUpButton.addActionListener(this);
		moveDownButton.addActionListener(this);
	}

	/**
	 * Lays out rows in a grid bag: name label and field in row 0, the editing toolbar in row 1
	 * (only when editable), the grid in row 2 taking all extra space, the alias checkbox in row 3
	 * when it applies, and the button panel in row 5.
	 */
	private void jbInit() throws Exception
	{
		// load resources for buttons
		ExtAction newRow = new ExtAction(resourceBundle, "", "InsertBefore_Tip", ImageUtil.getIcon("insertbefore.png"));
		newRow.setCommandKey("tbactionInsertRowBeforeDialog");
		insertButton.setExtAction(newRow);

		ExtAction moveUp = new ExtAction(resourceBundle, "", "ArrowUp_Tip", ImageUtil.getIcon("arrowup.png"));
		moveUp.setCommandKey("tbactionMoveUpPickList"); 
		moveUpButton.setExtAction(moveUp);

		ExtAction moveDown = new ExtAction(resourceBundle, "", "ArrowDown_Tip", ImageUtil.getIcon("arrowdown.png"));
		moveDown.setCommandKey("tbactionMoveDownPickList"); 
		moveDownButton.setExtAction(moveDown);

		ExtAction deleteRow = new ExtAction(resourceBundle, "", "Delete_Tip", ImageUtil.getIcon("delete.png"));
		deleteRow.setCommandKey("tbactionDeleteRowDialog");
		deleteButton.setExtAction(deleteRow);

		ExtAction indent = new ExtAction(resourceBundle, "", "Indent_Tip", ImageUtil.getIcon("indent.png"));
		indent.setCommandKey("tbactionIndentPickList"); 
		indentButton.setExtAction(indent);

		ExtAction outdent = new ExtAction(resourceBundle, "", "Outdent_Tip", ImageUtil.getIcon("outdent.png"));
		outdent.setCommandKey("tbactionOutdentPickList"); 
		outdentButton.setExtAction(outdent);

		getContentPane().setLayout(new ExtGridBagLayout());
		label.setTextKey(resourceBundle, "Pick_List_name_");

		label.setLabelFor(nameField);
		grid.setBorder(BorderFactory.createLoweredBevelBorder());
		toolBar.setRequestFocusEnabled(false);
		toolBar.setBorderPainted(false);
		toolBar.setFloatable(false);

		toolBar.add(insertButton);
		toolBar.add(deleteButton);
		toolBar.addSeparator();
		toolBar.add(moveUpButton);
		toolBar.add(moveDownButton);
		toolBar.add(outdentButton);
		toolBar.add(indentButton);

		// In read-only mode there is nothing to cancel, so the button is labelled Close and the OK
		// button is left out below.
		closeButton.setTextKey(resourceBundle, readOnly ? "Close" : "Cancel");
		okButton.setTextKey(resourceBundle, "OK");
		helpButton.setTextKey(resourceBundle, "Help");
		buttonPanel.setLayout(gridLayout);
		gridLayout.setHgap(12);
		this.getRootPane().setDefaultButton(okButton);

		getContentPane().add(label, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(6, 6, 6, 3), 0, 0));
		getContentPane().add(nameField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(6, 3, 6, 6), 0, 0));
		if (!readOnly)
		{
			getContentPane().add(toolBar, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		}
		getContentPane().add(grid, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH, new Insets(0, 6, 6, 6), 0, 0));
		// The checkbox is offered only if there is something more to show: more than one alias, or
		// no selected alias so that no alias column appears by default. Its text differs between
		// these two cases.
		if (aliases.size() > 1 || selectedAlias == null)
		{
			if(selectedAlias == null)
			{
				showAllAliasesBox.setTextKey(resourceBundle, "Show_All_Aliases_currently");		
			}
			else
			{
				showAllAliasesBox.setTextKey(resourceBundle, "Show_All_Aliases_else_show");		
			}	
			getContentPane().add(showAllAliasesBox, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 6), 0, 0));
		}

		showAllAliasesBox.addActionListener(new ActionListener()
				{
			public void actionPerformed(ActionEvent arg0)
			{
				// The column count depends on the checkbox, so the cells are refreshed and the
				// columns rebuilt.
				grid.refreshCells(-1,-1,-1,-1);
				grid.rebuildColumns();
			}
				});

		getContentPane().add(buttonPanel, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		nameField.setEditable(readOnly ? false : true);    

		if (!readOnly)
		{
			buttonPanel.add(okButton, null);
		}
		buttonPanel.add(closeButton, null);
		buttonPanel.add(helpButton, null);
	}

	@Override
	public void show()
	{
		// Focus is requested before the superclass show so that the grid holds focus when the
		// dialog appears.
		grid.requestFocus();
		super.show();
	}

	/**
	 * Returns true once OK has been pressed. It is also true if OK was pressed but the name was
	 * rejected as a duplicate.
	 */
	public boolean getFieldData()
	{
		return confirmed;
	}

	public void actionPerformed(ActionEvent event)
	{
		if (event.getSource() == okButton)
		{
			confirmed = true;

			// check uniqueness of name in collection
			String sName = nameField.getText();
			// An empty name skips the uniqueness check. On a clash a notice is shown and the
			// dialog stays open with nothing copied back.
			if (sName.length() > 0 && collection.findByName(sName, pickList) != null)
			{
				MessageDialog.showNotice(this, resourceBundle, "Please_choose_a_unique_name");
				return;
			}

			// The alias values are rebuilt from the working list before its entries replace the
			// original's contents.
			pickList.aliasValues = workingPickList.rebuildValues(aliases);
			pickList.setContents((List) workingPickList);
			pickList.setName(sName);
			
			Util.getApplication().getCurrentUser().getUserDataBlock().save(Util.getApplication(), Util.getApplication().getCurrentUser());
			dispose();
		}
		else if (event.getSource() == closeButton)
		{
			dispose();
		}
		else if (event.getSource() == helpButton)
		{
			openHelp("dlgPickList");
		}
		else if (event.getSource() == insertButton)
		{
			// When the selected row is the trailing blank row, the new empty entry is appended.
			// Otherwise it goes at the selected row, and no selection (-1) is clamped to row 0.
			if (grid.getSelectedRow() == workingPickList.getEntryCount())
			{
				workingPickList.insertEntry(-1, "", "");	
				
			}
			else
			{
				workingPickList.insertEntry(Math.max(grid.getSelectedRow(), 0),"", "");
			}
			grid.repaint();
		}
		else if (event.getSource() == deleteButton)
		{
			int[] selected = grid.getSelectedRows(true);

			// Removes from the highest selected row down, so each removal leaves the indexes of
			// rows still to be removed unchanged. Rows at or past the entry count (the blank row)
			// are skipped.
			for (int i = selected.length - 1; i >= 0; i--)
			{
				if (selected[i] < workingPickList.getEntryCount())
				{
					workingPickList.remove(workingPickList.getEntryAt(selected[i]));
				}
			}
			grid.repaint();
		}
		else if (event.getSource() == indentButton)
		{
			int[] selected = grid.getSelectedRows(false);

			// Each selected real entry has detach called in ascending row order, then the outline
			// is recomputed.
			for (int i = 0; i < selected.length; i++)
			{
				if (selected[i] < workingPickList.getEntryCount())
				{
					workingPickList.getEntryAt(selected[i]).detach();
				}
			}
			grid.refreshOutline();
			grid.repaint();
			
		}
		else if (event.getSource() == outdentButton)
		{
			int[] selected = grid.getSelectedRows(false);

			// Selected entries have moveUpLevel called from the last row to the first. The blank
			// row is skipped.
			for (int i = selected.length - 1; i >= 0; i--)
			{
				if (selected[i] < workingPickList.getEntryCount())
				{
					workingPickList.getEntryAt(selected[i]).moveUpLevel();
				}
			}
			grid.refreshOutline();
			grid.repaint();
		}
		else if (event.getSource() == moveUpButton)
		{
			int selected = grid.getSelectedRow();

			// The first row cannot move up, and neither can the blank row. The selection follows
			// the moved entry; for example, row 3 becomes row 2.
			if (selected > 0 && selected < workingPickList.getEntryCount())
			{
				workingPickList.moveUp(selected);
				grid.selectRow(selected-1);
				grid.refreshOutline();
				grid.repaint();
			}
		}
		else if (event.getSource() == moveDownButton)
		{
			int selected = grid.getSelectedRow();

			// The last entry is excluded because nothing real lies below it. For example, with 5
			// entries only rows 0 to 3 move down.
			if (selected >= 0 && selected < workingPickList.getEntryCount()-1)
			{
				workingPickList.moveDown(selected);
				grid.selectRow(selected+1);
				grid.refreshOutline();
				grid.repaint();
			}

		}

	}
	
	/**
	 * Presents the working pick list as grid rows plus one trailing blank row used to append new
	 * entries. Column 0 is the display value, column 1 the code, and any further columns hold
	 * alias attributes.
	 */
	class DataModel implements GridDataModel
	{		
		public DataModel()
		{
		}

		public int getNumRows()
		{
			// The extra row is the blank append row. An empty list still shows one row.
			return getPickList(PickListDialog.this).getEntryCount() + 1;
		}
		
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			if (isReadOnly(PickListDialog.this))
			{
				return false;
			}
			
			// In the blank row only the value and code cells are editable, because an alias value
			// needs an existing entry.
			return columnIndex < 2 || rowIndex < getPickList(PickListDialog.this).getEntryCount();
		}
		
		public boolean clear(int rowIndex, int columnIndex)
		{
			return false;
		}

		public Object getRowHeaderValue(int rowIndex)
		{
			return "";
		}

		/**
		 * With all aliases shown there is one column per alias after the two fixed ones; for
		 * example, 4 aliases give 6 columns. Otherwise there are 2 columns, or 3 when a selected
		 * alias exists.
		 */
		public int getNumColumns()
		{
			if (getShowAllAliasesBox(PickListDialog.this).isSelected())
			{
				return 2 + (getPickList(PickListDialog.this) != null ? aliases.size() : 0); 	
			}
			else if (selectedAlias == null)
			{
				return 2;
			}
			return 3;
		}
		
		/**
		 * Maps a grid column to a position in aliases. With all shown, column 5 maps to index 3.
		 * Otherwise every alias column maps to the selected alias's position, found by identity,
		 * falling back to 0.
		 */
		public int getAliasIndex(int column)
		{
			if (getShowAllAliasesBox(PickListDialog.this).isSelected())
			{
				return column - 2;
			}

			for (int i = 0; i < aliases.size(); i++)
			{
				if (aliases.get(i) == selectedAlias)
				{
					return i;
				}
			}
			
			return 0;
		}

		public Object getColumnHeaderValue(int colIndex)
		{
			if (colIndex == 0)
			{
	            return headerInfo[colIndex].text;
			}
			else if (colIndex == 1)
			{
				return headerInfo[colIndex].text;
			}
			else
			{
				int index = getAliasIndex(colIndex);
				if (index < aliases.size())
				{
					AliasMapList.AliasMap		alias = (AliasMapList.AliasMap)aliases.get(index);
					String str = alias.toString().trim();
					// An asterisk marks the selected alias when that alias does not report itself
					// as preferred.
					if (alias == selectedAlias && !alias.isPreferred())
					{				
						str += "*";
					}
					Object[] args = {str};
					String head = MessageFormat.format(headerInfo[2].text, args);

		            return head;	
				}
			} 

			return null;
		}
		
		public HelpInfo getColumnHeaderHelpInfo(int colIndex)
		{
			if (colIndex == 0)
			{
	            return new HelpInfo(headerInfo[colIndex]);
			}
			else if (colIndex == 1)
			{
				return new HelpInfo(headerInfo[colIndex]);
			}
			else
			{		
				int index = getAliasIndex(colIndex);
				if (index < aliases.size())
				{
					return new HelpInfo(headerInfo[2]);	
				}
			} 

			return null;
		}

		/**
		 * The blank row and any alias index beyond the alias list yield an empty string.
		 */
		public Object getCellValue(int rowIndex, int columnIndex)
		{
			if (rowIndex < getPickList(PickListDialog.this).getEntryCount())
			{
				EditablePickListEntry ple = getPickList(PickListDialog.this).getEntryAt(rowIndex);
				if (columnIndex == 0)
				{
					return ple.getDisplayValue();
				}
				else if (columnIndex == 1)
				{
					return ple.getCode();
				}
				else
				{
					int index = getAliasIndex(columnIndex);
					if (index < aliases.size())
					{
						return ple.getAttribute(index);
					}
				}
			}

			return "";
		}

		/**
		 * A null value is rejected and returns false. Any other value is trimmed and stored. On
		 * the blank row it appends a new entry carrying the text as its name or code, depending on
		 * the column.
		 */
		public boolean setCellValue(Object value, int rowIndex, int columnIndex)
		{
			if (value != null)
			{
				String str = value.toString().trim();
				if (rowIndex >= getPickList(PickListDialog.this).getEntryCount())
				{
					getPickList(PickListDialog.this).insertEntry(-1, columnIndex == 0 ? str : "", columnIndex == 1 ? str : "");	 
					getGrid(PickListDialog.this).repaint();
				}
				else
				{
					EditablePickListEntry ple = getPickList(PickListDialog.this).getEntryAt(rowIndex);

					if (columnIndex == 0)
					{
						ple.setName(str);
					}
					else if (columnIndex == 1)
					{
						ple.setCode(str);
					}
					else
					{
						int index = getAliasIndex(columnIndex);
						if (index < aliases.size())
						{
							ple.setAttribute(index, str);
						}
					}
				}

				return true;
			}
			
			return false;
		}
	}
	
	/**
	 * Grid that draws and edits the value column of real entries as outline nodes, and redraws
	 * when a node is expanded or collapsed.
	 */
	class OutlineGrid extends PopupMenuGrid implements OutlineAdjustmentListener
	{		
		private static final long serialVersionUID = 1L;
		public OutlineNodeRenderer nodeRenderer;
		public OutlineNodeEditor nodeEditor;
				
		public OutlineGrid(GridDataModel model, GridRowModel rowModel, GridColumnModel colModel, boolean showRowHeader,
				boolean showColHeader)
		{
			super(model, rowModel, colModel, showRowHeader, showColHeader);
			setGridName("gridPickListOutline"); 
			nodeRenderer = new OutlineNodeRenderer(new GridCellTextRenderer());
			nodeEditor = new OutlineNodeEditor(new GridCellTextEditor());
			nodeEditor.addOutlineAdjustmentListener(this);
		}
		
		@Override
		public GridCellEditor getCellEditor(int rowIndex, int colIndex, Object value)
		{
			// One shared editor is rebound to the row's entry for each request. The blank row and
			// the other columns use the default editor.
			if (colIndex == 0 && rowIndex < getPickList(PickListDialog.this).getEntryCount())
			{
				EditablePickListEntry node = getPickList(PickListDialog.this).getEntryAt(rowIndex);
				nodeEditor.setNodeValue(node);
				return nodeEditor;
			}
			return super.getCellEditor(rowIndex, colIndex, value);
		}

		@Override
		public GridCellRenderer getCellRenderer(int rowIndex, int colIndex, Object value)
		{
			if (colIndex == 0 && rowIndex < getPickList(PickListDialog.this).getEntryCount())
			{
				EditablePickListEntry node = getPickList(PickListDialog.this).getEntryAt(rowIndex);
				nodeRenderer.setNode(node);
				return nodeRenderer;
			}
			
			return super.getCellRenderer(rowIndex, colIndex, value);
		}

		@Override
		public void adjustmentChanged(OutlineAdjustmentEvent evt)
		{		
			if (evt.getSource() instanceof EditablePickListEntry)
			{
				EditablePickListEntry node = (EditablePickListEntry) evt.getSource();
				// The entry's hidden flag is set to the opposite of its expanded state, then every
				// cell is refreshed.
				node.setHidden(!node.isExpanded());
				
				refreshCells(-1,-1,-1,-1);
			}
		}	
	}

	/**
	 * Static accessors through which the inner classes reach the dialog's fields.
	 */
	public static OutlineGrid getGrid(PickListDialog pickListDialog) {
		return pickListDialog.grid;
	}

	public static NamedPickList getPickList(PickListDialog pickListDialog) {
		return pickListDialog.workingPickList;
	}

	public static boolean isReadOnly(PickListDialog pickListDialog) {
		return pickListDialog.readOnly;
	}

	public static ExtJCheckBox getShowAllAliasesBox(PickListDialog pickListDialog) {
		return pickListDialog.showAllAliasesBox;
	}

	public static GridColHeaderInfo[] getHeaderInfo() {
		return headerInfo;
	}
}

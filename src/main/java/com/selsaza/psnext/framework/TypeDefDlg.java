/*
 * Runs a modal dialog that edits a settable type: its name, its filter expression, its access
 * control list, and an ordered list of field/data pairs shown in a two-column grid. The
 * constructor copies the type's pairs into a working vector and finds the leading rows that stay
 * locked. It then resolves a working copy of the type, installs it in an owner and applies its
 * field data, so that grid cells read and write values through that owner. Toolbar buttons edit
 * the working vector, and the inner grid reads that vector through the static accessors. On OK the
 * name, filter and ACL are written to the edited type and each pair's data is fetched back from
 * the owner; callers then read isConfirmed and getFieldData.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.SettableType.FieldDataPair;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.FieldGridCheckBoxEditor;
import com.selsaza.psnext.spreadsheet.FieldGridCheckBoxRenderer;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellLabelRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellTextRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.EditableNamedItemList;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.MutableNamedItem;
import com.selsaza.psnext.util.ScrollableMsgDlg;
import com.selsaza.psnext.util.Slot;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * This class implements a modal dialog to configure a user-defined
 * or internal type.
 * 
 */
public class TypeDefDlg extends ExtJDialog implements ActionListener{
	public static ResourceBundle messages=ExtResourceBundle.forBaseName("framework.TypeDefDlg");
	private static final long serialVersionUID = 1L;

	/**
	 * One header per grid column, Target then Data; the index must match the column numbers used
	 * by FieldPairGrid, whose getNumColumns returns 2.
	 */
	private static final GridColHeaderInfo[] columnHeaders;
	static 
	{
		columnHeaders=new GridColHeaderInfo[2];
		columnHeaders[0]=new GridColHeaderInfo(messages,"Target");
		columnHeaders[1]=new GridColHeaderInfo(messages,"Data");
	}

	//* Data stored between construction and destruction
	private Vector<FieldDataPair> fieldDataPairs;
	/**
	 * confirmed turns true only at the end of a successful OK; readOnly hides the toolbar, the OK
	 * button and the grid's trailing blank row, and makes every cell non-editable.
	 */
	private boolean confirmed, readOnly;
	private FieldPairGrid pairGrid;
	
	private ExtJToolBar toolBar = new ExtJToolBar();
	private ExtJButton addRowButton = new ExtJButton();
	private ExtJButton deleteRowButton = new ExtJButton();
	private ExtJButton moveUpButton = new ExtJButton();
	private ExtJButton moveDownButton = new ExtJButton();
	private JPanel buttonPanel = new JPanel();
	private ExtJButton cancelButton = new ExtJButton();
	private ExtJButton okButton = new ExtJButton();
	private ExtJButton helpButton = new ExtJButton();
	private ExtJLabel nameLabel = new ExtJLabel(messages, "Name");
	private ExtJTextField nameField = new ExtJTextField();
	private ExtJLabel filterLabel = new ExtJLabel(messages, "Filter");
	private JComboBox filterCombo;
	private ExtJButton filterButton = new ExtJButton();
	private ExtJLabel permissionsLabel = new ExtJLabel(messages, "Permissions");
	private JComboBox aclCombo;
	private ExtJButton aclButton = new ExtJButton();
	
	//* Fields for working (current state of the dlg)
	public Sandbox sandbox;
	/**
	 * Holds the working copy of the type; cell values are fetched from it and typed data is put
	 * into it, rather than into the pairs directly.
	 */
	public SettableType.SettableTypeOwner owner;
	public SettableType.SettableTypeFieldListProvider fieldListProvider;

	/**
	 * The type passed in; it receives the name, filter and ACL only when OK passes the blank-name
	 * check.
	 */
	public SettableType settableType = null;
	/**
	 * Index of the first pair whose field comes from this dialog's provider; rows above it cannot
	 * be inserted into, deleted, moved or retargeted. It equals the pair count when no pair
	 * matches.
	 */
	private int firstEditableRow;

	/**
	 * @param sandbox The current sandbox.
	 * @param provider The field list provider for this type definition.
	 * @param type The type to edit.
	 * @param readOnly true for a read-only dialog, false for not read-only.
	 */
	public TypeDefDlg(Sandbox sandbox, SettableType.SettableTypeFieldListProvider provider, SettableType type, boolean readOnly) 
	{
		super(Client.getMainFrame(), messages, "Type_Definition", true);
		this.sandbox = sandbox;
		this.fieldListProvider = provider;
		this.settableType = type;
		// The dialog edits copies of the type's pairs; the type's own list is updated only when
		// the dialog is confirmed.
		this.fieldDataPairs = new Vector<FieldDataPair>();
		// Each copy keeps only the field; its data is filled in from the owner when OK is pressed.
		for (Iterator it = type.getPairs().iterator(); it.hasNext(); )
		{
			FieldDataPair original = (FieldDataPair)it.next();
			FieldDataPair pairCopy = new FieldDataPair();
			if (original != null) pairCopy.setField(original.getField());
			this.fieldDataPairs.add(pairCopy);
		}
		// Leading pairs whose field belongs to another provider cannot be edited or moved
		this.firstEditableRow=0; 
		// The counter advances in the update clause, which is skipped on break. For provider ids
		// [A, A, P, A] with P this provider's id, the count reaches 2 and stops, so rows 0 and 1
		// are locked.
		for (Iterator iterator = fieldDataPairs.iterator(); iterator.hasNext(); this.firstEditableRow++)
		{
			if((((SettableType.FieldDataPair)iterator.next()).getField()).getProviderId()==provider.getFieldDataProviderId())
					break;
		}

		confirmed = false;
		this.readOnly = readOnly;
		// The grid edits a resolved copy, so typed values change the type passed in only through
		// the OK handler.
		SettableType copy = provider.resolveType(type);
		// The copy takes the same internal id as the edited type.
		copy.setInternalId(type.getInternalId());

		this.owner = provider.getOwner(sandbox);
		// The copy must be set on the owner before applyFieldData, because every later fetchData
		// and putData call goes through this owner.
		owner.setType(copy);
		copy.applyFieldData(sandbox, owner);
		
		// initialize components which are going to be used when building the layout
		nameField.setText(type.getName());
		nameField.setEnabled(!readOnly);

		filterButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
        filterButton.setPreferredSize(new Dimension(28, 28));
		// A final alias so the anonymous editor below can refer to the working copy.
		final SettableType copyRef = copy;
		// The override ignores its argument and always selects the working copy's current filter
		// field in the combo.
		ExpressionGridCellEditor ece=new ExpressionGridCellEditor(sandbox,sandbox.getFieldListProvider(),copy,new DefaultFieldListProvider.FieldDataTypeCriteria(3),new FieldBooleanData(), true, readOnly) {
			@Override
			public void onExpressionChanged(ExpressionField field) {setProvidersWithFlag(this.sandbox.getFieldListProvider(), copyRef, true);setValue3((Object)copyRef.getFilterField());}
        };
        // The editor is itself the button's listener, so pressing the button opens the expression
        // editor without passing through actionPerformed.
        filterButton.addActionListener(ece);
        GridCellComboBoxEditor ceccFilter=(GridCellComboBoxEditor)ece.getEditor();
        ceccFilter.setUndecorated(false);

        // The dialog shows the editor's own combo box, so choices made in the combo and through
        // the button share one model.
        filterCombo = ceccFilter.getComboBox();
        // Called once here to fill the combo with the current filter before the dialog is shown.
        ece.onExpressionChanged(type.getFilterExpression());
		// In read-only mode the button stays enabled only when a filter exists, so that it can
		// still be viewed.
		filterButton.setEnabled(!readOnly||type.getFilterField()!=null);
		filterCombo.setEnabled(!readOnly);
		
		aclButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
		aclButton.setPreferredSize(new Dimension(28, 28));
	    // The ACL editor lists ACLs for the type's provider id and, like the filter editor,
	    // listens to its own button.
	    SettableType.ACLEditor nacle=new SettableType.ACLEditor(sandbox,type.fieldDataProviderId, readOnly);
        GridCellComboBoxEditor ceccAcl=(GridCellComboBoxEditor)nacle.getEditor();
        ceccAcl.setUndecorated(false);
        nacle.setValue3(type.getAccessControlList());
        aclButton.addActionListener(nacle);
        aclCombo = ceccAcl.getComboBox();
		// As with the filter, a read-only dialog keeps the button enabled only when an ACL is set.
		aclButton.setEnabled(!readOnly||type.getAccessControlList()!=null);
		aclCombo.setEnabled(!readOnly);

		// Initialize the dialog layout
		try {
			// A layout failure is reported rather than thrown, so the constructor still finishes.
			this.layoutComponents();
		}
		catch(Exception ex) {
			ErrorProcessing.reportWithContext(ex, "Initialization error in TypeDefDlg");
		}
		
		// This must come after layoutComponents, because pairGrid is created there.
		pairGrid.setSelectionMode(2);

		this.setSize(500,500);
		// The ACL button is not registered here; its clicks go to the ACL editor.
		this.okButton.addActionListener(this);
		this.cancelButton.addActionListener(this);
		this.helpButton.addActionListener(this);
		this.addRowButton.addActionListener(this);
		this.deleteRowButton.addActionListener(this);
		this.moveUpButton.addActionListener(this);
		this.moveDownButton.addActionListener(this);
	}

	/**
	 * layoutComponents
	 * Initializes components and adds them to the content pane
	 */
	private void layoutComponents() throws Exception 
	{
		// Component names are set before layout so the widgets can be found by name.
		nameField.setName("tfName");
		filterCombo.setName("cbFilter");
		aclCombo.setName("cbACL");
		filterButton.setNameFromBundle(messages, "bFilterDots");
		aclButton.setNameFromBundle(messages, "bACLDots");
		
		ExtAction addRowAction = new ExtAction(messages, "", "InsertBefore_Tip", ImageUtil.loadMenuIcon("insertbefore.png"));
		addRowAction.setPrimaryText("tbactionInsertRowBeforeDialog");
		addRowButton.installAction(addRowAction);

		ExtAction upAction = new ExtAction(messages, "", "ArrowUp_Tip", ImageUtil.loadMenuIcon("arrowup.png"));
		upAction.setPrimaryText("tbactionMoveRowUpDialog");
		moveUpButton.installAction(upAction);

		ExtAction downAction = new ExtAction(messages, "", "ArrowDown_Tip", ImageUtil.loadMenuIcon("arrowdown.png"));
		downAction.setPrimaryText("tbactionMoveRowDownDialog");
		moveDownButton.installAction(downAction);

		ExtAction deleteRowAction = new ExtAction(messages, "", "Delete_Tip", ImageUtil.loadMenuIcon("delete.png"));
		deleteRowAction.setPrimaryText("tbactionDeleteRowDialog");
		deleteRowButton.installAction(deleteRowAction);
		// Initialize the Grid component
		pairGrid = new FieldPairGrid();
		
		this.getContentPane().setLayout(new ExtGridBagLayout());
		pairGrid.setBorder(BorderFactory.createLoweredBevelBorder());
		toolBar.setRequestFocusEnabled(false);
		toolBar.setBorderPainted(false);
		toolBar.setFloatable(false);
		toolBar.add(addRowButton);
		toolBar.add(deleteRowButton);
		toolBar.addSeparator();
		toolBar.add(moveUpButton);
		toolBar.add(moveDownButton);
		
		if (readOnly) cancelButton.setBundleText(messages,"Close");
		else cancelButton.setBundleText(messages,"Cancel");
		okButton.setBundleText(messages,"OK");
		helpButton.setBundleText(messages,"Help");
		this.getRootPane().setDefaultButton(okButton);

		nameLabel.setLabelFor(nameField);
		filterLabel.setLabelFor(filterCombo);
		permissionsLabel.setLabelFor(aclCombo);
		
		// dynRow moves down one grid row per line of widgets. When editable, the rows are name 0,
		// filter 1, ACL 2, toolbar 3, grid 4 and buttons 5; in read-only mode the grid moves up to
		// row 3.
		int dynRow=0;
		// Full-width rows span all three columns: label, field, and the "..." button.
		int span=3;
		this.getContentPane().add(nameLabel, new GridBagConstraints(0, dynRow, 1, 1, 0.0 ,0.0 ,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		// The name field spans columns 1 and 2 because its row has no button.
		this.getContentPane().add(nameField, new GridBagConstraints(1, dynRow++, 2, 1, 1.0 ,0.0 ,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));

		this.getContentPane().add(filterLabel, new GridBagConstraints(0, dynRow, 1, 1, 0.0 ,0.0 ,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		this.getContentPane().add(filterCombo, new GridBagConstraints(1, dynRow, 1, 1, 1.0 ,0.0 ,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 0), 0, 0));
		this.getContentPane().add(filterButton, new GridBagConstraints(2, dynRow++, 1, 1, 0.0 ,0.0 ,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 2, 6, 6), 0, 0));

		this.getContentPane().add(permissionsLabel, new GridBagConstraints(0, dynRow, 1, 1, 0.0 ,0.0 ,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		this.getContentPane().add(aclCombo, new GridBagConstraints(1, dynRow, 1, 1, 1.0 ,0.0 ,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 0), 0, 0));
		this.getContentPane().add(aclButton, new GridBagConstraints(2, dynRow++, 1, 1, 0.0 ,0.0 ,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 2, 6, 6), 0, 0));

		if (!readOnly) getContentPane().add(toolBar, new GridBagConstraints(0, dynRow++, span, 1, 
				0.0 ,0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
		
		// Only the grid gets weight in both directions, so it takes up all the extra space when
		// the dialog is resized.
		getContentPane().add(pairGrid, new GridBagConstraints(0, dynRow++, span, 1, 
				1.0 ,1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 6, 6, 6), 0, 0));
		getContentPane().add(buttonPanel, new GridBagConstraints(0, dynRow++, span, 1, 
				0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));

		// Without OK, a read-only dialog can only be closed, and confirmed stays false.
		if (!readOnly) buttonPanel.add(okButton, null);
		buttonPanel.add(cancelButton, null);
		buttonPanel.add(helpButton, null);
	}
	/**
	 * @return the vector of (Field, FieldData) pairs for the user-defined type.
	 */
	public Vector<FieldDataPair> getFieldData() {
		// Returns the live working vector, not a copy; after a confirmed OK each remaining pair
		// has a field and its fetched data.
		return fieldDataPairs;
	}

	/**
	 * display the dialog.
	 */
	public void show() {
		// Focus is requested first because, for a modal dialog, super.show blocks until dispose.
		this.pairGrid.requestFocus();
		super.show();
	}

	/**
	 * @return true if the user clicked "OK" to confirm the changes made. False otherwise.
	 */
	public boolean isConfirmed() {
		return confirmed;
	}

	/**
	 * The ActionListener for the ok, cancel, help, new row, delete Row, move up and move down buttons
	 */
	public void actionPerformed(ActionEvent ae)
	{
		// The pair iterator is taken before validation, but it is used only after the name check
		// passes, so an early return leaves the vector unchanged.
		if (ae.getSource()==okButton) {
			Iterator iterator=fieldDataPairs.iterator();
			String settableTypeName = nameField.getText();
			// A blank or whitespace-only name shows an error and keeps the dialog open without
			// touching the type.
			if (settableTypeName == null || settableTypeName.trim().length() == 0){
				ScrollableMsgDlg.showMessage(Client.getMainFrame(), messages.getString("Type_name_cannot_be_blank"), 
						messages.getString("PSNext"), 0, false, 
						"", "dlgSetFieldError");
				return;
			}
			this.settableType.setName(settableTypeName);
			Object obj = filterCombo.getSelectedItem();
			// Any selection that is not a Field, such as an empty entry, clears the filter.
			if(!(obj instanceof Field)) obj = null;
			this.settableType.setFilterField((Field)obj);
			obj = aclCombo.getSelectedItem();
			if(obj instanceof AccessControlList) {
				this.settableType.setAccessControlList((AccessControlList)obj);
			}
			else settableType.setAccessControlList((AccessControlList)null);
			// beforeCopy receives the owner's current copy before the pair data is collected.
			SettableType oldCopy = owner.getType(sandbox);
			this.settableType.beforeCopy(oldCopy);
			// Pairs with no field, or whose field returns no data from the owner, are removed.
			// Only the surviving pairs reach the caller through getFieldData.
			while (iterator.hasNext()) {
				FieldDataPair fdp=(FieldDataPair)iterator.next();
				if (fdp!=null&&fdp.getField()!=null) {
					FieldData fd=fdp.getField().fetchData((FieldSandbox)sandbox,(FieldDataProvider)owner,(Slot)null);
					if (fd!=null) fdp.setData(fd);
					else iterator.remove();
				}
				else iterator.remove();
			}
			this.confirmed = true;
			dispose();
		}
		else if (ae.getSource()==cancelButton) {
			dispose();
		}
		else if (ae.getSource()==helpButton) {
			openHelp("dlgTypeDefinition");
		}
		else if (ae.getSource() == this.addRowButton) {
			// Example: with 3 pairs and firstEditableRow 2, the editable grid has rows 0 to 3. Row
			// 3 (blank) or -1 appends, row 0 inserts at index 2, and row 2 inserts at 2.
			int row=pairGrid.getCurrentRow();
			// A current row of -1, or the trailing blank row, appends; any other row inserts
			// before it, but never inside the locked leading rows.
			if(row==fieldDataPairs.size() || row==-1){
				fieldDataPairs.add(new FieldDataPair());
			}
			else fieldDataPairs.add(Math.max(row,this.firstEditableRow), new FieldDataPair());
			pairGrid.repaint();
		}
		else if (ae.getSource() == this.deleteRowButton) {
			// The loop walks the selected rows from last to first, so earlier indices stay valid
			// as later ones are removed. Selecting [1,3] of 4 pairs removes 3 and then 1. The
			// blank row and locked rows are skipped.
			int[] rowsToDelete = pairGrid.getSelectedRows(true);
			for (int i=rowsToDelete.length-1;i>=0;i--) {
				if (rowsToDelete[i]<fieldDataPairs.size()&&rowsToDelete[i]>=this.firstEditableRow)
					fieldDataPairs.remove(this.getFieldDataPair(rowsToDelete[i]));
			}
			pairGrid.repaint();
		}
		else if (ae.getSource() == this.moveUpButton) {
			int currentRow = pairGrid.getCurrentRow();
			// Requiring currentRow above firstEditableRow stops an editable row from moving into
			// the locked rows. With firstEditableRow 2, row 2 stays put and row 3 swaps with row
			// 2.
			if (currentRow > this.firstEditableRow && currentRow < fieldDataPairs.size()) {
				FieldDataPair fdp = fieldDataPairs.remove(currentRow);
				fieldDataPairs.add(currentRow - 1, fdp);
				pairGrid.setCurrentRow(currentRow-1);
				// The current row is moved along with the pair so that repeated clicks keep moving
				// the same item.
				pairGrid.refreshSelection();
				pairGrid.repaint();
			}
		}
		else if (ae.getSource() == this.moveDownButton) {
			int currentRow = pairGrid.getCurrentRow();
			// The upper bound keeps the last real pair from swapping with the blank row; locked
			// rows cannot move down either.
			if (currentRow >= this.firstEditableRow && currentRow < fieldDataPairs.size()-1) {
				FieldDataPair fdp = fieldDataPairs.remove(currentRow);
				fieldDataPairs.add(currentRow + 1, fdp);
				pairGrid.setCurrentRow(currentRow + 1);
				pairGrid.refreshSelection();
				pairGrid.repaint();
			}
		} else if (ae.getSource() == this.aclButton) {
			openAccessManager();
		}
	}

	/**
	 * Method getFieldDataPair
	 * @param row The row number to get the FieldDataPair for.
	 * @return The FieldDataPair displayed in the given row of this dialog's grid
	 */
	public FieldDataPair getFieldDataPair(int row) {
		// Rows past the end, including the trailing blank row, return null, and so does the grid's
		// row -1 (no current cell yet).
		if (row >= 0 && row < this.fieldDataPairs.size()) {
			// Rows past the end, including the trailing blank row, return null; callers use that
			// null to treat the row as empty.
			FieldDataPair fdp = (FieldDataPair) this.fieldDataPairs.get(row);
			return fdp;
		}
		else {
			return null;
		}
	}

	/**
	 * Method openAccessManager
	 * Open the ACL Manager dialog
	 */
	public void openAccessManager() {
		// The manager edits the ACL list of the owner's provider within the sandbox, the same list
		// the combo is refilled from.
		NamedItemListDialog aclDE = new NamedItemListDialog(sandbox, messages, "Access_Manager_title",getAclList(sandbox), null);
		aclDE.show();
		// Repainting after the modal dialog closes redraws anything that the dialog covered.
		this.repaint();
		// The combo is updated when the user pressed OK or changed the list, even if the dialog
		// was cancelled.
		if (aclDE.isOkPressed() || aclDE.isDirty()) {
			if (aclDE.isDirty()) this.refreshAclCombo();
			MutableNamedItem acl = (MutableNamedItem)aclDE.getSelectedItem();
			if (acl != null) {
				aclCombo.setSelectedItem(acl);
			}
			else {
				// Index 0 is the empty entry that refreshAclCombo puts first, so a changed list
				// with nothing chosen clears the ACL.
				if (aclDE.isDirty()) this.aclCombo.setSelectedIndex(0);
			}
		}
	}

	/**
	 * @param sandbox The Sandbox to get the ACL list from
	 * @return the complete ACL list
	 */
	public EditableNamedItemList getAclList(Sandbox sandbox){
		// Uses the owner's provider id, so the list matches the type being edited.
		return sandbox.getTypeList(this.owner.getFieldDataProviderId()).acls;
	}

	/**
	 * Method refreshAclCombo
	 * Fill the ACL combo with the items of the ACL list
	 */
	public void refreshAclCombo() {
		// The combo is rebuilt with an empty first entry, which the OK handler maps to no ACL. The
		// selection is reset to that entry, and callers reselect afterwards.
		this.aclCombo.removeAllItems();
		this.aclCombo.addItem(null);
		this.aclCombo.setSelectedIndex(0);
		Iterator it = this.getAclList(sandbox).iterator();
		while (it.hasNext()) {
			this.aclCombo.addItem((MutableNamedItem)it.next());
		}
	}

	/**
	 * These static accessors give the inner grid the dialog's state; getPairList returns the live
	 * vector, so the grid's additions change the dialog's list.
	 */
	public static Vector getPairList(TypeDefDlg dlg) {
		return dlg.fieldDataPairs;
	}

	public static boolean isDlgReadOnly(TypeDefDlg dlg) {
		return dlg.readOnly;
	}

	public static int getFirstEditableRow(TypeDefDlg dlg) {
		return dlg.firstEditableRow;
	}

	public static GridColHeaderInfo[] getColumnHeaders() {
		return columnHeaders;
	}

	public static FieldPairGrid getPairGrid(TypeDefDlg dlg) {
		return dlg.pairGrid;
	}

	/**
	 * This class implements the Grid that displays the Settable Field / FieldData pairs
	 */
	class FieldPairGrid extends PopupMenuGrid implements GridDataModel, FieldCellEditorContainer {
		/**
		 * Serves as its own data model. Each row shows pairs.get(row): column 0 is the target
		 * field and column 1 that field's value as fetched from the owner. An editable dialog adds
		 * one blank row at the end, where choosing a field creates a new pair.
		 */
		private static final long serialVersionUID = 1L;
		/**
		 * Candidate fields for column 0: the provider's fields filtered by Settable, or an empty
		 * list when there is no provider.
		 */
		private ComboBoxModel fieldListModel;
		public GridCellComboBoxRenderer comboRenderer;
		public GridCellComboBoxEditor comboEditor;
		/**
		 * Set as a side effect whenever a column 1 editor or renderer is chosen; getField returns
		 * it to the editors that this grid hosts.
		 */
		public Field currentField;

		public FieldPairGrid() {
			super(null, null, null, false, true);
			this.comboRenderer=new GridCellComboBoxRenderer();
			this.comboEditor = new GridCellComboBoxEditor();
			this.setDataModel((GridDataModel)this);
			ExtIteratorAdapter fieldList = (TypeDefDlg.this.fieldListProvider != null)? 
					new CriteriaExtIterator(TypeDefDlg.this.fieldListProvider.getFields(), new Settable(this)) : new ExtIteratorAdapter();
			fieldListModel = new IteratorListModel(fieldList, false);
			this.setGridName("gridViewToView");
		}

		@Override
		public void setEditing(boolean isEditing) {
			int row = this.getGrid().getCurrentRow();
			int col = this.getGrid().getCurrentColumn();
			this.getGrid().fireGridDataChanged(new GridDataEvent(this, row, col));
		}

		public Iterator fieldDataIterator() {
			return TypeDefDlg.getPairList(TypeDefDlg.this).iterator();
		}
		public Grid getGrid() {return this;}
		public Sandbox getSandbox() { return TypeDefDlg.this.sandbox;}
		public FieldDataProvider getFieldDataProvider() {return TypeDefDlg.this.owner;}
		public Field getField() {return this.currentField;}
		public Field getCurrentField() {
			// The current row's field, or null on the blank row; Settable uses it to let a row
			// keep its own field.
			FieldDataPair pair = TypeDefDlg.this.getFieldDataPair(this.getCurrentRow());
			if (pair != null) return pair.getField();
			else return null;
		}
		public Slot getSlot() {return null;}
		/** The value of the cell being edited (see getCellValue). */
		public Object getValue() {
			return getCellValue(getCurrentRow(), getCurrentColumn());
		}
		public Object getEditedObject()
		{
			return null;
		}
		public void prepareCell(int row, int col, GridCellRendererInfo renderer,Object editor){
			super.prepareCell(row,col,renderer,editor);
		}

		/**
		 * Column 0 always uses the shared combo of candidate fields; whether it can be edited is
		 * decided by isCellEditable.
		 */
		public GridCellEditor getCellEditor(int row, int col, Object obj) {
			FieldDataPair pair = TypeDefDlg.this.getFieldDataPair(row);
			if (col == 0) {
				this.comboEditor.setModel(fieldListModel);
				return this.comboEditor;
			}
			else if (col == 1 && pair != null) {
				this.currentField = pair.getField();
				if (this.currentField != null) {
					if (this.currentField.isGridCellEditorProvider()) {
						GridCellEditor fce = this.currentField.getEditor(this);
						if (fce != null) return fce;
					}
					if (!TypeDefDlg.isDlgReadOnly(TypeDefDlg.this)&&currentField.getDataType() == 4)
						return new CalendarGridCellEditor(this);
					 if (currentField.getDataType() == 3) {
						 // A cloned or non-boolean format uses a checkbox, the default boolean format a true/false combo
						 if(currentField.isFormatCloned() || !(currentField.getDefaultFormat() instanceof FieldBooleanData.booleanFormat)) {
							 return new FieldGridCheckBoxEditor(TypeDefDlg.this.sandbox);
						 }
						 else {
							 // create a combo with "true"/"false"
							 FieldBooleanData.booleanFormat bool_format = (FieldBooleanData.booleanFormat) currentField.getDefaultFormat() ;
							 return new GridCellComboBoxEditor(new DefaultComboBoxModel(new Object[]{bool_format.getTrueText(), bool_format.getFalseText()}));
						 }
					 }
				}
				return new GridCellTextEditor();
			}
			else {
				return super.getCellEditor(row, col, obj);
			}
		}
		/**
		 * Picks the renderer for each cell in the same order as getCellEditor, so that each cell
		 * is drawn the way it is edited.
		 */
		public GridCellRenderer getCellRenderer(int row, int col, Object obj) {
			FieldDataPair pair = TypeDefDlg.this.getFieldDataPair(row);
			if (col == 0) {
				return this.comboRenderer;
			}
			else if (col == 1 && pair != null) {
				this.currentField = pair.getField();
				if (this.currentField != null) {
					if (this.currentField.isGridCellRendererProvider()) {
						GridCellRenderer fcr = this.currentField.getRenderer((FieldCellRendererContainer)this);
						if (fcr != null) return fcr;
					}
					// Data type 4 shows a label with a button only when the dialog is editable; in
					// read-only mode it falls through to the plain text renderer.
					if (!TypeDefDlg.isDlgReadOnly(TypeDefDlg.this)&&currentField.getDataType() == 4)
						return new GridCellWithButtonRenderer(new GridCellLabelRenderer());
					 if (currentField.getDataType() == 3) {
						// A cloned or non-boolean format uses a checkbox, the default boolean format a true/false combo
						 if(currentField.isFormatCloned() || !(currentField.getDefaultFormat() instanceof FieldBooleanData.booleanFormat)) {
							 return new FieldGridCheckBoxRenderer();
						 }
						 else return comboRenderer;
					 }
					return new GridCellTextRenderer();
				}
			}
			return super.getCellRenderer(row, col, obj);
		}
		/**
		 * Column 1 is editable on any row that has a field, including locked rows. Column 0 is
		 * editable from firstEditableRow down, including the blank row.
		 */
		public boolean isCellEditable(int row, int col) {
			if ( TypeDefDlg.isDlgReadOnly(TypeDefDlg.this)) {
				return false;
			}
			if (col == 1) {
				FieldDataPair pair = TypeDefDlg.this.getFieldDataPair(row);
				return (pair != null && pair.getField() != null);
			}
			else {
				return (row >= TypeDefDlg.getFirstEditableRow(TypeDefDlg.this));
			}
		}
		public int getNumRows() {
			// Example: 3 pairs give 4 rows when editable and 3 rows in read-only mode.
			return TypeDefDlg.getPairList(TypeDefDlg.this).size() + (TypeDefDlg.isDlgReadOnly(TypeDefDlg.this) ? 0 : 1);
		}
		public int getNumColumns(){
			return 2;
		}

		public boolean clear(int row, int col){
			return false;
		}
		
		public Object getRowHeaderValue(int row) {return "";} 
		public Object getColumnHeaderValue(int col) {
			if(col>=0&&col<this.getNumColumns())
				return TypeDefDlg.getColumnHeaders()[col].text;
			return "";
		}

		public HelpInfo getColumnHeaderHelpInfo(int column) {
			if (column < 0 || column >= this.getNumColumns()) { return null; }
			return new HelpInfo(TypeDefDlg.getColumnHeaders()[column]);
		}
		/**
		 * Column 1 is fetched from the owner on each call, so it shows the latest value even
		 * before the pair's stored data is updated. Empty cells show "".
		 */
		public Object getCellValue(int row, int col) {
			FieldDataPair pair = TypeDefDlg.this.getFieldDataPair(row);
			if (pair != null && pair.getField() != null) {
				if (col == 0){
					return pair.getField();
				}
				else if (col == 1) {
					return pair.getField().fetchData((FieldSandbox)TypeDefDlg.this.sandbox, (FieldDataProvider)TypeDefDlg.this.owner, (Slot)null);
				}
			}
			return "";
		}

		/**
		 * A null value changes nothing. A row at or past the end of the list, which is the blank
		 * row, first gets a new pair inserted at that index.
		 */
		public boolean setCellValue(Object value, int row, int col) {
			if (value != null) {
				FieldDataPair pair;
				if (row >= TypeDefDlg.getPairList(TypeDefDlg.this).size()) {
					pair = new FieldDataPair();
					TypeDefDlg.getPairList(TypeDefDlg.this).add(row,pair);
					TypeDefDlg.getPairGrid(TypeDefDlg.this).repaint();
				}
				else {
					pair = TypeDefDlg.this.getFieldDataPair(row);
				}
				if (col == 0) {
					Field f = (Field) value;
					pair.setField(f);
					// If the field cannot compute data from the sandbox, a copy of its own data is
					// reset and used instead. Column 1 of the row is then refreshed to show the
					// new value.
					FieldData fd = f.computeData(TypeDefDlg.this.sandbox);
					if(fd == null) {
						fd = f.getDataCopy();
						fd.resetState();
					}
					pair.setData(fd);
					this.refreshCells(row,1,row,1);
				}
				else if (col == 1) {
					Field picker = pair.getField();
					try {
						// The text form of the value is put through the owner and then fetched
						// back, so the pair stores data that the field has parsed. A rejected
						// value shows its message, if it has one, and returns false.
						picker.putData(TypeDefDlg.this.sandbox, TypeDefDlg.this.owner, value.toString(), null, null);
						pair.setData(picker.fetchData((FieldSandbox)TypeDefDlg.this.sandbox, (FieldDataProvider)TypeDefDlg.this.owner, (Slot)null));
						return true;
					}
					catch(FieldPutDataException exc) {
						if(exc.getMessage()!=null)
							ScrollableMsgDlg.showMessage(Client.getMainFrame(), exc.getMessage(), 
								"PSNext", 0, false, 
								"", "dlgSetFieldError");
						return false;
				   }
				}
			}
			return false;
		}
	}

	/**
	 * Settable Field filter class
	 */
	public static class Settable implements Criteria {
		/**
		 * Optional extra criteria; when it is null, every field that passes the checks below is
		 * accepted.
		 */
		public Criteria delegate;
		/**
		 * When it is set, fields already used by another row are hidden from the list.
		 */
		public FieldPairGrid grid;
		/**
		 * Settable constructor
		 * @param delegate The Criteria to delegate the filtering work to
		 */
		public Settable(Criteria delegate, FieldPairGrid grid ) {
			this.delegate = delegate;
			this.grid = grid;
		}
		/**
		 * Settable constructor
		 */
		public Settable() {}
		/**
		 * Used by FieldPairGrid with no delegate.
		 */
		public Settable(FieldPairGrid grid) {
			this(null, grid);
		}
		/**
		 * Rejects anything that is not a Field, settable-type fields, fields with isOptionOne,
		 * fields with flag 536870912 and fields of data type -1. It also rejects a field whose id
		 * is already used by any pair, unless it is the current row's own field, so that field
		 * stays selectable.
		 */
		public boolean accepts(Object obj) {
			if (obj instanceof Field && !(obj instanceof SettableType.SettableTypeField)) {
				Field field = (Field) obj;
				if (field.isOptionOne()||field.hasFlags(536870912) || field.getDataType() == -1)
					return false;
				if(this.grid != null && this.grid.getCurrentField() != field) {
					Iterator iter = grid.fieldDataIterator();
					while (iter.hasNext()) {
						FieldDataPair pair = (FieldDataPair) iter.next();
						if ((pair.getField() != null) &&
								(pair.getField().getFieldId() == field.getFieldId()))
							return false;
					}
				}
				if (this.delegate != null) {
					return this.delegate.accepts(obj);
				}
				else {
					return true;
				}
			} else {
				return false;
			}
		}
		
		/**
		 * The clone shares the same delegate and grid references.
		 */
		public Object clone() {
			return new Settable(this.delegate, this.grid);
		}
	}
}

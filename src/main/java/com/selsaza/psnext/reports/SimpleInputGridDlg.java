/*
 * Modal dialog that hosts a SimpleFieldInputGrid for one field, with a delete button above the
 * grid and Close, Cancel and Help buttons below it. show saves the iterator provider's state on a
 * private stack before displaying, and dispose restores it, so the grid's edits run inside that
 * saved state; show does nothing while a stack is already held. Close takes effect only once
 * editing finishes and records acceptance when the grid has no errors, while Cancel disposes
 * without touching acceptance.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.Stack;

import javax.swing.JPanel;

public class SimpleInputGridDlg extends ExtJDialog implements ActionListener {
	
	public static ResourceBundle resourceBundle =
		ExtResourceBundle.forBaseName("reports.SimpleInputGridDlg");     
	private static final long serialVersionUID = 1L;

	private SimpleFieldInputGrid grid;
	/**
	 * Starts false; only Close sets it, to true when the grid finished editing without errors.
	 */
	private boolean accepted;
	private ExtJToolBar toolBar = new ExtJToolBar();
	private ExtJButton deleteButton = new ExtJButton();

	private JPanel buttonPanel = new JPanel();
	private ExtJButton cancelButton = new ExtJButton();
	private ExtJButton closeButton = new ExtJButton();
	private ExtJButton helpButton = new ExtJButton();

	private GridLayout gridLayout = new GridLayout();

	public Field field;
	public FieldIteratorProvider iteratorProvider;
	/**
	 * Non-null exactly while the dialog is shown; guards show against a second push and dispose
	 * against a pop with no push.
	 */
	public Stack providerStack;
	
	public SimpleInputGridDlg(FieldIteratorProvider iteratorProvider, Field field) {
		super(Client.getMainFrame(), resourceBundle, "Edit_data", true);
		this.field = field;
		this.accepted = false;
		this.iteratorProvider = iteratorProvider;

		grid = new SimpleFieldInputGrid(iteratorProvider, field);

		try {
			initComponents();
		}
		catch (Exception ex) {
			ErrorProcessing.reportWithContext(ex, "Initialization error in SimpleInputGridDlg");
		}
		setSize(300, 300);
		closeButton.addActionListener(this);
		cancelButton.addActionListener(this);
		helpButton.addActionListener(this);
		deleteButton.addActionListener(this);
	}

	/**
	 * Toggles only the delete button and the grid's read-only state; super.setEnabled is not
	 * called, so the dialog's own enabled state stays as it was.
	 */
	@Override
	public void setEnabled(boolean b) {
		deleteButton.setEnabled(b);
		grid.setReadOnly(!b);
	}

	private void initComponents() throws Exception {
        setName("dlgSimpleInputGrid");

        grid.setGridName("SimpleInputDlgGrid");
        
		ExtAction action = new ExtAction(resourceBundle, "", "Delete_Tip", ImageUtil.loadMenuIcon("delete.png"));
		action.setPrimaryText("tbactionDeleteRowDialog");
		deleteButton.installAction(action);
		
		getContentPane().setLayout(new ExtGridBagLayout());
        toolBar.setRequestFocusEnabled(false);
        toolBar.setBorderPainted(false);
        toolBar.setFloatable(false);
        toolBar.add(deleteButton);
		cancelButton.setBundleText(resourceBundle, "Cancel");
		closeButton.setBundleText(resourceBundle, "Close");
		helpButton.setBundleText(resourceBundle, "Help");
		buttonPanel.setLayout(gridLayout);
		gridLayout.setHgap(6);

		// Rows by gridy: toolbar 0, grid 1, buttons 2; only the grid has weight, so it alone
		// absorbs resizing.
		getContentPane().add(grid, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
				, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
        getContentPane().add(toolBar, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		getContentPane().add(buttonPanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		
		buttonPanel.add(closeButton, null);
		buttonPanel.add(cancelButton, null);
		buttonPanel.add(helpButton, null);
	}
	
	@Override
	public void show() {
		if (providerStack == null) {
			providerStack = new Stack();
			iteratorProvider.pushTo(providerStack);
			grid.requestFocus();
			super.show();
		}
	}
	
	@Override
	public void dispose() {
		if (providerStack != null) {
			iteratorProvider.popFrom(providerStack);
			providerStack = null;
		}
		super.dispose();
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == closeButton) {
			// A false result from finishEditing keeps the dialog open.
			if (grid.finishEditing()) {
				accepted = !grid.hasErrors();
				dispose();
			}
		}
		else if (evt.getSource() == cancelButton) {
			dispose();
		}
		else if (evt.getSource() == helpButton) {
			openHelp("dlgEditData");
		}
		else if (evt.getSource() == deleteButton) {
			grid.deleteSelected();
			// Repaints the dialog after the grid removes the selected rows.
			repaint();
		}
	}
}

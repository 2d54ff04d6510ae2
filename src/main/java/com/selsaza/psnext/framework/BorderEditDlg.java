/*
 * Shows a modal dialog where the user picks which of four border sides to draw, with a panel in
 * the middle that previews the choice. Each side's checkbox sits next to that side of the preview,
 * and every click reapplies all four states to the preview border. OK or Cancel records the
 * outcome and disposes the dialog. The caller then reads getFieldData for the outcome and the four
 * side getters for the chosen sides.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.reports.ReportComponentBorder;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class BorderEditDlg extends ExtJDialog implements ActionListener {
	public static ResourceBundle resources = ExtResourceBundle.forBaseName("framework.BorderEditDlg");	

	/**
	 * Set to true only by OK; it stays false unless OK is pressed.
	 */
	private boolean confirmed = false;
	private JPanel checkPanel = new JPanel();
	private GridLayout buttonLayout = new GridLayout();
	private JPanel buttonPanel = new JPanel();
	private ExtJButton cancelButton = new ExtJButton();
	private ExtJButton okButton = new ExtJButton();
	private ExtJButton helpButton = new ExtJButton();	
	private ExtJCheckBox topCheck = new ExtJCheckBox();
	private ExtJCheckBox leftCheck = new ExtJCheckBox();
	private ExtJCheckBox bottomCheck = new ExtJCheckBox();
	private ExtJCheckBox rightCheck = new ExtJCheckBox();

	/**
	 * Border drawn on the preview panel; actionPerformed updates its sides from the checkboxes.
	 */
	public ReportComponentBorder previewBorder;
	
	/**
	 * Create a dialog with the initial state of each border side.
	 * @param top
	 * @param left
	 * @param bottom
	 * @param right
	 */
	public BorderEditDlg(boolean top, boolean left, boolean bottom, boolean right) {
		super(Client.getMainFrame(), resources, "Border_Definition", true);

		// Initial states must be set before buildLayout, which reads them to set up the preview
		// border.
		topCheck.setSelected(top);
		leftCheck.setSelected(left);
		bottomCheck.setSelected(bottom);
		rightCheck.setSelected(right);
		
		buildLayout();
		
        // Add listeners
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		helpButton.addActionListener(this);

		// All four checkboxes share this listener, and actionPerformed tells them apart from the
		// buttons by type.
		topCheck.addActionListener(this);
		leftCheck.addActionListener(this);
		bottomCheck.addActionListener(this);
		rightCheck.addActionListener(this);
		
		// Sizes the dialog to fit the laid-out content.
		pack();
	}

	private void buildLayout() {
		getContentPane().setLayout(new BorderLayout());
		
		topCheck.setName("chkTop");
		leftCheck.setName("chkLeft");
		bottomCheck.setName("chkBottom");
		rightCheck.setName("chkRightp");
		
		topCheck.setTextFromBundle(resources, "Top");
		leftCheck.setTextFromBundle(resources, "Left");
		bottomCheck.setTextFromBundle(resources, "Bottom");
		rightCheck.setTextFromBundle(resources, "Right");
		
		// OK and Cancel sit side by side in two equal columns with a 12-pixel gap.
		buttonLayout.setColumns(2);
		buttonLayout.setHgap(12);
		buttonPanel.setLayout(buttonLayout);
		buttonPanel.add(okButton, null);
		buttonPanel.add(cancelButton, null);
		cancelButton.setBundleText(resources, "Cancel");
		okButton.setBundleText(resources, "OK");	
		helpButton.setBundleText(resources, "_Help");

		// Pressing Enter triggers OK.
		getRootPane().setDefaultButton(okButton);
		
		JPanel mainPanel = new JPanel();
		previewBorder = new ReportComponentBorder(2, false);
		previewBorder.setSides(topCheck.isSelected(), 
				leftCheck.isSelected(), bottomCheck.isSelected(), 
				rightCheck.isSelected());
		mainPanel.setBorder(previewBorder);
		ExtGridBagLayout bagLayout = new ExtGridBagLayout();
		checkPanel.setLayout(bagLayout);
		// The panel is a 3 by 3 grid: top check at (1,0), left at (0,1), preview at (1,1), right
		// at (2,1) and bottom at (1,2). Only the preview has weight, so it takes all extra space.
		checkPanel.add(
			topCheck, 
			new GridBagConstraints(
				1,0,1,1, 
				0d,0d, 
				GridBagConstraints.CENTER, 
				GridBagConstraints.NONE,
				new Insets(0,0,3,0),0,0));

		checkPanel.add(
				leftCheck, 
				new GridBagConstraints(
					0,1,1,1, 
					0d,0d, 
					GridBagConstraints.EAST, 
					GridBagConstraints.NONE,
					new Insets(0,0,0,3),0,0));
		checkPanel.add(
				mainPanel, 
				new GridBagConstraints(
					1,1,1,1, 
					1d,1d, 
					GridBagConstraints.CENTER, 
					GridBagConstraints.BOTH,
					new Insets(0,0,0,0),0,0));
		
		checkPanel.add(
				rightCheck, 
				new GridBagConstraints(
					2,1,1,1, 
					0d,0d, 
					GridBagConstraints.WEST, 
					GridBagConstraints.NONE,
					new Insets(3,0,0,0),0,0));		
		
		checkPanel.add(
				bottomCheck, 
				new GridBagConstraints(
					1,2,1,1, 
					0d,0d, 
					GridBagConstraints.CENTER, 
					GridBagConstraints.NONE,
					new Insets(3,0,0,0),0,0));		

		
		checkPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEtchedBorder(),
				BorderFactory.createEmptyBorder(6,6,6,6)
				));
		
		getContentPane().add("Center", checkPanel);
		getContentPane().add("South", buttonPanel);
	}
	
	/**
	 * Handle the events
	 * @param event
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		// If OK is pressed then complete.
		if( event.getSource() == okButton ) {
			confirmed = true;
			dispose();
		} 
		else if( event.getSource() == cancelButton ) {
			confirmed = false;
			dispose();	
		}
		else if( event.getSource() == helpButton ) {
			showHelp();
		}
		else if (event.getSource() instanceof ExtJCheckBox) {
			// Re-reads all four boxes, not just the one clicked, then repaints so the preview
			// shows the change.
			previewBorder.setSides(topCheck.isSelected(), 
					leftCheck.isSelected(), bottomCheck.isSelected(), 
					rightCheck.isSelected());
			repaint();	
		}
	}

	/**
	 * Returns true if OK was pressed.
	 */
	public boolean getFieldData() {
		// Returns the dialog's outcome, not the border sides; read it after the modal dialog
		// returns.
		return confirmed;
	}

	/**
	 * The side getters read the checkboxes directly, so they still answer after dispose.
	 */
	public boolean isTopSelected() {
		return topCheck.isSelected();
	}

	public boolean isLeftSelected() {
		return leftCheck.isSelected();
	}

	public boolean isBottomSelected() {
		return bottomCheck.isSelected();
	}
	
	public boolean isRightSelected() {
		return rightCheck.isSelected();
	}
}

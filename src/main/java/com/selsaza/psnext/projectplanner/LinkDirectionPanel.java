/*
 * Lets the user choose a link's direction, predecessor-to-successor or the reverse, with two radio
 * buttons in a titled panel. The constructor reads the current direction from the supplied Options
 * once, to preselect a button. The choice is written back to Options only when applyChanges is
 * called, so a caller that never calls it leaves Options unchanged.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJPanel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;

/**
 * Panel for choosing the direction of a link.
 */
public class LinkDirectionPanel extends ExtJPanel {
	/**
	 * Source and target of the direction value: read in the constructor, written in applyChanges.
	 */
	private Options options;
	private ExtJRadioButton predToSuccButton;
	private ExtJRadioButton succToPredButton;

	/**
	 * Options managed by this panel.
	 */
	public interface Options {
		boolean isPredecessorToSuccessor();
		void setPredecessorToSuccessor(boolean predToSucc);
	}
	
	/**
	 * Resource bundle.
	 */
	public static ResourceBundle resourceBundle =
		ExtResourceBundle.forBaseName(
			"projectplanner.LinkDirectionPanel"
		);
	
	/**
	 * Link direction panel.
	 * @param options
	 */
	public LinkDirectionPanel(Options options) {
		// Set option values
		this.options = options;
		
		// Set layout
		setLayout(new BorderLayout());
		
		ExtJTitledPanel directionPanel = new ExtJTitledPanel();
		directionPanel.bindTitle(resourceBundle,"Link_direction"
		);
		directionPanel.setLayout(new ExtGridBagLayout());
		
		// Create radio buttons
		predToSuccButton = new ExtJRadioButton(resourceBundle, "Pred_to_succ");
		succToPredButton = new ExtJRadioButton(resourceBundle, "Succ_to_pred");
		
		// Init radio buttons
		predToSuccButton.setSelected(options.isPredecessorToSuccessor());
		// The reverse button is selected exactly when the option is false.
		succToPredButton.setSelected(!options.isPredecessorToSuccessor());
		
		// Create button group
		ButtonGroup bg = new ButtonGroup();
		bg.add(predToSuccButton);
		bg.add(succToPredButton);
		
		// Layout radio buttons
		directionPanel.add(predToSuccButton, new GridBagConstraints(
			0, 0, 1, 1, 1, 0, 
			GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
			new Insets(6, 6, 6, 6), 0, 0)
		);
		// weighty 1 on the second button gives it all extra height, which keeps both buttons
		// packed at the top.
		directionPanel.add(succToPredButton, new GridBagConstraints(
			0, 1, 1, 1, 1, 1, 
			GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
			new Insets(6, 6, 6, 6), 0, 0)
		);

		// Add direction panel
		add(directionPanel, BorderLayout.NORTH);
	}
	
	/**
	 * Apply changes.
	 */
	public void applyChanges() {
		// Set value
		options.setPredecessorToSuccessor(predToSuccButton.isSelected());
	}

}

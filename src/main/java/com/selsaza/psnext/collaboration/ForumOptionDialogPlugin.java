package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.Help;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Dialog for editing options in the collaboration plugin.
 */
public class ForumOptionDialogPlugin
	extends JPanel
	implements UserOptionsDialogPlugin {

	// caller should create dialog and create plugin by the ForumOptionItem's
	// getDialogPlugin()

	@Override
	public void attachDialog(UserOptionsMasterDialog dialog) {
		this.masterDialog = dialog;
		// Copies the values stored in item into the controls each time a dialog is attached.
		firstTextField.setText(item.caption); // load dialog with values stored in
		// item

		secondTextField.setText(item.exampleText);
		thirdTextField.setText(item.note);
		firstCheckBox.setSelected(item.firstFlag);
		secondCheckBox.setSelected(item.secondFlag);
		// A value outside 0 to 2 leaves the radio buttons as they were, with option 1 set by the
		// constructor.
		switch (item.selectedOption) {
			case 0:
				option1Button.setSelected(true);
				break;
			case 1:
				option2Button.setSelected(true);
				break;
			case 2:
				option3Button.setSelected(true);
				break;
			default:
				break;
		}
	}

	public ForumOptionDialogPlugin(ForumOptionItem item) {
		this.item = item;
		try {
			buildLayout();
			// All three options are in one group, so only one can be selected and reset can map
			// the choice to 0 to 2.
			optionGroup.add(option1Button);
			optionGroup.add(option2Button);
			optionGroup.add(option3Button);
			option1Button.setSelected(true);
		} catch (Exception e) {
			// A layout failure is reported and the panel is kept, possibly incomplete.
			ErrorProcessing.handleWithMessage(e, "Initialization of ForumOptionDialogPlugin failed");
		}
	}

	private void buildLayout()
		throws Exception {
		firstTextField.setName("tfTextfield1");
		secondTextField.setName("tfTextfield2");
		thirdTextField.setName("tfTextfield3");
		option1Button.setName("rbRadioButton1");
		option2Button.setName("rbRadioButton2");
		option3Button.setName("rbRadioButton3");
		firstCheckBox.setName("chkCheckBox1");
		secondCheckBox.setName("chkCheckBox2");
		exampleLabel.setName("labelLabel1");

		// Placeholder texts that attachDialog replaces with the item values.
		firstTextField.setText("jTextField1");
		secondTextField.setText("jTextField1");
		thirdTextField.setText("jTextField1");
		option1Button.setText("Option 1");
		option2Button.setText("Option 2");
		option3Button.setText("Option 3");

		setLayout(layout);

		firstCheckBox.setText("Checkbox 1");
		secondCheckBox.setText("Checkbox 2");
		exampleLabel.setText("Example");

		this.add(
			firstTextField,
			new GridBagConstraints(
				0, // column
			1, // row
			2, // colspan
			1, // rowspan
			1.0, // weight x
			0.0, // weight y
			GridBagConstraints.WEST, // anchor
			GridBagConstraints.HORIZONTAL, // fill
			new Insets(4, 4, 4, 4), // insets
			0, 0));

		// Option 1 spans two columns, while option 2 below it spans one, so their widths differ.
		this.add(
			option1Button,
			new GridBagConstraints(
				2, // column
			1, // row
			2, // colspan
			1, // rowspan
			0.0, // weight x
			0.0, // weight y
			GridBagConstraints.WEST, // anchor
			GridBagConstraints.NONE, // fill
			new Insets(4, 4, 4, 4), // insets
			0, 0));

		this.add(
			option2Button,
			new GridBagConstraints(
				2, // column
			2, // row
			1, // colspan
			1, // rowspan
			0.0, // weight x
			0.0, // weight y
			GridBagConstraints.CENTER, // anchor
			GridBagConstraints.NONE, // fill
			new Insets(4, 4, 4, 4), // insets
			0, 0));

		this.add(
			option3Button,
			new GridBagConstraints(
				2, // column
			3, // row
			2, // colspan
			2, // rowspan
			0.0, // weight x
			0.0, // weight y
			GridBagConstraints.CENTER, // anchor
			GridBagConstraints.NONE, // fill
			new Insets(4, 4, 4, 4), // insets
			0, 0));

		this.add(
			secondTextField,
			new GridBagConstraints(
				0, // column
			3, // row
			2, // colspan
			1, // rowspan
			1.0, // weight x
			0.0, // weight y
			GridBagConstraints.WEST, // anchor
			GridBagConstraints.HORIZONTAL, // fill
			new Insets(4, 4, 4, 4), // insets
			0, 0));

		// The third field lies in row 2, above the second field in row 3.
		this.add(
			thirdTextField,
			new GridBagConstraints(
				0, // column
			2, // row
			2, // colspan
			1, // rowspan
			1.0, // weight x
			0.0, // weight y
			GridBagConstraints.WEST, // anchor
			GridBagConstraints.HORIZONTAL, // fill
			new Insets(4, 4, 4, 4), // insets
			0, 0));

		this.add(
			firstCheckBox,
			new GridBagConstraints(
				0, // column
			5, // row
			1, // colspan
			1, // rowspan
			0.0, // weight x
			0.0, // weight y
			GridBagConstraints.CENTER, // anchor
			GridBagConstraints.NONE, // fill
			new Insets(4, 4, 4, 4), // insets
			0, 0));

		this.add(
			secondCheckBox,
			new GridBagConstraints(
				0, // column
			6, // row
			1, // colspan
			1, // rowspan
			0.0, // weight x
			0.0, // weight y
			GridBagConstraints.CENTER, // anchor
			GridBagConstraints.NONE, // fill
			new Insets(4, 4, 4, 4), // insets
			0, 0));

		this.add(
			exampleLabel,
			new GridBagConstraints(
				1, // column
			0, // row
			1, // colspan
			1, // rowspan
			0.0, // weight x
			0.0, // weight y
			GridBagConstraints.CENTER, // anchor
			GridBagConstraints.NONE, // fill
			new Insets(0, 0, 0, 0), // insets
			0, 0));
	}

	@Override
	public Component asComponent() {
		return this;
	}

	@Override
	public void onOptionChanged(UserOptionItem changeditem) {

	}

	/**
	 * Validates the entered values.
	 */
	@Override
	public boolean isAvailable() {

		// Only the first field is checked; more than 4 characters blocks the dialog, and exactly 4
		// is accepted.
		if (firstTextField.getText().length() > 4) {
			MessageDialog.showMessage(
				"The text in the first text field exceeds 4 characters.",
				"Validation example",
				JOptionPane.OK_OPTION);
			return false;
		}
		return true;
	}

	@Override
	public void reset() { // go back and store values to item
		// Writes the controls back into item, the reverse of attachDialog.
		item.caption = firstTextField.getText();
		item.exampleText = secondTextField.getText();
		item.note = thirdTextField.getText();
		item.firstFlag = firstCheckBox.isSelected();
		item.secondFlag = secondCheckBox.isSelected();
		if (option1Button.isSelected()) {
			item.selectedOption = 0;
		} else if (option2Button.isSelected()) {
			item.selectedOption = 1;
		} else {
			// With no radio button selected, option 3 (value 2) is recorded.
			item.selectedOption = 2;
		}
	}

	@Override
	public String getHelpKey(UserOptionsTreeNode help) {
		// No help page is given for this panel.
		return Help.nullText;
	}

	private ForumOptionItem item; // the item which will be synchronized with this
	// dialog plugin
	private ExtJTextField firstTextField = new ExtJTextField();
	private ExtJTextField secondTextField = new ExtJTextField();
	private ExtJTextField thirdTextField = new ExtJTextField();
	private ExtJRadioButton option1Button = new ExtJRadioButton();
	private ExtJRadioButton option2Button = new ExtJRadioButton();
	private ExtJRadioButton option3Button = new ExtJRadioButton();
	private ExtGridBagLayout layout = new ExtGridBagLayout();
	private ExtJCheckBox firstCheckBox = new ExtJCheckBox();
	private ExtJCheckBox secondCheckBox = new ExtJCheckBox();
	private ExtJLabel exampleLabel = new ExtJLabel();
	private ButtonGroup optionGroup = new ButtonGroup();
	private UserOptionsMasterDialog masterDialog = null;
}

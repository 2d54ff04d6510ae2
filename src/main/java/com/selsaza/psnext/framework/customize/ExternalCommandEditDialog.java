/*
 * A modal dialog that edits an ExternalCommandInfo in place. The constructor copies the command's
 * name, icon path, tooltip, availability text and menu index into the inputs, and builds a
 * LaunchPanel over the same command. It then lays out the grid through getFieldData. In read-only
 * mode it disables the inputs and turns Cancel into Close. actionPerformed handles every button.
 * The availability button writes to the command at once, so a later Cancel does not undo it. OK
 * validates the name, writes the remaining fields, calls saveToProvider, and only then sets
 * confirmed and disposes.
 */
package com.selsaza.psnext.framework.customize;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.framework.LaunchPanel;
import com.selsaza.psnext.framework.PopupMenuTextField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.setup.SuppressedValuesDialog;
import com.selsaza.psnext.util.ExtFileFilter;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

/**
    A dialog for editing an external command.

*/
public class ExternalCommandEditDialog extends ExtJDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	// Local Variables
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.customize.ExternalCommandEditDialog");

	/**
	 * Used only by validateName, to check the entered name against the sandbox's other UI
	 * commands.
	 */
	private Sandbox sandbox;
	/**
	 * Starts false and becomes true only after OK passes validation and all values are written. It
	 * is readable both directly and through isConfirmed.
	 */
	public boolean confirmed;
	// Data Local Variables
	private ExternalCommandInfo commandInfo;


	// Visual Local Variables
	private JPanel gridPanel = new JPanel();
	/**
	 * Created in the constructor before getFieldData runs, because getFieldData places it in grid
	 * row 1.
	 */
	private LaunchPanel launchPanel;
	private ExtJLabel nameLabel = new ExtJLabel();
	private PopupMenuTextField nameField = new PopupMenuTextField();
	private ExtJLabel iconLabel = new ExtJLabel(resourceBundle, "iconLabel");
	private PopupMenuTextField iconField = new PopupMenuTextField();
	private ExtJButton iconButton = new ExtJButton();
	private ExtJLabel tooltipLabel = new ExtJLabel(resourceBundle, "tooltipLabel");
	private PopupMenuTextField tooltipField = new PopupMenuTextField();
	private ExtJLabel availableToLabel = new ExtJLabel(resourceBundle, "AvailableToLabel");
	private ExtJTextField availableField = new ExtJTextField();
	private ExtJButton availableButton = new ExtJButton();
	private ExtJComboBox menuCombo = new ExtJComboBox();
	/**
	 * The label text comes from CustomCommandEditDialog's bundle, and menuCombo is filled from
	 * that class's menuNames. Combo positions therefore line up with the command's menuIndex.
	 */
	private ExtJLabel selectedMenuLabel = new ExtJLabel(CustomCommandEditDialog.bundle, "selectedMenu");	// shared resources
	private JPanel buttonPanel = new JPanel();
	public ExtJButton okButton = new ExtJButton(resourceBundle, "OKBtn");
	public ExtJButton cancelButton = new ExtJButton(resourceBundle, "CancelBtn");
	public ExtJButton helpButton = new ExtJButton(resourceBundle, "HelpBtn");

	/**
	    Constructs this modal dialog
	*/
	public ExternalCommandEditDialog(Sandbox sandbox, ExternalCommandInfo commandInfo, boolean readOnly) {
		super(Client.getMainFrame(), resourceBundle, "EditDlg", true);
		this.sandbox = sandbox;
		this.commandInfo = commandInfo;
		this.confirmed = false;
		this.nameField.setText(commandInfo.getName());
		// Null Resource Key to prevent localization
		this.nameField.setResourceKey((String)null);

		// Must come before getFieldData, or the grid would be handed a null launchPanel.
		this.launchPanel = new LaunchPanel(sandbox, commandInfo, readOnly);
		// Despite its name, this builds the whole layout and makes OK the default button; the
		// read-only branch below overrides that default.
		getFieldData();

		this.iconField.setText(commandInfo.getIconPath());
		// Null Resource Key to prevent localization
		this.iconField.setResourceKey((String)null);
		this.tooltipField.setText(commandInfo.getTooltip());
		// Null Resource Key to prevent localization
		this.tooltipField.setResourceKey((String)null);
		this.availableField.setText(commandInfo.getAvailableText());
		this.availableField.setEditable(false); // We only want to be able to change this through the dialog
		this.menuCombo.setModel(new DefaultComboBoxModel<String>(CustomCommandEditDialog.menuNames));
		// The stored menuIndex is used directly as a position in menuNames. For example, 2 selects
		// the third entry, so the index and the array order must agree.
		this.menuCombo.setSelectedIndex(commandInfo.getMenuIndex());
		// Actions
		this.availableButton.addActionListener(this);
		this.iconButton.addActionListener(this);
		this.okButton.addActionListener(this);
		this.cancelButton.addActionListener(this);
		this.helpButton.addActionListener(this);
		// if read-only mode
		if (readOnly) {
			// change title
			this.setBundleTitle(this.resourceBundle, "InspectDlg");
			// disable editing, hide the ok button and turn cancel into close
			this.nameField.setEnabled(false);
			this.tooltipField.setEnabled(false);
			this.availableButton.setEnabled(false);
			this.iconButton.setEnabled(false);
			this.iconField.setEnabled(false);
			this.availableField.setEnabled(false);
			this.menuCombo.setEnabled(false);
			this.okButton.setVisible(false);
			this.cancelButton.setBundleText(this.resourceBundle, "CloseBtn");
			// OK is hidden in this mode, so Enter is moved to Close instead of the default set by
			// getFieldData.
			this.getRootPane().setDefaultButton(this.cancelButton);
		}
		// Packing after the read-only changes sizes the dialog to the final button text.
		this.pack();
	}

	/**
	    Builds the layout of the dialog
	*/
	public void getFieldData() {
		this.setName("dlgExtCommandEdit");
		this.nameField.setName("tfCommandName");
		this.tooltipField.setName("tfTooltip");
		this.iconButton.setNameFromBundle(this.resourceBundle, "bIconResourceDotDotDot");
		this.availableButton.setNameFromBundle(this.resourceBundle, "bAvailCompDotDotDot");
		this.menuCombo.setName("cbSelectedMenu");
		this.availableField.setName("tfAvailComp");
		this.iconField.setName("tfIconResource");

		getContentPane().setLayout(new BorderLayout());
		this.nameLabel.setBundleText(this.resourceBundle, "NameLabel");
		this.nameLabel.setLabelFor(this.nameField);
		this.tooltipLabel.setLabelFor(this.tooltipField);
		this.availableToLabel.setLabelFor(this.availableField);
		this.selectedMenuLabel.setLabelFor(this.menuCombo);
		this.iconLabel.setLabelFor(this.iconField);
		this.iconButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
		this.iconButton.setMargin(new Insets(0, 0, 0, 0));
		this.availableButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
		this.availableButton.setMargin(new Insets(0, 0, 0, 0));

		ArrayList<ExpressionField> excluded = new ArrayList<ExpressionField>();

		if (commandInfo.getFormula() != null) {
			excluded.add(commandInfo.getFormula());
		}

		getContentPane().add(this.gridPanel, BorderLayout.CENTER);
		this.gridPanel.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
		this.gridPanel.setLayout(new ExtGridBagLayout());

		// One row of three cells with 12-pixel gaps, so OK, Cancel and Help all get the same
		// width.
		this.buttonPanel.setLayout(new GridLayout(1, 3, 12, 0));
		this.buttonPanel.add(this.okButton, null);
		this.buttonPanel.add(this.cancelButton, null);
		this.buttonPanel.add(this.helpButton, null);

		this.gridPanel.add(this.nameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 0), 0, 0));
		this.gridPanel.add(this.nameField, new GridBagConstraints(1, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 0, 6, 6), 0, 0));
		this.gridPanel.add(this.launchPanel, new GridBagConstraints(0, 1, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
		// Rows 2 to 4 hold no components, and GridBagLayout gives empty rows no height. Rows 5 to
		// 8 therefore sit directly under the launch panel.
		this.gridPanel.add(this.iconLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6,6,6,6),0,0));
		this.gridPanel.add(this.iconField, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6,6,6,6),0,0));
		this.gridPanel.add(this.iconButton, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6,6,6,6),0,0));
		this.gridPanel.add(this.tooltipLabel, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		this.gridPanel.add(this.tooltipField, new GridBagConstraints(1, 6, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
		this.gridPanel.add(this.availableToLabel, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		// This is the only component with a horizontal weight. When the dialog widens, column 1
		// takes all the extra width, so the fields that fill that column stretch while labels and
		// buttons keep their size.
		this.gridPanel.add(this.availableField, new GridBagConstraints(1, 7, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
		this.gridPanel.add(this.availableButton, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		this.gridPanel.add(this.selectedMenuLabel,  new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		this.gridPanel.add(this.menuCombo,  new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));

		// The row spans all three columns and is anchored EAST, so the button group sits at the
		// right edge.
		this.gridPanel.add(this.buttonPanel, new GridBagConstraints(0, 9, 3, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));

		getRootPane().setDefaultButton(okButton);
	}

	/* PUBLIC METHODS */

	/**
	    Return true if the dialog OK button was pressed
	*/
	public boolean isConfirmed() {
		return this.confirmed;
	}

	/**
	    @param event - the ActionEvent
	*/
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == this.availableButton) {
			// The chooser works on the command's own SuppressableValues object, titled from this
			// dialog's bundle.
			SuppressedValuesDialog avail = new SuppressedValuesDialog(commandInfo.getSuppressableValues(), this.resourceBundle, "ValueTitle", null, ImageUtil.loadIcon("object.png"), false);
			avail.setDialogName("dlgValues_UICommandComponents");
			avail.show();

			if (avail.isOkPressed()) {
				HashSet<Long> newAvailable = avail.getSuppressedKeys();

				// An empty selection is stored as null rather than as an empty set.
				commandInfo.setAvailableComponents((newAvailable.isEmpty())? null: newAvailable);
				// The text is rebuilt from the command after the update, so the read-only field
				// always shows what was stored.
				this.availableField.setText(commandInfo.getAvailableText());
			}
		}
		else if (event.getSource() == this.iconButton) {
			// Limits browsing to gif, png and jpg files, with a localized description.
			// launchPanel.browse puts the chosen path into iconField.
			ExtFileFilter filter = new ExtFileFilter(new String[] { "gif", "png", "jpg" }, resourceBundle.getString("Graphics_FilesDescription"));
			launchPanel.browse(iconField, filter);
		}
		else if (event.getSource() == this.okButton) {
			// If the name fails, validateName has already shown a message, and the dialog stays
			// open with confirmed still false.
			if (validateName()) {
				// Every text value is trimmed before it is stored, so "  Run  " is saved as "Run".
				this.commandInfo.setName(this.nameField.getText().trim());
				this.commandInfo.setIconPath(this.iconField.getText().trim());
				this.commandInfo.setTooltip(this.tooltipField.getText().trim());
				// The combo's position is stored as-is. This relies on the combo holding menuNames
				// in the same order.
				this.commandInfo.setMenuIndex(this.menuCombo.getSelectedIndex());
				// Lets the LaunchPanel, which was built over this same commandInfo, store its own
				// fields as part of the same confirmation.
				launchPanel.saveToProvider();
				// Set before dispose, so the flag is already true once the dialog has closed.
				this.confirmed = true;
				dispose();
			}
		}
		else if (event.getSource() == this.cancelButton) {
			// Leaves confirmed false and writes none of the field values. Availability changes
			// made earlier stay on the command.
			dispose();
		}
		else if (event.getSource() == this.helpButton) {
			openHelp("dlgEditExternalUICommand");
		}
	}


	/*  PRIVATE METHODS */
	private boolean validateName() {
		boolean isValid = true;

		// Trimming first makes an all-space entry such as "   " count as blank.
		String name = nameField.getText().trim();
		// name has not been filled in
		if (name == null || name.length() == 0) {
			MessageDialog.showMessage(resourceBundle, "BlankNameMsg", 2);
			isValid = false;
		}
		else {
			// commandInfo is passed along with the name, and any non-null result is treated as a
			// name clash that blocks saving.
			UICommandInfo ctm = this.sandbox.getUICommands().findByName(name, commandInfo);
			if (ctm != null) {
				// the command is not unique
				MessageDialog.showMessage(resourceBundle, "UniqueNameMsg", 2);
				isValid = false;
			}
		}

		return isValid;
	}
}

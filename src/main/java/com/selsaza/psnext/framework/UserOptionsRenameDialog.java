/*
 * A modal dialog that asks for a new name for a preference item, showing the original name when
 * there is one. The constructor copies the original into newName, builds the components with
 * getFieldData, and then hides or fills the original-name row. OK copies the text field into
 * newName and rejects a blank name, or one already used in the preference list unless it matches
 * the original name ignoring case. It sets confirmed only when the name is accepted. Callers read
 * confirmed and newName after the dialog closes.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PreferenceList;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class UserOptionsRenameDialog   extends ExtJDialog
{
	/*
	 * public data
	 */

	public boolean confirmed = false;

	/**
	 * Holds the entered text after OK. Until then it is a copy of the original, or empty when
	 * there is no original.
	 */
	public LocalizableString newName;
	/**
	 * onOk compares against this so that keeping the item's own name is not rejected as a
	 * duplicate.
	 */
	public String originalName = "";

	/*
	 * private data
	 */
	private PreferenceList preferenceList;
	private ExtGridBagLayout contentLayout = new ExtGridBagLayout();
	private JPanel mainPanel = new JPanel();
	private ExtJLabel newNameLabel = new ExtJLabel();
	private ExtJLabel originalNameLabel = new ExtJLabel();
	private JPanel buttonPanel = new JPanel();
	private ExtJTextField newNameField = new ExtJTextField();
	private ExtJLabel originalNameText = new ExtJLabel();
	private ExtJButton okButton = new ExtJButton();
	private ExtJButton cancelButton = new ExtJButton();
	private ExtJButton helpButton = new ExtJButton();

	/**
	 * the layout for mainPanel.
	 */
	private ExtGridBagLayout mainLayout = new ExtGridBagLayout();

	/**
	 * a Border instance.
	 */
	private Border emptyBorder;

	/**
	 * getting strings from ResourceBundle
	 *
	 */
	static public ResourceBundle messages = ExtResourceBundle.loadBundle("framework.UserOptionsRenameDialog");

	/**
	 * buttonLayout.
	 */
	public GridLayout buttonLayout = new GridLayout();

	/**
	 * Constructor with process exceptions.
	 *
	 * @param original  the original name.
	 * @param  "preferenceList" a preferenceList object.
	 */
	public UserOptionsRenameDialog(LocalizableString original, PreferenceList preferenceList)
	{
		// modal: its callers read the name as soon as it closes
		super(Client.getMainFrame(), true);

		try
		{
			// A null original leaves originalName empty; the check below hides the original row.
			originalName = (original == null) ? "" : original.getLocalized();
			newName = (original == null) ? new LocalizableString("") : new LocalizableString(original);
			// Must run before the check below, because getFieldData sets the new-name label to
			// New_name_, and the empty-original branch overrides it with JustName_.
			getFieldData();
			setLocalizedTitle(messages, "Rename");
			this.setName("dlgRename");

			if (original==null || original.getLocalized()==null || original.getLocalized().isEmpty())
			{
				originalNameText.setVisible(false);
				originalNameLabel.setVisible(false);
				newNameLabel.setLocalizedText(messages, "JustName_");
			}
			else
				originalNameText.setText(original.getLocalized());

			// Only onOk reads this list, to look for duplicate names.
			this.preferenceList = preferenceList;
		}
		catch (Exception e)
		{
			ErrorProcessing.reportError(e,"Initialization error in UserOptionsRenameDialog");
		}
	}

	/**
	 * builds the dialog components and their layout.
	 * @exception   "Exception" an exception.
	 */
	private void getFieldData()
	throws Exception
	{
		newNameField.setName("tfNewName");

		/**
		 * getting EmptyBorder
		 */
		this.emptyBorder = BorderFactory.createEmptyBorder(6, 6, 6, 6);

		this.getContentPane().setLayout(this.contentLayout);
		this.okButton.setLocalizedText(messages, "OK");
		this.okButton.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					onOk(e);
				}
			}
		);

		// Pressing Enter in the dialog triggers onOk, with the same validation as clicking OK.
		this.getRootPane().setDefaultButton(this.okButton);
		this.newNameLabel.setLocalizedText(messages, "New_name_");
		newNameLabel.setLabelFor(newNameField);
		this.originalNameLabel.setLocalizedText(messages, "Original_name_");
		this.buttonPanel.setLayout(this.buttonLayout);
		// The text field starts with the copied name, so an unchanged OK keeps the original.
		newNameField.setLocalizedText(newName);
		this.cancelButton.setLocalizedText(messages, "Cancel");
		this.cancelButton.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					onCancel(e);
				}
			}
		);
		this.helpButton.setLocalizedText(messages, "Help");
		this.helpButton.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					onHelp(e);
				}
			}
		);
		this.mainPanel.setLayout(this.mainLayout);
		this.mainPanel.setBorder(this.emptyBorder);
		this.buttonLayout.setHgap(12);
		this.buttonLayout.setVgap(12);
		// The main panel gets all the extra space. Inside it, row 0 holds the original label and
		// text, row 1 the new label and field, and row 3 the button panel spanning both columns.
		// Only column 1 stretches horizontally.
		this.getContentPane().add(this.mainPanel,
		   new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		this.buttonPanel.add(this.okButton, null);
		this.buttonPanel.add(this.cancelButton, null);
		this.buttonPanel.add(this.helpButton, null);
		this.mainPanel.add(this.newNameField,
		   new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
		this.mainPanel.add(originalNameText,
		   new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
				, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
		this.mainPanel.add(this.newNameLabel,
		   new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		this.mainPanel.add(this.originalNameLabel,
		   new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		this.mainPanel.add(this.buttonPanel,
		   new GridBagConstraints(0, 3, 2, 1, 1.0, 1.0
				, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 9), 0, 0));
	}

/************************************************************************
 *                  E V E N T   P R O C E S S I N G
 ************************************************************************/

/**
 * Process ok.
 *
 * @param  "event" an event object.
 */
	public void onOk(ActionEvent event)
	{
		// The typed text is written into newName before validation, so a rejected name still
		// changes newName while confirmed stays false.
		newName.setValue(newNameField.getText());

		if (newName.getLocalized().length() == 0)
		{
			MessageDialog.showMessage( messages, "You_need_to_enter_a_non_blank", "Invalid_Name",
					0 );
			return;
		}

		// A duplicate is allowed only when it matches the original name ignoring case. With
		// original "Plan", the entry "PLAN" is accepted even though the list has "Plan", while
		// "Draft" is rejected when "Draft" already exists.
		if ( (preferenceList.getByName(newName.getLocalized())) != null  )
		{
			if  (!newName.getLocalized().equalsIgnoreCase( originalName ))
			{
				MessageDialog.showMessage( messages, "That_name_is_already_being",
						"Invalid_Name",
					0 );
				return;
			}
		}
		// confirmed becomes true only on this path. Cancel and the validation returns leave it
		// false.
		this.confirmed = true;
		this.dispose();
	}

/**
 * Process cancel.
 *
 * @param  "event" an event object.
 */
	public void onCancel(ActionEvent event)
	{
		// Closes the dialog without touching confirmed, so the caller sees false.
		this.dispose();
	}

/**
 * Process help.
 *
 * @param  "event" an event object.
 */


	public void onHelp( ActionEvent event )
	{
        openHelp( "dlgRename" );
	}
}

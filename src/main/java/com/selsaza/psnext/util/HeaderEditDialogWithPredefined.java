/*
 * Dialog for editing a page header or footer, either by choosing a saved entry from a
 * HeaderPreferenceList (predefined mode) or by editing text in a HeaderEditPlugin (custom mode),
 * with a save action that stores the custom text as a new named preference. The constructor works
 * on a copy of the given header and keeps the original for Cancel. buildControls creates widgets
 * and listeners, then layoutComponents, whose populateCombo fills the combo and sets the starting
 * mode. The radio listeners, the combo listener and the save action each replace or change the
 * header field and pass it to the plugin; getFieldData returns whatever header holds at the end.
 * The static accessors give the inner action classes access to private state.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.framework.Header;
import com.selsaza.psnext.framework.HeaderEditPlugin;
import com.selsaza.psnext.framework.HeaderPreferenceList;
import com.selsaza.psnext.framework.Sandbox;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

public class HeaderEditDialogWithPredefined extends ExtJDialog
{
	/**
	 * p may be null, which leaves the combo empty. e tells populateCombo whether the header is an
	 * existing one to select in the combo.
	 */
	public HeaderEditDialogWithPredefined(Header header, HeaderPreferenceList p, boolean e)
	{
		if (header != null)
			this.header = new Header(header);
		else
			this.header = null;
		originalHeader = header;			

		preferences = p;
		existing = e;
		buildControls();
	}

	/**
	 * May be null when the none entry was picked, and after Cancel it is the reference passed to
	 * the constructor.
	 */
	public Header getFieldData()
	{
		return header;
	}

	private void buildControls()
	{
		// isWide decides between header and footer wording and is passed, negated, as the wide
		// flag of every blank header this dialog creates.
		isHeader = !header.isWide();
		if ( isHeader )
		{
			setLocalizedTitle (resourceBundle, "HeaderTitle");
			predefinedRadio = new ExtJRadioButton(resourceBundle, "UsePredefinedHeader");
			customRadio = new ExtJRadioButton(resourceBundle, "UseCustomHeader");
		}
		else
		{
			setLocalizedTitle (resourceBundle, "FooterTitle");	
			predefinedRadio = new ExtJRadioButton(resourceBundle, "UsePredefinedFooter");
			customRadio = new ExtJRadioButton(resourceBundle, "UseCustomFooter");
		}


		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(predefinedRadio);
		buttonGroup.add(customRadio);

		saveButton = new ExtJButton();
		// The plugin is handed the header copy, so edits change this dialog's copy.
		editPlugin = new HeaderEditPlugin(header, false);
		editPlugin.setPreferredSize(new Dimension(800, 200));

		okButton = new ExtJButton ();
		okButton.installAction (new OKAction ());
		cancelButton = new ExtJButton ();
		cancelButton.installAction (new CancelAction ());
		applyButton = new ExtJButton ();
		applyButton.installAction (new ApplyAction ());
		helpButton = new ExtJButton ();
		helpButton.installAction (new HelpAction ());

		headerCombo = new ExtJComboBox();

		// On entering predefined mode the current combo pick is copied into header; if the pick is
		// not a Header (the none entry or an empty combo), header becomes null and the plugin is
		// shown a blank placeholder that is not stored.
		predefinedRadio.addItemListener( new ItemListener()
		{
			public void itemStateChanged(ItemEvent ie)
			{
				if (ie.getStateChange() == ItemEvent.SELECTED)
				{
					setPredefinedMode(true);
					Object pick = headerCombo.getSelectedItem();
					if (pick instanceof Header)
					{
						header = new Header((Header)pick);
						editPlugin.setHeader(header);
					}
					else
					{
						header = null;
						// Note that the placeholder passes !isHeader as its wide flag, as the
						// custom branch does.
						editPlugin.setHeader(new Header(" ", !isHeader));
					}
				}
			}
		});

		// On entering custom mode a null header becomes a stored blank one. A named header, one
		// that came from the preferences, is replaced by an unnamed copy of the combo pick, or a
		// blank header, so edits do not keep a saved name; an unnamed header is kept as it is.
		customRadio.addItemListener( new ItemListener()
		{
			public void itemStateChanged(ItemEvent ie)
			{
				if (ie.getStateChange() == ItemEvent.SELECTED)
				{
					setPredefinedMode(false);
					if (header == null)
					{
						header = new Header(" ", !isHeader);
						editPlugin.setHeader(header);
					}
					else if (!header.getName().equals(""))
					{
						Object pick = headerCombo.getSelectedItem();
						if (pick instanceof Header)
						{
							header = new Header((Header)pick);
							header.setName("");
						}
						else
							header = new Header("", !isHeader);

						editPlugin.setHeader(header);
					}

				}
			}
		});

		saveButton.installAction( new SaveHeaderAction());
		layoutComponents();
	}

	public void setControlsEnabled(boolean flag)
	{
		predefinedRadio.setEnabled(flag);
		customRadio.setEnabled(flag);
		headerCombo.setEnabled(flag);
		saveButton.setEnabled(flag);
	}

	private void layoutComponents()
	{
		// The combo is filled first; populateCombo ends by setting the mode, which fixes which
		// controls are enabled and whether the save button is visible before pack.
		populateCombo();

		Container contentPane = getContentPane();
		contentPane.removeAll();
		contentPane.setLayout(new GridBagLayout());
		JPanel panelSetup = new JPanel();
		JPanel panelButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		panelSetup.setLayout(new GridBagLayout());

	{
			int cellY = 0;
			int cellX = 0;
			// Row 0: predefined radio and combo, with glue of weight 1 taking the extra width.
			panelSetup.add(predefinedRadio, new GridBagConstraints(cellX++, cellY, 1, 1,
						   0, 0,
						   GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
						   new Insets(0, 0, 0, 0), 0, 0));
			panelSetup.add(headerCombo, new GridBagConstraints(cellX++, cellY, 1, 1,
						   0, 0,
						   GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
						   new Insets(0, 0, 0, 0), 0, 0));
			panelSetup.add(Box.createGlue(), new GridBagConstraints(cellX++, cellY, 1, 1,
						   1.0, 1.0,
						   GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
						   new Insets(0, 0, 0, 0), 0, 0));
		}

	{
			int cellY = 1;
			int cellX = 0;
			// Row 1: custom radio and save button; the 5x30 rigid area makes the row at least 30
			// pixels tall.
			panelSetup.add(customRadio, new GridBagConstraints(cellX++, cellY, 1, 1,
						   0, 0,
						   GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
						   new Insets(0, 0, 0, 0), 0, 0));
			panelSetup.add(saveButton, new GridBagConstraints(cellX++, cellY, 1, 1,
						   0, 0,
						   GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
						   new Insets(0, 0, 0, 0), 0, 0));
			panelSetup.add(Box.createRigidArea(new Dimension(5, 30)), new GridBagConstraints(cellX++, cellY, 1, 1,
						   1.0, 1.0,
						   GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
						   new Insets(0, 0, 0, 0), 0, 0));
		}

		panelButtons.add(okButton);
		panelButtons.add(cancelButton);
		panelButtons.add(applyButton);
		panelButtons.add(helpButton);

		{
			int cellY = 0;
			// The setup panel fills the width only, while the plugin and the button panel share
			// the extra height.
			contentPane.add(panelSetup, new GridBagConstraints(0, cellY++, 1, 1,
							1.0, 0.0,
							GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
							new Insets(0, 0, 0, 0), 0, 0));

			contentPane.add(editPlugin, new GridBagConstraints(0, cellY++, 1, 1,
							1.0, 1.0,
							GridBagConstraints.NORTH, GridBagConstraints.BOTH,
							new Insets(0, 0, 0, 0), 0, 0));

			contentPane.add(panelButtons, new GridBagConstraints(0, cellY++, 1, 1,
							1.0, 1.0,
							GridBagConstraints.NORTH, GridBagConstraints.BOTH,
							new Insets(0, 0, 0, 0), 0, 0));

			panelSetup.add(Box.createGlue(), new GridBagConstraints(0, cellY++, 1, 1,
						   1.0, 1.0,
						   GridBagConstraints.NORTH, GridBagConstraints.BOTH,
						   new Insets(0, 0, 0, 0), 0, 0));
		}

		pack();
	}

	private void populateCombo()
	{
		boolean setMode = false;
		// With listeners gone, adding the first element (which a DefaultComboBoxModel selects on
		// its own) and setSelectedItem below do not reach the selection handler, and re-adding one
		// listener per call keeps listeners from piling up when the save action refreshes the
		// combo.
		headerCombo.removeAllItems();
		ItemListener [] listeners = headerCombo.getItemListeners();
		for ( int i=0; i<listeners.length; i++)
			headerCombo.removeItemListener(listeners[i]);

		Iterator iter = null;
		// Predefined mode is chosen for a new header or for an existing header with a name; an
		// existing header with an empty name opens in custom mode.
		setMode = !existing || !header.getName().equals("");
		if ( preferences != null )
			iter = preferences.iterator();
		if (iter != null)
		{
			// The localized none entry comes first; choosing it sets header to null in the
			// listener below.
			String none = resourceBundle.getString("_none_");
			DefaultComboBoxModel model = (DefaultComboBoxModel) headerCombo.getModel();
			model.addElement(none);
			while (iter.hasNext())
			{
				model.addElement(iter.next());
			}
			if ( setMode )
			{
				if ( existing )
					headerCombo.setSelectedItem(header);
				else
					headerCombo.setSelectedItem(none);
			}
		}

		headerCombo.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent ie)
			{
				if (ie.getStateChange() == ItemEvent.SELECTED)
				{
					// The sandbox is passed to the pane loaders when copying a picked header's
					// contents.
					Sandbox sandbox = Util.getSandbox();
					Object selected = ie.getItem();
					if (selected instanceof Header)
					{
						Header old = (Header)selected;
						// With no current header, a copy of the picked preference object is
						// adopted. Otherwise only its pane contents are copied into the current
						// header.
						if (header == null)
							// Use a copy of the selected header as the current one
							header = new Header(old);
						else
						{
							// Copy the pane contents from the selected Header
							header.loadLeftPane(sandbox, old.getLeftPostDocument());
							header.loadCenterPane(sandbox, old.getCenterPostDocument());
							header.loadRightPane(sandbox, old.getRightPostDocument());
						}
						editPlugin.setHeader(header);
					}
					else
						header = null;
				}
			}
		});

		// Selecting a radio here fires its listener from buildControls, which reloads header from
		// the combo: for a new header the none entry is selected, so the predefined listener sets
		// header to null.
		setPredefinedMode(setMode);
	}

	/**
	 * The two modes are exact opposites: predefined enables the combo, while custom shows the save
	 * button and enables the plugin.
	 */
	private void setPredefinedMode(boolean flag)
	{
		predefinedRadio.setSelected(flag);
		headerCombo.setEnabled(flag);

		customRadio.setSelected(!flag);
		saveButton.setVisible(!flag);
		editPlugin.setEnabled(!flag);
	}

	/**
	 * Apply the data from the dialog.
	 */
	public void applyEdits()
	{
		editPlugin.reset();
	}

	/**
	 * Close and dispose of the dialog.
	 */
	private void close()
	{
		dispose();
	}

	/**
	 * Inner class to handle the 'OK' button active
	 */
	class OKAction extends ExtAction
	{
		public OKAction()
		{
			super (resourceBundle, "OK", null);
			setKeepFocus(true);
		}

		public void actionPerformed(ActionEvent e)
		{
			applyEdits();
			closeDialog(HeaderEditDialogWithPredefined.this);
		}
	}

	/**
	 * Inner class to handle the 'Cancel' button active
	 */
	class CancelAction extends ExtAction
	{
		public CancelAction()
		{
			super (resourceBundle, "Cancel", null);
			setKeepFocus(true);
		}

		public void actionPerformed(ActionEvent e)
		{
			// Restores the reference given to the constructor, dropping every change made on the
			// copy.
			header = getOriginalHeader(HeaderEditDialogWithPredefined.this);
			closeDialog(HeaderEditDialogWithPredefined.this);
		}
	}

	/**
	 * Inner class to manage the Apply button being active
	 */
	class ApplyAction extends ExtAction
	{
		public ApplyAction()
		{
			super (resourceBundle, "Apply", null);
			setKeepFocus(true);
		}

		public void actionPerformed(ActionEvent e)
		{
			applyEdits();
		}
	}

	/**
	 * Inner class to manage the Help button being active
	 */
	class HelpAction extends ExtAction
	{
		public HelpAction()
		{
			super(resourceBundle, "Help", null);
			setKeepFocus(true);
		}

		public void actionPerformed(ActionEvent e)
		{
		}
	}

	class SaveHeaderAction extends ExtAction
	{
		public SaveHeaderAction()
		{
			super(resourceBundle, "SaveHeader", null);
			setKeepFocus(true);
		}

		public void actionPerformed(ActionEvent e)
		{
			// Prompts until the user enters a name the preferences do not already hold, or
			// cancels; the default is makeUniqueName applied to the current header's name, and a
			// taken name shows a message and asks again.
			boolean unique = false;
			String promptText = isHeaderOf(HeaderEditDialogWithPredefined.this) ? resourceBundle.getString("NewHeaderName") : resourceBundle.getString("NewFooterName");
			String name = null;
			String defaultValue = getPreferences(HeaderEditDialogWithPredefined.this).makeUniqueName(getCurrentHeader(HeaderEditDialogWithPredefined.this).getName());
			do
			{
				name = ExtJOptionPane.showInputDialog(promptText, defaultValue);
				if ( name != null )
				{
					Header clone = (Header) getPreferences(HeaderEditDialogWithPredefined.this).findByName(name);
					if (clone != null)
						ExtJOptionPane.showMessageDialog(null, isHeaderOf(HeaderEditDialogWithPredefined.this) ? resourceBundle.getString("HeaderNameExists") :
										   resourceBundle.getString("FooterNameExists"));
					else
						unique = true;
				}
			}
			while (name != null && !unique);


			// If the name was null or the 'Cancel' button was hit, just return
			if (!unique)
				return;
			
			// Commit the data on the plugin
			getEditPlugin(HeaderEditDialogWithPredefined.this).reset();
			// The named clone is what goes into the preferences; the current header then takes the
			// same name, existing becomes true, and the combo is rebuilt and predefined mode set,
			// so the dialog shows the saved entry.
			Header clone = (Header) getCurrentHeader(HeaderEditDialogWithPredefined.this).clone();
			clone.setName(name);
			getPreferences(HeaderEditDialogWithPredefined.this).remove(clone);
			getPreferences(HeaderEditDialogWithPredefined.this).appendItem(clone);
			getCurrentHeader(HeaderEditDialogWithPredefined.this).setName(name);
			HeaderEditDialogWithPredefined.this.existing = true;
			refreshCombo(HeaderEditDialogWithPredefined.this);
			setModeFor(HeaderEditDialogWithPredefined.this, true);
		}
	}

	private Header header;
	private Header originalHeader;

	private HeaderPreferenceList preferences;

	private ExtJRadioButton predefinedRadio;
	private ExtJRadioButton customRadio;

	private ExtJComboBox headerCombo;
	private ExtJButton saveButton;
	private HeaderEditPlugin editPlugin;

	private ExtJButton okButton;
	private ExtJButton cancelButton;
	private ExtJButton applyButton;
	private ExtJButton helpButton;

	private boolean existing;

	private boolean isHeader;

	/**
	   This is a variable refers to a Resource Bundle of this dialog
	*/
	public static ResourceBundle resourceBundle;

	/**
	   This is a variable refers to a Log of this dialog
	*/
	public static Log log;

	/**
	 * Static accessors through which the inner action classes reach the dialog's private fields
	 * and methods.
	 */
	public static void setModeFor(HeaderEditDialogWithPredefined inside, boolean flag)
	{
		inside.setPredefinedMode(flag);
	}

	public static ExtJComboBox getHeaderCombo(HeaderEditDialogWithPredefined inside)
	{
		return inside.headerCombo;
	}

	public static Header setHeader(HeaderEditDialogWithPredefined inside, Header newHeader)
	{
		inside.header = newHeader;
		return newHeader;
	}

	public static Header getCurrentHeader(HeaderEditDialogWithPredefined inside)
	{
		return inside.header;
	}

	public static HeaderEditPlugin getEditPlugin(HeaderEditDialogWithPredefined inside)
	{
		return inside.editPlugin;
	}

	public static boolean isHeaderOf(HeaderEditDialogWithPredefined inside)
	{
		return inside.isHeader;
	}

	public static HeaderPreferenceList getPreferences(HeaderEditDialogWithPredefined inside)
	{
		return inside.preferences;
	}

	public static void refreshCombo(HeaderEditDialogWithPredefined inside)
	{
		inside.populateCombo();
	}

	public static void closeDialog(HeaderEditDialogWithPredefined inside)
	{
		inside.close();
	}

	public static Header getOriginalHeader(HeaderEditDialogWithPredefined inside)
	{
		return inside.originalHeader;
	}


	/**
	 * Runs once when the class loads, so resourceBundle is set before any constructor or action
	 * uses it.
	 */
	static
	{
		// connect to the Resource Bundle and to the log
		resourceBundle = ExtResourceBundle.forBaseName("util.HeaderEditDialogWithPredefined");
		log = Log.getLoggerFor(PagePrinter.class);
	}
}

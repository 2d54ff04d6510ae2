package com.selsaza.psnext.framework;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Dialog box for editing cost unit groups. If the read only option is set,
 * the dialog is displayed to show the user the value of the fields without
 * allowing them to be changed.
 */
public class UnitGroupDialog extends ExtJDialog
	implements ActionListener, DocumentListener, UnitGridListener
{
	/**
	 * ResourceBundle to use for I18N purposes.
	 */
	public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle ("framework.UnitGroupDialog");
	
	/**
	 * Main panel of the dialog box. The various controls comprising the dialog
	 * are added to this panel.
	 */
	public JPanel mainPanel = new JPanel ();

	/**
	 * Border around the main dialog panel.
	 */
	public Border border;

	/**
	 * Layout manager used by the main dialog panel.
	 */
	public BorderLayout mainLayout = new BorderLayout ();

	/**
	 * Grid of unit definitions for the unit group.
	 */
	public UnitGrid unitGrid;
	
	/**
	 * Panel containing the unit group properties.
	 */
	public JPanel centerPanel = new JPanel ();

	/**
	 * Panel in the top of the dialog displaying the properties of the cost
	 * unit group, as well as the unit toolbar.
	 */
	public JPanel northPanel = new JPanel ();
	
	/**
	 * Panel in the bottom of the dialog which holds the OK/Cancel/Help
	 * buttons.
	 */
	public JPanel southPanel = new JPanel ();
	
	/**
	 * Layout manager used by the bottom panel in the dialog.
	 */
	public FlowLayout buttonLayout = new FlowLayout ();

	/**
	 * OK button for the dialog. When pressed, the dialog contents are
	 * validated and applied.
	 */
	public ExtJButton okButton = new ExtJButton ();
	
	/**
	 * Cancel button for the dialog. When pressed, the dialog is closed without
	 * any verification of the dialog content.
	 */
	public ExtJButton cancelButton = new ExtJButton ();
	
	/**
	 * Help button at the bottom of the dialog.
	 */
	public ExtJButton helpButton = new ExtJButton ();
	
	/**
	 * Panel containing the OK, Cancel and Help buttons at the bottom of the
	 * dialog.
	 */
	public JPanel buttonPanel = new JPanel ();
	
	/**
	 * Layout manager for the button panel at the bottom of the dialog.
	 */
	public GridLayout buttonGridLayout = new GridLayout ();
	
	/**
	 * Button used to delete selected rows.
	 */
	public ExtJButton deleteButton = new ExtJButton ();
	
	/**
	 * Button used to insert a row.
	 */
	public ExtJButton insertButton = new ExtJButton ();
	
	/**
	 * Toolbar containing the insert/delete rows buttons.
	 */
	public ExtJToolBar toolBar = new ExtJToolBar ();
	
	/**
	 * Flag which indicates whether the dialog data has been confirmed by the
	 * user.
	 */
	private boolean dirty;

	/**
	 * Read only flag for the dialog, which indicates whether it can be
	 * modified, or whether the data should only be displayed.
	 */
	public boolean readOnly;

	/**
	 * Cost unit group being edited by the dialog. As the dialog is manipulated
	 * by the user, this field receives the changes. When the user confirms the
	 * dialog, it is applied to <code>originalGroup</code>.
	 *
	 * @see #originalGroup
	 */
	private UnitGroup group;
	
	/**
	 * Cost unit group which receives the edited group if the user confirms
	 * the dialog.
	 */
	private UnitGroup originalGroup;
	
	/**
	 * Layout manager for the center panel of the dialog, which places the
	 * properties panel and the right panel side by side.
	 */
	public FlowLayout centerLayout = new FlowLayout ();
	
	/**
	 * Layout manager for the top panel of the dialog, in which the
	 * properties and the unit toolbar are placed in a border layout.
	 */
	public BorderLayout northLayout = new BorderLayout ();
	
	/**
	 * Panel to the right of the fields panel.
	 */
	public JPanel rightPanel = new JPanel ();

	/**
	 * Panel which contains the various properties that are displayed in the
	 * dialog.
	 */
	public JPanel fieldsPanel = new JPanel ();
	
	/**
	 * Layout manager for the fields panel, which contains the various
	 * properties displayed in the dialog.
	 */
	public GridLayout fieldsLayout = new GridLayout ();

	/**
	 * Layout manager for the right panel.
	 */
	public GridLayout rightLayout = new GridLayout ();

	/**
	 * Name label for the cost unit group.
	 */
	public ExtJLabel nameLabel = new ExtJLabel ();

	/**
	 * Text field used to display and edit the name of the cost unit group.
	 */
	public PopupMenuTextField nameField = new PopupMenuTextField ();

	/**
	 * Base unit label for the cost unit group.
	 */
	public ExtJLabel baseUnitLabelLabel = new ExtJLabel ();

	/**
	 * Text field used to display and edit the base unit label for the cost unit
	 * group.
	 */
	public PopupMenuTextField baseUnitLabelField = new PopupMenuTextField ();

	/**
	 * Base unit description label for the cost unit group.
	 */
	public ExtJLabel baseUnitDescriptionLabel = new ExtJLabel ();

	/**
	 * Text field used to display and edit the base unit description for the
	 * cost unit group.
	 */
	public PopupMenuTextField baseUnitDescriptionField = new PopupMenuTextField ();

	/**
	 * Creates a new cost unit group dialog box.
	 *
	 * @param parent parent frame of the dialog box.
	 * @param original cost unit group to be edited. If the dialog is confirmed,
	 * the edited group is applied to it.
	 * @param read_only flag which indicates whether the dialog should be
	 * opened in an editable mode (false) or read only mode (true). If it is 
	 * read only, then operations which cause it to be modified are disabled.
	 */
	public UnitGroupDialog (Frame parent, UnitGroup original, boolean read_only)
	{
		super (parent, true, true);

		setReadOnly (read_only);
		setOriginalGroup (original);
		setGroup (original.getParent ());
		unitGrid = new UnitGrid (getGroup ());
		unitGrid.addListener (this);
		setDirty (false);

		try
		{
			initComponents ();
			setSize (700, 500);
			
			// load dialog data
			nameField.setText (getGroup ().getName ());
			baseUnitLabelField.setText (getGroup ().getBaseUnit ().getLabel ());
			baseUnitDescriptionField.setText (getGroup ().getBaseUnit ().getDescription ());
			setHelpPage ("dlgEditUnitGroup");
			
			if (getReadOnly ())
			{
				// if the dialog works in read only mode, disable changes
				setBundleTitle (resourceBundle, "Inspect_Unit_Group");
				okButton.setVisible (false);
				cancelButton.setBundleText (resourceBundle, "Close");
				nameField.setEnabled (false);				
				baseUnitLabelField.setEnabled (false);				
				baseUnitDescriptionField.setEnabled (false);
				getRootPane ().setDefaultButton (cancelButton);
			}
			else
			{
				// listen to changes of the base unit fields
				baseUnitLabelField.getDocument ().addDocumentListener (this);
				baseUnitDescriptionField.getDocument ().addDocumentListener (this);
				
				// get a delete key handler
				Action action = new DeleteAction ();

				// key bindings for grid
				InputMap imap = getRootPane ().getInputMap (
						JComponent.WHEN_IN_FOCUSED_WINDOW);
				ActionMap amap = getRootPane ().getActionMap ();

				// bind the delete key
				imap.put (KeyStroke.getKeyStroke (KeyEvent.VK_DELETE, 0),
						action.getValue (Action.NAME));
				amap.put (action.getValue (Action.NAME), action);
			}
			insertButton.addActionListener (this);
			deleteButton.addActionListener (this);
		}
		catch (Exception e)
		{
			ErrorProcessing.reportWithContext (e, "Initialization error in UnitGroupDialog");
		}
	}
	
	/**
	 * Retrieves the current read only setting for the dialog. When read
	 * only is true, the dialog cannot be used to modify unit group data.
	 * 
	 * @return <code>boolean</code> value indicating the read only status for 
	 * the dialog.
	 * @see #setReadOnly
	 */
	public boolean getReadOnly ()
	{
		return readOnly;
	}

	/**
	 * Changes the read only setting for the dialog. When read only is true, the
	 * dialog cannot be used to modify unit group data. However, it can still be
	 * used to display information from the unit group.
	 * 
	 * @param readOnly <code>boolean</code> value indicating the read only status
	 * to set for the dialog.
	 * 
	 * @see #getReadOnly
	 */
	public void setReadOnly (boolean readOnly)
	{
		this.readOnly = readOnly;
		insertButton.setEnabled (!readOnly);
		deleteButton.setEnabled (!readOnly);
	}

	/**
	 * Retrieves the unit group being edited in the dialog.
	 *
	 * @return unit group being edited.
	 *
	 * @see #setGroup
	 */
	public UnitGroup getGroup ()
	{
		return group;
	}

	/**
	 * Changes the unit group being edited in the dialog. 
	 *
	 * @param group cost unit group to use to initialize the dialog information.
	 *
	 * @see #getGroup
	 */
	private void setGroup (UnitGroup group)
	{
		this.group = group;
	}

	/**
	 * Retrieves the unit group which receives the edited group when the
	 * <code>OK</code> button is selected.
	 *
	 * @return original unit group.
	 *
	 * @see #setOriginalGroup
	 */
	public UnitGroup getOriginalGroup ()
	{
		return originalGroup;
	}

	/**
	 * Changes the unit group which receives the edited group when the user
	 * confirms the dialog.
	 *
	 * @param originalGroup cost unit group to update on confirmation.
	 *
	 * @see #getOriginalGroup
	 */
	private void setOriginalGroup (UnitGroup originalGroup)
	{
		this.originalGroup = originalGroup;
	}

	/**
	 * Initializes most UI components in the dialog.
	 */
	private void initComponents () throws Exception
	{
		// initialize dialog components
		nameField.setName ("tfName");
		baseUnitLabelField.setName ("tfBaseUnitLabel");
		baseUnitDescriptionField.setName ("tfBaseUnitDescr");
		
		ExtAction action = new ExtAction (resourceBundle, "",
				"InsertBefore_Tip", ImageUtil.getIcon ("insertbefore.png"));
		action.setActionCommand ("InsertBefore");
		action.setComponentName ("tbactionInsertRowBeforeDialog");
		insertButton.installAction (action);
		
		action = new ExtAction (resourceBundle, "", "Delete_Tip",
				ImageUtil.getIcon ("delete.png"));
		action.setActionCommand ("Delete");
		action.setComponentName ("tbactionDeleteRowDialog");
		deleteButton.installAction (action);
		toolBar.setRequestFocusEnabled (false);
		toolBar.setBorderPainted (false);
		toolBar.setFloatable (false);
		toolBar.add (insertButton);
		toolBar.add (deleteButton);
		border = BorderFactory.createEmptyBorder (12, 12, 12, 12);
		
		if (getReadOnly ())
			unitGrid.setReadOnly (true);
		
		// Dialog
		setBundleTitle (resourceBundle, "Edit_Unit_Group");
		getRootPane ().setMinimumSize (new Dimension (300, 500));
		
		// Main Panel
		mainPanel.setBorder (border);
		mainPanel.setMinimumSize (new Dimension (300, 500));
		mainPanel.setLayout (mainLayout);

		centerPanel.setLayout (centerLayout);
		northPanel.setLayout (northLayout);

		// the OK button
		southPanel.setLayout (buttonLayout);		
		okButton.setBundleText (resourceBundle, "OK");
		okButton.addActionListener (this);
		getRootPane ().setDefaultButton (okButton);			
			
		cancelButton.setBundleText (resourceBundle, "Cancel");
		cancelButton.addActionListener (this);
		helpButton.setBundleText (resourceBundle, "_Help");
		helpButton.addActionListener (this);
		
		// fix component layout		
		buttonLayout.setAlignment (FlowLayout.RIGHT);
		buttonPanel.setLayout (buttonGridLayout);
		buttonGridLayout.setColumns (2);
		buttonGridLayout.setHgap (12);
		fieldsPanel.setLayout (fieldsLayout);
		rightPanel.setLayout (rightLayout);
		nameLabel.setBundleText (resourceBundle, "Name_");       
		nameLabel.setLabelFor (nameField);        
		baseUnitLabelLabel.setBundleText (resourceBundle, "Base_Unit_Label_");       
		baseUnitLabelLabel.setLabelFor (baseUnitLabelField);
		baseUnitDescriptionLabel.setBundleText(resourceBundle,
				"Base_Unit_Description_");       
		baseUnitDescriptionLabel.setLabelFor (baseUnitDescriptionField);
		fieldsLayout.setRows (3);
		fieldsLayout.setColumns (2);
		fieldsLayout.setHgap (12);
		fieldsLayout.setVgap (12);
		rightLayout.setRows (3);
		rightLayout.setColumns (1);
		rightLayout.setHgap (12);
		rightLayout.setVgap (12);
		centerLayout.setAlignment (FlowLayout.LEFT);
		int size = nameField.getPreferredSize ().height;
		nameField.setPreferredSize (new Dimension (150, size));
		size = baseUnitLabelField.getPreferredSize ().height;
		baseUnitLabelField.setPreferredSize (new Dimension (150, size));
		size = baseUnitDescriptionField.getPreferredSize ().height;
		baseUnitDescriptionField.setPreferredSize (new Dimension (150, size));

		getContentPane ().add (mainPanel, BorderLayout.CENTER);
		mainPanel.add (unitGrid, BorderLayout.CENTER);
		mainPanel.add (southPanel,  BorderLayout.SOUTH);
		southPanel.add (buttonPanel, null);
		buttonPanel.add (okButton, null);
		buttonPanel.add (cancelButton, null);
		buttonPanel.add (helpButton, null);
		northPanel.add (centerPanel, BorderLayout.CENTER);
		northPanel.add (toolBar, BorderLayout.SOUTH);
		mainPanel.add (northPanel, BorderLayout.NORTH);
		centerPanel.add (fieldsPanel, null);
		fieldsPanel.add (nameLabel);
		fieldsPanel.add (nameField);
		fieldsPanel.add (baseUnitLabelLabel);
		fieldsPanel.add (baseUnitLabelField);
		fieldsPanel.add (baseUnitDescriptionLabel);
		fieldsPanel.add (baseUnitDescriptionField);
		centerPanel.add (rightPanel, null);

		nameField.setResourceKey ("fldCostItem.tabUnitGroups.dlgEditUnitGroup.Name");        
		baseUnitLabelField.setResourceKey ("fldCostItem.tabUnitGroups.dlgEditUnitGroup.BaseUnitLabel");
		baseUnitDescriptionField.setResourceKey("fldCostItem.tabUnitGroups.dlgEditUnitGroup.BaseUnitDescription");
		unitGrid.setGridName ("gridUnitGroup");
		setName ("dlgUnitGroup");
	}

	/**
	 * Implementation of ActionListener interface. Invoked by buttons inside the
	 * dialog in order to notify actions (OK is pressed, Cancel is pressed,
	 * etc.).
	 *
	 * @param event action command event.
	 * 
	 * @see ActionListener 
	 */
	@Override
	public void actionPerformed (ActionEvent event)
	{
		if (event.getSource () == okButton)
		{
			// validate group data
			String name = nameField.getText ().trim ();

			// forbid blank group names
			if (name.length () == 0)
			{
				MessageDialog.showMessage (this, resourceBundle, 
						"Can_not_have_blank_unit_group", "", 
						0);

				return;
			}
            
			// check for name duplicates
			if (!getGroup ().getName ().equals (name))
				if (Util.getSandbox ().getUnitGroups ().findByName (name, null) != null)
				{
					MessageDialog.showMessage (this, resourceBundle, 
							"Can_not_have_duplicated_unit", "",
							0);

					return;
				}

			getGroup ().setName (name);
			getGroup ().getBaseUnit ().setLabel (baseUnitLabelField.getText ());
			getGroup ().getBaseUnit ().setDescription (baseUnitDescriptionField.getText ());            

			setDirty (true);
            
			// apply the edited group to the original one
			getOriginalGroup ().setParent (getGroup ());

			// closes the dialog
			dispose ();
		}
		else if (event.getSource () == cancelButton)
		{
			// clear the dirty flag so values are not replaced
			setDirty (false);
			dispose ();
		}
		else
			if (event.getSource () == helpButton)
				showHelp ();
			else if (event.getSource () == deleteButton)
			{
				unitGrid.deleteSelectedUnits ();
				unitGrid.refreshCells (-1, -1, -1, -1);
			}
			else if (event.getSource () == insertButton)
			{
				unitGrid.insertUnit ();            
				unitGrid.refreshCells (-1, -1, -1, -1);
			}
	}

	/**
	 * Handler for the delete key events in the dialog.
	 */
	class DeleteAction extends AbstractAction 
	{
		/**
		 * Create a delete action.
		 */
		public DeleteAction ()
		{
			super ();
			putValue (NAME, "unitGroup.delete");
		}

		/**
		 * Activate the action.
		 */
		@Override
		public void actionPerformed (ActionEvent event)
		{
			unitGrid.deleteSelectedUnits ();
			unitGrid.refreshCells (-1, -1, -1, -1);
		}		
	};
	
	/**
	 * Retrieves whether the dialog contents have been confirmed by the user.
	 *
	 * @return <code>true</code> if the dialog was confirmed with the OK
	 * button. Otherwise, <code>false</code>.
	 * 
	 * @see #setDirty
	 */
	public boolean getDirty ()
	{
		return dirty;
	}

	/**
	 * Changes whether the dialog contents have been confirmed by the user.
	 *
	 * @param dirty <code>true</code> to indicate that the data displayed in the
	 * dialog was applied. Otherwise, false.
	 * 
	 * @see #getDirty
	 */
	public void setDirty (boolean dirty)
	{
		this.dirty = dirty;
	}
	
	/**
	 * Updates the base unit label in the dialog.
	 */
	@Override
	public void baseLabelChanged ()
	{
		baseUnitLabelField.setText (getGroup ().getBaseUnit ().getLabel ());
	}
        
	/**
	 * Updates the base unit description in the dialog.
	 */
	@Override
	public void baseDescriptionChanged ()
	{
		baseUnitDescriptionField.setText (getGroup ().getBaseUnit ().getDescription ());
	}

	
	/**
	 * Handler called by listeners in the base unit fields of the dialog,
	 * whenever their contents are updated.
	 */
	@Override
	public void insertUpdate (DocumentEvent event)
	{        
		getGroup ().getBaseUnit ().setLabel (baseUnitLabelField.getText ());
		getGroup ().getBaseUnit ().setDescription (baseUnitDescriptionField.getText ());
		unitGrid.refreshCells (-1, -1, -1, -1);
	}

	/**
	 * Handler called by listeners in the base unit fields of the dialog,
	 * whenever their contents are updated.
	 */
	@Override
	public void removeUpdate (DocumentEvent event)
	{        
		getGroup ().getBaseUnit ().setLabel (baseUnitLabelField.getText ());
		getGroup ().getBaseUnit ().setDescription (baseUnitDescriptionField.getText ());
		unitGrid.refreshCells (-1, -1, -1, -1);
	}

	/**
	 * Handler called by listeners in the base unit fields of the dialog,
	 * whenever their contents are updated.
	 */
	@Override
	public void changedUpdate (DocumentEvent event)
	{        
		getGroup ().getBaseUnit ().setLabel (baseUnitLabelField.getText ());
		getGroup ().getBaseUnit ().setDescription (baseUnitDescriptionField.getText ());
		unitGrid.refreshCells (-1, -1, -1, -1);
	}
}

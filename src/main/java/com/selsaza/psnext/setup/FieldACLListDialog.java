package com.selsaza.psnext.setup;

import com.selsaza.psnext.fieldengine.FieldACLList;
import com.selsaza.psnext.framework.NamedItemListDialog;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * This class creates the dialog for managing a list of field ACLs.
 */
public class FieldACLListDialog extends NamedItemListDialog 
{
	/**
	 * The constructor creates the dialog for the given list of field ACLs.
	 */	
	public FieldACLListDialog(Sandbox s, FieldACLList fieldACLs)
	{
		// No fourth argument is passed to the base list dialog.
		super(s, resourceBundle.getString("Field_ACL_Management"), fieldACLs, null); 
		setName("dlgFieldACL");
	}

	/**
	 * Shows this dialog's help.
	 */
	@Override
	public void showHelp2() {
		// Opens the help topic "dlgFieldACLManagement", which differs from the dialog name
		// "dlgFieldACL".
		openHelp("dlgFieldACLManagement");
	}

	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("setup.FieldACLListDialog");
}

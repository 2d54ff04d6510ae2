/*
 * Dialog for managing status icon maps, built on the named-item list dialog. Its title comes from
 * its own resource bundle, its list is filtered with criteria built from the given field data, and
 * showHelp2 opens its help topic.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.StatusIconMapCriteria;
import com.selsaza.psnext.fieldengine.StatusIconMapList;
import com.selsaza.psnext.framework.NamedItemListDialog;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * StatusIconListDialog provides the user interface for the status icon map list dialog.
 */
public class StatusIconListDialog extends NamedItemListDialog {
	/**
	 * Loaded once for the class; the constructor reads the dialog title from it.
	 */
	public static ResourceBundle resources = ExtResourceBundle
			.forBaseName("setup.StatusIconListDialog");

	public StatusIconListDialog(Sandbox sb, StatusIconMapList statusIconMapList, FieldData fd) {
		super(sb, resources.getString("Status_Icon_Management"), statusIconMapList,
				new StatusIconMapCriteria(fd));
		setName("dlgStatusIcon");
		pack();
	}
	
    @Override
    public void showHelp2()
    {
    	openHelp("dlgStatusIconManagement");
    }
}

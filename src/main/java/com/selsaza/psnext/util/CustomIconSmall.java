package com.selsaza.psnext.util;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.images.CustomOrBuiltinIcon;

import java.util.Date;

import javax.swing.Icon;

/**
 * This class is used to load the smaller version of the CustomIcon, without its full image.
 */
public class CustomIconSmall extends CustomIcon {
	/**
	 * reads the columns of this icon from the database.
	 * This is the small version, only reading the thumbnail and not the full image.
	 */
	
	public void processColumns(ProcessColControl pc) throws DBInterfaceException 
	{	
		int useBit = 0;
		name = (String)processColumn(pc, CustomImageTableDef.nameColumn, name, true);
		position = ((Integer)processColumn(pc, CustomImageTableDef.positionColumn, position, false)).intValue();
		dateModified = (Date)processColumnWithDST(pc, CustomImageTableDef.dateModifiedColumn, dateModified, false);
		description = (String)processColumn(pc, CustomImageTableDef.descriptionColumn, description, true);
		useBit = (useThumbnail ? 1 : 0);
		useBit = ((Integer)processColumn(pc, CustomImageTableDef.useThumbnailColumn, useBit, true)).intValue();
		useThumbnail = ((useBit != 0));
		
		// Passes null instead of the current thumbnail, so a column without an icon clears the
		// field rather than keeping an older value.
		Object iconObject = processColumn(pc, CustomImageTableDef.thumbnailColumn, (Object) null, true);
		if (iconObject instanceof CustomOrBuiltinIcon) {
			thumbnailIcon = (CustomOrBuiltinIcon)iconObject;
		} 
		else if (iconObject instanceof Icon) {
			thumbnailIcon = new CustomOrBuiltinIcon();
			thumbnailIcon.setIcon((Icon)iconObject);
		}		
		else {
			thumbnailIcon = null;
		}

		// the column is processed a second time and the result discarded
		iconObject = processColumn(pc, CustomImageTableDef.thumbnailColumn, (Object) null, true);
		
		// Loaded rows are always current, matching the full version.
		status = IconStatus.CURRENT_ICON; //since from database
	}
}

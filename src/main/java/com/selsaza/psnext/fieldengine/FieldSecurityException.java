/*
 * A field-data read exception whose no-data message is the "NoDataString" entry of its own
 * resource bundle.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class FieldSecurityException extends FieldGetDataException
{
	/**
	 * Loaded once at class initialization and shared by every instance.
	 */
	public static ResourceBundle messages = ExtResourceBundle.forBaseName("fieldengine.FieldSecurityException"); //$NON-NLS-1$
	
	@Override
	public String getNoDataMessage()
	{
		return messages.getString("NoDataString"); //$NON-NLS-1$
	}
	
}

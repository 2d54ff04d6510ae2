/*
 * Supplies a field data-load failure's no-data message, read from this class's bundle under the
 * key NoDataString.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class FieldLoadDataException extends FieldGetDataException
{
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("fieldengine.FieldLoadDataException");
	
    public String getNoDataMessage()
    {
        return bundle.getString("NoDataString");
    }
}

package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * Utility for parsing unit groups.
 */
public class UnitGroupParser
{
	/**
	 * ResourceBundle to use for I18N purposes.
	 */
	public static ResourceBundle resourceBundle =
		ExtResourceBundle.getBundle ("framework.UnitGroupParser");
	
	/**
	 * This exception is thrown when a unit group cannot be parsed.
	 */
	static public class UnitGroupParseException extends Exception
	{
	}
	
	
	static class SimpleUnitProvider implements UnitProvider 
	{
		private Unit unit = null;
		
		public SimpleUnitProvider ()
		{
			super ();
		}
		
		@Override
		public Unit getUnit ()
		{
			return unit;
		}

		@Override
		public void setUnit (Unit unit)
		{
			this.unit = unit;
		}

	}

}

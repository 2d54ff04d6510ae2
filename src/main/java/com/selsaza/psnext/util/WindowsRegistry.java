package com.selsaza.psnext.util;

import java.lang.reflect.Method;
import java.util.prefs.Preferences;

/**
 * <p>Provides access to the windows registry using java reflection.</p> 
 */
public class WindowsRegistry
{
	/**
	 * Allows access to the Windows Registry as the most controlled solution available with java.
	 * A registry value, if found, will be returned in string format.
	 * 
	 * @param rootKey Either HKEY_CURRENT_USER (-0x7FFFFFFF) or HKEY_LOCAL_MACHINE (-0x7FFFFFFE)
	 * @param key The key to find the value under
	 * @param value The value to match.
	 * @return The value found under the specified key, in string format, null if key cannot be found.
	 */
	public static String readRegistryValue(int rootKey, String key, String value)
    {
    	// Windows registry constants
        int WindowsRegKEY_READ = 		    0x20019;
        // These are the Windows handle values for the two supported roots; any other rootKey
        // returns null.
        int WindowsRegHKEY_CURRENT_USER =  -0x7FFFFFFF;
        int WindowsRegHKEY_LOCAL_MACHINE = -0x7FFFFFFE;
		
		String stringValFromReg = null;
        
        // Get the matching preferences root.
        Preferences systemRoot = null;
        if (rootKey == WindowsRegHKEY_CURRENT_USER)
            systemRoot = Preferences.userRoot();
        else if (rootKey == WindowsRegHKEY_LOCAL_MACHINE)
            systemRoot = Preferences.systemRoot();
		
		// If we found a system root
		if (systemRoot != null)
		{
	    	// Get the preferences implementation class holding the registry methods.
	    	Class userClass = systemRoot.getClass();
	    	
			// This reflects on private methods of the JDK's Windows Preferences implementation, so
			// it works only on that platform and JDK, and any failure is caught and returns null.
			try
			{
				
				// Prepare Windows registry access methods.
				Method WindowsRegOpenKey = userClass.getDeclaredMethod("openKey", new Class[] {byte[].class, int.class, int.class} );
				WindowsRegOpenKey.setAccessible(true);
				
				Method WindowsRegCloseKey = userClass.getDeclaredMethod("closeKey", new Class[] {int.class} );
				WindowsRegCloseKey.setAccessible(true);
				
				Method WindowsRegQueryValueEx = userClass.getDeclaredMethod("WindowsRegQueryValueEx", new Class[] {int.class, byte[].class } );
				WindowsRegQueryValueEx.setAccessible(true);
				
				String newKey = key;
				String newValue = value;
				
				Object obj1 = null;
				Object obj3 = null;
				Object obj4 = new Integer(-1);
				
				// Open registry key.
				obj1 = WindowsRegOpenKey.invoke(systemRoot, new Object[] { toNullTerminatedBytes(newKey),  new Integer(WindowsRegKEY_READ), new Integer(WindowsRegKEY_READ)});
				
				// Read value for specific field.
				obj3 = WindowsRegQueryValueEx.invoke(systemRoot, new Object[] {obj1, toNullTerminatedBytes(newValue)});
				
				// Cast byte [] to string.
				stringValFromReg = (obj3 != null) ? (new String((byte[])obj3)).trim() : null;
				
				// Close registry object.
				WindowsRegCloseKey.invoke(systemRoot, new Object[] { obj1 });
			}
			catch (Exception e)
			{
                            stringValFromReg = null;
                            e.printStackTrace();
			}
		}
		
		return stringValFromReg;
    }

    /**
     * <p>Using the specified String, return an array of bytes, suitable for
     * use in Windows Native calls. Terminating NULL is inserted at end of string.</p>
     *
     * @param strg The input string.
     * @return A byte array of the string, with trailing null.
     */
    private static byte[] toNullTerminatedBytes(String strg)
    {
        byte[] bt = new byte[strg.length() + 1];
        for (int i = 0; i < strg.length(); i++)
        {
            // Each char is cut to its low byte, so only single-byte characters keep their value.
            bt[i] = (byte)strg.charAt(i);
        }
        bt[strg.length()] = 0;
        return bt;
    }

}

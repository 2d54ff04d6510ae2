/*
 * Sets up a fixed group of Version constants once, when the class loads, using a build number read
 * from the buildNumber property. If the property is missing, empty or fails to parse, the build
 * number is 0. Some constants include the build number and the rest are fixed.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

public class PSNextVersions
{
	/** The build number. */
	static private final int buildNumber;

	/** Current Version */
	public static final Version currentVersion; 

	public static final Version baseVersion;

	public static final Version legacyVersion;

	public static final Version releaseVersion;

	public static final Version patchVersion;

	public static final Version hotfixVersion;

	public static final Version updateVersion;

	public static final Version minorVersion;

	public static final Version debugVersion;

	public static final Version testVersion;

	public static final Version oldVersion;


	
	/** Initializes the static variables. */
	static
	{
		int bn = 0;
		
		try
		{
			String buildNumberString = Util.getProperty("buildNumber");
			if ((buildNumberString != null) && (buildNumberString.length() > 0))
			{
				// Surrounding whitespace is trimmed. A non-numeric value throws
				// NumberFormatException, which the catch below reports, and bn stays 0.
				bn = new Integer(buildNumberString.trim()).intValue();
			}
		}
		catch (Throwable t)
		{
			Verify.reportThrowable(t, "Problems retrieving the build number.");
		}
		
		// Every field is final, so each one is assigned exactly once, here.
		buildNumber = bn;
		currentVersion = new Version(5, 0, 'n', buildNumber);
		baseVersion = new Version(5, 0, 'n', 0);
		legacyVersion = new Version(5, 0, 'n', 0);
		releaseVersion = new Version(5, 0, 'n', buildNumber); 
		patchVersion = new Version(5, 0, 'n', buildNumber);
		hotfixVersion = new Version(5, 0, 'n', buildNumber);
		updateVersion = new Version(5, 0, 'n', buildNumber); 
		minorVersion = new Version(5, 0, 'n', buildNumber);
		debugVersion = new Version(5, 0, 'd', 0); 
		testVersion = new Version(5, 0, 'd', 0); 
		oldVersion = new Version(1, 1, 'a', 138);
	
	}
	
	
	/** Exception about version numbers. */
	public static class VersionException extends Exception
	{
	}
}

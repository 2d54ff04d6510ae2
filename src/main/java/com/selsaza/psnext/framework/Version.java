package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Version number made of a major and a minor number, a micro character and
 * a nano (build) number. A micro of '*' marks a DEV version, a space means
 * no micro character.
 */
public class Version implements Serializable
{

    public static ResourceBundle res = ExtResourceBundle.forBaseName("framework.Version");
	private static Log log = Log.getLoggerFor(Version.class);
	public static final long serialVersionUID = 5954878804654201706L;
    

	private int major; 
	private int minor;
	private char micro;
	private int nano;

	public Version( int major, int minor, char micro, int nano )
	{
		this.major = major;
		this.minor = minor;
		this.micro = micro;
		this.nano = nano;
	}
	
	/*
	 * Parses a string of the form major.minor[micro]_nano; "DEV" before
	 * the '_' marks a DEV version. Parts that cannot be parsed stay -1.
	 */
	public Version( String version )
	{
		major = -1;
		minor = -1;
		nano = -1;
		micro = ' ';

		String tmpstr = "";
		for( int i = 0; i < version.length(); i++ )
		{
			char c = version.charAt( i );

			if( c == '.' )
			{
				try
				{
					major = Integer.parseInt( tmpstr );
				}
				catch( NumberFormatException ome )
				{
				}

				tmpstr = "";
			}
			else if( c == '_' ){
				if( tmpstr.equals("DEV") )
					micro = '*';
				else if( minor == -1 )
				{
					try
					{
						minor = Integer.parseInt( tmpstr );
					}
					catch( NumberFormatException ome )
					{
					}
				}
					
				tmpstr = "";
			}
			else
			{
				// The first character outside the digits after minor's digits closes the minor
				// number and becomes micro.
				if( ( minor == -1 && c < '0' ) || c > '9' )
				{
					try
					{
						minor = Integer.parseInt( tmpstr );
						micro = c;
						tmpstr = "";
					}
					catch( NumberFormatException ome )
					{
					}
				}

				tmpstr += c;
			}
		}

		// Whatever follows the last separator is read as nano.
		if( tmpstr.length() > 0)
		{
			try
			{
				nano = Integer.parseInt( tmpstr );
			}
			catch( NumberFormatException ome )
			{
			}
		}
	}
	
	/**
	 * Copy constructor
	 */	
	public Version( Version design )
	{
		this.major = design.getMajor();
		this.minor = design.getMinor();
		this.micro = design.getMicro();
		this.nano = design.getNano();
	}
	
	public void setMajor( int major )
	{
		this.major = major;
	}

	public int getMajor()
	{
		return this.major;
	}

	public void setMinor( int minor )
	{
		this.minor = minor;
	}

	public int getMinor()
	{
		return this.minor;
	}

	public void setMicro( char micro )
	{
		this.micro = micro;
	}

	public char getMicro()
	{
		return this.micro;
	}

	public void setNano( int nano )
	{
		this.nano = nano;
	}
	
	public int getNano()
	{
		return this.nano;
	}

	public String getStrVersion()
	{
		String version = major + "," + minor + "," + micro + "," + nano;
		return version;
	}


	/**
	 * Includes build
	 */
	public String getName()
	{
		String version = "";
		
		if ( micro == '*' )
			version = "DEV";
		else if ( micro != ' ' )
			version += micro;

		String fmt = null;
		// Nano 0 uses the format that leaves the build out.
		if ( nano == 0 )
			fmt = res.getString("VersionFormatBuildNotSpecified");
		else
			fmt = res.getString("VersionFormat");
		
		String ret = MessageFormat.format(fmt, 
			new Object[] { new Integer(major), new Integer(minor), version, new Integer(nano) } );
		
		return ret;
	}

    public String getXMLName()
    {
        String version = "";
        
        if ( micro == '*' )
            version = "DEV";
        else if ( micro != ' ' )
            version += micro;

        // Pattern "####" prints nano without grouping separators, e.g. 1234 rather than 1,234.
        String ret = MessageFormat.format("{0}.{1}{2}_{3,number,####}",new Object[] { new Integer(major), new Integer(minor), version, new Integer(nano) } );
        
        return ret;
    }
	/**
	 * @param design version to compare with
	 * @return -1, 0, 1 respectively when less than, equal to, greater than
	 */
	public int compareTo( Version design )
	{
		return compareTo( design, "" );
	}
	
	/**
	 * @param design version to compare with
	 * @param info label of the check; when not empty, a lower nano version
	 *             may be accepted as equal
	 * @return -1, 0, 1 respectively when less than, equal to, greater than
	 */
	public int compareTo( Version design, String info )
	{
		if( major == design.major &&
			minor == design.minor &&
			micro == design.micro &&
			nano == design.nano )
		{
			return 0;
		}
		if( major < design.major )
		{
			return -1;
		}
		else if( major == design.major )
		{
			if( minor < design.minor )
				return -1;
			else if( minor == design.minor )
			{
				// A DEV version counts as older than any build of the same major.minor: its nano
				// is replaced by Integer.MIN_VALUE.
				if( micro == design.micro || 
					micro == '*' || 
					design.micro == '*' )
				{
					int avalue = nano;
					int bvalue = design.nano;
					if ( micro != design.micro ){
						if( micro == '*' ){
							avalue = Integer.MIN_VALUE;
						}
						else { // design.micro == '*'
							bvalue = Integer.MIN_VALUE;
						}
					}
						
					if( avalue == bvalue ){
						return 0;
					}
					else if( avalue < bvalue ){
						// With override allowed and a non-empty label, a lower nano may count as
						// equal after confirmation; with dialogs off it is accepted and logged.
						if( Util.isVersionOverrideAllowed() && info.length() > 0 ) {
							int ret = 0;
							if( Util.isDialogAllowed() )
								ret = MessageDialog.showConfirm(info +
									" nano version disagreement.\n" +
									getName() + " vs. " + design.getName() +
									"\n" + "Do you want to continue anyway?");
							else
								log.info(info +
									" nano version disagreement.\n" +
									"Do you want to continue anyway?" +
									" : default to Yes" +
									" due to dialog suppression");
							
							if (ret == 0){
								return 0;
							}
						}
						return -1;
					}
				}
				else if( micro < design.micro )
				{
					return -1;
				}
			}
		}
		// Reached for every other case, so greater is also the answer for a higher micro.
		return 1;
	}
}

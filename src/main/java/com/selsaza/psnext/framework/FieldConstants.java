/*
 * Turns field type, flag and display bit masks into readable text. Labels come from Field.bundle,
 * and parts are joined by "; " through appendSeparated.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.Field;

public class FieldConstants {

	public static void appendSeparated( StringBuffer result, String toSeparate )
	{
		// The separator goes only between items, never before the first one.
		if( result.length() != 0 )
			result.append( "; " );
		result.append( toSeparate );
	}
	
	public static String describeType( int resultType )
	{
		if( resultType == 0 )
			return Field.bundle.getString( "Type_Empty" );
		StringBuffer result = new StringBuffer();
	
		// Labels follow the order of these checks, with 0x2000 before 0x10. For example, 3 gives
		// the Builtin and Formula labels joined by "; ". Bits other than 1, 2, 4, 8, 0x10 and
		// 0x2000 are ignored.
		if( ( resultType & 1 ) != 0 )
			result.append( Field.bundle.getString( "Type_Builtin" ) );
		if( ( resultType & 2 ) != 0 )
			appendSeparated( result, Field.bundle.getString( "Type_Formula" ) );
		if( ( resultType & 4 ) != 0 )
			appendSeparated( result, Field.bundle.getString( "Type_Filter" ) );
		if( ( resultType & 8 ) != 0 )
			appendSeparated( result, Field.bundle.getString( "Type_UDF" ) );
		if( ( resultType & 0x2000 ) != 0 )
			appendSeparated( result, Field.bundle.getString( "Type_ViewBased" ) );
		if( ( resultType & 0x10 ) != 0 )
			appendSeparated( result, Field.bundle.getString( "Type_Reference" ) );
		// Reached only when none of the known bits is set; for example 0x40 gives the Unexpected
		// label followed by "(40)".
		if( result.length() == 0 )
		{
			result.append( Field.bundle.getString( "Type_Unexpected" )+"(" );
			result.append( Integer.toHexString( resultType ) );
			result.append( ")" );
		}
		return result.toString();
	}
	
	/**
	 * Lists each flag bit set in a field's flags, in hex, joined by "; "; for example 1|8 gives
	 * "0x1; 0x8", and 0 gives the empty text.
	 */
	public static String describeFlags( int flags )
	{
		StringBuffer result = new StringBuffer();
		for( int bit = 0; bit < 32; bit++ )
		{
			if( ( flags & ( 1 << bit ) ) != 0 )
				appendSeparated( result, "0x" + Integer.toHexString( 1 << bit ) );
		}
		return result.toString();
	}
	
	public static String describeDisplay( int resultDisplay )
	{
		// The mask covers 0x100, 0x200, 0x800, 0x4000 and 0x80000000, plus 0x10000000 and
		// 0x08000000, which have no branch. The first matching bit wins, so 0x300 yields the URL
		// label. A value with only the two unbranched bits falls through to describeType.
		if( ( resultDisplay & 0x98004b00 ) != 0 )
		{
			if( ( resultDisplay & 0x100 ) != 0 )
				return Field.bundle.getString( "URL" );
	        if ((resultDisplay & 0x200) != 0)
	            return Field.bundle.getString("User");
	        if ((resultDisplay & 0x800) != 0)
	            return Field.bundle.getString("Resource");
	        if ((resultDisplay & 0x4000) != 0)
	            return Field.bundle.getString("Organization");
			if( ( resultDisplay & 0x80000000 ) != 0 )
				return Field.bundle.getString( "RichText" );
		}
		return describeType( resultDisplay );
	}

}

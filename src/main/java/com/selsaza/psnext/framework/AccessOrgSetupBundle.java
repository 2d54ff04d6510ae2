/*
 * Exposes five setup entries, keyed Resource, Cost, Doc, Issue and User, as a list resource
 * bundle, plus a helper that expands 'B' placeholders in a string.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

public class AccessOrgSetupBundle extends ListResourceBundle
{
  /**
   * Must come before contents, whose entries read it during static initialization.
   */
  public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.AccessOrgSetupBundle");

    /**
     * Copies the input character by character, replacing each 'B' with "ID": "B-B2" becomes
     * "ID-ID2"; an empty string yields "", and null throws.
     */
    static public String expandIdPlaceholder( String plValue )
    {
	StringBuffer val = new StringBuffer();
	for ( int i = 0; i < plValue.length(); i++ ) {
	    char c = plValue.charAt( i );
	    switch ( c ) {
	    case 'B':
		val.append( "ID" );
		break;
	    default:
		val.append( c );
		break;
	    }
	}
	return val.toString();
    }

    @Override
    public Object[][] getContents() {
	return contents;
    }
    public static final Object[][] contents = {
	{"Resource", new AccessBundleObject(bundle,"Write_Resource_ACL","Resource_desc",0,0,0,null,null)},
	{"Cost", new AccessBundleObject(bundle,"Write_Cost_Item_ACL","Cost_desc",1,0,1,null,null)},
	{"Doc",new AccessBundleObject(bundle,"Write_Doc_ACL","Doc_desc",3,1,0,null,null)},
	{"Issue", new AccessBundleObject(bundle,"Write_Issue_ACL","Issue_desc",2,1,1,null,null)},
	{"User", new AccessBundleObject(bundle,"Write_User_ACL","User_desc",4,0,2,null,null)}
	};

}

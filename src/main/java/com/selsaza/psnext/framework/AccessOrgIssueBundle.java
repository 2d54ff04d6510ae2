/*
 * Exposes four issue access entries, CL1 to CL4, as a list resource bundle; CL2 to CL4 pass an
 * extra trailing 1, CL1 none.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

public class AccessOrgIssueBundle extends ListResourceBundle
{
  /**
   * Set before contents initializes, since every entry is constructed with it.
   */
  public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.AccessOrgIssueBundle");

    @Override
    public Object[][] getContents() {
	// CL1's last array lists CL2 to CL4; CL4 lists CL1 to CL3 and passes null there.
	return contents;
    }

	// General permissions for the ISSUE objects
	public static final Object [][] contents =  {
		{"CL1", new AccessBundleObject(bundle,"Read_Issues","Read_Issues_Allows",0,0,0,null,new String[] {"CL2","CL3","CL4"})},
		{"CL2", new AccessBundleObject(bundle,"Post_Issues","Post_Issues_Allows",1,0,1,new String[] {"CL1"},new String[] {"CL3","CL4"}, 1)},
		{"CL3", new AccessBundleObject(bundle,"Initiate_Issues","Initiate_Issues_Allows",2,0,2,new String[] {"CL1","CL2"},new String[] {"CL4"}, 1)},
		{"CL4", new AccessBundleObject(bundle,"Administer_Issues","Administer_Issues_",3,0,3,new String[] {"CL1","CL2","CL3"},null, 1)}
		};
}

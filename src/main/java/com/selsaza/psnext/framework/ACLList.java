package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.NamedItemList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

/**
 * This class manages a number of NamedACL objects
 *
 */
@SuppressWarnings("serial")
public class ACLList extends NamedItemList implements Externalizable
{
    public static ResourceBundle resourceBundle=ExtResourceBundle.getResourceBundle("framework.Sandbox");
    public static final long serialVersionUID=-5250720265221057767L;

    /**
     * Writes out the class to the given stream
     *
     * @param out the output stream to write the class to
     * @throws IOException
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        super.writeExternal(out);
        // Version 1 is written after the superclass data; readExternal depends on this order.
        int version=1;
        out.writeInt(version);
    }

    /**
     * Reads the class from the given stream.
     *
     * @param in the input stream containing the class
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        super.readExternal(in);
        int version=in.readInt();
        // Streams from before version 1 carry a single collaboration ACL, which is copied into the
        // document and issue ACLs.
        if (version<1)
        {
            migrateCollaborationBundle();
        }
    }

    /**
     * Gets the NamedACL given the bundle key of the AccessControlList object
     *
     * @param key - the bundle key to locate format is "Access" + "objected" + "Bundle
     *
     * @return the NamedACL object or null
     */
    public NamedACL getNamedAcl(String key)
    {
        // look in list first
        ExtIterator iter=elements();
        for (iter.reset(); iter.hasNext();)
        {
            NamedACL acl=(NamedACL)iter.next();
            // Stored keys are compared without case, but most of the default branches below
            // compare with case, so a differently cased key can find a stored entry yet never
            // create a default.
            if (acl.getBundleKey().equalsIgnoreCase(key))
            {
                return acl;
            }
        }

        // if not there, provide some defaults (must be part of list)
        NamedACL naz=null;

        if (key.equals("AccessProjectBundle"))
        {
            naz=new NamedACL(resourceBundle.getString("Default_Project_ACL"), "AccessProjectBundle");
        }
        else if (key.equalsIgnoreCase("AccessProjectWPBundle"))
        {
            naz=new NamedACL(resourceBundle.getString("Default_ProjectWp_ACL"), "AccessProjectWPBundle");
        }
        else if (key.equals("AccessPooBundle"))
        {
            naz=new NamedACL(resourceBundle.getString("Default_Poo_ACL"), "AccessPooBundle");
        }
        else if (key.equalsIgnoreCase("AccessPooWPBundle"))
        {
            naz=new NamedACL(resourceBundle.getString("Default_PooWp_ACL"), "AccessPooWPBundle");
        }
        else if (key.equals("AccessOrgSetupBundle"))
        {
            naz=new NamedACL(resourceBundle.getString("Default_OrgSetup_ACL"), "AccessOrgSetupBundle");
        }
        else if (key.equals("AccessResourceBundle"))
        {
            naz=new NamedACL(resourceBundle.getString("Default_OrgRes_ACL"), "AccessResourceBundle");
        }
        else if (key.equals("AccessCostBundle"))
        {
            naz=new NamedACL(resourceBundle.getString("Default_OrgCost_ACL"), "AccessCostBundle");
        }
        else if (key.equals("AccessUserBundle"))
        {
            naz=new NamedACL(resourceBundle.getString("Default_OrgUser_ACL"), "AccessUserBundle");
        }
        else if (key.equals("AccessOrgDocBundle"))
        {
            naz=new NamedACL(resourceBundle.getString("Default_OrgDoc_ACL"), "AccessOrgDocBundle");
        }
        else if (key.equals("AccessOrgIssueBundle"))
        {
            naz=new NamedACL(resourceBundle.getString("Default_OrgIssue_ACL"), "AccessOrgIssueBundle");
        }
        else if (key.equals("AccessReportBundle"))
        {
            naz=new NamedACL(resourceBundle.getString("Default_Report_ACL"), "AccessReportBundle");
        }
        else if (key.equals("AccessFieldBundle"))
        {
            naz=new NamedACL(resourceBundle.getString("Default_Field_ACL"), "AccessFieldBundle");
        }
        else if (key.equals("AccessStaticReportBundle"))
        {
            naz=new NamedACL(resourceBundle.getString("Default_StaticReport_ACL"), "AccessStaticReportBundle");
        }
        else if (key.equals("AccessFormTabBundle"))
        {
            naz=new NamedACL(resourceBundle.getString("Default_FormTab_ACL"), "AccessFormTabBundle");
        }
        else if (key.equals("AccessViewDefBundle"))
        {
            naz=new NamedACL(resourceBundle.getString("Default_ViewDef_ACL"), "AccessViewDefBundle");
        }
        else if (key.equals("AccessPortfolioFolderBundle"))
        {
            naz=new NamedACL(resourceBundle.getString("Default_Portfolio_Folder_ACL"), "AccessPortfolioFolderBundle");
        }
        else if (key.equals("AccessCollabDocWFBundle"))
        {
            naz=new NamedACL(resourceBundle.getString("Default_DocWF_ACL"), key);
        }
        else if (key.equals("AccessCollabIssueWFBundle"))
        {
            naz=new NamedACL(resourceBundle.getString("Default_IssueWF_ACL"), key);
        }

        // A newly built default is added to the list, so later lookups find it and it gets
        // serialized.
        if (naz!=null)
        {
            addLast(naz);
        }
        // Returns null when the key is neither stored nor one of the known defaults.
        return naz;
    }

    /** The bundle keys that getNamedAcl has a default ACL for. */
    private static final String[] DEFAULT_KEYS = {
        "AccessProjectBundle", "AccessProjectWPBundle", "AccessPooBundle", "AccessPooWPBundle",
        "AccessOrgSetupBundle", "AccessResourceBundle", "AccessCostBundle", "AccessUserBundle",
        "AccessOrgDocBundle", "AccessOrgIssueBundle", "AccessReportBundle", "AccessFieldBundle",
        "AccessStaticReportBundle", "AccessFormTabBundle", "AccessViewDefBundle",
        "AccessPortfolioFolderBundle", "AccessCollabDocWFBundle", "AccessCollabIssueWFBundle"
    };

    /**
     * Fills the list with every known ACL: an entry already held is kept, a missing one gets its
     * default (see getNamedAcl), so the list can be shown and saved whole.
     */
    public void load()
    {
        for (int i=0; i<DEFAULT_KEYS.length; i++)
        {
            getNamedAcl(DEFAULT_KEYS[i]);
        }
    }

    /**
     * Retrieves the access control list (ACL) for the given bundle key.
     *
     * @param key The bundle key of the access control list.
     * @return AccessControlList for the supplied key, or null
     */
    public AccessControlList getAccessControlList(String key)
    {
        // look in list first
        ExtIterator iter=elements();
        for (iter.reset(); iter.hasNext();)
        {
            NamedACL acl=(NamedACL)iter.next();
            if (acl.getBundleKey().equalsIgnoreCase(key))
            {
                return acl.getAcl();
            }
        }
        return null;
    }

    /**
     * Resets the contents of ACLs for all objects supported by framework
     *
     */
    public void resetAllAcls()
    {
        ExtIterator iter=elements();
        for (iter.reset(); iter.hasNext();)
        {
            NamedACL acl=(NamedACL)iter.next();
            acl.clearAcl();
        }
    }

    /**
     * Resets the ACL of every entry in the list
     */
    public void refreshAllAcls()
    {
        ExtIterator iter=elements();
        for (iter.reset(); iter.hasNext();)
        {
            NamedACL acl=(NamedACL)iter.next();
            acl.resetAcl();
        }
    }

    /**
     * Keeps the first entry for each bundle key, compared without case, and drops the later ones
     * while preserving order.
     */
    public void removeDuplicates()
    {
        ACLList tempAcls=new ACLList();

        ExtIterator iter2=elements();
        for (iter2.reset(); iter2.hasNext();)
        {
            NamedACL acl=(NamedACL)iter2.next();
            AccessControlList myACL=tempAcls.getAccessControlList(acl.getBundleKey());
            if (myACL==null)
            {
                tempAcls.addLast(acl);
            }
        }
        // The list is cleared and refilled from the temporary copy (lookups by bundle key scan the list).
        clear();
        addAll(tempAcls);
    }

    /**
     * Copies Organization Collaboration ACL to Organization Documents and Issues ACL lists if that list is empty
     */
    public void migrateCollaborationBundle()
    {
        AccessControlList collb=getAccessControlList("AccessOrgCollaborationBundle");
        if (collb!=null)
        {
            //Update org document acl if org doc acl list is empty, not if the list is merely default
            AccessControlList orgDocAcl=getAccessControlList("AccessOrgDocBundle");
            // Only an empty list is overwritten, so an ACL already set, even to its defaults, is
            // left alone.
            if(null!=orgDocAcl && orgDocAcl.isEmpty()){
                orgDocAcl.copyFrom(collb);
            }

            //Update org issue acl if org issue acl list is empty, not if the list is merely default
            AccessControlList orgIssueAcl=getAccessControlList("AccessOrgIssueBundle");
            if(null!=orgIssueAcl && orgIssueAcl.isEmpty()){
                orgIssueAcl.copyFrom(collb);
            }
        }
    }
}

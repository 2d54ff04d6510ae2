/*
 * Pairs an access control list with a display name and a bundle key. For a fixed set of default
 * keys, getName replaces the stored name with a localized string from the framework.Sandbox bundle
 * each time it runs. Instances persist through writeExternal and readExternal, which handle the
 * same four items in the same order, and readExternal upgrades lists written at older versions
 * through upgradeAcl. Copies made by the copy constructor or clone share the list object with
 * their source.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.projectplanner.Access;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.NamedItem;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

//////////////////////////////////////////////////////////////////////////////
/**
 * A named access control list serves to associate a name with an
 * {@link AccessControlList} instance.
 */
//////////////////////////////////////////////////////////////////////////////
public class NamedACL implements NamedItem, Externalizable {
  ///////////////////////////////////////////////////////////////////////////
  static public ResourceBundle bundle = ExtResourceBundle
      .forBaseName("framework.Sandbox");

  ///////////////////////////////////////////////////////////////////////////
  public static final long serialVersionUID = 5432124109467894444L;

  /**
   * Externalizable reading needs this public no-arg constructor; it starts with an empty name and
   * key and a new list.
   */
  public NamedACL() {
    this("", "", new AccessControlList());
  }

  public NamedACL(String name, String bundleKey) {
    this(name, bundleKey, new AccessControlList());
  }

  private NamedACL(String name, String bundleKey, AccessControlList acl) {
    this.name = name;
    this.bundleKey = bundleKey;
    this.acl = acl;
  }

  /**
   * Takes the name and list through copyFrom, then the key; the list is the same object as the
   * source's, not a copy.
   */
  public NamedACL(NamedACL acl) {
    copyFrom(acl);
    bundleKey = acl.bundleKey;
  }

  @Override
  public Object clone() {
    return new NamedACL(this);
  }

  // //////////////////////////////////////////////////////////////////////////
  /**
   * Returns the object name.
   * 
   * @return the object name.
   */
  @Override
  public String getName() {
    // A recognized key overwrites the stored name with the bundle's text, and the name keeps that
    // text; any other key returns the stored name unchanged. AccessPooWPBundle and
    // AccessProjectWPBundle match ignoring case, the other keys exactly.
    if (bundleKey.equals("AccessPortfolioFolderBundle")) {
      name = bundle.getString("Default_Portfolio_Folder_ACL");
    } else if (bundleKey.equals("AccessPooBundle")) {
      name = bundle.getString("Default_Poo_ACL");
    } else if (bundleKey.equalsIgnoreCase("AccessPooWPBundle")) {
      name = bundle.getString("Default_PooWp_ACL");
    } else if (bundleKey.equals("AccessProjectBundle")) {
      name = bundle.getString("Default_Project_ACL");
    } else if (bundleKey.equalsIgnoreCase("AccessProjectWPBundle")) {
      name = bundle.getString("Default_ProjectWp_ACL");
    } else if (bundleKey.equals("AccessOrgSetupBundle")) {
      name = bundle.getString("Default_OrgSetup_ACL");
    } else if (bundleKey.equals("AccessResourceBundle")) {
      name = bundle.getString("Default_OrgRes_ACL");
    } else if (bundleKey.equals("AccessCostBundle")) {
      name = bundle.getString("Default_OrgCost_ACL");
    } else if (bundleKey.equals("AccessOrgDocBundle")) {
      name = bundle.getString("Default_OrgDoc_ACL");
    } else if (bundleKey.equals("AccessOrgIssueBundle")) {
      name = bundle.getString("Default_OrgIssue_ACL");
    } else if (bundleKey.equals("AccessReportBundle")) {
      name = bundle.getString("Default_Report_ACL");
    } else if (bundleKey.equals("AccessStaticReportBundle")) {
      name = bundle.getString("Default_StaticReport_ACL");
    } else if (bundleKey.equals("AccessViewDefBundle")) {
      name = bundle.getString("Default_ViewDef_ACL");
    } else if (bundleKey.equals("AccessFormTabBundle")) {
      name = bundle.getString("Default_FormTab_ACL");
    } else if (bundleKey.equals("AccessFieldBundle")) {
      name = bundle.getString("Default_Field_ACL");
    } else if (bundleKey.equals("AccessCollabDocWFBundle")) {
      name = bundle.getString("Default_DocWF_ACL");
    } else if (bundleKey.equals("AccessCollabIssueWFBundle")) {
      name = bundle.getString("Default_IssueWF_ACL");
    }
    return name;
  }

  public String getBundleKey() {
    return bundleKey;
  }

  @Override
  public String toString() {
    // Replace the name with newly computed name when it is needed.

    return getName();
  }

  /**
   * Returns the access control list.
   * 
   * @return AccessControlList
   */
  public AccessControlList getAcl() {
    return acl;
  }

  /**
   * Copies the name and the access control list from the specified object.
   * 
   * @param source
   */
  public void copyFrom(NamedACL source) {
    // Only the reference to the source's list is taken, so later changes to either list show in
    // both; bundleKey is left as it was.
    name = source.name;
    acl = source.acl;
  }

  public void clearAcl() {
    acl.recalculateItems();
  }

  public void resetAcl() {
    acl.removeUnresolvedItems();
  }

  /**
   * Saves the fields in the provided stream.
   * 
   * @param out
   * @throws java.io.IOException
   */
  @Override
  public void writeExternal(ObjectOutput out) throws java.io.IOException {
    // The version goes first so readExternal can tell which upgrades an older stream needs; name,
    // key and list follow in the order readExternal must mirror.
    int version = 2;
    out.writeInt(version);

    out.writeObject(name);
    out.writeObject(bundleKey);
    out.writeObject(acl);
  }

  /**
   * Loads the fields from the provided stream.
   * 
   * @param in
   * @throws java.io.IOException
   * @throws java.lang.ClassNotFoundException
   */
  @Override
  public void readExternal(ObjectInput in) throws java.io.IOException,
      java.lang.ClassNotFoundException {
    int version = in.readInt();
    name = (String) in.readObject();
    bundleKey = (String) in.readObject();
    acl = (AccessControlList) in.readObject();

    // Streams at version 1 or lower refresh the name from the bundle key, and any below 2 also
    // upgrade the list; a version 2 stream, as writeExternal writes, skips both.
    if (version <= 1) {
      getName();
    }

    if (version < 2) {
      upgradeAcl();
    }
  }

  public void upgradeAcl() {
    // A missing or empty list needs no upgrade.
    if ((acl == null) || acl.isEmpty()) {
      return;
    }

    // The four Poo and Project keys, matched ignoring case here, go to Access's legacy upgrade,
    // and the org setup key to Organization's; any other key leaves the list as read.
    if (bundleKey.equalsIgnoreCase("AccessPooBundle")
        || bundleKey.equalsIgnoreCase("AccessPooWPBundle")
        || bundleKey.equalsIgnoreCase("AccessProjectBundle")
        || bundleKey.equalsIgnoreCase("AccessProjectWPBundle")) {
      Access.upgradeLegacyList(acl);
    } else if (bundleKey.equalsIgnoreCase("AccessOrgSetupBundle")) {
      Organization.upgradeLegacyList(acl);
    }
  }

  // //////////////////////////////////////////////////////////////////////////
  private String name, // name of the named access control list
      bundleKey; // bundle key associated with the named access control list

  private AccessControlList acl;
}

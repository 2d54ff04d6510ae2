package com.selsaza.psnext.framework;

/**
 * Supplies the access control objects used by {@link OrgACLDialog}.
 */
public interface OrgACLInfoProvider {

   /**
    * Returns the access control list of the given organization.
    * @param object organization
    * @return AccessControlList
    */
   public AccessControlList getAccessControlList(Organization object);

   public AccessControlManager getAccessControlManager();

   /**
    * Returns the permission level checked before the permissions of an organization are edited.
    * @return permission level
    */
   public int getPermissionLevel();

   /**
    * Returns the listener for the access dialog of the given organization.
    * @param object organization
    * @return AccessDialogListener
    */
   public AccessDialogListener getAccessDialogListener(Organization object);
}

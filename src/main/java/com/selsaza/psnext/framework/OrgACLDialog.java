/*
 * Shows an organization category tree with a Permissions button for editing the access control
 * list of the chosen organization. buildLayout adds that button ahead of the superclass layout,
 * relabels OK as Close and drops Cancel. A click runs onPermissionsClicked, which takes the first
 * selected organization and checks it against the level from the OrgACLInfoProvider. It then locks
 * the organization, shows the provider's access dialog, and either applies and writes the changes
 * to the server or cancels them and unlocks. The provider must be set before a click, since every
 * step of that path reads it.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * Reusable component that displays a category tree components for selecting organizations and
 * setting the ACLs.
 *
 */
public class OrgACLDialog extends CategoryTreeBrowseDialog {

   public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.OrgACLDialog");
   public ExtJButton permissionsButton;

   /**
    * Root organization of the tree; getTreeModel returns it for the reload after a lock result
    * with bit 0x1000.
    */
   private Organization organization;
   public OrgACLInfoProvider infoProvider;
   public boolean editable = false;

   public OrgACLDialog(Organization organization,
                       ResourceBundle dialogResourceBundle,
                       String dialogTitle,
                       OrgACLInfoProvider infoProvider,
                       LinkedNodeList categoryList,
                       boolean editable) {

      super (
         false,
         false,
         false,
         organization,
         categoryList,
         dialogResourceBundle,
         dialogTitle
      );
      setName("dlgOrgACL");

      setOrganization (organization);
      setInfoProvider (infoProvider);
      this.editable = editable;
   }

	 /**
    * Gets the info provider.
    * @return Info provider
    */
	public OrgACLInfoProvider getDialogTitle()
   {
		return infoProvider;
	}

   /**
    * Sets the info provider.
    * @param p Info provider
    */
    public void setInfoProvider(OrgACLInfoProvider p) { 
       infoProvider = p;
    }

   @Override
   public void buildLayout() throws Exception
   {
      permissionsButton = new ExtJButton();
      permissionsButton.setBundleText(resourceBundle, "Permissions_");
      permissionsButton.setName("bPermissions");
      permissionsButton.addActionListener(
         new ActionListener () {
            public void actionPerformed(ActionEvent e) {
               onPermissionsClicked(e);
            }
         }
      );

      buttonPanel.add(permissionsButton, null);

      super.buildLayout();

      okButton.setBundleText(resourceBundle,  "Close");
      buttonPanel.remove(cancelButton);
   }

   public void setOrganization(Organization o) {
      organization = o;
   }
   
   public Organization getTreeModel() {
      return organization;
   }
   
   public void onPermissionsClicked(ActionEvent e) {
      // Only the first selected organization is handled, even when several are selected.
      Organization org = (Organization) getSelection().getFirst();
      if (org.canAccess(getDialogTitle().getPermissionLevel()))
      {
         long lockFlags = 0;
         try
         { 
            lockFlags = org.acquireLocks();
         }
         catch(LockException le)
         {
            // Display a lock exception  
            String organizationName = resourceBundle.getString("One_of_the_organizations");
            HierarchicalCategory lockedObject = (HierarchicalCategory)le.getLockedObject();
            // When the exception names no locked object, the generic bundle text stays as the name
            // shown.
            if ( lockedObject != null ) {
               organizationName = lockedObject.toString();
            }
            le.showMessage(organizationName);
            return;
         } 
         catch(ExtException ee) {
            // Any other locking failure is reported and the dialog is not shown.
            ErrorProcessing.report(ee);
            return;
         }

         // Flag 0x1000 in the lock result: reload the organizations and lock again
         if ((lockFlags & 0x1000L) > 0) {
            // After the reload the locks are requested once more and that second result decides
            // below; if this block throws, lockFlags keeps its first nonzero value so the access
            // dialog is skipped.
            try {
               if (org instanceof ReOrganization) {
                  ReOrganization.refreshAll((ReOrganization) getTreeModel());
               }
               if (org instanceof Organization) {
                  Organization.saveOrganization(getTreeModel());
               }
               lockFlags = org.acquireLocks();
            }
            catch (Throwable t) {
               ErrorProcessing.reportWithContext(t,"Error in loading/locking orgs in OrgACLDialog, Permissions action:");
            }
         }
         // Only a lock result of zero opens the access dialog; any other value ends the action
         // here.
         if (lockFlags == 0) {
            org.saveChangeLists();
            AccessControlManager accessControlManager = getDialogTitle().getAccessControlManager();
            accessControlManager.setAccessDialogListener(getDialogTitle().getAccessDialogListener(org));
            if (editable)
               accessControlManager.setDialogName("dlgPermissions");
            else
               accessControlManager.setDialogName("dlgPermissions");               
            AccessControlList accessList = getDialogTitle().getAccessControlList(org);
            int dialogResult = accessControlManager.showAccessDialog(accessList, org.getName(), org);
            // The dialog is disposed right after it returns, whatever the result.
            accessControlManager.disposeDialog();
            // Only result 1 with pending changes commits; every other outcome cancels the changes
            // and unlocks the tree.
            if (dialogResult == 1 && org.hasPendingAccessChanges()) {
               if (org.hasChildren()) {
                  // Propagation to child organizations is offered only when there are children,
                  // and runs when the confirm returns 0.
                  if (MessageDialog.showConfirm(
                        resourceBundle.getString("Would_you_like_to_propagate"),
                        resourceBundle.getString("Change_Organization_ACL"),
                        "dlgChangeOrgACL") == 0) {
                     org.propagateAccessChanges(true);
                  }
               }
               org.applyAccessChanges();
               org.setAccessModified(false);
               // Locks are released before the tree is written to the server; if any of these
               // steps throws, the error is reported and unlockTree releases the tree instead.
               try {
                  org.updateAccessTree(false, true);
                  org.releaseLocks();
                  if (org instanceof ReOrganization) {
                     ReOrganization.writeReOrgsToServer((ReOrganization) org, null);
                  } else {
                     Organization.writeOrganizationTree(org, null);
                  }
               }
               catch (Throwable t) {
                  ErrorProcessing.reportWithContext(t,"Error in storing orgs in OrgACLDialog, Permissions action:");
                  org.unlockTree(org);
               }
            } else {
               org.cancelAccessChanges();
               org.unlockTree(org);
            }
         }
      }
      else
      {
         MessageDialog.showNotice(resourceBundle, "You_do_not_have_permission", "dlgNoPermissionPermissionsOnOrg");
      }
   }
}

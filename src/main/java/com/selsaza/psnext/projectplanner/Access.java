/*
 * Keeps an object's stored access control list, an optional effective list set from outside, and
 * six cached permission flags computed from whichever list applies. Only the stored list is
 * serialized, behind a version number, and reading a version below 1 upgrades its items' flags.
 * loadFlags fills the flags from the effective list when one is set, otherwise from the stored
 * list, and hasPermission reads them, allowing everything until they exist. The effective list and
 * the flags are transient, so after deserialization both are null until setEffectiveAcl or
 * loadFlags runs again.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.ACL;
import com.selsaza.psnext.framework.AccessBundleObject;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PermissionProvider;
import com.selsaza.psnext.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.ResourceBundle;

public class Access implements Externalizable, PermissionProvider {
    // Attributes
    private AccessControlList acl;
    /**
     * May hold an AccessControlList or another ACL kind; null means the stored list applies.
     * getEffectiveAcl ignores values that are not AccessControlList, while getAclOrDefault uses
     * them.
     */
    private transient ACL effectiveAcl;
    /**
     * Null until loadFlags or enableAllFlags runs; indexes 0 to 5 follow the order of rights read
     * in loadFlags.
     */
    private transient boolean[] itemFlags;

    // Operations
    public Access() {
        this(Util.getDefaultSandbox());
    }

    public Access(FieldSandbox sandbox) {
        this.acl = new AccessControlList(sandbox);
        this.effectiveAcl = null;
        this.itemFlags = null;
    }

    public Access(Access access) {
        // The stored list is cloned so the copy can be changed without touching the source; a null
        // stored list stays null.
        this.acl =
                access.acl != null ? (AccessControlList) access.acl.clone()
                    : null;
        // When the source's effective list is the same object as its stored list, the copy's
        // effective list points at the copy's own clone of the stored list.
        this.effectiveAcl =
                (access.effectiveAcl instanceof AccessControlList &&
                        access.effectiveAcl != access.acl)
                    ? (AccessControlList) ((AccessControlList) access.effectiveAcl)
                        .clone()
                    : (access.effectiveAcl == access.acl ? this.acl : access.effectiveAcl);
        // A fresh array is filled so the two objects do not share flags; a source without flags
        // leaves the copy's array null.
        if (access.itemFlags != null) {
            itemFlags = new boolean[6];
            for (int i = 0; i < 6; i++)
                itemFlags[i] = access.itemFlags[i];
        }
    }

    public Object clone() {
        return new Access(this);
    }

    private void grantCurrentUser() {
        // With access control disabled the list is left as it is.
        if (Util.isAccessControlEnabled()) {
            BasicUser user = Client.getCurrentUser();
            // Adds a type-3 item for the user's person ID with the fixed mask this class gives a
            // new object's list.
            acl.addItem(new AccessItem(3, user.getPersonID(),
                                       131071L));
        }
    }

    /**
     * With access control enabled, replaces the stored list's contents with those of the list
     * found for listId. When none is found, the current user is granted if grantCreator is true,
     * and nothing changes if it is false.
     */
    public void loadAccessList(String listId, boolean grantCreator) {
        if (Util.isAccessControlEnabled()) {
            AccessControlList list = Client.findAccessList(Util.getDefaultSandbox(), listId);
            if (list != null) {
                acl.clear();
                acl.copyFrom(list);
            } else if (grantCreator) {
                grantCurrentUser();
            }
        }
    }

    public void addItem(long userId, long access) {
        acl.addItem(new AccessItem(3, userId, access));
    }

    /**
     * Warns when the old manager, unless it is the same object as superExec or onBehalf, has a
     * type-3 item with write access in the stored list; that item is not removed here. A null
     * newManager stops after the warning; otherwise the added item is built from field, not from
     * newManager.
     */
    public void applyManagerChange(Field field, BasicUser oldManager,
                                   BasicUser newManager, BasicUser superExec,
                                   BasicUser onBehalf) {
        if (oldManager != null) {
            if (oldManager != superExec && oldManager != onBehalf) {
                AccessItem map =
                    getAcl().findByInternalId(oldManager.getInternalID());
                if ((map != null) && (map.getType() == 3) &&
                    checkUserAccess(oldManager, "Write")) {
                    MessageDialog.showMessage(Access.bundle,
                                                         "The_previous_manager_0_has",
                                                         new Object[] {
                                                              oldManager.getDisplayName2() });
                }
            }
        }
        if (newManager == null)
            return;
        // Starts from 0 and sets bits 0 and 1 plus the bit at the ReadWorking bundle's right
        // index.
        long access = AccessItem.setBit(AccessItem.setBit(AccessItem.setBit(0L, 0), 1),
                ((AccessBundleObject) AccessControlManager.getInstance().bundleObjects.get("ReadWorking")).rightIndex);
        AccessItem item = new AccessItem(field);
        item.setAccessMask(access);
        acl.addItem(item);
    }

    public void writeExternal(ObjectOutput oo) throws IOException {
        // Only the version and the stored list are written; the effective list and the flags must
        // be rebuilt after reading.
        oo.writeInt(1);
        oo.writeObject(acl);
    }

    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
        int version = oi.readInt();
        // Version 1 is read as is; any other version reads the same list, and only versions below
        // 1 get their items upgraded.
        switch (version) {
            case 1:
                acl = (AccessControlList) oi.readObject();
                break;
            default:
                acl = (AccessControlList) oi.readObject();
                if (version < 1) {
                    upgradeLegacyList(acl);
                }
                break;
        }
    }

    public static void upgradeLegacyList(AccessControlList acl) {
        Iterator it = acl.iterator();
        while (it.hasNext())
            upgradeLegacyItem((AccessItem) it.next());

    }

    // Each legacy flag that is set also sets its counterpart flag
    public static void upgradeLegacyItem(AccessItem item) {
        // The pairs are 6 to 13, 7 to 14, 8 to 15 and 9 to 16; a clear legacy flag leaves its
        // counterpart as it was.
        if (item.hasFlag(6))
            item.setFlag(13, true);
        if (item.hasFlag(7))
            item.setFlag(14, true);
        if (item.hasFlag(8))
            item.setFlag(15, true);
        if (item.hasFlag(9))
            item.setFlag(16, true);
    }

    public void validate(Sandbox sandbox, ValidateRequirements require) {
        acl.validate(sandbox, require);
    }

    /**
     * Loaded projects, and tasks whose project is null or loaded, set the access level by provider
     * id; any other provider applies field access through the provider. The effective list is
     * updated too, unless it is null or the same object as the stored list, which would then be
     * processed twice.
     */
    public void refreshFor(FieldDataProvider provider, Sandbox sandbox) {
        if ((provider instanceof Project && ((Project) provider).isLoaded()) ||
            (provider instanceof Task &&
             (((Task) provider).getProject() == null || ((Task) provider).getProject().isLoaded()))) {
            acl.setAccessLevel(provider.getFieldDataProviderId(), sandbox);
            if ((effectiveAcl != null) && (effectiveAcl != acl))
                effectiveAcl.setAccessLevel(provider.getFieldDataProviderId(), sandbox);
        } else {
            acl.applyFieldAccess(provider, sandbox);
            if ((effectiveAcl != null) && (effectiveAcl != acl))
                effectiveAcl.applyFieldAccess(provider, sandbox);
        }
    }

    /**
     * Allocates the array if needed and sets all six flags, so hasPermission returns true for any
     * index from 0 to 5.
     */
    public void enableAllFlags() {
        if (itemFlags == null)
            itemFlags = new boolean[6];
        for (int i = 0; i < 6; i++)
            itemFlags[i] = true;
    }

    /**
     * Does nothing while access control is disabled. On the first call the array is new and all
     * false, so forFields is forced true to fill it; later calls refresh only when forFields is
     * true. Mode 0 checks "Read" for flag 0, and any other mode checks "ReadWorking".
     */
    public void loadFlags(int mode, boolean forFields) {
        if (Util.isAccessControlEnabled()) {
            if (itemFlags == null) {
                itemFlags = new boolean[6];
                forFields = true;
            }
            if (forFields) {
                AccessControlManager manager =
                    AccessControlManager.getInstance();
                // This local shadows the field and is the effective list when one is set, else the
                // stored one.
                ACL acl = getAclOrDefault();
                itemFlags[0] =
                        acl.hasAccess(manager,
                                      ((mode == 0) ? "Read" : "ReadWorking"));
                itemFlags[1] =
                        acl.hasAccess(manager, "Write");
                itemFlags[2] =
                        acl.hasAccess(manager, "ReadCost");
                itemFlags[3] =
                        acl.hasAccess(manager, "WriteCost");
                itemFlags[4] =
                        acl.hasAccess(manager, "WriteBaseline");
                itemFlags[5] =
                        acl.hasAccess(manager, "WriteACL");
            }
        }
    }

    public void setAcl(AccessControlList acl) {
        this.acl = acl;
    }

    public void setEffectiveAcl(AccessControlList eacl) {
        this.effectiveAcl = eacl;
    }

    public AccessControlList getAcl() {
        return acl;
    }

    /** The access list that grants the rights on the object (checked before the object is saved). */
    public AccessControlList getAccessKey() {
        return acl;
    }

    public AccessControlList getEffectiveAcl() {
        // Only an AccessControlList effective value is returned; a null value or another ACL kind
        // falls back to the stored list.
        return effectiveAcl instanceof AccessControlList ?
               (AccessControlList) effectiveAcl :
               acl;
    }

    public ACL getAclOrDefault() {
        // Unlike getEffectiveAcl, returns any non-null effective ACL.
        return (effectiveAcl != null) ? effectiveAcl : acl;
    }

    public void setEffectiveAclBase(ACL acl) {
        this.effectiveAcl = acl;
    }

    public boolean isDefaultAcl() {
        // False only when the effective value is an ACL that is not an AccessControlList, as
        // setEffectiveAclBase or applyAcl can set.
        return (effectiveAcl == null) ||
                (effectiveAcl instanceof AccessControlList);
    }

    public boolean[] getFlags() {
        // Returns the live array, which is null until the flags are loaded.
        return itemFlags;
    }

    public boolean hasPermission(int id) {
        // Without loaded flags every permission is allowed; with flags, id must be from 0 to 5.
        if (itemFlags == null)
            return true;
        else
            return itemFlags[id];
    }

    public boolean hasAccess(String accessName) {
        AccessControlManager mgr =
            AccessControlManager.getInstance();
        // Goes through getEffectiveAcl, so an effective ACL of another kind is not consulted here,
        // while loadFlags does consult it.
        return mgr.hasAccess(getEffectiveAcl(), accessName);
    }

    /** Whether the effective list grants the named right (same as hasAccess). */
    public boolean allows(String accessName) {
        return hasAccess(accessName);
    }

    /** A new object's list: grants the current user every right. */
    public void grantFullAccess() {
        grantCurrentUser();
    }

    /** Same as grantFullAccess (callers that set up a new project's list). */
    public void initialize() {
        grantFullAccess();
    }

    /** Takes the given list as the effective one. */
    public void applyAcl(ACL acl) {
        setEffectiveAclBase(acl);
    }

    /** Recomputes the cached permission flags (same as loadFlags). */
    public void updatePermissions(int mode, boolean forFields) {
        loadFlags(mode, forFields);
    }

    /** A copy of the stored list. */
    public ACL copy() {
        // A clone, so changes to the copy do not reach the stored list; null when no list is
        // stored.
        return acl != null ? (AccessControlList) acl.clone() : null;
    }

    private boolean checkUserAccess(BasicUser user, String right) {
        AccessControlManager mgr =
            AccessControlManager.getInstance();
        // Checks the given user against the stored list, not the effective one.
        return mgr.hasUserAccess(user, getAcl(), right);
    }

    // Static Variables
    public static ResourceBundle bundle =
        ExtResourceBundle.getBundle("projectplanner.Access");
    public static final long serialVersionUID = 6857590797794065882L;
}

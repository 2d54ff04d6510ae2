package com.selsaza.psnext.api;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.AccessBundleObject;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.sysadmin.UserList;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.util.ResourceBundle;

/**
 * The base class for permission items. A permission item is a permission that may be granted to all users, the
 * corporation, an organization, a user or a generic field.
 * <p>
 * Child classes pass the necessary information to the constructors of this class, which look up the grantee in the
 * user list or the field list matching the child class.
 */
abstract public class PermissionItem {

	/**
	 * Contains the localized messages to be returned to the caller
	 */
	public static ResourceBundle res = ExtResourceBundle.loadBundle("api.PermissionItem");

	/**
	 * All users option
	 */
	public static final int TYPE_ALL_USERS = -99;

	/**
	 * Display name of the all users grantee
	 */
	public static final String TYPE_ALL_USERS_NAME = AccessItem.allUsersName();

	/**
	 * Corporation grantee type
	 */
	public static final int TYPE_CORP = 1;

	/**
	 * A single user
	 */
	public static final int TYPE_USER = 3;

	/**
	 * Generic field grantee type
	 */
	public static final int TYPE_GENERIC = 4;

	/**
	 * Organization grantee type
	 */
	public static final int TYPE_ORG = 2;
	/**
	 * Shares the value 4 with TYPE_GENERIC, so a switch or comparison cannot tell the two apart.
	 */
	public static final int TYPE_GENERIC_USER = 4;

	/**
	 * The wrapped data
	 */
	private AccessItem accessItem;

	/**
	 * Prefixes trimmed from generic field names
	 */
	private String orgProviderName = FieldListProvider.providerNames[7] + ".";
	/**
	 * The provider name prefixes are read from fixed slots of FieldListProvider.providerNames;
	 * changing that array's order changes which prefixes are stripped.
	 */
	private String projProviderName = FieldListProvider.providerNames[1] + ".";
	private String taskProviderName = FieldListProvider.providerNames[2] + ".";

	/**
	 * The current sandbox
	 */
	private Sandbox sandbox = Util.getSandbox();

	/**
	 * Wraps an already retrieved AccessItem into a PermissionItem.
	 * 
	 * @param item The already retrieved AccessItem
	 */
	public PermissionItem(AccessItem item) {
		// The item is kept as passed rather than copied, so changes made through this wrapper show
		// on the caller's AccessItem.
		this.accessItem = item;
		this.accessItem.attachSandbox(this.sandbox, true);
	}

	/**
	 * Creates a new AccessItem for the given grantee.
	 * 
	 * @param type the type of this permission item
	 * @param ident identifies the grantee: the organization, the user ID or the field name, depending on the type
	 * @throws InvalidDataException signifies the specified grantee or type is not valid.
	 * @throws PSException         error creating the AccessItem;
	 */
	public PermissionItem(int type, String ident) throws InvalidDataException, PSException {
		// Each branch must assign accessItem or throw, because the sandbox is attached to it after
		// the switch.
		switch (type) {
			case TYPE_ALL_USERS :
				// The all users grantee has no object behind it, so the type constant itself is
				// used as the access id.
				this.accessItem = new AccessItem(type, -99L);
				break;
			case TYPE_CORP :
				// The ident argument is ignored here: the grantee is always the sandbox's own
				// corporation.
				this.accessItem = new AccessItem(type, sandbox.getCorporateOrganization().getInternalId());
				break;
			case TYPE_ORG :
				com.selsaza.psnext.framework.Organization o = sandbox.findOrganization(ident);
				if (o == null)
					throw new InvalidDataException(null, res.getString("The_organization_specified"));
				long id = o.getInternalId();
				this.accessItem = new AccessItem(type, id);
				break;
			case TYPE_USER :
				UserList actualUsers = sandbox.getUserList();
				if (actualUsers == null)
					throw new PSException(res.getString("Currently_there_are_no_users"));
				BasicUser grantee = actualUsers.getUserByExposedId(ident);
				if (grantee == null)
					throw new InvalidDataException(null, res.getString("The_user_ID_specified_by_the"));
				this.accessItem = new AccessItem(type, grantee.getInternalID());
				break;
			case TYPE_GENERIC :
				// pick the field list matching the child class
				SampleFieldListProvider provider = null;
				// Project items accept names prefixed with either the organization or the project
				// provider name, for example "Org.Code" is looked up as "Code" among organization
				// fields; the organization prefix is tested first.
				if (this instanceof ProjectPermissionItem) {
					if (ident.startsWith(orgProviderName)) {
						ident = ident.substring(orgProviderName.length());
						provider = sandbox.getOrganizationFieldProvider();
					} else {
						if (ident.startsWith(projProviderName))
							ident = ident.substring(projProviderName.length());
						provider = sandbox.getProjectFieldProvider();
					}
				} else if (this instanceof WorkpackagePermissionItem) {
					if (ident.startsWith(taskProviderName))
						ident = ident.substring(taskProviderName.length());
					provider = sandbox.getTaskFieldProvider();
				} else if (this instanceof OrganizationPermissionItem) {
					provider = sandbox.getOrganizationFieldProvider();
				}
				// Reached for any subclass other than the three above, so generic grantees are
				// only possible on project, work package and organization items.
				if (provider == null) {
					throw new InvalidDataException(null, res.getString("This_object_can_not_be_used"));
				}
				Field grantType = FieldAccessor.findField(ident, provider);
				if (grantType == null)
					throw new InvalidDataException(null, res.getString("The_field_specified_by_the"));
				// Generic grantees are stored by field, not by internal id.
				this.accessItem = new AccessItem(grantType);
				break;
			default :
				throw new InvalidDataException(null, res.getString("The_type_parameter_must_be"));
		}
		// Done once after the switch so that every branch that created an item shares it.
		this.accessItem.attachSandbox(this.sandbox, true);
	}

	/**
	 * Gets the type of the permission on the object.
	 * 
	 * @return the permission type.
	 * @throws PSException if errors reading object
	 */
	public int getType() throws PSException {
		try {
			return this.accessItem.getType();
		} catch (Throwable t) {
			throw PSException.wrap(null, t);
		}
	}

	/**
	 * Returns the unique id of the grantee dependent on the type. For example, for users, the exposed User ID is
	 * returned. For organizations, the code is returned, for custom field objects, the name is returned.
	 * 
	 * @return grantee string
	 * @throws PSException all exceptions and errors are wrapped into a PSException
	 */
	public String getGranteeString() throws PSException {
		try {
			// Types 5 and 6 are read as user-like and organization-like grantees as well, though
			// no constants exist for them here.
			if (this.getType() == PermissionItem.TYPE_USER || this.getType() == 5) {
				BasicUser user = sandbox.getUserList().getUserById(this.accessItem.getAccessId());
				// A grantee that no longer resolves yields an empty string instead of an error.
				return user != null ? user.getExposedID() : "";
			} else if (this.getType() == PermissionItem.TYPE_ORG || this.getType() == PermissionItem.TYPE_CORP
					|| this.getType() == 6) {
				com.selsaza.psnext.framework.Organization org = sandbox.getOrganization(this.accessItem.getAccessId());
				return org != null ? org.getCode() : "";
			} else {
				return this.accessItem.getName();
			}
		} catch (Throwable t) {
			throw PSException.wrap(null, t);
		}
	}

	/**
	 * Gets the permission flags.
	 * 
	 * @return flags to apply to the object
	 * @throws PSException if the item couldn't be read
	 */
	public long getPermission() throws PSException {
		try {
			return accessItem.getFlags();
		} catch (Throwable t) {
			throw PSException.wrap(null, t);
		}
	}

	/**
	 * Sets the permission flags.
	 * 
	 * @param flags flags to apply to the object
	 * @throws PSException if the item couldn't be updated
	 * @see #getPermission()
	 */
	public void setPermission(long flags) throws PSException {
		try {
			accessItem.setFlags(flags);
		} catch (Throwable t) {
			throw PSException.wrap(null, t);
		}
	}

	/**
	 * Returns the wrapped Access Item permission item.
	 * 
	 * @return the Access Item object
	 */
	public AccessItem getWrappedAccessItem() {
		return accessItem;
	}

	/**
	 * Allows permission item caller to access the internal id of the containing object
	 * 
	 * @return the internal id of the containing object
	 */
	public abstract long getContainingObjsInternalID();

	// //////////////////////////////////////////////////////////////////////////
	// UTILITY METHODS
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * Builds the bit mask of the right stored under the key and of the rights granted by it.
	 */
	public static long initMasks(ResourceBundle res, String key) {
		AccessBundleObject abo = (AccessBundleObject) res.getObject(key);
		String[] grbLabel = abo.grantedBy;
		long value = 1l << abo.rightIndex;
		for (int i = 0; grbLabel != null && i < grbLabel.length; i++) {
			AccessBundleObject granted = (AccessBundleObject) res.getObject(abo.grantedBy[i]);
			if (granted != null)
				value |= 1l << granted.rightIndex;
		}
		return value;
	}

}

package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.JTriStateCheckBox;

import java.util.ResourceBundle;

/**
 * * This class bundles all the information about a 'Permission' or 'Right' that is authorized,
 * * denied, or indeterminate (unauthorized) by a set of intrinsic rules relative to another 'Right'
 */
public class AccessBundleObject {
	/**
	 * The ResourceBundle this object is from, or null.
	 */
	public ResourceBundle bundle;

	/**
	 * The key for this object's label in the ResourceBundle.
	 */
	public String bundleKey;

	/**
	 * The key for this object's description in the ResourceBundle.
	 */
	public String descriptionKey;

	/**
	 * The label for this object.
	 */
	public String label;

	/**
	 * The description for this object.
	 */
	public String description;

	/**
	 * The index into the bit field used to represent this object in the
	 * permission object's permissions field.
	 */
	public int rightIndex;

	/**
	 * The grouping to which this object belongs.
	 */
	public int groupIndex;

	/**
	 * The sort order of this object within its grouping.
	 */
	public int sortOrder;

	/**
	 * An array of objects by key that this object is subordinate
	 * to.
	 */
	public String[] grantedBy;

	/**
	 * An array of objects by key that this object is supraordinate to.
	 */
	public String[] grants;

	/**
	 * Is this permission allowed if there is no override set.
	 */
	public boolean defaultAllowed;

	/**
	 * Whether every access list must grant this right to at least one entry (the access panel
	 * refuses a list where none holds it).
	 */
	public boolean required;

	/**
	 * A reference to this object's check box within an access panel.
	 */
	public JTriStateCheckBox checkBox;

	/**
	 * Copied by the copy constructor but never set by any constructor here.
	 */
	public int sequence;

	/**
	 * The object right required for this object, or -1 if none.
	 */
	public int objectRight=-1;

	/**
	 * A mnemonic for this object's label: the character that follows the
	 * first ampersand in the label text.
	 */
	public char accelerator=' ';

	/**
	 * The position of the mnemonic character in the label, or -1.
	 */
	public int mnemonicIndex=0;

	public AccessBundleObject(ResourceBundle bundle, String bundleKey, String descriptionKey, int rightIndex, int groupIndex, int sortOrder, String[] grantedBy, String[] grants) {
		this(bundle, bundleKey, descriptionKey, rightIndex, groupIndex, sortOrder, grantedBy, grants, -1);
	}

	public AccessBundleObject(ResourceBundle bundle, String bundleKey, String descriptionKey, int rightIndex, int groupIndex, int sortOrder, String[] grantedBy, String[] grants,
	          int right) {
		this(bundle, bundleKey, descriptionKey, rightIndex, groupIndex, sortOrder, grantedBy, grants, false, right);
	}

	public AccessBundleObject(ResourceBundle bundle, String bundleKey, String descriptionKey, int rightIndex, int groupIndex, int sortOrder, String[] grantedBy, String[] grants,
	          boolean defaultAllowed) {
		this(bundle, bundleKey, descriptionKey, rightIndex, groupIndex, sortOrder, grantedBy, grants, defaultAllowed, -1);
	}

	public AccessBundleObject(ResourceBundle bundle, String bundleKey, String descriptionKey, int rightIndex, int groupIndex, int sortOrder, String[] grantedBy, String[] grants,
	          boolean defaultAllowed, int right) {
		this(bundle, bundleKey, descriptionKey, rightIndex, groupIndex, sortOrder, grantedBy, grants, defaultAllowed, null, right);
	}

	public AccessBundleObject(ResourceBundle bundle, String bundleKey, String descriptionKey, int rightIndex, int groupIndex, int sortOrder, String[] grantedBy, String[] grants,
	          boolean defaultAllowed, JTriStateCheckBox checkBox, int right) {
		// Without a bundle the keys themselves are used as the label and description, and the
		// bundle fields stay null.
		String text=bundleKey;
		String descriptText=descriptionKey;
		if (bundle!=null) {
			this.bundle=bundle;
			this.bundleKey=bundleKey;
			this.descriptionKey=descriptionKey;

			text=bundle.getString(bundleKey);
			descriptText=bundle.getString(descriptionKey);
		}

		this.rightIndex=rightIndex;
		this.groupIndex=groupIndex;
		this.sortOrder=sortOrder;
		this.grantedBy=grantedBy;
		this.grants=grants;
		this.defaultAllowed=defaultAllowed;
		this.checkBox=checkBox;
		objectRight=right;

		// check for a "flagged" character and remove it if present
		int p=text.indexOf('&');
		if (p>-1) {
			String l=text.substring(0, p)+text.substring(p+1);
			label=l;
			// A trailing '&' leaves p equal to the new label's length, so charAt throws
			// StringIndexOutOfBoundsException.
			accelerator=l.charAt(p);
			mnemonicIndex=p;
		} else {
			label=text;
			// When there is no '&' the accelerator is '0', not the field default of ' '.
			accelerator='0';
			mnemonicIndex=-1;
		}
		description=descriptText;
	}

	public boolean hasBundle() { return (bundle!=null); }

	public boolean hasRight() { return (objectRight>-1); }

	/**
	 * Test if requiredBasicUser is allowed to view/access this field
	 * @param requiredBasicUser - the BasicUser we want to check
	 * @return true if the user holds the required object right, or none is required
	 */
    public boolean isAllowedFor(BasicUser requiredBasicUser) {
    	boolean allowed = true;
    	// An object with objectRight -1 is allowed for everyone; otherwise requiredBasicUser must
    	// not be null.
    	if (hasRight())
    		allowed = requiredBasicUser.hasObjectRight(objectRight);
    	return allowed;
    }

	/**
	 * Shallow copy: the bundle, arrays and checkBox are shared with the original.
	 */
	public AccessBundleObject(AccessBundleObject original) {
		bundle=original.bundle;
		bundleKey=original.bundleKey;
		descriptionKey=original.descriptionKey;
		label=original.label;
		description=original.description;
		rightIndex=original.rightIndex;
		groupIndex=original.groupIndex;
		sortOrder=original.sortOrder;
		grantedBy=original.grantedBy;
		grants=original.grants;
		defaultAllowed=original.defaultAllowed;
		required=original.required;
		checkBox=original.checkBox;
		accelerator=original.accelerator;
		mnemonicIndex=original.mnemonicIndex;
		sequence=original.sequence;
		objectRight=original.objectRight;
	}
}

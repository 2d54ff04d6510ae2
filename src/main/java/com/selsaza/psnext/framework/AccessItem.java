package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.AliasMapList;
import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.setup.ConfigItems;
import com.selsaza.psnext.util.Cloner;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MenuBarPreference;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.ArrayList;

/**
 * Used to describe access on an object. Called this way because it lets you
 * describe access given to a user or org.
 */
public class AccessItem extends BaseAccessItem implements Externalizable, Cloner, ConfigItems.NeedsFieldRemap
{


    public static ResourceBundle bundle = ExtResourceBundle.forBaseName( "framework.AccessItem" );
    public static String			allUsersName()
    {
		return bundle.getString("All_Users");
	}

	public static final long serialVersionUID = 1873116807010817454L;
    private int			type;
    public long			accessId;
    private int			fieldPosition;

    private transient String name;
    private transient String displayName;
    private transient String cachedString;
    private transient Object value;
    private transient boolean pending;
    private transient AccessItem parent;
    private transient boolean flagged;
    /**
     * - 0: GENERIC_USER<br>
     * - 1: GENERIC_USER_GROUP<br>
     * - 2: GENERIC_ORGS_AND_USERS<br>
     * - 3: GENERIC_ORG<br>
     * - 4: GENERIC_ORG_GROUP<br>
     *
     */
    private transient int subtype;

	private long[]    ids;
	private long[]    secondaryIds;
    public long			resolvedFieldPosition;

    /**
     * Create a non-generic access item
     */
    public AccessItem()
    {
	this( 3, -1 );
    }

   /**
    * Never returns null or empty: with no ids the single value -1 comes back.
    */
   public long[] getIds()
   {
	   long[] result = combinedIds();
	   if ( result == null || result.length == 0 ) result = new long[]{-1L};
	   return result;
   }
   /**
    * Only subtype 2 keeps two id lists; for it the result is ids followed by secondaryIds, e.g.
    * {1,2} and {7} give {1,2,7}.
    */
   private long[] combinedIds()
   {
	   if ( subtype != 2 ) return ids;// optimize normal case
	   if ( ids == null ) return secondaryIds;
	   if ( secondaryIds == null ) return ids;

	   long[] all = new long[ids.length + secondaryIds.length];
	   System.arraycopy( ids, 0, all, 0, ids.length );
	   System.arraycopy( secondaryIds, 0, all, ids.length, secondaryIds.length );
	   return all;
   }
	public long[] getPrimaryIds()
	{
		return ids;
	}

	public void setPrimaryIds( long[] p )
	{
		ids = p;
	}
	/**
	 * For subtype 2 this sets the secondary list and leaves the primary ids in place, so
	 * getPrimaryIds still returns the earlier value.
	 */
	public void setIds( long[] id )
   {
       if ( subtype == 2) secondaryIds = id;
       else ids = id;
   }
	/**
	 * True only for subtypes 0 to 2 that have primary ids; for subtypes above 2 those ids count as
	 * secondary.
	 */
	public boolean hasIds()
   {
	   return subtype <= 2 && null != ids;
   }
	/**
	 * For subtypes above 2 the primary ids array is reported as the secondary one.
	 */
	public long[] getSecondaryIds()
   {
	   return (subtype > 2) ? ids : secondaryIds;
   }
	public boolean hasSecondaryIds()
   {
	   return null != getSecondaryIds();
   }

	/**
	 * Tests if two access items are the same; names are only compared for e-mail items.
	 * @param a The access item to compare.
	 * @return true if this is the same access item, meaning it would have the same effect as another.
	 */
	public boolean isSameAs( AccessItem a )
	{
		// true if type, id, flags, field and subtype (if generic) are the same.
		if ((type != a.type) || (accessId != a.accessId) || (flags != a.flags)) return false;
		// if the type is a generic user/org, check the field position.
		if (type == 4) {
			// check automatically fails if the field position
			// OR the subtypes are different.
			if ((fieldPosition != a.fieldPosition) || (subtype != a.subtype)) return false;
		}
		// we have to check the name of TYPE_EMAIL to see if they're for the same name.
		else if (type == 11) {
			// Throws NullPointerException if this email item has a null name.
			if ( !name.equals( a.name ) ) return false;
		}
		return true;
	}

    /**
     * Serializes this AccessItem
     */
    @Override
	public void writeExternal(ObjectOutput out) throws IOException
    {
	// Bump this version whenever the layout changes; readExternal branches on it to read older
	// streams.
	out.writeInt(6);        // version number
	out.writeInt( type );
	out.writeLong( accessId );
	out.writeObject( value );
	out.writeLong( flags );
	// Field position and id lists are written only for generic items, and readExternal must mirror
	// this condition.
	if ( type == 4 ) {
	    out.writeInt( fieldPosition );
	    out.writeObject( ids );
	    out.writeLong( resolvedFieldPosition );
	    out.writeObject( secondaryIds );
	}
	out.writeObject( fieldSetAccesses );
	out.writeObject( fieldAccesses );
	out.writeObject( menuBarPreference );
    }

    /**
     * Deserializes this AccessItem
     */
    @Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
	int version = in.readInt();     // version
	type = in.readInt();
	accessId = in.readLong();
	// Streams of version 2 or lower have no value object.
	if ( version > 2 ) {
	    value = in.readObject();
	}
	flags = in.readLong();
	if ( type == 4 ) {
	    fieldPosition = in.readInt();
	    if ( version > 0 ) {
			// Versions 1 to 3 stored a single long id, which is wrapped into a one-element array.
			if ( version < 4 ) ids = new long[]{in.readLong()};
			else ids = (long[])in.readObject();
			if ( version > 1 ) {
				resolvedFieldPosition = in.readLong();
			}
			if ( version > 4 ) {
				secondaryIds = (long[])in.readObject();
			}
	    }
	}
	if ( version > 5 ) {
	    fieldSetAccesses = (List)in.readObject();
	    fieldAccesses = (List)in.readObject();
	    menuBarPreference = (MenuBarPreference)in.readObject();
	}

	// Email items keep their address in value, and name is transient, so it is rebuilt from value
	// here.
	if ( type == 11 && value != null ) {
	    name = (String)value;
	}
    }

    public AccessItem(AccessItem other) {
        copyFrom(other);
    }

    // Some convenient constructors
    public AccessItem(int i, long id) {
	// These convenience constructors reject generic items, which need a field position that they
	// do not set.
	this(i, id, 0, "", false,  null, false);
	Verify.isTrue( ! isGeneric());
    }

    public AccessItem(int i, long id, long flags) {
	this(i, id, flags, "", false,  null, false);
	Verify.isTrue( ! isGeneric());
    }
    public AccessItem(int i, long id, String name) {
	this(i, id, 0, name, false,  null, false);
	Verify.isTrue( ! isGeneric());
    }

    public AccessItem( Field field )
    {
	    // Generic item built from a field: the access id is the field id and the provider id
	    // becomes the field position.
	    this(4, field.getFieldId(), 0, "", false, null, false);
	    this.fieldPosition = field.getProviderId();
	    setName(FieldListProvider.displayNames[field.getProviderId()] + "." + field.getName());
    }

    public AccessItem(int i, long id, String name, boolean flagged) {
	this(i,id,0,name,false,null, flagged);
	Verify.isTrue( ! isGeneric());
    }

    /**
     * Create an AccessItem with the same type and id as another item, but new flags.
     * @param acc The item with the ID and type we want to use
     * @param newFlags The new flags we want.
     */
    public AccessItem( AccessItem acc, long newFlags ) {
	this(acc.getType(), acc.getAccessId(), newFlags, acc.getName(),
	     false, null, false);
	// Copied here because the delegated constructor leaves fieldPosition at 0.
	this.fieldPosition = acc.getFieldPosition();
    }
    public AccessItem( int i, long id, long flags,  String name,  boolean pending,  AccessItem parent) {
	this(i, id, flags, name, pending,parent,false);
	Verify.isTrue( ! isGeneric());
    }

    public AccessItem(int i, long id, long flags,
		      String name,  boolean pending,  AccessItem parent,
		      boolean flagged)
    {
	type		   = i;
	accessId	   = id;
	this.flags	   = flags;
	this.name	   = name;
	// Email items mirror their name into value so that it survives serialization.
	if ( type == 11 ) {
	    setValue(this.name);
	}
	this.pending       = pending;
	this.parent	   = parent;
	this.flagged	   = flagged;
    }

    /**
     * Get the type of access for this item.
     * @return the type
     */
    public int getType() {
	return type;
    }

    /**
     * Set the type of access for this item.
     */
    public void setType(int i) {
	type = i;
    }

    /**
     * Get the external id for this access item
     */
    public long getAccessId() {
	return accessId;
    }

    public void setAccessId(long id) {
	accessId = id;
    }

    /**
     * Sets the access flags from their letter form: each letter of access found at position i of the
     * template (e.g. "RWCOBP1234MKE5678") sets access bit i; the other bits are cleared.
     */
    public void setAccess(String template, String access) {
	long f = 0;
	if (template != null && access != null)
	    for (int i = 0; i < access.length(); i++) {
		int bit = template.indexOf(access.charAt(i));
		if (bit >= 0)
		    f = setBit(f, bit);
	    }
	setFlags(f);
    }

    /** The letter form of the access flags: the template letters whose bits are set, in template order. */
    public String getAccessString(String template) {
	StringBuilder sb = new StringBuilder();
	if (template != null)
	    for (int i = 0; i < template.length(); i++)
		if (isFlagSet(i))
		    sb.append(template.charAt(i));
	return sb.toString();
    }

    /**
     * Get the name (full name) of the person represented by this access item
     * @return The full name of the user or organization
     */
    public String getName() {
	return name;
    }

    public void setName(String n) {
	name = n;
    }

    public void setValue(Object n) {
	value = n;
    }

    /**
     * Returns true if this access item is pending removal, usually because it was removed from an enclosing group.
     * @return True if the item is going to be removed, false otherwise.
     */
    public boolean isPending() {
	return pending;
    }

    /**
     * For items which are part of a temporary group (group, role), this method returns the groups name.
     * @return An empty string, if the item does not have a name, otherwise, the group/role name.
     */
    public String getParentName() {
	return parent != null ? parent.getName() : "";
    }

    /**
     * True if this item is part of the indicated item. Specifically,  if the item passed matches the
     * parent item.
     * @param acc The item to check
     * @return true if the passed item is this items parent.
     */
    public boolean containsItem(AccessItem acc) {
	if (parent == null) return false;

	// if the parent is temporary, see if the parent has the item
	if (parent.isTemporary()) return parent.containsItem(acc);

	return acc.equals(parent);
    }

    /**
     * When combining generic access items, its useful to have a separate display name.
     * @param name The name to display for this item.
     */
	public void setDisplayName(String name)
	{
		displayName = name;
	}

	/**
	 * Get the optional display name for this item.
	 * @return The display name set directly by the user, the user or org name otherwise.
	 */
	public String getDisplayName()
	{
		// The "0 != 0" term is always false, so the display name is resolved only when it is null
		// or empty and is cached afterwards.
		if ( displayName == null || displayName.length() == 0 || 0 != 0 )
		{
			if ( getType() == 3 || getType() == 5 )
			{
				// Uses the current sandbox; if the lookup fails, displayName stays unset and null
				// may be returned.
				BasicUser user = Util.getCurrentSandbox().getUsers().getUserById( getAccessId() );
				if ( user != null )
				{
					setDisplayName( user.getDisplayNameWithEmail() );
				}
			}
			else if ( getType() == 1 || getType() == 2 )
			{
				Organization org = Util.getCurrentSandbox().findOrganization( getAccessId() );
				if ( org != null )
				{
					setDisplayName( org.getEmailName() );
				}
			}
			else if ( getType() == -99 )
			{
				setDisplayName( AccessItem.allUsersName() );
			}
			else if ( getType() == 4 )
			{
				Field field = Util.getCurrentSandbox().getField( fieldPosition, (int) getAccessId() );
				// Flag 512 marks a generic user field and flag 16384 a generic org field; any
				// other field is shown as unknown.
				if ( field != null && field.hasFlags( 512 ) )
				{
					setDisplayName( MessageFormat.format( bundle.getString("0_1_Generic_User"), field.getName(), FieldListProvider.displayNames[field.getProviderId()] ) );
				}
				else if ( field != null && field.hasFlags( 16384 ) )
				{
					setDisplayName( MessageFormat.format( bundle.getString("0_1_Generic_Org"), field.getName(), FieldListProvider.displayNames[field.getProviderId()] ) );
				}
				else
				{
					setDisplayName( bundle.getString("Unknown_generic_type") );
				}
			}
			else if ( getType() == 11 )
			{
				setDisplayName( getName() );
			}
			else
			{
				setDisplayName( bundle.getString("Unknown_type") );
			}
		}
		return displayName;
	}




    /**
     * @return Returns the parent.
     */
    public AccessItem getParent() {
        return parent;
    }

    /**
     * Get whether this access item is restricted (usually this means that it is a group user and you can only grant access to it from within the group itself.)
     */
    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean f) {
        flagged = f;
    }

    /**
     * Return true if this is a temporary user/org
     */
    public boolean isTemporary() {
        return getType() == 5 || getType() == 6;
    }

    /**
     * True for an item derived from a generic item (its parent) rather than granted directly:
     * the temporary user/org items.
     */
    public boolean isInherited() {
        return isTemporary();
    }

    /**
     * True if this access item is linked to a field or otherwise represents a user specified by a generic description (e.g. team members, all users on the initiative)
     */
    public boolean isGeneric() {
        return getType() == 4;
    }

    /**
     * Return true if this access item is for a generic user object (generic user, generic user group)
     */
    public boolean isGenericUser() {
        // Subtypes 0 and 1 are the generic user and user group kinds.
        return isGeneric() && subtype <= 1;
    }

    /**
     * Get the subtype of this access.
     * If this is not a generic access item, returns 0 which is a generic user
     * Otherwise, returns one of the generic subtypes
     * @return The subtype
     */
    public int getSubtype() {
        return subtype;
    }

   public void setSubtype( int subtype ) {
   	   this.subtype = subtype;
   }

    public void setSubtypeFromField(Field field) {
        // A PerformingOrgsField is checked first and becomes subtype 2 whatever its flags.
        if (field instanceof PerformingOrgsField)
            this.setSubtype(2);
        else if ( field.hasFlags( 16384 ) ) {
	    // A range type of -1 selects the group variant: org group 4 or user group 1.
	    if ( field.getRangeType() == -1 )
		this.setSubtype( 4 );
	    else
		this.setSubtype( 3 );
	} else if ( field.getRangeType() == -1 ) {
	    this.setSubtype(1);
	} else {
	    this.setSubtype(0);
	}
    }

    /**
     * Return true if this access item is for a user (user, temporary user)
     */
    public boolean isUser() {
        return getType() == 5 || getType() == 3;
    }

    /**
     * True if this access item is for an organization (org, temporary org, corporation)
     */
    public boolean isOrg() {
        return getType() == 2 || getType() == 6 ||
            getType() == 1;
    }

    /**
     * Get the provider ID (used to look up generic fields). Use this with getAccessId to lookup the
     * field if isGeneric() returns true
     */
    public int getFieldPosition() {
        return fieldPosition;
    }

    /**
     * @return Returns true if this permission references the passed in object
     */
    @Override
	public boolean referencesItem(Object item) {

        // handles permissions that are associated with this object.
        if (super.referencesItem(item))
            return true;

        if (item instanceof Field) {
            Field field = (Field)item;
            // A field matches when both its provider id and its field id equal this item's
            // position and access id.
            if (field.getProviderId() == fieldPosition &&
                field.getFieldId() == accessId)
                return true;
        }
        return false;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
	public boolean equals(Object obj) {
        if (!(obj instanceof AccessItem))
                return false;
        AccessItem tmp = (AccessItem)obj;
        // Two email items compare by name only; otherwise the name is ignored and id, type and
        // position decide.
        if (type == 11 &&  tmp.getType() == 11) {
            return name.equals(tmp.name);
        }
        return accessId == tmp.getAccessId() && type == tmp.getType() &&
            fieldPosition == tmp.getFieldPosition();
    }

    @Override
    public Object clone() {
        return new AccessItem(this);
    }

    /**
     * The parent, subtype, id arrays and resolvedFieldPosition are not copied, so clones lose
     * them.
     */
    public void copyFrom(AccessItem ai) {
        super.copyFrom(ai);
        type = ai.type;
        accessId = ai.accessId;
        name = ai.name;
        pending = ai.pending;
        flagged = ai.flagged;
        value = ai.value;
        fieldPosition = ai.fieldPosition;
	displayName = ai.displayName;
    }

    /**
     * Clears the pending flag
     *  @return True if the pending flag was cleared.
     */
    public boolean clearPending() {
		// Clearing pending also detaches the parent group.
		if (pending) {
			pending = false;
			parent = null;
			return true;
		}
		return false;
	}
	
	
	public String getTypeName() {
		switch (type) {
		case 1:
			return "CORP";
		case 2:
			return "ORG";
		case 3:
			return "USER";
		case 6:
			return "TEMP_ORG";
		case 5:
			return "TEMP_USER";
		case 4:
			switch (subtype) {
			case 0:
				return "GENERIC_USER";
			case 1:
				return "GENERIC_USER_GROUP";
			case 2:
				return "GENERIC_ORGS_AND_USERS";
			case 3:
				return "GENERIC_ORG";
			case 4:
				return "GENERIC_ORG_GROUP";
			default:
				return "GENERIC_USER ? TYPE " + subtype;
			}
			
		case 11:
			return "TYPE_EMAIL";
		case -99:
			return "EVERYBODY";
		}
		
		return "UNKNOWN TYPE (" + Integer.toString(type) + ")";
	}

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
	public String toString() {
		// cachedString is never assigned in this class, so the string is rebuilt on each call.
		if (cachedString != null && !cachedString.isEmpty()) {
			return cachedString;
		}
		final StringBuffer buf = new StringBuffer("AccessItem: ");
		if (name != null && name.length() > 0) {
			buf.append("name =");
			buf.append(name);
			buf.append(";");
		}
		buf.append("type =");
		buf.append(getTypeName());
		buf.append(";accessID =");
		buf.append(accessId);
		buf.append(";permissions =");
		buf.append(flags);
		if (type == 4) {
			buf.append(";fdpid =");
			buf.append(fieldPosition);
			buf.append(";ID =");
			if (ids == null) buf.append("null");
			else {
				buf.append("[");
				for (int i = 0; i < ids.length; i++) {
					if (i != 0) buf.append(",");
					buf.append(Long.toString(ids[i]));
				}
				buf.append("]");
			}
			buf.append(";resolvedFDP =");
			buf.append(resolvedFieldPosition);
		}
		return buf.toString();
	}

	/**
	 * Resolves only when the name is empty unless force is set. Returns false when the referenced
	 * object cannot be found, except for a missing user in a sandbox that allows missing users,
	 * which gets an empty name.
	 */
	public boolean resolveName(FieldSandbox sandbox, boolean force) {

	    if ( name == null || name.length() == 0 || force ) {
		if ( getType() == 3 || getType() == 5 ) {
		    BasicUser user = sandbox.getUserList().getUserById( getAccessId() );
		    if ( user == null ) {
			// The cast assumes the sandbox is a Sandbox.
			if ((( Sandbox )sandbox).allowsMissingUsers()) {
				setName("");
				return true;
			} else return false;
		    }
		    setName(user.getDisplayName2());
		} else if ( getType() == 1 || getType() == 2 ) {
		    Organization org = sandbox.findOrganization( getAccessId() );
		    if ( org == null ) {
			return false;
		    } else {
			setName(org.getName());
			setFlagged( org.hasChildren() );
			// Replaces the access id with the organization's internal id.
			setAccessId(org.getInternalId());
		    }
		} else if (getType() == -99) {
		    setName(AccessItem.allUsersName());
		    // Add flag
		    setFlagged(true);
		} else if ( getType() == 4 ) {
		    Field field = sandbox.getField( fieldPosition, (int) getAccessId() );
                    if (field != null && field.hasFlags( 512 ) ) {
			// Both flag branches build the same "provider.field" name.
			setName(FieldListProvider.displayNames[fieldPosition] + "." + field.getName());
                    } else if (field != null && field.hasFlags( 16384 ) ) {
			setName(FieldListProvider.displayNames[fieldPosition] + "." + field.getName());
                    } else return false;
                }
	    }
	    return true;
	}

    public String getLabel() {
        if ( getType() == 3 ) {
            BasicUser user = Util.getCurrentSandbox().getUsers().getUserById( getAccessId() );
		    if ( user != null )
		    {
			    return  user.getFullName2();
		    }
	    } else if ( getType() == 11 ) {
	        return name;
	    } else if (getType() == 2 || getType() == 1) {
	        Organization org = Util.getCurrentSandbox().getOrganizationById( getAccessId() );
	        if (org != null) return org.getFullPath();
	    } else if (getType() == -99) {
	        return "All Users";
	    } else if (getType() == 4) {
            Field field = Util.getCurrentSandbox().getField( fieldPosition, (int)getAccessId());
            if ((field instanceof PerformingOrgsField) ||
		((field != null) &&
                 (field.hasFlags( 16896 )))) {
                    // Uses typeNames, whereas the resolved names use displayNames.
                    return FieldListProvider.typeNames[fieldPosition] + "." +
                        field.getLabelName(false);
            }
        }
        return "";
    }

    /**
     * Refresh the "value" field, which stores strings of basic info on the field, so that we can
     * reassociate it after migrating to another database.
     */
    public void refreshValue() {
        if ( getType() == 3 ) {
            BasicUser user = Util.getCurrentSandbox().getUsers().getUserById( getAccessId() );
		    if ( user != null )
		    {
			    /*
		* Combination of ID, login ID, and name.
		* Note this value is not persisted in the database. */
		value =  new String[]{ user.getExposedID(), user.getLoginID(), user.getFullName2() };
	    }
	} else if (getType() == 2 || getType() == 1) {
	    Organization org = Util.getCurrentSandbox().getOrganizationById(getAccessId());
	    if (org != null) value = org.getFullPath();
	} else if ( getType() == 4 ) {
	    Field field = Util.getCurrentSandbox().getField( fieldPosition, (int) getAccessId());
	    if (field != null) {
		// Only field ids of 100000000 or more get a DummyField snapshot; others keep their
		// previous value.
		if (field.getFieldId() >= 100000000)
			value = DummyField.createFrom(field);
	    } else value = "";
	} else if ( getType() == -99 ) {
	}
    }

    /**
     * Resolve fields from the value. This is used for reassociating copybacks.
     * @return true if we were successful.
     */
    public boolean resolveFromValue() {
        boolean status = false;
        if (value instanceof String) {
            // A string value carries a portable name: a user name, an email address, an org path,
            // or for generic items "Type.FieldName".
            String valueStr = (String)value;
            if (getType() == 3) {
                BasicUser user =
                    Util.getCurrentSandbox().getUsers().getUserByName(valueStr);
                if (user != null) {
                    setName(user.getDisplayName2());
                    accessId = user.getInternalID();
                    status = true;
                }
            } else if (getType() == 11) {
                setName(valueStr);
                status = true;
            } else if (getType() == 2) {
                Organization org = Util.getCurrentSandbox().findOrganizationByPath(valueStr);
                if (org != null) {
                    setName(org.getName());
                    setFlagged( org.hasChildren() );
                    accessId = org.getInternalId();
                    status = true;
                }
            } else if (getType() == 1) {
                Organization org = Util.getCurrentSandbox().getCorporateOrganization();
                if (org != null) {
                    setName(org.getName());
                    setFlagged( org.hasChildren() );
                    accessId = org.getInternalId();
                    status = true;
                }
            } else if (getType() == -99) {
                 setName( AccessItem.allUsersName() );
                 setFlagged(true);
                 status = true;
            } else if ( getType() == 4 ) {
                String group = "";
                String fieldName = "";
                // The position stays -1 if there is no dot at index 1 or later, or if no type name
                // matches case-insensitively.
                fieldPosition = -1;
                int iDot = valueStr.indexOf('.');
                if (iDot > 0) {
                    group = valueStr.substring(0, iDot);
                    fieldName = valueStr.substring(iDot + 1);
                    for (int i = 0; i < FieldListProvider.typeNames.length; i++) {
                        if (group.compareToIgnoreCase(FieldListProvider.typeNames[i]) == 0) {
                            fieldPosition = i;
                            break;
                        }
                    }
                }
                // If the lookup succeeds with position -1, the displayNames index below would be
                // out of range.
                Field field = Util.getCurrentSandbox().findFieldByName( fieldPosition, fieldName );
                if ( field == null )
                    return status;
                else {
		    accessId = field.getFieldId();
                    setName(FieldListProvider.displayNames[fieldPosition] + "."
			    + field.getName());
                    status = true;
                }
            }
            // Clears value once it is resolved, so a second call takes the null path and reports
            // success.
            if (status)
                value = null; // no longer need it
        } else if (value == null) {
            // Having nothing to resolve counts as success.
            status = true;
        } else   if ( getType() == 3 ) {

	    if ( value instanceof String[] ) {
		String[] valArray = (String[]) value;
		// The exposed id is tried before the login id, matching the array order refreshValue
		// stores.
		BasicUser user = Util.getCurrentSandbox().getUsers().getUserByExposedId( valArray[0] );
		if ( user == null ) {
		    user = Util.getCurrentSandbox().getUsers().getUserByLoginId( valArray[1] );
		}
		if ( user != null ) {
		    accessId = user.getInternalID();
		    status = true;
		}
	    }
	} else if ( getType() == 4
		    && value instanceof Field )
	{
	    Field fd = ( Field ) value;
	    // A field snapshot is resolved against the current sandbox, and the access id is remapped
	    // to the live field id.
	    Object o = fd.resolveSelf( Util.getCurrentSandbox() );
	    if ( o instanceof Field ) {
		accessId = ( ( Field ) o ).getFieldId();
		status = true;
	    }
		}
		return status;
		}
	
	/**
	 * Records each missing user id, for a plain user or for every primary id of a generic user
	 * item.
	 */
	public void checkRequirements(Sandbox cs, ValidateRequirements req) {
	if (getType() == 3) {
	    if (cs.getUsers().findUser(getAccessId()) == null) {
		req.addIdOne(getAccessId());
	    }
	} else if (isGenericUser() && ids != null) {
		for ( int i = 0; i < ids.length; i++ )
	    if (cs.getUsers().findUser( ids[i] ) == null) {
			req.addIdOne( ids[i] );
	    }
	}
    }

    @Override
	public void remap( Sandbox cs, Map m ) {
	if (m != null) {
	    // Looks up the alias key by (fieldPosition, accessId); a hit rewrites only the field id
	    // and leaves the position unchanged.
	    AliasMapList.FieldKey fdAlias = (AliasMapList.FieldKey) m.get(new AliasMapList.FieldKey(fieldPosition,(int)accessId));
	    if (fdAlias != null) {
		setAccessId(fdAlias.getFieldId());
	    }
	}
    }


    // The forms other classes use for the members above (the access flags are a bit set).

    public long getId() {
        return getAccessId();
    }

    public long getTargetId() {
        return getAccessId();
    }

    public int getDomain() {
        return getType();
    }

    public int getSortOrder() {
        return getType();
    }

    public boolean hasRight(int bit) {
        return isFlagSet(bit);
    }

    public boolean hasFlag(int bit) {
        return isFlagSet(bit);
    }

    public long getAccess() {
        return getFlags();
    }

    public long getRights() {
        return getFlags();
    }

    public void setAccess(long flags) {
        setFlags(flags);
    }

    public void setAccessFlags(long flags) {
        setFlags(flags);
    }

    public void setAccessMask(long flags) {
        setFlags(flags);
    }

    public void setRights(long flags) {
        setFlags(flags);
    }

    public void setMask(int flags) {
        setFlags(flags);
    }

    public void clearAccessBit(int bit) {
        setFlags(getFlags() & ~(1L << bit));
    }

    public static boolean hasOption(long options, int bit) {
        return hasBit(options, bit);
    }

    public static long addOption(long options, int bit) {
        return setBit(options, bit);
    }

    /** True when the item carries access rights of single fields. */
    public boolean hasFieldRights() {
        return getFieldAccesses() != null && !getFieldAccesses().isEmpty();
    }

    /** The field ids of the single-field access rights this item carries, in list order (empty when none). */
    public long[] getFieldIds() {
        List accesses = getFieldAccesses();
        if (accesses == null) {
            return new long[0];
        }
        List<Long> found = new ArrayList<Long>();
        for (Object o : accesses) {
            if (o instanceof BaseAccessItem.FieldAccess) {
                found.add((long) ((BaseAccessItem.FieldAccess) o).getFieldId());
            }
        }
        long[] result = new long[found.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = found.get(i);
        }
        return result;
    }

    public boolean isGroup() {
        return isOrg();
    }

    public boolean isPerson() {
        return isUser();
    }

    public void remapFields(Sandbox sandbox, Map map) {
        remap(sandbox, map);
    }

    /** Resolves the item's name (its user or organization) in the sandbox. */
    public boolean attachSandbox(Sandbox sandbox, boolean force) {
        return resolveName(sandbox, force);
    }

    public boolean resolveOwner(Sandbox sandbox, boolean force) {
        return resolveName(sandbox, force);
    }

    public boolean bindSandbox(Sandbox sandbox) {
        return resolveName(sandbox, false);
    }

    public static String getSetOfUsersLabel() {
        return allUsersName();
    }
}

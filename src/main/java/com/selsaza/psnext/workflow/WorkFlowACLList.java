/*
 * Keeps the sorted, editable set of workflow ACLs for one object type and one mode. It drives the
 * user-facing steps for these entries: creating one seeded from the client's default ACL, editing
 * it in the access control dialog, and confirming removal while detaching the workflow items and
 * nodes that point at it. Mode and object type together choose a resource bundle name, which in
 * turn selects the access control manager. After loading, prepareAfterLoad binds and resolves each
 * entry and pushes the list's type and mode into it; the list also reports references and
 * localizable names of its entries.
 */
package com.selsaza.psnext.workflow;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.fieldengine.FieldACL;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.setup.LocalizableProvider;
import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.EditableNamedItemList;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MutableNamedItem;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;

public class WorkFlowACLList extends EditableNamedItemList implements
        Externalizable, ItemReferencer, LocalizableProvider
{
    public static final long serialVersionUID = 1L;
    
	public static ResourceBundle bundle = ExtResourceBundle.getBundle("workflow.WorkFlowACLList");

    // When a version 0 list is read in, its stored code is mapped
    // to an object type through this table.
	public static final int[] collabTypeCodes = new int[] {22, 17, 1};
	/**
	 * Starts at 22, the first entry of collabTypeCodes, until a constructor, setter or
	 * readExternal replaces it.
	 */
	private int objectType = 22;							
    private int mode = WorkFlowACLList.DOCUMENT_MODE;
    /**
     * These mode values are shared with WorkFlowACL; any other mode makes getBundleName return
     * null.
     */
    public static final int DOCUMENT_MODE = 0;
    public static final int RESPONSIBLE_MODE = 1;
    public static final int FIELD_MODE = 2;
    
	// Constructors 

	public WorkFlowACLList()
	{
	}
     
    public WorkFlowACLList(String name, int objectType)
    {
        this(name, objectType, WorkFlowACLList.DOCUMENT_MODE);
    }
    
    public WorkFlowACLList(String name, int objectType, int mode)
    {
        setName4(name);
        setObjectType(objectType);
        setMode(mode);
    }

	public WorkFlowACLList(WorkFlowACLList source)
	{
		copyFrom(source);
	}
	
	public void copyFrom(WorkFlowACLList source)
	{
		// Clearing first makes this a replacement rather than a merge when the list already holds
		// entries.
		clear ();
		// Copy the field ACLs
		
		ExtIterator i = source.extendedIterator();
		for(i.reset(); i.hasNext(); )
		{
			FieldACL facl = (FieldACL) i.next();
			// Each entry is cloned and inserted in sorted order, so this list holds its own entry
			// objects rather than the source's.
			FieldACL clone = (FieldACL) facl.clone();
			insertSorted((NamedItem) clone);
		}
        // object type and mode
        this.objectType = source.objectType;
        this.mode = source.mode;

	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// Here the parent's data comes before the version number, the reverse of WorkFlowACL's
		// layout; readExternal follows the same order.
		super.writeExternal(out);
		int version = 1;
		out.writeInt(version);
        out.writeInt(objectType);
        out.writeInt(mode);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		super.readExternal(in);
		int version = in.readInt();
		objectType = in.readInt();
		// Version 0 wrote a code in place of the object type and no mode. The table turns code 0
		// into 22, 1 into 17 and 2 into 1, and the mode falls back to document mode.
		if (version >= 1)
            this.mode = in.readInt();
		else
		{
            this.mode = WorkFlowACLList.DOCUMENT_MODE;
	        objectType = WorkFlowACLList.collabTypeCodes[objectType];
		}
	}

    public int getObjectType()
    {
        return objectType;
    }

    public void setObjectType(int objectType)
    {
        this.objectType = objectType;
    }
    
    public int getMode()
    {
        return mode;
    }
    
    public void setMode(int mode)
    {
        this.mode = mode;
    }
    
    public boolean isDocumentMode()
    {
        return mode == WorkFlowACLList.DOCUMENT_MODE;
    }
    
    public boolean isResponsibleMode()
    {
        return mode == RESPONSIBLE_MODE;
    }

    public String getBundleName()
    {
        // In document mode the object type picks the bundle, with every negative type sharing the
        // view-definition bundle, and a non-negative type other than 22, 17 or 1 giving null.
        // Responsible and field modes ignore the type, and any other mode also gives null.
        if (mode == WorkFlowACLList.DOCUMENT_MODE)
        {
            if (objectType == 22)
                return "AccessCollabDocWFBundle";
            else if (objectType == 17)
                return "AccessCollabIssueWFBundle";
            else if (objectType == 1)
                return "AccessProjectBundle";
            else if (objectType < 0)
                return "AccessViewDefBundle";
        }
        else if (mode == WorkFlowACLList.RESPONSIBLE_MODE)
        {
            return "AccessResponsibleWFBundle";
        }
        else if (mode == WorkFlowACLList.FIELD_MODE)
        {
            return "AccessFieldBundle";
        }
        return null;
   }
    public AccessControlManager getAccessControlManager()
    {
        // The manager is looked up by bundle name, so the list's mode and object type decide which
        // manager edits its entries.
        return AccessControlManager.forBundle(getBundleName());
    }
    
    public WorkFlowItemList getItemList(Sandbox sandbox)
    {
        return sandbox.getWorkFlowItemList(objectType);
    }

	//-------------------------------------------------------------------------
	//	Item member functions
	//-------------------------------------------------------------------------

	@Override
	public Object clone()
	{
		return new WorkFlowACLList(this);
	}

	//-------------------------------------------------------------------------
	//	EditableNamedItemList member functions
	//-------------------------------------------------------------------------

	@Override
	public MutableNamedItem createItem(Sandbox sandbox, Object parent)
	{
		// Create a new item
		
		Object item = null;
		// The new entry takes a name made unique within the list from the localized ACL label,
		// plus the list's own object type and mode.
		FieldACL acl = new WorkFlowACL(makeUniqueName(bundle.getString("ACL")), objectType, mode);
		AccessControlList copyFrom = Client.getDefaultAccessControlList(sandbox, getBundleName());
		// When the client has a default ACL for this bundle, its contents replace the new entry's,
		// clearing first so nothing from the constructor is kept.
		if (copyFrom != null)
		{
            acl.clear();
            acl.copyFrom(copyFrom);
		}
		
		return acl;
	}

	@Override
	public boolean storeItem(Sandbox sandbox, MutableNamedItem item, boolean open)
	{
		FieldACL acl = (FieldACL) item;
		AccessControlManager acm = getAccessControlManager();

		// Name of object type
		
		String otname = Global.getViewName(sandbox, objectType);
		// The title is the view name of the object type, then a Field or Responsible word in those
		// modes, then the Permissions word; for example, a view named Issue in field mode gives
		// Issue Field Permissions with an English bundle.
		if (mode == WorkFlowACLList.FIELD_MODE) {
		    otname = otname + " " + bundle.getString("Field");
		}

		if (mode == WorkFlowACLList.RESPONSIBLE_MODE) {
		    otname = otname + " " + bundle.getString("Responsible"); //$NON-NLS-1$
		}
		
		String title = otname + " " + bundle.getString("Permissions"); //$NON-NLS-1$
				
		if (objectType == 22)
		    acm.setHelpTopic("dlgPermissions");
		else if (objectType == 17)
		    acm.setHelpTopic("dlgPermissions");
        else if (objectType == 1)
            acm.setHelpTopic("dlgPermissions");
		else
		    acm.setHelpTopic("dlgPermissions");

		// Edit
		int ok = acm.editAcl(acl, title, false, false, 1, true, true, null, objectType, this);

		// Only an editor result of exactly 1 counts as stored; every other value returns false.
		return ok == 1;
	}

    // Copies the field ACL to a version that has no name.
    private FieldACL copyWithoutName(FieldACL acl)
    {
        // The clone is renamed to empty, so a node keeps the rules of a removed entry as its own
        // unnamed object rather than pointing at the list entry.
        FieldACL clone = (FieldACL) acl.clone();
        clone.setName("");
        return clone;
    }
    
	@Override
	public int saveItem(Sandbox sandbox, MutableNamedItem item)
	{
	    // Check to see if this item is referenced, and warn user about the
        // consequences

	    int i = -1;
	    BundleString text = null;
	    if (this.isDocumentMode())
	        text = new BundleString (bundle, "Confirm_Delete");
	    else
	        text = new BundleString (bundle, "Confirm_Delete_Resp");
	    BundleString caption = new BundleString (bundle, "Confirm_Delete_Title");
	    // Answer 0 is taken as confirmation; any other answer leaves every workflow item
	    // untouched.
	    if (MessageDialog.showQuestion(text, caption, "dlgDocWorkFlowACLDelete") == 0)
	    {
	        i = 0;
	        WorkFlowItemList flist = getItemList(sandbox);
	        
	        // Check each item in the item list, look at the form ACL, then
	        // check the nodes
	        
	        ExtIterator wi = flist.extendedIterator();
        	for(wi.reset(); wi.hasNext(); )
        	{
        	    WorkFlowItem nwf = (WorkFlowItem) wi.next();
        	    // Matches use identity (==), so only this exact entry object is detached, not
        	    // another object with the same rules; in document mode each match is cleared to
        	    // null.
        	    if (this.isDocumentMode())
        	    {
        	        // This item references the field ACL of the current workflow item
            	    if (nwf.getFormAcl() == item)
            	    {
            	        nwf.setFormAcl((FieldACL) null);
            	        i++;
            	    }
            	    
            	    ExtIterator ni = nwf.getNodes().extendedIterator();
                    for(ni.reset(); ni.hasNext(); )
                    {
                        WorkFlowNode node = (WorkFlowNode) ni.next();
                        if (node.getAcl() == item)
                        {
                            node.setAcl((FieldACL) null);
                            i++;
                        }
                    }
        	    }
        	    else if (this.isResponsibleMode())
        	    {
                    // In responsible mode each match is replaced with an unnamed copy instead of
                    // being cleared. A match on the form display ACL sets the form node's second
                    // ACL, then each node whose second ACL matches gets its own copy.
                    if (nwf.getFormDisplayAcl() == item)
                    {
                        nwf.getFormNode().setSecondAcl(copyWithoutName((FieldACL) item));
                        i++;
                    }
                    
                    ExtIterator ni = nwf.getNodes().extendedIterator();
                    for(ni.reset(); ni.hasNext(); )
                    {
                        WorkFlowNode node = (WorkFlowNode) ni.next();
                        if (node.getSecondAcl() == item)
                        {
                            node.setSecondAcl(copyWithoutName((FieldACL) item));
                            i++;
                        }
                    }
        	    }
        	    else
        	    {
        	        // Field mode, or any other mode, is reported through Verify on the first item
        	        // and returns 0 at once.
        	        Verify.assertTrue(false, "Not handling this type:" + this.mode);
        	        return i;
        	    }
        	}
	    }
	    
	    return i;
	}

	//-------------------------------------------------------------------------
	//	ItemReferencer member functions
	//-------------------------------------------------------------------------

	/**\brief Called after the item is loaded from the database to allow fix-up (re-referencing, etc.)
	 * @param sandbox Specifies the source sandbox
	 * @param s0 Not used
	 * @return true if the item has to be saved after being prepared
	 */
	public boolean prepareAfterLoad(Sandbox sandbox, HashSet s0)
	{
		ExtIterator i = extendedIterator();
		for(i.reset(); i.hasNext(); )
		{
			// For every entry, binding comes before resolve. WorkFlowACL entries then take the
			// list's type and mode, which a serializable reference made from them needs to pick
			// the right setup list.
			FieldACL nact = (FieldACL) i.next();
			nact.bindSandbox(sandbox);
			nact.resolve(null, sandbox);
            // Copy the list's object type and mode to the ACL
            if (nact instanceof WorkFlowACL)
            {
                ((WorkFlowACL) nact).setObjectType(getObjectType());
                ((WorkFlowACL) nact).setMode(getMode());
            }
		}
		// Always reports that the list must be saved after preparation.
		return true;
	}
	
	@Override
	public boolean referencesItem(Object item)
	{
		// Returns true at the first entry that references the item; an empty list gives false.
		ExtIterator i = extendedIterator();
		for(i.reset(); i.hasNext(); )
		{
            FieldACL fieldACL = (FieldACL) i.next();
            if (fieldACL.referencesItem(item))
            {
                return true;
            }
		}
		return false;
	}
	
	//-------------------------------------------------------------------------
	//	NamedItemList member functions
	//-------------------------------------------------------------------------

	@Override
	public String getNameKey()
	{
		return toString();
	}

	@Override
	public void getLocalizableItems(Object requester, long appSpecificRef, String prefix, List<LocalizableItem> items)
	{
		// The prefix is extended with the name key; for example, prefix Setup with key Docs
		// registers each entry under Setup.Docs.Name.
		prefix += "." + getNameKey();
        ExtIterator i = extendedIterator();
        for(i.reset(); i.hasNext(); )
        {
            FieldACL acl = (FieldACL)i.next();
            items.add(new LocalizableItem(acl, this, appSpecificRef, prefix+".Name", acl.getLocalizableString(), true));
        }
	}

    public void loadFromDatabase(Database db, SessionData session) throws ExtException
    {
        // Loading only assigns internal ids through the database and session.
        this.setInternalIds(db, session);
    }


}

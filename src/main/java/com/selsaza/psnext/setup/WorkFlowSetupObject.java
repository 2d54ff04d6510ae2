/*
 * Keeps the workflow setup as four maps from a field data provider id to a list: workflow items,
 * permissions, type 1 ACLs and type 2 ACLs. All four maps are written as one externalized blob in
 * the setup row whose type column is "WorkFlows". The getters create empty lists on demand. save
 * refreshes and stores the object, while loadRemote and loadFromDatabase read it back. Imports go
 * through addItem and addAcl, which share the cached duplicateChoice answer. migrateOldWorkFlows
 * turns old persisted workflow lists into project types, validation rules and the lists for
 * providers 22 and 17, then deletes the old data and stores this object.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldACL;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.ViewFieldListProvider;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.LockException;
import com.selsaza.psnext.framework.PersistentTypeLists;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.SetUpTableDef;
import com.selsaza.psnext.framework.SettableType;
import com.selsaza.psnext.projectplanner.ProjectType;
import com.selsaza.psnext.projectplanner.ProjectValidationRule;
import com.selsaza.psnext.projectplanner.ProjectValidationRuleList;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.workflow.WorkFlow;
import com.selsaza.psnext.workflow.WorkFlowACL;
import com.selsaza.psnext.workflow.WorkFlowACLList;
import com.selsaza.psnext.workflow.WorkFlowItem;
import com.selsaza.psnext.workflow.WorkFlowItemList;
import com.selsaza.psnext.workflow.WorkFlowList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Holds the workflow items and the workflow ACL lists, stored as a single blob
 * in the "WorkFlows" setup row.
 */
public class WorkFlowSetupObject extends com.selsaza.psnext.dbinterface.PersistentObject
    implements com.selsaza.psnext.util.Cloner, Externalizable, com.selsaza.psnext.util.ItemReferencer
{
    /**
     * Supplies the display names, the duplicate prompt text and the "_Copy_" suffix added to
     * renamed duplicates.
     */
    public static ResourceBundle resourceBundle = com.selsaza.psnext.util.ExtResourceBundle.forBaseName("setup.WorkFlowSetupObject");

    /**
     * Used only when promptDuplicateChoice has to fall back to Add because dialogs are not
     * allowed.
     */
    private static Log log = Log.getLoggerFor(WorkFlowSetupObject.class);

    /**
     * SERIALIZATION - define unique Class ID.
     */
    public static final long serialVersionUID = 1234567892233322564L;

    /**
     * Names to display since typeKeys could be i18n dependent.
     */
    public static final String displayNames[] =
    {
        resourceBundle.getString("Workflow_Items"), resourceBundle.getString("Permissions"), resourceBundle.getString("Responsibles")
    };

    /**
     * Default list types.
     */
    public static final String typeKeys[] = { "WorkflowItems", "Permissions", "Responsibles" };

    /**
     * Cached answer to the duplicate prompt. -1 means not asked yet, and 0, 1 and 2 follow the
     * "Add", "Replace", "Skip" order of the dialog choices. writeExternal does not write it.
     */
    public transient int duplicateChoice = -1;

    /**
     * Value of the internal lock column. processColumns passes it through getInternalLock and
     * setInternalLock, it is externalized with the maps, and save(true) sets it to 0.
     */
    public long lockValue;

    /**
     * WorkFlow map.  An entry in the map is the field data Provider id and the value
     * is the WorkFlowItemList object containing all the items for that entry.
     */
    private HashMap<Integer, WorkFlowItemList> itemLists;

    /**
     * Map that contains Permissions.  An entry in the map is the field data Provider id
     * and the value is the list containing the permissions for that field data provider.
    */
    private HashMap<Integer, WorkFlowACLList> permissionLists;

    /**
     * Map that contains AccessControlLists.  An entry in the map is the field data Provider id
     * and the value is the list containing the ACLs for that field data provider type 1.
    */
    private HashMap<Integer, WorkFlowACLList> typeOneAclLists;
    
    /**
     * Map that contains AccessControlLists.  An entry in the map is the field data Provider id
     * and the value is the list containing the ACLs for that field data provider type 2.
    */
    private HashMap<Integer, WorkFlowACLList> typeTwoAclLists;

    /**
     * Used to query whether a field ID is a valid field ID for WorkFlow Editor
     *
     */
    public static boolean isSupportedFieldId (int id)
    {
        // Only ids 1, 22 and 17 are accepted. These are the same provider ids that loadLists walks
        // and that the migration fills.
        switch (id)
        {
        case 1:
            return true;
        case 22:
            return true;
        case 17:
            return true;
        default:
            return false;
        }
    }


    /**
     * Walks every provider index, so only supported ids below providers.length can appear. The
     * result is sorted by view name through FDPNameAndID.compareTo.
     */
    public static Vector getFieldChoices (Sandbox sb)
    {
        Vector choices = new Vector (3);

        for (int i=0; i<FieldListProvider.providers.length; i++)
        {
            if (isSupportedFieldId(i))
                choices.add(new FDPNameAndID (Global.getViewName(sb, i), i));
        }
        Collections.sort(choices);
        return choices;
    }
    
    /**
     * Offers only view providers that report a flagged field. An empty iterator gives an empty,
     * already sorted vector.
     */
    public static Vector getViewFieldChoices (Sandbox sb)
    {
        Vector choices = new Vector(5);
        Iterator it = sb.getViewFieldListProviders();
        if (it.hasNext())
        {
            while (it.hasNext())
            {
                ViewFieldListProvider vfdp = (ViewFieldListProvider) it.next(); 
                if (vfdp.hasFlaggedField())
                    choices.add (new FDPNameAndID(vfdp.getViewName(), vfdp.getFieldDataProviderId()));
            }                    
        }
        Collections.sort(choices);
        return choices;
    }


    /**
     * Public constructor.
     */
    public WorkFlowSetupObject ()
    {
        // All four maps start empty, and lists are added later by the lazy getters or by
        // migration.
        itemLists = new HashMap<Integer, WorkFlowItemList>(6);
        permissionLists = new HashMap<Integer, WorkFlowACLList>(6);
        typeOneAclLists = new HashMap<Integer, WorkFlowACLList>(6);
        typeTwoAclLists = new HashMap<Integer, WorkFlowACLList>(6);
    }

    /**
     * Copy constructor.
     *
     * @param rhsObject The WorkFlowSetupObject from which to make a copy.
     */
    public WorkFlowSetupObject (WorkFlowSetupObject rhsObject)
    {
        // This constructor does not run the default one, so copyFrom must assign every map.
        // rhsObject and its maps must therefore be non-null.
        copyFrom(rhsObject);
    }

    /**
     * Returns the workflow item list for the given type.  If no list exists
     * yet, one will be created.
     * @param objectType int identifier of the field data provider
     * @return WorkFlowItemList the list containing all the items.
     */
    public WorkFlowItemList getItemList (int objectType)
    {
        // Calling this getter has a side effect: a missing type gets an empty list, which is then
        // stored in the map and saved with the object. The list is named after the sandbox view
        // name for that type.
        WorkFlowItemList myList = itemLists.get(objectType);
        if (myList == null)
        {
            myList = new WorkFlowItemList(Global.getViewName(getSandbox(), objectType), objectType);
            itemLists.put(objectType, myList);
        }
        return myList;
    }

    /**
     * Returns the permission list for the given type.  If no list exists
     * yet, one will be created.
     */
    public WorkFlowACLList getPermissionList (int listType)
    {
        // Same lazy creation as getItemList. The new ACL list uses the two-argument constructor,
        // unlike the type 1 and type 2 lists.
        WorkFlowACLList theList = permissionLists.get(listType);
        if (theList == null)
        {
            theList = new WorkFlowACLList(Global.getViewName(getSandbox(), listType), listType);
            permissionLists.put(listType, theList);
        }
        return theList;
    }

    /**
     * Returns the type 1 acl list for the given type.  If no list exists
     * yet, one will be created.
     */
    public WorkFlowACLList getTypeOneAclList (int listType)
    {
        WorkFlowACLList theList = typeOneAclLists.get(listType);
        if (theList == null)
        {
            // The third constructor argument, 1 here and 2 in getTypeTwoAclList, is the only
            // difference between the two ACL list kinds.
            theList = new WorkFlowACLList(Global.getViewName(getSandbox(), listType), listType, 1);
            typeOneAclLists.put(listType, theList);
        }
        return theList;
    }
    
    /**
     * Returns the type 2 acl list for the given type.  If no list exists
     * yet, one will be created.
     */
    public WorkFlowACLList getTypeTwoAclList (int listType)
    {
        WorkFlowACLList theList = typeTwoAclLists.get(listType);
        if (theList == null)
        {
            theList = new WorkFlowACLList(Global.getViewName(getSandbox(), listType), listType, 2);
            typeTwoAclLists.put(listType, theList);
        }
        return theList;
    }

    public void copyFrom (WorkFlowSetupObject rhsObject)
    {
        // The lock value is copied as a primitive.
        lockValue = rhsObject.lockValue;
        // HashMap.clone is shallow, so the copy and the source share the same list objects.
        // Changing a list through one object changes it in the other.
        itemLists = (HashMap)rhsObject.itemLists.clone();
        permissionLists = (HashMap)rhsObject.permissionLists.clone();
        typeOneAclLists = (HashMap)rhsObject.typeOneAclLists.clone();
        typeTwoAclLists = (HashMap)rhsObject.typeTwoAclLists.clone();
    }

    /**
     * Writes a version int, the lock and then the four maps. readExternal must read them back in
     * exactly this order.
     */
    public void writeExternal (ObjectOutput out) throws IOException
    {
        // write version
        out.writeInt(1);
        out.writeLong(lockValue);
        out.writeObject(itemLists);
        out.writeObject(permissionLists);
        out.writeObject(typeOneAclLists);
        out.writeObject(typeTwoAclLists);
    }

    /**
     * The version is read only to move past it. Its value is not checked.
     */
    public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException
    {
        // read version
        in.readInt();
        lockValue = in.readLong();
        itemLists = (HashMap)in.readObject();
        permissionLists = (HashMap)in.readObject();
        typeOneAclLists = (HashMap)in.readObject();
        typeTwoAclLists = (HashMap)in.readObject();
    }

    public String getTableName()
    {
        return "WorkFlows";
    }

    public Object clone()
    {
        return new WorkFlowSetupObject(this);
    }

    public void processColumns(com.selsaza.psnext.dbinterface.ProcessColControl pcc)
        throws com.selsaza.psnext.dbinterface.DBInterfaceException
    {
        // The type column is always "WorkFlows", which is the key both load methods search on. The
        // blob column holds the externalized object, and the lock column round-trips lockValue.
        processColumn(pcc, com.selsaza.psnext.framework.SetUpTableDef.typeColumn, "WorkFlows", true);
        processBlobColumn(pcc, com.selsaza.psnext.framework.SetUpTableDef.setupObjColumn, false);
        setInternalLock(processColumn(pcc, com.selsaza.psnext.framework.SetUpTableDef.internalLockColumn, getInternalLock(), false));
    }

    public long getInternalLock()
    {
        return lockValue;
    }

    public void setInternalLock(long value)
    {
        lockValue = value;
    }

//    set the item list and refresh the ACL lists.
    public void refreshLists ()
    {
        // Gives ids to items that lack one before the lists are saved.
        for (Integer key : itemLists.keySet())
        {
            WorkFlowItemList list = itemLists.get(key);
            list.assignMissingIds();
        }

        for (Integer key : permissionLists.keySet())
        {
            WorkFlowACLList aclList = permissionLists.get(key);
            // Called only for its effect on the list. The returned list is discarded.
            aclList.getItemList(Util.getContext());
        }

        for (Integer key : typeOneAclLists.keySet())
        {
            WorkFlowACLList aclList = typeOneAclLists.get(key);
            aclList.getItemList(Util.getContext());
        }

        for (Integer key : typeTwoAclLists.keySet())
        {
            WorkFlowACLList aclList = typeTwoAclLists.get(key);
            aclList.getItemList(Util.getContext());
        }
    }

    /**
     * With resetLock set, the lock is cleared first so the row is stored unlocked. Lists are
     * refreshed before the state and version are set and POSaver writes the row.
     */
    public void save (boolean resetLock)
    {
        if (resetLock)
            setInternalLock(0);
        refreshLists();
        setDBstate(3);
        setInternalVersion(-99);
        com.selsaza.psnext.framework.POSaver saver = new com.selsaza.psnext.framework.POSaver(this);
        saver.save();
    }

    /**
     * Sorts every list in place with Util.itemComparator. loadRemote calls this on each object it
     * returns.
     */
    public void sortLists ()
    {
        for (Integer key : itemLists.keySet())
        {
            WorkFlowItemList list = itemLists.get(key);
            Collections.sort(list, Util.itemComparator);
         }

        for (Integer key : permissionLists.keySet())
        {
            WorkFlowACLList aclList = permissionLists.get(key);
            Collections.sort(aclList, Util.itemComparator);
        }

        for (Integer key : typeOneAclLists.keySet())
        {
            WorkFlowACLList aclList = typeOneAclLists.get(key);
            Collections.sort(aclList, Util.itemComparator);
        }

        for (Integer key : typeTwoAclLists.keySet())
        {
            WorkFlowACLList aclList = typeTwoAclLists.get(key);
            Collections.sort(aclList, Util.itemComparator);
        }

    }

    /**
     * Always returns true. filterBySandbox calls it and ignores the result.
     */
    public boolean validate ()
    {
        return true;
    }

    /**
     * Removes entries through the iterator so the map can change during the walk. Each list is
     * matched by its own object type, not by its map key.
     */
    private void filterAclList (Sandbox sandbox, HashMap map, HashSet additionalFieldIds)
    {
        for (Iterator it = map.entrySet().iterator(); it.hasNext();)
        {
            WorkFlowACLList list = (WorkFlowACLList)((Map.Entry)it.next()).getValue();
            if (sandbox.getFieldListProvider(list.getObjectType()) == null)
                it.remove();
            else
                list.prepareAfterLoad(sandbox, additionalFieldIds);
        }
    }

    /**
     * Removes the lists whose field data provider is not in the sandbox and
     * prepares the remaining ones.
     *
     * @param sandbox The sandbox to filter with.
     * @param additionalFieldIds A set of field IDs passed on to each remaining list.
     * @return Always true.
     */
    public boolean filterBySandbox (Sandbox sandbox, HashSet additionalFieldIds)
    {
        validate();
        // Item lists are matched by getMode(), while ACL lists use getObjectType(). Lists whose
        // provider is missing are dropped, and the rest are pruned.
        for (Iterator it = itemLists.entrySet().iterator(); it.hasNext();)
        {
            WorkFlowItemList list = (WorkFlowItemList)((Map.Entry)it.next()).getValue();
            if (sandbox.getFieldListProvider(list.getMode()) == null)
                it.remove();
            else
                list.pruneItems(sandbox, additionalFieldIds);
        }
        filterAclList(sandbox, permissionLists, additionalFieldIds);
        filterAclList(sandbox, typeOneAclLists, additionalFieldIds);
        filterAclList(sandbox, typeTwoAclLists, additionalFieldIds);
        return true;
    }

    /**
     * Returns true at the first list that references the item. The lists are checked in the order
     * items, permissions, type 1, type 2.
     */
    public boolean referencesItem (Object item)
    {
        for (Map.Entry<Integer, WorkFlowItemList> entry : itemLists.entrySet())
        {
            if (entry.getValue().referencesItem(item))
                return true;
        }

        for (Map.Entry<Integer, WorkFlowACLList> entry : permissionLists.entrySet())
        {
            if (entry.getValue().referencesItem(item))
                return true;
        }

        for (Map.Entry<Integer, WorkFlowACLList> entry : typeOneAclLists.entrySet())
        {
            if (entry.getValue().referencesItem(item))
                return true;
        }

        for (Map.Entry<Integer, WorkFlowACLList> entry : typeTwoAclLists.entrySet())
        {
            if (entry.getValue().referencesItem(item))
                return true;
        }

        return false;

    }
    
    /**
     * Calls through to loadRemote() with the client's session data and request header.
     *
     * @param bLock - Acquire a lock if true.
     * @return WorkFlowSetupObject or null.
     */
    public static WorkFlowSetupObject loadCurrent (boolean bLock)
        throws Throwable
    {
        // The metadata fetched here is discarded. loadRemote gets the request header again and
        // reads the metadata itself.
        DBReqHeader revhdr = Client.getRequestHeader();
        revhdr.getMetaData();
        return loadRemote(Client.getSessionData(), Client.getRequestHeader(), bLock);
    }

    /**
     * Loads the WorkFlowSetupObject through a remote blob select.
     *
     * @return WorkFlowSetupObject or null.
     */
    public static WorkFlowSetupObject loadRemote (com.selsaza.psnext.framework.SessionData sdata, DBReqHeader hdr, boolean lock)
        throws Throwable
    {
        // The where clause picks the setup row whose type column equals the quoted "WorkFlows".
        DBMetaData revdata = hdr.getMetaData();
        String whereClause = "WHERE " + SetUpTableDef.typeColumn.getFullName(revdata) + 
            " = " + PersistentObject.jdbcQuote("WorkFlows");

        ServletConnection cnx = PersistentObject.beginRemoteBlobSelect (sdata, hdr, SetUpTableDef.setupObjColumn, whereClause, lock);
        WorkFlowSetupObject rObj;
        try
        {
            // Only the first record is kept and sorted. The loop then reads the rest until null,
            // and the connection is closed in finally even when a read fails.
            rObj = (WorkFlowSetupObject)PersistentObject.getNextRemoteBlobRecord (cnx);
            if (rObj != null)
                rObj.sortLists();
            // read and discard any remaining records; only the first one is used
            WorkFlowSetupObject nextObj = rObj;
            while (nextObj != null)
            {
                nextObj = (WorkFlowSetupObject)PersistentObject.getNextRemoteBlobRecord (cnx);
            }
        }
        finally
        {
            PersistentObject.endRemoteBlobSelect (cnx);
        }
        // Checked after the connection is closed. When a lock was asked for but is held by another
        // user, a LockException is thrown. A null result skips the check.
        if (rObj != null && lock && !rObj.isLockedByCurrentUser())
            throw new LockException(rObj);
        return rObj;
    }
    /**
     * Loads the WorkFlowSetupObject from the setup database.
     *
     * @return Null if no object is found or the stored object is not a WorkFlowSetupObject.
     */
    public static WorkFlowSetupObject loadFromDatabase (com.selsaza.psnext.dbinterface.Database userDb)
        throws com.selsaza.psnext.util.ExtException
    {
        // Only the first matching row is read. A ClassCastException from the cast makes the method
        // return null, other failures are wrapped in an ExtException, and no row also gives null.
        DBMetaData md = userDb.getMetaData();
        String whereClause = "WHERE " + SetUpTableDef.typeColumn.getFullName(md) +
        " = " + PersistentObject.jdbcQuote("WorkFlows");
        ResultSet rs = null;
        try
        {
            rs = PersistentObject.blobSelect(userDb, whereClause, SetUpTableDef.setupObjColumn);
            if (rs.next())
                return (WorkFlowSetupObject)WorkFlowSetupObject.loadFromBlobResultSet(rs,
                                                                                      com.selsaza.psnext.framework.SetUpTableDef.setupObjColumn,
                                                                                      userDb.getMetaData());
        }
        catch (ClassCastException ex)
        {
            // an object of an older format is skipped
            return null;
        }
        catch (Throwable thr)
        {
            thr.printStackTrace();
            throw com.selsaza.psnext.util.ExtException.wrap(thr,
                "Failed during WorkFlowSetupObject.load");
        }
        finally
        {
            PersistentObject.close(rs);
        }
        return null;
    }


    /**
     * Pairs a provider's view name with its id for choice lists. compareTo compares the name with
     * the other object's toString, so sorting uses names only and equal names are not ordered by
     * id.
     */
    public static class FDPNameAndID implements Comparable
    {
        public String name;
        public int id;

        public FDPNameAndID(String name, int id)
        {
            this.name = name;
            this.id = id;
        }
        public String toString(){return name;}

        public int getId(){return id;}

        public int compareTo(Object o)
        {
            return name.compareTo(o.toString());
        }
    }

    /**
     * This method returns a NamedItemList containing all data in this object.
     * It is intended to be used by the import process.
     * @param bUI boolean if true uses the internal keys instead of the display names
     * for Item Categories and Item Types.
     * @return NamedItemList the list containing all the data in this object.
     */
    public NamedItemList getNamedItemList (boolean bUI)
    {
        // When bUI is true, the root is named "Workflows" and children use providerNames keys and
        // typeKeys. Otherwise they use view names and displayNames.
        NamedItemList mainItems = new NamedItemList();
        mainItems.setName4(bUI ? "Workflows":WorkFlowListPanel.title);

        HashMap objectMap = new HashMap();
        // objectMap is keyed by name. If two types share a name, the later type replaces the
        // earlier one and only that one is exported.
        for (int type: itemLists.keySet())
        {
            String cName = Global.getViewName(getSandbox(), type);
            if(bUI)
                cName = FieldListProvider.providerNames[type];
            objectMap.put(cName, type);
        }
        // The TreeSet puts the per-type child lists in alphabetical order of name. For item types
        // 1 and 22, that gives two child lists, each holding up to three non-empty sublists.
        TreeSet objectSet = new TreeSet(objectMap.keySet());
        for (Iterator oi = objectSet.iterator(); oi.hasNext();)
        {
            String cName = (String) oi.next();
            NamedItemList cList = new NamedItemList();
            cList.setName4(cName);
            mainItems.add(cList);

            NamedItemList nList = itemLists.get(objectMap.get(cName));
            if(nList!=null && nList.size()>0)
            {
                // setName4 renames the stored list itself, not a copy.
                nList.setName4(bUI ? typeKeys[0]:displayNames[0]);
                cList.add(nList);
            }
            nList = permissionLists.get(objectMap.get(cName));
            if(nList!=null && nList.size()>0)
            {
                nList.setName4(bUI ? typeKeys[1]:displayNames[1]);
                cList.add(nList);
            }
            // The type 1 ACL list is exported under the third label ("Responsibles"). Type 2 lists
            // are not included in this export.
            nList = typeOneAclLists.get(objectMap.get(cName));
            if(nList!=null && nList.size()>0)
            {
                nList.setName4(bUI ? typeKeys[2]:displayNames[2]);
                cList.add(nList);
            }
        }
        return mainItems;
    }

    /**
     * The next duplicate found will show the prompt again.
     */
    public void resetDuplicateChoice ()
    {
        duplicateChoice = -1;
    }

    /**
     * Asks at most once while duplicateChoice is -1. A negative dialog result, such as a closed
     * dialog, counts as 0 (Add), and when dialogs are suppressed the answer is also Add.
     */
    public int promptDuplicateChoice ()
    {
        if (duplicateChoice == -1)
        {
            if(Util.dialogsAllowed())
            {
                final String choiceList[] = { "Add", "Replace", "Skip" };
                duplicateChoice =
                    com.selsaza.psnext.util.ExtJOptionPane.showBundleOptionDialogWithHelp(null,
                                                                      resourceBundle,
                                                                      "Duplicate_Prompt",
                                                                      "Duplicate_Title",
                                                                      1,
                                                                      3,
                                                                      null,
                                                                      choiceList,
                                                                      0,
                                                                      "dlgDupWorkflowsFound");
                if( duplicateChoice < 0 )
                    duplicateChoice = 0;
            }
            else
            {
                log.info(resourceBundle.getString("Duplicate_Prompt")+
                         " : defaulting to Add due to dialog suppression");
                duplicateChoice = 0;
            }
        }
        return duplicateChoice;
    }

    /**
     * This method adds the given WorkFlowItem to the list returned
     * by getItemList().
     * @param item The workflowItem to be added to the list.
     */
    public void addItem (Sandbox sb, WorkFlowItem item, boolean replace)
    {
        // The starting choice is saved and restored at the end, so a forced Replace or a prompt
        // answer given here does not outlast this call.
        int origDupOption = duplicateChoice;

        WorkFlowItemList kList = getItemList(item.getKind());
        WorkFlowItem oItem = (WorkFlowItem)kList.getByName(item.getName());
        // With no existing item of the same name, duplicateChoice keeps its old value. All three
        // branches below then add the item: Add and Replace add it directly, and Skip adds it
        // because oItem is null.
        if (oItem != null)
        {
            if (replace)
                duplicateChoice = 1;
            else
                duplicateChoice = promptDuplicateChoice();
            //Handles case where existing item is referenced elsewhere.
            if (sb.isReferenced((Object) oItem))
            {
                // When the existing item is referenced and replace is false, the new item is
                // dropped whatever option was chosen.
                if (!replace )
                    return;
                if (oItem instanceof SerializableReferenceProvider)
                    sb.clearReferences(oItem);
            }
        }
        // Every incoming item gets a fresh internal id. The Replace branch swaps in the old id so
        // existing references by id keep resolving.
        item.setInternalId(Client.newInternalId());

        if (duplicateChoice == 0)
        {
            // add item.
            if (oItem != null)
                item.setName(kList.makeUniqueName(item.getName()+resourceBundle.getString("_Copy_")));
            kList.add(item);
        }
        else if (duplicateChoice == 1)
        {
            //overwrite item
            if (oItem != null)
            {
                item.setInternalId(oItem.getInternalId());
                kList.remove(oItem);
            }
            kList.add(item);
        }
        else
        { //Skip item
            if (oItem == null)
                kList.add(item);
        }
        duplicateChoice = origDupOption;
    }

    /**
     * This method adds the given Permission to the list returned by the getPermissionList()
     * or getTypeOneAclList() method.
     * @param acl The acl to be added to the list.
     */
    public void addAcl (Sandbox sb, WorkFlowACL acl, boolean replace)
    {
        int origDupOption = duplicateChoice;

        WorkFlowACLList aclList;
        // Mode 0 goes to the permission list and any other mode to the type 1 list. addAcl never
        // adds to a type 2 list.
        if (acl.getMode() == 0)
            aclList = (WorkFlowACLList)getPermissionList(acl.getObjectType());
        else
            aclList = (WorkFlowACLList)getTypeOneAclList(acl.getObjectType());
        WorkFlowACL mAcl = (WorkFlowACL)aclList.getByName(acl.getName());      
        if (mAcl != null)
        {
            if (replace)
                duplicateChoice = 1;
            else
                duplicateChoice = promptDuplicateChoice();
            //Handles case where existing item is referenced elsewhere.
            if (sb.isReferenced((Object) mAcl))
            {
                if (!replace )
                    return;
                if (mAcl instanceof SerializableReferenceProvider)
                    sb.clearReferences((SerializableReferenceProvider)mAcl);
            }
        }
        // New ACLs get internal id -1 instead of a fresh client id. Replace copies the id of the
        // ACL being replaced.
        acl.setInternalId(-1);

        if (duplicateChoice == 0)
        {
            // add the item
            if (mAcl != null)
                acl.setName(aclList.makeUniqueName(acl.getName()+resourceBundle.getString("_Copy_")));
            aclList.add(acl);
        }
        else if (duplicateChoice == 1)
        {
            //overwrite item
            if (mAcl != null)
            {
                acl.setInternalId(mAcl.getInternalId());
                aclList.remove(mAcl);
            }
            aclList.add(acl);
        }
        else
        { //Skip item
            if (mAcl == null)
                aclList.add(acl);
        }

        duplicateChoice = origDupOption;
    }

    /**
     * Copies the entries of the source ACL into a type 1 ACL (flags 0 to 3) and a
     * type 2 ACL (flag 4 moved to flag 0).
     */
    public static void splitAcl(FieldACL source, FieldACL typeOneAcl, 
            FieldACL typeTwoAcl, int fdpid)
    {
        // A null or empty source leaves both targets unchanged.
        if (source == null || source.size() <= 0)
        {
            return;
        }
        
        // A target created here lives only in this method, so callers must pass existing ACLs to
        // receive the result. A passed ACL is cleared and renamed to the source name.
        if (typeOneAcl == null)
            typeOneAcl = new WorkFlowACL(source.getName(), fdpid);
        else
        {
            typeOneAcl.clear();
            typeOneAcl.setName(source.getName());
        }
        
        if (typeTwoAcl == null)
            typeTwoAcl = new WorkFlowACL(source.getName(), fdpid, 1);
        else
        {
            typeTwoAcl.clear();
            typeTwoAcl.setName(source.getName());
        }
                    
        // Each source entry yields one entry in each target, even if no flag is copied. For
        // example, source flags 1 and 4 give flag 1 in the type 1 entry and flag 0 in the type 2
        // entry.
        for (int j =0; j < source.size(); j++)    
        {
            AccessItem oldItem = (AccessItem)source.get(j);           
            AccessItem typeOneItem = new AccessItem(oldItem);
            typeOneItem.setFlags(0L);
            for (int z = 0; z < 4; z++)
                if (oldItem.isFlagSet(z))
                    typeOneItem.setBitSet(z);
            typeOneAcl.addItem(typeOneItem);
            AccessItem typeTwoItem = new AccessItem(oldItem);
            typeTwoItem.setFlags(0L);
            if (oldItem.isFlagSet(4))
                typeTwoItem.setBitSet(0);
            typeTwoAcl.addItem(typeTwoItem);                       
        }
    }

    public static void populateProjectFields(Sandbox sb, WorkFlow workFlow, ProjectValidationRule rule, SettableType projectType)
    {
        // setting validation rule if any
        if (rule != null && !rule.getValidationItems().isEmpty()){
            // The validation-rule pair is added only when the rule has validation items. The four
            // flag pairs that follow are always added from the workflow's getters.
            Field ruleField = sb.getField(1, 133);
            projectType.addPair(new SettableType.FieldDataPair(ruleField, new FieldStringData.WithID(sb, rule.getName(), rule.getInternalId())));
        }
        
        // setting enabled
        Field enabledField = sb.getField(1, 121);
        projectType.addPair(new SettableType.FieldDataPair(enabledField, new FieldBooleanData(sb, workFlow.isEnabled())));
        
        // setting approval required
        Field approvalField = sb.getField(1, 120);
        projectType.addPair(new SettableType.FieldDataPair(approvalField, new FieldBooleanData(sb, workFlow.isApproval())));
        // setting locked
        Field lockedPField = sb.getField(1, 122);
        projectType.addPair(new SettableType.FieldDataPair(lockedPField, new FieldBooleanData(sb, workFlow.isLocked())));
        // setting final
        Field finalField = sb.getField(1, 123);
        projectType.addPair(new SettableType.FieldDataPair(finalField, new FieldBooleanData(sb, workFlow.isFinal())));        
    }
    
    /**
     * For each workflow, this builds a validation rule and a ProjectType that reuse the workflow's
     * name and internal id, fills the project fields, and appends both to the given lists. A null
     * or empty list does nothing.
     */
    public static void convertWorkFlows ( Sandbox sb, SessionData sd, Database db, WorkFlowList wfList, WorkFlowItemList itemList,
                                         ProjectValidationRuleList ruleList, PersistentTypeLists.TypeList projectTypeList) throws ExtException{
        if (wfList != null && wfList.size() > 0){
            Iterator it = wfList.iterator();
            while(it.hasNext()){
                WorkFlow wf = (WorkFlow) it.next();
                ProjectValidationRule rule = new ProjectValidationRule(wf);
                ProjectType pt = new ProjectType(wf.getName(), 1, wf.getInternalId());
                populateProjectFields(sb, wf, rule, pt);
                ruleList.add(rule);
                
                System.out.println("ADDING Project type:"+pt);
                
                projectTypeList.add(pt);                                
                
            }
        }
    }
    
    public static boolean migrateOldWorkFlows ( Sandbox sb, SessionData sd, Database db )
        throws ExtException
    {
        // Everything converted is gathered here and saved only after both layouts are handled.
        WorkFlowSetupObject wfsObj = new WorkFlowSetupObject();
        
        com.selsaza.psnext.framework.Sandbox.PersistentWorkFlowLists pwf = new com.selsaza.psnext.framework.Sandbox.PersistentWorkFlowLists();
        try
        {
            // Old data that cannot be cast, thrown directly or nested in a DBInterfaceException,
            // makes the method return false with nothing converted. Any other failure is wrapped
            // and rethrown.
            pwf.load(db);
        }
        catch (ClassCastException ex)
        {
            // legacy data that cannot be read skips the conversion
            return false;
        }
        catch (DBInterfaceException ex)
        {
            if (ex.getNestedException() instanceof ClassCastException)
                return false;
            throw ExtException.wrap(ex, "Failed loading old workflows");
        }
        catch (Throwable th)
        {
            throw ExtException.wrap(th, "Failed loading old workflows");
        }
        if (pwf != null)
        {
            // An empty list, or one whose first element is a NamedItem, is treated as a plain
            // WorkFlowList of workflows to convert.
            if ((pwf.getItemList().size() == 0) || (pwf.getItemList().get(0) instanceof NamedItem))
            {
                WorkFlowList wfList = (WorkFlowList)pwf.getItemList();
                if (wfList != null && wfList.size() > 0)
                    convertWorkFlows(sb, sd, db, wfList, wfsObj.getItemList(1), sb.getValidationRules(), sb.getTypeList(1));
            }
            // A WorkFlowItemList at index 1 marks the layout with workflows plus separate ACL and
            // item lists, which are moved to providers 22 and 17.
            if (pwf.getItemList().size() > 1 && pwf.getItemList().get(1) instanceof WorkFlowItemList)
            {                
                convertWorkFlows(sb, sd, db, pwf.getWorkFlowList(), wfsObj.getItemList(1), sb.getValidationRules(), sb.getTypeList(1));
                
                WorkFlowACLList aclList = pwf.getFirstAclList();
                if (aclList != null && aclList.size() > 0)
                {
                    // For provider 22, the permission list receives the flags 0 to 3 split, and
                    // the type 1 list receives the split built from flag 4.
                    WorkFlowACLList prAcl = (WorkFlowACLList)wfsObj.getPermissionList(22);
                    WorkFlowACLList rpAcl = (WorkFlowACLList)wfsObj.getTypeOneAclList(22);
                    for (FieldACL ficoll : (Iterable<FieldACL>) aclList)
                    {
                        if (ficoll == null || ficoll.size() <= 0)
                            continue;
                        WorkFlowACL prcoll = new WorkFlowACL(ficoll.getName(), 22);
                        WorkFlowACL rpcoll = new WorkFlowACL(ficoll.getName(), 22, 1);                        
                        // splitAcl clears, renames and fills both of the new ACLs. An ACL that
                        // ends up empty is not added.
                        splitAcl(ficoll, prcoll, rpcoll, 22);
                        
                        // adding both lists to the proper list
                        if (prcoll != null && prcoll.size() > 0)
                            prAcl.add(prcoll);
                        if (rpcoll != null && rpcoll.size() > 0)
                            rpAcl.add(rpcoll);
                    }
                }
                WorkFlowItemList pflist = pwf.getFirstItemList();
                if (pflist != null && pflist.size() > 0)
                {
                    WorkFlowItemList pfList = (WorkFlowItemList)wfsObj.getItemList(22);
                    for (WorkFlowItem wfitem : (Iterable<WorkFlowItem>) pflist)
                    {
                        // Each old item is copied and its kind set to 22, so it matches the
                        // provider list it is added to.
                        WorkFlowItem pfItem = new WorkFlowItem(wfitem);
                        pfItem.setKind(22);
                        pfList.add(pfItem);
                    }
                }
                WorkFlowACLList exList = pwf.getSecondAclList();
                if (exList != null && exList.size() > 0)
                {
                    WorkFlowACLList erAcl = (WorkFlowACLList)wfsObj.getPermissionList(17);
                    WorkFlowACLList rrAcl = (WorkFlowACLList)wfsObj.getTypeOneAclList(17);
                    for (FieldACL ficoll : (Iterable<FieldACL>) exList)
                    {
                        if (ficoll == null || ficoll.size() <= 0)
                            continue;
                        WorkFlowACL erAclc = new WorkFlowACL(ficoll.getName(), 17);
                        WorkFlowACL rrAclc = new WorkFlowACL(ficoll.getName(), 17, 1);                        
                        splitAcl(ficoll, erAclc, rrAclc, 17);
                        
                        // adding both lists to the proper list
                        if (erAclc != null && erAclc.size() > 0)
                            erAcl.add(erAclc);
                        
                        if (rrAclc != null && rrAclc.size() > 0)
                            rrAcl.add(rrAclc);
                    }
                }
                WorkFlowItemList eflist = pwf.getSecondItemList();
                if (eflist != null && eflist.size() > 0)
                {
                    WorkFlowItemList efList = (WorkFlowItemList)wfsObj.getItemList(17);
                    for (WorkFlowItem wfitem : (Iterable<WorkFlowItem>) eflist)
                    {
                        WorkFlowItem efItem = new WorkFlowItem(wfitem);
                        // Each old item is copied and its kind set to 17, so it matches the
                        // provider list it is added to.
                        efItem.setKind(17);
                        efList.add(efItem);
                    }
                }
            }
            // now delete the old data, save the workflowSetupObject
            // and update the sandbox.
            try
            {
                // The old data is deleted first, then this object is inserted, set on the sandbox
                // and the setup settings are updated. Any failure is wrapped in an ExtException.
                pwf.delete(db, sd, false);
                wfsObj.insertIfNew(db, sd, true);
                sb.setWorkFlowSetupObject(wfsObj);
                sb.getSetupSettings().update( db, sd, null );
            }
            catch (Throwable th)
            {
                 throw ExtException.wrap(th, "Failed during Sandbox.serverSaveWorkFlowObject.");
            }
            return true;
        }
        return false;
    }
    
    public void loadLists (Sandbox sandbox, Database db, SessionData sd) throws ExtException
    {
        // Calling the getters for ids 1, 17 and 22 creates any missing list before loading it.
        // Each of the three ACL kinds is then loaded from the database.
        final int[] objTypes = new int[] {1, 17, 22};
        for (int i = 0; i < objTypes.length; i++)
        {
            int obt = objTypes[i];
            WorkFlowACLList prPermissionList = getPermissionList ( obt );
            if ( prPermissionList != null  )
                prPermissionList.loadFromDatabase( db, sd );   
            WorkFlowACLList prTypeOneACLList = getTypeOneAclList ( obt);
            if ( prTypeOneACLList != null )
                prTypeOneACLList.loadFromDatabase( db, sd );
            WorkFlowACLList prTypeTwoACLList = getTypeTwoAclList ( obt);            
            if ( prTypeTwoACLList != null )
                prTypeTwoACLList.loadFromDatabase( db, sd );                        
        }
        // The item lists are pruned against the sandbox with an empty set of extra field ids.
        HashSet additionalFieldIds = new HashSet();
        for (WorkFlowItemList itemList : itemLists.values())
        {
            itemList.pruneItems(sandbox, additionalFieldIds);
        }
    }

}

package com.selsaza.psnext.util;

import com.selsaza.psnext.dbinterface.ViewDefinition;
import com.selsaza.psnext.fieldengine.AliasMapList;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.ViewField;
import com.selsaza.psnext.setup.CFGLoadInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * <p>This class extends NamedItemList to add
 * capabilities that support duplicate detection and handling when
 * importing table definitions.</p>
 */
public class ViewDefNamedItemList extends NamedItemList
{
    private static Log log = Log.getLoggerFor(ViewDefNamedItemList.class);
    public static ResourceBundle messages = ExtResourceBundle.forBaseName("util.ViewDefNamedItemList");

    /**
     * The action to take when adding an item if a duplicate is found:
     * 0 adds it under a new name, 1 replaces the duplicate, 2 updates (merges) it, 3 skips it.
     * -1 means not yet decided.
     */
    public transient int duplicateAction = -1;

    /**
     * Definitions added under a new table name, indexed by their original table name.
     */
    public transient HashMap addedByName = new HashMap();

    /**
     * The ID remapping from old table IDs to new ones.
     */
    public transient HashMap idRemap = new HashMap();

    /**
     * The definitions added through addItem, in the order they are added.
     */
    public List addedItems = new ArrayList();


    /**
     * The table names and comments of definitions removed from the item list.
     */
    public List removedKeys = new ArrayList();

    /**
     * Serialization support
     */
    public static final long serialVersionUID = -5146395832925440859L;

    /**
     * <p>Resets all data except that in the base class, in preparation
     * for importing a different set of ViewDefinitions.</p>
     */
    public void reset()
    {
        // Clearing the duplicate action forces the next duplicate in a new import to be decided
        // again from the arguments, the load options or the user.
        duplicateAction = -1;
        addedByName.clear();
        idRemap.clear();
        addedItems.clear();
        removedKeys.clear();
    }

    /**
     * <p>Provides access to the action actually taken by addItem to handle
     * adding a duplicate ViewDefinition.</p>
     *
     * @return The action actually taken by addItem to handle adding an item
     * which causes a duplicate to be found.
     */
    public int getDuplicateAction()
    {
        return duplicateAction;
    }

    /**
     * <p>Allows direct definition of the action to take on pending added items
     * which cause duplicates to be found.</p>
     *
     * @param duplicateAction The action to take
     */
    public void setDuplicateAction(int duplicateAction)
    {
        this.duplicateAction = duplicateAction;
    }

    public int getDupAction()
    {
        return getDuplicateAction();
    }

    public void setDupAction(int duplicateAction)
    {
        setDuplicateAction(duplicateAction);
    }

    /**
     * <p>Adds an item to the list, checking for duplicates and
     * taking action indicated either by the 'overwrite' paramet or, if that is null,
     * the duplicate handling setup specified in the CFGLoadInfo object, or
     * (if that is null) by prompting the user to decide.</p>
     *
     * @param namedItem A NamedItem pointer, will be cast to ViewDefinition
     * @param overwriteAll When true and a duplicate is found, the duplicate is updated
     * without prompting. When false, duplicates that would need truncation are skipped
     * when replacing.
     * @param loadInfo CFGLoadInfo pointer for accessing the duplicate handling
     * policy for the add operation. The duplicateAction object determines the policy
     * to use when adding an item.
     * @return The result of adding the item, -1 if the item was not added.
     */
    @Override
    public int addItem(NamedItem namedItem,
                       Boolean overwriteAll,
                       CFGLoadInfo loadInfo)
    {
        if (namedItem instanceof ViewDefinition)
        {
            ViewDefinition viewDef = (ViewDefinition)namedItem;

            // The ID is captured before any branch can change it, so it can key the remap and
            // field mappings below.
            long orgId = viewDef.getInternalId();

            // See if there is something existing with this name
            NamedItem dupView = findDuplicate(viewDef);
            if (dupView != null)
            {
                int jOpt;

                // Only a true overwriteAll short-circuits here; false falls through to the load
                // options, and is consulted later to skip truncated replacements.
                if ((overwriteAll != null) &&
                        (overwriteAll.booleanValue()))
                {
                    // If a non-null overwriteAll was passed in, the caller
                    // has already decided what to do. Follow that regardless
                    // of other settings.
                    duplicateAction = 2;
                }
                else
                if (loadInfo != null)
                {
                    // Try to get the action setup form loadInfo
                    jOpt = loadInfo.importOptions.getOption(52);
                    // Option 1 means replace, 2 add, 3 skip. Any other value leaves
                    // duplicateAction as it was, so a choice made for an earlier item carries
                    // over.
                    switch (jOpt)
                    {
                        case 1:
                            // When the duplicate needs truncation, a nested option picks add or
                            // skip. Any other nested value keeps the previous action and may end
                            // in the prompt.
                            if (loadInfo.sandbox.isProtectedItem(dupView))
                            {
                                // If we are doing the sandbox behavior, check the nested option for duplicates
                                jOpt = loadInfo.importOptions.getOption(1001);

                                if (jOpt == 2)
                                {
                                    duplicateAction = 0;
                                }
                                else
                                if (jOpt == 3)
                                {
                                    duplicateAction = 3;
                                }
                            }
                            else
                            {
                                duplicateAction = 1;
                            }
                            break;

                        case 2:
                            duplicateAction = 0;
                            break;

                        case 3:
                            duplicateAction = 3;
                            break;

                        default:
                            break;
                    }
                }

                // Once set, the action is reused for every later duplicate until reset or
                // setDuplicateAction changes it, so the user is asked at most once per import.
                if (duplicateAction == -1)
                {
                    if (Util.dialogsAllowed())
                    {
                        Object[] actionOptions =
                        {
                            messages.getString("Add"),
                            messages.getString("Replace"),
                            messages.getString("Update"),
                            messages.getString("Skip")
                        };

                        duplicateAction = ExtJOptionPane.showOptionDialogWithChoices(null,
                                messages.getString("Duplicate_Prompt"),
                                messages.getString("Duplicate_Title"),
                                JOptionPane.YES_NO_CANCEL_OPTION,
                                JOptionPane.QUESTION_MESSAGE, null,
                                actionOptions,
                                actionOptions[0],
                                "dlgDupDataViewDefFound");

                        // A negative result, such as a closed dialog, falls back to Add, the same
                        // default used when dialogs are suppressed.
                        if (duplicateAction < 0)
                            duplicateAction = 0;
                    }
                    else
                    {
                        log.info(messages.getString("Duplicate_Prompt") + " : defaulting to Add due to dialog suppression");
                        duplicateAction = 0;
                    }
                }

                // Add: the incoming definition gets a fresh ID and new names, so the existing
                // definition is left untouched.
                if (duplicateAction == 0)
                {
                    // Add the duplicate as a new item
                    viewDef.initInternalId(-1);

                    // Make unique name
                    if (getByName(viewDef.getName()) != null)
                        viewDef.setName(makeUniqueName(viewDef.getName()));

                    // Make unique table name
                    String saveName = viewDef.getTableName();
                    // uniqueName always appends a number, even when the name is free, so a table
                    // "T" becomes "T1" or higher.
                    viewDef.setTableName(uniqueName(saveName));

                    viewDef.updateMaxDepth(4);
                    
                    // Create index names
                    viewDef.resetIndexNames();

                    // Track the new definition by its original table name
                    addedByName.put(saveName, viewDef);
                }
                else if (duplicateAction == 1)
                {
                    // If the object will be path truncated due to nesting, always assume force overwrite
                    if ((loadInfo != null) &&
                        (loadInfo.sandbox.isProtectedItem(dupView)))
                    {
                        // Only an explicit false overwriteAll skips a truncated replacement; null
                        // forces the truncation.
                        if ((overwriteAll != null) &&
                            (overwriteAll.booleanValue() == false))
                        {
                            // If sandbox is set and ignore all is turned on,
                            // ignore this item
                            return -1;
                        }
                        else
                        {
                            // Otherwise force a truncated overwrite
                            loadInfo.sandbox.forceTruncation((SerializableReferenceProvider)dupView);
                        }
                    }

                    // Replace keeps the duplicate's ID, so references to the old table resolve to
                    // the new definition.
                    viewDef.initInternalId(((ViewDefinition)dupView).getInternalId());
                    
                    // Create index names
                    viewDef.resetIndexNames();
                    
                    // Remove it from db object list
                    remove(dupView);

                    // Add its names, comment to removed key list
                    removedKeys.add(((ViewDefinition)dupView).getTableName());
                    // Two entries per removal are appended: the table name and then the comment.
                    removedKeys.add(((ViewDefinition)dupView).getComment());
                }
                else if (duplicateAction == 2)
                {
                    // Update also keeps the duplicate's ID, then merges in the old fields that the
                    // new definition lacks.
                    viewDef.initInternalId(((ViewDefinition)dupView).getInternalId());
                    
                    // Reset the index names.
                    viewDef.resetIndexNames();

                    // Add non-duplicate other fields to the current list.
                    for (Iterator jter = ((ViewDefinition)dupView).iterateOtherFields();
                         jter.hasNext();)
                    {
                        // Old fields are matched to new ones by case-insensitive name. A matched
                        // field is mapped to the new field's ID; an unmatched expression field is
                        // moved over under a free ID.
                        boolean found4Or5Field = false;

                        Field oldField = (Field)jter.next();

                        // Available field ID
                        int availFieldId = 1;
                        for (Iterator iter = viewDef.iterateOtherFields(); iter.hasNext();)
                        {
                            Field tempField = (Field)iter.next();
                            if (oldField.getName().equalsIgnoreCase(tempField.getName()))
                            {
                                found4Or5Field = true;

                                // Add mapping to list.
                                AliasMapList.FieldKey old4Or5Key = new AliasMapList.FieldKey((int)((ViewDefinition)dupView).getInternalId(), oldField.getFieldId());
                                AliasMapList.FieldKey new4Or5Key = new AliasMapList.FieldKey((int)viewDef.getInternalId(), tempField.getFieldId());
                                // loadInfo is dereferenced without a null check here, so the
                                // update path needs a non-null loadInfo.
                                loadInfo.mappings.put(old4Or5Key, new4Or5Key);
                            }

                            // availFieldId ends as one more than the highest ID seen, for example
                            // 6 when the IDs are 1, 3 and 5.
                            if (tempField.getFieldId() >= availFieldId)
                                availFieldId = tempField.getFieldId() + 1;
                        }
                        // Only expression fields are carried across; other unmatched old fields
                        // are dropped.
                        if ((!found4Or5Field) &&
                            (oldField instanceof ExpressionField))
                        {
                            for (Iterator iter = viewDef.getViewFields().iterator(); iter.hasNext();)
                            {
                                ViewField tempViewField = (ViewField)iter.next();
                                // View field IDs are included too, so a carried field can't
                                // collide with either list.
                                if (tempViewField.getFieldId() >= availFieldId)
                                    availFieldId = tempViewField.getFieldId() + 1;
                            }

                            // Add mapping to list.
                            AliasMapList.FieldKey old4Or5Key = new AliasMapList.FieldKey((int)((ViewDefinition)dupView).getInternalId(), oldField.getFieldId());
                            AliasMapList.FieldKey new4Or5Key = new AliasMapList.FieldKey((int)viewDef.getInternalId(), availFieldId);
                            loadInfo.mappings.put(old4Or5Key, new4Or5Key);

                            // Change field identifier
                            oldField.setFieldId(availFieldId);

                            // Add to other field list in view def.
                            viewDef.getOtherFields().add(oldField);
                        }
                    }

                    // Map view fields of the duplicate to the matching view fields of the current definition.
                    for (Iterator jter = ((ViewDefinition)dupView).getViewFields().iterator();
                         jter.hasNext();)
                    {
                        ViewField viewField = (ViewField)jter.next();

                        for (Iterator kter = viewDef.getViewFields().iterator(); kter.hasNext();)
                        {
                            ViewField tempViewField = (ViewField)kter.next();
                            if (viewField.getName().equalsIgnoreCase(tempViewField.getName()))
                            {
                                // Add mapping to list.
                                AliasMapList.FieldKey oldViewFieldKey = new AliasMapList.FieldKey((int)((ViewDefinition)dupView).getInternalId(), viewField.getFieldId());
                                AliasMapList.FieldKey newViewFieldKey = new AliasMapList.FieldKey((int)viewDef.getInternalId(), tempViewField.getFieldId());
                                loadInfo.mappings.put(oldViewFieldKey, newViewFieldKey);
                            }
                        }
                    }

                    // Remove it from db object list
                    remove(dupView);
                }
                else
                {
                    // Ignore further updates on this item
                    return -1;
                }
            }
            else
            {
                // With no duplicate, the definition is always added as new with a fresh ID.
                viewDef.updateMaxDepth(4);

                viewDef.initInternalId(-1);

                // Make unique name
                if (getByName(viewDef.getName()) != null)
                    viewDef.setName(makeUniqueName(viewDef.getName()));

                viewDef.resetIndexNames();
            }

            // If the ID was actually remapped track the value
            if (orgId != viewDef.getInternalId())
            {
                // Only IDs that actually changed are recorded.
                idRemap.put(new Long(orgId), new Long(viewDef.getInternalId()));
            }

            // Register the mappings for all fields in the table
            for (Iterator iter = viewDef.getViewFields().iterator(); iter.hasNext();)
            {
                Object obj = iter.next();
                if (obj instanceof Field)
                {
                    // IDs are narrowed to int for FieldKey; field IDs are kept and only the table
                    // ID changes.
                    AliasMapList.FieldKey oldFieldKey = new AliasMapList.FieldKey((int)orgId, ((Field)obj).getFieldId());
                    AliasMapList.FieldKey newFieldKey = new AliasMapList.FieldKey((int)viewDef.getInternalId(), ((Field)obj).getFieldId());
                    loadInfo.mappings.put(oldFieldKey, newFieldKey);
                }
            }
            for (Iterator iter = viewDef.iterateOtherFields(); iter.hasNext();)
            {
                Object obj = iter.next();
                if (obj instanceof Field)
                {
                    AliasMapList.FieldKey oldFieldKey = new AliasMapList.FieldKey((int)orgId, ((Field)obj).getFieldId());
                    AliasMapList.FieldKey newFieldKey = new AliasMapList.FieldKey((int)viewDef.getInternalId(), ((Field)obj).getFieldId());
                    loadInfo.mappings.put(oldFieldKey, newFieldKey);
                }
            }

            // Register the localizable strings of the table definition.
            if (viewDef instanceof LocalizableNamedItem)
                NamedItemCollection.Utilities.registerLocalizableString(this, viewDef);

            // This list is filled before the base class add, so it contains the item even if that
            // add fails.
            addedItems.add(viewDef);

            // Add the object to the collection list
            return insertSorted(viewDef);
        }
        else
        {
            return -1;
        }
    }

    /**
     * <p>Finds the named intem in the actively managed db object collection that has the same table name.</p>
     *
     * @param namedItem Item to look for
     * @return The duplicate item, null if not found
     */
    public NamedItem findDuplicate(NamedItem namedItem)
    {
        ExtIterator iter = extIterator();
        iter.toFirst();
        while (iter.hasNext())
        {
            NamedItem curObj = (NamedItem)iter.current();

            // Assumes every managed item and the argument are ViewDefinitions; the first
            // table-name match is returned.
            if (Util.sameName(((ViewDefinition)namedItem).getTableName(),
                               ((ViewDefinition)curObj).getTableName()))
            {
                return curObj;
            }
            iter.next();
        }

        return null;
    }

    /**
     * <p>Finds a unique name by finding an int value to append that will make the
     * name unique.</p>
     *
     * @param baseName The base name to make unique
     * @return The unique name
     */
    public String uniqueName(String baseName)
    {
        int i = 1;

        // The loop ends at the first unused suffix starting from 1; with N matching names it can
        // scan up to N+1 times.
        while (true)
        {
            String workName = baseName + i;
            if (findByName(workName) == null)
                return workName;
            i++;
        }
    }

    /**
     * <p>Finds the named itme iwth the specified table name.</p>
     *
     * @param tableName The table name to look for.
     * @return The first item in the managed collection with a matching name.
     */
    public NamedItem findByName(String tableName)
    {
        ExtIterator iter = extIterator();
        iter.toFirst();
        while (iter.hasNext())
        {
            NamedItem curObj = (NamedItem)iter.current();

            if (Util.sameName(((ViewDefinition)curObj).getTableName(),
                               tableName))
            {
                return curObj;
            }
            iter.next();
        }
        return null;
    }

    /**
     * <p>Given a remapping of IDs as calculated by the worker thread during import loading,
     * merge the map from old to new table names to the table names provided in the master
     * map of db objects to calculate the int mapping that needs to be applied to objects
     * created as a result of beoing imported.
     *
     * @param newIds The map of ints keyed by their old ID and mapped to their new table name.
     */
    public void remapIds(Map newIds)
    {
        // Remaps from addItem are discarded and replaced by those built from the worker thread's
        // table names.
        idRemap.clear();

        for (Iterator iter = newIds.entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry entry = (Map.Entry)iter.next();

            String tableName = (String)entry.getValue();
            Long orgId = (Long)entry.getKey();

            // Definitions that were renamed when added are looked up by their original name first,
            // then by the table name in the collection.
            ViewDefinition newTable = (ViewDefinition)addedByName.get(tableName);

            if (newTable == null)
                newTable = (ViewDefinition)findByName(tableName);

            if ((newTable != null) &&
                (orgId.longValue() != newTable.getInternalId()))
            {
                Long newId = new Long(newTable.getInternalId());
                idRemap.put(orgId, newId);
            }
        }
    }
}

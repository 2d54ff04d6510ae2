package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.framework.ConvertableStyledDocument;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.setup.CFGLoadInfo;
import com.selsaza.psnext.setup.ConfigItems;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.util.EditableNamedItem;
import com.selsaza.psnext.util.EditableNamedItemList;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.InternalIdProvider;
import com.selsaza.psnext.util.LocalizableNamedItem;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MutableInternalIdProvider;
import com.selsaza.psnext.util.MutableNamedItem;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.NamedItemCollection;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.SingleInputDialog;
import com.selsaza.psnext.util.SolutionItem;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.util.ViewDefNamedItemList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class AliasMapList extends EditableNamedItemList {

    public static ResourceBundle messages = ExtResourceBundle.forBaseName("fieldengine.AliasMapList");

    /**
     * create a default alias list.
     *
     * @return the new list holding the global, none and locale aliases
     */
    public static AliasMapList createDefaultList() {
        AliasMapList retval = new AliasMapList();
        retval.insertSorted(new AliasMap(AliasMap.GLOBAL));
        retval.insertSorted(new AliasMap(AliasMap.NONE));
        AliasMap locale = new AliasMap(AliasMap.LOCALE);
        retval.insertSorted(locale);
        locale.isPreferred = true;
        return retval;
    }

    @Override
    public int insertSorted(NamedItem newItem) {
        // assign a kind to a new user-defined alias and align the internal id of built-in ones with their kind
        if (newItem instanceof AliasMap) {
            AliasMap am = (AliasMap) newItem;
            // CUSTOM (1) marks a user-defined map that has no real kind yet, so it gets the next
            // free one before insertion.
            if (am.kind == 1) {
                am.kind = nextFreeKind();
            }
            // An internal id of 1 or less, such as the default -1, is taken as unset and replaced
            // by the kind. Built-in maps therefore get -2, -1 or 0 as their id.
            if (am.getInternalId() <= 1 && am.getInternalId() != am.kind) {
                am.setInternalId(am.kind);
            }
        }
        return super.insertSorted(newItem);
    }

    /**
     * looks up an AliasMap by kind.
     *
     * @param kind the kind to seek
     * @return the AliasMap if found or null
     */
    public AliasMap findByKind(int kind) {
        for (AliasMap currMap : (Iterable<AliasMap>) this) {
            if (currMap.kind == kind) {
                return currMap;
            }
        }

        return null;
    }

    /**
     * computes the positional index of the given name in the list
     * where only AliasMap items for which isBuiltIn() is true are counted.
     *
     * @param name the name of the item to seek
     * @return the 0-relative index of the name of interest
     */
    public int indexOfName(String name) {
        // Only built-in maps (GLOBAL and user-defined) are counted, so this index matches the slot
        // order used by collectFieldAliases and getAliasNames.
        int counter = 0;
        for (AliasMap am : (Iterable<AliasMap>) this) {
            if (am.isBuiltIn()) {
                if (am.getName().trim().compareToIgnoreCase(name) == 0) {
                    return counter;
                }
                counter++;
            }
        }
        // Returns 0 both when the name is the first counted map and when it is absent. Callers
        // cannot tell these two cases apart.
        return 0; // not found
    }

    public Map aliasesByField;
    public int aliasCount;

    public void collectFieldAliases(Field field) {
        // The index advances for every counted map, even one without text for this field. Slot i
        // therefore always belongs to the i-th counted map.
        int index = 0;
        String[] aliases = null;

        for (AliasMap am : (Iterable<AliasMap>) this) {
            if (am.isBuiltIn()) {
                String aliasText = am.getText(field);
                if (aliasText != null) {
                    // Entries are keyed by the key DummyField.forField returns. Fields without a
                    // DummyField key are not aliased.
                    Field key = DummyField.forField(field);
                    if (key instanceof DummyField) {
                        if (aliases == null) {
                            if (aliasesByField == null) {
                                aliasesByField = new HashMap();
                                // -1 marks the count as not yet computed. allocateAliasArray
                                // computes it on first use, and every array is then sized the
                                // same.
                                aliasCount = -1;
                            }

                            // The array is created lazily, so fields without any alias text never
                            // get an entry.
                            aliases = allocateAliasArray();
                            aliasesByField.put(key, aliases);
                        }
                        aliases[index] = aliasText;
                    } else if (Util.isDebugMode()) {
                        Verify.check(field instanceof Project.SpecialIssuesField,
                                "Field " + field + " skipped for aliasing. Cannot find proper key");
                    }
                }

                index++;
            }

        }

    }

    public String[] allocateAliasArray() {
        // The count is computed once and then cached. Maps added later are not counted until
        // aliasCount is reset to -1.
        if (aliasCount == -1) {
            aliasCount = 0;

            for (AliasMap am : (Iterable<AliasMap>) this) {
                if (am.isBuiltIn()) {
                    aliasCount++;
                }
            }

        }

        return new String[aliasCount];
    }

    public String[] getAliasNames() {
        // Returns null until at least one alias array has been allocated. Names are in the same
        // order as the array slots.
        if (aliasCount > 0) {
            String[] aliasNames = new String[aliasCount];
            int index = 0;

            for (AliasMap map : (Iterable<AliasMap>) this) {
                if (map.isBuiltIn()) {
                    aliasNames[index++] = map.getName();
                }
            }

            return aliasNames;
        }

        return null;
    }

    /**
     * ensures that the kinds are all correct.
     */
    public void normalizeKinds() {
        AliasMap globalMap = null;
        AliasMap localeMap = null;

        // check to see if we must renumber any kinds
        for (AliasMap am : (Iterable<AliasMap>) this) {
            if ( am.kind >= 1) {
                // getByKind returns the first map with a kind. Any later map sharing that kind is
                // renumbered so kinds stay unique.
                if ( getByKind( am.kind ) != am) {
                    // must renumber...
                    am.kind = nextFreeKind();
                }
            } else if ( am.kind == 0 ) {
                globalMap = am;
            } else if ( am.kind == -1 ) {
                localeMap = am;
            }
        }

        // a preferred global alias hands the preferred flag over to the locale alias
        if ( globalMap != null && globalMap.isPreferred && localeMap != null) {
            globalMap.isPreferred = false;
            localeMap.isPreferred = true;
        }
    }

    /**
     * reassigns the kind numbers of the pseudo aliases.
     */
    public void repairSpecialAliases() {
        Iterator it = iterator();
        AliasMap none = null, local = null, global = null;
        // The scan stops once all three candidates have been found.
        while (it.hasNext() && (none == null || local == null || global == null)) {
            AliasMap am = (AliasMap) it.next();
            // This converts an older numbering. An empty map of kind 2 becomes LOCALE, an empty
            // map of kind 1 becomes NONE, and the LOCALE-kind map becomes GLOBAL.
            if (am.kind == 2 && am.isEmpty()) {
                none = am;
            }
            if (am.kind == 1 && am.isEmpty()) {
                local = am;
            }
            if (am.kind == AliasMap.LOCALE) {
                global = am;
            }

            // A GLOBAL or NONE kind already present means the list is in the current numbering.
            // The method stops without changing anything.
            if (am.kind == AliasMap.GLOBAL) {
                Verify.check(false, "Already a GLOBAL alias. Shouldn't be correcting Aliasmaps.");
                return;
            }
            if (am.kind == -2) {
                Verify.check(false, "Already a NONE alias. Shouldn't be correcting Aliasmaps.");
                return;
            }
        }
        if (none != null) {
            none.kind = AliasMap.LOCALE;
        } else {
            Verify.check(false, "Could not find Locale Alias");
            // If no candidate was found, a fresh built-in map is added so the kind still exists.
            add(new AliasMap(AliasMap.LOCALE));
        }
        if (local != null) {
            local.kind = AliasMap.NONE;
        } else {
            Verify.check(false, "Could not find None Alias");
            add(new AliasMap(AliasMap.NONE));
        }
        if (global != null) {
            global.kind = AliasMap.GLOBAL;
        }
    }

    /**
     * gives alias maps without a proper internal id their kind as internal id
     */
    public void syncInternalIds() {
        for (AliasMap am : (Iterable<AliasMap>) this) {
            if (am.getInternalId() <= 1 && am.getInternalId() != am.kind) {
                am.setInternalId(am.kind);
            }
        }
    }

    /**
     * removes all field alias entries about the given field
     *
     * @param field the field whose entries are removed
     */
    public void removeField(Field field) {
        FieldKey key = keyFor(field);
        // WARNING: we must process all maps here
        for (AliasMap am : (Iterable<AliasMap>) this) {
            am.remove(key);
        }
    }

    /**
     * selects the localized aliasMap. Find an alias
     *
     * @return the locale alias.
     */
    public AliasMap selectLocaleAlias() {
        // With locale aliases disabled, the NONE map is always returned.
        if (!Util.isLocaleAliasEnabled()) {
            return getByKind(AliasMap.NONE);
        }
        String currLocale = ExtResourceBundle.getLocaleName();
        // A stored map matching the user's locale name, or else the preferred map, is used
        // directly unless it is the LOCALE pseudo map. The LOCALE map means the best match must be
        // found from the default locale.
        AliasMap retval = findByNameOrDefault(currLocale);
        if (retval != null) {
            if (retval.kind != AliasMap.LOCALE) {
                return retval;
            }
            //see if you can find one
            AliasMap default2 = null;
            String country = Locale.getDefault().getCountry();
            String lang = Locale.getDefault().getLanguage().toUpperCase();
            for (AliasMap am : (Iterable<AliasMap>) this) {
                // Only user-defined maps with names shorter than 6 characters can be locale codes.
                // For the default locale de_DE, "DE" matches by language, a 3-character name
                // ending in "DE" matches by country, and a 5-character name starting with "DE" and
                // ending in "DE" is returned at once.
                if (am.kind >= 1 && am.getName().length() < 6) {
                    String amname = am.getName().toUpperCase();
                    switch (amname.length()) {
                        case 2:
                            // language only match, preferred over a country only match
                            if (amname.equals(lang) && (default2 == null || default2.getName().length() == 3)) {
                                default2 = am;
                            }
                            break;
                        case 3:
                            // country only match, remembered unless a better one was found
                            if (Character.isLetterOrDigit(am.getName().charAt(0)) && amname.endsWith(country)) {
                                if (default2 == null) {
                                    default2 = am;
                                }
                            }
                            break;
                        case 5:
                            // language and country match
                            if (!Character.isLetterOrDigit(am.getName().charAt(2)) && amname.endsWith(country) && amname.startsWith(lang)) {
                                //perfect match
                                return am;
                            }
                            break;
                    }
                }
            }
            // If nothing matched, the global map is the fallback.
            if (default2 != null) {
                return default2;
            }
        }
        return getGlobalAlias();
    }

    /**
     * returns the preferred alias (may be the locale alias)
     *
     * @return the preferred
     */
    public AliasMap getPreferredAlias() {
        for (AliasMap alias : (Iterable<AliasMap>) this) {
            if (alias.isPreferred) {
                return alias;
            }
        }
        // Falls back to the global map when no map carries the preferred flag.
        return getGlobalAlias();
    }

    /**
     * The name of the aliases a client takes when its user prefers none of his own: those of the
     * preferred (client-wide) alias map.
     */
    public String getClientAliasesName() {
        AliasMap preferred = getPreferredAlias();
        return preferred != null ? preferred.getName() : resourceBundle.getString("UnknownAliasName");
    }

    /**
     * looks for an alias by its name.
     *
     * @param name the name of the alias to seek
     * @return the returned AliasMap or null
     */
    public AliasMap findByName(String name) {
        for (AliasMap alias : (Iterable<AliasMap>) this) {
            // The comparison is exact and case sensitive. A null name throws here, unlike
            // findByNameOrDefault.
            if (name.equals(alias.getName())) {
                return alias;
            }
        }
        return null;
    }

    /**
     * looks for an alias by its name.
     *
     * @param name the name of the alias to seek
     * @return the returned AliasMap or preferred alias or global alias
     */
    public AliasMap findByNameOrDefault(String name) {
        // The precedence is: an exact name match, then the preferred map, then the global map. A
        // null name returns the first preferred map found.
        AliasMap retval = getGlobalAlias();
        for (AliasMap alias : (Iterable<AliasMap>) this) {
            if (name != null && name.equals(alias.getName())) {
                return alias;
            }
            if (alias.isPreferred()) {
                if (name == null) {
                    return alias;
                }
                retval = alias;
            }
        }
        return retval;
    }

    public void refresh() {
        sandbox.refreshAliases();
    }

    public void load(Database db, SessionData session) throws ExtException {
        setInternalIds(db, session);
    }

    public void bindSandbox(Sandbox sandbox) {
        this.sandbox = sandbox;
        if (!isEmpty()) {
            // rename user-defined aliases whose name is already taken by another item,
            // walking backwards so the most recently added one is renamed
            ExtIterator it = itemIterator();
            // Walks backwards so that, of two user-defined maps with the same name, the later one
            // is renamed. A preferred map keeps its name.
            for (it.toLast(); it.hasPrevious(); ) {
                AliasMap am = (AliasMap) it.previous();
                if (!am.isPreferred() && am.kind >= 1 && (AliasMap) findByName(am.getName(), am) != null) {
                    am.setName(NamedItemCollection.Utilities.makeUniqueName(this, am.getName()));
                }
                // Drops entries for fields the bound sandbox no longer knows.
                am.dropUnknownFields(sandbox);
            }
        }
        // check for each builtin alias
        for (int i = AliasMap.NONE; i <= AliasMap.GLOBAL; i++) {
            if (findByKind(i) == null) {
                add(new AliasMap(i));
            }
        }

        AliasMap tmap = selectLocaleAlias();
        if (tmap != null) {
            sandbox.setCurrentAliasMap(tmap);
        } else {
            tmap = getGlobalAlias();
            // Fills an empty global map from the current custom field names and makes it
            // preferred.
            if (tmap.isEmpty()) {
                tmap.captureAliases(sandbox);
                tmap.isPreferred = true;
            }
        }
        // sort with the preferred flag cleared, then set it again
        AliasMap pmap = getPreferredAlias();
        // toString output depends on the preferred flag, so the flag is cleared while sorting and
        // set again afterwards. The earlier preferred map is restored.
        pmap.isPreferred = false;
        sortItems();
        pmap.isPreferred = true;
        // The cache is cleared because the list content or order may have changed.
        cachedAlias = null;
    }

    /**
     * @param kind the kind to seek
     * @return the AliasMap of that kind, else the list's default item
     */
    public AliasMap getByKind(int kind) {
        for (AliasMap alias : (Iterable<AliasMap>) this) {
            if (alias.kind == kind) {
                return alias;
            }
        }
        // When no map has the kind, the preferred (else global) map is returned instead of null.
        return getPreferredAlias();
    }

    public AliasMap getGlobalAlias() {
        return getByKind(AliasMap.GLOBAL);
    }

    /**
     * sets the preferred AliasMap
     *
     * @param preferred the new preferred AliasMap
     */
    public void setPreferredAlias(AliasMap preferred) {
        // capture the currently selected alias before setting the new value
        AliasMap oldValue = selectLocaleAlias();

        // now, set the preferred bit.
        AliasMap old = getPreferredAlias();
        if (old != null) {
            // At most one map keeps the preferred flag after this.
            old.isPreferred = false;
        }
        preferred.isPreferred = true;

        // refresh the sandbox if the selected alias changed
        if (selectLocaleAlias() != oldValue) {
            sandbox.refreshAliases();
        }
    }

    /**
     * creates an AliasMap item that can be populated via the storeItem() method.
     *
     * @param sandbox the sandbox to which the aliasMap will belong
     * @param context args
     * @return the created AliasMap
     * @see EditableNamedItemList#storeItem
     */
    @Override
    public MutableNamedItem createItem(Sandbox sandbox, Object context) {
        return new AliasMap(makeUniqueName(resourceBundle.getString("AliasDefaultName")));
    }

    /**
     * @return the next available Kind for use by a newly created Alias
     */
    public int nextFreeKind() {
        // Starting at 2 keeps user kinds clear of the built-in kinds and of CUSTOM. With only
        // NONE, LOCALE and GLOBAL present (-2, -1, 0) the result is 3. With a map of kind 5
        // present it is 6. Kinds are never reused below the current maximum.
        int retval = 2;
        for (AliasMap alias : (Iterable<AliasMap>) this) {
            retval = Math.max(alias.kind, retval);
        }
        return retval + 1;
    }

    /**
     * true if the name argument matches any existing item name except
     * the exception map.
     *
     * @param name the name to check
     * @param exception the map to skip
     * @return true if another item has that name
     */
    public boolean isDuplicateName(String name, AliasMap exception) {
        ExtIterator it = extIterator();
        for (it.toFirst(); it.hasNext(); it.next()) {
            NamedItem item = (NamedItem) it.current();
            if (item != exception && Util.namesEqual(name, item.getName().trim())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean storeItem(Sandbox sandbox, MutableNamedItem item, boolean forCopy) {
        if (item instanceof AliasMap && !forCopy) {
            // The check is by reference. Only an item not yet in the list counts as new.
            boolean isNew = true;
            for (AliasMap am : (Iterable<AliasMap>) this) {
                if (am == item) {
                    isNew = false;
                    break;
                }
            }
            AliasMap theMap = (AliasMap) item;
            if (isNew) {
                theMap.isPreferred = false;
                // A new map starts as CUSTOM and not preferred. Its real kind is assigned only
                // after the dialog is confirmed.
                theMap.kind = AliasMap.CUSTOM;
            }
            ExtJCheckBox defMap = new ExtJCheckBox(resourceBundle, "PreferredAliasCheckbox");
            defMap.setSelected(((AliasMap) item).isPreferred);

            // Only user-defined maps get an editable name in the dialog.
            boolean isUserDef = theMap.kind >= AliasMap.CUSTOM;
            String key = isUserDef ? "Alias_Label_ForUserDef" : "Alias_Label_ForBuiltIn";

            SingleInputDialog dialog = new SingleInputDialog(Util.getMainFrame(),
                    resourceBundle, "Alias_Map_Properties_Dlg", key, item.getName(), defMap, isUserDef);
            dialog.setHelpPage("dlgAliasMapProperties");
            dialog.show();
            // A null value means the dialog was cancelled, so nothing is stored and false is
            // returned.
            if (dialog.getValue() != null) {
                final String trimedName = dialog.getValue().trim();
                String finalName;
                if (isDuplicateName(trimedName, theMap)) {
                    // give the copy a name that differs from the base name
                    String copyBaseName = Util.removeSuffix(trimedName, " " + resourceBundle.getString("CopyName"));
                    String copyName = copyBaseName + " " + resourceBundle.getString("CopyName");
                    finalName = makeUniqueName(copyName);
                    MessageDialog.showMessage(resourceBundle, "DupeRenamedMsg", new Object[]{trimedName, finalName});
                } else {
                    finalName = trimedName;
                }
                theMap.setName(finalName);

                if (theMap.kind == AliasMap.CUSTOM) {
                    theMap.kind = nextFreeKind();
                }

                if (defMap.isSelected()) {
                    if (!theMap.isPreferred) {
                        setPreferredAlias(theMap);
                    }
                } else if (theMap.isPreferred) { // make it any alias
                    // Unchecking the preferred box moves the flag to the global map, or to NONE
                    // when this map is the global one.
                    if (theMap.kind != AliasMap.GLOBAL) {
                        setPreferredAlias(getGlobalAlias());
                    } else {
                        setPreferredAlias(getByKind(AliasMap.NONE));
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public int saveItem(Sandbox sandbox, MutableNamedItem item) {
        if (item instanceof AliasMap) {
            AliasMap theMap = (AliasMap) item;
            // Built-in kinds cannot be deleted.
            if (theMap.kind < AliasMap.CUSTOM) {
                MessageDialog.showMessage(resourceBundle, "CannotDeleteMsg", new Object[]{theMap});
            } else {
                // Confirmation is asked only when the map has entries or a pick list has values of its kind. Any
                // choice other than 0 cancels and returns -1.
                if (!theMap.isEmpty() || sandbox.getPickLists().isListUsed(theMap.kind)) {
                    int choice = MessageDialog.showConfirm(
                            resourceBundle, "DeleteConfirmMsg", new Object[]{theMap, new Integer(theMap.size())});
                    if (choice != 0) {
                        return -1;
                    }
                }
                remove(theMap);
                // A removed preferred map passes the flag to the global map.
                if (theMap.isPreferred) {
                    setPreferredAlias(getGlobalAlias());
                }
                // The pick lists drop their values for the removed kind as well.
                sandbox.getPickLists().deactivateLists(theMap.kind);
                return 0;
            }
        }
        return -1;
    }

    @Override
    public int addItem(NamedItem newItem, Boolean editMode, CFGLoadInfo context) {
        // conflict action for alias maps: 3 skips, 8 merges and 1 replaces an existing map
        int action = context.importOptions.getOption(92);
        NamedItem dupe = getByName(newItem.getName());
        if (dupe != null) {
            if (!editMode && action == 3) {
                return -1;
            }
            // A name clash with a restored item is only accepted when option 1001 is 2. The new
            // item then gets a fresh internal id and a unique name, and is inserted next to the
            // old one.
            boolean restored = context != null && context.sandbox.isRestored(dupe);
            if (!editMode && restored) {
                if (context.importOptions.getOption(1001) != 2) {
                    return -1;
                }
                if (newItem instanceof MutableInternalIdProvider) {
                    MutableInternalIdProvider provider = (MutableInternalIdProvider) newItem;
                    provider.setInternalId(Client.newInternalId());
                }
                if (newItem instanceof MutableNamedItem) {
                    MutableNamedItem item = (MutableNamedItem) newItem;
                    item.setName(NamedItemCollection.Utilities.makeUniqueName(this, newItem.getName()));
                } else {
                    return -1;
                }
            } else if (editMode || action == 8) {
                if (newItem instanceof AliasMap && dupe instanceof AliasMap) {
                    AliasMap sourceMap = (AliasMap) newItem;
                    AliasMap targetMap = (AliasMap) dupe;
                    // walk the mappings and add them to the existing map for merge.
                    //
                    for (Object e : sourceMap.entrySet()) {
                        Map.Entry entry = (Map.Entry) e;
                        FieldKey mapKey = (FieldKey) entry.getKey();
                        if (mapKey != null) {
                            boolean isOK = false;

                            for (Object me : context.mappings.values()) {
                                FieldKey origKey = (FieldKey) me;
                                if (mapKey.equals(origKey)) {
                                    isOK = true;
                                    break;
                                }
                            }
                            if (isOK) {
                                String alias = sourceMap.textOf(entry);
                                if (alias != null) {
                                    String newAlias = uniqueAliasName(targetMap, mapKey, alias);
                                    targetMap.setText(mapKey, newAlias);
                                }
                                ConvertableStyledDocument doc = sourceMap.getDocument(entry);
                                if (doc != null) {
                                    targetMap.setDocument(mapKey, doc);
                                }
                            }
                        }
                    }
                }
                return -1;
            } else if (action == 1) {
                // keep the internal id if replacing
                //
                if (dupe instanceof InternalIdProvider && newItem instanceof MutableInternalIdProvider) {
                    MutableInternalIdProvider ip = (MutableInternalIdProvider) newItem;
                    InternalIdProvider dipi = (InternalIdProvider) dupe;
                    ip.setInternalId(dipi.getInternalId());
                }
                if (restored && dupe instanceof SerializableReferenceProvider) {
                    context.sandbox.releaseReference((SerializableReferenceProvider) dupe);
                }
                removeItem(dupe);
            }
        } else {
            // assign an internalId
            if (newItem instanceof MutableInternalIdProvider) {
                MutableInternalIdProvider provider = (MutableInternalIdProvider) newItem;
                provider.setInternalId(Client.newInternalId());
            }
        }
        if (newItem instanceof LocalizableNamedItem) {
            NamedItemCollection.Utilities.registerLocalizableString(this, (LocalizableNamedItem) newItem);
        }
        return insertSorted(newItem);
    }

    /**
     * Returns the alias unchanged unless another field of the same provider already uses it,
     * compared case-insensitively. Otherwise it returns the base name plus the CopyName text and the
     * lowest number from 1 up that no other field of that provider uses.
     */
    public static String uniqueAliasName(AliasMap map, FieldKey newKey, String alias) {

        // first check for exact duplicate in map
        boolean isOriginal = true;
        for ( Object e : map.entrySet()) {
            String nextName = map.textOf( (Map.Entry) e );
            if ( nextName != null && nextName.equalsIgnoreCase(alias)) {
                FieldKey nextKey = (FieldKey)((Map.Entry)e).getKey();
                if ( FieldKey.getProviderId(nextKey) == FieldKey.getProviderId(newKey) &&
                        FieldKey.getFieldId(nextKey) != FieldKey.getFieldId(newKey)) {
                    isOriginal = false;
                    break;
                }
            }
        }
        if ( isOriginal ) {
            return alias;
        }

        // the alias is taken by another field of the same provider, so
        // " Copy 1" is added to the base name; the scan below raises the
        // number while another field of that provider uses the result.

        String base = NamedItemCollection.Utilities.toBaseName(alias);
        // The number starts at 1. Each time the result is found taken, the number rises and the scan restarts.
        int copy = 1;
        String result = base + " " + resourceBundle.getString("CopyName") + " " + copy;
        for ( Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
            Object e = it.next();
            String nextName = map.textOf( (Map.Entry) e );
            if ( nextName != null && nextName.equalsIgnoreCase(result)) {
                FieldKey nextKey = (FieldKey)((Map.Entry)e).getKey();
                if ( FieldKey.getProviderId(nextKey) == FieldKey.getProviderId(newKey) &&
                        FieldKey.getFieldId(nextKey) != FieldKey.getFieldId(newKey)) {
                    copy++;
                    result = base + " " + resourceBundle.getString("CopyName") + " " + copy;
                    it = map.entrySet().iterator();
                }
            }
        }
        return result;
    }

    public static class AliasEntry implements Externalizable {
        public static final long serialVersionUID = 8317846633974354994L;

        public AliasEntry(){}
        public AliasEntry(String text, ConvertableStyledDocument document) {
            this.text = text;
            this.document = document;
        }
        public String text;
        public ConvertableStyledDocument document;

        @Override
        public void writeExternal(ObjectOutput oo) throws IOException {
            // V1 implementation
            int archiveVersion = 1;
            oo.writeInt(archiveVersion);
            oo.writeObject(text);
            oo.writeObject(document);
        }

        @Override
        public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
            // the archive version is read but not checked
            oi.readInt();
            text = (String) oi.readObject();
            // Besides a document, the second object may be plain text. Non-empty text is turned
            // into a left-aligned document, and empty text or null leaves the document null.
            Object docOrText = oi.readObject();
            if ( docOrText instanceof ConvertableStyledDocument) {
                document = (ConvertableStyledDocument)docOrText;
            } else if ( docOrText != null && !docOrText.toString().isEmpty()) {
                document = new ConvertableStyledDocument();
                SimpleAttributeSet attr = new SimpleAttributeSet();
                StyleConstants.setAlignment(attr, StyleConstants.ALIGN_LEFT);
                try {
                    document.insertString(0, docOrText.toString(), attr);
                } catch ( BadLocationException ble) {
                    // no need to report this
                }
            }
        }
    }

    /**
     * This class remembers alias values keyed on fields.
     * key->value map
     */
    public static class AliasMap extends HashMap implements EditableNamedItem.PossiblyBuiltIn, ConfigItems.NeedsFieldRemap, SolutionItem, MutableInternalIdProvider {
        public static final long serialVersionUID = 8317846633974354994L;

        // kinds of the built-in alias maps and of a newly created user-defined one
        static final int NONE = -2;
        static final int LOCALE = -1;
        static final int GLOBAL = 0;
        static final int CUSTOM = 1;

        /**
         * the plain name, used when no localized name is set
         */
        public String name;
        /**
         * Indicates which map of aliases this is: NONE, LOCALE, GLOBAL, CUSTOM for a new
         * user-defined map, or a higher number for a stored user-defined map.
         * For any of the builtin kinds, we always use the name of the kind.
         */
        public int kind;
        /**
         * Indicates if this AliasMap should be the one to be populated into the sandbox. A new AliasMap is not
         * created as preferred by default.
         */
        public boolean isPreferred;

        public long internalId = -1;

        public LocalizableString localizedName;

        public AliasMap(int kind) {
            this.kind = kind;
        }

        public AliasMap(String name) {
            this(CUSTOM);
            setName(name);
        }

        public AliasMap(AliasMap other) {
            super(other);
            kind = other.kind;
            name = other.name;
            isPreferred = other.isPreferred;
            if (other.localizedName != null) {
                localizedName = (LocalizableString) other.localizedName.clone();
            }
        }

        /**
         * This makes a reference copy. It carries kind, localized name and internal id for
         * resolve, but no entries and no plain name.
         */
        public AliasMap(AliasMap other, boolean useInternalId) {
            this(other.kind);
            localizedName = other.localizedName;
            internalId = other.internalId;
        }

        @Override
        public boolean isBuiltIn() {
            // GLOBAL and user-defined kinds count as built-in here. NONE and LOCALE do not.
            return kind >= CUSTOM || kind == GLOBAL;
        }

        /**
         * @return true if this AliasMap should be the one to be populated into the sandbox
         */
        public boolean isPreferred() {
            return isPreferred;
        }

        /**
         * @return false for the NONE map, which stands for "no aliases"; every other map supplies aliases
         */
        public boolean isActive() {
            return kind != NONE;
        }

        @Override
        public Object clone() {
            return new AliasMap(this);
        }

        @Override
        public void remap(Sandbox sandbox, Map map) {
            // First phase: entries whose key appears in the map argument are moved to the mapped
            // key. They are collected in transfer so the entry set is not changed while iterating,
            // apart from iterator removal.
            Map transfer = new HashMap();
            if (map != null && !map.isEmpty()) {
                for (Iterator iter = entrySet().iterator(); iter.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    FieldKey mapped = (FieldKey) map.get(entry.getKey());
                    if (mapped != null) {
                        iter.remove();
                        transfer.put(mapped, entry.getValue());
                    }
                }
                putAll(transfer);
            }
            transfer.clear();

            for (Iterator iter = entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iter.next();
                boolean error = false;
                FieldKey key = (FieldKey) entry.getKey();
                int pid = FieldKey.getProviderId(key);
                // A negative provider id may be remapped through the view definition id table. The
                // key object is changed in place and the entry re-put, because its hash changes.
                if ( pid < 0 ) {
                    ViewDefNamedItemList vdnames =(ViewDefNamedItemList)sandbox.getViewDefs();
                    if (!vdnames.idRemap.isEmpty())
                    {
                       Long prid = Util.toLong((long) FieldKey.getProviderId(key));
                       Long nprid = (Long)vdnames.idRemap.get(prid);
                       if (nprid != null)
                       {
                            pid = nprid.intValue();
                            FieldKey.setProviderId(key, pid);
                            error = true;
                            iter.remove();
                       }
                    }
                }

                FieldListProvider fieldProvider = sandbox.getFieldListProvider(pid);
                if (fieldProvider != null && fieldProvider.getField(FieldKey.getFieldId(key)) != null) {
                    Object value = entry.getValue();
                    String oldValue = textOf(entry);
                    if (oldValue != null) {
                        Field oldField = fieldProvider.findField(oldValue, null);
                        // If the alias text equals the real name of a different field that has no
                        // alias of its own, the alias is renamed to a unique field name so it does
                        // not hide that field.
                        if (oldField != null && oldField.getFieldId() != FieldKey.getFieldId(key) && getText(oldField) == null) {
                            String nextName = fieldProvider.uniqueFieldName(sandbox, oldValue);
                            if (value instanceof String || value == null) {
                                value = new AliasEntry(nextName, null);
                            } else if (value instanceof AliasEntry) {
                                ((AliasEntry) value).text = nextName;
                            }
                            if (!error) {
                                iter.remove();
                                error = true;
                            }
                        }
                    }
                    if (error) {
                        transfer.put(key, value);
                    }
                } else if (!error) {
                    iter.remove();
                }
            }
            putAll(transfer);  // combine remapped entries from the map argument and modified existing entries in one put
        }

        /*
         * offer up the text of the alias map - handle all values in alias map (string or AliasEntry)
         */
        public String textOf( Map.Entry entry) {
            Object value = entry.getValue();
            if ( value instanceof String) {
                return (String)value;
            }
            if ( value instanceof AliasEntry) {
                return ((AliasEntry)value).text;
            }
            // Values other than a String or AliasEntry fall back to toString.
            return value.toString();
        }

        /*
         * update text of an entry in the alias map. A String or missing value
         * is replaced by an AliasEntry.
         */
        public void setText( FieldKey key, String text) {
            Object value = get(key);

            if ( value instanceof String || value == null) {
                // A plain String value is replaced by an AliasEntry, and any document on it starts
                // as null.
                put( key, new AliasEntry( text, null ) );
            } else if ( value instanceof AliasEntry) {
                ((AliasEntry)value).text = text;
            }
        }

        /*
         * clear any text in an entry, but keep the document if there is one.
         */
        public void clearText( FieldKey key) {
            Object value = get(key);

            // Text and document are cleared independently. The entry is removed only when neither
            // part is left.
            if ( value instanceof String) {
                remove( key);
            } else if ( value instanceof AliasEntry) {
                AliasEntry entry = (AliasEntry)value;
                if ( entry.document == null) {
                    remove( key );
                } else {
                    entry.text = null;
                }
            }
        }

        @Override
        public void setParentItem(EditableNamedItem item) {
            // Replaces all content and identity fields with those of the given item. The internal
            // id is kept.
            clear();
            AliasMap other = (AliasMap) item;
            kind = other.kind;
            name = other.name;
            localizedName = other.localizedName;
            isPreferred = other.isPreferred;
            putAll(other);
        }

        /**
         * Compares two AliasMaps for equality. Two AliasMaps are equal if they have the same kind
         * and, for user-defined ones, equal names.
         *
         * @param other the item with which to be compared to
         * @return true if they are equal
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object other) {
            if (other instanceof AliasMap) {
                AliasMap that = (AliasMap) other;
                if (kind == that.kind) {
                    // All maps of one built-in kind are equal, whatever their entries or names.
                    if (kind < AliasMap.CUSTOM) // built ins are all equal
                    {
                        return true;
                    }
                    return getName().equals(that.getName());
                }
            }
            return false;
        }

        /**
         * convenience method for getName for builtins or retrieve the CUSTOM name
         *
         * @return the name of the item that kind represents
         */
        @Override
        public String getName() {
            switch (kind) {
                case AliasMap.NONE:
                    // Built-in kinds always show their localized resource name, and any stored
                    // name is ignored.
                    return AliasMapList.resourceBundle.getString("NoneAliasName");
                case AliasMap.GLOBAL:
                    return AliasMapList.resourceBundle.getString("GlobalAliasName");
                case AliasMap.LOCALE:
                    return AliasMapList.resourceBundle.getString("ByLocaleAliasName");
                default:
                    if (localizedName != null) {
                        return localizedName.getLocalized();
                    } else if (name != null) {
                        return name;
                    } else {
                        return AliasMapList.resourceBundle.getString("UnknownAliasName");
                    }
            }
        }

        /**
         * toString() for this class will return the name of the item, with the preferred item marked by a leading '*'.
         *
         * @return getName()
         */
        @Override
        public String toString() {
            if (isPreferred) {
                return MessageFormat.format("*{0}", getName().trim());
            } else {
                return getName();
            }
        }

        @Override
        public void setName(String name) {
            // The name is always stored in localizedName. The plain name field is read only when
            // localizedName is still null.
            if (localizedName == null) {
                localizedName = new LocalizableString("");
                localizedName.setValue(name);
            } else {
                localizedName.setValue(name);
            }
        }

        /**
         * get the effective mapping for a field
         */
        public String getText(Field field) {
            Object retval = get( keyFor(field) );

            if ( retval instanceof  String)
                return (String)retval;
            if ( retval instanceof AliasEntry)
                return ((AliasEntry)retval).text;
            return null;
        }

        /**
         * Finds another field of the same provider whose alias text in this map is the given text.
         *
         * @return that field's id, or -1 when no other field of the provider uses the text
         */
        public int findFieldTypeForText(Field field, String text) {
            if (text == null) {
                return -1;
            }
            for (Iterator it = entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                if (!(entry.getKey() instanceof FieldKey)) {
                    continue;
                }
                FieldKey key = (FieldKey) entry.getKey();
                if (key.providerId == field.getProviderId() && key.fieldId != field.getFieldId()
                        && text.equals(textOf(entry))) {
                    return key.fieldId;
                }
            }
            return -1;
        }

        /**
         * Creates or updates an entry in the AliasMap to contain the new value.
         * An empty value clears the text.
         *
         * @param field
         * @param value
         */
        public void setText(Field field, String value) {
            // An empty value removes the text but keeps any document.
            if (value.length() == 0) {
                clearText( new FieldKey(field));
            } else {
                setText( new FieldKey(field), value);
            }
        }

        /**
         * get the effective mapping for a field
         */
        public ConvertableStyledDocument getDocument( Field field) {
            Object retval = get( keyFor(field) );

            if ( retval instanceof  AliasEntry)
                return ((AliasEntry)retval).document;
            return null;
        }

        /**
         * Creates or updates an entry in the AliasMap to contain the new value.
         *
         * @param field
         * @param value
         */
        public void setDocument(Field field, ConvertableStyledDocument value) {
            // An empty document removes the document but keeps any text.
            if ( value.getLength() == 0) {
                clearDocument( field);
            } else {
                putDocument( field, value);
            }
        }

        public void putDocument(Field field, ConvertableStyledDocument value) {
           setDocument( new FieldKey(field), value);
        }

        public void setDocument( FieldKey key, ConvertableStyledDocument value) {
            Object preexisting = get(key);

            if ( preexisting instanceof String || preexisting == null) {
                // A preexisting plain String becomes the text of the new entry.
                put( key, new AliasEntry( (String)preexisting, value));
            } else if ( preexisting instanceof AliasEntry) {
                ((AliasEntry)preexisting).document = value;
            }
        }

        public ConvertableStyledDocument getDocument( Map.Entry entry) {
            Object value = entry.getValue();

            if ( value instanceof AliasEntry ) {
               return ((AliasEntry)value).document;
            }
            return null;
        }

        public void clearDocument( Field field) {
            FieldKey key = new FieldKey( field);
            Object preexisting = get(key);

            if ( preexisting instanceof AliasEntry) {
                AliasEntry aliasEntry = (AliasEntry)preexisting;
                // The entry is removed only when it has no text left.
                if (aliasEntry.text == null) {
                    remove( key);
                } else {
                    aliasEntry.document = null;
                }
            }
        }

        /**
         * @param field the field whose provider is searched
         * @param text the alias text to seek
         * @return the id of another field of that provider with this alias, or -1
         */
        public int findFieldIdForText(Field field, String text) {
           return findMatchingFieldId(text, field.getProviderId(), field.getFieldId());
        }

        public int findMatchingFieldId(String aliasText, int fdpId, int fieldId) {
            for (Iterator mapIter = entrySet().iterator(); mapIter.hasNext(); ) {
                Map.Entry mapEntry = (Map.Entry) mapIter.next();
                FieldKey key = (FieldKey) mapEntry.getKey();
                // Only other fields of the same provider count. The field's own entry never
                // matches.
                if (( FieldKey.getProviderId(key)) == fdpId && FieldKey.getFieldId(key) != fieldId) {
                    String value = textOf(mapEntry);
                    if (value != null && Util.namesEqual(aliasText, value)) {
                        return FieldKey.getFieldId(key);
                    }
                }
            }
            return -1;
        }

        /**
         * gather all the current field names from the sandbox
         *
         * @param sandbox the sandbox whose fields are read
         */
        public void captureAliases(Sandbox sandbox) {
            if (sandbox != null) {
                // Existing entries are discarded first. Only fields with a non-empty custom name
                // get an entry.
                clear();
                ExtIterator fpit = sandbox.fieldListProviderIterator();
                for (fpit.toFirst(); fpit.hasNext(); ) {
                    FieldListProvider fb = (FieldListProvider) fpit.next();
                    ExtIterator fit = fb.fieldIterator();
                    for (fit.toFirst(); fit.hasNext(); ) {
                        Field nextField = (Field) fit.next();
                        String value = nextField.getCustomName();
                        if ( value != null && value.length() > 0) {
                            setText( new FieldKey(nextField), value );
                        }
                    }
                }
            } else {
                Verify.check(sandbox != null, "Calling AliasMap.captureAlias with bad field list provider list.");
            }
        }

        public void dropUnknownFields( Sandbox sandbox) {
            for ( Iterator iter = keySet().iterator(); iter.hasNext();) {
                FieldKey nextKey = (FieldKey)iter.next();
                FieldListProvider fb = sandbox.getFieldListProvider( FieldKey.getProviderId(nextKey));
                // Keys whose provider is missing are kept. Only fields missing from a known
                // provider are removed.
                if ( fb != null && fb.getField(FieldKey.getFieldId(nextKey)) == null ) {
                    iter.remove();
                }
            }
        }

        @Override
        public SerializableReferenceProvider getSerializableReference() {
            return new AliasMap(this, true);
        }

        @Override
        public SerializableReferenceProvider resolve(Sandbox sandbox) {
            UnresolvableMode unresolvableMode = sandbox.getUnresolvableMode();
            ResolveMode resolveMode = sandbox.getResolveMode();
            AliasMap result = null;

            // resolve by name for BY_NAME, otherwise by internal id
            //
            if (resolveMode == ResolveMode.BY_NAME) {
                for (Iterator iter = sandbox.getAliasMaps().iterator(); iter.hasNext(); ) {
                    Object next = iter.next();
                    if (next instanceof AliasMap && ((AliasMap) next).getName().equals(getName())) {
                        return (AliasMap) next;
                    }
                }
            } else if (resolveMode == ResolveMode.BY_ID) {
                for (Iterator iter = sandbox.getAliasMaps().iterator(); iter.hasNext(); ) {
                    Object next = iter.next();
                    if (next instanceof AliasMap && ((AliasMap) next).getInternalId() == getInternalId()) {
                        return (AliasMap) next;
                    }
                }
            } else
            {
                for (Iterator iter = sandbox.getAliasMaps().iterator(); iter.hasNext(); ) {
                    Object next = iter.next();
                    if (next instanceof AliasMap && ((AliasMap) next).getInternalId() == getInternalId()) {
                        return (AliasMap) next;
                    }
                }
            }

            // An unresolved reference becomes null for DROP, stays as itself for KEEP, and becomes
            // null for any other mode.
            if (unresolvableMode == UnresolvableMode.DROP) {
                result = null;
            } else if (unresolvableMode == UnresolvableMode.KEEP) {
                result = this;
            }

            return result;
        }

        @Override
        public long getInternalId() {
            return internalId;
        }

        @Override
        public void setInternalId(long id) {
            internalId = id;
        }

        @Override
        public LocalizableString getLocalizableString() {
            if (localizedName == null) {
                localizedName = new LocalizableString(name);
            }
            return localizedName;
        }

        @Override
        public void getLocalizableItems(Object configurationActionType, long id, String prefix, List<LocalizableItem> list) {
            // only user-defined aliases have localizable names
            if (kind > 0) {
                list.add(new LocalizableItem(this, id, prefix + ".Name", getLocalizableString()));
            }
        }

        @Override
        public boolean referencesItem(Object obj) {
            // aliases don't reference project items
            return false;
        }
    }

    /*
     * a shared key reused for lookups, so that no key is allocated per lookup
     */
    public static final FieldKey sharedKey = new FieldKey();

    /**
     * Returns the shared key refilled from the field, not a new object.
     */
    public static FieldKey keyFor( Field field) {
         return sharedKey.fromField( field);
    }

    public static class FieldKey implements Externalizable {
        private static final long serialVersionUID = -7687938340641338178L;

        private int providerId;
        private int fieldId;

        public FieldKey()
        {
        }

        public FieldKey(Field field)
        {
            fromField(field);
        }

        public FieldKey(int pid, int fid) {
            providerId= pid;
            fieldId = fid;
        }

        public FieldKey fromField(Field field)
        {
            providerId = field.getProviderId();
            fieldId = field.getFieldId();
            return this;
        }

        /**
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals( Object  o) {
            if ( o instanceof FieldKey) {
                return (((FieldKey)o).providerId == providerId &&
                    ((FieldKey)o).fieldId == fieldId);
            }
            return false;
        }

        @Override
        public String toString() {
            return "FDPID=" + Integer.toString(providerId) + "/ID=" + Integer.toString(fieldId);
        }

        /**
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            // Packs both ids into one int: the field id is shifted left by 6 and the provider id
            // is ORed into the low bits. For example, fieldId 3 and providerId 5 give (3 << 6) | 5
            // = 197. Ids above 100000000 are first reduced by 100000000 and marked with bit 0x20,
            // so they do not collide with small regular ids. Equal keys always hash equally,
            // because only these two ids take part.
            if ( fieldId > 100000000) {   // keeps custom property ids apart from regular ones
                return ((( fieldId - 100000000) << 6) | 0x20) | providerId;
            } else {
                return (( fieldId << 6) | providerId);
            }
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            providerId = in.readInt();
            fieldId = in.readInt();
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeInt(providerId);
            out.writeInt(fieldId);
        }

        public int getFieldId() {
            return fieldId;
        }

        public int getProviderId() {
            return providerId;
        }

        public static int getProviderId( FieldKey key) {
            return key.providerId;
        }
        public static int getFieldId( FieldKey key) {
            return key.fieldId;
        }
        public static int setProviderId( FieldKey key, int pid) {
            key.providerId = pid;
            return pid;
        }
    }

    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("fieldengine.AliasMapList");
    public static final long serialVersionUID = 5741260815525779487L;

    public Sandbox sandbox;
    public AliasMap cachedAlias;
}

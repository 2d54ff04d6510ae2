package com.selsaza.psnext.util;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.setup.CFGLoadInfo;

import java.util.Iterator;

/**
 * Provides the API for names and modifications to a collection of named items.
 *
 */
public interface NamedItemCollection {

    /**
     * Return an enumeration of the items in the collection.
     *
     * @return the iterator
     * @see java.util.Iterator
     */
    Iterator iterator();

    /**
     * Return an extended iterator that is more flexible for access and
     * modification to the collection's items.
     *
     * @return an extended iterator
     */
    ExtIterator extendedIterator();

    /**
     * Return the current number of items in the collection.
     * @return the count of items.
     */
    int size();

    /**
     * Inserts an item into the collection in the correct location, as defined
     * by the collection.
     *
     * @param newItem the item to add into the colleciotn.
     * @return the index at which the collection resides.
     */
    int insertSorted(NamedItem newItem);

    /**
     * Inserts an item read by an import (configuration items); lists that merge imported items
     * override it, the others insert it sorted.
     */
    default int insertSorted(NamedItem newItem, Boolean forOverwrite, CFGLoadInfo loadInfo) {
        return insertSorted(newItem);
    }

    /**
     * Remove an item from the collection
     *
     * @param item
     *      The item to remove
     * @return true if the item was found (and hence removed)
     */
    boolean removeItem(NamedItem item);

    /** The item with the given internal id, or null. */
    @SuppressWarnings("unchecked")
    default <T> T findItemById(long id) {
        for (Iterator it = iterator(); it.hasNext(); ) {
            Object item = it.next();
            if (item instanceof InternalIdProvider && ((InternalIdProvider) item).getInternalId() == id)
                return (T) item;
        }
        return null;
    }

    default <T> T getItem(long id) {
        return findItemById(id);
    }

    /**
     * Add the given item, resolving any potential conflicts.
     *
     * @param newItem the item to be added
     * @param overwrite
     *      If true, then an existing item of the same name is replaced; if false, a conflict
     *      with an item held by the load sandbox is resolved by renaming the new item, or the
     *      add fails. When an existing item is replaced, the added item takes over its
     *      internal id.
     * @param loadInfo load info.
     * @return the index at which the item was inserted, or -1 if it was not added.
     */
    int addItem(NamedItem newItem, Boolean overwrite, CFGLoadInfo loadInfo);

    /**
     * Scans the collection looking for an item with the given name (optionally with another item
     * excluded from the scan).
     *
     * @param name
     *      The name to match.
     * @param exclude
     *      If non-null, then this item will NOT be considered when scanning. Simply a small
     *      convenience for checking uniqueness of a name during renaming operations on an item
     *      in the collection.
     * @return the item if found, or null if not.
     */
    NamedItem findByName(String name, NamedItem exclude);

    /**
     * Get the item with the given name.
     *
     * @param name  the name to get.
     * @return the item.
     */
    NamedItem getByName(String name);

    /**
     * Make a unique name.
     *
     * @param name the name.
     * @return a unique name based on the given name.
     */
    String makeUniqueName(String name);

    /**
     * Common methods implementation. This allows the addItem/findByName from NamedItemList
     * to be used as a default implementation of this interface by NamedItemList.
     */
    class Utilities {

        /**
         * Adds an item to a named-item-collection, resolving any potential conflicts.
         * Common methods implementation. This allows the addItem/findByName from NamedItemList
         * to be used as a default implementation of this interface by NamedItemList.
         *
         * @param itemCollection
         * @param newItem
         *      @see NamedItemCollection.addItem
         */
        public static int addItemResolvingConflicts(NamedItemCollection itemCollection,
                NamedItem newItem, Boolean overwrite, CFGLoadInfo loadInfo) {


            // Name lookup goes through getByName, so a match follows whatever name comparison
            // findByName uses.
            NamedItem existing = (NamedItem) itemCollection.getByName(newItem.getName());
            if (existing != null) {
                boolean checkSandbox = loadInfo != null;
                // inQueue is only true when a load info is given and its sandbox already holds the
                // existing item.
                boolean inQueue = checkSandbox && loadInfo.sandbox.contains(existing);

                // Without overwrite, a clash with an item in the load sandbox is only resolved
                // when import option 1001 is 2: the new item gets a fresh id and a unique name.
                // Any other value, or an item that can't be renamed, rejects the add with -1.
                if (!overwrite && checkSandbox && inQueue) {
                    int cRV = loadInfo.importOptions.getOption(1001);
                    if (cRV == 2) {
                        if (newItem instanceof MutableInternalIdProvider) {
                            ((MutableInternalIdProvider) newItem).setInternalId(Client.newInternalId());
                        }
                        if (newItem instanceof MutableNamedItem) {
                            ((MutableNamedItem) newItem).setName(makeUniqueName(itemCollection, newItem.getName()));
                        } else {
                            return -1;
                        }
                    } else {
                        return -1;
                    }
                } else {
                    //
                    // When updating or overwriting, the new item keeps the
                    // existing item's internal id
                    if (existing instanceof InternalIdProvider && newItem instanceof MutableInternalIdProvider) {
                        ((MutableInternalIdProvider) newItem).setInternalId(((InternalIdProvider) existing).getInternalId());
                    }
                    // The existing item's sandbox reference is dropped before the item leaves the
                    // collection, so the sandbox does not keep a replaced item.
                    if (checkSandbox && inQueue && existing instanceof SerializableReferenceProvider) {
                        loadInfo.sandbox.removeReference((SerializableReferenceProvider) existing);
                    }
                    itemCollection.removeItem(existing);
                }
            } else if (newItem instanceof MutableInternalIdProvider) {
                ((MutableInternalIdProvider) newItem).setInternalId(Client.newInternalId());
            }


            //
            // If it is a localizable named item, make its string compatible with the
            // others in the collection
            if (newItem instanceof LocalizableNamedItem) {
                // This runs before insertSorted so the new item's string is merged with the
                // strings already in the collection.
                registerLocalizableString(itemCollection, (LocalizableNamedItem) newItem);
            }
            //
            // Insert at the proper, sorted, location, returning the index at which the item
            // is placed
            return itemCollection.insertSorted(newItem);
        }

        /**
         * Find another item of the same name (and meet the other parameters of the search).
         * @param items
         *      the collection of items to scan.
         * @param name
         *      the name to scan for.
         * @param notIt
         *      if non-null, then this item will not be able to be returned regardless.
         * @return the item, or null if no other match was found.
         */
        public static NamedItem findOtherByName(NamedItemCollection items, String name, NamedItem notIt) {
            ExtIterator t = items.extendedIterator();
            t.reset();
            while (t.hasNext()) {
                NamedItem item = (NamedItem) t.current();
                // The comparison uses identity, so an equal but distinct item is still returned.
                if (item != notIt && Util.namesMatch(name, item.getName())) {
                    return item;
                }
                t.next();
            }
            return null;
        }

        /**
         * Converts a name to a base name. The base name is defined as the sub-string of the
         * name made up of all leading characters (ie- up to, but not including the last numeric
         * character.
         *
         * Example: a name like "Widget 7" would return from this method "Widget " - meaning that
         *  "Widget 1" would be recognized as the first of  its kinds, the "Widget 2" next, etc.
         *  But, the next number of the following example (named "Widget 27") which will be added
         *  to a collection that has "Widget 7" will be made as "Widget " + 1, or "Widget 1".
         *
         * Example: Name "NameDude 46" would map to "NameDude ". If a new item of that base name
         * was added to a list, it would find the base "NameDude 1", not try "NameDude 46".
         *
         * Example: Name "Number 89" would map to "Number ". If a new item of that base name
         * was added to a list, it would find the base "Number 1", not try "Number 89".
         *
         * @param name
         *      The name to convert to a base name.
         * @return
         *      the base name. If no trailing digits were stripped, it ends with a " "
         */
        public static String toBaseName(String name) {

            // Look from the end for all digits
            int fpn;

            // After the loop, fpn is the index of the last non-digit, or -1 when the name is all
            // digits. For "Widget 27" it stops at the space, index 6.
            for (fpn = name.length() - 1; fpn >= 0 && Character.isDigit(name.charAt(fpn)); fpn--);

            // If the last character was non-digit to begin with, then we will ultimately add
            // a space to make the base
            if (fpn != (name.length() - 1) && fpn > 0) {
                // Trailing digits are cut off only if a non-digit stays ahead of them at an index
                // above 0, so "Widget 27" becomes "Widget ". An all-digit name such as "89", or
                // one like "a9", keeps its digits and gets a space, giving "89 ".
                name = name.substring(0, fpn + 1);
            } else if (!name.endsWith(" ")) {
                name += " ";
            }
            return name;
        };

        /**
         * Construct a unique name by appending an integer value to the base name formed by
         * calling the toBaseName() method, making sure that the integer chosen was not already
         * in the collection
         *
         * @param collection
         *      the collection.
         * @param name
         *      the basename to use.
         * @return
         *      the unique name.
         */
        public static String makeUniqueName(NamedItemCollection collection, String name) {

            String baseName = toBaseName(name);

            String uniqueName = null;
            // The loop has no upper bound; it tries suffixes 1, 2, 3, ... and stops at the first
            // name that findByName does not find.
            for (int t = 1; ; t++) {
                uniqueName = baseName + t;
                if (collection.findByName(uniqueName, null) == null) {
                    break;
                }
            }

            return uniqueName;
        }

        /**
         * Common-method: Make the item's LocalizableString compatible with the strings of the
         * other localizable items in the collection.
         *
         * @param itemCollection
         *      the collection of items being examined to register the strings.
         * @param item
         *      the item being registered.
         */
        public static void registerLocalizableString(NamedItemCollection itemCollection,
                                                     LocalizableNamedItem item) {

            //
            // Find a string that is compatible with a set of others to make equivalent
            // use of resources

            LocalizableString ps = item.getLocalizableString();
            // A null or empty string has nothing to merge, so it is left untouched.
            if (ps == null || ps.isEmpty4()) {
                return;
            }

            // Start with the trial string (which may get "grown" to cover the entire
            // collection)
            LocalizableString.TrialString trialString = new LocalizableString.TrialString(ps);

            // Use the extended iterator, because we are restarting the scan
            // in the loop
            ExtIterator tIter = itemCollection.extendedIterator();
            tIter.reset();

            while (tIter.hasNext()) {
                Object obj = tIter.next();
                if (obj instanceof LocalizableNamedItem) {

                    LocalizableString s = ((LocalizableNamedItem) obj).getLocalizableString();
                    // Each successful merge widens the trial string, so the scan restarts to check
                    // items already passed. The loop ends only once a full pass produces no merge.
                    if (trialString.mergeFrom(s)) {
                        tIter.reset();//reset the iterator, and start the test over
                    }
                }
            }
            //
            // Now that we have a compatible source token, start the pieces in the string
            trialString.copyTo(ps);
        }
    }

}

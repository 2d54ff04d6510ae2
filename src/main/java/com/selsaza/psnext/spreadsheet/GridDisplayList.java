package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.fieldengine.FilterList;
import com.selsaza.psnext.framework.FieldSortObject;
import com.selsaza.psnext.framework.FieldSortObjectList;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.ResFDP;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.OutlineLevelProvider;
import com.selsaza.psnext.util.Outliner;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Verify;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A list of providers built from a source iterator, filtered, sorted and grouped according to the filter and
 * sort lists, keeping the outline structure given by the outliner.
 */

public class GridDisplayList extends LinkedNodeList {
    /**
     * Log for debugging.
     */
    public static Log logger = Log.getLoggerFor(GridDisplayList.class);

    private ExtIterator sourceIterator;

    private Outliner outliner;
    // Key is provider ID.
    private HashMap filterLists = new HashMap();
    private HashMap<Integer, FieldSortObjectList> sortLists = new HashMap<>();
    private Sandbox sandbox;
    private DisplayOutliner displayOutliner;
    private HashMap groupsByInternalId = new HashMap(); 	// values are GroupDescriptors that have already been built, keys are internal IDs of grouped providers
    private HashMap groupDescriptors = new HashMap(); 	// each distinct GroupDescriptor, mapped to itself
    private LinkedNodeList providerOrder;

    public GridDisplayList(Sandbox sandbox) {
        this.sandbox = sandbox;
        this.outliner = new SimpleOutliner();
        this.displayOutliner = new DisplayOutliner(this.outliner, this.groupsByInternalId);
    }

    public GridDisplayList(FieldSortObjectList[] sortLists, FilterList[] filterLists, Outliner outliner,
                           ExtIterator iterator, Sandbox sandbox, LinkedNodeList providerOrder) {
        for (int i = 0; i < Array.getLength(sortLists); i++) {
            // Sort lists are keyed by sort mode, which buildSortedList looks up as the provider
            // ID.
            this.sortLists.put(new Integer(sortLists[i].getSortMode()), sortLists[i]);
        }

        if (filterLists != null) {
            for (int i = 0; i < Array.getLength(filterLists); i++) {
                // The filter list is keyed by the provider ID of its first field. Empty lists are
                // ignored, and later lists with the same provider replace earlier ones.
                FilterField filterField = filterLists[i].isEmpty() ? null : (FilterField) filterLists[i].get(0);
                if (filterField != null) this.filterLists.put(new Integer(filterField.getProviderId()), filterLists[i]);
            }
        }
        this.providerOrder = providerOrder;
        this.outliner = outliner;
        if (this.outliner == null) {
            this.outliner = new SimpleOutliner();
        }
        this.sourceIterator = iterator;
        this.sandbox = sandbox;
        this.displayOutliner = new DisplayOutliner(this.outliner, this.groupsByInternalId);
        refresh(false, false);
    }

    /**
     * Update the sort and filter settings, the outliner and the source of this display list.
     */
    public void update(FieldSortObjectList[] sortLists, FilterList[] filterLists, Outliner outliner,
                       ExtIterator iterator, LinkedNodeList providerOrder) {
        this.providerOrder = providerOrder;
        this.sortLists.clear();
        this.filterLists.clear();
        for (int i = 0; i < Array.getLength(sortLists); i++) {
            this.sortLists.put(new Integer(sortLists[i].getSortMode()), sortLists[i]);
        }

        if (filterLists != null) {
            for (int i = 0; i < Array.getLength(filterLists); i++) {
                FilterField filterField = filterLists[i].isEmpty() ? null : (FilterField) filterLists[i].get(0);
                if (filterField != null) this.filterLists.put(new Integer(filterField.getProviderId()), filterLists[i]);
            }
        }
        this.outliner = outliner;
        if (this.outliner == null) {
            this.outliner = new SimpleOutliner();
        }
        this.sourceIterator = iterator;
        // The display outliner shares groupsByInternalId, so groups built earlier stay mapped
        // until the next groupItems run.
        this.displayOutliner = new DisplayOutliner(this.outliner, this.groupsByInternalId);
    }

    /**
     * Set a new iterator for the source list.
     */
    public void setIterator(ExtIterator newIterator) {
        this.sourceIterator = newIterator;
    }

    /**
     * Get a DisplayOutliner that represents the GridDisplayList's structure of list items and groups.
     */
    public DisplayOutliner getDisplayOutliner() {
        return this.displayOutliner;
    }

    /**
     * Returns true if it has any accepted descendant.
     */
    private boolean hasAcceptedDescendant(Object parent) {
        ExtIterator c = outliner.childrenOf(parent);
        if (c == null) {
            return false;
        }
        while (c.hasNext()) {
            Object p = c.next();

            FieldDataProvider fdp = toFieldDataProvider(p);
            // Each child is checked against its own provider's filter. A provider without a filter
            // accepts every child.
            Integer fdpId = new Integer(fdp.getFieldDataProviderId());
            FilterList filterList = (FilterList) filterLists.get(fdpId);
            // included: no restriction from a filter
            if (filterList == null || filterList.evaluateAll(sandbox, fdp)) {
                return true;
            }

            if (hasAcceptedDescendant(p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Refresh this DisplayList. When filtersOnly is set, a filtered-out task is still kept if it has an accepted
     * descendant.
     */
    public void refresh(boolean filtersOnly, boolean ignoreIncomplete) {
        boolean hasSortFilter = false;
        Iterator it = sortLists.values().iterator();
        FieldSortObjectList sortFilter;
        while (it.hasNext()) {
            sortFilter = (FieldSortObjectList) it.next();
            if (sortFilter != null && !sortFilter.isEmpty()) {
                hasSortFilter = true;
                break;
            }
        }
        if (!hasSortFilter) {
            // without a source iterator the list is empty
            if (sourceIterator == null) {
                clear();
                return;
            }
            unsortedItems.clear();
            sourceIterator.reset();
            while (sourceIterator.hasNext()) {
                Object next = sourceIterator.next();
                unsortedItems.add(next);
            }
        } else {
            // unsortedItems is filled in sorted but unfiltered and ungrouped order. It then serves
            // as the order of reference for predecessors.
            buildSortedList(false, unsortedItems, filtersOnly, ignoreIncomplete);
        }
        // The visible list is always rebuilt with grouping and filtering applied.
        buildSortedList(true, this, filtersOnly, ignoreIncomplete);
    }

    private LinkedNodeList unsortedItems = new LinkedNodeList();

    private void buildSortedList(boolean includeGrouping, LinkedNodeList sortedList, boolean partial,
                                 boolean ignoreIncomplete) {
        // This resets the field that the findInsertIndex backward search relies on, for each fresh
        // build.
        insertionIndex = 0;
        sortedList.clear();
        if (sourceIterator == null) {
            return;
        }
        // Assumes sourceIterator will return items in outline order,
        // including tasks and resources under tasks.

        // Determine if we need to sort or filter.
        boolean sort = false;
        Iterator it = sortLists.values().iterator();
        FieldSortObjectList sortFilter;
        while (it.hasNext()) {
            sortFilter = (FieldSortObjectList) it.next();
            if (sortFilter != null && !sortFilter.isEmpty()) {
                sort = true;
                break;
            }
        }
        boolean filter = !filterLists.isEmpty();
        if (!sort && !filter) {
            sourceIterator.reset();
            while (sourceIterator.hasNext()) {
                sortedList.add(sourceIterator.next());
            }
            return;
        }

        // Using the given sorting and/or filtering parameters, create a list of items that are sorted and
        // filtered, by splitting into sublists according to outline levels and then sorting according to
        // active Sort filters.
        List items = new ArrayList();
        // The outlineLevels HashMap records the counts of items at each
        // outline level. It will be used to break up items into
        // individual sublists for each outline level
        HashMap outlineLevels = new HashMap();
        sourceIterator.reset();
        // First pass: accumulate items for each outline level.
        while (sourceIterator.hasNext()) {
            Object p = sourceIterator.next();
            // See if item should be included.
            FieldDataProvider provider = toFieldDataProvider(p);
            FilterList filterList = (FilterList) filterLists.get(new Integer(provider.getFieldDataProviderId()));
            // Filters are applied only in the grouping pass. The pass that fills unsortedItems
            // keeps every item, so findIndexAfterPredecessor can see filtered-out predecessors.
            if (includeGrouping && filterList != null && !filterList.evaluateAll(sandbox, provider)) {
                // rejected by the filter, unless partial is set and it is a task with an accepted descendant
                if (!(p instanceof Task) || !partial || !hasAcceptedDescendant(p)) {
                    continue;
                }
            }

            int level = outliner.getLevelOf(p);
            // update outline level count
            Integer count = (Integer) outlineLevels.get(level);
            if (count == null) {
                outlineLevels.put(level, 1);
            } else {
                outlineLevels.put(level, count.intValue() + 1);
            }
            // determine insertion point
            // insertionIndex is the number of items at all outline levels less than or equal to the current
            // level.
            int insertionIndex = 0;
            for (int i = level; i >= 0; i--) {
                Integer plev = (Integer) outlineLevels.get(i);
                if (plev != null) {
                    // add number at each outline level
                    insertionIndex += plev.intValue();
                }
            }
            // -1 because the list index is 0-based
            items.add(insertionIndex - 1, p);
        }
        // we have outline levels as a map from level -> integer
        // we have items into List of objects
        // break up into sublists
        if (!items.isEmpty()) {
            // sort the top level items
            LinkedNodeList part = new LinkedNodeList();
            // Level 0 items occupy the first count entries, because the first pass keeps items
            // grouped by ascending level.
            Integer zero = (Integer) outlineLevels.get(0);
            int count = (zero == null ? 0 : zero.intValue());
            part.addAll(items.subList(0, count));
            if (!part.isEmpty()) {
                Object sample = part.getFirst();
                int id = 0;
                FieldDataProvider ps = toFieldDataProvider(sample);
                if (ps != null) {
                    id = ps.getFieldDataProviderId();
                }
                // The level-0 items are sorted by the sort list of the first item's provider, so
                // every top-level item is expected to share one provider ID.
                Collections.sort(part, sortLists.get(new Integer(id)));
                items.subList(0, count).clear();
            }

            // k is outline level (1..n)
            int k = 1;
            // Load order of ID's in reverse order

            ExtIterator post = providerOrder.extIterator();
            while (!items.isEmpty()) {
                List groupByOutlineLevel = new ArrayList();
                Integer outlineLevel = (Integer) outlineLevels.get(k);
                count = (outlineLevel == null ? 0 : outlineLevel.intValue());
                if (count == 0) {
                    // no items at this level
                    k++;
                    continue;
                }
                groupByOutlineLevel.addAll(items.subList(0, count));
                // sort this sublist of items at outline level
                Collections.sort(groupByOutlineLevel, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        FieldDataProvider p1 = toFieldDataProvider(o1);
                        FieldDataProvider p2 = toFieldDataProvider(o2);
                        Integer id1 = new Integer(p1.getFieldDataProviderId());
                        Integer id2 = new Integer(p2.getFieldDataProviderId());
                        int index1 = getProviderOrder(GridDisplayList.this).indexOf(id1);
                        int index2 = getProviderOrder(GridDisplayList.this).indexOf(id2);
                        // An ID that is absent from providerOrder gets index -1 and sorts after
                        // every listed ID.
                        return index2 - index1;
                    }
                });

                post.toEnd();
                while (!groupByOutlineLevel.isEmpty()) {
                    Integer currentId;
                    LinkedNodeList groupByProvider = new LinkedNodeList();
                    Iterator itr = groupByOutlineLevel.iterator();
                    FieldDataProvider fdp;
                    // Every provider ID at this level must appear in providerOrder. Otherwise the
                    // loop runs out of entries while items remain.
                    Verify.isTrue(post.hasPrevious());
                    currentId = (Integer) post.previous();
                    while (itr.hasNext()) {
                        Object p = itr.next();
                        fdp = toFieldDataProvider(p);
                        if (fdp.getFieldDataProviderId() == currentId.intValue()) {
                            groupByProvider.add(p);
                        }
                    }
                    Collections.sort(groupByProvider, sortLists.get(currentId));
                    ExtIterator j = groupByProvider.extIterator();
                    j.toEnd();
                    // Iterating in reverse while inserting each item right after the same parent
                    // leaves the sorted order intact under that parent.
                    while (j.hasPrevious()) {
                        Object p = j.previous();

                        int index = findInsertIndex(part, p);
                        if (index >= 0) {
                            // This records where the last item went. findInsertIndex reads the
                            // field as the point where its backward search for a parent starts.
                            insertionIndex = index;
                            part.add(index, p);
                        } else {
                            insertionIndex = 0;

                            boolean parentIncluded = true;
                            // if p is a Task, we should check if its parent is included
                            // if p is a resource assignment, we do not have to check if parent is included
                            // because it is handled in findInsertIndex
                            if (p instanceof Task && !part.contains(((Task) p).getProject())) {
                                parentIncluded = false;
                            }
                            // Without a found parent, the item is only included when its parent is of the
                            // same class or when ignoreIncomplete is true.
                            if (parentIncluded && (index == -2 || ignoreIncomplete)) {
                                // insert it after its predecessor.
                                int newIndex = findIndexAfterPredecessor(part, p);
                                part.add(newIndex, p);
                            }
                        }
                    }
                    // Assumes groupByProvider's items are exactly the leading entries of
                    // groupByOutlineLevel, which the comparator's provider ordering guarantees.
                    groupByOutlineLevel.subList(0, groupByProvider.size()).clear();
                }

                items.subList(0, count).clear();
                k++;
            }

            // hide all the existing group descriptors
            Iterator i = groupDescriptors.values().iterator();
            while (i.hasNext()) {
                GroupDescriptor d = (GroupDescriptor) i.next();
                d.setVisible(false);
            }

            groupItems(part.extIterator(), 0, -1, null, sortedList);
        }
    }

    private int findInsertIndex(LinkedNodeList items, Object subject) {
        FieldDataProvider dataProvider = toFieldDataProvider(subject);
        FieldDataProvider parent = (FieldDataProvider) outliner.getParentOf(subject);
        int index = 0;
        boolean found = false;
        ExtIterator it = items.extIterator();
        // if it is a resource assignment, we put it under the corresponding
        // task (we don't check if the task is included in the list)
        if (subject instanceof ResFDP) {
            // skip until we got to the first entry of the same resource
            while (it.hasNext()) {
                // This casts every peeked entry to ResFDP, so the list is expected to hold only
                // resource assignments before the first entry of this resource.
                ResFDP p = (ResFDP) it.peek();
                if (((ResFDP) subject).resource.equals(p.resource)) {
                    break;
                }
                index++;
                it.next();
            }
            while (it.hasNext()) {
                Object p = it.next();
                if (p instanceof ResFDP) {
                    FieldDataProvider pdp = ((ResFDP) p).getFieldDataProvider();
                    if (pdp.equals(parent)) {
                        found = true;
                        break;
                    }
                    index++;
                } else {
                    FieldDataProvider pdp = toFieldDataProvider(p);
                    if (pdp == parent) {
                        found = true;
                        break;
                    }
                    index++;
                }
            }
        } else {
            // skip until we got to the last inserted item or later
            FieldDataProvider pdp;
            // This moves the cursor past index insertionIndex. The backward scan then starts with
            // the item placed last.
            for (; index <= insertionIndex; index++) {
                it.next();
            }

            // from now on, we go backward until we find the parent or the last inserted items (included)
            while (it.hasPrevious()) {
                Object p = it.previous();
                index--;
                if (p instanceof ResFDP) {
                    FieldDataProvider rdp = ((ResFDP) p).getFieldDataProvider();
                    if (rdp.equals(parent)) {
                        found = true;
                        break;
                    }
                } else {
                    pdp = toFieldDataProvider(p);
                    if (pdp == parent) {
                        found = true;
                        break;
                    }
                }
            }

            // if we don't find the parent, then we start from the end of the list and go up to the last inserted
            // index or the parent
            if (!found) {
                // The fallback scans backward from the list end down to insertionIndex. It finds
                // parents that lie after the last insertion point.
                index = items.size();
                it.toEnd();
                while (it.hasPrevious() && index >= insertionIndex) {
                    Object p = it.previous();
                    index--;
                    if (p instanceof ResFDP) {
                        FieldDataProvider rdp = ((ResFDP) p).getFieldDataProvider();
                        if (rdp.equals(parent)) {
                            found = true;
                            break;
                        }
                    } else {
                        pdp = toFieldDataProvider(p);
                        if (pdp == parent) {
                            found = true;
                            break;
                        }
                    }
                }
            }
        }
        // increment index to point after the parent
        if (found) {
            // The returned position is just after the parent. -2 means a same-class parent exists
            // but was not found, and -1 means no parent was placed.
            return index + 1;
        } else if (parent != null && subject != null && parent.getClass() == subject.getClass()) {
            // the parent is of the same class but is not in the list
            return -2;
        } else {
            return -1;
        }
    }

    private int insertionIndex = 0;

    /**
     * Find the index after the predecessor. Searches the previous indices for which the object appears in the
     * sortedList. If none is found - 0 is returned.
     */
    private int findIndexAfterPredecessor(LinkedNodeList items, Object o) {
        // Walks back through the source order to the nearest earlier item already in items, and
        // inserts just after it. Returns 0 when there is none.
        int predIndex = unsortedItems.indexOf(o);
        while (predIndex > 0) {
            predIndex--;
            Object pred = unsortedItems.get(predIndex);
            int index = items.indexOf(pred);
            if (index != -1) {
                return index + 1;
            }
        }
        return 0;
    }

    public FieldDataProvider toFieldDataProvider(Object p) {
        if (p instanceof FieldDataProvider) {
            return (FieldDataProvider) p;
        } else if (p instanceof ResFDP) {
            return ((ResFDP) p).getFieldDataProvider();
        }
        return null;
    }

    private void groupItems(ExtIterator iterator, int level, int groupValuesIndex, Slot slot, LinkedNodeList dest) {
        // Peek at the first element.
        int id = 0;
        if (iterator.hasNext()) {
            FieldDataProvider peek = toFieldDataProvider(iterator.peek());
            if (peek != null) {
                id = peek.getFieldDataProviderId();
            }
        } else {
            return;
        }
        FieldSortObjectList sortList = sortLists.get(new Integer(id));
        int groups = 0;
        if (sortList != null) {
            groups = sortList.size();
        }
        // Check for groupings.
        if (sortList == null || !sortList.iterateGrouped().hasNext()) {
            // Copy all objects in the group.
            if (iterator.hasNext()) {
                dest.add(iterator.next());
                while (iterator.hasNext()) {
                    Object o = iterator.next();
                    int itemLevel = outliner.getLevelOf(o);
                    if (itemLevel == level) {
                        dest.add(o);
                    } else if (outliner.getLevelOf(o) < level) {
                        // go back one element
                        iterator.previous();
                        return;
                    } else if (itemLevel > level) {
                        // go back one element
                        iterator.previous();
                        // This recurses into deeper items. groupValuesIndex is offset by this
                        // level's group count so nested group levels do not clash.
                        groupItems(iterator, itemLevel, groupValuesIndex + groups, slot, dest);
                    }
                }
            }
            return;
        }

        FieldDataProvider previousDBObject = null;
        GroupDescriptor group = null;
        // used to track group value set on GroupDescriptors
        GroupDescriptor[] groupMapping = new GroupDescriptor[groups];

        // Create a group for each grouped field. Once a grouped field value differs from the
        // previous item, a new group starts at that level and at every deeper level.
        while (iterator.hasNext()) {
            // In the grouped branch every item must be a FieldDataProvider, because a ResFDP would
            // fail this cast.
            FieldDataProvider objDef = (FieldDataProvider) iterator.next();
            FieldDataProvider dbQueryObject = toFieldDataProvider(objDef);
            // get object level
            int itemLevel = outliner.getLevelOf(objDef);
            // Stop grouping if level has decreased.
            if (itemLevel < level) {
                iterator.previous();
                return;
            } else if (itemLevel > level) {
                // go back one element
                iterator.previous();
                groupItems(iterator, itemLevel, groupValuesIndex + groups, slot, dest);
                // if iterator is exhausted
                if (!iterator.hasNext()) {
                    return;
                } else {
                    // get the next sorted element
                    objDef = (FieldDataProvider) iterator.next();
                    dbQueryObject = toFieldDataProvider(objDef);
                }
            }
            ExtIterator subGrouping = sortList.iterateGrouped();
            subGrouping.reset();
            boolean change = false;
            int currentIndex = groupValuesIndex;
            while (subGrouping.hasNext()) {
                currentIndex++;
                FieldSortObject subGroup = (FieldSortObject) subGrouping.next();

                // this is the grouped field in the current iteration
                FieldData currentGroupValue;
                FieldData oldValue;

                if (previousDBObject == null) {
                    oldValue = null;
                } else {
                    oldValue = subGroup.field.fetchData(sandbox, previousDBObject, slot);
                }

                currentGroupValue = subGroup.field.fetchData(sandbox, dbQueryObject, slot);

                if (change || previousDBObject == null
                        || ((oldValue == null) ? oldValue != currentGroupValue : !oldValue.equals(currentGroupValue))) {
                    change = true;
                    group = new GroupDescriptor(subGroup.field, currentGroupValue != null ? currentGroupValue.toString()
                            : "", currentIndex + level, false);

                    // This is the 0-based position of the grouped field within this sort list. A
                    // group after the first is nested under the group for the previous field.
                    int index = currentIndex - groupValuesIndex - 1;

                    // if there is group value mapping
                    if (index > 0) {
                        // set the group value
                        group.setGroupValue(groupMapping[index - 1]);
                    }

                    // in case the group already exists, we clear all of its previous contents and
                    // we make use of the existing GroupDescriptor object
                    GroupDescriptor oldGroup = (GroupDescriptor) groupDescriptors.get(group);
                    if (oldGroup != null) {
                        group = oldGroup;
                        group.getChildren().clear();
                    } else {
                        // add the new group description to the group descriptors collection
                        groupDescriptors.put(group, group);
                    }

                    // maintain group mapping
                    if (index > 0) {
                        // previous group
                        GroupDescriptor previousGroup = groupMapping[index - 1];
                        // store on the grouping list of the parent group
                        previousGroup.getChildren().addLast2(group);
                    }

                    group.setVisible(true);
                    dest.add(group);
                    // remember the group for this grouping level
                    groupMapping[index] = group;
                }
            }

            // group always holds a value here, because the first item of a level always sets
            // change and creates a group.
            group.getChildren().addLast2(objDef);
            // Keyed by internal ID so DisplayOutliner can report this group as the item's parent.
            groupsByInternalId.put(new Long(dbQueryObject.getInternalId()), group);
            dest.add(objDef);
            previousDBObject = dbQueryObject;
        }
    }

    public static class GroupDescriptor implements OutlineLevelProvider {
        private Field field;
        private String text;
        private boolean collapsed;
        private int level;
        private LinkedNodeList children = new LinkedNodeList();
        private Object groupValue = null;

        private boolean visible = true;

        /**
         * Construct a GroupDescriptor for the given field, field value, outline level and collapsed flag.
         *
         * @param field     the grouped field
         * @param text      the field value
         * @param level     outline level
         * @param collapsed true if collapsed
         */
        public GroupDescriptor(Field field, String text, int level, boolean collapsed) {
            this.field = field;
            this.text = text;
            this.level = level;
            this.collapsed = collapsed;
        }

        public LinkedNodeList getChildren() {
            return children;
        }

        /**
         * Get the group value.
         *
         * @return the enclosing group, or null for a top-level group
         */
        public Object getGroupValue() {
            return groupValue;
        }

        /**
         * Set the enclosing group of this group.
         */
        public void setGroupValue(Object groupValue) {
            this.groupValue = groupValue;
        }

        /**
         * Reports the level for this group, used when this group is part of an outline hierarchy.
         */
        @Override
        public int getOutlineLevel() {
            return level;
        }

        /**
         * Return true if the group is collapsed.
         */
        public boolean isCollapsed() {
            return collapsed;
        }

        /**
         * Set or clear the collapsed state of this group.
         */
        public void setCollapsed(boolean value) {
            collapsed = value;
        }

        /**
         * Set or clear the visible state of this group. A group that is not visible is not reported as the parent
         * of its items.
         */
        public void setVisible(boolean value) {
            this.visible = value;
        }

        /**
         * Get the visible state of this group. A group that is not visible is not reported as the parent of its
         * items.
         */
        public boolean isVisible() {
            return visible;
        }

        @Override
        public String toString() {
            return field.getName() + ": " + text;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + ((groupValue == null) ? 0 : groupValue.hashCode());
            result = prime * result + field.hashCode();
            // text must be non-null for hashing. The constructor call in groupItems passes an
            // empty string for a null value.
            result = prime * result + text.hashCode();
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof GroupDescriptor)) {
                return false;
            }
            GroupDescriptor g = (GroupDescriptor) obj;
            // The enclosing group is compared by identity. Two equal names under different parent
            // group instances are therefore distinct.
            if (g.groupValue != groupValue) {
                return false;
            }
            if (g.field.getFieldId() != field.getFieldId()) {
                return false;
            }
            if (g.text == null) {
                if (text != null) {
                    return false;
                }
            } else if (!g.text.equals(text)) {
                return false;
            }
            return true;
        }

    }

    /**
     * Return an ExtIterator over the unsorted source items.
     *
     * @return the list of records in the basic list
     */
    public ExtIterator iterateUnsorted() {
        return unsortedItems.extIterator();
    }

    /**
     * Return an iterator over the displayed items.
     */
    @Override
    public ExtIterator extIterator() {
        // Only a non-empty list is wrapped, so the empty case returns the plain iterator.
        if (isEmpty()) {
            return super.extIterator();
        } else {
            return new GDLIterator(super.extIterator());
        }
    }

    /** The displayed items (sorted, filtered and grouped), under the names callers use. */
    public ExtIterator iterateSorted() {
        return extIterator();
    }

    public ExtIterator getIterator() {
        return extIterator();
    }

    public ExtIterator rowIterator() {
        return extIterator();
    }

    /** The source items before sorting and filtering. */
    public ExtIterator getUnfilteredIterator() {
        return iterateUnsorted();
    }

    /** Takes new settings and source and builds the display anew. */
    public void rebuild(FieldSortObjectList[] sortLists, FilterList[] filterLists, Outliner outliner,
                        ExtIterator iterator, LinkedNodeList providerOrder) {
        update(sortLists, filterLists, outliner, iterator, providerOrder);
        refresh(false, false);
    }

    public static LinkedNodeList getProviderOrder(GridDisplayList gd) {
        return gd.providerOrder;
    }

    public static DisplayOutliner getDisplayOutliner(GridDisplayList gd) {
        return gd.displayOutliner;
    }

    public static class GDLCriteriaExtIterator extends CriteriaExtIterator {
        public boolean includeDescendants;
        public Outliner outliner;

        public GDLCriteriaExtIterator(ExtIterator iterator, Criteria criteria, boolean includeDescendants,
                                      Outliner outliner) {
            super(iterator, criteria);
            this.includeDescendants = includeDescendants;
            this.outliner = outliner;
            // pass the criteria on to the display list iterator
            if (iterator instanceof GDLIterator) {
                ((GDLIterator) iterator).setCriteria(criteria);
                ((GDLIterator) iterator).setIncludeAll(includeDescendants);
            }

        }

        public GDLCriteriaExtIterator(GDLCriteriaExtIterator it) {
            super(it);
            includeDescendants = it.includeDescendants;
            outliner = it.outliner;
        }

        @Override
        public void skipForwardToAccepted() {
            if (criteria == null || !includeDescendants) {
                super.skipForwardToAccepted();
                return;
            }
            while (iterator.hasNext()) {
                Object p = iterator.peek();
                // With includeDescendants, a rejected item still stops the skip when any
                // descendant passes the criteria, so its ancestors remain visible.
                if (criteria.accepts(p)) {
                    return;
                }
                if (hasAcceptedDescendant(p)) {
                    // Found an active descendant.
                    return;
                }
                iterator.next();
            }
            return;
        }

        private boolean hasAcceptedDescendant(Object parent) {
            ExtIterator it = outliner.childrenOf(parent);
            if (it == null) {
                return false;
            }
            while (it.hasNext()) {
                Object p = it.next();
                if (criteria.accepts(p)) {
                    return true;
                }
                if (hasAcceptedDescendant(p)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void skipBackwardToAccepted() {
            if (criteria == null || !includeDescendants) {
                super.skipBackwardToAccepted();
                return;
            }
            while (iterator.hasPrevious()) {
                Object p = iterator.peekPrevious();
                if (criteria.accepts(p)) {
                    return;
                }
                if (hasAcceptedDescendant(p)) {
                    // Found an active descendant.
                    return;
                }
                iterator.previous();
            }
            return;
        }

        @Override
        public Object clone() {
            return new GDLCriteriaExtIterator(this);
        }
    }

    public static class SimpleOutliner implements Outliner {
        @Override
        public Object getParentOf(Object obj) {
            return null;
        }

        @Override
        public int getLevelOf(Object obj) {
            return 0;
        }

        @Override
        public boolean isExpandable(Object obj) {
            return false;
        }

        @Override
        public boolean hasChildrenOf(Object obj) {
            return false;
        }

        @Override
        public void setExpanded(Object obj, boolean expanded) {
        }

        @Override
        public ExtIterator childrenOf(Object obj) {
            return null;
        }
    }

    public class DisplayOutliner implements Outliner {
        private Outliner baseOutliner;
        private HashMap groups;

        public DisplayOutliner(Outliner baseOutliner, HashMap groups) {
            this.baseOutliner = baseOutliner;
            this.groups = groups;
        }

        @Override
        public Object getParentOf(Object obj) {
            if (obj instanceof GroupDescriptor) {
                return (((GroupDescriptor) obj).getGroupValue());
            }
            if (obj instanceof ResFDP) {
                // Builds a new ResFDP for the parent assignment, with the same resource, under the
                // parent task.
                return new ResFDP(((ResFDP) obj).resource, (FieldDataProvider) baseOutliner.getParentOf(obj));
            }
            FieldDataProvider fdp = toFieldDataProvider(obj);
            if (fdp != null) {
                Long key = new Long(fdp.getInternalId());
                GroupDescriptor group = (GroupDescriptor) groups.get(key);
                if (group != null && group.isVisible()) {
                    return group;
                }
                return (baseOutliner.getParentOf(obj));
            }
            return null;
        }

        @Override
        public int getLevelOf(Object obj) {
            if (obj == null) {
                return -1;
            }
            if (obj instanceof GroupDescriptor) {
                return ((GroupDescriptor) obj).getOutlineLevel();
            }
            if (obj instanceof ResFDP) {
                return baseOutliner.getLevelOf(obj);
            }
            // The level is one more than the parent's level, which can be a visible group. A null
            // parent gives -1, so a root item is level 0.
            return (getLevelOf(getParentOf(obj)) + 1);
        }

        @Override
        public boolean isExpandable(Object obj) {
            if (obj instanceof GroupDescriptor) {
                // a group is expandable when it has children
                return !((GroupDescriptor) obj).getChildren().isEmpty();
            }
            return (baseOutliner.isExpandable(obj));
        }

        @Override
        public boolean hasChildrenOf(Object obj) {
            if (obj instanceof GroupDescriptor) {
                // hasChildrenOf reports the collapsed flag for groups. GDLIterator skips a subtree
                // when this returns true.
                return ((GroupDescriptor) obj).isCollapsed();
            }
            return (baseOutliner.hasChildrenOf(obj));
        }

        @Override
        public void setExpanded(Object obj, boolean value) {
            if (obj instanceof GroupDescriptor) {
                ((GroupDescriptor) obj).setCollapsed(value);
            }
            baseOutliner.setExpanded(obj, value);
        }

        @Override
        public ExtIterator childrenOf(Object obj) {
            if (obj instanceof GroupDescriptor) {
                return ((GroupDescriptor) obj).getChildren().extIterator();
            }
            return (baseOutliner.childrenOf(obj));
        }
    }

    class GDLIterator extends ExtIteratorAdapter {
        private ExtIterator source;
        private Object current;
        private Criteria criteria = null;
        private boolean includeAll = false;

        public GDLIterator(ExtIterator source) {
            this.source = source;
            current = null;
        }

        public GDLIterator(GDLIterator g) {
            source = (ExtIterator) g.source.clone();
            current = g.current;
            criteria = g.criteria;
            includeAll = g.includeAll;
        }

        public void setCriteria(Criteria c) {
            criteria = c;
        }

        public void setIncludeAll(boolean includeAll) {
            this.includeAll = includeAll;
        }

        @Override
        public void reset() {
            source.reset();
            current = null;
            // Primes current with the first item, because hasNext only reports whether current is
            // non-null.
            advance();
        }

        public void advance() {
            // The current item's subtree is skipped when it is a collapsed Task that passes the
            // criteria (or includeAll is set), or when it is a non-Task that fails the criteria or
            // is collapsed. The skip then resumes at the first following item whose display level
            // is at or above the current one.
            if (current != null && (((current instanceof Task) && (criteria == null || criteria.accepts(current) || includeAll)
                    && getDisplayOutliner(GridDisplayList.this).hasChildrenOf(current))
                    || (!(current instanceof Task)
                    && ((criteria != null && !criteria.accepts(current))
                    || getDisplayOutliner(GridDisplayList.this).hasChildrenOf(current))))) {

                Object skipTo = null;
                while (source.hasNext()) {
                    Object skip = source.peek();
                    // Items deeper than the current one are its descendants in outline order, so
                    // they are consumed without being returned.
                    if (getDisplayOutliner(GridDisplayList.this).getLevelOf(skip) <= getDisplayOutliner(GridDisplayList.this).getLevelOf(current)) {
                        skipTo = skip;
                        break;
                    }
                    source.next();
                }
                if (skipTo != null) {
                    current = source.next();
                } else {
                    current = null;
                }
            } else {
                if (source.hasNext()) {
                    current = source.next();
                } else {
                    current = null;
                }
            }
        }

        @Override
        public boolean hasNext() {
            return current != null;
        }

        @Override
        public Object peek() {
            return current;
        }

        @Override
        public Object next() {
            Object ret = current;
            advance();
            return ret;
        }

        /**
         * Clone to allow future iterations.
         */
        @Override
        public Object clone() {
            return new GDLIterator(this);
        }
    }
}

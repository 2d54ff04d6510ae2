/*
 * Groups or sorts the items of a report block by the values that fields from the block compute for
 * each item. groupBySort chooses one of three outcomes. With a group-by field, it builds this
 * iterator, which collects the items into Node lists keyed by the first field's value and may
 * order those groups by a second field. With only a sort-by field, it returns a linked list
 * ordered by each item's key. Otherwise it returns the items unchanged. Iteration yields each
 * group's representative provider, and groupIterator opens the members of the group at the cursor.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class GroupBySortIterator implements ExtListIterator {

    /**
     * A group-by field takes precedence over sort-by. With neither field, an items iterator that
     * is already an ExtListIterator is returned as is, without wrapping.
     */
    public static ExtListIterator groupBySort(FieldIteratorProvider provider, ExtIterator items, BasicBlock block) {
        ExtListIterator rc = null;

        if (block.getGroupBy() != null) {
            rc = new GroupBySortIterator(provider, items, block);
        } else if (block.getSortBy() != null) {
            Field secondField = block.getSortBy();
            Sandbox sandbox = provider.getSandbox();
            Slot range = block.getSlot();
            // popState sits in the finally block, so provider state is restored even when a field
            // evaluation throws a runtime exception.
            provider.pushState();
            Map<UniqueKey, Object> nodes = null;
            try {
                // seq rises once per item, so two UniqueKeys never compare equal and no item
                // overwrites another in the TreeMap. Items with equal sort values keep their input
                // order; for example, values "b","a","b" with seq 0,1,2 come out as a(1), b(0),
                // b(2).
                int seq;
                seq = 0;
                nodes = new TreeMap<UniqueKey, Object>();
                items.toStart();
                while (items.hasNext()) {
                    FieldData secondValue;
                    Object x = items.next();
                    FieldDataProvider data;
                    Slot sec = range;
                    // For a range-limited item, the wrapped provider is unwrapped and the block
                    // slot is narrowed to the item's intersection with it. A plain item is
                    // evaluated over the whole block slot.
                    if (x instanceof Field.RangeLimitedFDP) {
                        data = ((Field.RangeLimitedFDP) x).getProvider();
                        sec = ((Field.RangeLimitedFDP) x).intersect(range);
                    } else {
                        data = (FieldDataProvider) x;
                    }
                    // The current context for this provider id is saved here and restored after
                    // evaluation, so the field sees the item's own provider and the item's context
                    // does not leak into the next item.
                    FieldDataProvider last = provider.getCurrent(data.getFieldDataProviderId());
                    provider.putContext(data.getFieldDataProviderId(), (Object) data);
                    ExtIterator macroIt = provider.buildIterator(data, secondField.getProviderType(), block);
                    FieldDataOperator fldDOper = block.operator;

                    // When a range is set and the field matches nothing in it, the key is the
                    // empty string. An evaluation failure becomes a string key holding the error
                    // message, so failing items are still sorted instead of aborting the report.
                    if (sec != null && !secondField.hasAnyMatch(sandbox, data, sec, macroIt, fldDOper)) {
                        secondValue = new FieldStringData(sandbox, "");
                    } else {
                        try {
                            secondValue = secondField.getDataForced(sandbox, data, sec, macroIt, null);
                        } catch (FieldGetDataException e) {
                            secondValue = new FieldStringData(sandbox, e.getErrorMessage());
                        }
                    }
                    provider.putContext(data.getFieldDataProviderId(), (Object) last);
                    nodes.put(new UniqueKey(sandbox, secondValue, seq++), x);
                }
            } finally {
                provider.popState();
            }
            // TreeMap values come out in ascending key order. Appending keeps that order, and
            // prepending reverses it for descending blocks; for example, keys 1,2,3 become 3,2,1.
            LinkedNodeList tmp = new LinkedNodeList();
            Iterator<Object> j = nodes.values().iterator();
            while (j.hasNext()) {
                Object item = j.next();
                if (block.ascending) {
                    tmp.addLast2(item);
                } else {
                    tmp.addFirst2(item);
                }
            }
            rc = tmp.extListIterator();
        } else {
            if (items instanceof ExtListIterator) {
                rc = (ExtListIterator) items;
            } else {
                rc = new FieldIteratorProvider.WrapperIterator(items);
            }
        }
        return rc;
    }

    private GroupBySortIterator(FieldIteratorProvider provider, ExtIterator items, BasicBlock block) {
        Map<FieldData, Node> nodes;
        Field firstField = block.getGroupBy();
        Field secondField = block.getSortBy();
        ExtIterator macroIt = null;
        Slot range = block.getSlot();
        Sandbox sandbox = provider.getSandbox();
        Node node;

        // Without a sort field, the TreeMap with FDComparator already yields the groups in
        // first-key order. With a sort field, a HashMap groups by FieldData equality and the order
        // is set later by sorting SuperNodes.
        if (secondField == null) { // no 2nd key is given
            nodes = new TreeMap<FieldData, Node>(new FDComparator(sandbox));
        } else {
            nodes = new HashMap<FieldData, Node>();
        }

        // decide whether we need to perform the macro match
        ExtIterator rangeIt = null;
        boolean needMatch = false;
        boolean virtualField = false;
        // With dated values, each item supplies its own slots from firstField.getIterator, and
        // these are checked against the range, which defaults to 0..Long.MAX_VALUE. Otherwise one
        // iterator over the block range gives each item exactly one slot.
        if (block.isUsingDatedValues()) {
            needMatch = true;
            if (range == null) {
                range = new Slot(0, Long.MAX_VALUE);
            }
        } else {
            rangeIt = new OneObjectExtIterator(range, true);
        }
        Slot blockRange = range;

        items.toStart();
        while (items.hasNext()) {
            // Checking for interruption once per item lets a long grouping run be cancelled; it
            // surfaces as an unchecked exception.
            if (Thread.currentThread().isInterrupted()) {
                throw new RuntimeException("thread interrupted");
            }
            FieldData key1;
            Object item = items.next();
            FieldDataProvider data;
            if (item instanceof Field.RangeLimitedFDP) {
                virtualField = true;
                data = ((Field.RangeLimitedFDP) item).getProvider();
                // The range variable is reassigned here and carries over to later items. When
                // matching, it becomes the item's intersection with the block slot, which the slot
                // checks below use. When not matching, rangeIt iterates just the item's
                // intersection with the current range.
                if (needMatch) {
                    range = ((Field.RangeLimitedFDP) item).intersect(block.getSlot());
                } else {
                    if (range == null) {
                        range = new Slot(0, Long.MAX_VALUE);
                    }
                    rangeIt = new OneObjectExtIterator(((Field.RangeLimitedFDP) item).intersect(range), true);
                }
            } else {
                data = (FieldDataProvider) item;
            }

            // An item for which the first field returns no slot iterator is skipped and joins no
            // group.
            if (needMatch) {
                rangeIt = firstField.getIterator(sandbox, data);
                if (rangeIt == null) {
                    continue;
                }
            }

            // 1st create iterator if necessary
            if (DefaultFieldListProvider.isFlagged(firstField.getProviderType())
                    && firstField.getOperator() != FieldDataOperator.getParentOperator()) {
                macroIt = provider.buildIterator(data, firstField.getProviderType(), block);
            }
            rangeIt.toStart();
            while (rangeIt.hasNext()) {
                Slot firstSlot = (Slot) rangeIt.next();
                if (needMatch) {
                    // Slots that end before the range are skipped, and the first slot that starts
                    // after it ends the loop. For example, with a range of 10..20, slot 5..8 is
                    // skipped and slot 25..30 stops the scan.
                    if (firstSlot.getEnd() < range.getStart()) {
                        continue;
                    }
                    if (firstSlot.getStart() > range.getEnd()) {
                        break; // slots are sorted so no need to process further 
                    }
                    // A slot is dropped when the filter or formula field evaluates to boolean
                    // false or throws. Results that are not boolean keep the slot. These casts to
                    // PrimitiveBlock happen only on the dated-values path.
                    if (((PrimitiveBlock)block).filterField != null) {
                        try {
                            FieldData ret = ((PrimitiveBlock) block).filterField.getDataForced(sandbox, data, firstSlot, macroIt, null);
                            if (ret instanceof FieldBooleanData) {
                                if (!((FieldBooleanData) ret).getValue()) {
                                    continue;
                                }
                            }
                        } catch (FieldGetDataException e) {
                            continue;
                        }
                    }
                    if (((PrimitiveBlock)block).formulaField != null) {
                        try {
                            FieldData ret = ((PrimitiveBlock) block).formulaField.getDataForced(sandbox, data, firstSlot, macroIt, null);
                            if (ret instanceof FieldBooleanData) {
                                if (!((FieldBooleanData) ret).getValue()) {
                                    continue;
                                }
                            }
                        } catch (FieldGetDataException e) {
                            continue;
                        }
                    }
                }

                // The group key follows the same rules as the sort key: no match gives the empty
                // string, and a failure gives its error message as the key.
                if (firstSlot != null && !firstField.hasAnyMatch((FieldSandbox) sandbox, data, firstSlot, macroIt, (FieldDataOperator) null)) {
                    key1 = new FieldStringData(sandbox, "");
                } else {
                    try {
                        key1 = firstField.getDataForced(sandbox, data, firstSlot, macroIt, null);
                    } catch (FieldGetDataException e) {
                        key1 = new FieldStringData(sandbox, e.getErrorMessage());
                    }
                }
                // A member is stored as the bare provider only when no slot matching happened and
                // no range-limited item has been seen. Otherwise it is wrapped with its slot, so
                // one provider can join several groups, once per slot.
                Object old = (!needMatch && !virtualField) ? data : new Field.RangeLimitedFDP(firstSlot, data);
                node = nodes.get(key1);
                if (node == null) {
                    // The provider of the member that creates a group becomes the group's
                    // representative, and next() and previous() return it.
                    node = new Node(data);
                    nodes.put(key1, node);
                }
                node.add(old);
            }
        }
        if (needMatch) {
            range = blockRange;
        }
        if (secondField != null) {
            Object[] list = nodes.values().toArray();
            for (int i = 0; i < list.length; i++) {
                node = (Node) list[i];
                ExtIterator dm;
                // When both fields share a provider type, the second key is evaluated over the
                // group's own members. Otherwise an iterator is built from the group's
                // representative provider.
                if (secondField.getProviderType() == firstField.getProviderType()) {
                    dm = node.extIterator();
                } else {
                    dm = provider.buildIterator(node.provider, secondField.getProviderType(), block);
                }
                FieldData key1;
                FieldDataOperator fldDOper = block.operator;
                // This uses the block range when slots were matched; otherwise the range left
                // after the item loop.
                if (range != null && !secondField.hasAnyMatch(sandbox, node.provider, range, dm, fldDOper)) {
                    key1 = new FieldStringData(sandbox, "");
                } else {
                    try {
                        key1 = secondField.getDataForced(sandbox, node.provider, range, dm, null);
                    } catch (FieldGetDataException e) {
                        key1 = new FieldStringData(sandbox, e.getErrorMessage());
                    }
                }
                // The array is reused, with each Node replaced by a SuperNode carrying its sort
                // key. Arrays.sort on objects is stable, so groups with equal keys keep the
                // HashMap's iteration order.
                list[i] = new SuperNode(sandbox, key1, node);
            }
            Arrays.sort(list);
            this.nodes = new LinkedNodeList();
            for (int i = 0; i < list.length; i++) {
                SuperNode right = (SuperNode) list[i];
                if (block.ascending) {
                    this.nodes.addLast2(right.node);
                } else {
                    this.nodes.addFirst2(right.node);
                }
            }
        } else {
            // block.ascending is not consulted on this path; the groups follow the TreeMap's
            // ascending key order.
            this.nodes = new LinkedNodeList(nodes.values());
        }
        // The cursor starts before the first group, so the first next() returns the first group's
        // representative.
        this.cursor = this.nodes.extListIterator();
        this.cursor.toStart();
    }

    /**
     * Clone constructor
     */
    public GroupBySortIterator(GroupBySortIterator orig) {
        super();
        // The copy shares the same group list object; only the cursor is cloned.
        this.nodes = orig.nodes;
        this.cursor = (ExtListIterator) orig.cursor.clone();
    }

    /**
     * Returns the members of the group that the next call to next() would return, so it must be
     * called before advancing past that group.
     */
    public ExtListIterator groupIterator() {
        return ((Node) cursor.peekNext()).extListIterator();
    }

    //----------------------------- ExtListIterator API -----------------------------
    public boolean hasNext() {
        return this.cursor.hasNext();
    }

    public Object next() {
        // Yields the group's representative provider, not its member list; use groupIterator for
        // the members.
        return ((Node) this.cursor.next()).provider;
    }

    public boolean hasPrevious() {
        return this.cursor.hasPrevious();
    }

    public Object previous() {
        return ((Node) this.cursor.previous()).provider;
    }

    public int nextIndex() {
        return this.cursor.nextIndex();
    }

    public int previousIndex() {
        return this.cursor.previousIndex();
    }

    public void toStart() {
        this.cursor.toStart();
    }

    public void toEnd() {
        this.cursor.toEnd();
    }

    public Object peekNext() {
        // At either end, this returns null instead of delegating to the cursor.
        if (this.cursor.hasNext()) {
            return ((Node) this.cursor.peekNext()).provider;
        }
        return null;
    }

    public Object peekPrevious() {
        if (this.cursor.hasPrevious()) {
            return ((Node) this.cursor.peekPrevious()).provider;
        }
        return null;
    }

    /**
     * Compares by identity against the representative providers. On a match, the cursor stops just
     * before that group, so next() returns it. With no match, the cursor is left at the end.
     */
    public void moveTo(Object obj) {
        this.cursor.toStart();
        while (this.cursor.hasNext()) {
            if (((Node) this.cursor.peekNext()).provider == obj) {
                return;
            }
            this.cursor.next();
        }
    }

    public Object clone() {
        return new GroupBySortIterator(this);
    }

    //------------------------- EXTListIterator API ------------------------------
    public void remove() {
        // Every mutating method throws, so the grouped view cannot be changed through this
        // iterator.
        throw new UnsupportedOperationException("Method remove() not yet implemented.");
    }

    public void set(Object obj) {
        throw new UnsupportedOperationException("Method set() not yet implemented.");
    }

    public void add(Object obj) {
        throw new UnsupportedOperationException("Method add() not yet implemented.");
    }

    public void flush() {
        throw new UnsupportedOperationException("Method removeAll() not yet implemented.");
    }

    public void addFirst(Object a0) {
        throw new UnsupportedOperationException("Method addFirst() not yet implemented.");
    }

    public void addLast(Object a0) {
        throw new UnsupportedOperationException("Method addLast() not yet implemented.");
    }

    public void replaceItem(Object item) {
        throw new UnsupportedOperationException("Method replaceItem() not yet implemented.");
    }

    public void insertItem(Object item) {
        throw new UnsupportedOperationException("Method insertItem() not yet implemented.");
    }

    //----------------------------- internal Clases --------------------------
    static class SuperNode implements Comparable {

        public FieldData data = null;
        public Node node = null;
        public Sandbox sandbox;

        public SuperNode(Sandbox sandbox, FieldData data, Node node) {
            this.data = data;
            this.node = node;
            this.sandbox = sandbox;
        }

        public int compareTo(Object o) {
            FieldData right = ((SuperNode) o).data;
            if (right.getTypeCode() != data.getTypeCode()) {
                return data.getTypeCode() == 2 ? -1 : 1;
            } else {
                return ((FieldData) data).compareValues(sandbox, right);
            }
        }
    }

    /**
     * A group is a linked list of its members, which are bare or range-limited providers, together
     * with the provider that represents the group.
     */
    static class Node extends LinkedNodeList {

        public FieldDataProvider provider;

        public Node(FieldDataProvider data) {
            super();
            provider = data;
        }
    }

    // This ensures no entry equal to other
    static class UniqueKey implements Comparable {

        public FieldData data = null;
        public int index;
        public Sandbox sandbox;

        public UniqueKey(Sandbox sandbox, FieldData data, int index) {
            super();
            this.sandbox = sandbox;
            this.data = data;
            this.index = index;
        }

        /**
         * Type handling matches SuperNode. Equal values fall back to the insertion index, so the
         * comparison returns 0 only when an entry is compared with itself.
         */
        public int compareTo(Object a0) {
            FieldData right = ((UniqueKey) a0).data;
            if (right.getTypeCode() != data.getTypeCode()) {
                return data.getTypeCode() == 2 ? -1 : 1;
            } else {
                int rc = data.compareValues(sandbox, right);
                if (rc == 0) {
                    return index < ((UniqueKey) a0).index ? -1 : (index == ((UniqueKey) a0).index ? 0 : 1);
                }
                return rc;
            }
        }
    }

    /**
     * Orders group keys for the TreeMap, and so decides the order of groups when no sort field is
     * given.
     */
    static class FDComparator implements Comparator {

        public Sandbox sandbox;

        public FDComparator(Sandbox sandbox) {
            super();
            this.sandbox = sandbox;
        }

        public int compare(Object a0, Object a1) {
            FieldData left = (FieldData) a0;
            FieldData right = (FieldData) a1;
            if (right.getTypeCode() != left.getTypeCode()) {
                // values of type code 2 sort before the others
                return left.getTypeCode() == 2 ? -1 : 1;
            } else {
                if (left.getTypeCode() == 2) {
                    // Values with type code 2 are compared by their string forms through
                    // Util.compareStrings, while other types use compareValues.
                    return Util.compareStrings(left.toString(), right.toString());
                } else {
                    return left.compareValues(sandbox, right);
                }
            }
        }

        public boolean equals(Object a0) {
            // All FDComparator instances count as equal, whatever their sandbox.
            return a0 instanceof FDComparator;
        }
    }

    //------------------ internal data members -----------------
    public LinkedNodeList nodes = null;
    /**
     * Walks the group list and holds Node objects; every navigation method delegates to it and
     * then unwraps the Node's provider.
     */
    public ExtListIterator cursor = null; // on nodes
}

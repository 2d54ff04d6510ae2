/*
 * Follows a chain of reference fields from a base provider and then reads the chain's last
 * element, the destination field, from whatever the references reached; a null last element means
 * the chain ends on a bare reference. resolve does the walk. If no reference in the chain is a
 * loop, it follows each reference to a single provider. If one is a loop, it builds a nested
 * iterator that yields each reached object once. getData, anyMatch, mergeSlots and mergeIterators
 * each call resolve first and then apply the destination field. When an AllReferenceField precedes
 * a step, that field's entry in the Sandbox currentProviders is cleared during the step and
 * restored afterwards.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.HierarchicalCategory;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.util.BasicNestedIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorProvider;
import com.selsaza.psnext.util.IdentityHashSet;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotChangeIterator;
import com.selsaza.psnext.util.Verify;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * The field engine reference field data operator (dot).  It is used to
 * traverse from a base field provider (e.g. a task) to related objects (e.g.
 * the project of a task).
 *
 *
 * @see FieldData
 * @see FieldDataOperator
 * @see FieldDataProvider
 * @see FieldSandbox
 *
 * @see FieldData
 *
 */

public class ReferenceOperator extends FieldDataOperator implements ReferenceOperatorInterface {

    /**
     * Constructor
     *
     * @param  flags Operator optional flags -- see bit mask constants
     */

    public ReferenceOperator(int flags) {
        super(flags);
    }

    @Override
    public int getOperatorCode() {
        return 2;
    }

    @Override
    public boolean matchesCode(int code) {
        // Accepts this operator's code 2 and any larger code, so 3 matches while 1 does not.
        return code >= 2;
    }

    /**
     * Check if the specified field refrence chain has a loop.  A reference
     * loop involves an iterator (one to many reference).
     *
     * @param  chain Field chain
     *
     * @return True if any reference has a loop
     */

    @Override
    public boolean hasLoop(ArrayList chain) {
        // Starts past the end and steps back once to skip the destination field, so only the
        // references before it are checked; a chain of zero or one element returns false.
        ListIterator iterator = chain.listIterator(chain.size());
        if (iterator.hasPrevious()) {
            iterator.previous();
        }
        while (iterator.hasPrevious()) {
            Object object = iterator.previous();
            if (isReference(object)) {
                if (((ReferenceInterface) object).isLoop()) {
                    return true;
                }
            }
            else {
            	// A non-reference element is reported through Verify.check and skipped, and the
            	// scan goes on with earlier elements.
            	Verify.check(false, (object==null? "NULL" : (object.toString() + 
                "is not a reference provider.  Cannot complete Reference (dot) operator chain.")));
            }
        }
        return false;
    }

    /**
     * Evaluate field chain to find target object
     *
     * @param  sandbox  Operating environment
     * @param  chain    Field chain
     * @param  provider Field data provider
     * @param  slot     Available slot (if applicable)
     *
     * @return Target object (field data provider or extended iterator)
     */

    @Override
    public Object evaluate(ArrayList chain, FieldSandbox sandbox, FieldDataProvider provider, Slot slot) {
        // Resolves with no selector iterator and no properties, so the result is the bare target:
        // one provider (possibly null) or a deduplicated iterator.
        return resolve(sandbox, chain, provider, null, null, slot);
    }

    /**
     * Get iterator by evaluating the specified field chain (up to the
     * destination field).
     *
     * @param  sandbox Operating environment
     * @param  chain   Field chain
     *
     * @return Extended iterator
     */

    @Override
    public ExtIterator getIterator(ArrayList chain, FieldSandbox sandbox) {
        // The element just before the destination is the last reference, and its candidates are
        // returned, so the chain must hold at least two elements.
        return ((ReferenceInterface) chain.get(chain.size() - 2)).getIterator(sandbox);
    }

    @Override
    public FieldData validate(FieldSandbox sandbox, ArrayList chain, FieldDataOperator properties) throws Exception {
        // A null last element means the chain ends on a reference rather than on a field to read.
        Field last = (Field) chain.get(chain.size() - 1);
        if (last == null) {
            // A bare reference cannot take an accumulating operator, so any properties are
            // rejected.
            if (properties != null) {
            	// get message for RefFieldNeedsAccumul
                throw new Exception(messages.getString("RefFieldNeedsAccumul"));
            }
            // With a loop the reference yields many objects, so the template is a list of
            // reference data; otherwise it is a single reference data.
            if (hasLoop(chain)) {
                return new FieldListData(sandbox, new FieldReferenceData(sandbox));
            }
            else {
                return new FieldReferenceData(sandbox);
            }
        }
        else {
            // Each earlier element's cloneData is called with the properties and its result
            // dropped; only the last field's clone becomes the template.
            for (int index = 0; index < chain.size() - 1; ++index) {
                Field field = (Field) chain.get(index);
                field.cloneData(sandbox, properties);
            }
            FieldData data = last.cloneData(sandbox, properties);
            // A loop gives several values for the destination field, and properties are needed to
            // fold them into one; without them validation fails.
            if (hasLoop(chain) && properties == null) {
            	// get message for RefLoopNeedsAccumul
                throw new Exception(messages.getString("RefLoopNeedsAccumul"));
            }
            if (properties != null) {
                // The template goes through the properties operator with no provider, giving the
                // shape the accumulated result will have.
                data = properties.operate(sandbox, null, data, null);
            }
            return data;
        }
    }

    @Override
    public FieldData getData(FieldSandbox sandbox, ArrayList chain, FieldDataProvider provider, Slot segment, ExtIterator iterator,
            FieldDataOperator properties, boolean filter) throws FieldGetDataException {
        // Resolve runs before the default operator is chosen, so it sees the caller's properties
        // (possibly null) when deciding whether to drop the selector.
        Object object = resolve(sandbox, chain, provider, iterator, properties, segment);
        int last = chain.size() - 1;
        Field field = (Field) chain.get(last);

        // Without explicit properties the destination's own default operator is used; with no
        // destination they stay null.
        if (properties == null) {
            if (field != null) {
                properties = field.getDefaultOperator();
            }
        }

        // index stays -1 unless a current provider was cleared, and the finally block restores
        // only in that case.
        FieldDataProvider currentProvider = null;
        int index = -1;

        try {
        	
            // If the element before the destination is an AllReferenceField and the sandbox keeps
            // current providers, the current provider at that field's id is cleared for the read
            // and put back in finally, even on exception.
            if (last > 0 && sandbox instanceof Sandbox && ((Sandbox) sandbox).currentProviders != null) {
                Object prevObject = chain.get(last - 1);
                if (prevObject instanceof HierarchicalCategory.AllReferenceField) {
                    Field allField = (Field) prevObject;
                    index = allField.getProviderId();
                    if (index != -1) {
                        currentProvider = ((Sandbox) sandbox).currentProviders.getCurrent(index);
                        ((Sandbox) sandbox).currentProviders.setCurrent(index, (Object) null);
                    }
                }
            }
            
            FieldDataProvider provider2 = null;
            ExtIterator iterator2 = null;
            // A single provider gives the destination its summary iterator; any other result, null
            // included, is taken as the iterator, and provider2 stays null.
            if (object instanceof FieldDataProvider) {
                provider2 = (FieldDataProvider) object;
                if (field != null) {
                    iterator2 = provider2.getSummaryIterator();
                }
            }
            else {
                iterator2 = (ExtIterator) object;
            }

            // With no destination field the result is the reference itself, wrapped as reference
            // data.
            if (field == null) {
                return new FieldReferenceData(sandbox, provider2, iterator2);
            }
            else {
                // filter picks getDataForced over getDataSafe; both receive the same provider,
                // segment, iterator and properties.
                if (filter) {
                    return field.getDataForced(sandbox, provider2, segment, iterator2, properties);
                }
                else {
                    return field.getDataSafe(sandbox, provider2, segment, iterator2, properties);
                }
            }
        }
        finally {
            if (index != -1) {
                ((Sandbox) sandbox).currentProviders.setCurrent(index, (Object) currentProvider);
            }
        }
    }

    /**
     * Evaluate field chain to find target object (field data provider or
     * extended iterator)
     *
     * @param  sandbox  Operating environment
     * @param  chain    Field chain
     * @param  provider Base field data provider
     * @param  iterator Selector extended iterator (can be null)
     * @param  slot     Available slot (if applicable)
     *
     * @return Target object (field data provider or extended iterator)
     */

    @Override
    public Object resolve(FieldSandbox sandbox, ArrayList chain, FieldDataProvider provider, ExtIterator iterator, FieldDataOperator properties, Slot slot) {
        int last = chain.size() - 1;

        // This is computed once, and it decides for every reference in the walk whether the
        // reference is expanded into an iterator or followed to one provider.
        boolean isLoop = hasLoop(chain);

        // An empty selector returns an empty list iterator before any reference is followed.
        if (iterator != null) {
            iterator.reset();
            if (!iterator.hasNext()) {
                return new LinkedNodeList.EmptyListItr();
            }
            else {
                // With no properties or the parent operator, a selector whose first element is the
                // base provider itself is dropped. The element may be that provider directly or
                // inside a RangeLimitedFDP. The chain is then followed from that provider alone.
                if (properties == null || properties == getParentOperator()) {
                    Object object = iterator.next();
                    FieldDataProvider nextProvider = null;
                    if (object instanceof Field.RangeLimitedFDP) {
                        nextProvider = ((Field.RangeLimitedFDP) object).getProvider();
                    }
                    else {
                        nextProvider = (FieldDataProvider) object;
                    }
                    if (nextProvider == provider) {
                        iterator = null;
                    }
                }
            }
        }

        // Provider id of the preceding AllReferenceField, passed to the next RefIteratorProvider;
        // -1 when there is none.
        int index = -1;

        Iterator iterator2 = chain.iterator();
        // Only the references, the first last elements, are walked; the destination field is left
        // to the caller.
        for (int i = 0; i < last; ++i) {
            if (!iterator2.hasNext()) {
                break;
            }
            Object object = iterator2.next();
            if(isReference(object))
            {

                ReferenceInterface refObj = (ReferenceInterface) object;
                if (isLoop) {
                    // The RefIteratorProvider gets the index of the preceding reference, since
                    // index is updated only afterwards, so each step clears the current provider
                    // tied to the reference before it.
                    RefIteratorProvider provider3 = new RefIteratorProvider(sandbox, refObj, slot, index);
                    if (refObj instanceof HierarchicalCategory.AllReferenceField) {
                        index = ((Field) refObj).getProviderId();
                    }
                    else {
                        index = -1;
                    }
                    // The first expanded reference turns the base provider into an iterator and
                    // provider becomes null; later references nest over that iterator.
                    if (iterator == null) {
                        iterator = provider3.getIterator(provider);
                        provider = null;
                    }
                    else {
                        iterator = new BasicNestedIterator(iterator, provider3);
                    }
                }
                else {
                    // Without a loop or selector the reference is followed to one provider, and a
                    // Project is prepared against the sandbox before the next step uses it.
                    if (iterator == null) {
                        provider = (FieldDataProvider) refObj.resolve2(sandbox, provider, slot);

                        if(provider instanceof Project)
                        {
                        	((Project)provider).prepare(sandbox);
                        }
                    }
                    else {
                        // A kept selector forces nesting even without a loop; the per-object
                        // resolution then runs with index -1.
                        iterator = new BasicNestedIterator(iterator, new RefIteratorProvider(sandbox, refObj, slot, index));
                    }
                }
            }
            else
            {
            	// A non-reference element is reported and ends the walk, and what was resolved so
            	// far is returned.
            	Verify.check(false, (object==null? "NULL" : (object.toString() + 
                "is not a reference provider.  Cannot complete the Reference (dot) operator chain.")));
            	break;
            }
        }

        // Iterator results are wrapped to drop repeats: if objects x and y both lead to z, z is
        // yielded once; otherwise the single provider is returned.
        if (iterator != null) {
            return new EachObjOnlyOnceIterator(iterator);
        }
        else {
            return provider;
        }
    }

    /**
     * The criteria passed up is null; reset installs a fresh EachObjectOnlyOnce, so each pass
     * starts with nothing seen.
     */
    class EachObjOnlyOnceIterator extends CriteriaExtIterator {
        public EachObjOnlyOnceIterator(ExtIterator iterator) {
            super(iterator, null);
        }

        @Override
        public void reset() {
            criteria = new EachObjectOnlyOnce();
            super.reset();
        }
    }

    /**
     * Accepts an object only the first time it appears; the set compares by identity, so equal but
     * distinct objects both pass.
     */
    private class EachObjectOnlyOnce implements Criteria {
        public IdentityHashSet seen;

        public EachObjectOnlyOnce() {
            seen = new IdentityHashSet();
        }

        /**
         * The copy holds a clone of the seen set, so copy and original then track independently; a
         * null set stays null.
         */
        public EachObjectOnlyOnce(EachObjectOnlyOnce other) {
            if (other.seen != null) {
                seen = (IdentityHashSet) other.seen.clone();
            }
        }

        @Override
        public boolean accepts(Object obj) {
            // add returns false for an object already in the set, which rejects it.
            return seen.add(obj);
        }

        @Override
        public Object clone() {
            return new EachObjectOnlyOnce(this);
        }
    }

    @Override
    public boolean anyMatch(FieldSandbox sandbox, ArrayList chain, FieldDataProvider provider, Slot slot) {
        Field field = (Field) chain.get(chain.size() - 1);
        // Resolved without a slot; the slot is used only for canRead on the targets.
        Object object = resolve(sandbox, chain, provider, null, null, null);
        // With no destination the test is whether anything was reached; any iterator, even an
        // empty one, counts.
        if (field == null) {
            return object != null;
        }
        else {
            if (object instanceof FieldDataProvider) {
                return field.canRead(sandbox, (FieldDataProvider) object, slot);
            }
            else if (object instanceof ExtIterator) {
                // True as soon as one reached provider can read the field; false when none can or
                // the iterator is empty.
                ExtIterator iterator = (ExtIterator) object;
                iterator.reset();
                while (iterator.hasNext()) {
                    FieldDataProvider provider2 = (FieldDataProvider) iterator.next();
                    if (field.canRead(sandbox, provider2, slot)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public Slot mergeSlots(FieldSandbox sandbox, ArrayList chain, FieldDataProvider provider) {
        Field field = (Field) chain.get(chain.size() - 1);
        // No destination field means no slot.
        if (field == null) {
            return null;
        }
        else {
            Slot tempSlot = null;
            Slot returnSlot = null;
            Object object = resolve(sandbox, chain, provider, null, null, null);
            if (object instanceof FieldDataProvider) {
                tempSlot = field.getSlot(sandbox, (FieldDataProvider) object);
                returnSlot = tempSlot;
            }
            else if (object instanceof ExtIterator) {
                ExtIterator iterator = (ExtIterator) object;
                iterator.reset();
                // Non-null slots are united into the first one found, which is widened in place:
                // slots 2–5 and 4–9 give 2–9; the result is null if every slot is null.
                while (iterator.hasNext()) {
                    FieldDataProvider provider2 = (FieldDataProvider) iterator.next();
                    tempSlot = field.getSlot(sandbox, provider2);
                    if (tempSlot != null) {
                        if (returnSlot == null) {
                            returnSlot = tempSlot;
                        }
                        else {
                            returnSlot.setStart(Math.min(returnSlot.getStart(), tempSlot.getStart()));
                            returnSlot.setEnd(Math.max(returnSlot.getEnd(), tempSlot.getEnd()));
                        }
                    }
                }
            }
            return returnSlot;
        }
    }

    @Override
    public ExtIterator mergeIterators(FieldSandbox sandbox, ArrayList chain, FieldDataProvider provider) {
        Field field = (Field) chain.get(chain.size() - 1);
        if (field == null) {
            return null;
        }
        else {
            ExtIterator returnIterator = null;
            ArrayList iteratorList = null;
            // A single target gives the field's iterator as it is; for an iterator target only the
            // per-provider iterators that are non-empty after reset are kept.
            Object object = resolve(sandbox, chain, provider, null, null, null);
            if (object instanceof FieldDataProvider) {
                returnIterator = field.getIterator(sandbox, (FieldDataProvider) object);
            }

            else if (object instanceof ExtIterator) {
                ExtIterator iterator = (ExtIterator) object;
                iterator.reset();
                while (iterator.hasNext()) {
                    FieldDataProvider provider2 = (FieldDataProvider) iterator.next();
                    ExtIterator tempIterator = field.getIterator(sandbox, provider2);
                    if (tempIterator != null) {
                        tempIterator.reset();
                        if (tempIterator.hasNext()) {
                            if (iteratorList == null) {
                                iteratorList = new ArrayList();
                            }
                            iteratorList.add(tempIterator);
                        }
                    }
                }
                // The kept iterators are combined in a SlotChangeIterator; with none,
                // returnIterator is still null and null is returned.
                if (iteratorList != null) {
                    return new SlotChangeIterator((ExtIterator[]) iteratorList.toArray(new ExtIterator[iteratorList.size()]));
                }
            }
            return returnIterator;
        }
    }

    @Override
    public String getDisplayName() {
        return ".";
    }

    @Override
    public int getArity() {
        return 6;
    }

    @Override
    public boolean isGrouped() {
        return true;
    }

    @Override
    public int getCombinedMode(ArrayList chain) {
        // 0 for a null or empty chain or one ending on a bare reference; otherwise the destination
        // field's range kind.
        if (chain == null || chain.isEmpty()) {
            return 0;
        }
        else {
            Field destination = (Field) chain.get(chain.size() - 1);
            if (destination == null) {
                return 0;
            }
            else {
                return destination.getRangeKind();
            }
        }
    }
    
    /**
     * Expands one reference for each object it is given, serving as the first step of a loop walk
     * or as the inner provider of a BasicNestedIterator.
     */
    static class RefIteratorProvider implements ExtIteratorProvider {
        private FieldSandbox sandbox;
        private ReferenceInterface field;
        private Slot slot;
        private int providerIndex = -1;

        public RefIteratorProvider(FieldSandbox sandbox, ReferenceInterface field, Slot slot, int providerIndex) {
            this.sandbox = sandbox;
            this.field = field;
            this.slot = slot;
            // The index is kept only when the sandbox has current providers; otherwise it is -1
            // and getIterator never touches them.
            if (sandbox instanceof Sandbox && ((Sandbox) sandbox).currentProviders != null) {
                this.providerIndex = providerIndex;
            }
            else {
                this.providerIndex = -1;
            }
        }

        @Override
        public ExtIterator getIterator(Object object) {
            FieldDataProvider currentProvider = null;
            try {
                ReferenceInterface refObj = (ReferenceInterface) field;

                // The current provider at the index is cleared while the reference resolves and
                // restored in finally, even if resolve2 throws.
                if (providerIndex != -1) {
                    currentProvider = ((Sandbox) sandbox).currentProviders.getCurrent(providerIndex);
                    ((Sandbox) sandbox).currentProviders.setCurrent(providerIndex, (Object) null);
                }

                Object result = refObj.resolve2(sandbox, (FieldDataProvider) object, slot);


                // A provider becomes a one-element iterator, and a Project is prepared first; an
                // iterator passes through; anything else, null included, gives null.
                if (result instanceof FieldDataProvider) {
                	if(result instanceof Project)
                	{
                		((Project)result).prepare(sandbox);
                	}

                    return new OneObjectExtIterator(result);
                }
                else if (result instanceof ExtIterator) {                	
                    return (ExtIterator) result;
                }
                else {
                    return null;
                }
            }
            finally {
                if (providerIndex != -1) {
                    ((Sandbox) sandbox).currentProviders.setCurrent(providerIndex, (Object) currentProvider);
                }
            }
        }
    }    
}

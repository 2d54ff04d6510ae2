package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.ViewFieldListProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.BasicNestedIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.Slot;

import java.util.Stack;
import java.util.Vector;

/**
 * <p><code>ReportIterator</code> traverses the data elements of a report</p>
 */
public class ReportIterator extends ExtIteratorAdapter implements FieldIteratorProvider.GroupByIteratorProvider {

	private Sandbox sandbox;

    private Report report;

    private Vector<LevelData> levels;	// vector of level break objects
    private int levelIndex;		// index of current level break object
    private LevelData current;		// current level break object
    private LevelData pagedLevel;

    public boolean limitReached;

    public FieldIteratorProvider iteratorProvider;

    public long getLevelId(int level) {
        return levels.get(level).id;
    }

    /* (non-Javadoc)
     * @see com.selsaza.psnext.fieldengine.FieldIteratorProvider.GroupByIteratorProvider#iterateGroup(int)
     */
    @Override
    public ExtIterator iterateGroup(int fieldId) {
        // Looks for a group iterator on the current level first, then on the enclosing levels from
        // innermost outward, so the nearest grouped block over the field wins. Null when no level
        // groups by this field.
        ExtIterator iterator = getIteratorForLevel(fieldId, current);
        if (iterator == null) {
            for (int i = levelIndex-1; i>= 0; i--) {
                ExtIterator levelIterator = getIteratorForLevel(fieldId, levels.elementAt(i));
                if (levelIterator != null) {
                    return levelIterator;
                }
            }
            return null;
        } else {
            return iterator;
        }
    }

    public ExtIterator getIteratorForLevel(int fieldId, LevelData level) {
        // Only group blocks whose provider id equals the requested field expose an iterator; any
        // other block yields null even when it is grouped by something else.
        if (level.block.hasGroupField()) {
            if (level.block.getProviderId() == fieldId) {
                return getLevelIterator(level);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public ExtIterator getLevelIterator(LevelData level) {
        // Only grouped or limited data iterators expose a group list. A limited iterator forwards
        // to the iterator it wraps, which returns null unless that iterator is grouped.
        if (level.dataIterator instanceof GroupBySortIterator) {
            return ((GroupBySortIterator)level.dataIterator).groupIterator();
        } else if (level.dataIterator instanceof LevelData.LimitedExtIterator ) {
            return ((LevelData.LimitedExtIterator)level.dataIterator).getListIterator();
        } else
            return null;
    }

    /**
     * <p><code>LevelData</code> saves all the information that is required to
     * recreate a level break in the data.</p>
     */
    class LevelData {
        public long id;		// sequence number of this level
        public int skipCount;	// amount of levels being skipped below this one
        public int position;	// position in data collection
        public Block block;
        public ExtIterator itemIterator;	// child lines and breaks
        public ExtIterator dataIterator;	// iterator for data
        public boolean empty = false;	// no data found in block
        public boolean matched = false; // current row matches the level
        public Stack stack = new Stack();

        /**
         * Copy used when a ReportIterator is cloned for look-ahead. The iterators are cloned so
         * the copy can advance without moving the original. id, position, skipCount and matched
         * are not copied and stay at their defaults.
         */
        public LevelData(LevelData toCopy) {
            this.block = toCopy.block;
            this.itemIterator = (ExtIterator)toCopy.itemIterator.clone();
            if (toCopy.dataIterator != null) {
                this.dataIterator = (ExtIterator)toCopy.dataIterator.clone();
            } else {
                this.dataIterator = null;
            }
            this.empty = toCopy.empty;
            FieldIteratorProvider.copyStack(toCopy.stack, stack);
        }

        /**
         * Builds a level for a block. The parent level is still the value of current while this
         * runs, so currentIterator() and getCurrentLevel refer to the enclosing level. The caller
         * assigns current only after construction.
         */
        public LevelData(Block block, FieldDataProvider provider) {
            this.block = block;
            this.id = levelCounter++;
            itemIterator = this.block.getChildList().itemIterator();
            itemIterator.reset();
            position = -1;
            dataIterator = null;
            // Saves the provider context before the block changes it. seekNext restores it with
            // popFrom when the level is popped.
            iteratorProvider.pushTo(stack);
            int viewTypeId = 0;
            ExtIterator parentIterator = null;
            if (getCurrentLevel(ReportIterator.this)!=null && getCurrentLevel(ReportIterator.this).block != null) {
                viewTypeId = ((PrimitiveBlock)ReportIterator.getCurrentLevel(ReportIterator.this).block).viewDefinitionId;
                parentIterator = currentIterator();
            }
            // A true result makes the caller set limitReached.
            matched = block.applyUpdaters(iteratorProvider, viewTypeId, provider, parentIterator);

            // apply block providers
            block.bindIterator(iteratorProvider);

            // create an iterator that traverses the data specified by the block
            ExtIterator base = null;
            if (block.isParentReference()) {
                // based on reference to parent - just reuse parent iterator
                base = currentIterator();
            } else {
                // based on specific iterate type
                switch (block.getIterateType()) {
                    // Case 0 falls through into case 99 on purpose, so both iterate the default
                    // context iteration.
                    case 0:
                        // Root blocks iterate the default iteration of context providers
                    case 99:
                    {
                        base = iteratorProvider.iteratorFor(0, (FieldIteratorProvider.FieldIteratorFilterProvider) null);
                        break;
                    }
                    // Takes the provider id of the root block when that block is not a group
                    // block. 99 is mapped to 0, the same default iteration used by cases 0 and 99.
                    case 103: {
                        // find the root class of the form and assign it
                        int iterate = 0;
                        if (block.getRootBlock() != null) {
                            if (!block.getRootBlock().hasGroupField()) {
                                iterate = block.getRootBlock().getProviderId();
                                if (iterate == 99)
                                    iterate = 0;
                            }
                        }
                        base = iteratorProvider.iteratorFor(iterate, (FieldIteratorProvider.FieldIteratorFilterProvider) null);
                        break;
                    }
                    default: {
                        // check if the iterator is not related to parent block
                        if (getCurrentLevel(ReportIterator.this)!=null && getCurrentLevel(ReportIterator.this).block != null &&
                                (getCurrentLevel(ReportIterator.this).block.hasGroupField() && 
                                        getSandbox(ReportIterator.this).getProviderRelation(getCurrentLevel(ReportIterator.this).block.getProviderId(), this.block.getProviderId()) != 0)) {
                            // When the parent is a group block with a view relation to this
                            // block's provider, the data is nested under each parent row instead
                            // of being set as a fresh context.
                            base = new BasicNestedIterator(
                                    currentIterator(),
                                    iteratorProvider.nestedGroupProvider(this.block));
                        } else {
                            // set the block as the provider
                            base = iteratorProvider.iteratorFor(this.block.getIterateType(), this.block);
                        }
                        break;
                    }
                }
            }
            // bind with specific providers
            if (base != null) {
                // Block types of 1000 and above are paged, and their data is used as is. Only
                // lower types get filtering, sorting and limits.
                if (((BasicBlock)this.block).loopType < 1000) {
                    // apply sorting and filtering
                    if (this.block.enabled)
                        dataIterator = iteratorProvider.filterIterator(base, this.block);
                    else
                        dataIterator = base;
                    if (this.block.getGroupBy() != null || this.block.getSortBy() != null)
                        dataIterator = GroupBySortIterator.groupBySort(iteratorProvider, dataIterator, this.block);

                    // set limits and offsets
                    int limit = ((BasicBlock)this.block).maxRecords;
                    // offset is zero-based here, while the offset formula gives a one-based start.
                    // For example, a formula value of 3 gives offset 2, so rows 1 and 2 are
                    // skipped.
                    int offset = 0;
                    if (((BasicBlock)this.block).maxRecField != null) {
                        FieldData pValue = ((BasicBlock)this.block).maxRecField.fetchData((FieldSandbox) getSandbox(ReportIterator.this), (FieldDataProvider) getSandbox(ReportIterator.this).getContextProvider(), (Slot) null);
                        if (pValue instanceof FieldIntegerData) {
                            limit = ((FieldIntegerData)pValue).intValue();
                        }
                    }
                    if (((BasicBlock)this.block).startRecField != null) {
                        FieldData pValue = ((BasicBlock)this.block).startRecField.fetchData((FieldSandbox) getSandbox(ReportIterator.this), (FieldDataProvider) getSandbox(ReportIterator.this).getContextProvider(), (Slot) null);
                        if (pValue instanceof FieldIntegerData) {
                            offset = ((FieldIntegerData)pValue).intValue() - 1;
                        }
                        if (offset < 0)
                            offset = 0;
                        // An offset with no positive limit would otherwise build no
                        // LimitedExtIterator, and the offset would be ignored. A limit of 10000
                        // keeps the offset in effect.
                        if (limit < 1 && offset != 0)
                            limit = 10000;
                    }
                    // in active mode limit all reports to five rows
                    if (iteratorProvider.active && (limit > 5 || limit < 1))
                        limit = 5;
                    // A limit below 1 means unlimited, so the iterator is not wrapped.
                    if (limit > 0) {
                        this.dataIterator = new LimitedExtIterator(dataIterator, offset,limit);
                   }

                    // reset the iterator so it can traverse the data
                    dataIterator.reset();
                } else {
                    // don't apply sorting or filtering to paged blocks, in case
                    // their data is only half loaded
                    dataIterator = base;
                }
                // mark as empty if there is no data
                this.empty = !dataIterator.hasNext();
            } else {
                // if there is no data just mark the empty flag
                dataIterator = null;
                // A null data iterator marks the level as empty. hasNext() then reports false for
                // it, and the level is popped.
                empty = true;
            }
        }

        /**
         * Passes over the first offset rows on reset, then returns at most limit rows.
         */
        class LimitedExtIterator extends ExtIteratorAdapter {
            public ExtIterator source;
            public int limit;
            public int offset;
            public int count;


            /**
             * Create a limited iterator that will traverse no more than
             * length records after the offset.
             *
             * @param in iterator to wrap
             * @param o offset
             * @param length limit
             */
            public LimitedExtIterator(ExtIterator in, int o, int length) {
                offset = o;
                // limit holds an absolute count that includes the skipped rows, because count also
                // counts the rows consumed while skipping. For example, offset 2 with length 5
                // gives limit 7.
                limit = length + offset;
                source = in;
            }

            /**
             * The copy leaves offset at 0, so resetting a clone does not skip the offset rows
             * again.
             */
            public LimitedExtIterator(LimitedExtIterator toCopy) {
                this.limit = toCopy.limit;
                this.source = (ExtIterator)toCopy.source.clone();
                this.count = toCopy.count;
            }

            /**
             * Rewind the iterator
             */
            @Override
            public void reset() {
                source.reset();
                count = 0;
                // Skipping goes through next(), so count ends at offset and the remaining budget
                // is limit minus offset.
                if (offset > 0) {
                    // skip record to start in the offset
                    while(hasNext() && count < offset)
                        next();
                }
            }


            /**
             * Extract the next element from the contained iterator and
             * count it against the limit
             *
             * @return an element
             */
            @Override
            public Object next() {
                count++;
                return source.next();
            }


            /**
             * Is there another element to read. This is a combination of
             * the contained iterator and a limit count
             *
             * @return true when an element can be read
             */
            @Override
            public boolean hasNext() {
                return count < limit && source.hasNext();
            }


            /**
             * Return the actual value of the element
             *
             * @return value
             */
            @Override
            public Object peek() {
                return source.peek();
            }

            /**
             * Return a clone of the limited iterator
             *
             * @return a clone
             */
            @Override
            public Object clone() {
                return new LimitedExtIterator(this);
            }

            /**
             * @return the group iterator of the wrapped iterator, if it is grouped
             */
            public ExtListIterator getListIterator() {
                if (source instanceof GroupBySortIterator)
                    return ((GroupBySortIterator)source).groupIterator();
                else
                    return null;
            }
        }

        /**
         * Verifies if there is an accepted row on the data collection
         *
         * @return true when there is an accepted row
         */
        public boolean hasAcceptedRow() {
            // True only when a row exists and the block accepts it. The row is peeked, not
            // consumed.
            return dataIterator != null
                && dataIterator.hasNext()
                && block.isNodeVisible(dataIterator.peek());
        }
    }
    
    
    /**
     * Main constructor for a report iterator. Since the iterator uses
     * the iteratorProvider to hold executing state it should be initiated
     * while the iteratorProvider is targeting it.
     * 
     * @param rep the report parameter that defines the blocks
     * @param iteratorProvider source of blocks data
     */
    public ReportIterator(Report rep, FieldIteratorProvider iteratorProvider) {
    	// The provider holds the traversal state. Construct while the provider is targeting this
    	// report.
    	this.sandbox = iteratorProvider.getSandbox();
        this.iteratorProvider = iteratorProvider;
        report = rep;
        levels = null;
        levelIndex = -1;
        current = null;
        pagedLevel = null;
        limitReached = false;
    }
    
    
    /**
     * Copy constructor used also by cloning
     * 
     * @param toCopy iterator to copy from
     */
    public ReportIterator(ReportIterator toCopy) {
        this.sandbox = toCopy.sandbox;
        report = toCopy.report;
        if (toCopy.levels != null) {
            levels = new Vector<LevelData>(toCopy.levels.size());
            for (int i=0; i<toCopy.levels.size(); i++) {
                levels.addElement(
                    new LevelData(
                        toCopy.levels.elementAt(i))
                    );
            }
        } else {
            levels = null;
        }
        levelIndex = toCopy.levelIndex;
        if (levelIndex >= 0) {
            // Levels were deep-copied above, so current must point into the new vector and not at
            // the source's level.
            current = levels.elementAt(levelIndex);
            pagedLevel = findPagedLevel();
        } else {
            current = null;
            this.pagedLevel = null;
        }
        this.iteratorProvider = toCopy.iteratorProvider;
    }


    @Override
    public Object clone() {
    		return new ReportIterator(this);
    }
    

    /**
     * Reset the iterator to the beginning. The first line of the first block is
     * read, and all of the iterator parameters are reset.
     */
    @Override
    public void reset() {
        // Clears previous state and restarts from the report's root block at level 0.
        iteratorProvider.commitSchedule();
        // setup the first level
        levelIndex = 0;
        current = new LevelData(report.getBlock(), null);
        if (current.matched) {
            limitReached = true;
        }
        applyLevelProvider(current.block, current.dataIterator);
        // create a vector with enough elements to fill the required levels
        levels = new Vector<LevelData>(8);
        // setSize grows the vector so setElementAt can store at levelIndex. Deeper levels are
        // added the same way in pushLevel.
        levels.setSize(levelIndex+1);
        levels.setElementAt(current,levelIndex);
        if (current.block.loopType >= 1000)
            pagedLevel = current;
        else
            pagedLevel = null;
        // move to the first line
        seekNext(0);
    }


    /**
     * Extract the current line from the iteration. After the extraction
     * the iterator advances to the next line. If a level break was
     * reached the level is popped and the next line in the result block
     * is read. If the end of the iteration is reached no line is extracted.
     *
     * @return the current line
     */
    @Override
    public Object next() {
        // The row is read before advancing, because advanceLevel changes current.
        Object result = peek();
        // move to next item
        advanceLevel(0);
        return result;
    }

    /**
     * Advance the level within due to next line or level push. The
     * desired level must be notified so the iterator can pop back
     * properly to that level, if required.
     *
     * @param targetLevel target level to pop to
     */
    public void advanceLevel(int targetLevel) {
        current.itemIterator.next();
        seekNext(targetLevel);
    }

    /**
     * This method looks for a current line to be returned by the iterator.
     * It examines the top level to find the next accepted line. If it is
     * a line, it is returned to the user. If it is a level push, then the
     * next level is found and so-on until and end is reached. At this point
     * the level is popped and the process continues on the level above.
     *
     * @param minLevel minimum level to pop to
     */
    private void seekNext(int minLevel) {
        // Loop invariant: either current is positioned on a ready line with data, or the level is
        // popped. It ends when a line is ready or when levelIndex drops below minLevel.
        while (true) {
            if (hasNext() && !isCurrentReady()) {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                // When the row fails the block rule, the same block is pushed again as a nested
                // level instead of the row being rendered. skipCount records this so the pop below
                // can resume the row.
                if (current.hasAcceptedRow() && current.block.isLoopingFor(peek())) {
                    // if the level has a block rule that is not being complied with
                    // just move to the next level, but make sure the row is accepted
                    current.skipCount++;
                    current.block.hierarchyLevel++;
                    pushLevel(current.block);
                } else {
                    // advance to the next object in the data collection
                    current.itemIterator.reset();
                    // advance to next row in data
                    if (hasNext()) {
                        // The data iterator is moved forward to the next row.
                        current.dataIterator.next();
                    }
                    applyLevelProvider(current.block, current.dataIterator);
                }
                continue;
            }

            // if there are more lines or levels return
            if (hasNext()) {
                // advance the position of the current paged level
                if (pagedLevel != null)
                    pagedLevel.position++;
                return;
            }

            // no more lines at this level pop up to the previous level
            iteratorProvider.popFrom(current.stack);
            levelIndex--;
            // minLevel keeps look-ahead copies from popping above the level they started at. When
            // it is passed, current becomes null and the iterator is exhausted.
            if (levelIndex < minLevel) {
                // if reached the bottom of the stack break out
                current = null;
                pagedLevel = null;
                return;
            }
            current = levels.elementAt(levelIndex);
            // locate the current paged block
            pagedLevel = findPagedLevel();
            // check if some level is to be popped from the level
            if (current.skipCount != 0) {
                current.skipCount--;
                current.block.hierarchyLevel--;
                // move to the next element in this level and continue
                if (current.dataIterator != null)
                    current.dataIterator.next();
                applyLevelProvider(current.block, current.dataIterator);
                // go back to the beginning of this level's items
                current.itemIterator.reset();
            } else {
                // move past the item that pushed the popped level
                current.itemIterator.next();
            }
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
        }
    }

    /**
     * Determine if the current position is a result of a line read. If it
     * is a level push then either the next line is read or if a skip
     * results in a line deeper than the current level then that line
     * is read.
     *
     * @return true if the current row can be read
     */
    private boolean isCurrentReady() {
        // Walks the current level's items until a line can be emitted. Block items push new levels
        // along the way.
        Object line = peek();
        while (current != null && current.itemIterator.hasNext()) {
            Object it = current.itemIterator.peek();
            // if it is a line then apply the select rule
            if (it instanceof Line) {
                if (((Line)it).excludes(line)) {
                    // excluded lines are skipped
                    current.itemIterator.next();
                    if (Thread.currentThread().isInterrupted()) {
                        return false;
                    }
                    continue;
                }
                // A merged line is emitted only if a later row, past the rows of this level, has
                // the line's provider id. The check runs on a cloned iterator inside pushState and
                // popState, so the real position and context do not change.
                if (((Line) it).isHeader()) {
                    // move a copy of the iterator past the rows of this level and
                    // check the providers of the rows that follow
                    this.iteratorProvider.pushState();
                    FieldIteratorProvider.GroupByIteratorProvider neighbors = this.iteratorProvider.groupBy;
                    try {
                        ReportIterator skipIterator = new ReportIterator(this);
                        // groupBy points at the clone during look-ahead so group lookups see the
                        // clone's levels. The finally block always restores it.
                        this.iteratorProvider.groupBy = skipIterator;
                        while (skipIterator.hasNext()) {
                            skipIterator.advanceLevel(levelIndex+1);
                            if (skipIterator.current != null && current != null
                                    && (skipIterator.levelIndex != levelIndex || skipIterator.current.block != current.block))
                                break;
                        }
                        while(skipIterator.hasNext()) {
                            Object skipData = skipIterator.peek();
                            FieldDataProvider provider;
                            if (skipData instanceof Field.RangeLimitedFDP) {
                                provider = ((Field.RangeLimitedFDP)skipData).getProvider();
                            } else {
                                provider = (FieldDataProvider)skipData;
                            }
                            if (provider.getFieldDataProviderId() == ((Line)it).getProviderId()) {
                                return true;
                            }
                            skipIterator.advanceLevel(levelIndex+1);
                            if (skipIterator.current != null && current != null
                                    && skipIterator.levelIndex == levelIndex && skipIterator.current.block == current.block)
                                break;
                            if (Thread.currentThread().isInterrupted()) {
                                return false;
                            }
                        }

                    } finally {
                        this.iteratorProvider.groupBy = neighbors;
                        this.iteratorProvider.popState();
                    }
                    current.itemIterator.next();
                } else if (((Line)it).isGroupExpanded()) {
                    // look ahead on a copy of the iterator to decide whether
                    // the line is accepted
                    this.iteratorProvider.pushState();
                    // The line is hidden during look-ahead and restored in finally. accept is
                    // called only when advancing the clone ends the traversal or stays on the same
                    // item.
                    boolean oldhide = ((Line)it).hidden;
                    ((Line)it).hidden = true;
                    FieldIteratorProvider.GroupByIteratorProvider neighbors = this.iteratorProvider.groupBy;
                    try {
                        ReportIterator skipIterator = new ReportIterator(this);
                        this.iteratorProvider.groupBy = skipIterator;
                        if (skipIterator.hasNext()) {
                            skipIterator.advanceLevel(levelIndex+1);
                            if (skipIterator.current == null
                                || skipIterator.current.itemIterator.peek() == current.itemIterator.peek()) {
                                ((Line)it).accept(line);
                            }
                        } else { 
                            ((Line)it).accept(line);
                        }
                        if (Thread.currentThread().isInterrupted())
                            return false;
                        else
                            return true;

                    } finally {
                        this.iteratorProvider.groupBy = neighbors;
                        ((Line)it).hidden = oldhide;
                        this.iteratorProvider.popState();
                    }
                } else {
                    return true;
                }
            } else if (it instanceof Block) {
                Block nb = (Block)it;
                if (!nb.isExcluded(line)) {

                    // push the block as a new level
                    pushLevel(nb);
                    // An empty level is left pushed. The caller's loop then finds hasNext false
                    // and pops it.
                    if (current.empty || !hasNext()) {
                        // drop empty blocks or blocks that return nothing
                        nb.setActive(false);
                        return false;
                    }
                    nb.setActive(true);
                    // advance to the next level again
                    line = peek();
                } else {
                    nb.setActive(false);
                    // go to the next item in the layout
                    current.itemIterator.next();
                }
            } else {
                // unknown type just return not ready
                return false;
            }
             if (Thread.currentThread().isInterrupted()) {
                    return false;
            }
        }
        return false;
    }

    /**
     * Push a new level for the given block, bound to the current data
     * object.
     *
     * @param nb block to push
     */
    public void pushLevel(Block nb) {
        // Bind the new level to the parent's current row. The row must be read before current is
        // replaced.
        levelIndex++;
        FieldDataProvider provider = null;
        if (hasNext()) {
            Object dataObject = peek();
            if (dataObject instanceof Field.RangeLimitedFDP) {
                provider = ((Field.RangeLimitedFDP)dataObject).getProvider();
            } else {
                provider = (FieldDataProvider)dataObject;
            }
        }
        current = new LevelData(nb, provider);
        if (current.matched) {
            limitReached = true;
        }
        // Truncates any deeper levels left from earlier pushes, then stores the new level.
        levels.setSize(levelIndex+1);
        levels.setElementAt(current,levelIndex);
        // apply the pushed block providers
        applyLevelProvider(current.block, current.dataIterator);
        // switch to the paged block iterator
        if (current.block.loopType >= 1000) {
            pagedLevel = current;
        }
    }


    /**
     * Publishes the level's current row as the context for its provider id. Group blocks and
     * levels with no data publish null under the block's provider id.
     */
    private void applyLevelProvider(Block block, ExtIterator dataIterator) {
        FieldDataProvider provider;
        int providerID;
        if (!block.hasGroupField() && dataIterator != null
            && dataIterator.hasNext()) {
            if (dataIterator.peek() instanceof Field.RangeLimitedFDP) {
                provider = ((Field.RangeLimitedFDP)dataIterator.peek()).getProvider();
            } else {
                provider = (FieldDataProvider)dataIterator.peek();
            }
            providerID = provider.getFieldDataProviderId();
        } else {
            provider = null;
            providerID = block.getProviderId();
            // Provider ids below -1 are mapped to their view type when the sandbox knows them.
            if (providerID < -1) {
                // for foreign anchors use its local view as the provider id
                ViewFieldListProvider fp = sandbox.getViewFieldListProvider(providerID);
                if (fp != null)
                    providerID = fp.getViewType();
            }
        }
        if (provider instanceof FieldIteratorProvider.GlobalValueWrapper) {
            this.iteratorProvider.context = ((FieldIteratorProvider.GlobalValueWrapper)provider).getValue();
        }
        this.iteratorProvider.putContext(providerID, (Object) provider);
        // apply report specific context providers
        if (report.specificProviders != null) {
            for(SpecificFDPProvider specificProvider : report.specificProviders)
                specificProvider.applyFilter(sandbox, this.iteratorProvider, null);
        }
    }


    /**
     * Returns the current data object at the iterator position, or null
     * when there is no current level.
     *
     * @return current data object
     */
    @Override
    public Object peek() {
        // Assumes the current level has a data iterator. An empty level has a null one here.
        if (current != null)
            return current.dataIterator.peek();
        return null;
    }


    @Override
    public boolean hasNext() {
        if (current != null && current.dataIterator != null)
            return current.dataIterator.hasNext();
        return false;
    }



     private static final ReportFieldDataProvider defaultProvider = new ReportFieldDataProvider();

    /**
     * A single-element iterator. After reset it gives the shared default provider once.
     */
    class ReportFieldDataProviderIterator extends ExtIteratorAdapter {
        private ReportFieldDataProvider provider;


        public ReportFieldDataProviderIterator(
            ReportFieldDataProviderIterator toCopy) {
            this.provider = toCopy.provider;
        }

        /**
         * Move to first field descriptor
         */
        @Override
        public void reset() {
            provider = ReportIterator.getDefaultProvider();
        }

        /**
         * Check if there is another descriptor available
         *
         * @return true, if at least one more descriptor
         */
        @Override
        public boolean hasNext() {
            return provider != null;
        }

        /**
         * Extract the descriptor without consuming it
         *
         * @return descriptor's value
         */
        @Override
        public Object peek() {
            return provider;
        }

        /**
         * Return the descriptor and consume it
         *
         * @return the descriptor
         */
        @Override
        public Object next() {
            ReportFieldDataProvider value = provider;
            this.provider = null;
            return value;
        }

        /**
         * Return a copy of this iterator
         *
         * @return the field descriptor iterator
         */
        @Override
        public Object clone() {
            return new ReportFieldDataProviderIterator(this);
        }
    }


    public Block getPagedBlock() {
        if (pagedLevel != null)
            return pagedLevel.block;
        else
            return null;
    }



    public long levelCounter = 0L;
    public ExtIterator currentIterator() {
        return getLevelIterator(current);
    }



    /**
     * <p>Get the current paged level. If no level is paged
     * null is returned</p>
     *
     * @return the level with the current paged block
     */
    public LevelData findPagedLevel() {
        // The innermost paged level wins. Null when no level on the stack is paged.
        if (current.block.loopType >= 1000)
            return current;
        for (int i = levelIndex-1; i>=0; i--) {
            LevelData pl = levels.elementAt(i);
            if (pl.block.loopType >= 1000)
                return pl;
        }
        return null;
    }


    public int getLevelIndex() {
        return levelIndex;
    }



    public Line getCurrentLine() {
        if (current != null && current.itemIterator.hasNext()) {
            Object it = current.itemIterator.peek();
            if (it instanceof Line)
                return (Line)it;
            else
                return null;
        }
        return null;
    }



	public static LevelData getCurrentLevel(ReportIterator reportIterator ) {
		return reportIterator.current;
	}



	public static Sandbox getSandbox(ReportIterator reportIterator) {
		return reportIterator.sandbox;
	}



	public static ReportFieldDataProvider getDefaultProvider() {
		return defaultProvider;
	}
}

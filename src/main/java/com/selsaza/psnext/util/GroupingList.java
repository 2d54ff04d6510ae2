/*
 * Builds a flat outline from items that each carry an outline level, adding generated child nodes
 * and one group node per item. For every item, a key from detachNode selects a list of
 * DataAccessors; each accessor yields a child node, followed by the group node, all placed at
 * computed indices. history keeps the last item's key, item, start index and child count for each
 * level. With it, a sibling can reuse the leading child nodes whose values match its predecessor,
 * and a deeper item starts after its parent's children and group node. Subclasses supply the three
 * node factories, and updateHierarchy runs once after every item is added.
 */
package com.selsaza.psnext.util;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class GroupingList
    extends OutlineList
{
    public interface DataAccessor
    {
        public Object getValue(Object value)
            throws Exception;
    }
    
    /**
     * Per-level record of the most recent item: its key and item for sibling comparison, the index
     * where its nodes began, and how many child nodes its key's accessors define.
     */
    static class LevelData
    {
        public Object key;
        public Object item;
        public int start;
        public int childCount;
        
        public LevelData(Object key, Object item, int start, int childCount)
        {
            this.key = key;
            this.item = item;
            this.start = start;
            this.childCount = childCount;
        }
    }

    public GroupingList(ExtIterator iter, Outliner o, HashMap keysToAccessors)
    {
        ArrayList history = new ArrayList();
        int currentLevel = 0;
        // Level of the previous item; the starting -99 is below any level, so the first item never
        // compares with a predecessor.
        int rise = -99;
        Object lastItem = null;
        
        iter.reset();
        while (iter.hasNext())
        {
            Object item = iter.next();
            int level = o.getLevelOf(item);
            int startNest = 0;
            // Level not deeper than the previous item: start where the last item at this level
            // started. Deeper: start after the parent's child nodes and group node, so a parent
            // starting at 4 with 2 children gives 4 + 2 + 1 = 7.
            if (level < currentLevel)
            {
                startNest = ((LevelData)history.get(level)).start;
            }
            else if (level > 0)
            {
                LevelData levelData = (LevelData)history.get(level-1);
                startNest = levelData.start + levelData.childCount + 1;
            }
            int index = startNest;
            
            int childBase = 0;  // starting child to generate in new group
            Object key = detachNode(item);
            
            // determine what level is shared with the same
            // parent, if any (we remember the last child
            // to decide this).
            ArrayList accessors = (ArrayList)keysToAccessors.get(key);
            // Sharing applies only when this item is not deeper than the previous one and the last
            // item at its level used the same key.
            if ((level <= rise) && (accessors != null))
            {
                LevelData levelData = (LevelData)history.get(level);
                if (levelData.key.equals(key))
                {
                    // get the first child different from the last one of the same parent, if any.
                    childBase = firstDifference(levelData.item, item, accessors);
                    // Skips the leading children whose values match: with accessors A, B, C and
                    // previous values (1, 2, 3) against (1, 2, 9), childBase is 2, so only C's
                    // child is created, at startNest + 2, and the group node follows at startNest
                    // + 3.
                    index += childBase;
                }
            }
            
            // construct actual data nodes for the new grouping
            if (accessors != null)
            {
                for (int i = childBase; i < accessors.size(); ++i)
                {
                    DataAccessor accessor = (DataAccessor)accessors.get(i);

                    try
                    {
                        MutableOutlineNode childNode = createChildNode(key, accessor, item);
                        add(childNode);
                        childNode.getChildIndex(index);
                        ++index;
                    }
                    catch(Exception e)
                    {
                        // A failing accessor or factory is reported and skipped; index is not
                        // advanced, so the following nodes close the gap.
                        Verify.reportException(e, "Shouldn't happen");
                    }
                }
            }
            
            // create grouping node object for this group. 
            MutableOutlineNode groupNode = createGroupNode(item);
            
            add(groupNode);
            groupNode.getChildIndex(index);
            
            // adjust history
            LevelData levelData = new LevelData(key, item, startNest, (accessors != null)? accessors.size(): 0);
            
            // Overwrites the entry for this level, or appends one when the list is shorter.
            if (level >= history.size())
            {
                history.add(levelData);
            }
            else
            {
                history.set(level, levelData);
            }
            
            // currentLevel is one past this level, so comparing the next item's level against it
            // separates sibling-or-shallower from deeper.
            currentLevel = level + 1;
            rise = level;
        }
        updateHierarchy();
    }
    
    public abstract Object detachNode(Object item);
    public abstract MutableOutlineNode createGroupNode(Object item);
    public abstract MutableOutlineNode createChildNode(Object key, DataAccessor accessor, Object item);
    
    /**
     * Overridable equality used by firstDifference. The default calls equals on the first value,
     * so a null first value raises a NullPointerException, which firstDifference catches like an
     * accessor failure.
     */
    public boolean isSameValue(Object value1, Object value2)
    {
        return value1.equals(value2);
    }
    
    /**
     * Counts how many leading accessors give equal values for the two items, stopping at the first
     * difference. Any exception makes it return accessors.size(), so no child nodes are
     * regenerated.
     */
    private int firstDifference(Object item1, Object item2, ArrayList accessors)
    {
        int index=0;
        while (index < accessors.size())
        {
            DataAccessor accessor = (DataAccessor)accessors.get(index);
            try
            {
                Object value1 = accessor.getValue(item1);
                Object value2 = accessor.getValue(item2);
                if (!isSameValue(value1, value2)) break;
                ++index;
            }
            catch(Exception e)
            {
                index = accessors.size();
                break;
            }
        }
        return index;
    }
}

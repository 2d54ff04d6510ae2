package com.selsaza.psnext.util;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * A list (or combo box) model holding the elements of an ExtIterator, read when made and again
 * on refresh.
 */
public class IteratorListModel extends AbstractListModel implements ComboBoxModel
{
    public static final long serialVersionUID = 1L;

    private final ExtIterator iterator;
    private final boolean includeNone;
    private final List<Object> items = new ArrayList<Object>();
    private Object selected;

    public IteratorListModel(ExtIterator iterator)
    {
        this(iterator, false);
    }

    /** @param includeNone whether the first entry is an empty one (null) */
    public IteratorListModel(ExtIterator iterator, boolean includeNone)
    {
        this.iterator = iterator;
        this.includeNone = includeNone;
        load();
    }

    private void load()
    {
        items.clear();
        if (includeNone)
            items.add(null);
        if (iterator != null) {
            iterator.reset();
            while (iterator.hasNext())
                items.add(iterator.next());
        }
    }

    /** Reads the elements again. */
    public void refresh()
    {
        int oldSize = items.size();
        load();
        if (oldSize > 0)
            fireIntervalRemoved(this, 0, oldSize - 1);
        if (!items.isEmpty())
            fireIntervalAdded(this, 0, items.size() - 1);
    }

    /** Reads the iterator's elements again and tells the list its contents changed. */
    public void update()
    {
        load();
        fireContentsChanged(this, 0, Math.max(0, items.size() - 1));
    }

    /** Tells the list that the element changed (its text, say). */
    public void itemChanged(Object item)
    {
        int i = items.indexOf(item);
        if (i >= 0)
            fireContentsChanged(this, i, i);
    }

    @Override
    public int getSize()
    {
        return items.size();
    }

    @Override
    public Object getElementAt(int index)
    {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    public int indexOf(Object item)
    {
        return items.indexOf(item);
    }

    @Override
    public void setSelectedItem(Object item)
    {
        if (selected == null ? item != null : !selected.equals(item)) {
            selected = item;
            fireContentsChanged(this, -1, -1);
        }
    }

    @Override
    public Object getSelectedItem()
    {
        return selected;
    }
}

package com.selsaza.psnext.util;

import java.util.Collection;
import java.util.Vector;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListModel;

/**
 * List with a DefaultListModel unless given another model; elements can be added to it directly
 * and selected by value.
 */
public class ExtJList extends JList
{
    public ExtJList()
    {
        super(new DefaultListModel());
    }

    public ExtJList(Object[] items)
    {
        this();
        for (Object o : items)
            addElement(o);
    }

    public ExtJList(Vector items)
    {
        this(items.toArray());
    }

    public ExtJList(ListModel model)
    {
        super(model);
    }

    /** Adds the element at the end (the model becomes a DefaultListModel if it is not one). */
    public void addElement(Object element)
    {
        ListModel model = getModel();
        if (!(model instanceof DefaultListModel)) {
            DefaultListModel copy = new DefaultListModel();
            for (int i = 0; i < model.getSize(); i++)
                copy.addElement(model.getElementAt(i));
            setModel(copy);
            model = copy;
        }
        ((DefaultListModel) model).addElement(element);
    }

    /** The number of elements (Component.size() is taken: it gives the size on screen). */
    public int getElementCount()
    {
        return getModel().getSize();
    }

    /** The elements, in the given array if they fit (as Collection.toArray). */
    public <T> T[] toArray(T[] array)
    {
        List<Object> all = new ArrayList<Object>();
        for (int i = 0; i < getElementCount(); i++)
            all.add(getModel().getElementAt(i));
        return all.toArray(array);
    }

    /** Selects the elements of the collection (and only them). */
    public void setSelectedItems(Collection items)
    {
        clearSelection();
        ListModel model = getModel();
        for (int i = 0; i < model.getSize(); i++)
            if (items.contains(model.getElementAt(i)))
                addSelectionInterval(i, i);
    }
}

package com.selsaza.psnext.util;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A preference list with one active item (the view's layout, columns ...). The list can be saved
 * (its items and active item remembered) and reloaded (back to what was saved).
 */
public abstract class ActiveItemPreferenceList extends PreferenceList
{
    public static final long serialVersionUID = 1L;

    /** Internal id of the active item, kept when the list is streamed. */
    private long activeItemId = -1L;
    private transient PreferenceItem activeItem;
    private transient Sandbox sandbox;
    private transient List<PreferenceItem> savedItems;
    private transient long savedActiveItemId = -1L;
    private transient List<ChangeListener> listeners;

    public ActiveItemPreferenceList()
    {
        super();
    }

    public ActiveItemPreferenceList(String name)
    {
        super(name);
    }

    public ActiveItemPreferenceList(PreferenceList reference, Criteria criteria, boolean shared)
    {
        super(reference, criteria, shared);
        if (reference instanceof ActiveItemPreferenceList)
            activeItemId = ((ActiveItemPreferenceList) reference).activeItemId;
    }

    // ---- copying: called copyFiltered or withCriteria by the subclasses; each gives the other ----

    @Override
    public PreferenceList copyFiltered(Criteria criteria, boolean shareItems)
    {
        return withCriteria(criteria, shareItems);
    }

    public PreferenceList withCriteria(Criteria criteria, boolean shareItems)
    {
        return copyFiltered(criteria, shareItems);
    }

    // ---- the active item ----

    /** The active item: the one set, else the one of the streamed id, else the first. */
    public PreferenceItem getActiveItem()
    {
        if (activeItem != null && !containsItem(activeItem))
            activeItem = null;
        if (activeItem == null && activeItemId != -1L)
            activeItem = findItemById(activeItemId);
        if (activeItem == null) {
            Iterator it = iterator();
            if (it.hasNext())
                activeItem = (PreferenceItem) it.next();
        }
        return activeItem;
    }

    public void setActiveItem(PreferenceItem item)
    {
        setActiveItem(item, true);
    }

    /** Makes the item the active one; the listeners hear of it when notify is set. */
    public void setActiveItem(PreferenceItem item, boolean notify)
    {
        activeItem = item;
        activeItemId = item == null ? -1L : item.getInternalId();
        if (notify)
            notifyChanged();
    }

    public PreferenceItem getActive()
    {
        return getActiveItem();
    }

    public PreferenceItem getSelected()
    {
        return getActiveItem();
    }

    /** No item is set active any more (getActiveItem falls back to the first one); nobody is told. */
    public void clearActiveItem()
    {
        setActiveItem(null, false);
    }

    /** Adds the item, made the active one if makeCurrent; returns it. */
    public PreferenceItem addItem(PreferenceItem item, boolean makeCurrent)
    {
        addItem(item);
        if (makeCurrent)
            setActiveItem(item);
        return item;
    }

    /**
     * The user's own copy of the (shared) item in this list: another item of the same internal id;
     * with create, a copy of the item is added (and made the active one) when there is none.
     */
    public PreferenceItem getPreferenceFor(PreferenceItem item, boolean create)
    {
        for (Iterator it = iterator(); it.hasNext();) {
            Object o = it.next();
            if (o != item && o instanceof PreferenceItem
                    && ((PreferenceItem) o).getInternalId() == item.getInternalId())
                return (PreferenceItem) o;
        }
        return create ? addItem((PreferenceItem) item.clone(), true) : item;
    }

    /** Adds the item at the end of the list, not sorted. */
    public void appendItem(PreferenceItem item)
    {
        getItems().add(item);
    }

    public void remove(PreferenceItem item)
    {
        removeItem(item);
        if (item == activeItem)
            setActiveItem(null);
    }

    public void clearItems()
    {
        reset();
        activeItem = null;
        activeItemId = -1L;
    }

    public PreferenceItem findByName(String name)
    {
        return getByName(name);
    }

    public PreferenceItem findByInternalId(long internalId)
    {
        return findItemById(internalId);
    }

    public String createUniqueName(String baseName)
    {
        return makeUniqueName(baseName);
    }

    public void setName8(String name)
    {
        setName(name);
    }

    public void setSandbox(Sandbox sandbox)
    {
        attach(sandbox);
    }

    /**
     * Binds the list to the sandbox (lists keeping their own sandbox take it in attach, bindSandbox
     * or isValid); true when it is now bound to one.
     */
    public boolean bindSandbox(Sandbox sandbox)
    {
        this.sandbox = sandbox;
        super.setSandbox(sandbox);
        return sandbox != null;
    }

    public boolean attach(Sandbox sandbox)
    {
        return bindSandbox(sandbox);
    }

    public Sandbox getSandbox()
    {
        return sandbox;
    }

    /** Keeps only the items the criteria accept. */
    public void pruneByCriteria(Criteria criteria)
    {
        if (criteria == null)
            return;
        List<PreferenceItem> drop = new ArrayList<PreferenceItem>();
        for (Iterator it = iterator(); it.hasNext();) {
            PreferenceItem item = (PreferenceItem) it.next();
            if (!criteria.accepts(item))
                drop.add(item);
        }
        for (PreferenceItem item : drop)
            remove(item);
    }

    // ---- save and reload ----

    /** Remembers the items and the active item (reload goes back to them). */
    public void save()
    {
        savedItems = new ArrayList<PreferenceItem>();
        for (Iterator it = iterator(); it.hasNext();)
            savedItems.add((PreferenceItem) it.next());
        getActiveItem();
        savedActiveItemId = activeItemId;
    }

    public void commit()
    {
        save();
    }

    /** Goes back to the items and active item saved last (nothing changes if none was). */
    public void reload()
    {
        if (savedItems == null)
            return;
        reset();
        for (PreferenceItem item : savedItems)
            appendItem(item);
        activeItem = null;
        activeItemId = savedActiveItemId;
        notifyChanged();
    }

    // ---- listeners ----

    public void addChangeListener(ChangeListener l)
    {
        if (listeners == null)
            listeners = new ArrayList<ChangeListener>();
        listeners.add(l);
    }

    public void removeChangeListener(ChangeListener l)
    {
        if (listeners != null)
            listeners.remove(l);
    }

    /** Tells the listeners that the list or its active item changed. */
    public void notifyChanged()
    {
        if (listeners == null)
            return;
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : new ArrayList<ChangeListener>(listeners))
            l.stateChanged(e);
    }

    public void notifyListeners()
    {
        notifyChanged();
    }

    /**
     * Broadcasts message 186 on the list's sandbox, so the panels listening there reload their
     * controls and models from the active item.
     */
    public void refreshView()
    {
        Sandbox sb = getSandbox();
        if (sb != null)
            sb.getMessageDispatcher().sendMessage(this, 186);
    }

    // ---- options dialog ----

    /** The key of the title of the list in the options dialog; getEditorTitle gives it. */
    public String getItemListKey(UserOptionsMasterDialog dlg, UserOptionsTreeNode node)
    {
        return super.getEditorTitle(dlg, node);
    }

    @Override
    public String getEditorTitle(UserOptionsMasterDialog dlg, UserOptionsTreeNode node)
    {
        return getItemListKey(dlg, node);
    }

    /** The text shown when items are imported into the list; null for none. */
    public String getImportMessage(UserOptionsMasterDialog dlg, UserOptionsTreeNode node)
    {
        return null;
    }

    // ---- combo box models of the items ----

    /** The items the criteria accept; the selection is the list's active item. */
    public ComboBoxModel createModel(Criteria criteria)
    {
        return new ItemModel(criteria) {
            public static final long serialVersionUID = 1L;

            @Override
            protected PreferenceItem getActive()
            {
                return getActiveItem();
            }

            @Override
            protected void setActive(PreferenceItem item)
            {
                setActiveItem(item);
            }
        };
    }

    /** The selection is the active item of the view. */
    public ComboBoxModel createProviderModel(Criteria criteria, final ActivePreferenceItemProvider provider)
    {
        return new ItemModel(criteria) {
            public static final long serialVersionUID = 1L;

            @Override
            protected PreferenceItem getActive()
            {
                return provider.getActivePreferenceItem();
            }

            @Override
            protected void setActive(PreferenceItem item)
            {
                provider.setActivePreferenceItem(item);
            }
        };
    }

    /** The selection is the active item of the preference manager. */
    public ComboBoxModel createManagedModel(Criteria criteria, final ActivePreferenceManager manager)
    {
        return new ItemModel(criteria) {
            public static final long serialVersionUID = 1L;

            @Override
            protected PreferenceItem getActive()
            {
                return manager.getActiveItem();
            }

            @Override
            protected void setActive(PreferenceItem item)
            {
                manager.setActiveItem(item);
            }
        };
    }

    private abstract class ItemModel extends IteratorListModel
    {
        public static final long serialVersionUID = 1L;

        ItemModel(Criteria criteria)
        {
            super(new CriteriaExtIterator(itemsOf(ActiveItemPreferenceList.this), criteria));
        }

        protected abstract PreferenceItem getActive();

        protected abstract void setActive(PreferenceItem item);

        @Override
        public Object getSelectedItem()
        {
            return getActive();
        }

        @Override
        public void setSelectedItem(Object item)
        {
            if (item instanceof PreferenceItem && item != getActive()) {
                setActive((PreferenceItem) item);
                fireContentsChanged(this, -1, -1);
            }
        }
    }

    // ---- streaming ----

    @Override
    public void writeExternal(ObjectOutput output) throws IOException
    {
        super.writeExternal(output);
        getActiveItem();
        output.writeLong(activeItemId);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
        activeItemId = input.readLong();
        activeItem = null;
    }
}

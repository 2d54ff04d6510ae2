/*
 * Tests two paths by which list toolbar actions reach their handlers, each test inside its own
 * exclusive static container. The first test adds a listener to a list panel's New action, fires
 * the action once and counts the calls. The second test builds a panel over a two-item list whose
 * sandbox reports one item as referenced, and finds the Delete button by the class of its action.
 * It deletes the free item and then the referenced one, and checks that only the first delete took
 * effect while the panel still reports itself deleted and dirty.
 */
package com.selsaza.psnext.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

import com.selsaza.psnext.util.EditableNamedItemList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MutableNamedItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The toolbar actions of an item list (System > Work Flows, Canned Reports: New, Edit, Copy, Delete)
 * reach the list panel's listeners: the action's focus owner is the panel that holds the list.
 */
public class ItemListPanelActionsTest {

    @Before
    public void setUp() {
        // Each test gets a fresh static container, so state kept there does not carry over between
        // tests; tearDown clears it again.
        StaticContainer.createExclusiveContainer();
    }

    @After
    public void tearDown() {
        StaticContainer.clearExclusiveContainer();
    }

    @Test
    public void newActionReachesTheListPanelsListener() {
        JPanel plugin = new JPanel();
        final ItemListPanel list = new ItemListPanel();
        plugin.add(list);
        // The one-element array lets the anonymous listener increment a count that the test method
        // can read afterwards.
        final int[] calls = new int[1];
        // ItemListActionListner is an inner class, so it has to be created through the list
        // instance it belongs to.
        list.getNewAction().addListener(list.new ItemListActionListner() {
            @Override
            public void actionPerformed(ActionEvent e) {
                calls[0]++;
            }
        });
        list.getNewAction().actionPerformed(new ActionEvent(list, ActionEvent.ACTION_PERFORMED, "New"));
        assertEquals(1, calls[0]);
    }

    /**
     * A minimal named item; clone makes a new Item with the same name, and toString gives that
     * name.
     */
    static class Item implements MutableNamedItem {
        String name;
        Item(String name) { this.name = name; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public Object clone() { return new Item(name); }
        public String toString() { return name; }
    }

    /**
     * Searches depth-first and returns the first button whose action is an instance of the given
     * class, or null if there is none; a nested container that contains a match is searched a
     * second time to return the result.
     */
    static AbstractButton button(Container c, Class action) {
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton && action.isInstance(((AbstractButton) k).getAction()))
                return (AbstractButton) k;
            if (k instanceof Container && button((Container) k, action) != null)
                return button((Container) k, action);
        }
        return null;
    }

    /** Deleting an item, then trying to delete one a solution refers to, still reports the first delete. */
    @Test
    public void refusedDeleteKeepsTheEarlierDelete() {
        MessageDialog.suppressDialogs();
        final Item used = new Item("Used");
        // Referencing is decided by identity, so only this exact Used instance counts; another
        // Item with the same name would not.
        Sandbox sandbox = new Sandbox() {
            @Override
            public boolean isReferenced(MutableNamedItem item) {
                return item == used;
            }
        };
        // The list's storage is stubbed out: no item is created, every store succeeds and saveItem
        // returns 0, so only the panel's own delete handling is exercised.
        EditableNamedItemList items = new EditableNamedItemList() {
            public MutableNamedItem createItem(Sandbox sb, Object parent) { return null; }
            public boolean storeItem(Sandbox sb, MutableNamedItem item, boolean create) { return true; }
            public int saveItem(Sandbox sb, MutableNamedItem item) { return 0; }
        };
        items.add(new Item("Free"));
        items.add(used);
        NamedItemListPanel panel = new NamedItemListPanel(sandbox, items);
        AbstractButton delete = button(panel, NamedItemListPanel.DeleteAction.class);
        panel.setSelectedItem("Free");
        delete.getAction().actionPerformed(new ActionEvent(delete, ActionEvent.ACTION_PERFORMED, "Delete"));
        panel.setSelectedItem("Used");
        delete.getAction().actionPerformed(new ActionEvent(delete, ActionEvent.ACTION_PERFORMED, "Delete"));
        // Two items less the one free delete leaves one, so the referenced item is still in the
        // list.
        assertEquals(1, items.size());
        // The refused second delete must not clear the deleted and dirty state that the first
        // delete set.
        assertTrue(panel.isDeleted());
        assertTrue(panel.isDirty());
    }
}

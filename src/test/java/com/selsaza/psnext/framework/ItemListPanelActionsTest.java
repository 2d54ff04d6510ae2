package com.selsaza.psnext.framework;

import static org.junit.Assert.assertEquals;

import java.awt.event.ActionEvent;

import javax.swing.JPanel;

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
        final int[] calls = new int[1];
        list.getNewAction().addListener(list.new ItemListActionListner() {
            @Override
            public void actionPerformed(ActionEvent e) {
                calls[0]++;
            }
        });
        list.getNewAction().actionPerformed(new ActionEvent(list, ActionEvent.ACTION_PERFORMED, "New"));
        assertEquals(1, calls[0]);
    }
}

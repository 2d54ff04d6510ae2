/*
 * Lets the user arrange one or more tool bars: a master list holds the ids of available items, and
 * each ToolBarPreference gets its own list of chosen ids in order. A single preference list sits
 * beside the master list, while several go into a tabbed pane. populate must run after
 * construction to fill every list from the item map and the preferences. The Add, Remove, Up and
 * Down buttons then move ids between the master model and the active preference model, and save
 * writes each preference model back into its preference. List and tab selection changes refresh
 * the enabled state of the two help actions.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.images.ImageUtil;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ToolBarEditPanel extends JPanel implements ActionListener {

    /**
     * Supplies the button labels and the help tips of this panel; shared by all instances.
     */
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("util.ToolBarEditPanel");

    /**
     * Maps each id to its item object (a ToolBarItem, an ExtAction or a spacer); used for
     * rendering, key lookup and spacer checks. It is null until populate runs.
     */
    private Map toolBarItems;
    /**
     * Maps each item object to its id, so iteration follows ToolBarItemComparator, which is
     * case-insensitive text order, then command order.
     */
    private TreeMap sortedItems;

    /**
     * Parallel to prefLists and prefModels: index ps of each array belongs to the same tool bar,
     * and with tabs also to tab ps.
     */
    private ToolBarPreference[] prefs;

    private ExtGridBagLayout layout = new ExtGridBagLayout();

    // master list box
    private DefaultComboBoxModel masterModel;
    private ExtJList masterList = new ExtJList();

    // preference list boxes
    private DefaultComboBoxModel[] prefModels;
    private ExtJList[] prefLists;
    /**
     * Stays null when there is only one preference; otherwise the selected tab index picks the
     * active list and model.
     */
    private ExtJTabbedPane tabbedPane = null;

    private ExtJButton addButton = new ExtJButton(bundle, "_Add_");
    private ExtJButton removeButton = new ExtJButton(bundle, "_Remove");
    private ExtJButton upButton = new ExtJButton(bundle, "_Up");
    private ExtJButton downButton = new ExtJButton(bundle, "_Down");

    private ExtAction masterHelpAction = new MasterListHelpAction();
    private ExtAction prefHelpAction = new PrefListHelpAction();

    /**
     * buildLayout replaces this instance with a new list holding the two help actions.
     */
    private ExtActionList actionList = new ExtActionList();

    /**
     * Only lays out the master list and the buttons; the preference area and all list contents
     * come from populate.
     */
    public ToolBarEditPanel() {
        buildLayout();
    }

    /**
     * Each call adds the preference area to the panel again and registers another set of
     * listeners.
     */
    public void populate(Map toolBarItems, BundleString[] tabNames, ToolBarPreference[] prefs) {
        masterList.setName("listMasterObj");

        addButton.setName("bAdd");
        removeButton.setName("bRemove");
        upButton.setName("bUp");
        downButton.setName("bDown");

        this.toolBarItems = toolBarItems;
        this.prefs = prefs;

        // Inverts the map so that iterating it gives items in display order. Two items that
        // compare equal keep only the id put last.
        sortedItems = new TreeMap(new ToolBarItemComparator());
        for (Iterator iterator = toolBarItems.entrySet().iterator(); iterator
                .hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            sortedItems.put(entry.getValue(), entry.getKey());
        }

        prefLists = new ExtJList[prefs.length];
        prefModels = new DefaultComboBoxModel[prefs.length];
        // Builds each preference model in stored order, dropping ids that no longer have an entry
        // in the item map.
        for (int ps = 0; ps < prefs.length; ++ps) {
            prefLists[ps] = new ExtJList();
            prefModels[ps] = new DefaultComboBoxModel();

            // add items in preference order
            ExtIterator pi = prefs[ps].extIterator();
            pi.reset();
            while (pi.hasNext()) {
                Object pid = pi.next();
                Object item = toolBarItems.get(pid);
                // only add items that still exist
                if (item != null) {
                    prefModels[ps].addElement(pid);
                }
            }

            prefLists[ps].setModel(prefModels[ps]);
            prefLists[ps].setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // On an empty list this index is out of range, so JList leaves the selection empty.
            prefLists[ps].setSelectedIndex(0);
            prefLists[ps].setCellRenderer(new IdObjectListRenderer());
        }

        // build list box panel
        if (prefLists.length == 1) {
            add(new JScrollPane(prefLists[0]),
                    new GridBagConstraints(2, 0, 1, 3, 1.0, 1.0, GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
            prefLists[0].setName("listPrefObj");
        } else {
            tabbedPane = new ExtJTabbedPane();
            tabbedPane.setName("tbpPrefObjs");
            for (int ps = 0; ps < prefLists.length; ++ps) {
                // tabNames needs at least prefs.length entries.
                tabbedPane.appendTab(tabNames[ps], new JScrollPane(prefLists[ps]));
                prefLists[ps].setName("listPrefObj" + ps);
            }

            add(tabbedPane,
                    new GridBagConstraints(2, 0, 1, 3, 1.0, 1.0, GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
        }

        // fill master list
        refillMasterModel();
        masterList.setModel(masterModel);
        masterList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        masterList.setSelectedIndex(0);
        masterList.setCellRenderer(new IdObjectListRenderer());

        addButton.addActionListener(this);
        removeButton.addActionListener(this);
        upButton.addActionListener(this);
        downButton.addActionListener(this);

        // Routes selection events through the static forwarders so that the private handler is
        // reached.
        masterList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                ToolBarEditPanel.forwardListSelection(ToolBarEditPanel.this, e);
            }
        });

        for (int i = 0; i < prefLists.length; ++i) {
            prefLists[i].addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    ToolBarEditPanel.forwardListSelection(ToolBarEditPanel.this, e);
                }
            });
        }

        if (tabbedPane != null) {
            tabbedPane.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    ToolBarEditPanel.forwardTabChange(ToolBarEditPanel.this, e);
                }
            });
        }

        // Gives both help actions their first enabled state, before any selection event arrives.
        actionList.refreshAll();
    }

    /**
     * Lays out the grid: the master list in column 0, Add and Remove in column 1, and Up and Down
     * in column 3, leaving column 2 for populate.
     */
    public void buildLayout() {
        // set panel defaults
        this.setBorder(new EmptyBorder(6, 6, 6, 6));
        this.setLayout(layout);

        actionList = new ExtActionList();
        actionList.addAction(masterHelpAction);
        actionList.addAction(prefHelpAction);

        // build list box panel
        add(new JScrollPane(masterList),
                new GridBagConstraints(0, 0, 1, 3, 1.0, 1.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));

        add(addButton, new GridBagConstraints(1, 0, 1, 1, 0, 0,
                GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(6, 6,
                        6, 6), 0, 0));

        add(removeButton, new GridBagConstraints(1, 1, 1, 1, 0, 0,
                GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(6, 6,
                        6, 6), 0, 0));

        add(upButton, new GridBagConstraints(3, 0, 1, 1, 0, 0,
                GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(6, 6,
                        6, 6), 0, 0));

        add(downButton, new GridBagConstraints(3, 1, 1, 1, 0, 0,
                GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(6, 6,
                        6, 6), 0, 0));
    }

    /**
     * Searches every preference model, not just the active one, so an id in any tool bar counts as
     * used.
     */
    private boolean isInPrefList(Object id) {
        for (int i = 0; i < prefModels.length; ++i) {
            if (prefModels[i].getIndexOf(id) >= 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Creates a new model instead of clearing the old one, so callers must install it on
     * masterList again. The order follows sortedItems, so an id that comes back lands at its
     * sorted place.
     */
    private void refillMasterModel() {
        masterModel = new DefaultComboBoxModel();

        for (Iterator iterator = sortedItems.entrySet().iterator(); iterator
                .hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Object name = entry.getKey();
            Object id = entry.getValue();

            // always add spacers
            if (name instanceof ExtJToolBar.Spacer) {
                // Spacers are listed even if a preference already holds them, so they can be added
                // many times.
                masterModel.addElement(id);

                continue;
            }

            // add this object if it is not currently in a preference list
            if (!isInPrefList(id)) {
                masterModel.addElement(id);
            }
        }
    }

    /**
     * Does nothing before populate, because prefLists is still null; it always returns true. Each
     * preference is cleared and refilled from its list model, so it ends up with exactly the shown
     * ids, repeated spacer ids included.
     */
    public boolean save() {
        if (prefLists != null) {
            for (int ps = 0; ps < prefLists.length; ++ps) {
                // clear old preference
                prefs[ps].clear();

                // fill preference with selected items in list.
                // note that spacers are not expanded!
                DefaultComboBoxModel prefModel = (DefaultComboBoxModel) prefLists[ps]
                        .getModel();
                for (int i = 0; i < prefModel.getSize(); ++i) {
                    prefs[ps].add(prefModel.getElementAt(i));
                }
            }
        }

        return true;
    }

    /**
     * Called when a selection changed event comes from either list
     */
    private void onListSelectionChanged(ListSelectionEvent e) {
        // Re-evaluates the enabled state of every registered help action against the new
        // selection.
        actionList.updateAll();
    }

    /**
     * Called when a selection changed event comes from tabbedPane
     */
    private void onTabChanged(ChangeEvent e) {
        actionList.updateAll();
    }

    /**
     * @return the currently active preference list
     */
    private ExtJList getActivePrefList() {
        // Returns null when the tabbed pane has no selected tab.
        ExtJList list = null;

        if (tabbedPane != null) {
            int pagenum = tabbedPane.getSelectedIndex();
            if (pagenum >= 0) {
                list = prefLists[pagenum];
            }
        } else {
            list = prefLists[0];
        }

        return list;
    }

    /**
     * @return the key of the currently selected item,
     *         or null if nothing is selected or the selection is no ToolBarItem.
     */
    private String getSelectedItemKey(ExtJList list) {
        // Looks the selected id up in the item map and wraps actions first. It gives null for no
        // list, no selection, or an entry that is not a ToolBarItem.
        String key = null;

        if (list != null) {
            Object id = list.getSelectedValue();
            Object o = asToolBarItem(toolBarItems.get(id));
            if (o instanceof ToolBarItem) {
                ToolBarItem item = (ToolBarItem) o;
                key = item.getKey();
            }

            return key;
        }

        return key;
    }

    /**
     * Called when a button is pressed.
     */
    public void actionPerformed(ActionEvent e) {
        // Without tabs, list 0 is active; a tab index of -1 makes every button do nothing.
        int page = (tabbedPane != null) ? tabbedPane.getSelectedIndex() : 0;

        if (page >= 0) {
            // get the selected active selection information
            DefaultComboBoxModel activeModel = prefModels[page];
            ExtJList activeList = prefLists[page];

            // handle operations
            if (e.getSource() == addButton) {
                Object value = masterList.getSelectedValue();
                if (value != null) {
                    // Inserts before the selected entry, or at the top when nothing is selected
                    // (-1 becomes 0). With index 2 selected, the new id takes index 2 and the old
                    // entry moves to 3.
                    int offset = Math.max(activeList.getSelectedIndex(), 0);
                    activeModel.insertElementAt(value, offset);

                    // remove from master list if not a spacer
                    Object priv = toolBarItems.get(value);
                    // A spacer stays in the master list so it can be added again.
                    if (!(priv instanceof ExtJToolBar.Spacer)) {
                        masterModel.removeElement(value);
                    }
                }
            } else if (e.getSource() == removeButton) {
                Object value = activeList.getSelectedValue();
                if (value != null) {
                    int offset = activeList.getSelectedIndex();
                    activeModel.removeElementAt(offset);
                    // Keeps the same index selected, or the one before it when the last entry was
                    // removed. Removing index 2 of 3 entries leaves 2 entries, so index 1 is
                    // selected.
                    activeList.setSelectedIndex(offset < activeModel.getSize() ? offset : offset - 1);

                    // add back to master list if not a spacer
                    Object priv = toolBarItems.get(value);
                    if (!(priv instanceof ExtJToolBar.Spacer)) {
                        Object oldMaster = masterList.getSelectedValue();
                        // Rebuilding, rather than appending, puts the id back at its sorted place;
                        // the previous master selection is then restored by value.
                        refillMasterModel();
                        masterList.setModel(masterModel);
                        masterList.setSelectedValue(oldMaster, false);
                    }
                }
            } else if (e.getSource() == upButton) {
                int offset = activeList.getSelectedIndex();
                // Index 0 and no selection (-1) both leave the list unchanged.
                if (offset > 0) {
                    Object tmp = activeModel.getElementAt(offset);
                    activeModel.removeElementAt(offset);
                    activeModel.insertElementAt(tmp, offset - 1);
                    activeList.setSelectedIndex(offset - 1);
                }
            } else if (e.getSource() == downButton) {
                int offset = activeList.getSelectedIndex();
                // Swaps the selected id with the next one, unless it is already the last entry.
                if (offset < activeModel.getSize() - 1) {
                    Object tmp = activeModel.getElementAt(offset);
                    activeModel.removeElementAt(offset);
                    activeModel.insertElementAt(tmp, offset + 1);
                    activeList.setSelectedIndex(offset + 1);
                }
            }
        }
    }

    /**
     * Static bridges that let the anonymous listeners reach the private handlers.
     */
    public static void forwardListSelection(ToolBarEditPanel panel,
            ListSelectionEvent e) {
        panel.onListSelectionChanged(e);
    }

    public static void forwardTabChange(ToolBarEditPanel panel, ChangeEvent e) {
        panel.onTabChanged(e);
    }

    /**
     * The entry of the item map as a tool bar item: an action (the map holds the workspace's
     * actions) shows its plain name and icon, its resource key as key; other entries as they are.
     */
    private static Object asToolBarItem(Object entry) {
        // Returns the entry unchanged unless it is an ExtAction that is not already a ToolBarItem.
        // That action is wrapped in a new adapter on every call, which reads its name, icon and
        // resource key live.
        if (!(entry instanceof ExtAction) || entry instanceof ToolBarItem)
            return entry;
        final ExtAction action = (ExtAction) entry;
        return new ToolBarItem() {
            public String getLabel() {
                return action.getPlainName();
            }

            public Icon getIcon() {
                return action.getIcon();
            }

            public String getCommand() {
                return action.getResourceKey();
            }
        };
    }

    /**
     * Accessors the inner renderer and the help actions use to reach private state.
     */
    public static Map getItems(ToolBarEditPanel panel) {
        return panel.toolBarItems;
    }

    public static ExtJList getMasterList(ToolBarEditPanel panel) {
        return panel.masterList;
    }

    public static String getSelectedItemKeyOf(ToolBarEditPanel panel,
            ExtJList list) {
        return panel.getSelectedItemKey(list);
    }

    public static ExtJList getActivePrefListOf(ToolBarEditPanel panel) {
        return panel.getActivePrefList();
    }

    /**
     * Displays list entries using the text and icon of their ToolBarItem.
     */
    class IdObjectListRenderer extends DefaultListCellRenderer {

        public IdObjectListRenderer() {
        }

        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {
            // Passes an empty value so that the base renderer does not show the id itself. Entries
            // with no ToolBarItem therefore render blank.
            Component c = super.getListCellRendererComponent(list, "", index, isSelected,
                    cellHasFocus);
            if (c instanceof JLabel) {
                JLabel label = (JLabel) c;
                Object o = asToolBarItem(getItems(ToolBarEditPanel.this).get(value));
                if (o instanceof ToolBarItem) {
                    ToolBarItem item = (ToolBarItem) o;
                    label.setIcon(item.getIcon());
                    label.setText(item.getText());
                }
            }

            return c;
        }
    }

    /**
     * Enabled only while the master list selection resolves to an item key.
     */
    private class MasterListHelpAction extends ExtAction {

        public MasterListHelpAction() {
            super(bundle, "", "MasterList_Tip", ImageUtil.loadMenuIcon("help.png"));
        }

        @Override
        public void applyEnabled(ExtAction a) {
            String key = getSelectedItemKeyOf(ToolBarEditPanel.this, getMasterList(ToolBarEditPanel.this));
            a.setEnabled(key != null);
        }

        public void actionPerformed(ActionEvent arg0) {
            getSelectedItemKeyOf(ToolBarEditPanel.this, getMasterList(ToolBarEditPanel.this));
        }
    }

    /**
     * Like the master help action, but for the selection in the active preference list.
     */
    private class PrefListHelpAction extends ExtAction {

        public PrefListHelpAction() {
            super(bundle, "", "PrefList_Tip", ImageUtil.loadMenuIcon("help.png"));
        }

        @Override
        public void applyEnabled(ExtAction a) {
            String key = getSelectedItemKeyOf(ToolBarEditPanel.this, getActivePrefListOf(ToolBarEditPanel.this));
            a.setEnabled(key != null);
        }

        public void actionPerformed(ActionEvent arg0) {
            getSelectedItemKeyOf(ToolBarEditPanel.this, getActivePrefListOf(ToolBarEditPanel.this));
        }
    }

    // /// COMPARATORS ///////////////////////////

    class ToolBarItemComparator implements Comparator {

        public ToolBarItemComparator() {
        }

        /**
         * Items compare by getText() and other objects by toString(), ignoring case; items of the
         * same text (Undo and the undo list) by their command. A mixed pair compares the item's
         * text with the other object's string.
         */
        public int compare(Object o1, Object o2) {
            // Both sides are wrapped first, so actions in the map sort by their plain name like
            // other items.
            o1 = asToolBarItem(o1);
            o2 = asToolBarItem(o2);
            if (o1 instanceof ToolBarItem) {
                ToolBarItem t1 = (ToolBarItem) o1;
                if (o2 instanceof ToolBarItem) {
                    ToolBarItem t2 = (ToolBarItem) o2;
                    int c = t1.getText().compareToIgnoreCase(t2.getText());
                    // A text tie is broken by command. String.valueOf turns a null command into
                    // the text "null", so commands always compare without a null check; Undo and
                    // the undo list, for example, keep separate entries.
                    return c != 0 ? c : String.valueOf(t1.getCommand()).compareTo(String.valueOf(t2.getCommand()));
                }
                // A mixed pair compares the item's text with the other object's toString, ignoring
                // case.
                return t1.getText().compareToIgnoreCase(o2.toString());
            }
            if (o2 instanceof ToolBarItem) {
                ToolBarItem t2 = (ToolBarItem) o2;
                return o1.toString().compareToIgnoreCase(t2.getText());
            }
            return o1.toString().compareToIgnoreCase(o2.toString());
        }
    }
}

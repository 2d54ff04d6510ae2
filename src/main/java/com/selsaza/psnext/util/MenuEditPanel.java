/*
 * Shows a menu bar as a tree of tri-state check boxes so the user can choose which commands are
 * kept, then writes those choices back. loadMenuBar takes a map from ids to actions and the set of
 * chosen ids, inverts the map so items can be looked up by their action, and builds one node per
 * menu and item, each item starting checked only if its action's id is in the set. saveChecked
 * later empties that same set and refills it from the checked leaves, so the caller's set is
 * changed in place. loadMenuBar must run before saveChecked.
 */
package com.selsaza.psnext.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class MenuEditPanel extends JPanel {
  public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("util.MenuEditPanel");

  public int                    margin   = 12;
  public DefaultMutableTreeNode rootNode;
  public TriStateCheckBoxTree   tree;
  
  public boolean                enabled = true;
  
  /**
   * Inverse of the map given to loadMenuBar, from value to id; if two ids share one value, the one
   * iterated last wins.
   */
  public Map actionToId;
  /**
   * The caller's own set, kept by reference: MenuData reads it while the tree is built and
   * saveChecked rewrites it.
   */
  public HashSet checkedIds;

  public MenuEditPanel() {
    this(12);
  }

  public MenuEditPanel(int i_margin) {
    tree = new TriStateCheckBoxTree();
    margin = i_margin;
    buildLayout();
  }

  public void loadMenuBar(Map idToMI, JMenuBar menuBar, HashSet ids) {
    checkedIds = ids;
    
    actionToId = new HashMap();
    Iterator i = idToMI.entrySet().iterator();
    while (i.hasNext()) {
      Map.Entry e = (Map.Entry) i.next();
      actionToId.put(e.getValue(), e.getKey());
    }
    
    // The root wraps a new menu that has no action, so it starts checked and maps to no id.
    rootNode = new DefaultMutableTreeNode(new MenuData(new JMenu(resourceBundle.getString("Menu"))));

    for (int m = 0; m < menuBar.getMenuCount(); m++) {
      JMenu menu = menuBar.getMenu(m);
      
      // we ignore null items in the menu
      if (menu != null)
        addMenuNode(menu, rootNode);
    }
    
    tree.setModel(new DefaultTreeModel(rootNode));
    repaint();
  }

  public void buildLayout() {
    setLayout(new BorderLayout());
    setBorder(new EmptyBorder(margin, margin, margin, margin));
    add(new JScrollPane(tree), BorderLayout.CENTER);
  }

  public void setEnabled(boolean enable) {
    super.setEnabled(enable);
    enabled = enable;
    // Besides the Swing enabled flag, the tree is made read-only so check states cannot be changed
    // while disabled.
    tree.setReadOnly(!enabled);
  }

  // ----------------------------------------------------------------------
  private void addItemNode(JMenuItem item, DefaultMutableTreeNode node) {
    DefaultMutableTreeNode seqNode = new DefaultMutableTreeNode(new MenuData(item));
    node.add(seqNode);
  }

  private void addMenuNode(JMenu menu, DefaultMutableTreeNode node) {
    // add the menu node
    MenuData data = new MenuData(menu);
    DefaultMutableTreeNode seqNode = new DefaultMutableTreeNode(data);
    node.add(seqNode);
    
    // add all the sub-menus or items    
    for (int m = 0; m < menu.getMenuComponentCount(); m++) {
      Component comp = menu.getMenuComponent(m);
      // A submenu that carries its own action falls to the next branch and becomes a leaf item,
      // since JMenu is a JMenuItem; separators and other non-item components match neither branch
      // and are skipped.
      if ((comp instanceof JMenu) && (((JMenu) comp).getAction() == null)) {
        addMenuNode((JMenu)comp, seqNode);
      } else if (comp instanceof JMenuItem) {
        addItemNode((JMenuItem)comp, seqNode);
      }
      // if this is a null item ignore
    }
    // Called only after the loop, so the tree sees this menu node with all of its children
    // attached.
    tree.updateParentState(seqNode);
  }
  
  private void collectCheckedIds(DefaultMutableTreeNode node) {
    // Only leaves are saved: a menu node's own state never is, and an empty submenu without an
    // action is a leaf that adds nothing.
    if (node.isLeaf()) {
      MenuData md = (MenuData)node.getUserObject();
      // state 0 means checked
      if (md.state == 0) {
        Action action = md.item.getAction();
        if (action != null) {
          Object id = actionToId.get(action);
          if (id != null)
            checkedIds.add(id);
        }
      }
    } else {
      for (int i=0; i<node.getChildCount(); i++) {
        collectCheckedIds((DefaultMutableTreeNode)node.getChildAt(i));
      }
    }
  }

  /**
   * Does nothing if loadMenuBar was never called, and returns true in every case.
   */
  public boolean saveChecked() {
    // clear old settings
    if (checkedIds != null) {
      checkedIds.clear();
      
      // collect ids of checked items
      collectCheckedIds(rootNode);
    }
    return true;
  }
  
  /**
   * Node payload the tree reads and writes through getState and setState.
   */
  class MenuData implements TriStateCheckBoxTree.StateData {
    // 0 = checked, 1 = unchecked
    public int state = 0;
    public JMenuItem item = null;
    
    public MenuData(JMenuItem _item) {
      item = _item;
      Action a = item.getAction();
      // An item without an action keeps state 0 and shows checked; an action with no id looks up
      // null, which the set does not contain unless it holds null, so that item starts unchecked.
      if (a != null) {
        Object itemId = actionToId.get(a);
        if (!checkedIds.contains(itemId)) {
          state = 1;
        }
      }
    }
    
    public String toString() {
      return item.getText();
    }
    
    @Override
    public int getState() {
      return state;
    }

    @Override
    public void setState(int newState) {
      state = newState;
    }
  }
}

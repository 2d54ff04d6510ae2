/*
 * A panel with a single-selection list and New, Edit, Inspect, Copy and Delete actions, plus
 * optional Move Up and Move Down, each registered in an ExtActionList and installed on a button.
 * The constructor chosen sets one of two modes. In the standalone mode the panel has its own
 * toolbar above the list holding New, Edit, Copy and Delete. In the hosted mode a SetupComponent's
 * toolbar and menu bar replace the panel's own, and buildMenus must be called to fill them. The
 * readOnly flag decides between Edit and Inspect in buildMenus and in the nested listener classes,
 * and setEditMode swaps the two later.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.setup.SetupComponent;
import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionList;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FocusOwnerProvider;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

/**
 *
 * An item list panel.
 */
public class ItemListPanel extends JPanel
{
  public static final long serialVersionUID = 5061888834780362772L;
	public static ResourceBundle bundle = ExtResourceBundle.getBundle("framework.ItemListPanel");
  /**
   * Its text comes from the Items key until setLabel replaces it.
   */
  public ExtJLabel itemsLabel = new ExtJLabel(bundle, "Items");
  /**
   * Tells, right of the items label, the unit the list's values are shown in; a list whose items
   * have no unit sets it to null, which hides it.
   */
  public DisplayUnitItem displayUnitItem = new DisplayUnitItem();

  /**
   * A label that is hidden until setValue gets a non-null unit.
   */
  public static class DisplayUnitItem extends ExtJLabel
  {
    public DisplayUnitItem()
    {
      setVisible(false);
    }

    public void setValue(Object unit)
    {
      // A null unit gives empty text and hides the label; otherwise the unit's toString is shown
      // and the label becomes visible.
      setText(unit == null ? "" : unit.toString());
      setVisible(unit != null);
    }
  }
  /**
   * Null means standalone mode; layoutPanel, createMoveActions and buildMenus each branch on it.
   */
  public SetupComponent setup = null;
  /**
   * In hosted mode, layoutPanel replaces both this menu bar and the toolbar with the setup
   * component's own.
   */
  public JMenuBar menuBar = new JMenuBar();
  public JScrollPane scrollPane = new JScrollPane();
  public PopupMenuList list = new PopupMenuList();
  public ExtJToolBar toolBar = new ExtJToolBar();
  public ExtJMenu editMenu;
  public ExtActionList actionList;
  public ExtAction newAction;
  public ExtAction copyAction;
  public ExtAction editAction;
  public ExtAction inspectAction;
  public ExtAction deleteAction;
  public ExtAction moveUpAction;
  public ExtAction moveDownAction;
  public ExtJButton copyButton = new ExtJButton();
  public ExtJButton editButton = new ExtJButton();
  public ExtJButton inspectButton = new ExtJButton();
  public ExtJButton newButton = new ExtJButton();
  public ExtJButton deleteButton = new ExtJButton();
  public ExtJButton moveUpButton = new ExtJButton();
  public ExtJButton moveDownButton = new ExtJButton();
  /**
   * Read by buildMenus and by the applyEnabled methods of the nested listener classes.
   */
  public boolean readOnly = false;
  /**
   * Passed to the constructor of every action, so both constructors set it before they call
   * createActions.
   */
  public FocusOwnerProvider focusOwner = null;
  
  public boolean isReadOnly()
  {
  	return readOnly;
  }
  
  /** 	
   * Construct an item list panel that uses the tool bar and menu bar of a setup component
   * @param setup  Setup component
   */
  public ItemListPanel(SetupComponent setup)
  {
		this.setup = setup;
		// In hosted mode the setup component itself provides the focus owner.
		focusOwner = this.setup;
    createActions();
    layoutPanel();
  }
  
   /** 	
   * Construct an item list panel with its own tool bar
   */
  public ItemListPanel()
  {
  	// In standalone mode the focus owner is the panel's parent, looked up again each time it is
  	// asked for.
  	focusOwner = new FocusOwnerProvider()
  	{
  		@Override
  		public Component getFocusOwner() { return getParent(); }
  	};
    createActions();
    layoutPanel();
  }
  
  
  /**
   * Creates the five standard actions, registers each in a new action list and installs it on its
   * button. The move actions are not created here.
   */
  public void createActions()
  { 
  	// Action list manager
  	actionList = new ExtActionList();
    // Action for creating a new item
   	newAction = actionList.addAction(new NewAction());
    newButton.installAction(newAction);

    // Action for editing an item
    editAction = actionList.addAction(new EditAction());
    editButton.installAction(editAction);
    
    // Action for inspecting an item
    inspectAction = actionList.addAction(new InspectAction());
    inspectButton.installAction(inspectAction);

    // Action for copying an item
    copyAction = actionList.addAction(new CopyAction());
    copyButton.installAction(copyAction);

    // Action for deleting an item
    deleteAction = actionList.addAction(new DeleteAction());
    deleteButton.installAction(deleteAction);
  }

  /**
   * Needs actionList, so it must run after createActions, which both constructors do. In hosted
   * mode the buttons are not added anywhere, so the caller must place them. Calling it twice
   * registers the actions a second time.
   */
  public void createMoveActions()
  {
    // Actions to move an item up/down
    moveUpAction = actionList.addAction(new MoveUpAction());
    moveUpButton.installAction(moveUpAction);
    moveDownAction = actionList.addAction(new MoveDownAction());
    moveDownButton.installAction(moveDownAction);
    if (setup == null)
    {
    	toolBar.add(moveUpButton);
    	toolBar.add(moveDownButton);
    }
  }
  
  /**
   * Each action class only passes its bundle keys, menu icon and the panel's focusOwner to
   * ExtAction and sets a resource key. The classes after this one also set a primary text key.
   */
  public class NewAction extends ExtAction
  {
  	public NewAction()
    {
      super(bundle, "_New_", "Create_a_new_item", ImageUtil.loadMenuIcon("insertbefore.png"), focusOwner);
      setResourceKey("NewItem");
    }
  }

  public class EditAction extends ExtAction
  {
  	public EditAction()
    {
      super(bundle, "_Edit_", "Edit_a_currently_existing", ImageUtil.loadMenuIcon("details.png"), focusOwner);
      setResourceKey("EditItem");
      setPrimaryText("tbactionSystemEdit");
    }
  }

  public class InspectAction extends ExtAction
  {
  	public InspectAction()
    {
      super(bundle, "_Inspect", "View_a_currently_existing", ImageUtil.loadMenuIcon("inspect.png"), focusOwner);
      setResourceKey("InspectItem");
      setPrimaryText("tbactionSystemInspect");
    }
  }

  public class CopyAction extends ExtAction
  {
  	public CopyAction()
    {
      super(bundle, "_Copy", "Copy_an_existing_item", ImageUtil.loadMenuIcon("copy.png"), focusOwner);
      setResourceKey("CopyItem");
      setPrimaryText("tbactionSystemCopy");
    }
  }

  public class DeleteAction extends ExtAction
  {
  	public DeleteAction()
    {
      super(bundle, "_Delete", "Delete_a_currently_existing", ImageUtil.loadMenuIcon("delete.png"), focusOwner);
      setResourceKey("DeleteItem");
      setPrimaryText("tbactionSystemDelete");
    }
  }

  public class MoveUpAction extends ExtAction
  {
		public MoveUpAction()
		{
			super(bundle, "Move_Up", "Move_UpDescription", ImageUtil.loadMenuIcon("arrowup.png"), focusOwner);
      setResourceKey("MoveUpItem");
      setPrimaryText("tbactionSystemMoveUp");
		}
  }

  public class MoveDownAction extends ExtAction
  {
		public MoveDownAction()
		{
			super(bundle, "Move_Down", "Move_DownDescription", ImageUtil.loadMenuIcon("arrowdown.png"), focusOwner);
      setResourceKey("MoveDownItem");
      setPrimaryText("tbactionSystemMoveDown");
		}
  }
  
   /**
    * Set the text of the items label
    */
  public void setLabel(BundleString label)
  {
  	itemsLabel.setBundleString(label);
  }
  
  /**
   * The grid uses row 0 for the label, with the unit label right-aligned in column 1, and row 1
   * for the toolbar in standalone mode only. The scroll pane starts at row 2, spans two columns
   * and takes all spare space.
   */
  public void layoutPanel()
  {
    list.setName("listItems");
    if (setup != null)
    {
			// The host's bars must replace the fields before anything is added to them; in
			// standalone mode the panel keeps its own.
			toolBar = setup.getToolBar();
			menuBar = setup.getMenuBar();
    }
    setBorder(new EmptyBorder(6, 6, 6, 6));
    setLayout(new ExtGridBagLayout());
    add(itemsLabel,
	  		new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
	  			GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
    add(displayUnitItem,
	  		new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
	  			GridBagConstraints.NONE, new Insets(5, 5, 0, 6), 0, 0));
    add(scrollPane,
	  		new GridBagConstraints(0, 2, 2, 5, 1.0, 1.0, GridBagConstraints.CENTER,
	  			GridBagConstraints.BOTH, new Insets(0, 4, 0, 6), 0, 0));
    if (setup == null)
    {
    	add(toolBar,
    		new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
    			GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			toolBar.add(newButton);
			toolBar.add(editButton);
			toolBar.add(copyButton);
			toolBar.add(deleteButton);
    }
		// With single selection, getSelectedValue in the listener classes refers to the one chosen
		// item.
		setSingleSelection();
    scrollPane.getViewport().add(getList(), null);
  }

	public void setSingleSelection()
	{
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);	
	}

  /**
   * Used in hosted mode only, since it calls methods on setup. It expects the host's menu bar to
   * have ExtJMenu components at indexes 0 and 1: New is inserted at the top of the first, and the
   * second becomes the edit menu that setEditMode later changes. Listening starts only after every
   * control is installed.
   */
  public void buildMenus()
  {
  	setup.installControls(toolBar, menuBar);
    
    toolBar.add(newButton);
    toolBar.addSeparator();
    // When read-only, Inspect takes the place of Edit in both the toolbar and the edit menu.
    toolBar.add(isReadOnly() ? inspectButton : editButton);
    toolBar.add(copyButton);
    toolBar.add(deleteButton);

    setup.addExtraTools(toolBar);

    ((ExtJMenu) menuBar.getComponent(0)).insertActionItem(newAction, 0);
    editMenu = (ExtJMenu) menuBar.getComponent(1);
    editMenu.setEnabled(true);
    editMenu.addActionItem(isReadOnly() ? inspectAction : editAction);
		editMenu.addActionItem(copyAction);
    editMenu.addActionItem(deleteAction);
		setup.showBars(toolBar, menuBar);
    actionList.startListening();
  }

  /**
   * Stops the listening that buildMenus started, and always returns true.
   */
  public boolean updateActions()
  {
		// stop listening
		actionList.stopListening();
  	return true;
  }

  /**
   * Needs buildMenus to have run first, because editMenu is only assigned there. It replaces the
   * edit menu's first item and swaps the button at the same toolbar position. For example, with
   * mode true and inspectButton at index 2, editButton takes index 2. If the button to replace is
   * not on the toolbar, the toolbar is left as it is.
   */
  public void setEditMode(boolean mode)
  {
  	if (mode)
  	{	
    	editMenu.remove(0);
    	editMenu.addActionItemAt(editAction, 0);
    	int index = toolBar.getComponentIndex(inspectButton);
    	if (index >= 0)
    	{
    		toolBar.remove(index);
    		toolBar.add(editButton, index);
    	}
  	}
  	else
  	{
    	editMenu.remove(0);
    	editMenu.addActionItemAt(inspectAction, 0);
    	int index = toolBar.getComponentIndex(editButton);
    	if (index >= 0)
    	{
    		toolBar.remove(index);
    		toolBar.add(inspectButton, index);
    	}
    }	
  }
  

  public JList getList()
  {
  	return list;
  }

  public ExtAction getNewAction()
  {
  	return newAction;
  }
  
  public ExtAction getEditAction()
  {
  	return editAction;
  }


  public ExtAction getInspectAction()
  {
  	return inspectAction;
  }

  public ExtAction getCopyAction()
  {
  	return copyAction;
  }
  
  public ExtAction getDeleteAction()
  {
  	return deleteAction;
  }

  public ExtAction getMoveUpAction()
  {
  	return moveUpAction;
  }

  public ExtAction getMoveDownAction()
  {
  	return moveDownAction;
  }

	public void selectItem(String name)
	{
		list.setMenuName(name);
	}	
	
	/**
	 * Ties action state to this panel: the focus component comes from focusOwner, the container is
	 * the panel, and actions are enabled unless the panel is read-only.
	 */
	public class ItemListActionListner extends ExtActionListenerAdapter
	{
		@Override
		public Component getFocusComponent()
		{
			return focusOwner.getFocusOwner();
		}
		
		@Override
		public Container getContainer()
		{
			return ItemListPanel.this;
		}
		
		@Override
		public void applyEnabled(ExtAction action)
		{
			action.setEnabled(!isReadOnly());
		}
	}
	
	public class ItemListWithSelectionActionListner extends ItemListActionListner
	{
		@Override
		public void applyEnabled(ExtAction action)
		{
			// Also requires a selected item, so with nothing selected the action stays disabled
			// even when the panel is writable.
			action.setEnabled(getList().getSelectedValue() != null && !isReadOnly());
		}
	}
}

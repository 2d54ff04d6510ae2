/*
 * A dialog that wraps an ItemListPanel with OK, Cancel and Help buttons, and can show an extra
 * panel between the list and the buttons. The shorter constructors chain to the three-argument
 * one, which lays out the components before setting the label. OK records a confirmed flag that
 * getFieldData reports; Cancel only disposes the dialog. A double-click on the list runs the
 * panel's edit action. The getters expose the panel's list and actions so that callers can attach
 * behavior to them.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 *
 * An item list dialog. 
 */
public class ItemListDialog extends ExtJDialog
{
	public static ResourceBundle bundle = ExtResourceBundle.getBundle("framework.ItemListDialog");
  private ExtJButton okButton = new ExtJButton(bundle, "OK");
  private ExtJButton cancelButton = new ExtJButton(bundle, "Cancel");
  private ExtJButton helpButton = new ExtJButton(bundle, "Help");
  private ItemListPanel listPanel;
  private ExtGridBagLayout layout = new ExtGridBagLayout();
  /**
   * Stays false unless OK is pressed, so closing by Cancel or any other way reads as not
   * confirmed.
   */
  private boolean confirmed = false;
  
   /**
    * Construct an item list dialog with the default title
    */
  public ItemListDialog()
  {
  	// A null list label keeps the panel's default Items label.
  	this(new BundleString(bundle, "Item_List"), null);
  }

   /**
    * Construct an item list dialog
    * @param list Dialog title
    * @param dialog List label, or null for the default one
    */
  public ItemListDialog(BundleString list, BundleString dialog)
  {
  	this(list, dialog, null);
  }

   /**
    * Construct an item list dialog
    * @param list Dialog title
    * @param dialog List label, or null for the default one
    * @param dependent  Panel shown below the list, or null
    */
  public ItemListDialog(BundleString list, BundleString dialog, JPanel dependent)
  {
    super(Client.getMainFrame(), list, true);
    layoutComponents(dependent);
		// This must follow layoutComponents, because listPanel is only created there and is null
		// until then.
		if (dialog != null)
			listPanel.setLabel(dialog);
  }

   /**
    * Layout dialog by adding all components
    */
  public void layoutComponents(JPanel dependent)
  {
  	// The no-argument constructor gives the panel no setup component, so it builds and fills its
  	// own toolbar.
  	listPanel = new ItemListPanel();
    getContentPane().setLayout(layout);
  	JPanel buttonPanel = new JPanel(new ExtGridBagLayout());
  	// This empty label in column 0 has weight 1, so it takes the spare width and pushes the three
  	// buttons to the right.
  	buttonPanel.add(new JLabel(),
  		new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
  			GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
  	buttonPanel.add(okButton,
  		new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
  			GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
  	buttonPanel.add(cancelButton,
  		new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
  			GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
  	buttonPanel.add(helpButton,
  		new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
  			GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));

		// count is the next free row. The list is in row 0, the optional dependent panel in row 1,
		// and the buttons in the row after, which is row 2 with a dependent panel or row 1 without
		// one.
		int count = 0;
    // Only the list has nonzero weights, so it alone grows when the dialog is resized.
    getContentPane().add(listPanel,
  		new GridBagConstraints(0, count++, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
  			GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		if (dependent != null)
			getContentPane().add(dependent,
				new GridBagConstraints(0, count++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    getContentPane().add(buttonPanel,
  		new GridBagConstraints(0, count, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
  			GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

  	listPanel.getList().addMouseListener(new MouseListener()
  	{
  		@Override
  		public void mouseClicked(MouseEvent e)
  		{
  			// A click count above 1 runs the panel's edit action with a null event, the same
  			// action its Edit button triggers.
  			if (e.getClickCount() > 1)
  				listPanel.getEditAction().actionPerformed(null);
  		}
  		@Override
  		public void mouseEntered(MouseEvent e) { }
  		@Override
  		public void mouseExited(MouseEvent e) { }
  		@Override
  		public void mousePressed(MouseEvent e) { }
  		@Override
  		public void mouseReleased(MouseEvent e) { }
  	});

  	okButton.addActionListener(new ActionListener()
  	{
  		@Override
  		public void actionPerformed(ActionEvent e)
  		{
  			// The flag is set before dispose, so a caller that reads getFieldData after the dialog
  			// closes sees true.
  			confirmed = true;
  			dispose();
  		}
  	});

  	cancelButton.addActionListener(new ActionListener()
  	{
  		@Override
  		public void actionPerformed(ActionEvent e)
  		{
  			dispose();
  		}
  	});

  	helpButton.addActionListener(new ActionListener()
  	{
  		@Override
  		public void actionPerformed(ActionEvent e)
  		{
  			showHelp();
  		}
  	});

    // A fixed 300 by 300 size, applied after every component has been added.
    setSize(300, 300);
  }

   /**
    * @return true if the dialog was closed with the OK button
    */
  public boolean getFieldData()
  {
  	// Returns the flag set by the OK button, which is true only if OK was pressed.
  	return confirmed;
  }

   /**
    * Add move up and move down actions to the list.
    */
  public void addMoveActions()
  {
  	// Until this is called, getMoveUpAction and getMoveDownAction return null. Because the
  	// dialog's panel has no setup component, the two buttons are added to the panel's own toolbar.
  	listPanel.createMoveActions();
  }

  public JList getList()
  {
  	return listPanel.getList();
  }
  
  /**
   * Each action getter returns the panel's own action object, so listeners added to it act on the
   * list shown in this dialog.
   */
  public ExtAction getNewAction()
  {
  	return listPanel.getNewAction();
  }
    
  public ExtAction getCopyAction()
  {
  	return listPanel.getCopyAction();
  }
    
  public ExtAction getEditAction()
  {
  	return listPanel.getEditAction();
  }

  public ExtAction getDeleteAction()
  {
  	return listPanel.getDeleteAction();
  }

  public ExtAction getMoveUpAction()
  {
  	return listPanel.getMoveUpAction();
  }
  
  public ExtAction getMoveDownAction()
  {
  	return listPanel.getMoveDownAction();
  }
}

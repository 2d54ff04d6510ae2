/*
 * Shows a modal dialog around one NamedItemListPanel, with OK, Close and Help buttons, and reports
 * afterwards what the user did there. Every constructor ends in init, which builds the panel for
 * the given collection and criteria, places it through getFieldData and wires the buttons. When OK
 * or Close is pressed, actionPerformed copies the panel's flags and item lists into this dialog's
 * fields before dispose, so the getters hold results only after one of those buttons closed it.
 * The selection is captured only on OK. The panel calls setOkEnabled whenever its selection
 * changes, and that call has effect only while okManaged stays true.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MutableNamedItem;
import com.selsaza.psnext.util.MutableNamedItemCollection;
import com.selsaza.psnext.util.NamedItem;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class NamedItemListDialog
	extends ExtJDialog
	implements ActionListener
{
	/**
	 * Public and static; the tabbed dialog also reads it for its own button labels.
	 */
	public static ResourceBundle dialogBundle = ExtResourceBundle.loadBundle("framework.NamedItemListDialog");
	/**
	 * Set by init and read by getDialogKey.
	 */
	public MutableNamedItemCollection itemCollection;
	private JPanel mainPanel = new JPanel();
	private NamedItemListPanel listPanel;
	private JPanel buttonPanel = new JPanel();
	private ExtJButton okButton = new ExtJButton(dialogBundle, "OK");
	private ExtJButton closeButton = new ExtJButton(dialogBundle, "Close");
	private ExtJButton helpButton = new ExtJButton(dialogBundle, "Help");

	/**
	 * This field and the ones down to newItems are filled only in actionPerformed, so before OK or
	 * Close they keep their defaults of null or false.
	 */
	private MutableNamedItem selectedItem;
	private boolean changed; // an item was edited, or a delete reported a change
	private boolean dirty; // the collection was modified
	private boolean okPressed = false;
	private boolean deleted = false;
	private List<NamedItem> deletedItems;
	private List<NamedItem> editedItems;
	private List<NamedItem> newItems;
	private List<NamedItem> selectedItems;
	/**
	 * When false, setOkEnabled ignores selection changes from the panel, so OK stays enabled with
	 * or without a selection. The constructors that take no Criteria clear it after init has
	 * already run.
	 */
	private boolean okManaged = true;

	public NamedItemListDialog(Sandbox ctx, String title, MutableNamedItemCollection coll)
	{
		this(ctx, title, coll, null);
		// Cleared after the chained constructor returns, because that constructor is the Criteria
		// form, which leaves it true.
		okManaged = false;
	}

	public NamedItemListDialog(Sandbox ctx, String title, MutableNamedItemCollection coll, boolean allowCopy, boolean viewOnly)
	{
		this(ctx, title, coll, null, allowCopy, viewOnly);
		okManaged = false;
	}

	public NamedItemListDialog(Sandbox ctx, String title, MutableNamedItemCollection coll, Criteria criteria)
	{
		this(ctx, title, coll, criteria, true, false);
	}

	public NamedItemListDialog(Sandbox ctx, String title, MutableNamedItemCollection coll, Criteria criteria, boolean allowCopy, boolean viewOnly)
	{
		// The dialog is modal and owned by the client's main frame.
		super(Client.getMainFrame(), title, true);
		init(ctx, coll, criteria, allowCopy, viewOnly);
	}

	public NamedItemListDialog(Sandbox ctx, ResourceBundle resources, String title, MutableNamedItemCollection coll)
	{
		super(Client.getMainFrame(), resources, title, true);
		init(ctx, coll, null, true, false);
		okManaged = false;
	}

	public NamedItemListDialog(Sandbox ctx, ResourceBundle resources, String title, MutableNamedItemCollection coll, Criteria criteria)
	{
		super(Client.getMainFrame(), resources, title, true);
		init(ctx, coll, criteria, true, false);
	}

	public NamedItemListDialog(Sandbox ctx, ResourceBundle resources, String title, Object[] params, MutableNamedItemCollection coll, Criteria criteria)
	{
		super(Client.getMainFrame(), resources, title, params, true);
		init(ctx, coll, criteria, true, false);
	}


	public void setCellRenderer(ListCellRenderer cr)
	{
		listPanel.setCellRenderer(cr);
	}


	@Override
	public Object getDialogKey()
	{
		// With a collection, the key joins the class name and the collection's toString, so
		// dialogs on different collections get different keys. Without a collection, the class
		// object itself is the key.
		if(itemCollection != null) {
			return getClass().toString()+itemCollection.toString();
		} else {
			return getClass();
		}
	}


	/**
	 * It must run exactly once per dialog, because it creates the panel and adds it to the content
	 * pane. pack() comes last so the size reflects every component. In view-only mode OK is hidden
	 * and gets no listener, so Enter triggers Close instead.
	 */
	public void init(Sandbox ctx, MutableNamedItemCollection coll, Criteria criteria, boolean allowCopy, boolean viewOnly)
	{
		itemCollection = coll;
		
		listPanel = new NamedItemListPanel(ctx, coll, criteria, allowCopy, viewOnly);
		// Despite its name, this builds the layout rather than reading any data.
		getFieldData();

		if (viewOnly) {
			okButton.setVisible(false);
			getRootPane().setDefaultButton(closeButton);
		} else {
			okButton.addActionListener(this);
			getRootPane().setDefaultButton(okButton);
		}
		closeButton.addActionListener(this);
		helpButton.addActionListener(this);
		pack();
	}


	/**
	 * Delegates to the panel, which looks the item up by the argument's toString as a name.
	 */
	public void setSelectedItem(Object obj)
	{
		listPanel.setSelectedItem(obj);
	}


	public void getFieldData()
	{
		setName("dlgNamedItemList");
		getContentPane().add(mainPanel);
		mainPanel.setLayout(new BorderLayout());

		mainPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		buttonPanel.setLayout(new ExtGridBagLayout());

		// This empty label in column 0 has weight 1.0, so it takes all spare width and pushes the
		// three buttons to the right edge.
		buttonPanel.add(new JLabel(),
						new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
											   GridBagConstraints.EAST,
											   GridBagConstraints.NONE, new Insets(6,
				6, 6, 6), 0, 0));
		buttonPanel.add(okButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(6, 6, 6, 6), 0, 0));
		buttonPanel.add(closeButton, new GridBagConstraints(2, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(6, 6, 6, 6), 0, 0));
		buttonPanel.add(helpButton, new GridBagConstraints(3, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(6, 6, 6, 6), 0, 0));

		mainPanel.add(listPanel, BorderLayout.CENTER);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
	}

	/**
	 * Reached from the panel's updateButtons, which walks up its parents to find this dialog.
	 */
	public void setOkEnabled(boolean on)
	{
		if (okManaged)
			okButton.setEnabled(on);
	}

	public void showHelp2()
	{
		showHelp();
	}

	public boolean isOkPressed()
	{
		return okPressed;
	}

	/**
	 * OK records both the selection and the change state; Close records only the change state, so
	 * getSelectedItem and getSelectedItems stay null after Close. Items already stored by the
	 * panel's actions stay stored after either button.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == okButton)
		{
			// Read before dispose, so the results survive after the window is gone.
			selectedItem = listPanel.getSelectedItem();
			selectedItems = listPanel.getSelectedItems();
			changed = listPanel.isChanged();
			dirty = listPanel.isDirty();
			deleted = listPanel.isDeleted();
			deletedItems = listPanel.getDeletedItems();
			editedItems = listPanel.getEditedItems();
			newItems = listPanel.getNewItems();

			okPressed = true;
			dispose();
		}
		else if (e.getSource() == closeButton)
		{
			changed = listPanel.isChanged();
			dirty = listPanel.isDirty();
			deleted = listPanel.isDeleted();
			deletedItems = listPanel.getDeletedItems();
			editedItems = listPanel.getEditedItems();
			newItems = listPanel.getNewItems();
		
			dispose();
		}
		else if (e.getSource() == helpButton)
		{
			showHelp2();
		}
	}

	public MutableNamedItem getSelectedItem()
	{
		return selectedItem;
	}

	public boolean isChanged()
	{
		return changed;
	}

	public boolean isDirty()
	{
		return dirty;
	}

	public boolean isDeleted()
	{
		return deleted;
	}	

	public List<NamedItem> getDeletedItems()
	{
		return deletedItems;
	}
	
	public List<NamedItem> getEditedItems()
	{
		return editedItems;
	}

	/** The items created in the dialog (null until it was closed by OK or Close). */
	public List<NamedItem> getNewItems()
	{
		return newItems;
	}

	/**
	 * True only after OK or Close, and only when at least one item was created, for example by New
	 * or Copy.
	 */
	public boolean hasNewItems()
	{
		return newItems != null && !newItems.isEmpty();
	}

	/** The items selected when OK was pressed (null after Close). */
	public List<NamedItem> getSelectedItems()
	{
		return selectedItems;
	}

	public boolean hasSelectedItems()
	{
		// False after Close, because selectedItems is never assigned then.
		return selectedItems != null && !selectedItems.isEmpty();
	}
}

package com.selsaza.psnext.framework;

import com.selsaza.psnext.setup.EmailItemDialog;
import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.EditableNamedItemList;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MutableNamedItem;
import com.selsaza.psnext.workflow.WorkFlowAction;
import com.selsaza.psnext.workflow.WorkFlowItem;
import com.selsaza.psnext.workflow.WorkFlowItemList;
import com.selsaza.psnext.workflow.WorkFlowNode;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

/**
 * List of email items.
 */
public class EmailNamedItemList extends EditableNamedItemList
	implements Externalizable
{
	/** For serialization */
	public static final long serialVersionUID = 1L;

	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.EmailNamedItemList");

	private int workFlowId = 22;

	/**
	 * Empty list.
	 */
	public EmailNamedItemList()
	{
	}

	/**
	 * Empty named list for the given workflow id.
	 */
	public EmailNamedItemList(String name, int workFlowId)
	{
		setName4(name);
		setWorkFlowId(workFlowId);
	}

	/**
	 * Copy from another one.
	 * @param c list of messages to copy from
	 */
	public EmailNamedItemList(EmailNamedItemList c)
	{
		copyFrom(c);
	}

	/**
	 * Copy from another one.
	 * @param c list of messages to copy from
	 * @param deep TRUE to make a deep copy; FALSE to copy shallow
	 */
	public EmailNamedItemList(EmailNamedItemList c, boolean deep)
	{
		if (deep)
		{
			deepCopyFrom(c);
		}
		else
		{
			copyFrom(c);
		}
	}

	/**
	 * Replace the contents with clones of the items of another list.
	 * @param c list to copy from
	 */
	public void copyFrom(EmailNamedItemList c)
	{
		// Any current items are dropped first, so the result holds only clones of the items of c.
		clear();
		ExtIterator i = c.extendedIterator();
		i.reset();
		while (i.hasNext())
		{
			insertSorted((EmailNamedItem) ((EmailNamedItem) i.next()).clone());
		}
		// The workflow id is copied but the list name is not; deepCopyFrom copies both.
		workFlowId = c.workFlowId;
	}

	/**
	 * Copy the name, the workflow id and new copies of the items of another list.
	 * @param c list to copy from
	 */
	public void deepCopyFrom(EmailNamedItemList c)
	{
		// Unlike copyFrom, this does not clear first, so items already in this list are kept and
		// the copies are added to them.
		setName4(c.getName());
		workFlowId = c.workFlowId;
		ExtIterator i = c.extendedIterator();
		i.reset();
		while (i.hasNext())
		{
			EmailNamedItem item = (EmailNamedItem) i.next();
			// Each item is a fresh EmailNamedItem filled by shallowCopyNamedFrom rather than by
			// clone.
			EmailNamedItem cloned = new EmailNamedItem();
			cloned.shallowCopyNamedFrom(item);
			insertSorted(cloned);
		}
	}

	/**
	 * Write contents to output stream
	 * @param out
	 * @throws java.io.IOException
	 */
	@Override
	public void writeExternal(ObjectOutput out)
		throws IOException
	{
		// The field order is the stream format: superclass data, then a version int always written
		// as 0, then the workflow id. readExternal must read in this same order.
		super.writeExternal(out);
		out.writeInt(0);
		out.writeInt(workFlowId);
	}

	/**
	 * Read contents from stream
	 * @param in
	 * @throws java.io.IOException
	 * @throws java.lang.ClassNotFoundException
	 */
	@Override
	public void readExternal(ObjectInput in)
		throws IOException, ClassNotFoundException
	{
		super.readExternal(in);
		// The version is read only to move past it; its value does not change how the workflow id
		// is read.
		in.readInt();		// version, unused
		workFlowId = in.readInt();
	}

	/**
	 * @param workFlowId
	 */
	public void setWorkFlowId(int workFlowId)
	{
		this.workFlowId = workFlowId;
	}

	/**
	 * Gets the workflow items for this list's workflow id
	 * @return
	 */
	public WorkFlowItemList getWorkFlowItems(Sandbox sandbox)
	{
		return sandbox.getWorkFlowItemList(workFlowId);
	}

	/**
	 * Copy this list
	 * @return
	 */
	@Override
	public Object clone()
	{
		// clone goes through the single-argument constructor, so it is a copyFrom copy of the
		// items and workflow id, without the name.
		return new EmailNamedItemList(this);
	}

	/**
	 * Find email item by name from an email item list
	 * @param sandbox
	 * @param listId
	 * @param searchItem
	 * @return null if not found
	 */
	public static EmailNamedItem findItem(Sandbox sandbox, int listId, EmailNamedItem searchItem)
	{
		EmailNamedItem foundItem = null;
		EmailNamedItemList emailList = sandbox.getEmailList(listId);
		// An empty or absent list gives null without a name lookup.
		if (emailList != null && emailList.size()>0)
			foundItem = (EmailNamedItem)emailList.getByName(searchItem.getName());
		return foundItem;
	}

	/**
	 * Create a item for this list
	 *
	 * @param sandbox
	 * @param existingItem
	 * @return
	 */
	@Override
	public MutableNamedItem createItem(Sandbox sandbox, Object existingItem)
	{
		Object item = null;
		// The new item takes this list's workflow id and a name made unique within the list from
		// the bundle's base text.
		return new EmailNamedItem(makeUniqueName(resourceBundle.getString("Unique_name")), workFlowId);
	}

	/**
	 * Store an item -- ask the user to modify it
	 *
	 * @param sandbox
	 * @param mutableNamedItem
	 * @param add
	 * @return TRUE if OK, FALSE if cancelled
	 */
	@Override
	public boolean storeItem(Sandbox sandbox, MutableNamedItem mutableNamedItem, boolean add)
	{
		EmailItemDialog dlg = new EmailItemDialog(workFlowId, (EmailNamedItem)mutableNamedItem, this, add);
		dlg.show();
		// Only a field data value of 1 counts as confirmation; any other value leaves the item
		// unchanged and returns false.
		boolean ok = dlg.getFieldData() == 1;
		if (ok)
		{
			((EmailNamedItem)mutableNamedItem).copyNamedFrom(dlg.getItem());
		}
		return ok;
	}

	/**
	 * Check where the item is used and, after confirmation, update those usages.
	 *
	 * @param sandbox
	 * @param mutableNamedItem
	 * @return the number of usages, or -1 if cancelled
	 */
	@Override
	public int saveItem(Sandbox sandbox, MutableNamedItem mutableNamedItem)
	{
		// The first pass only tests whether the item is used; it stops at the first usage and
		// changes nothing.
		int count = countUsages(sandbox, mutableNamedItem, false);
		if (count > 0)
		{
			if (MessageDialog.showQuestion(
				new BundleString(resourceBundle, "Confirm_Delete"),
				new BundleString(resourceBundle, "Confirm_Delete_Title"),
				"dlgDocWorkFlowACLDelete") == 0)
			{
				// Only after the user confirms is the full pass run with replace set, which counts
				// every usage and updates it.
				count = countUsages(sandbox, mutableNamedItem, true);
			}
			else
			{
				// -1 tells the caller the user cancelled; 0 means no usages, so no question was
				// asked.
				count = -1;
			}
		}
		return count;
	}

	/**
	 * Count the workflow action commands that use the item.
	 *
	 * @param sandbox
	 * @param mutableNamedItem
	 * @param replace when false, stop at the first usage found
	 * @return the number of usages
	 */
	public int countUsages(Sandbox sandbox, MutableNamedItem mutableNamedItem, boolean replace)
	{
		int count = 0;
		ExtIterator j = getWorkFlowItems(sandbox).extendedIterator();
		j.reset();
		while (j.hasNext())
		{
			WorkFlowItem wflow = (WorkFlowItem) j.next();
			WorkFlowAction action = wflow.getDefaultAction();
			if (action != null)
			{
				count += action.getCommandList().countCommandUsages(sandbox, mutableNamedItem.getName(), replace);
				// Without replace, any usage ends the scan, so the result is then 0 or the count
				// from the first action that used the item.
				if (!replace && count > 0)
					return count;
			}
			ExtIterator k = wflow.getNodes().extendedIterator();
			k.reset();
			while (k.hasNext())
			{
				WorkFlowNode node = (WorkFlowNode) k.next();
				ExtIterator l = node.getActions().extendedIterator();
				l.reset();
				while (l.hasNext())
				{
					action = (WorkFlowAction) l.next();
					if (action != null)
					{
						count += action.getCommandList().countCommandUsages(sandbox, mutableNamedItem.getName(), replace);
						if (!replace && count > 0)
							return count;
					}
				}
			}
		}
		return count;
	}
}

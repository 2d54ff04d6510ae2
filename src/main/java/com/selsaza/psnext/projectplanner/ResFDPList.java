package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Verify;

import java.util.ArrayList;

/**
 * A specialized indexed list of resource-FDP pairs.  The list must be filled
 * in a certain way.  First, a ResFDP object must be created to represent the
 * resource.  Next, the resource's assignments and applicable cost accounts
 * must be added as necessary.  As each ResFDP is added, the indexing code
 * will make sure that it can be properly located when needed.
**/
public class ResFDPList
{
	private ArrayList allEntries;			// The list of all the elements
	private ArrayList taskSlots;			// The slot list for tasks, by task index

	private Resource resource;				// The most recently added resource

	/**
	 * Create an empty indexed Resource->FDP mapping
	**/
	public ResFDPList()
	{
		allEntries = new ArrayList(100);
		taskSlots = new ArrayList(6);
		resource = null;
	}

	/**
	 * A helper method that determines the location of a new entry and
	 * indexes it as needed.
	**/
	public void indexEntry(ResFDP entry)
	{
		// Only Task providers can be indexed; the slot position is the task's sequence index.
		Task task = (Task) entry.provider;
		if (task.getSeqIndex() < taskSlots.size())
        {
			taskSlots.set(task.getSeqIndex(), entry);
        }
		else
		{
			// Slots below this task's sequence index that are not yet filled stay empty
			while (taskSlots.size() < task.getSeqIndex())
				taskSlots.add(null);
			taskSlots.add(entry);
			Verify.check(((ResFDP) taskSlots.get(task.getSeqIndex())).provider == task);
		}
	}

	/**
	 * Locate the entry of a task's parent, adding it if it doesn't exist.
	**/
	public ResFDP findOrCreateForTask(Task task)
	{
		Task parent = (Task) task.getParent2();
		if (parent == null)
        {
			return null;
        }
		else
		if (parent.getSeqIndex() < taskSlots.size() && taskSlots.get(parent.getSeqIndex()) != null && ((ResFDP) taskSlots.get(parent.getSeqIndex())).provider == parent)
        {
			return (ResFDP) taskSlots.get(parent.getSeqIndex());
        }
		else
		{
			ResFDP parentEntry = findOrCreateForTask(parent);
			ResFDP newEntry = new ResFDP(resource, parent);
			// Top-level tasks sit at level 2, under the project at level 1. Each deeper ancestor
			// adds one level, so a grandchild of a root is at level 4.
			newEntry.outlineLevel = (parentEntry != null) ? (parentEntry.outlineLevel + 1) : 2;
			newEntry.expandable = true;
			allEntries.add(newEntry);
			indexEntry(newEntry);
			return newEntry;
		}
	}

	/**
	 * Add a new entry, possibly a new resource
	**/
	public ResFDP addEntry(FieldDataProvider provider)
	{
		int outlineLevel = 0;		// This means "unknown"
		boolean expandable = true;

		if (provider instanceof Resource)
		{
			resource = (Resource) provider;
			// A new resource starts a new block, so task slots from the previous resource are
			// cleared. Entries for that resource must follow it.
			taskSlots.clear();
		}
		else
		if (provider instanceof Task)
		{
			ResFDP parentEntry = findOrCreateForTask((Task) provider);
			outlineLevel = (parentEntry != null) ? (parentEntry.outlineLevel + 1) : 2;
			// Tasks added directly are leaves; only ancestors created by findOrCreateForTask are
			// expandable.
			expandable = false;
		}
		else
		if (provider instanceof Project)
		{
			outlineLevel = 1;
		}

		ResFDP newEntry = new ResFDP(resource, provider);
		newEntry.outlineLevel = outlineLevel;
		newEntry.expandable = expandable;
		allEntries.add(newEntry);

		return newEntry;
	}

	/**
	 * Return the iterator that iterates through all the entries
	**/
	public ExtIterator entryIterator()
	{
		return new CollectionExtIterator(allEntries);
	}
}

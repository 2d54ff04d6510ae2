/*
 * Keeps the most recently opened projects, newest first and at most maxSize of them, and mirrors
 * them into every registered menu. Each change to the list rebuilds all menus with one reopen
 * action per entry.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.actions.ReopenAction;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Util;

public class ProjectMRUList extends LinkedNodeList
{
	public static final long serialVersionUID = 3092701470122358389L;

	private Sandbox sandbox;
	private java.util.ArrayList menus = new java.util.ArrayList(3);
	private int maxSize = 6;

	/**
	 * Constructor for ProjectMRUList.
	 */
	public ProjectMRUList()
	{
		super();
	}


	public ProjectMRUList(Sandbox sandbox)
	{
		this();
		this.sandbox = sandbox;
	}


	public void removeMenu(ExtJMenu menu)
	{
		if (menu != null)
			menus.remove(menu);
	}

	public void addMenu(ExtJMenu menu)
	{
		menus.remove(menu);
		// Removing first keeps each menu registered only once and moves it to the end.
		menus.add(menu);
	}


	public void clearMenus()
	{
		for (int i = 0; i < menus.size(); i++)
			Util.clearMenu((ExtJMenu)menus.get(i));
		// Each menu is emptied before being dropped, so none keeps stale reopen actions.
		menus.clear();
	}

	private void rebuildMenu(ExtJMenu menu, long sessionKey)
	{
		if (menu != null)
		{
	  	// Rebuilt from scratch in list order, and disabled when the list is empty.
	  	menu.removeAll();

	  	ExtIterator i = elements();
	  	for (i.reset(); i.hasNext();)
	    {
	    	ProjectOpenNode po = (ProjectOpenNode) i.next();
	      menu.addActionItem(new ReopenAction(sandbox, po, sessionKey));
	    }

			menu.setEnabled(!isEmpty());
		}
	}

	public void rebuildAll(long sessionKey)
	{
		for (int i = 0; i < menus.size(); i++)
		{
			rebuildMenu((ExtJMenu)menus.get(i), sessionKey);
		}
	}

	public void removeNode(ProjectOpenNode node, long sessionKey)
	{
		super.remove(node);
		rebuildAll(sessionKey);
	}


	public void addNode(ProjectOpenNode node, long sessionKey)
	{
		// Moves an existing node to the front instead of duplicating it; with six entries, adding
		// a new one pushes the oldest off the end.
		remove(node);
		addFirst(node);
		if (size() > maxSize)
		{
			removeLast();
		}
		rebuildAll(sessionKey);
	}


	public void setSandbox(Sandbox sandbox)
	{
		this.sandbox = sandbox;
	}
}

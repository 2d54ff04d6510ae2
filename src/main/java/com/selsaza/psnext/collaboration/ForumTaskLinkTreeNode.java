/*
 * Tree node holding one BasicTask; it shows the task's name and derives a parent number from the
 * task's dotted owner path.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.framework.BasicTask;
import com.selsaza.psnext.util.ErrorProcessing;

import javax.swing.tree.DefaultMutableTreeNode;

public class ForumTaskLinkTreeNode  extends DefaultMutableTreeNode
{
	static public final long serialVersionUID =	4341956998677442413L;

	public BasicTask task = null;

	public ForumTaskLinkTreeNode() {
		super();

	}
	
	/** Returns the id taken from the last complete segment of the dotted owner path, or -1. */
	public int getParentId()
	{
		if (task != null)
		{
			String path = task.ownerPath;
			int id = -1;
			boolean root = false;
			int dot = path.indexOf('.');
			// When parentId is positive, the first dotted segment is skipped. Example: "5.12.30"
			// with parentId 0 gives 12, because "30" has no dot after it. With parentId positive,
			// "5.12." gives 12 and "5." gives -1.
			if (task.parentId > 0) root = true;
			while (dot != -1)
			{
				String level = path.substring(0, dot);
				path = path.substring(dot+1, path.length());
				dot = path.indexOf('.');
				if (root) root = false; else try
				{
					// A segment that is not a number is reported and skipped, leaving id at the
					// previous segment's value.
					id = (new Integer(level)).intValue();
				} catch (Throwable error) {
					ErrorProcessing.report(error);
				}
			}
			return id;
			
		} else return -1;
	}

	public String toString()
	{
		if (task != null)
		{
			return task.name;
		} else {
			return "";
		}
	}
}

/*
 * Draws each row of the task-link tree with a 2-pixel empty border, 8 extra pixels of height, and
 * an icon chosen by whether the node has children.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtDefaultTreeCellRenderer;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.border.Border;

public class ForumTaskLinkTreeCellRenderer  extends ExtDefaultTreeCellRenderer
{
	public Icon projectIcon;
	public Icon taskIcon;
	public Border cellBorder;

	public ForumTaskLinkTreeCellRenderer() {
		super();
		cellBorder = BorderFactory.createEmptyBorder(2, 2, 2, 2);
		setBorder(cellBorder);
		this.projectIcon = ImageUtil.loadIcon("ptaskicon.png");
		this.taskIcon = ImageUtil.loadIcon("taskicon.png");
	}
	

	
	/**
	 * All three size methods add 8 pixels to the height and keep the computed width, so the
	 * preferred, minimum and maximum sizes stay consistent with each other.
	 */
	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		return new Dimension(size.width + 0, size.height + 8);
	}

	public Dimension getMinimumSize() {
		Dimension size = super.getMinimumSize();
		return new Dimension(size.width + 0, size.height + 8);
	}

	public Dimension getMaximumSize() {
		Dimension size = super.getMaximumSize();
		return new Dimension(size.width + 0, size.height + 8);
	}

	
	public Component getTreeCellRendererComponent(JTree tree, 
																	Object node,
																	boolean selected,
																	boolean isExpanded,
																	boolean harrumph,
																	int row,
																	boolean hasFocus)
	{
		// The superclass call sets text and colours first, and the icon set after it overrides the
		// one it chose. The cast requires every node in the model to be a ForumTaskLinkTreeNode.
		super.getTreeCellRendererComponent(tree, node, selected, isExpanded, harrumph, row, hasFocus);
		ForumTaskLinkTreeNode ftNode = (ForumTaskLinkTreeNode)node;
		
		// The icon follows the child count, not the harrumph flag: a node with any children gets
		// projectIcon, a childless one taskIcon.
		if(ftNode.getChildCount()>0)
		{
			this.setIcon(this.projectIcon);
		}
		else
		{
			this.setIcon(this.taskIcon);			
		}

		return this;
	}
}

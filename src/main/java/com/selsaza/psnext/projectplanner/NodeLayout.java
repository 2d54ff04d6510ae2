package com.selsaza.psnext.projectplanner;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;

//=============================================================================
/**
 * Lays out node labels in rows. The container's height is divided evenly
 * among the rows and each row's width evenly among its components.
 * 
 */
public class NodeLayout implements LayoutManager2
{
	//--------------------------------------------------------------------------
	// Fields

	private NodeContentData data;

	//--------------------------------------------------------------------------
	// Constructors

	/**
	 * Constructor.
	 * 
	 * @param cc
	 *            number of rows.
	 * @param rc
	 *            number of components per row.
	 */
	public NodeLayout(int cc, int rc)
	{
		data = new NodeContentData(cc, rc);
	}

	//--------------------------------------------------------------------------
	// LAYOUT MANAGER INTERFACE METHODS

	public void addLayoutComponent(String name, Component comp)
	{}

	public void addLayoutComponent(Component comp, Object constraints)
	{
		// A component added without a Constraint is never placed in a row and gets no bounds.
		if (constraints instanceof Constraint)
		{
			data.addItem(comp, ((Constraint)constraints).index);
		}
	}

	public void removeLayoutComponent(Component comp)
	{
		data.removeItem(comp);
	}

	public Dimension minimumLayoutSize(Container parent)
	{
		// All three sizes report the container's current size, so the container's size must be set
		// by whoever uses it.
		return parent.getSize();
	}

	public Dimension preferredLayoutSize(Container parent)
	{
		return parent.getSize();
	}

	public Dimension maximumLayoutSize(Container parent)
	{
		return parent.getSize();
	}

	public float getLayoutAlignmentX(Container target)
	{
		return .5f;
	}

	public float getLayoutAlignmentY(Container target)
	{
		return .5f;
	}

	public void invalidateLayout(Container target)
	{}

	/**
	 * Layout a node row by row.
	 * 
	 * @param parent
	 *            node container.
	 */
	public void layoutContainer(Container parent)
	{
		Insets insets = parent.getInsets();
		int availY = parent.getHeight() - insets.top - insets.bottom;
		int rowCountLeft = data.lists.size();
		int currentY = insets.top;

		for (int r = 0; r < data.lists.size(); ++r)
		{
			// Each row's height is recalculated from the space left, so remainders go to the last
			// rows. For example, 100 pixels over 3 rows gives 33, 33 and 34, and the labels fill
			// the height exactly.
			int rowHeight = availY / rowCountLeft;
			availY -= rowHeight;
			rowCountLeft -= 1;

			ArrayList list = (ArrayList)data.lists.get(r);
			int currentX = insets.left;
			int availX = parent.getWidth() - insets.right - insets.left;

			for (int c = 0; c < list.size(); ++c)
			{
				Component comp = (Component)list.get(c);
				// Widths are split the same way inside a row, so 100 pixels over 3 labels gives
				// 33, 33 and 34.
				int colWidth = availX / (list.size() - c);
				availX -= colWidth;

				comp.setBounds(currentX, currentY, colWidth, rowHeight);
				currentX += colWidth;
			}

			currentY += rowHeight;
		}
	}

	//**************************************************************************
	/**
	 * Layout constraint giving the row a component belongs to.
	 * 
	 */
	public static class Constraint extends Object
	{
		public int index;

		public Constraint(int index)
		{
			this.index = index;
		}
	};
}

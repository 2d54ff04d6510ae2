/*
 * Test helper types for GroupingList. ONode is an outline node holding a key, a label and a
 * start/end range, and prints as its label. MyGroupingList supplies the node factories
 * GroupingList calls: a group node is a copy of the source ONode, and a child node is a new ONode
 * labelled from a DataAccessor's value. The three accessors read an ONode's start or end field for
 * grouping.
 */
package com.selsaza.psnext.util;

import java.util.HashMap;

public class GroupingListTest
{
	static class ONode extends DefaultOutlineListNode
	{
		public ONode (int key, String label, int start, int end)
		{
			this.key = key;
			this.label = label;
			this.start = start;
			this.end = end;
		}

		/**
		 * Copies all four fields, so a group node built by createGroupNode has the same key, label
		 * and range as its source.
		 */
		public ONode (ONode n)
		{
			key = n.key;
			label = n.label;
			start = n.start;
			end = n.end;
		}

		public String	label;
		public int		key;
		public int		start;
		public int		end;

		public String toString()
		{
			return label;
		}
	};

	static class MyGroupingList extends GroupingList
	{
		public MyGroupingList(ExtIterator iter, Outliner outliner, HashMap keysToAccessors)
		{
			super(iter, outliner, keysToAccessors);
		}

		public MutableOutlineNode createGroupNode (Object node)
		{
			ONode src = (ONode)node;
			return new ONode(src);
		}

		/**
		 * The child gets key -1 and range 0..0, labelled "GROUPING:" followed by the accessor
		 * value for the given object; if the accessor throws, the exception is swallowed and null
		 * is returned.
		 */
		public MutableOutlineNode createChildNode(Object parentNode, GroupingList.DataAccessor accessor, Object value)
		{
			try
			{
				return new ONode(-1, "GROUPING:" + accessor.getValue(value), 0, 0);
			}
			catch (Exception ex) {}
			return null;
		}

		/**
		 * Returns the node's int key, autoboxed to an Integer.
		 */
		public Object detachNode (Object node)
		{
			ONode newNode = (ONode)node;
			return newNode.key;
		}
	}

	public static final class StartAccessor implements GroupingList.DataAccessor
	{
		public Object getValue(Object parentNode)
		{
			return ((GroupingListTest.ONode)parentNode).start;
		}
	}

	public static final class EndAccessor implements GroupingList.DataAccessor
	{
		public Object getValue(Object parentNode)
		{
			return ((GroupingListTest.ONode)parentNode).end;
		}
	}

	/**
	 * Reads start exactly as StartAccessor does, giving a second, distinct accessor instance for
	 * the same field.
	 */
	public static final class SecondStartAccessor implements GroupingList.DataAccessor
	{
		public Object getValue(Object parentNode)
		{
			return ((GroupingListTest.ONode)parentNode).start;
		}
	}
}

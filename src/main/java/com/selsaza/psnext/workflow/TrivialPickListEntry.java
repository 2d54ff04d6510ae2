/*
 * Supplies the leaf side of the pick-list tree contract for entries that never have children:
 * child queries return empty, null or -1, and the entry always reports itself as a leaf and never
 * as expanded. Subclasses provide the name, internal id and clone. The public parentNode field,
 * set from outside, is the only link upward, and getLevel and substring walk it to compute depth
 * and dotted sub-paths.
 */
package com.selsaza.psnext.workflow;

import com.selsaza.psnext.fieldengine.BasicPickListEntry;
import com.selsaza.psnext.fieldengine.EditablePickListEntry;
import com.selsaza.psnext.fieldengine.FieldHierarchyStringData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.Util;

import java.util.Enumeration;
import java.util.Stack;

import javax.swing.tree.TreeNode;

/**
 * Helper base class for pick list entries without children.
 * It implements the common methods needed for pseudo-hierarchical operation.
 */
public abstract class TrivialPickListEntry implements BasicPickListEntry {
	/**
	 * Can hold any TreeNode, but getParent2 follows it only when it is also an OutlineNode, so a
	 * parent that is not an OutlineNode ends the level count.
	 */
	public TreeNode parentNode;
	
	// Abstract entry properties
	@Override public abstract void setName (String s);
	@Override public abstract String getName ();
	@Override public abstract long getInternalId ();
	@Override public abstract Object clone ();
	
	// Implement TreeNode
	@Override public TreeNode getParent () { return parentNode; }
	
	// Implement BasicPickListEntry
	@Override public String getDisplayValue() { return getName(); }
	
	// Implement TreeNode
	@Override public Enumeration children() { return null; }
	@Override public boolean getAllowsChildren() { return false; }
	@Override public TreeNode getChildAt(int i) { return null; }
	@Override public int getChildCount() { return 0; }
	@Override public int getIndex(TreeNode node) { return -1; }
	@Override public boolean isLeaf() { return true; }
	
	// Implement OutlineNode
	@Override public ExtIterator getChildren() { return new LinkedNodeList.EmptyListItr(); } 
	@Override public boolean isExpanded () { return false; }
	@Override
	public int getLevel() {
		// Counts the ancestors reachable through getParent2: no parent gives 0, and a parent that
		// has no parent of its own gives 1.
		int levelCount = 0;
		OutlineNode currentParent = getParent2();
		while (currentParent != null) {
			currentParent = currentParent.getParent2();
			levelCount++;  
		 }
		 return levelCount;
	}
	@Override public OutlineNode getParent2() { return (parentNode instanceof OutlineNode) ? (OutlineNode) parentNode : null; }
	@Override public boolean hasChildren () { return false; }
	
	// Implement BasicPickListEntry
	@Override public com.selsaza.psnext.fieldengine.FieldHierarchyStringData toHierarchyString(com.selsaza.psnext.fieldengine.FieldSandbox sandbox) { return new FieldHierarchyStringData(sandbox,this); }
	@Override public String getPath () { return getName(); }
	
	// Lookup by path
	@Override
	public Object lookup (String path) {
		// Matches only this entry, and it compares the path with toString() rather than getName();
		// any other path gives null.
		if (Util.isEqual(toString(), path)) {
			return this;
		} else {
			return null;
		}
	}
	/**
	 * A negative startLevel returns the plain name, and a negative endLevel means no upper bound.
	 * Example with entry c at level 2 below b at level 1: substring(1, 2) skips climbing, pushes
	 * c, stops at b and returns "b.c". substring(3, 5) fails the level check and returns an empty
	 * string.
	 */
	@Override
	public String substring (int startLevel, int endLevel) { // get sub-name
		if (startLevel < 0)
			return getName();
		if (endLevel < 0)
			endLevel = Integer.MAX_VALUE;
		if (endLevel >= startLevel && getLevel() >= startLevel) {
			BasicPickListEntry bple = this;
			// up we go to the end level
			while (bple.getLevel() > endLevel) {
				// Steps past every entry deeper than endLevel, so the result ends at that level.
				bple = (BasicPickListEntry) bple.getParent();
			}
			// collect the entries down to the start level, then pop them back in order
			Stack pathElements = new Stack();
			// Each pushed entry is one level below the next, so popping yields them from
			// shallowest to deepest after bple's own name.
			while (bple.getLevel() > startLevel) {
				pathElements.push(bple);
				bple = (BasicPickListEntry) bple.getParent();
			}
			StringBuffer subPath = new StringBuffer(bple.getName());
			while (!pathElements.isEmpty()) {
				subPath.append('.');
				subPath.append(((EditablePickListEntry) pathElements.pop()).getName());
			}
			return subPath.toString();
		} else {
			return new String(""); // index level outside hierarchy depth
		}
	}
	@Override public String getName8() { return getName(); }
}

package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.OutlineNode;

/**
 * Filter an iterator to skip all but descendent tasks, i.e. tasks which
 * are below the current list level. The input list <b>must</b> be in 
 * "tree order".
 */
public class DescendentIterator extends ExtIteratorAdapter {

	private ExtIterator source;
	private boolean includeSubtree;
	private ExtIterator cursor;
	private OutlineNode currentNode;
	private boolean inSubtree;
	
	/**
	 * Construct a new iterator.
	 * @param includeSubtree set to false to skip nodes which have children
	 */
	public DescendentIterator(ExtIterator source, boolean includeSubtree) {
		this.source = source;
		this.includeSubtree = includeSubtree;
	}
	
	/**
	 * Construction for cloning.
	 */
	public DescendentIterator(DescendentIterator i) {
		source = i.source;
		includeSubtree = i.includeSubtree;
		if (i.cursor != null) {
			cursor = (ExtIterator)i.cursor.clone();
		}
		currentNode = i.currentNode;
		inSubtree = i.inSubtree;
	}
	
	@Override
	public void moveToStart() {
		cursor = (ExtIterator)source.clone();
		// An empty source leaves inSubtree false, so hasNext() reports nothing.
		if (cursor.hasNext()) {
			currentNode = (OutlineNode)cursor.peek();
			// The first node is the subtree root; descendants are yielded only if it has children.
			inSubtree = currentNode.hasChildren();
			// Skip if not includeSubtree
			if (inSubtree && !includeSubtree) {
				// With includeSubtree false, this steps past the root node.
				next();
			}
		} else {
			inSubtree = false;
		}
	}
	
	@Override
	public Object peek() {
		return cursor.peek();
	}

	@Override
	public boolean hasNext() {
		// Iteration stops as soon as a node at or above the root's outline level is reached.
		return inSubtree && cursor.hasNext();
	}

	@Override
	public Object clone() {
		return new DescendentIterator(this);
	}

	@Override
	public Object next() {
		Object item = cursor.next();
		if (cursor.hasNext()) {
			OutlineNode node = (OutlineNode)cursor.peek();
			// Tree order means the first node not deeper than the root ends the subtree.
			if (node.getOutlineLevel() <= currentNode.getOutlineLevel()) {
				inSubtree = false;
			} else {
				inSubtree = true;
				if (!includeSubtree && node.hasChildren()) {
					// Skips nodes that have children. This relies on tree order: the last node of
					// any branch is a leaf.
					do {
						cursor.next();
					} while (((OutlineNode)cursor.peek()).hasChildren());
				}
			}
		}
		return item;
	}
}

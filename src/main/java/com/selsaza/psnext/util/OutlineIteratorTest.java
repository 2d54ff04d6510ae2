/*
 * JUnit fixture for outline iteration. setUp ensures the StaticContainer exists, then builds
 * mainList from Node entries carrying expanded and selectable flags, an empty list, and six small
 * OutlineLists of MyNode entries with levels and accepted flags. Each list has updateHierarchy
 * called once after all its nodes are added. SimpleCriteria and AcceptCriteria read those flags,
 * and tearDown destroys the StaticContainer.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.framework.StaticContainer;

import junit.framework.TestCase;

public class OutlineIteratorTest extends TestCase {
	public OutlineList mainList, emptyList;
	public OutlineList firstOutline, secondOutline, thirdOutline, fourthOutline, fifthOutline, singleOutline;
	public Outliner outliner;

	/**
	 * Casts every object to Node, so it only suits lists such as mainList; a MyNode would throw
	 * ClassCastException.
	 */
	class SimpleCriteria implements Criteria {
		public SimpleCriteria() {}
		@Override
		public Object clone() {return new SimpleCriteria();}
		@Override
		public boolean accepts(Object object) {
			Node node = (Node) object;
			return node.selectable;
		}
	}

	/**
	 * Counterpart for the MyNode lists, accepting nodes whose accepted flag is set.
	 */
	class AcceptCriteria implements Criteria {
		public AcceptCriteria() {}
		@Override
		public Object clone() {return new AcceptCriteria();}
		@Override
		public boolean accepts(Object object) {
			MyNode node = (MyNode) object;
			return node.accepted;
		}
	}

	class Node extends DefaultOutlineListNode {
		public String name;
		public boolean selectable;

		/**
		 * The level is passed to getChildIndex; selectable is the flag SimpleCriteria reads.
		 */
		public Node(String name, int level, boolean expanded, boolean selectable) {
			this.name = name;
			getChildIndex(level);
			setExpanded(expanded);
			this.selectable = selectable;
		}
	}

	class MyNode extends DefaultOutlineListNode {
		public String label;
		public boolean accepted;
		public MyNode(String label, boolean accepted) {
			this.label = label;
			this.accepted = accepted;
		}
		/**
		 * The label is the node's string form.
		 */
		@Override
		public String toString() {return this.label;}
	}

	/**
	 * The container is created only when none exists, and tearDown destroys it after each test.
	 */
	public void setUp() {
		// initialize the static container if needed
		if (StaticContainer.getInstance() == null)
			StaticContainer.createInstance();

		outliner = new DefaultOutliner();
		mainList = new OutlineList();
		// All thirteen nodes are inserted with null as the position argument; only b, e, g, l and
		// m are selectable, and only d and i are expanded.
		mainList.insertAfter(new Node("a", 0, false, false), null);
		mainList.insertAfter(new Node("b", 0, false, true), null);
		mainList.insertAfter(new Node("c", 1, false, false), null);
		mainList.insertAfter(new Node("d", 2, true, false), null);
		mainList.insertAfter(new Node("e", 2, false, true), null);
		mainList.insertAfter(new Node("f", 1, false, false), null);
		mainList.insertAfter(new Node("g", 2, false, true), null);
		mainList.insertAfter(new Node("h", 3, false, false), null);
		mainList.insertAfter(new Node("i", 1, true, false), null);
		mainList.insertAfter(new Node("j", 2, false, false), null);
		mainList.insertAfter(new Node("k", 3, false, false), null);
		mainList.insertAfter(new Node("l", 2, false, true), null);
		mainList.insertAfter(new Node("m", 0, false, true), null);
		mainList.updateHierarchy();
		emptyList = new OutlineList();

		// Accepted nodes per list: first has A1A and B, second only A1A, third none, fourth A1 and
		// A2, fifth only C2, single its one node A.
		firstOutline = new OutlineList();
		addTestNode(firstOutline, "A", 1, false);
		addTestNode(firstOutline, "A1", 2, false);
		addTestNode(firstOutline, "A1A", 3, true);
		addTestNode(firstOutline, "B", 1, true);
		firstOutline.updateHierarchy();

		secondOutline = new OutlineList();
		addTestNode(secondOutline, "A", 1, false);
		addTestNode(secondOutline, "A1", 2, false);
		addTestNode(secondOutline, "A1A", 3, true);
		addTestNode(secondOutline, "B", 1, false);
		secondOutline.updateHierarchy();

		thirdOutline = new OutlineList();
		addTestNode(thirdOutline, "A", 1, false);
		addTestNode(thirdOutline, "A1", 2, false);
		addTestNode(thirdOutline, "A2", 2, false);
		thirdOutline.updateHierarchy();

		fourthOutline = new OutlineList();
		addTestNode(fourthOutline, "A", 1, false);
		addTestNode(fourthOutline, "A1", 2, true);
		addTestNode(fourthOutline, "A1A", 3, false);
		addTestNode(fourthOutline, "A1B", 3, false);
		addTestNode(fourthOutline, "A2", 2, true);
		fourthOutline.updateHierarchy();

		fifthOutline = new OutlineList();
		addTestNode(fifthOutline, "A", 1, false);
		addTestNode(fifthOutline, "B", 1, false);
		addTestNode(fifthOutline, "C", 1, false);
		addTestNode(fifthOutline, "C1", 2, false);
		addTestNode(fifthOutline, "C2", 2, true);
		fifthOutline.updateHierarchy();

		singleOutline = new OutlineList();
		addTestNode(singleOutline, "A", 1, true);
		singleOutline.updateHierarchy();

	}

	public void tearDown() throws Exception {
		StaticContainer.destroyInstance();
	}

	/**
	 * The node is added to the list before getChildIndex receives its level; the returned node is
	 * not used by setUp.
	 */
	private MyNode addTestNode(OutlineList ol, String label, int level, boolean accepted) {
		MyNode node = new MyNode(label, accepted);
		ol.add(node);
		node.getChildIndex(level);
		return node;
	}
}

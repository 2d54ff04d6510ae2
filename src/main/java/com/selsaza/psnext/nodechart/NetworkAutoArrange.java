package com.selsaza.psnext.nodechart;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Class to arrange a network of inter-connected nodes
 */
public class NetworkAutoArrange {
	/**
	 * Insertion order of registration drives assignLevels and placeNodes, so results are
	 * deterministic for a given input order.
	 */
	public HashMap inbound = new LinkedHashMap();
	public HashMap reservedSlots = new HashMap();
	public ExtIterator nodes;
	public int slotCount;
	public int firstCrowdedLevel;
	public int maxLevelSize;
	public int levelCount;
	public int levelSizes[];
	public boolean slotUsed[];

	/**
	 * Nodes reached from roots are arranged; others keep their place and reserve their slot so
	 * arranged nodes avoid it.
	 */
	public void prepare(ExtIterator iter, ExtIterator roots, int theSlotCount, int theLevelCount) {
		this.nodes = iter;
		ExtIterator oneIter = roots;
		if (oneIter != null) {
			oneIter.reset();
			// An empty root iterator means all nodes are arranged.
			if (!oneIter.hasNext())
				oneIter = null;
		}
		if (oneIter == null) {
			oneIter = nodes;
			oneIter.reset();
		}
		slotCount = theSlotCount;
		levelCount = theLevelCount;
		levelSizes = new int[levelCount + 1];
		slotUsed = new boolean[slotCount + 1];
		inbound.clear();
		reservedSlots.clear();
		int i = 0;
		for (i = 0; i <= levelCount; i++) {
			levelSizes[i] = 0;
		}
		ArrayList pending = new ArrayList();
		while (oneIter.hasNext()) {
			Object one = oneIter.next();
			registerNode(one);
			pending.add(one);
		}
		while (!pending.isEmpty()) {
			DefaultNode one = (DefaultNode) pending.remove(0);
			ExtIterator connections = one.linkIterator();
			while (connections.hasNext()) {
				/* collate to whom we're connected */
				DefaultNode two = (DefaultNode) connections.next();
				if (!hasNode(two)) {
					registerNode(two);
					pending.add(two);
				}
				// Inbound lists only record links from registered nodes into registered nodes.
				LinkedNodeList l = (LinkedNodeList) inbound.get(two);
				if (l != null)
					l.add(one);
			}
		}
		nodes.reset();
		while (nodes.hasNext()) {
			DefaultNode one = (DefaultNode) nodes.next();
			if (hasNode(one)) {
				// Integer.MAX_VALUE marks a node as not yet levelled; nodes left with it are
				// skipped by placement and normalize.
				setNodeX(one, Integer.MAX_VALUE);
			} else
				reserveSlot(one);
		}
	}

	public boolean hasNode(Object one) {
		return inbound.containsKey(one);
	}

	public void registerNode(Object one) {
		inbound.put(one, new LinkedNodeList());
	}

	public void reserveSlot(Node one) {
		Integer key = new Integer(one.getPosX());
		Collection l = (Collection) reservedSlots.get(key);
		if (l == null) {
			l = new LinkedNodeList();
			reservedSlots.put(key, l);
		}
		l.add(new Integer(one.getPosY()));
	}

	public ExtIterator inboundIterator(Object one) {
		LinkedNodeList l = (LinkedNodeList) inbound.get(one);
		if (l == null) {
			return new LinkedNodeList.EmptyListItr();
		}
		return l.extIterator();
	}

	public void markLevelSlots(int level) {
		int i = 0;
		for (i = 0; i <= slotCount; i++)
			slotUsed[i] = false;
		if (reservedSlots.size() > 0) {
			// Reserved slots are keyed by level and consumed once, so each level is marked at most
			// once.
			Collection l = (Collection) reservedSlots.remove(new Integer(level));
			if (l != null) {
				for (Iterator iter = l.iterator(); iter.hasNext();) {
					Integer nextNum = (Integer) iter.next();
					// Reserved positions above slotCount are ignored rather than overflowing the
					// array.
					if ((nextNum.intValue() >= 0) && (nextNum.intValue() < slotUsed.length))
						slotUsed[nextNum.intValue()] = true;
				}
			}
		}
	}

	/**
	 * assign a level to one node recursively. Indirectly leaves a mark and a level size when the function returns
	 * 
	 * @return the node's level
	 */
	public int assignLevel(DefaultNode node, HashSet markers) {
		if (!hasNode(node))
			return -1;
		// On a cycle the node's current x is used, which may still be Integer.MAX_VALUE and then
		// pushes the caller out of range.
		if (markers.contains(node))
			return node.getPosX(); // cycle has been detected
		markers.add(node);
		int level = 0;
		ExtIterator iter = inboundIterator(node);
		iter.reset();
		while (iter.hasNext()) {
			DefaultNode nextInbound = (DefaultNode) iter.next();
			if (hasNode(nextInbound))
				level = Math.max(level, assignLevel(nextInbound, markers) + 1);
		}
		// Nodes deeper than levelCount keep their marker x and are not placed.
		if ((level < 0) || (level > levelCount))
			return -1;

		levelSizes[level]++;
		setNodeX(node, level);
		return level;
	}

	public void assignLevels() {
		HashSet markers = new HashSet();
		Set nodes = inbound.keySet();
		for (Iterator iter = nodes.iterator(); iter.hasNext();) {
			DefaultNode nextNode = (DefaultNode) iter.next();
			assignLevel(nextNode, markers);
		}
	}

	/**
	 * compute some useful statistics
	 */
	public void computeLevelStats() {
		firstCrowdedLevel = Integer.MAX_VALUE;
		maxLevelSize = 0;
		for (int i = 0; i <= levelCount; i++) {
			if (levelSizes[i] > 1)
				if (firstCrowdedLevel == Integer.MAX_VALUE)
					firstCrowdedLevel = i;
			maxLevelSize = Math.max(maxLevelSize, levelSizes[i]);
		}
	}

	/**
	 * find an empty slot that is unused, hunting like a yoyo up and down
	 * 
	 * @param s -
	 *            starting slot
	 * @return s if not used, -1 if none found; otherwise, successively above-below if possible or returns the first free.
	 */
	public int allocateSlot(int s) {
		int result = -1;
		if ((s < 0) || (s > slotCount))
			return -1;
		if (slotUsed[s]) {
			int delta = 1;
			boolean done = false;
			while (!done) {
				// Searches outward from s, trying s+1, then s-1, s+2, s-2; returns -1 once both
				// sides leave 0..slotCount.
				if ((s + delta > slotCount) && ((s - delta) < 0)) {
					done = true;
				} else {
					if (((s + delta) <= slotCount) && (!slotUsed[s + delta])) {
						done = true;
						result = s + delta;
					} else if (((s - delta) >= 0) && !slotUsed[s - delta]) {
						done = true;
						result = s - delta;
					}
					delta++;
				}
			}
		} else {
			result = s;
		}
		if (result != -1)
			slotUsed[result] = true;
		return result;
	}

	public void setNodeY(DefaultNode node, int y) {
		node.setPosition(node.getPosX(), y);
	}

	public void setNodeX(DefaultNode node, int x) {
		node.setPosition(x, node.getPosY());
	}

	/**
	 * attempt to place nodes where they want to be in an empty slot, level by level
	 */
	public void placeNodes() {
		boolean needMove = true;
		int i = 0;
		computeLevelStats();
		// Stops early once no node lies at a higher level than the one just placed.
		for (i = 0; (i <= levelCount) && needMove; i++) {
			int levelInd = 0;
			needMove = false;
			Set nodes = inbound.keySet();
			for (Iterator iter = nodes.iterator(); iter.hasNext();) {
				DefaultNode node = (DefaultNode) iter.next();
				if (hasNode(node)) {
					if (node.getPosX() == i) {
						// Reserved slots for this level are applied just before its first node is
						// placed.
						if (levelInd == 0)
							markLevelSlots(i);
						levelInd++;
						/* assign based on maxLevelSize/levelSize */
						if (node.getPosX() <= firstCrowdedLevel) {
							// Spreads crowded early levels evenly: with maxLevelSize 4 and
							// levelSize 2 the nodes aim at slots 3 and 7.
							setNodeY(node, allocateSlot((levelInd * maxLevelSize + 0) / levelSizes[i] - (maxLevelSize + 0) / levelSizes[i] / 2));
						} else {
							/* place nodes at the midpoint of their inbound connectors */
							int liter = 0;
							int sum = 0;
							ExtIterator inbIter = inboundIterator(node);
							inbIter.reset();
							while (inbIter.hasNext()) {
								DefaultNode inb = (DefaultNode) inbIter.next();
								liter++;
								int posy = inb.getPosY();
								if ((posy >= 0) && (posy <= slotCount)) {
									sum += posy;
								}
							}
							// Later nodes aim at the average slot of their predecessors; one with
							// no valid slot adds nothing to the sum but still counts.
							if (liter > 0)
								setNodeY(node, allocateSlot(sum / liter));
							else
								setNodeY(node, allocateSlot(0));
						}
					} else if (node.getPosX() > i)
						needMove = true;
				}
			}
		}
	}

	/**
	 * align all levels of the network to level 0 and all slots to position 0
	 */
	public void normalize() {
		int minLevel = Integer.MAX_VALUE;
		int minSlot = Integer.MAX_VALUE;
		nodes.reset();
		while (nodes.hasNext()) {
			DefaultNode node = (DefaultNode) nodes.next();
			if ((node.getPosX() >= 0) && (node.getPosX() <= levelCount))
				minLevel = Math.min(minLevel, node.getPosX());
			if ((node.getPosY() >= 0) && (node.getPosY() <= slotCount))
				minSlot = Math.min(minSlot, node.getPosY());
		}

		// Nothing moves when no node has a valid level or everything already starts at 0.
		if ((minLevel == Integer.MAX_VALUE) || ((minLevel <= 0) && (minSlot <= 0)))
			return;

		/* move by the level and slot... */
		nodes.reset();
		while (nodes.hasNext()) {
			DefaultNode node = (DefaultNode) nodes.next();
			if ((node.getPosX() >= 0) && (node.getPosX() <= levelCount))
				setNodeX(node, node.getPosX() - minLevel);
			if ((node.getPosY() >= 0) && (node.getPosY() <= slotCount))
				setNodeY(node, node.getPosY() - minSlot);
		}
	}

	public void arrange(ExtIterator nodes, ExtIterator root, int slotCount, int levelCount) {
		prepare(nodes, root, slotCount, levelCount);
		assignLevels();
		placeNodes();
		normalize();
	}

	/**
	 * default dimensions
	 */
	public void arrangeWithDefaults(ExtIterator nodes, ExtIterator root) {
		// Defaults: 100 slots and 200 levels.
		arrange(nodes, root, 100, 200);
	}

	/**
	 * just arrange with some default dimensions
	 */
	public static void arrangeNetwork(ExtIterator nodes, ExtIterator root) {
		NetworkAutoArrange instance = new NetworkAutoArrange();
		instance.arrangeWithDefaults(nodes, root);
	}
}

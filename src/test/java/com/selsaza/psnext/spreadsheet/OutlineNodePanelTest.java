package com.selsaza.psnext.spreadsheet;

import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Outliner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * An indented row of the planner's task grid keeps its Id and Name in view: the node panel of
 * a level-2 task, drawn in front of the text of an 80-pixel column, leaves room for the text.
 */
public class OutlineNodePanelTest
{
	/** Every node a leaf at the given level, as a subtask is in the planner's outliner. */
	static class LevelOutliner implements Outliner
	{
		final int level;

		LevelOutliner (int level) { this.level = level; }

		public Object getParentOf (Object node) { return "parent"; }
		public int getLevelOf (Object node) { return level; }
		public boolean isExpandable (Object node) { return false; }
		public boolean hasChildrenOf (Object node) { return false; }
		public void setExpanded (Object node, boolean expanded) { }
		public ExtIterator childrenOf (Object node) { return null; }
	}

	@Before
	public void setUp ()
	{
		StaticContainer.createExclusiveContainer();
	}

	@After
	public void tearDown ()
	{
		StaticContainer.clearExclusiveContainer();
	}

	@Test
	public void aLevelTwoRowLeavesRoomForItsText ()
	{
		OutlineNodePanel panel = new OutlineNodePanel(new LevelOutliner(2));
		panel.setNode("Build");
		int textRoom = 80 - panel.getPreferredSize().width;
		assertTrue("room left for the text: " + textRoom, textRoom >= 12);
	}
}

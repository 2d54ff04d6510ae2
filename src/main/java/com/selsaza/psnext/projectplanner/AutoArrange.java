/*
 * Places a project's task network on a grid of levels and nodes, where levels follow dependency
 * order and nodes separate tasks within a level. arrange runs the steps in order: prepare tags
 * linked tasks and resets positions, assignLevels levels each tagged task, spreadTasks picks
 * nodes, and normalizeLevels shifts the results so the lowest level and node become 0. The tag
 * flag, the per-level counts and the slot usage are shared state that each step expects the
 * earlier steps to have left. Tasks left untagged end at position -1, -1.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Verify;

/**
 * Class that implements the task auto arrange algorithm.
 *
 */
public class AutoArrange
{
	public Project project;
	
	public Criteria criteria;
	
	public boolean pending;
	
	/**
	 * Levels run from 0 to 2000 and nodes from 0 to 500 inclusive, which is why the arrays have
	 * 2001 and 501 entries.
	 */
	private static final int LEVEL_MIN = 0;
	private static final int LEVEL_MAX = 2000;	
	private static final int NODE_MIN = 0;
	private static final int NODE_MAX = 500;

	/*
	 * Task flag marking the tasks taking part in the arrange.
	 */
	private static final int AUTO_ARRANGE = 8;

	/**
	 * firstSharedLevel is the first level, in the arrange direction, holding more than one task,
	 * or Integer.MAX_VALUE if there is none; maxLevelCount is the largest task count on any one
	 * level.
	 */
	public int firstSharedLevel;
	public int maxLevelCount;
	/**
	 * slotCounts holds the number of tasks assigned to each level, filled by assignLevel; slotUsed
	 * marks the nodes already taken on the level being spread.
	 */
	public int slotCounts[];
	public boolean slotUsed[];

	/**
	 * Return a filtered iterator.
	 */
	private ExtIterator 
	filteredTasks()
	{		
		if (criteria != null)
			return new CriteriaExtIterator(project.getTasks(), criteria);

		return project.getTasks();
	}

	/**
	 * Returns if a task matches the criteria
	 */
	private boolean matchesCriteria(Task task)
	{
		if (criteria != null) 
		{
			return  criteria.accepts(task);
		}
	    
		return true;
	}
	
	/**
	 * Construct this object.
	 */
	public
	AutoArrange(Project project, Criteria criteria)
	{
		this.project = project; 
		this.criteria = criteria;
		pending = false;
		slotCounts = new int[2001];
		slotUsed = new boolean[501];
	}


	/**
	 * Prepare for an arrange operation.
	 */
	public void
	prepare()
	{
		project.clearTaskFlag(AUTO_ARRANGE);
	
		/*
		 * Initialize tasks to an uncalculated level and node
		 */
	    ExtIterator it = project.getTasks();
	    it.moveToStart();
	    while (it.hasNext())
	    {
	    	Task task = (Task) it.next();
	    	task.setNetworkPosition(-1, -1);
	    }

		for (int i = LEVEL_MIN; i <= LEVEL_MAX; i++)
			slotCounts[i] = 0;
		
	    /*
	     * Tag all tasks that will be arranged
	     * i.e. belong to the filter and have a link to a task that is in the filter.
	     */
		it = filteredTasks();
	    it.moveToStart();
		while (it.hasNext())
		{
			Task task = (Task) it.next();
		    ExtIterator itl = task.getPredecessorLinks();
		    itl.moveToStart();
			while (itl.hasNext())
			{
				TaskLink link = (TaskLink) itl.next();
				if (matchesCriteria(link.getPredecessor()))
				{
					task.setFlag(AUTO_ARRANGE);
					link.getPredecessor().setFlag(AUTO_ARRANGE);					
				}
			}
		}
 	}

	public void
	clearSlotUsage()
	{
		for (int i = NODE_MIN; i <= NODE_MAX; i++)
			slotUsed[i] = false;
	}

	/**
	 * Assign a level to the specified task.
	 * @param task The task that we are looking at.
	 * @param leftToRight The direction from which we're arranging
	 * @return The level that was assigned to the task.
	 */
	public int
	assignLevel(Task task, boolean leftToRight)
	{	
		int currLevel = -1;

		if (task.hasFlag(AUTO_ARRANGE))
		{			
			// Integer.MAX_VALUE marks a tagged task not yet levelled in this pass; returning an
			// earlier result counts each task only once in slotCounts and avoids walking shared
			// predecessors again.
			if (task.getNetworkLevel() != Integer.MAX_VALUE)
				return task.getNetworkLevel();

			// Left to right, a task with no tagged predecessor gets level 0, and otherwise one
			// more than its deepest predecessor, so a chain A, B, C gets 0, 1, 2; a predecessor
			// that returns -1 contributes only 0.
			if (leftToRight)
			{
				/*
				 * Look at tagged predecessors; the max of their levels plus one 
				 * gives the current task level.
	 			 */
				currLevel = LEVEL_MIN;
			    ExtIterator ite = task.getPredecessorLinks();
			    ite.moveToStart();
				while (ite.hasNext())
				{
					TaskLink link = (TaskLink) ite.next();
					if (link.getPredecessor().hasFlag(AUTO_ARRANGE))
					{
						int newLevel = assignLevel(link.getPredecessor(), leftToRight);
						currLevel = Math.max(currLevel, newLevel + 1);
					}
				}
			}
			else
			{
				/*
				 * Look at tagged successors; the min of their levels minus one 
				 * gives the current task level.
	 			 */
				currLevel = LEVEL_MAX;
			    // Right to left, a task with no tagged successor gets 2000, so the same chain gets
			    // 1998, 1999, 2000.
			    ExtIterator its = task.getSuccessorLinks();
			    its.moveToStart();
				while (its.hasNext())
				{
					TaskLink link = (TaskLink) its.next();
					if (link.getSuccessor().hasFlag(AUTO_ARRANGE))
					{
						int newLevel = assignLevel(link.getSuccessor(), leftToRight);
						currLevel = Math.min(currLevel, newLevel - 1);
					}
				}
			}

			// A level outside 0..2000 drops the task from the arrange: its tag is removed, its
			// position is cleared, and -1 is returned.
			if (currLevel < LEVEL_MIN || currLevel > LEVEL_MAX)
			{
				task.clearFlag(AUTO_ARRANGE);
				task.setNetworkPosition(-1, -1);
			}
			else
			{
				slotCounts[currLevel] += 1;
				task.setNetworkLevel(currLevel);
				return currLevel;					
			}
		}
		else
			task.setNetworkPosition(-1, -1);

		return -1;
	}

	
	/*
	 * Reset the levels of all tagged tasks to unassigned, then assign a level
	 * to each task in the given direction.
	 */
	public void
	assignLevels(boolean leftToRight)
	{		
		ExtIterator it = filteredTasks();
		it.moveToStart();
		while (it.hasNext())
		{
			// The reset is needed because assignLevel treats any value other than
			// Integer.MAX_VALUE as already final.
			Task task = (Task) it.next();
			if (task.hasFlag(AUTO_ARRANGE))
				task.setNetworkLevel(Integer.MAX_VALUE);			
		}

		if (leftToRight)
		{
			it.moveToStart();
			while (it.hasNext())
				assignLevel ((Task) it.next(), leftToRight);
		}
		else
		{
			it.moveToEnd();
			while (it.hasPrevious())
				assignLevel ((Task) it.previous(), leftToRight);
		}
	}

	public void
	computeLevelStats(boolean leftToRight)
	{
		firstSharedLevel = Integer.MAX_VALUE;
		maxLevelCount = 0;

		if (leftToRight)
		{
			for (int i = LEVEL_MIN; i <= LEVEL_MAX; i++)
			{
				// With 1, 2 and 3 tasks on levels 0 to 2, a left-to-right scan gives
				// firstSharedLevel 1 and maxLevelCount 3.
				if (slotCounts[i] > 1 && firstSharedLevel == Integer.MAX_VALUE)
					firstSharedLevel = i;
				maxLevelCount = Math.max(maxLevelCount, slotCounts[i]);
			}
		}
		else
		{
			for (int i = LEVEL_MAX; i >= LEVEL_MIN; i--)
			{
				if (slotCounts[i] > 1 && firstSharedLevel == Integer.MAX_VALUE)
					firstSharedLevel = i;
				maxLevelCount = Math.max(maxLevelCount, slotCounts[i]);
			}

		}
	}

	/**
	 * Returns startSlot if it is free, otherwise the nearest free slot, trying above before below
	 * at each distance; with 5 and 6 used and 4 free, a start of 5 gives 4. It returns -1 if the
	 * start lies outside 0..500 or no slot is free, and marks any slot it returns as used.
	 */
	public int
	allocateSlot(int startSlot)
	{
		int slot = -1;
		if (startSlot >= NODE_MIN && startSlot <= NODE_MAX)
		{
			if (slotUsed[startSlot])
			{
				int offset = 1;
				boolean found = false;
				while (!found)
				{
					if (startSlot + offset > NODE_MAX && startSlot - offset < NODE_MIN)
						found = true;
					else if (startSlot + offset <= NODE_MAX && !slotUsed[startSlot + offset])
					{
						found = true;
						slot = startSlot + offset;
					}
					else if (startSlot - offset >= NODE_MIN && !slotUsed[startSlot - offset])
					{
						found = true;
						slot = startSlot - offset;
					}
					offset++;
				}
			}
			else
				slot = startSlot;
			
			if (slot != -1)
				slotUsed[slot] = true;
		}
		
		return slot;
	}

	public void
	spreadTasks(boolean leftToRight)
	{
		boolean keepGoing = true;
		int processed = 0;

		// Just below, maxLevelCount grows by a third, so 6 becomes 8, which widens the even
		// spread.
		computeLevelStats(leftToRight);

		/*
		 * Add some safety factor, just to be sure :-)
		 */
		maxLevelCount += maxLevelCount/3;

		ExtIterator it = filteredTasks();
		
		if (leftToRight)
		{
			// Levels are handled in order and the loop stops once keepGoing shows no tagged task
			// lies beyond the current level, so predecessors already hold nodes when their
			// successors average them.
			for (int levelDriver = LEVEL_MIN; levelDriver <= LEVEL_MAX && keepGoing; levelDriver++)
			{
				keepGoing = false;
				processed = 0;

				it.moveToStart();
				while (it.hasNext())
				{
					Task task = (Task) it.next();
					if (task.hasFlag(AUTO_ARRANGE))
					{
						if (task.getNetworkLevel() == levelDriver)
						{
							// slotUsed is cleared at each level's first task, so nodes only need
							// to be distinct within a level.
							if (processed == 0)
								clearSlotUsage();

							processed++;
							
							// Levels up to the first shared one, or every level when there is
							// none, are spread evenly: with maxLevelCount 8 and 2 tasks, the first
							// asks for 1*8/2 - 8/2/2 = 2 and the second for 2*8/2 - 2 = 6.
							if (task.getNetworkLevel() <= firstSharedLevel)
							{
								task.setNetworkNode (allocateSlot (NODE_MIN + processed * maxLevelCount / slotCounts[levelDriver] 
											- maxLevelCount / slotCounts[levelDriver] / 2));
							}
							else
							{
								// Later levels place the task at the integer mean of its tagged
								// predecessors' nodes, so nodes 2 and 6 give 4; a predecessor with
								// node -1 counts in the divisor but adds nothing.
								int count = 0;
								int totalNodes = 0; 

								ExtIterator itl = (task.getPredecessorLinks());
							    itl.moveToStart();
								while (itl.hasNext())
								{
									TaskLink tl = (TaskLink) itl.next();
									if (tl.getPredecessor().hasFlag(AUTO_ARRANGE))
									{
										Verify.check (tl.getPredecessor().getNetworkLevel() < levelDriver); 
										count++;
										int tilePred = tl.getPredecessor().getNetworkNode (); 									
										if (tilePred >= NODE_MIN && tilePred <= NODE_MAX)
											totalNodes += tilePred;
									}											
								}
							
								if (count > 0)
									task.setNetworkNode (allocateSlot (totalNodes / count));
								else
									Verify.check (false, "Tagged tasks must have predecessors?!");
							}
						}
						else if (task.getNetworkLevel() > levelDriver)
							keepGoing = true;
					}
				}
			}
		}
		else
		{
			for (int levelDriver = LEVEL_MAX; levelDriver >= LEVEL_MIN && keepGoing; levelDriver--)
			{
				keepGoing = false;
				processed = 0;

				clearSlotUsage();

	    		it.moveToEnd();
				while (it.hasPrevious())
				{
					Task task = (Task) it.previous();
					if (task.hasFlag(AUTO_ARRANGE))
					{
						if (task.getNetworkLevel() == levelDriver)
						{
							if (processed == 0)
								clearSlotUsage();

							processed++;

							// Integer.MAX_VALUE is tested explicitly here because >= against it
							// would send every level to the averaging branch.
							if (firstSharedLevel == Integer.MAX_VALUE || task.getNetworkLevel() >= firstSharedLevel)
							{
								task.setNetworkNode (allocateSlot (NODE_MIN + processed * maxLevelCount / slotCounts[levelDriver] 
											- maxLevelCount / slotCounts[levelDriver] / 2));
							}
							else
							{
								int count = 0;
								int totalNodes = 0; 

								ExtIterator itl = (task.getSuccessorLinks());
							    itl.moveToStart();
								while (itl.hasNext())
								{
									TaskLink tl = (TaskLink) itl.next();
									if (tl.getSuccessor().hasFlag(AUTO_ARRANGE))
									{
										Verify.check (tl.getSuccessor().getNetworkLevel() > levelDriver); 
										count++;
										int tilePred = tl.getSuccessor().getNetworkNode (); 									
										if (tilePred >= NODE_MIN && tilePred <= NODE_MAX)
											totalNodes += tilePred;
									}											
								}
							
								if (count > 0)
									task.setNetworkNode (allocateSlot (totalNodes / count));
								else
									Verify.check (false, "Tagged tasks must have successors?!");
							}
						}
						else if (task.getNetworkLevel() < levelDriver)
							keepGoing = true;
					}
				}
			}
		}
	}

	public void
	normalizeLevels()
	{
		int minLevel = Integer.MAX_VALUE;
		int minNode = Integer.MAX_VALUE;

		ExtIterator it = filteredTasks();
		it.moveToStart();
		while (it.hasNext())
		{
			Task task = (Task) it.next();
			// Only in-range values count, so the -1 of unplaced tasks neither lowers the minimums
			// nor gets shifted.
			if (task.getNetworkLevel() >= LEVEL_MIN && task.getNetworkLevel() <= LEVEL_MAX)
				minLevel = Math.min(minLevel, task.getNetworkLevel());
			if (task.getNetworkNode() >= NODE_MIN && task.getNetworkNode() <= NODE_MAX)
				minNode = Math.min(minNode, task.getNetworkNode());
		}

		// For example, levels 1998..2000 with lowest node 3 become 0..2 with lowest node 0.
		if (minLevel != Integer.MAX_VALUE && (minLevel > 0 || minNode > NODE_MIN))
		{
			it.moveToStart();
			while (it.hasNext())
			{
				Task task = (Task) it.next();
				if (task.getNetworkLevel() >= LEVEL_MIN && task.getNetworkLevel() <= LEVEL_MAX)
					task.setNetworkLevel(task.getNetworkLevel() - minLevel);
				if (task.getNetworkNode() >= NODE_MIN && task.getNetworkNode() <= NODE_MAX)
					task.setNetworkNode (task.getNetworkNode() - minNode);
			}
		}
	}

	/**
	 * Do the initial tile arrange.
	 */
	public void
	arrange(boolean leftToRight)
	{
		if (project != null)
		{
	 		// prepare sets the tags and zeroes the counts that assignLevels fills and spreadTasks
	 		// reads; the final flag clear leaves no tag on the tasks.
	 		prepare();
			assignLevels(leftToRight);
			spreadTasks(leftToRight);
			normalizeLevels();

			project.clearTaskFlag(AUTO_ARRANGE);
		
		}
	}
}

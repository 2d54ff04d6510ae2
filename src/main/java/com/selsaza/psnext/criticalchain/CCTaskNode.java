package com.selsaza.psnext.criticalchain;

import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskLink;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.ScalarArrayList;
import com.selsaza.psnext.util.Verify;

import java.util.HashSet;
import java.util.Vector;

/**
 * A task's connections to other nodes, plus totals copied from its chosen connection. Values are
 * -1 until resolved.
 */
public class CCTaskNode extends Vector<CCTaskConn> {
	
	public Task task;
	public boolean resolved;
	public long lead; // get by summing leads and subtracting lags to finish
	public long lag;
	public int predecessorCount;
	public int successorCount;
	public int taskLinkCount;

	/**
	 * Constructor.
	 * 
	 * @param task the Task for which this is a node for
	 */
	public CCTaskNode(Task task) {
		super();
		// task is null in the head and tail nodes
		this.task = task;
		this.resolved = false;
		// -1 means they haven't been allocated yet
		this.lead = -1;
		this.lag = -1;
		this.predecessorCount = -1;
		this.successorCount = -1;
		this.taskLinkCount = -1;
	}
	

	/**
	 * Removes the connection at the given index.
	 * 
	 * @param index int Index to remove.
	 */
	public void removeConn(int index) {
		remove(index);
	}
	
	
	/**
	 * Copy this node's info from another.
	 * 
	 * @param node CCTaskNode Take info from.
	 */
	public void copyFrom(CCTaskNode node) {
		lead = node.lead;
		lag = node.lag;
		
		predecessorCount = node.predecessorCount;
		successorCount = node.successorCount;
		taskLinkCount = node.taskLinkCount;
	}
	
	
	/**
	 * Takes the info of the connection's node and adds the connection to it.
	 * 
	 * @param conn conn CCTaskConn, The element to be inserted.
	 */
	public void addConn(CCTaskConn conn) {
		Verify.check(conn.node.resolved);
		
		// Starts from the connected node's totals, then adds this connection's own part.
		copyFrom(conn.node);
		
		// A positive lead adds to lead; a negative one adds its size to lag. A lead of -3 adds 3
		// to lag.
		if (conn.lead > 0) {
			lead += conn.lead;
		} else if (conn.lead < 0) {
			// Add as lag
			lag += -conn.lead;
		}
		
		// A connection is counted as a predecessor link, a resource link or a loose task link,
		// never more than one.
		if (conn.link != null) {
			Verify.check(conn.owner == null);
			predecessorCount++;
		} else if (conn.owner != null) {
			Verify.check(conn.link == null);
			successorCount++;
		} else if (conn.task != null && task != null) {
			taskLinkCount++;
		}
		
		resolved = true;
	}

	/**
	 * Compares this node to another. Nodes without task links come first, then by lead plus lag,
	 * task link count, successor count and the total of all counts.
	 * 
	 * @param rightNode the node
	 * @return long value
	 */
	public long compare(CCTaskNode rightNode) {
		Verify.check(resolved && rightNode.resolved);
		
		// prepare to handle tasks with no links
		
		if (taskLinkCount <= 0 && rightNode.taskLinkCount > 0) {
			return -1;
		} else if (taskLinkCount > 0 && rightNode.taskLinkCount <= 0) {
			return 1;
		}

		// Returned as a long difference; only the sign matters to callers.
		if (lead + lag != rightNode.lead + rightNode.lag) {
			// shortest amount
			return (lead + lag) - (rightNode.lead + rightNode.lag);
		}
		if (taskLinkCount != rightNode.taskLinkCount) {
			return taskLinkCount - rightNode.taskLinkCount;
		}

		if (successorCount != rightNode.successorCount) {
			return successorCount - rightNode.successorCount;
		}
		if ((predecessorCount + successorCount + taskLinkCount) != (rightNode.predecessorCount + rightNode.successorCount + rightNode.taskLinkCount)) {
			return (predecessorCount + successorCount + taskLinkCount) - (rightNode.predecessorCount + rightNode.successorCount + rightNode.taskLinkCount);
		}

		return 0;
	}

	/**
	 * Build connections to neighbors.
	 * 
	 * @param chain the chain
	 * @param chainMap the chainmap
	 */
	public void buildConnections(CritChain chain, CCTaskMap chainMap) {

		// build all predecessor links, as you would in build chain
		HashSet<Task> linkedTasks = new HashSet<Task>();
		
		// apply leads, lags and differentiate between SF and other link types.
		long start = task.hasActualStart() ? task.getActualStart() : task.getSlack();
		ExtListIterator linkIterator = task.predecessorLinkIterator();
		linkIterator.toFirst();
		while (linkIterator.hasNext()) {
			TaskLink link = (TaskLink) linkIterator.next();
			
			Task predTask = link.getPredecessor();

			if (!chain.isExcludedTask(predTask)) {
				CCTaskNode pred = chainMap.get(predTask);
				Verify.check(pred != null);
				long predStart = start;
				// remove lag
				if (link.getLag() != 0) {
					predStart = link.getEffectiveCalendar().findWorkEndDefault(predStart, -link.getLag());
				}
				
				long predFinish = predTask.getFinish();
				// calc lead
				long lead = task.getCalendar().workMillisBetweenDefault(predFinish, predStart);
				
				// Link types 1 and 2 never give a negative lead.
				if (lead < 0 && (link.getLinkType() == 1 || link.getLinkType() == 2)) {
					lead = 0;
				}
				add(new CCTaskConn(predTask, pred, link, null, lead));
				linkedTasks.add(predTask);
			}
		}
		
		// for each task iterate over resources (factor in that there may be many)
		ExtIterator assignmentIterator = task.assignmentIterator();
		assignmentIterator.toFirst();
		while (assignmentIterator.hasNext()) {
			Assignment assignment = (Assignment) assignmentIterator.next();
			Object owner = assignment.getOwner();
			// Assignments with no owner add no resource links.
			if( owner == null ) {
				continue; 
			}
			
			// and then last task with resources
			long lastFinish = -1;
			// Walks the sorted tasks from the end, taking tasks before this one not yet linked.
			for (int i = chain.sortedTasks.lastIndex(); i >= 0; i--) {
				Task matchTask = chain.sortedTasks.taskAt(i);

				if (matchTask.getSlack() < task.getSlack() && matchTask != task && !linkedTasks.contains(matchTask)) {
					long finish = lastFinish;
					if (matchTask.getFinish() <= task.getSlack()) {
						// Once a group with one finish date is linked, an earlier finish date ends
						// the search for this owner.
						if (finish >= 0 && finish != matchTask.getFinish()) {
							Verify.check(matchTask.getFinish() < finish);
							break;
						}
						finish = matchTask.getFinish();
					}
					
					if (canLinkResource(chain, owner, matchTask)) {
						CCTaskNode matchNode = chainMap.get(matchTask);
						Verify.check(matchNode != null);
						
						long lag = task.getCalendar().getWorkBetween(matchTask.getFinish(), task.getSlack());
						add(new CCTaskConn(matchTask, matchNode, null, owner, lag));
						linkedTasks.add(matchTask);
						// only a linked task fixes the finish date of the group
						lastFinish = finish;
					}
				}
			}
		}
		
		// finally, the loosest links possible
		long lastFinish = -1;
		// Links every not yet linked earlier task whose finish matches the latest one found, plus
		// those finishing after this task's slack.
		for (int i = chain.sortedTasks.lastIndex(); i >= 0; i--) {
			Task matchTask = chain.sortedTasks.taskAt(i);
			
			if (matchTask.getSlack() < task.getSlack() && matchTask != task && !linkedTasks.contains(matchTask)) {
				if (matchTask.getFinish() <= task.getSlack()) {
					if (lastFinish >= 0) {
						if (lastFinish != matchTask.getFinish()) {
							Verify.check(matchTask.getFinish() < lastFinish);
							break;
						}
					} else {
						lastFinish = matchTask.getFinish();
					}
				}
				
				CCTaskNode matchNode = chainMap.get(matchTask);
				Verify.check(matchNode != null);
				long lag = task.getCalendar().getWorkBetween(matchTask.getFinish(), task.getSlack());
				add(new CCTaskConn(matchTask, matchNode, null, null, lag));
				linkedTasks.add(matchTask);
			}
		}
	}
	
	/**
	 * Checks if the task has an assignment to prevOwner, or to an owner with the same
	 * representative job class.
	 * 
	 * @param chain the critical chain
	 * @param prevOwner The previous entry, could be a Resource or a JobClassification.
	 * @param task the matchTask
	 * @return boolean
	 */
	public boolean canLinkResource(CritChain chain, Object prevOwner, Task task) {
		boolean resourceLinked = false;
		
		if (chain.isResourceFlagged(prevOwner)) {
			// Only flagged owners can link; a direct assignment to the same owner is tried first.
			resourceLinked = task.findAssignmentByObject(prevOwner) != null;
			
			if (!resourceLinked) {
				// check same owners (different resource)
				ExtIterator iterator = task.assignmentIterator();
				iterator.toFirst();
				while (!resourceLinked && iterator.hasNext()) {
					Assignment lastAsgn = (Assignment) iterator.next();
					Object asgnOwner = lastAsgn.getOwner();
					// Otherwise a link needs the same representative job class, so resources under
					// one top class count as shared.
					if (chain.jobClassMap.getRepresentative(prevOwner) == chain.jobClassMap.getRepresentative(asgnOwner)) {
						resourceLinked = true;
					}
				}
			}
		}
		
		return resourceLinked;
	}
	
	/**
	 * Removes excluded connections and task connections to empty nodes, then keeps only the best
	 * connections by compare().
	 */
	public void prune() {
		for (int i = size() - 1; i >= 0; i--) {
			CCTaskConn conn = get(i);
			
			Verify.check(conn.excluded || conn.node.resolved);
			
			// Removed from the end so lower indexes stay valid; a task connection to a node with
			// no connections of its own is dropped.
			if (conn.excluded || (conn.task != null && conn.node.size() == 0)) {
				removeConn(i);
			}
		}
		
		ScalarArrayList resultList = new ScalarArrayList();
		CCTaskNode mergedNode = new CCTaskNode(null);
		mergedNode.task = task;
		
		if (size() > 0) {
			// start from the first connection
			addConn(get(0));
			resultList.addLong(0L);
			
			for (int i = 1; i < size(); i++) {
				// mergedNode's info also gets updated
				mergedNode.addConn(get(i));
				// merged node is now the temporary node
				long earliest = compare(mergedNode);

				// A positive compare means the later connection is better: it replaces the kept
				// set. Ties are kept too.
				if (earliest > 0) {
					copyFrom(mergedNode);
					resultList.clear();
					resultList.addLong(i);
				} else if (earliest == 0) {
					resultList.addLong(i);
				}
			}

			// removal of tasks, part 2: removes everything but resultList
			int ai = resultList.size() - 1;
			long ri = resultList.getLong(ai);
			for (int li = size() - 1; li >= 0; li--) {
				while (ri > li && ai >= 0) {
					ri = --ai < 0 ? -1 : resultList.getLong(ai);
				}

				if (li > ri) {
					removeConn(li);
				}
			}
		}

		resolved = true;

	}
}

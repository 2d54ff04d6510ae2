package com.selsaza.psnext.criticalchain;

import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Verify;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps each non-excluded task of the chain's project to its node; head and tail are extra nodes
 * with no task.
 */
public class CCTaskMap extends HashMap<Task, CCTaskNode> {
	
	private CritChain chain;
	public CCTaskNode head;
	public CCTaskNode tail;

    public CCTaskMap(CritChain chain) {
    	   this.chain = chain;
    	   head = null;
		   tail = null;
    	  
    }
    
    /**
     * build the hashmap: iterate over the project's tasks in reverse order.
     */public void build() {
    	
    	// prepare the sorted list for iterations to search for loose links
		chain.sortedTasks.clearTasks();
		// Tasks are read from last to first and inserted in sorted place; a tie goes before the
		// equal tasks already in the list.
		chain.sortedTasks.clearAndReserve(chain.project.getTaskCount());
		chain.project.updateTaskList();
		ExtListIterator iterator = chain.project.getTaskListIterator();
		iterator.toLast();
		while (iterator.hasPrevious()) {
			Task task = (Task) iterator.previous();
			if (!chain.isExcludedTask(task)) {
				put(task, new CCTaskNode(task));
				// task is added to a helper list that can be sorted
				chain.sortedTasks.insert(task);
			}

		}
		
		// the helper list is kept sorted as tasks are inserted; check the order
		chain.sortedTasks.verifyOrder();
		
		// Connections need every node in the map and the sorted list complete, so they are built
		// only after the loop.
		for (Map.Entry<Task, CCTaskNode> entry : entrySet()) {
			entry.getValue().buildConnections(chain, this);
		}
    	
    }

    /**
     * build the head and tail nodes linking the head and tail tasks.
     */
    public void linkTasks(LinkedNodeList<Task> tails, LinkedNodeList<Task> heads) {
    	// build the linked list of nodes from the map of nodes/tasks
		head = new CCTaskNode(null);
		
		ExtListIterator headIt = heads.nodeIterator();
		headIt.toFirst();
		
		while (headIt.hasNext()) {
			Task headTask = (Task) headIt.next();
			CCTaskNode headNode = get(headTask);
			// The head gets one connection to each head task, with zero lead.
			head.add(new CCTaskConn(headTask, headNode, null, null, 0L));
		}

		tail = new CCTaskNode(null);
		ExtListIterator tailIt = tails.nodeIterator();
		tailIt.toFirst();
		while (tailIt.hasNext()) {
			Task tailTask = (Task) tailIt.next();
			CCTaskNode node = get(tailTask);
			// Each tail task gets one connection to the shared tail node; a tail task not in the
			// map would throw here.
			node.add(new CCTaskConn(null, tail, null, null, 0L));
		}
		
		// initialize tail: lead, lag, predecessorCount
		tail.lead = 0;
		tail.lag = 0;
		tail.predecessorCount = 0;
		tail.successorCount = 0;
		tail.taskLinkCount = 0;
		
		// finally set the flag after the conditional loops
		tail.resolved = true;
    }
    
    
    /**
     * Walk the chain from the head along each node's first connection and mark its tasks.
     */
    public void updateChain() {
    	// traverse chain, setting calc flags to true
    	CCTaskNode node = head;

    	// Follows only the first connection of each node, so it marks one path; ends at a node
    	// with no connections.
    	while (node != null) {
    		Verify.check(node.resolved);

    		CCTaskConn conn = null;
    		if (node.size() > 0) {
    			conn = node.get(0);
    		}
    		
    		if (node.task != null) {
    			Verify.check(!chain.isExcludedTask(node.task));
    			node.task.setSyncRequired(true, true);
    		}

    		node = conn != null ? conn.node : null;
    	}
    }

    
}

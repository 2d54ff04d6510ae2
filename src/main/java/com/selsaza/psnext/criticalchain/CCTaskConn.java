package com.selsaza.psnext.criticalchain;

import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskLink;

/**
 * A connection of a critical chain node to a node before it: through a task link (link set), or
 * through a resource both tasks use (owner set), with the lead between them in milliseconds.
 */
public class CCTaskConn {
    /** the task of the connected node (null for the head and tail nodes) */
    public Task task;
    /** the connected node */
    public CCTaskNode node;
    /** the task link the connection follows, or null */
    public TaskLink link;
    /** the resource (owner of an assignment) the connection follows, or null */
    public Object owner;
    /** the lead (positive) or lag (negative) between the two nodes */
    public long lead;
    /** true when the connection is left out of the chain */
    public boolean excluded;
    /** true when following the connection leads back into the chain being walked (a cycle) */
    public boolean cyclic;

    public CCTaskConn(Task task, CCTaskNode node, TaskLink link, Object owner, long lead) {
        this.task = task;
        this.node = node;
        this.link = link;
        this.owner = owner;
        this.lead = lead;
    }
}

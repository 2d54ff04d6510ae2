package com.selsaza.psnext.collaboration;

import java.util.HashMap;
import java.util.Map;

import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.LaborAssignment;

/**
 * The sandbox's forum threads of tasks and assignments, indexed by task id and resource id
 * (resource id 0 for the thread of a task itself). The thread providers (my-work task and
 * assignment inputs, timesheet rows, labor assignments) look their thread up here and store the
 * thread they created or changed.
 */
public class ForumThreadHash {

    private final Map<String, ForumThread> threads = new HashMap<String, ForumThread>();

    private static String keyOf(long taskId, long resourceId) {
        return taskId + ":" + resourceId;
    }

    /**
     * @return the thread stored for the task and resource, or null when there is none
     */
    public synchronized ForumThread find(Sandbox sandbox, long taskId, long resourceId) {
        return threads.get(keyOf(taskId, resourceId));
    }

    /**
     * @return the thread stored for the assignment's task and resource, or null when there is none
     */
    public ForumThread find(LaborAssignment assignment) {
        Resource resource = assignment.getResource();
        long resourceId = (resource != null) ? resource.getInternalID() : 0L;
        return find(null, assignment.getTask().getInternalId(), resourceId);
    }

    /**
     * Stores the thread for the task and resource; a null thread removes the entry.
     */
    public synchronized void put(long taskId, long resourceId, ForumThread thread) {
        if (thread == null) {
            threads.remove(keyOf(taskId, resourceId));
        } else {
            threads.put(keyOf(taskId, resourceId), thread);
        }
    }
}

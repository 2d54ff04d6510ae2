/*
 * Keeps a vector of tasks ordered ascending by finish, then by slack value, filled one task at a
 * time and read back by index. insert places each task with findInsertIndex, which narrows the
 * range by halving and then scans. verifyOrder checks the ordering only in debug mode.
 */
package com.selsaza.psnext.criticalchain;

import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.util.Vector;

/**
 * Keeps tasks sorted by finish and then by slack.
 */
public class SortedTasks {
    private Vector<Task> tasks = new Vector<Task>();

    public void clearTasks() {
        tasks.clear();
    }

    public void clearAndReserve(int slotsNeeded) {
        tasks.clear();
        // Reserves one slot more than requested.
        tasks.ensureCapacity(slotsNeeded + 1);
    }

    public void insert(Task t) {
        tasks.insertElementAt(t, findInsertIndex(t.getSlack(), t.getFinish()));
    }

    /**
     * Returns the first index whose task is at or after the given finish and slack, so a new task
     * goes before equal ones. Example: finishes 5, 8, 8 with slacks 1, 2, 6 and a key of finish 8,
     * slack 4 skip index 0 and index 1 and stop at index 2.
     */
    public int findInsertIndex(long slack, long finish) {
        Task task;
        int i;
        int floor = 0;
        int ceiling = tasks.size() - 1;

        // Halving only narrows the range; floor always stays below the key, so the scan from floor
        // still finds the exact spot. Once the range spans ten or fewer slots, the linear scan
        // takes over.
        while ((ceiling - floor) > 10) {
            int m = (ceiling + floor) / 2;
            task = taskAt(m);
            if (finish > task.getFinish() || (finish == task.getFinish() && slack > task.getSlack())) {
                floor = m;
            } else {
                ceiling = m;
            }
        }

        i = floor;
        for (; i < tasks.size(); ++i) {
            task = taskAt(i);
            if (finish < task.getFinish() || (finish == task.getFinish() && slack <= task.getSlack())) {
                break;
            }
        }

        return i;
    }

    public int lastIndex() {
        return tasks.size() - 1;
    }

    public Task taskAt(int index) {
        // Returns null for any index outside the vector, including any index when the vector is
        // empty.
        if (index >= 0 && index < tasks.size()) {
            return tasks.get(index);
        }
        return null;
    }

    public void verifyOrder() {
        if (Util.isDebug()) {
            long prevFinish, prevSlack;
            prevFinish = -1;
            prevSlack = -1;
            for (int i = 0; i < tasks.size(); ++i) {
                Task task = taskAt(i);
                Verify.check(task.getFinish() > prevFinish || (task.getFinish() == prevFinish && task.getSlack() >= prevSlack));
                prevFinish = task.getFinish();
                prevSlack = task.getSlack();
            }
        }
    }

}

package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;

/**
 * TaskLinkIterator iterates over the task links of the tasks given by a source
 * iterator (or over a single given link). Only links accepted by
 * {@link #accept(TaskLink)} are returned.
 */
public class TaskLinkIterator extends ExtIteratorAdapter {

    /**
     * The base iterator
     */
    private ExtIterator sourceIterator;

    /**
     * The iterator currently browsing through
     */
    private ExtIterator innerIterator;

    /**
     * The single link to return instead of searching the source
     */
    private TaskLink startLink;

    /**
     * The next link
     */
    private TaskLink nextLink;

    /**
     * True if predecessors should be used
     */
    private boolean usePredecessors;

    /**
     * True if links are followed recursively through the linked tasks
     */
    private boolean allLinks = true;

    /**
     * Constructor for browsing all links for multiple tasks
     */
    public TaskLinkIterator(ExtIterator tasks, boolean usePredecessors, TaskLink link) {
        // When link is non-null, the iterator returns only that link (if accepted) and ignores
        // tasks.
        this.sourceIterator = tasks;
        this.startLink = link;
        this.usePredecessors = usePredecessors;
        innerIterator = null;
        nextLink = null;
    }

    /**
     * Constructor without a start link
     */
    public TaskLinkIterator(ExtIterator tasks, boolean usePredecessors) {
        this(tasks, usePredecessors, null);
    }

    /**
     * The source and inner iterators are cloned, so advancing the copy does not move this
     * iterator. allLinks is not copied and takes its default of true.
     */
    public TaskLinkIterator(TaskLinkIterator iterator) {
        this.sourceIterator = iterator.sourceIterator == null ? null :
                (ExtIterator) iterator.sourceIterator.clone();
        this.innerIterator = iterator.innerIterator == null ? null :
                (ExtIterator) iterator.innerIterator.clone();
        this.startLink = iterator.startLink;
        this.nextLink = iterator.nextLink;
        this.usePredecessors = iterator.usePredecessors;
    }

    /**
     * Computes the link iterator based on the current options
     */
    private ExtIterator getLinkIterator(Task task) {
        if (usePredecessors) {
            return task.getPredecessorLinks();
        } else {
            return task.getSuccessorLinks();
        }
    }

    /**
     * @see java.lang.Object#equals(Object)
     */
    @Override
    public boolean equals(Object otherObject) {
        if (otherObject instanceof TaskLinkIterator) {
            TaskLinkIterator other = (TaskLinkIterator) otherObject;
            // Equality ignores the current position (innerIterator and nextLink), so two iterators
            // over the same source compare equal at any point in the iteration.
            return (Util.isEqual(sourceIterator, other.sourceIterator)
                    && startLink == other.startLink
                    && usePredecessors == other.usePredecessors);
        } else {
            return false;
        }
    }

    /**
     * Finds the next link
     */
    private TaskLink findNextLink(boolean reset) {
        // re-initialize depending on state
        if (reset) {
            // A reset rewinds the source to its first task; a plain advance continues in the
            // current task's inner iterator.
            sourceIterator.reset();
        }
        while (sourceIterator.hasNext()) {
            if (reset) {
                // reset means start a new links list for the new task
                Task task = (Task) sourceIterator.current();
                // With allLinks set, each task's links are followed recursively through the linked
                // tasks instead of only its direct links.
                if (allLinks) {
                    innerIterator = new AllLinkIterator(task, usePredecessors);
                } else {
                    innerIterator = getLinkIterator(task);
                }
                innerIterator.reset();
            }
            // search for a task link which matches the requirements
            while (innerIterator.hasNext()) {
                TaskLink link = (TaskLink) innerIterator.current();
                // advance before testing
                innerIterator.next();
                if (accept(link)) {
                    return link;
                }
            }
            // After the current task's links run out, reset is forced so the next source task gets
            // a fresh inner iterator.
            reset = true;
            sourceIterator.next();
        }
        return null;
    }


    /**
     * Resets the iteration to the first link in the source
     */
    @Override
    public void reset() {
        nextLink = null;
        // A start link yields at most one element; it is dropped if accept rejects it.
        if (startLink != null) {
            if (accept(startLink)) {
                nextLink = startLink;
            }
        } else if (sourceIterator != null) {
            nextLink = findNextLink(true);
        }
    }

    /**
     * Returns true if there are more links left
     */
    @Override
    public boolean hasNext() {
        return (nextLink != null);
    }

    /**
     * Returns the current link
     */
    @Override
    public Object current() {
        return nextLink;
    }

    /**
     * Advances to the next link returning current
     */
    @Override
    public Object next() {
        Object link = current();
        if (startLink != null) {
            nextLink = null;
        } else {
            // In source mode, each advance searches forward for the next accepted link.
            nextLink = findNextLink(false);
        }
        return link;
    }

    /**
     * Returns true if the link is accepted. Subclasses may override this to
     * filter links; it is called for each link before it is returned.
     */
    public boolean accept(TaskLink link) {
        return true;
    }

    /**
     * Clone iterator
     */
    @Override
    public Object clone() {
        return new TaskLinkIterator(this);
    }

    /**
     * Iterator to recursively go through all links for a task
     */
    public static class AllLinkIterator extends ExtIteratorAdapter {
        public Task task;
        public ExtIterator linkIterator;
        public TaskLink currentLink;
        public Stack iteratorStack;
        private boolean usePredecessors;
        private HashSet visited;

        public AllLinkIterator(Task task, boolean usePredecessors) {
            this.task = task;
            this.iteratorStack = new Stack();
            this.usePredecessors = usePredecessors;
            // Visited links are tracked per iterator, so a link reached by several paths, or
            // around a cycle, is returned once.
            visited = new HashSet();
        }

        public AllLinkIterator(AllLinkIterator iterator) {
            this.task = iterator.task;
            this.currentLink = iterator.currentLink;
            // Copying requires linkIterator to be set, which only happens after reset.
            this.linkIterator = (ExtIterator) iterator.linkIterator.clone();
            Iterator iter = iterator.iteratorStack.iterator();
            this.iteratorStack = new Stack();
            while (iter.hasNext()) {
                iteratorStack.add(((ExtIterator) iter.next()).clone());
            }
            this.usePredecessors = iterator.usePredecessors;
            this.visited = (HashSet) iterator.visited.clone();
        }

        private ExtIterator getLinkIterator(Task task) {
            if (usePredecessors) {
                return task.getPredecessorLinks();
            } else {
                return task.getSuccessorLinks();
            }
        }

        @Override
        public void reset() {
            // Iteration starts from the task's direct links; the first one becomes current.
            linkIterator = getLinkIterator(task);
            if (linkIterator.hasNext()) {
                if (linkIterator.hasNext()) {
                    currentLink = (TaskLink) linkIterator.next();
                    visited.add(currentLink);
                } else {
                    currentLink = null;
                }
            }
        }

        @Override
        public boolean hasNext() {
            return (currentLink != null);
        }

        @Override
        public Object current() {
            return currentLink;
        }

        /**
         * Descends one level: for predecessors it continues with the predecessor task's
         * predecessor links, otherwise with the successor task's successor links.
         */
        public ExtIterator getNeighbourIterator() {
            if (usePredecessors) {
                return currentLink.getPredecessor().getPredecessorLinks();
            } else {
                return currentLink.getSuccessor().getSuccessorLinks();
            }
        }

        @Override
        public Object next() {
            // Depth first: the current link's neighbour links are entered first, then siblings,
            // then iterators saved on the stack, until a link not yet visited is found.
            TaskLink prevLink = currentLink;
            boolean descend = true;
            do {
                // advance until a link is found that wasn't visited before

                ExtIterator neighbourIterator = descend ? this.getNeighbourIterator() : null;
                descend = false;
                if (neighbourIterator != null && neighbourIterator.hasNext()) {
                    currentLink = (TaskLink) neighbourIterator.next();
                    // The sibling iterator is saved so iteration can return to it once the deeper
                    // level is exhausted.
                    iteratorStack.push(linkIterator);
                    linkIterator = neighbourIterator;
                } else if (linkIterator.hasNext()) {
                    currentLink = (TaskLink) linkIterator.next();
                } else {
                    currentLink = null;
                    // find the first task-link-iterator that has data
                    while (!iteratorStack.isEmpty()) {
                        linkIterator = (ExtIterator) iteratorStack.pop();
                        if (linkIterator.hasNext()) {
                            currentLink = (TaskLink) linkIterator.next();
                            break;
                        }
                    }
                }
                if (currentLink == null) {
                    // With no links left, currentLink is null, so hasNext becomes false after the
                    // previous link is returned.
                    return prevLink;
                }
            }
            while (visited.contains(currentLink));
            visited.add(currentLink);
            return prevLink;
        }

        @Override
        public Object clone() {
            return new AllLinkIterator(this);
        }
    }
}

/*
 * Walks every step of every task that a task iterator yields, or yields only one fixed start step,
 * and hands out only the steps that accepts() lets through. reset() must be called first: it
 * primes m_currentStep, after which hasNext() reports whether it is set and next() returns it and
 * looks ahead to the following accepted step. advance() keeps its place across calls through the
 * shared task and step iterators. It moves to the next task only when the current task's steps run
 * out, so tasks without steps are skipped.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;

/**
 * Iterates through the steps of an iterator of tasks.
 */
public class TaskStepIterator extends ExtIteratorAdapter {

    public TaskStepIterator(ExtIterator taskIterator, TaskStep startStep) {
        m_taskIterator = taskIterator;
        m_startStep = startStep;
        m_stepIterator = null;
        m_currentStep = null;
    }

    public TaskStepIterator(ExtIterator taskIterator) {
        this(taskIterator, null);
    }

    /**
     * Both underlying iterators are cloned so the copy can advance on its own, while the start and
     * current steps refer to the same objects as the original.
     */
    public TaskStepIterator(TaskStepIterator iter) {
        m_taskIterator = (iter.m_taskIterator != null) ? (ExtIterator) iter.m_taskIterator.clone() : null;
        m_stepIterator = (iter.m_stepIterator != null) ? (ExtIterator) iter.m_stepIterator.clone() : null;
        m_startStep = iter.m_startStep;
        m_currentStep = iter.m_currentStep;
    }

    /**
     * Retrieves steps given a task.
     */
    private ExtIterator stepsOf(Task t) {
        return t.stepIterator();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof TaskStepIterator) {
            TaskStepIterator it = (TaskStepIterator) o;
            // Position is not compared: two iterators with equal task iterators and the same start
            // step are equal even when they stand at different steps.
            return Util.isEqual(m_taskIterator, it.m_taskIterator) && m_startStep == it.m_startStep;
        }
        return false;
    }

    /**
     * Advances to the next accepted step, moving through the tasks as needed.
     * 
     * @param advanceTask
     */
    private TaskStep advance(boolean advanceTask) {
        // With advanceTask false the loop resumes in the step iterator of the task the task
        // iterator still points at; that task is left only once its steps are used up.
        if (advanceTask) {
            m_taskIterator.reset();
        }

        while (m_taskIterator.hasNext()) {

            if (advanceTask) {
                // start iterating the steps of the current task
                Task currentTask = (Task) m_taskIterator.current();
                m_stepIterator = stepsOf(currentTask);
                m_stepIterator.reset();
            }

            while (m_stepIterator.hasNext()) {
                TaskStep currentStep = (TaskStep) m_stepIterator.current();
                // The step iterator is moved past the step before the step is tested, so a
                // rejected step is never revisited and the next call continues after the returned
                // one.
                m_stepIterator.next();
                if (accepts(currentStep)) {
                    return currentStep;
                }
            }

            advanceTask = true;
            m_taskIterator.next();
        }
        return null;
    }

    @Override
    public void reset() {
        m_currentStep = null;
        // A start step limits the iteration to that one step, or to nothing if accepts() rejects
        // it; the task iterator is then not used.
        if (m_startStep != null) {
            if (accepts(m_startStep)) {
                m_currentStep = m_startStep;
            }
        } else if (m_taskIterator != null) {
            m_currentStep = advance(true);
        }
    }

    @Override
    public boolean hasNext() {
        return m_currentStep != null;
    }

    @Override
    public Object current() {
        return m_currentStep;
    }

    @Override
    public Object next() {
        Object returnValue = current();
        // With a start step there is never a second element, so hasNext() turns false after the
        // first next().
        if (m_startStep != null) {
            // If startStep is not null, ensure that current step becomes null.
            m_currentStep = null;
        } else {
            m_currentStep = advance(false);
        }
        return returnValue;

    }

    /**
     * Subclasses will override to filter. Nothing filtered here.
     * 
     * @param step
     * @return true
     */
    public boolean accepts(TaskStep step) {
        return true;
    }

    /**
     * Shallow clone.
     */
    @Override
    public Object clone() {
        return new TaskStepIterator(this);
    }

    private ExtIterator m_taskIterator;

    private ExtIterator m_stepIterator;

    private TaskStep m_startStep;

    private TaskStep m_currentStep;

}

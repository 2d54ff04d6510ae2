package com.selsaza.psnext.mywork;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtIterator;

/**
 * The sandbox's task inputs looked up by task id (the target of a my-task reference field). The
 * inputs come from the sandbox's task-inputs cache, which loads them on first use.
 */
public class MyTaskInputsHash {

    private final Sandbox sandbox;

    public MyTaskInputsHash(Sandbox sandbox) {
        this.sandbox = sandbox;
    }

    /** The task inputs of the given task, or null when the task has none. */
    public MyTaskInputs get(long taskId) {
        ExtIterator inputs = sandbox.getTasksheetTaskHash().iterateByTaskId(taskId);
        if (inputs == null || !inputs.hasNext()) {
            return null;
        }
        return (MyTaskInputs) inputs.next();
    }
}

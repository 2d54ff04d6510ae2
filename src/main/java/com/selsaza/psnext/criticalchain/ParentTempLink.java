/*
 * Keeps one copy of a task link that is added to both tasks' link lists and later removed. Undo
 * recording is suspended during both steps, so neither change enters undo history. connect must
 * run before disconnect, which reads the copy it stored.
 */
package com.selsaza.psnext.criticalchain;

import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskLink;
import com.selsaza.psnext.undo.ExtUndoManager;

public class ParentTempLink {
    private TaskLink link = null;

    public void connect(TaskLink link, Task parent, Task succ) {
        ExtUndoManager.suspendRecording();
        this.link = (TaskLink) link.clone();
        this.link.assignTasks(parent, succ);
        parent.getSuccessorLinkList().add(this.link);
        succ.getPredecessorLinkList().add(this.link);
        ExtUndoManager.resumeRecording();
    }

    public void disconnect() {
        ExtUndoManager.suspendRecording();
        link.getPredecessor().getSuccessorLinkList().remove(link);
        link.getSuccessor().getPredecessorLinkList().remove(link);
        ExtUndoManager.resumeRecording();
    }
}

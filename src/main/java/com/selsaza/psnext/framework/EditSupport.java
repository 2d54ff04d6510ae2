package com.selsaza.psnext.framework;

import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.util.ExtIterator;

/**
 * The edit support of a sandbox: after an edit is undone or redone it refreshes the sandbox's
 * projects that the step changed (as the planner's steps do after they end) and tells the
 * sandbox's listeners that its data changed, so the views showing that data refresh.
 */
public class EditSupport {
    private final Sandbox sandbox;

    public EditSupport(Sandbox sandbox) {
        this.sandbox = sandbox;
    }

    /** Reschedules the sandbox's changed projects and announces the sandbox as changed to its listeners. */
    public void refresh() {
        for (ExtIterator i = sandbox.getProjectList().iterator(); i.hasNext();) {
            Project project = (Project) i.next();
            if (project.isModified())
                project.refresh();
        }
        sandbox.fireChange("refresh");
    }
}

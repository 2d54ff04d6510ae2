package com.selsaza.psnext.projectplanner;

import java.util.LinkedHashSet;
import java.util.Set;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtIterator;

/**
 * The sandbox's pending schedule updates: edited tasks mark their project modified; flush() brings
 * the dates of every modified open project up to date (reschedule and roll-up), so the dates read
 * after it are current.
 */
public class UpdateQueue {
    private final Sandbox sandbox;

    public UpdateQueue(Sandbox sandbox) {
        this.sandbox = sandbox;
    }

    public void flush() {
        Set projects = new LinkedHashSet();
        for (ExtIterator i = sandbox.getProjectCache().taskIterator(); i.hasNext();) {
            Project project = ((Task) i.next()).getProject();
            if (project != null && project.isModified()) {
                projects.add(project);
            }
        }
        projects.addAll(sandbox.getOpenProjects());
        for (Object o : projects) {
            Project project = (Project) o;
            if (project.isModified()) {
                project.reschedule();
            }
        }
    }
}

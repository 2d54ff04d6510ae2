package com.selsaza.psnext.framework;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.selsaza.psnext.projectplanner.Project;

/**
 * The projects a sandbox holds in its contexts (Sandbox.addProjectToContext), by context id.
 */
public class ContextManager {

    private final Map<Long, List<Project>> contexts = new LinkedHashMap<Long, List<Project>>();

    /** Puts a project in a context. */
    public void add(long contextId, Project project) {
        List<Project> projects = contexts.get(Long.valueOf(contextId));
        if (projects == null)
            contexts.put(Long.valueOf(contextId), projects = new ArrayList<Project>());
        if (project != null && !projects.contains(project))
            projects.add(project);
    }

    /** The projects held in a context (empty when it holds none). */
    public List<Project> getProjects(long contextId) {
        List<Project> projects = contexts.get(Long.valueOf(contextId));
        return projects != null ? projects : new ArrayList<Project>();
    }

    /** The internal ids (Long) of the projects held in any context. */
    public Set getContexts() {
        Set<Long> ids = new LinkedHashSet<Long>();
        for (List<Project> projects : contexts.values())
            for (Project project : projects)
                ids.add(Long.valueOf(project.getInternalId()));
        return ids;
    }
}

/*
 * Caches a sandbox's ResourceRequest objects three ways: by organization, by task and by project.
 * Each cache takes the object's internal id and calls getOrLoad with the matching request-table
 * column. On a project's first load, the project cache also files each request with a positive
 * task id into the task cache under that id. removeProject drops the project entry along with
 * those task entries, and clear empties all three caches. Each stored collection has its requests
 * rebound to the cache's sandbox.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ResourceRequest;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.util.BasicNestedIterator;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ExtIterator;

import java.util.Collection;
import java.util.Iterator;

public class ResourceRequestHash {
    private CacheHashMap projectCache;
    private CacheHashMap taskCache;
    private CacheHashMap organizationCache;

    public ResourceRequestHash(Sandbox sb) {
        organizationCache = new ResourceRequestCacheHashMap(sb) {
            @Override
            public Collection lookupCollection(Object resourceObj) {
                // Keyed by the organization's internal id and filtered on the request's
                // organization id column.
                long orgId = ((Organization) resourceObj).getInternalId();
                return getOrLoad(ResourceRequest.Table.orgIdColumn, orgId);
            }
        };

        taskCache = new ResourceRequestCacheHashMap(sb) {
            @Override
            public Collection lookupCollection(Object task) {
                long taskId = ((Task) task).getInternalId();
                // Keyed by the task's internal id and filtered on the request's work package id
                // column.
                return getOrLoad(ResourceRequest.Table.wpIdColumn, taskId);
            }
        };

        projectCache = new ResourceRequestCacheHashMap(sb) {
            @Override
            public Collection lookupCollection(Object project) {
                // also fill the task hash
                long projectId = ((Project) project).getInternalId();
                Long key = new Long(projectId);
                // The fan-out runs only on a project's first load. For example, a request of
                // project 3 with task id 7 is also filed under 7 in the task cache. A request with
                // task id 0 stays only in the project entry.
                if (!this.containsKey(key)) {
                    Collection commitments = getOrLoad(ResourceRequest.Table.projectIdColumn, projectId);
                    for (Iterator itr = commitments.iterator(); itr.hasNext();) {
                        ResourceRequest request = (ResourceRequest) itr.next();
                        if (request.getTaskId() > 0) {
                            getTaskCache(ResourceRequestHash.this).addToCache(request.getTaskId(), request);
                        }
                    }
                }
                return getCached(key);
            }
        };
    }

    public void removeProject(Project project) {
        Long key = new Long(project.getInternalId());
        // Drops the project entry and the task entry under each request's nonzero task id, so the
        // next lookup for either goes back to getOrLoad.
        if (projectCache.containsKey(key)) {
            Collection commitments = projectCache.getCached(key);
            projectCache.remove(key);
            for (Iterator itr = commitments.iterator(); itr.hasNext();) {
                ResourceRequest request = (ResourceRequest) itr.next();
                if (request.getTaskId() != 0) {
                    taskCache.remove(new Long(request.getTaskId()));
                }
            }
        }
    }

    public void clear() {
        projectCache.clear();
        taskCache.clear();
        organizationCache.clear();
    }

    public ExtIterator getTaskRequests(Task task) {
        return new CollectionExtIterator(taskCache.lookupCollection(task));
    }

    public ExtIterator getProjectRequests(Project project) {
        return new CollectionExtIterator(projectCache.lookupCollection(project));
    }

    public ExtIterator getOrganizationRequests(Organization organization) {
        return new CollectionExtIterator(organizationCache.lookupCollection(organization));
    }

    public ExtIterator getProjectRequestsOf(ExtIterator taskCommitments) {
        return new BasicNestedIterator(taskCommitments, projectCache);
    }

    public ExtIterator getOrganizationRequestsOf(ExtIterator taskCommitments) {
        return new BasicNestedIterator(taskCommitments, organizationCache);
    }

    /**
     * Ties each cache to the ResourceRequest class name and rebinds every stored request to this
     * cache's sandbox.
     */
    static private abstract class ResourceRequestCacheHashMap extends CacheHashMap {
        public ResourceRequestCacheHashMap(Sandbox sb) {
            super(sb, com.selsaza.psnext.projectplanner.ResourceRequest.class.getName());
        }

        @Override
        public void storeCollection(Collection values) {
            for (Iterator it = values.iterator(); it.hasNext();) {
                com.selsaza.psnext.projectplanner.ResourceRequest rc = (com.selsaza.psnext.projectplanner.ResourceRequest) it.next();
                rc.rebindSandbox(sandbox);
            }
        }
    }

    /**
     * Lets the anonymous project cache reach the enclosing instance's task cache.
     */
    public static CacheHashMap getTaskCache(ResourceRequestHash parent) {
        return parent.taskCache;
    }
}

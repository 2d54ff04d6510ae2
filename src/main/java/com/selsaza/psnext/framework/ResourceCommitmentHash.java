/*
 * Caches a sandbox's ResourceCommitment objects three ways: by resource, by task and by project.
 * Each cache is a CacheHashMap subclass whose lookupCollection takes the object's internal id and
 * calls getOrLoad with the column to filter on. On its first load for a project, the project cache
 * also files every commitment stored under a different project-or-work-package id into the task
 * cache under that id, so later task lookups find them. removeProject undoes both kinds of entry,
 * and clear empties all three caches. The Of methods wrap an iterator together with the project or
 * resource cache in a BasicNestedIterator.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ResourceRequest;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.resourcemgr.ResourceCommitment;
import com.selsaza.psnext.util.BasicNestedIterator;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ResourceCommitmentHash {
    private CacheHashMap projectCache;
    private CacheHashMap taskCache;
    private CacheHashMap resourceCache;

    public ResourceCommitmentHash(Sandbox sb) {
        // Keyed by the resource's internal id and filtered on the commitment's resource id column.
        resourceCache = new ResourceCommitmentCacheHashMap(sb) {
            @Override
            public Collection lookupCollection(Object resource) {
                long resourceId = ((Resource) resource).getInternalId();
                return getOrLoad(ResourceCommitment.Table.resourceIdCol, resourceId);
            }
        };

        // Keyed by the task's internal id and filtered on the commitment's project-or-work-package
        // id column.
        taskCache = new ResourceCommitmentCacheHashMap(sb) {
            @Override
            public Collection lookupCollection(Object task) {
                long taskId = ((Task) task).getInternalId();
                return getOrLoad(ResourceCommitment.Table.projOrWpIdCol, taskId);
            }
        };

        projectCache = new ResourceCommitmentCacheHashMap(sb) {
            @Override
            public Collection lookupCollection(Object project) {
                // also fill the task hash
                long projectId = ((Project) project).getInternalId();
                Long key = new Long(projectId);
                // The fan-out runs only on a project's first load. The column argument is null
                // because the loadFromDb override below ignores it and filters by project id
                // through a join instead.
                if (!this.containsKey(key)) {
                    Collection commitments = getOrLoad(null, projectId);

                    for (Iterator itr = commitments.iterator(); itr.hasNext();) {
                        ResourceCommitment commitment = (ResourceCommitment) itr.next();
                        // Commitments stored directly on the project stay only in the project
                        // entry. For example, for project 10, a commitment stored on work package
                        // 42 is also added to the task cache under 42.
                        if (commitment.getStoredProjOrWpId() != projectId) {
                            getTaskCache(ResourceCommitmentHash.this).addToCache(commitment.getStoredProjOrWpId(), commitment);
                        }
                    }
                }
                return getCached(key);
            }

            @Override
            public void loadFromDb(Sandbox sb, List target, ColDef column, long value) {
                DBMetaData mdb = sb.getDBMetaData();
                // Without metadata no query can be built, so the target list stays as it was.
                if (mdb == null) {
                    return;
                }

                String from;
                try {
                    // The request table name is prefixed with a comma so it follows the commitment
                    // table in the query's table list.
                    from = ", " + TableDef.getQualifiedTableName(mdb, ResourceRequest.Table.tableName());
                }
                catch (ExtException e) {
                    // If the name cannot be qualified, the error is reported and the load stops,
                    // with nothing added to the target.
                    ErrorProcessing.reportWithContext(e, "Could not build properly build query to retrieve resource commitments");
                    return;
                }

                // Joins each commitment to its request and keeps those whose request belongs to
                // the given project. The value is a long, so only digits go into the text.
                String and = " WHERE " + ResourceCommitment.Table.requestIdCol.getFullName(mdb) + " = " + ResourceRequest.Table.internalIdColumn.getFullName(mdb)
                        + " AND " + ResourceRequest.Table.projectIdColumn.getFullName(mdb) + " = " + Long.toString(value);

                PersistentObject.selectFromDB(sb, target, from + and, orderBy);

                // Collects the distinct positive request ids of the loaded commitments.
                ValidateRequirements vr = new ValidateRequirements();

                for (Iterator it = target.iterator(); it.hasNext();) {
                    ResourceCommitment rc = (ResourceCommitment) it.next();
                    if (rc.getRequestId() > 0) {
                        vr.addIdTwoIfAbsent(rc.getRequestId(), sb);
                    }
                }

                // Requirements are validated and the query depot called only when at least one
                // request id was collected.
                if (vr.idTwoIterator().hasNext()) {
                    sb.validateRequirements(vr, true);
                    sb.getQueryDepot().query(this, 19);
                }
            }
        };
    }

    /**
     * Mirrors the fan-out in the project cache. Task entries under every stored id other than the
     * project's own are dropped, so the next task lookup goes back to getOrLoad.
     */
    public void removeProject(Project project) {
        Long key = new Long(project.getInternalId());
        if (projectCache.containsKey(key)) {
            Collection commitments = projectCache.getCached(key);
            projectCache.remove(key);
            for (Iterator itr = commitments.iterator(); itr.hasNext();) {
                ResourceCommitment commitment = (ResourceCommitment) itr.next();
                if (commitment.getStoredProjOrWpId() != key.longValue()) {
                    taskCache.remove(new Long(commitment.getStoredProjOrWpId()));
                }
            }
        }
    }

    public void clear() {
        projectCache.clear();
        taskCache.clear();
        resourceCache.clear();
    }

    public ExtIterator getTaskCommitments(Task task) {
        return new CollectionExtIterator(taskCache.lookupCollection(task));
    }

    public ExtIterator getProjectCommitments(Project project) {
        return new CollectionExtIterator(projectCache.lookupCollection(project));
    }

    public ExtIterator getResourceCommitments(Resource resource) {
        return new CollectionExtIterator(resourceCache.lookupCollection(resource));
    }

    public ExtIterator getProjectCommitmentsOf(ExtIterator taskCommitments) {
        return new BasicNestedIterator(taskCommitments, projectCache);
    }

    public ExtIterator getResourceCommitmentsOf(ExtIterator taskCommitments) {
        return new BasicNestedIterator(taskCommitments, resourceCache);
    }

    /**
     * Ties each cache to the ResourceCommitment class name. Every collection it stores has
     * loadResource called on each commitment with this cache's sandbox.
     */
    static private abstract class ResourceCommitmentCacheHashMap extends CacheHashMap {
        public ResourceCommitmentCacheHashMap(Sandbox sb) {
            super(sb, com.selsaza.psnext.resourcemgr.ResourceCommitment.class.getName());
        }

        @Override
        public void storeCollection(Collection values) {
            for (Iterator it = values.iterator(); it.hasNext();) {
            	com.selsaza.psnext.resourcemgr.ResourceCommitment rc = (com.selsaza.psnext.resourcemgr.ResourceCommitment) it.next();
                rc.loadResource(sandbox);
            }
        }
    }

    /**
     * Lets the anonymous project cache reach the enclosing instance's task cache.
     */
    public static CacheHashMap getTaskCache(ResourceCommitmentHash parent) {
        return parent.taskCache;
    }
}

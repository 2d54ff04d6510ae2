/*
 * Caches timesheet rows in three id-keyed maps, one by project, one by task and one by resource,
 * and loads each id from the database the first time it is asked for, through selectTimesheets.
 * Each TimeSheetHashMap keeps its cached rows next to the set of filters already queried for an
 * id. A repeated request is then served from memory, and one unfiltered load covers every later
 * filter. Project loads also file each row under its task id, and add and removeProject keep the
 * project and task maps in step. The iterator methods wrap the cached collections, and
 * HashBasedIterator walks the rows for a series of keys, loading each key only when it is reached.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.mywork.TimesheetObject;
import com.selsaza.psnext.mywork.TimesheetTableDef;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.InternalIdProvider;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Verify;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TimesheetHash
{
    public TimesheetHash(Sandbox sandbox)
    {
        this.sandbox = sandbox;
        // The project map's loader is written inline because it also feeds assignmentMap, while
        // the task and resource maps share loadInto.
        projectMap  = new TimeSheetHashMap()
        {
            public Collection loadObjects(long id, String filter)
            {
                Long key = new Long(id);
                // The query is skipped when this filter, or an earlier unfiltered load, is already
                // recorded for the project. Either way the result is everything cached under the
                // id, which can include rows fetched by other filters.
                if (!hasCriteria(key, filter))
                {
                    LinkedNodeList timesheets = new LinkedNodeList();
                    selectTimesheets(sandbox, timesheets,
                                     TimesheetTableDef.projectIdCol, 
                                     id, filter);
                    for (Iterator i = timesheets.iterator(); i.hasNext();) {
                        TimesheetObject t = (TimesheetObject) i.next();
                        // Each row is also filed under its task id, but no criterion is recorded
                        // in assignmentMap, so a later assignment request still runs its own query
                        // and replaces equal rows.
                        projectMap.addObject(id, t);
                        assignmentMap.addObject(t.taskId, t);
                    }
                    projectMap.addCriteria(key, filter);
                }
                Collection result = getCachedObjects(key);
                return result;
            }
        };
        assignmentMap = new TimeSheetHashMap()
        {
            public Collection loadObjects(long id, String filter)
            {
                return loadInto(this, TimesheetTableDef.taskIdCol, id, filter);
            }
        };
        resourceMap = new TimeSheetHashMap()
        {
            public Collection loadObjects(long id, String filter)
            {
                return loadInto(this, TimesheetTableDef.resourceIdCol, id, filter);
            }
        };
    }

    /**
     * Puts a row into the project and task maps only. No criterion is recorded, so the next load
     * for either id still queries the database, and resourceMap is left unchanged.
     */
    public void add(TimesheetObject t)
    {
        projectMap.addObject(t.projectId, t);
        assignmentMap.addObject(t.taskId, t);
    }

    /**
     * Acts only when the project has been loaded. It drops the project's rows and criteria and
     * clears each affected task id in assignmentMap, so those tasks reload on next use, while
     * resource entries stay cached.
     */
    public void removeProject(Project project)
    {
        Long key = new Long(project.getInternalId());
        if (projectMap.criteria.containsKey(key)) {
            Collection toRemove = (Collection) projectMap.objects.get(key);
            projectMap.criteria.remove(key);
            projectMap.objects.remove(key);
            if (toRemove != null) {
                for (Iterator i = toRemove.iterator(); i.hasNext();) {
                    TimesheetObject t = (TimesheetObject) i.next();
                    assignmentMap.objects.remove(new Long(t.taskId));
                    assignmentMap.criteria.remove(new Long(t.taskId));
                }
            }
        }
    }

    public void clear()
    {
        projectMap.clear();
        assignmentMap.clear();
        resourceMap.clear();
    }

    /**
     * Loads or reuses the rows for the task id under the given filter, where a null filter asks
     * for all rows.
     */
    public ExtIterator assignmentIterator(long internalID, String filterStr)
    {
        return new CollectionExtIterator(assignmentMap.loadObjects(internalID, filterStr));
    }

    public ExtIterator iteratorForAssignment(Assignment assignment)
    {
        // Yields the single matching row, or an empty iterator when findObjectForAssignment finds
        // none.
        TimesheetObject timesheet = findObjectForAssignment(assignment);
        if (timesheet != null)
            return new OneObjectExtIterator(timesheet);
        else
            return new LinkedNodeList.EmptyListItr();
    }

    public ExtIterator iteratorForIdCriteria(long projectID, long resourceID)
    {
        // hasCriteria with a null filter is true only after an unfiltered load of the resource. In
        // that case the resource's full row set is reused and filtered by project; otherwise the
        // project's rows are loaded, querying if needed, and filtered by resource. Example: if
        // resource 5 is fully loaded and project 9 is asked for, the resource's rows are kept
        // where projectId is 9.
        boolean useResourceMap = resourceMap.hasCriteria(new Long(resourceID), null);
        IdCriteria criterion;
        Collection source;
        if (useResourceMap) {
            source = resourceMap.getObjects(resourceID);
            criterion = new IdCriteria(projectID, true);
        } else {
            source = projectMap.getObjects(projectID);
            criterion = new IdCriteria(resourceID, false);
        }
        return new CriteriaExtIterator(new CollectionExtIterator(source), criterion);
    }

    public ExtIterator projectIterator(long internalID, String filterStr)
    {
        return new CollectionExtIterator(projectMap.loadObjects(internalID, filterStr));
    }

    public ExtIterator iteratorForProject(Project project)
    {
        return iteratorForProjectFiltered(project, null);
    }

    public ExtIterator iteratorForProjectFiltered(Project project,
                                                  String filterStr)
    {
        return projectIterator(project.getInternalId(), filterStr);
    }

    public ExtIterator iteratorForResource(LaborResource lr)
    {
        return iteratorForResourceFiltered(lr, null);
    }

    public ExtIterator iteratorForResourceFiltered(LaborResource lr,
                                                   String filterStr)
    {
        return new CollectionExtIterator(resourceMap.loadObjects(lr.getInternalId(), filterStr));
    }

    /**
     * Searches only when the assignment has a resource and isOverallocated returns true for it;
     * otherwise it returns null without touching the cache.
     */
    public TimesheetObject findObjectForAssignment(Assignment assignment)
    {
        Resource resource = assignment.getResource();
        if ((resource != null) && resource.isOverallocated())
            return findObject(assignment.getTaskId(), resource.getInternalID());
        else
           return null;
    }

    public TimesheetObject findObject(long taskID, long resourceID)
    {
        TimesheetObject candidate;
        // getObjects loads every row for the task if that has not yet happened, then this returns
        // the first row whose resource id matches, or null.
        for (Iterator i = assignmentMap.getObjects(taskID).iterator(); i.hasNext(); ) {
            candidate = (TimesheetObject)i.next();
            if (candidate != null && candidate.resourceId == resourceID)
                return candidate;
        }
        return null;
    }
    /**
     * Iterate over the TimesheetObjects in the map indexed by the keys of the in iterator
     * This iterator will use the map to load objects
     */
    public ExtIterator resourceHashIterator(ExtIterator in, String filterStr)
    {
        return new HashBasedIterator(resourceMap, in, filterStr);
    }

    /**
     * Iterate over the TimesheetObjects in the map indexed by the keys of the in iterator
     * This iterator will use the map to load objects
     */
    public ExtIterator projectHashIterator(ExtIterator in, String filterStr)
    {
        return new HashBasedIterator(projectMap, in, filterStr);
    }

    public void collectResourceIds(long taskID, HashSet ids)
    {
        for (Iterator i = resourceMap.getObjects(taskID).iterator(); i.hasNext();) {
            TimesheetObject curr = (TimesheetObject) i.next();
            ids.add(new Long(curr.projectId));
        }
    }

    /**
     * Callers pass the sandbox explicitly because this helper is static.
     */
    private static void selectTimesheets(Sandbox sandbox, LinkedNodeList result, ColDef idCol, long id, String filterStr)
    { //Utility method to get timesheets for a project, an assignment or a resource
        DBMetaData metaData = sandbox.getMetaData();
        String where;
        String fullColName;
        // Builds the clause from the column and the id, then adds the filter with AND. For id 42
        // and filter X this gives WHERE <full column name> = 42 AND X. Without a column, the
        // filter alone becomes the clause, or null when the filter is empty.
        if (idCol != null) {
            fullColName = idCol.getFullName(metaData);
            where = "WHERE " + fullColName + " = " + Long.toString(id);
            if (filterStr != null && filterStr.length() > 0)
                where += (" AND " + filterStr);
        } else {
            if (filterStr != null && filterStr.length() > 0)
                where = "WHERE " + filterStr;
            else
                where = null;
        }
        {
             // selectFromDB appends the fetched rows to result, and each row is then bound to the
             // sandbox through both setSandbox and attachSandbox before it is cached.
             PersistentObject.selectFromDB(sandbox, result, where, TimesheetObject.class.getName());
            //attach the sandbox
            for (Iterator i = result.iterator(); i.hasNext();) {
                TimesheetObject t = (TimesheetObject) i.next();
                t.setSandbox(sandbox);
                t.attachSandbox(sandbox); 
            }
        }
    }


    //Utility method to load objects into a given map for a given column
    private Collection loadInto(TimeSheetHashMap map, ColDef col,
                                long id, String filterStr)
    {
        Long key = new Long(id);
        // The query runs only when neither this filter nor an unfiltered load is recorded for the
        // id. The criterion is recorded after the rows are added, so a select that throws leaves
        // the id unmarked.
        if (!map.hasCriteria(key, filterStr)) {
            LinkedNodeList timesheets = new LinkedNodeList();
            selectTimesheets(sandbox, timesheets, col, id, filterStr);
            for (Iterator i = timesheets.iterator(); i.hasNext();) {
                TimesheetObject t = (TimesheetObject) i.next();
                map.addObject(id, t);
            }
            map.addCriteria(key, filterStr);
        }
        // Returns the map's own set for the id rather than a copy, so rows added to the map later
        // show up through it.
        Collection result = map.getCachedObjects(key);
        return result;
    }

    //Utility class used to store collections in hash maps, while storing criteria
    //we used to get those collections
    abstract class TimeSheetHashMap
    {
        public Map objects = new HashMap();              //ids to Collections of timesheets
        public Map criteria = new HashMap();             //ids to Sets of criteria
        /**
         * A null row still creates the empty set for the id.
         */
        public void addObject(long id, TimesheetObject timesheet)
        {
            Long key = new Long(id);
            Collection result = (HashSet) objects.get(key);
            if (result == null) {
                result = new HashSet();
                objects.put(key, result);
            }            
            if (timesheet != null)
            {
                result.remove(timesheet); // Remove eq. timesheet so we can update
                result.add(timesheet);
            }
        }
  
        // Gets all objects for the id and runs query if necessary
        public final Collection getObjects(long id)
        {
            return loadObjects(id, null);
        }

        // gets objects filtering by passed criteria and runs query if necessary
        public abstract Collection loadObjects(long id, String filterStr);
  
        // Returns the cached objects for the key, or an empty list
        public Collection getCachedObjects(Long key)
        {
            // An id with no entry gets the shared empty list, which cannot be modified.
            Collection result = (HashSet) objects.get(key);
            if (result != null)
                return result;
            else
                return Collections.EMPTY_LIST;

        }

        public void addCriteria(Object key, Object crit)
        {
            // An empty set marks an unfiltered load. A null criterion clears the set, and the
            // check requires an existing set to be non-empty before anything more is added.
            // Example: filters A and then null leave the set empty, meaning every row for the id
            // is cached.
            Set criteriaSet = (Set) criteria.get(key);
            if (criteriaSet == null) {
                criteriaSet = new HashSet();
                criteria.put(key, criteriaSet);
            } else
                Verify.check(!criteriaSet.isEmpty(),
                          "Shouldn't be adding criteria when we already did an all query");

            if (crit == null)
                criteriaSet.clear();
            else
                criteriaSet.add(crit);
        }

        /**
         * Reports whether a load can be skipped. No set means the id was never loaded, and an
         * empty set means everything is loaded, so any filter is covered. A null filter against a
         * non-empty set is not covered; otherwise the exact filter string must have been used
         * before.
         */
        public boolean hasCriteria(Object key, Object crit)
        {
            Set criteriaSet = (Set) criteria.get(key);
            if (criteriaSet == null)
                return false;
            else if (criteriaSet.isEmpty())
                return true;
            else if (crit == null)
                return false;
            else {
                return criteriaSet.contains(crit);
            }
        }

        public void clear()
        {
            criteria.clear();
            objects.clear();
        }
    };


    /**
     * An iterator that looks in a HashMap to determine the objects it iterates
     * over.  The keys of the HashMap are fetched by a passed in iterator.
     */
    private static class HashBasedIterator extends ExtIteratorAdapter
    {
        public HashBasedIterator(TimeSheetHashMap map, ExtIterator keyIterator,
                                 String filterStr)
        {
            sourceIterator = keyIterator;
            this.map = map;
            this.filter = filterStr;
             // reset rewinds the supplied key iterator and moves to the first row, so construction
             // already loads keys until one has rows.
             reset();
        }

        /**
         * The key and row iterators are cloned so the copy advances on its own, while the map and
         * the current row are shared.
         */
        public HashBasedIterator(HashBasedIterator other)
        {
            if (other.sourceIterator != null)
                sourceIterator = (ExtIterator)other.sourceIterator.clone();
            if (other.objectIterator != null)
                objectIterator = (ExtIterator)other.objectIterator.clone();
            current = other.current;
            map = other.map;
            filter = other.filter;
        }

        public void reset()
        {
            sourceIterator.reset();
            advanceObjectIterator();
            advance();
        }

        public Object peek()
        {
            return current;
        }

        //when the current objectIterator is null,this will set it to the next 
        // iterator for the next hash key in the key iterator (or will leave that iterator
        // null if there is no next one).
        public void advanceObjectIterator()
        {
            // Keys must be InternalIdProvider instances. A key whose load returns null or empty is
            // skipped, so objectIterator stays null only when the keys are used up.
            objectIterator = null;
            while (sourceIterator.hasNext()) {
                InternalIdProvider key = (InternalIdProvider) sourceIterator.next();
                Collection next = map.loadObjects(key.getInternalId(), filter);
                if (next != null && !next.isEmpty()) {
                    objectIterator = new CollectionExtIterator(next);
                    break;
                }
            }
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        public boolean hasNext()
        {
            // current always holds the next row to hand out, so iteration ends once advance finds
            // no further row.
            return current != null;
        }

        public Object next()
        {
            Object toks = current;
            advance();
            return toks;

        }

        public void advance()
        {
            if (objectIterator != null && objectIterator.hasNext()) {
                current = objectIterator.next();
                // As soon as the current collection runs out, the next key with rows is loaded.
                // This keeps hasNext accurate without looking ahead separately.
                if (!objectIterator.hasNext())
                    advanceObjectIterator();//replace the objectIterator
              } else
                current = null;
        }

        public Object clone()
        {
            return new HashBasedIterator(this);
        }

        public ExtIterator sourceIterator = null;
        public ExtIterator objectIterator = null;
        public Object current;
        public TimeSheetHashMap map;
        public String filter = null;
    }; // HashBasedIterator

    private static class IdCriteria implements Criteria
    {
        private IdCriteria(long id, boolean useProjectId)
        {
            this.id = id;
            matchProject = useProjectId;
        }

        public IdCriteria(IdCriteria other)
        {
            this(other.id, other.matchProject);
        }

        public boolean equals(Object other)
        {
            return other instanceof IdCriteria;
        }

        /**
         * Matches a TimesheetObject on its project id when matchProject is set, or on its resource
         * id otherwise; any other object is rejected.
         */
        public boolean accepts(Object object)
        {
            if (object instanceof TimesheetObject) {
                TimesheetObject t = (TimesheetObject) object;
                if (matchProject)
                    return id == t.projectId;
                else
                    return id == t.resourceId;
            } else
                return false;
        }

        public Object clone()
        {
            return new IdCriteria(this);
        }

        public long id;
        public boolean matchProject;
    };

    /**
     * All three maps are assigned in the constructor to anonymous subclasses that supply each
     * map's loader.
     */
    private TimeSheetHashMap projectMap  = null;
    private TimeSheetHashMap assignmentMap = null;
    private TimeSheetHashMap resourceMap = null;
    private Sandbox sandbox = null;


} // TimesheetHash

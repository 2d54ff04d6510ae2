/*
 * Keeps an in-memory cache of MyAssignmentInputs rows under three keys (project, task and resource
 * id), and queries the database the first time each key is asked for. Each key maps to a HashSet
 * in a TaskSheetAssignmentHashMap, and the constructor supplies each map's own getOrLoad. A
 * project load also fills the task map. Task and resource loads go through loadCollection, which
 * stores an empty set for ids with no rows. HashBasedIterator joins the cached sets for a series
 * of ids into one stream, and removeProject and clear drop keys so that they are queried again.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.mywork.AssignmentInputTable;
import com.selsaza.psnext.mywork.MyAssignmentInputs;
import com.selsaza.psnext.mywork.MyTaskInputs;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.InternalIdProvider;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.OneObjectExtIterator;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Caches assignment inputs by project, task and resource.
 * Entries are loaded from the database on demand.
 */
public class TasksheetAssignmentHash {

	private TaskSheetAssignmentHashMap assignmentsByTask;
	private TaskSheetAssignmentHashMap assignmentsByResource;
	private TaskSheetAssignmentHashMap assignmentsByProject;
	private Sandbox sandbox;

	public TasksheetAssignmentHash(Sandbox sandbox) {
		this.sandbox = sandbox;
		
		assignmentsByProject = new TaskSheetAssignmentHashMap() {
			
			// Loads all the project's inputs in one query and files each one under the project id
			// and under its task id, so later lookups of those tasks come from the cache. If the
			// query finds no rows, no project key is stored, so the next call queries again.
			public Collection getOrLoad(long projectId) {
				Long pId = new Long(projectId);
				
				if (!containsKey(pId)) {
					LinkedNodeList inputs = new LinkedNodeList();
					queryFromDB(getSandbox(TasksheetAssignmentHash.this), inputs, AssignmentInputTable.projectIdColumn, projectId);
					Iterator it = inputs.iterator();
					while (it.hasNext()) {
						MyAssignmentInputs inp = (MyAssignmentInputs) it.next();
						getProjectMap(TasksheetAssignmentHash.this).addInput(projectId, inp);
						getTaskMap(TasksheetAssignmentHash.this).addInput(inp.taskId, inp);
					}
					
				}
				
				return getInputs(pId);
			}
		};
		
		assignmentsByTask = new TaskSheetAssignmentHashMap() {
			
			public Collection getOrLoad(long taskId) {
				// Task and resource lookups both go through loadCollection and differ only in the
				// column the query filters on.
				return (loadCollectionFor(TasksheetAssignmentHash.this, this, AssignmentInputTable.taskIdColumn, taskId));
			}
		};
		
		assignmentsByResource = new TaskSheetAssignmentHashMap() {
			
			public Collection getOrLoad(long resourceId) {
				return (loadCollectionFor(TasksheetAssignmentHash.this, this, AssignmentInputTable.resourceIdColumn, resourceId));
			}
		};
	}
	
	/**
	 * Files a new input under its project and its task only. A key created here counts as loaded,
	 * so a later getOrLoad for that id returns just the cached set and does not query.
	 */
	public void add(MyAssignmentInputs assignInp) {
		assignmentsByProject.addInput(assignInp.projectId, assignInp);
		assignmentsByTask.addInput(assignInp.taskId, assignInp);
	}
	
	/**
	 * Drops the project's set and the set of each task in it, so the next lookup of any of them
	 * goes to the database. Nothing happens if the project was never loaded.
	 */
	public void removeProject(Project project) {
		Long projectId = new Long(project.getInternalId());
		if (assignmentsByProject.containsKey(projectId)) {
			Collection list = assignmentsByProject.getInputs(projectId);
			
			assignmentsByProject.remove(projectId);
			
			Iterator it = list.iterator();
			while (it.hasNext()) {
				MyAssignmentInputs inputs = (MyAssignmentInputs) it.next();
				assignmentsByTask.remove(new Long(inputs.taskId));
			}
		}		
	}
	
	public void clear() {
		assignmentsByProject.clear();
		assignmentsByTask.clear();
		assignmentsByResource.clear();
	}
	
	public ExtIterator iterateByTask(Task task) {
		return (iterateByTaskId(task.getInternalId()));
	}

	public ExtIterator iterateByTaskId(long taskId) {
		return new CollectionExtIterator(assignmentsByTask.getOrLoad(taskId));
	}
	
	public ExtIterator iterateByAssignment(Assignment assignment) {
		MyAssignmentInputs inputs = findByAssignment(assignment);
		if (inputs != null) {
			return new OneObjectExtIterator(inputs);
		}
		return new LinkedNodeList.EmptyListItr();
	}
	
	public ExtIterator iterateByTaskAndResource(Task task, LaborResource resource) {
		MyAssignmentInputs inputs = findByTaskAndResourceId(task.getInternalId(), resource.getInternalId());
		if (inputs != null) {
			return new OneObjectExtIterator(inputs);
		}
		return new LinkedNodeList.EmptyListItr();
	}

	/**
	 * Example: if resource 7 is already cached, its set is scanned and IdCriteria keeps only the
	 * inputs whose projectId matches. Otherwise the project's set is loaded if needed and filtered
	 * down to resourceId 7.
	 */
	public ExtIterator iterateByProjectAndResource(Project project, LaborResource resource) {
		Collection coll;
		Criteria crit;
		
		/*
		 * Use the resource list if it is already loaded and filter it by
		 * project; otherwise use the project list and filter it by resource.
		 */
		if (assignmentsByResource.containsKey(new Long(resource.getInternalId()))) {
			coll = assignmentsByResource.getOrLoad(resource.getInternalId());
			crit = new IdCriteria(project);
		} else {
			coll = assignmentsByProject.getOrLoad(project.getInternalId());
			crit = new IdCriteria(resource);
		}

		CollectionExtIterator cIt = new CollectionExtIterator(coll);
		return new CriteriaExtIterator(cIt, crit);
	}
	
	public ExtIterator iterateByProject(Project project) {
		return new CollectionExtIterator(assignmentsByProject.getOrLoad(project.getInternalId()));
	}

	public ExtIterator iterateByResource(LaborResource resource){
		return new CollectionExtIterator(assignmentsByResource.getOrLoad(resource.getInternalId()));
	}
	
	public MyAssignmentInputs findByAssignment(Assignment assignment) {
		Resource resource = assignment.getResource();
		MyAssignmentInputs result = null;

		if (resource != null && resource.isOverallocated()) {
			result = findByTaskAndResourceId(assignment.getTask().getInternalId(), resource.getInternalID());
		}

		return result;
	}
	
	/**
	 * Loads the task's set if needed and scans it for the first input with the given resource id,
	 * returning null if there is none. When several inputs match, which one comes back depends on
	 * HashSet order.
	 */
	public MyAssignmentInputs findByTaskAndResourceId(long taskId, long resourceId) {
		Collection list = assignmentsByTask.getOrLoad(taskId);
		
		Iterator it = list.iterator();
		while (it.hasNext()) {
			MyAssignmentInputs assignInp = (MyAssignmentInputs) it.next();
			if (assignInp != null && assignInp.resourceId == resourceId) {
				return assignInp;
			}
		}

		return null;
	}
	
	/**
	 * Returns one stream of all inputs for the ids that srcIt yields. Each source item must
	 * implement InternalIdProvider, and ids with no inputs are skipped.
	 */
	public ExtIterator wrapByResource(ExtIterator srcIt) {
		return new HashBasedIterator(assignmentsByResource, srcIt);
	}

	public ExtIterator wrapByProject(ExtIterator srcIt) {
		return new HashBasedIterator(assignmentsByProject, srcIt);
	}

	/**
	 * When the query returns no rows, addInput with null stores an empty set. containsKey then
	 * becomes true, so the id is not queried again until it is removed or cleared. Example:
	 * resource 12 with no rows maps to an empty HashSet.
	 */
	private Collection loadCollection(TaskSheetAssignmentHashMap map, ColDef col, long id) {
		Long idObj = new Long(id);
		
		if (!map.containsKey(idObj)) {
			LinkedNodeList inputs = new LinkedNodeList();
			
			loadFromDB(sandbox, inputs, col, id);
			
			if (inputs.isEmpty()) {
				map.addInput(id, null);
			} else {
				Iterator it = inputs.iterator();
				while (it.hasNext()) {
					map.addInput(id, (MyAssignmentInputs) it.next());
				}
			}			
		}
		
		return map.getInputs(idObj);
	}
	
	/**
	 * Fills inputs with the rows where col equals id, or passes a null where clause when col is
	 * null. It then refreshes each row's user data block before the row is cached.
	 */
	private static void loadFromDB(Sandbox sandbox, LinkedNodeList inputs, ColDef col, long id) {
		DBMetaData ddb = sandbox.getMetaData();
		String where;
		
		if (col != null) {
			where = "WHERE " + col.getFullName(ddb) + " = " + Long.toString(id); 
		} else {
			where = null;
		}
		
		PersistentObject.selectFromDB(sandbox, inputs, where, MyAssignmentInputs.class.getName());
		
		Iterator inpIt = inputs.iterator();
		while (inpIt.hasNext()) {
			MyAssignmentInputs taskInp = (MyAssignmentInputs) inpIt.next();
			taskInp.getUserDataBlock().refresh(sandbox, taskInp);
		}
	}
	
	/**
	 * Maps a Long id to a HashSet of inputs. A present key means the id has been loaded, even if
	 * its set is empty.
	 */
	abstract class TaskSheetAssignmentHashMap extends HashMap {
		/**
		 * Creates the set on first use. A null input only creates the key, and duplicate inputs
		 * collapse in the HashSet.
		 */
		public void addInput(long keyId, MyAssignmentInputs assignInp) {
			Long key = new Long(keyId);
			HashSet set = (HashSet) super.get(key);
			
			if (set == null) {
				set = new HashSet();
				super.put(key, set);
			}
			
			if (assignInp != null) {
				set.add(assignInp);
			}
		}
		
		public abstract Collection getOrLoad(long id);
		
		/**
		 * Never returns null: an absent key gives the shared immutable empty list. A present key
		 * gives the live set, so later addInput calls show through it.
		 */
		public Collection getInputs(Long key) {
			HashSet set = (HashSet) super.get(key);
			
			if (set != null) {
				return set;
			}
			return Collections.EMPTY_LIST;
		}
	}

	/**
	 * Reads one value ahead into currentValue, and hasNext tests only that value. This relies on
	 * the sets never holding null, which addInput ensures.
	 */
	private static class HashBasedIterator extends ExtIteratorAdapter {
		public TaskSheetAssignmentHashMap hashMap;
		public ExtIterator sourceIterator = null;
		public ExtIterator collectionIterator = null;
		public Object currentValue;

		public HashBasedIterator(TaskSheetAssignmentHashMap map, ExtIterator srcIt) {
			sourceIterator = srcIt;
			hashMap = map;
			reset();
		}
		
		public HashBasedIterator(HashBasedIterator other) {
			if (other.sourceIterator != null) {
				sourceIterator = (ExtIterator) other.sourceIterator.clone();
			}
			
			if (other.collectionIterator != null) {
				collectionIterator = (ExtIterator) other.collectionIterator.clone();
			}
			
			currentValue = other.currentValue;
			hashMap = other.hashMap;
		}
		
		/* (non-Javadoc)
		 * @see com.selsaza.psnext.util.ExtIteratorAdapter#reset()
		 */
		public void reset() {
			sourceIterator.reset();
			loadNextCollection();
			advance();
		}

		/* (non-Javadoc)
		 * @see com.selsaza.psnext.util.ExtIteratorAdapter#current()
		 */
		public Object current() {
			return (currentValue);
		}

		/**
		 * Loads each source id through getOrLoad and stops at the first non-empty set.
		 * collectionIterator stays null once the source runs out.
		 */
		public void loadNextCollection() {
			collectionIterator = null;
			while (sourceIterator.hasNext()) {
				Collection c = hashMap.getOrLoad(((InternalIdProvider) sourceIterator.next()).getInternalId());
				if ((c != null) && (! c.isEmpty())) {
					collectionIterator = new CollectionExtIterator(c);
					break;
				}
			}
		}
		
		/* (non-Javadoc)
		 * @see com.selsaza.psnext.util.ExtIteratorAdapter#remove()
		 */
		public void remove() {
			throw new UnsupportedOperationException();
		}

		/* (non-Javadoc)
		 * @see com.selsaza.psnext.util.ExtIteratorAdapter#hasNext()
		 */
		public boolean hasNext() {
			return (currentValue != null);
		}

		/* (non-Javadoc)
		 * @see com.selsaza.psnext.util.ExtIteratorAdapter#next()
		 */
		public Object next() {
			// Hands back the read-ahead value before advancing, so calling next past the end
			// returns null instead of throwing.
			Object result = currentValue;

			advance();
			return (result);
		}

		public void advance() {
			if (collectionIterator != null && collectionIterator.hasNext()) {
				currentValue = collectionIterator.next();
				// Switching to the next set as soon as this one is used up means a non-null
				// collectionIterator always has a value left, so the else branch marks the end.
				if ( ! collectionIterator.hasNext() ) {
					loadNextCollection();
				}
			} else {
				currentValue = null;
			}
		}
		
		public Object clone() {
			return (new HashBasedIterator(this));
		}
	}
	
	/**
	 * Filter used by iterateByProjectAndResource. byProject chooses whether targetId is compared
	 * with an input's projectId or its resourceId, and any object that is not a MyAssignmentInputs
	 * is rejected.
	 */
	private static class IdCriteria implements Criteria {
		public long targetId;
		public boolean byProject;

		public IdCriteria(Project project) {
			this(project.getInternalId(), true);
		}

		public IdCriteria(LaborResource resource) {
			this(resource.getInternalId(), false);
		}
		
		private IdCriteria(long id, boolean byProject) {
			targetId = id;
			this.byProject = byProject;
		}
		
		public IdCriteria(IdCriteria other) {
			this(other.targetId, other.byProject);
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object object) {
			// Two IdCriteria are equal when both the id and the mode match.
			if (!(object instanceof IdCriteria)) {
				return false;
			}
			IdCriteria other = (IdCriteria) object;
			return targetId == other.targetId && byProject == other.byProject;
		}

		public int hashCode() {
			return (int) (targetId ^ (targetId >>> 32)) ^ (byProject ? 1231 : 1237);
		}

		/* (non-Javadoc)
		 * @see com.selsaza.psnext.util.Criteria#accepts(java.lang.Object)
		 */
		public boolean accepts(Object object) {
			boolean result = false;

			if ( object instanceof MyAssignmentInputs ) {
				MyAssignmentInputs input = (MyAssignmentInputs) object;
				if (byProject) {
					result = targetId == input.projectId;
				} else {
					result = targetId == input.resourceId;
				}
			}
			return (result);
		}

		/* (non-Javadoc)
		 * @see com.selsaza.psnext.util.Criteria#clone()
		 */
		public Object clone() {
			return new IdCriteria(this);
		}
	}

	public static Sandbox getSandbox(TasksheetAssignmentHash firebrand) {
		return firebrand.sandbox;
	}
	
	public static void queryFromDB(Sandbox sandbox, LinkedNodeList inputs, ColDef col, long id) {
		loadFromDB(sandbox, inputs, col, id);
	}

	public static TaskSheetAssignmentHashMap getProjectMap(TasksheetAssignmentHash firebrand) {
		return firebrand.assignmentsByProject;
	}
	
	public static TaskSheetAssignmentHashMap getTaskMap(TasksheetAssignmentHash firebrand) {
		return firebrand.assignmentsByTask;
	}
	
	public static Collection loadCollectionFor(TasksheetAssignmentHash firebrand, TaskSheetAssignmentHashMap map, ColDef col, long id) {
		return firebrand.loadCollection(map, col, id);
	}
}

/*
 * Caches MyTaskInputs rows in memory by project id and by task id, and queries the database the
 * first time a key is asked for. Each key maps to a HashSet in a TasksheetTaskHashMap, and the
 * constructor defines each map's getOrLoad. A project load also files each row under its task,
 * while a task load goes through loadCollection, which stores an empty set for ids with no rows.
 * HashBasedIterator joins the sets for a series of tasks into one stream, and removeProject and
 * clear drop keys so that they are queried again.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.mywork.MyTaskInputs;
import com.selsaza.psnext.mywork.TaskInputTable;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.InternalIdProvider;
import com.selsaza.psnext.util.LinkedNodeList;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Caches task inputs by project and task.
 * Entries are loaded from the database on demand.
 */
public class TasksheetTaskHash {

	private TasksheetTaskHashMap inputsByTask;
	private TasksheetTaskHashMap inputsByProject;
	private Sandbox sandbox;

	public TasksheetTaskHash(Sandbox sandbox) {
		this.sandbox = sandbox;
		
		inputsByProject = new TasksheetTaskHashMap() {
			
			// One query fetches the project's inputs, and each is filed under the project and
			// under its task. If there are no rows, no key is stored, so the next call queries
			// again.
			public Collection getOrLoad(long projectId) {
				Long pId = new Long(projectId);
				
				if (!containsKey(pId)) {
					LinkedNodeList inputs = new LinkedNodeList();
					queryFromDB(getSandbox(TasksheetTaskHash.this), inputs, TaskInputTable.projectId, projectId);
					Iterator it = inputs.iterator();
					while (it.hasNext()) {
						MyTaskInputs inp = (MyTaskInputs) it.next();
						getProjectMap(TasksheetTaskHash.this).addInput(projectId, inp);
						getTaskMap(TasksheetTaskHash.this).addInput(inp.taskId, inp);
					}
				}
				
				return getInputs(pId);
			}
		};
		
		inputsByTask = new TasksheetTaskHashMap() {
			
			public Collection getOrLoad(long taskId) {
				return (loadCollectionFor(TasksheetTaskHash.this, this, TaskInputTable.taskId, taskId));
			}
		};
	}
	
	/**
	 * A key created here counts as loaded, so getOrLoad for that project or task then returns only
	 * the cached set, without a query.
	 */
	public void add(MyTaskInputs taskInp) {
		inputsByProject.addInput(taskInp.projectId, taskInp);
		inputsByTask.addInput(taskInp.taskId, taskInp);
	}
	
	/**
	 * Drops the project's set and the set of each task in it so they reload on next use. Does
	 * nothing for a project that was never loaded.
	 */
	public void removeProject(Project project) {
		Long projectId = new Long(project.getInternalId());
		if (inputsByProject.containsKey(projectId)) {
			Collection list = inputsByProject.getInputs(projectId);
			
			inputsByProject.remove(projectId);
			
			Iterator it = list.iterator();
			
			while (it.hasNext()) {
				MyTaskInputs taskInp = (MyTaskInputs) it.next();
				inputsByTask.remove(new Long(taskInp.taskId));
			}
		}		
	}
	
	public void clear() {
		inputsByProject.clear();
		inputsByTask.clear();
	}
	
	public ExtIterator iterateByTask(Task task) {
		return new CollectionExtIterator(inputsByTask.getOrLoad(task.getInternalId()));
	}

	public ExtIterator iterateByProject(Project project) {
		return new CollectionExtIterator(inputsByProject.getOrLoad(project.getInternalId()));
	}
	
	/**
	 * Each item of srcIt must implement InternalIdProvider, and tasks with no inputs are skipped.
	 */
	public ExtIterator wrapByTask(ExtIterator srcIt) {
		return new HashBasedIterator(inputsByTask, srcIt);
	}
	

	/**
	 * Unlike iterateByTask, this returns null rather than an empty iterator when the task has no
	 * inputs, so callers must check for null.
	 */
	public ExtIterator iterateByTaskId(long taskId){
		Collection list = inputsByTask.getOrLoad(taskId);
		
		if (list.isEmpty()) {
			return null;
		}
		
		return new CollectionExtIterator(list);
	}

	/**
	 * When the query returns no rows, addInput with null stores an empty set, which marks the id
	 * as loaded so it is not queried again. Example: task 5 with no rows maps to an empty HashSet.
	 */
	private Collection loadCollection(TasksheetTaskHashMap map, ColDef col, long id) {
		Long idObj = new Long(id);
		
		if (!map.containsKey(idObj)) {
			LinkedNodeList inputs = new LinkedNodeList();
			
			loadFromDB(sandbox, inputs, col, id);
			
			if (inputs.isEmpty()) {
				map.addInput(id, null);
			} else {
				Iterator it = inputs.iterator();
				while (it.hasNext()) {
					map.addInput(id, (MyTaskInputs) it.next());
				}
			}			
		}
		
		return map.getInputs(idObj);
	}
	
	/**
	 * Selects the rows where col equals id, or passes a null where clause when col is null. It
	 * then refreshes each row's user data block before the row is cached.
	 */
	private static void loadFromDB(Sandbox sandbox, LinkedNodeList inputs, ColDef col, long id) {
		DBMetaData ddb = sandbox.getMetaData();
		String where;
		
		if (col != null) {
			where = "WHERE " + col.getFullName(ddb) + " = " + Long.toString(id); 
		} else {
			where = null;
		}
		
		PersistentObject.selectFromDB(sandbox, inputs, where, MyTaskInputs.class.getName());
		
		Iterator inpIt = inputs.iterator();
		while (inpIt.hasNext()) {
			MyTaskInputs taskInp = (MyTaskInputs) inpIt.next();
			taskInp.getUserDataBlock().refresh(sandbox, taskInp);
		}
	}
	
	abstract class TasksheetTaskHashMap extends HashMap {
		/**
		 * Creates the set on first use, and a null input only creates the key. Duplicate inputs
		 * collapse in the HashSet.
		 */
		public void addInput(long keyId, MyTaskInputs taskInp) {
			Long key = new Long(keyId);
			HashSet set = (HashSet) super.get(key);
			
			if (set == null) {
				set = new HashSet();
				super.put(key, set);
			}
			
			if (taskInp != null) {
				set.add(taskInp);
			}
		}
		
		public abstract Collection getOrLoad(long id);
		
		/**
		 * Never returns null: an absent key gives the shared immutable empty list.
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
	 * Reads one value ahead into currentValue, and hasNext tests only that value, relying on the
	 * sets never holding null. Calling next past the end returns null.
	 */
	private static class HashBasedIterator extends ExtIteratorAdapter {
		public TasksheetTaskHashMap hashMap;
		public ExtIterator sourceIterator = null;
		public ExtIterator collectionIterator = null;
		public Object currentValue;

		public HashBasedIterator(TasksheetTaskHashMap map, ExtIterator srcIt) {
			sourceIterator = srcIt;
			hashMap = map;
			reset();
		}
		
		/**
		 * Clones both iterators so the copy advances on its own, while the map is shared.
		 */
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
			Object result = currentValue;

			advance();
			return (result);
		}

		public void advance() {
			if (collectionIterator != null && collectionIterator.hasNext()) {
				currentValue = collectionIterator.next();
				// Switching sets as soon as one is used up means a non-null collectionIterator
				// always has a value left.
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

	public static Sandbox getSandbox(TasksheetTaskHash firebrand) {
		return firebrand.sandbox;
	}

	public static void queryFromDB(Sandbox sandbox, LinkedNodeList inputs, ColDef col, long id) {
		loadFromDB(sandbox, inputs, col, id);
	}

	public static TasksheetTaskHashMap getProjectMap(TasksheetTaskHash firebrand) {
		return firebrand.inputsByProject;
	}
	
	public static TasksheetTaskHashMap getTaskMap(TasksheetTaskHash firebrand) {
		return firebrand.inputsByTask;
	}
	
	public static Collection loadCollectionFor(TasksheetTaskHash firebrand, TasksheetTaskHashMap map, ColDef col, long id) {
		return firebrand.loadCollection(map, col, id);
	}
}

/*
 * Caches forum files from the database in four maps, keyed by the internal id of a project, task,
 * organization or user, plus filesById. Each keyed map holds a HashSet of files, and all four
 * write into the shared filesById through addFile. Sets load lazily: an iteratorFor method calls
 * loadCollection, which queries only when the id is not yet a key. When nothing matches it stores
 * an empty set so the query is not repeated, and it attaches the sandbox and the owning project,
 * task or organization to each file. addFile and removeFile keep sets that are already loaded in
 * step. The remove methods and clearAll drop whole sets, which then reload on the next access.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.collaboration.ForumFile;
import com.selsaza.psnext.collaboration.ForumFileTable;
import com.selsaza.psnext.collaboration.ForumFileVersionTable;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.projectplanner.BasicProjectInfoProvider;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.LinkedNodeList;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This is a class grouping all forum files together in 4 HashMaps indexed
 * with the project, task, organization and user.
 */
public class ForumFileHash {
	/*
	 * It serves to quickly retrieve all forum files related to a given entity.
	 */
	private ForumFileHashMap projectFiles;
	/**
	 * The key is the effective task id of the files.
	 */
	private ForumFileHashMap taskFiles;
	private ForumFileHashMap organizationFiles;
	private ForumFileHashMap userFiles;
	@SuppressWarnings("unchecked")
	private Map filesById;
	private boolean dirty = false; // set when files were removed or the tables were cleared

	public ForumFileHash(Sandbox sandbox) {
		filesById = new HashMap();
		// The project loader does not use fetchFiles. While loading a project it also files each
		// resolved task's files into taskFiles.
		projectFiles = new ForumFileHashMap(sandbox, filesById) {
			@Override
			public Collection loadCollection(Object arg) {
				long projectId = ((Project) arg).getInternalId();
				Long key = new Long(projectId);
				// The key check makes loading happen once per project. An empty query result still
				// stores an empty set through addFile with a null file.
				if (!this.containsKey(key)) {
					LinkedNodeList files = new LinkedNodeList();
					Project p = sandbox.findProject(projectId, 0);
					queryFiles(files, ForumFileTable.projectId, projectId);
					if (files.isEmpty()) {
						// put an empty table
						ForumFileHash.getProjectMap(ForumFileHash.this).addFile(projectId, null);
					} else {
						Iterator iter = files.iterator();
						while (iter.hasNext()) {
							ForumFile file = (ForumFile) iter.next();
							file.setSandbox(sandbox);
							ForumFileHash.getProjectMap(ForumFileHash.this).addFile(projectId, file);
							// A file stays in the project set even when the project cannot be
							// found. It is then left without a project or task link.
							if (p!=null) {
								file.setProject(p);
								if (file.getEffectiveTaskId() != 0) {
									Task t = findTask(p.getInternalId(), file.getEffectiveTaskId(), 0);
									if (t != null) {
										file.setTask(t);
										// Adding here creates the task's set. A later
										// taskFiles.loadCollection for that task then sees the key
										// and returns this set without querying.
										ForumFileHash.getTaskMap(ForumFileHash.this).addFile(file.getEffectiveTaskId(), file);
									}
								}
							}
						}
					}
				}
				// Returns the cached HashSet itself, or the shared empty list when the project has
				// no key.
				return getFiles(key);
			}

			@Override
			public Object loadValue(long arg0) {
				return sandbox.findProject(arg0, 0);
			}

			@Override
			public void attachValue(ForumFile file, Object value) {
				file.setProject(value);
			}
		};

		taskFiles = new ForumFileHashMap(sandbox, filesById) {
			// loadCollection sets projectId just before fetchFiles. fetchFiles then calls
			// queryFiles and loadValue, which both read projectId, so these calls depend on that
			// order within one load.
			public long projectId;
			public long parentTaskId;

			@Override
			public Collection loadCollection(Object arg) {
				long taskId = ((Task) arg).getInternalId();
				projectId = ((Task) arg).getProject().getInternalId();
				Task parentTask = ((Task) arg).getParentTask();
				parentTaskId = parentTask != null ? parentTask.getInternalId() : 0;
				return fetchFiles(ForumFileTable.taskId, taskId);
			}

			@Override
			public Object loadValue(long arg0) {
				return findTask(projectId, arg0, 0);
			}

			@Override
			public void attachValue(ForumFile file, Object value) {
				if (value instanceof Task)
					file.setProject(((Task) value).getProject());
				file.setTask(value);
			};

			@Override
			public void queryFiles(List files, ColDef column, long value) {
				DBMetaData meta = sandbox.getDBMetaData();
				if (meta != null) {
					// For project 12 and task 34, the clause reads "(<project column> = 12) AND
					// ((<task column> = 34))". selectFiles then adds its join conditions in front.
					String select = "(" + ForumFileTable.projectId.getFullName(meta) + " = " + Long.toString(projectId);
					select += ") AND ((" + column.getFullName(meta) + " = " + Long.toString(value);
					select += "))";

					ForumFileHash.selectFiles(sandbox, files, select);
				}
			}
		};

		// Uses the inherited queryFiles, which matches the organization id column against the id.
		organizationFiles = new ForumFileHashMap(sandbox, filesById) {
			@Override
			public Collection loadCollection(Object arg) {
				long orgId = ((Organization) arg).getInternalId();
				return fetchFiles(ForumFileTable.orgId, orgId);
			}

			@Override
			public Object loadValue(long arg0) {
				return sandbox.getOrganization(arg0);
			}

			@Override
			public void attachValue(ForumFile file, Object value) {
				file.setOrganization(value);
			}
		};

		// addFile and removeFile do not touch this map, so a user's set holds what the query
		// returned until the set is dropped by clearAll.
		userFiles = new ForumFileHashMap(sandbox, filesById) {
			@Override
			public Collection loadCollection(Object arg) {
				long userId = ((BasicUser) arg).getInternalId();
				// The column is null because the overridden queryFiles below ignores it and
				// matches the poster and checkout columns instead.
				return fetchFiles(null, userId);
			}

			@Override
			public Object loadValue(long arg0) {
				return null;
			}

			// loadValue returns null here, so the value is ignored. The file's own project or
			// organization id decides what it is linked to, with the task resolved only under a
			// project.
			@Override
			public void attachValue(ForumFile file, Object value) {
				if (file.getProjectId() != 0) {
					file.setProject(sandbox.getProject(file.getProjectId(), 0));
					if (file.getEffectiveTaskId() != 0) {
						Task task = findTask(file.getProjectId(), file.getEffectiveTaskId(), 0);
						if (task != null)
							file.setTask(task);
					}
				} else if (file.getOrganizationId() != 0)
					file.setOrganization(sandbox.getOrganization(file.getOrganizationId()));
			};

			@Override
			public void queryFiles(List files, ColDef column, long value) {
				DBMetaData meta = sandbox.getDBMetaData();
				if (meta != null) {
					// For user 7, the clause reads "((<poster column> = 7) OR (<checkout column> =
					// 7))", which selects files the user posted or has checked out.
					String select = "((" + ForumFileTable.posterId.getFullName(meta) + " = " + Long.toString(value);
					select += ") OR (" + ForumFileTable.checkoutId.getFullName(meta) + " = " + Long.toString(value);
					select += "))";

					ForumFileHash.selectFiles(sandbox, files, select);
				}
			}
		};
	}

	/**
	 * Sets the flag marking that the tables have changed.
	 * 
	 * @param flag
	 */
	public void setDirty(boolean flag) {
		dirty = flag;
	}

	/**
	 * Get a cached file by its internal id
	 * 
	 * @param fileId
	 *            the file's internal id
	 * @return the ForumFile object or null if not found
	 */
	public ForumFile getFileById(long fileId) {
		// Looks up only files already cached. The long id is boxed to a Long to match the keys.
		// Use loadFile to read a file from the database.
		return (ForumFile) filesById.get(fileId);
	}

	/**
	 * Adds one file in the hash map tables.
	 * 
	 * @param file
	 */
	public void addFile(ForumFile file) {
		// addFile files a project-linked file under its project and task, and an organization file
		// only when it has no project, and only in sets that were already loaded. Ids of 0 or less
		// are skipped.
		filesById.put(Long.valueOf(file.getInternalId()), file);
		if (file.getProjectId() > 0) {
			if (projectFiles.containsKey(new Long(file.getProjectId())))
				projectFiles.addFile(file.getProjectId(), file);
			if (file.getEffectiveTaskId() > 0 && taskFiles.containsKey(new Long(file.getEffectiveTaskId()))) {
				taskFiles.addFile(file.getEffectiveTaskId(), file);
			}
		} else if (file.getOrganizationId() > 0 && organizationFiles.containsKey(new Long(file.getOrganizationId()))) {
			organizationFiles.addFile(file.getOrganizationId(), file);
		}
	}

	/**
	 * Removes a file from the table.
	 * 
	 * @param file
	 */
	public void removeFile(ForumFile file) {
		// removeFile checks the project first, in the same order as addFile, and uses
		// getEffectiveTaskId.
		if (file.getProjectId() > 0) {
			// getFiles returns an empty list for an id that was never loaded, so the removal then
			// finds nothing and changes nothing.
			removeFromCollection(projectFiles.getFiles(new Long(file.getProjectId())), file);
			if (file.getEffectiveTaskId() > 0)
				removeFromCollection(taskFiles.getFiles(new Long(file.getEffectiveTaskId())), file);
		} else if (file.getOrganizationId() > 0) {
			removeFromCollection(organizationFiles.getFiles(new Long(file.getOrganizationId())), file);
		}
		filesById.remove(Long.valueOf(file.getInternalId()));
	}

	/**
	 * Removes only the first element equal to the file by ForumFile.equals. A HashSet holds at
	 * most one such element, so stopping there loses nothing.
	 */
	private void removeFromCollection(Collection collection, ForumFile file) {
		Iterator iter = collection.iterator();
		while (iter.hasNext()) {
			ForumFile toDelete = (ForumFile) iter.next();
			if (toDelete.equals(file)) {
				iter.remove();
				break;
			}
		}
	}

	/**
	 * Removes the cached files of a deleted task.
	 * 
	 * @param t
	 */
	public void removeTaskFiles(BasicTask t) {
		dirty = true;
		Long l = new Long(t.internalId);
		// Only acts when the task's set is loaded. The task key is removed, so a later request for
		// the task queries again.
		if (this.taskFiles.containsKey(l)) {
			Iterator tIter = taskFiles.getFiles(l).iterator();
			while (tIter.hasNext())
				filesById.remove(Long.valueOf(((ForumFile) tIter.next()).getInternalId()));
			this.taskFiles.remove(l);
			Long p = new Long(t.projectId);
			// Files whose effective task id is this task are also dropped from the project's set
			// and from filesById. An unloaded project yields an empty list, and the loop does
			// nothing.
			Iterator iter = projectFiles.getFiles(p).iterator();
			while (iter.hasNext()) {
				ForumFile file = (ForumFile) iter.next();
				if (file.getEffectiveTaskId() == t.internalId) {
					filesById.remove(Long.valueOf(file.getInternalId()));
					iter.remove();
				}
			}
		}
	}

	/**
	 * Removes the cached files of a deleted organization.
	 * 
	 * @param org
	 */
	public void removeOrganizationFiles(Organization org) {
		dirty = true;
		Long orgId = new Long(org.getInternalId());
		// The set is read before its key is removed so its files can still be dropped from
		// filesById.
		Collection c = organizationFiles.getFiles(orgId);
		organizationFiles.remove(orgId);
		if (c != null) {
			Iterator iter = c.iterator();
			while (iter.hasNext()) {
				ForumFile file = (ForumFile) iter.next();
				filesById.remove(Long.valueOf(file.getInternalId()));
			}
		}
	}

	/**
	 * Removes the cached files of a deleted project.
	 * 
	 * @param t
	 */
	public void removeProjectFiles(BasicProjectInfoProvider t) {
		dirty = true;
		Long p = new Long(t.getInternalId());
		if (this.projectFiles.containsKey(p)) {
			Collection c = projectFiles.getFiles(p);
			projectFiles.remove(p);
			Iterator iter = c.iterator();
			while (iter.hasNext()) {
				ForumFile file = (ForumFile) iter.next();
				filesById.remove(Long.valueOf(file.getInternalId()));
				// Each effective task found among the project's files also loses its whole task
				// set, so those tasks reload on their next request.
				if(file.getEffectiveTaskId()!=0)
					taskFiles.remove(new Long(file.getEffectiveTaskId()));
			}
		}
	}

	/**
	 * Flushes all the cached file tables.
	 */
	public void clearAll() {
		// After this every loadCollection call queries the database again.
		dirty = true;
		projectFiles.clear();
		taskFiles.clear();
		organizationFiles.clear();
		userFiles.clear();
		filesById.clear();
	}

	/**
	 * Loads one ForumFile from the database.
	 * 
	 * @param sandbox
	 * @param fileId
	 * @return the loaded ForumFile object
	 */
	public static ForumFile loadFile(Sandbox sandbox, long fileId) {
		// Does not read or fill the cache. It queries by internal id, uses the first row, and
		// returns null when no row matches. A task is taken from the sandbox cache first and
		// loaded only when absent.
		LinkedNodeList files = new LinkedNodeList();
		queryFiles(sandbox, files, ForumFileTable.internalId, fileId);
		ForumFile file = null;
		if (!files.isEmpty()) {
			file = (ForumFile) files.getFirst();
			file.setSandbox(sandbox);
			long projectId = file.getProjectId();
			long root = 0;
			if (projectId != 0) {
				file.setProject(sandbox.getProject(file.getProjectId(), 0));
				root = file.getEffectiveTaskId();
				if (root != 0) {
					Task t = sandbox.getCachedTask(file.getProjectId(), root, 0);
					if (t == null)
						t = ProjectHash.findOrLoadTask(sandbox, projectId, root, 0);
					if (t != null)
						file.setTask(t);
				}
			} else if (file.getOrganizationId() != 0)
				file.setOrganization(sandbox.getOrganization(file.getOrganizationId()));
		}
		return file;
	}

	public static void queryFiles(Sandbox sandbox, List files, ColDef column, long value) {
		DBMetaData meta = sandbox.getDBMetaData();
		if (meta != null) {
			// For column C and value 5, the clause reads "(<C> = 5 )".
			String select = "(" + column.getFullName(meta) + " = " + Long.toString(value) + " )";

			selectFiles(sandbox, files, select);
		}
	}

	/**
	 * Selects the forum files that match the specific where clause
	 * 
	 * @param sandbox
	 * @param where
	 */
	public static void selectFiles(Sandbox sandbox, List files, String where) {
		DBMetaData meta = sandbox.getDBMetaData();

		// join with the person table
		String select = " WHERE (" + ForumFileTable.posterId.getFullName(meta) + " = " + PersonTable.internalIdColumn.getFullName(meta) + ")";

		// join with the file version table
		select = select + " AND (" + ForumFileTable.currentVersion.getFullName(meta) + " = " + ForumFileVersionTable.internalId.getFullName(meta)
				+ ")";

		// join to the file version table from the file table
		select = select + " AND (" + ForumFileTable.internalId.getFullName(meta) + " = " + ForumFileVersionTable.fileId.getFullName(meta)
				+ ")";

		// A null clause leaves only the joins, so every joined file is selected.
		if (where != null)
			select += " AND " + where;

		// Matching rows are built as ForumFile objects and added to files.
		PersistentObject.selectFromDB(sandbox, files, select, ForumFile.class.getName());
	}

	/**
	 * Returns the file set of the entity's own id, loading it if needed. For any other type it
	 * returns null.
	 */
	public ExtIterator iteratorFor(Object o) {
		if (o instanceof Task) {
			return iteratorForTask((Task) o);
		} else if (o instanceof Project) {
			return iteratorForProject((Project) o);
		} else if (o instanceof Organization) {
			return iteratorForOrganization((Organization) o);
		} else if (o instanceof BasicUser) {
			return iteratorForUser((BasicUser) o);
		}
		return null;
	}

	/**
	 * Iterates the files of each sub-task or sub-organization in turn. Projects, users and other
	 * types get null.
	 */
	public ExtIterator iteratorForRelated(Object o) {
		if (o instanceof Task) {
			return iteratorByTask(((Task) o).subTaskIterator(true));
		} else if (o instanceof Organization) {
			return iteratorByOrganization(((Organization) o).subOrganizationIterator());
		}
		return null;
	}

	public ExtIterator iteratorForTask(Task t) {
		return new CollectionExtIterator(taskFiles.loadCollection(t));
	}

	public ExtIterator iteratorForProject(Project t) {
		return new CollectionExtIterator(projectFiles.loadCollection(t));
	}

	public ExtIterator iteratorForOrganization(Organization org) {
		return new CollectionExtIterator(organizationFiles.loadCollection(org));
	}

	public ExtIterator iteratorForUser(BasicUser user) {
		return new CollectionExtIterator(userFiles.loadCollection(user));
	}

	/**
	 * Accepts a ForumFile whose last user id or owner user id equals the user's person id. clone
	 * returns the same instance because the criteria holds nothing but the captured user.
	 */
	public Criteria criteriaForUser(final BasicUser user) {
		return new Criteria() {

			@Override
			public boolean accepts(Object o) {
				if (o instanceof ForumFile) {
					ForumFile forumFile = (ForumFile) o;
					return forumFile.getLastUserId() == user.getPersonID() || forumFile.getOwnerUserId() == user.getPersonID();
				}
				return false;
			}

			@Override
			public Object clone() {
				return this;
			}
		};
	}

	public ExtIterator iteratorByProject(ExtIterator iter) {
		return new HashBasedIterator(projectFiles, iter);
	}

	public ExtIterator iteratorByOrganization(ExtIterator iter) {
		return new HashBasedIterator(organizationFiles, iter);
	}

	public ExtIterator iteratorByTask(ExtIterator iter) {
		return new HashBasedIterator(taskFiles, iter);
	}
	
	/**
	 * The anonymous project loader uses these accessors to reach the enclosing instance's project
	 * and task maps.
	 */
	public static ForumFileHashMap getProjectMap(ForumFileHash ffh) {
		return ffh.projectFiles;
	}

	public static ForumFileHashMap getTaskMap(ForumFileHash ffh) {
		return ffh.taskFiles;
	}
	
	/**
	 * Iterates over the files that a hash table holds for each of the keys
	 * returned by another iterator.
	 */
	private static class HashBasedIterator extends ExtIteratorAdapter {
		/**
		 * keys yields entity objects and current walks the files of one entity. nextItem is
		 * fetched ahead, so hasNext is true only while it is non-null.
		 */
		public ExtIterator keys = null;
		public ExtIterator current = null;
		public Object nextItem;
		public ForumFileHashMap map;

		public HashBasedIterator(ForumFileHashMap ht, ExtIterator krs) {
			keys = krs;
			map = ht;
			// With no keys or no map, an empty key iterator takes the place of keys, so the map is
			// never read.
			if (keys == null || map == null) {
				keys = new LinkedNodeList.EmptyListItr();
			}
			// Priming here makes nextItem the first file, or null when every key's set is empty.
			reset();
		}

		/**
		 * The cursors are cloned so the copy advances on its own, while the map is shared.
		 */
		public HashBasedIterator(HashBasedIterator other) {
			if (other.keys != null)
				keys = (ExtIterator) other.keys.clone();
			if (other.current != null)
				current = (ExtIterator) other.current.clone();
			nextItem = other.nextItem;
			map = other.map;
		}

		@Override
		public void reset() {
			keys.reset();
			advanceCollection();
			advanceItem();
		}

		@Override
		public Object peek() {
			return nextItem;
		}

		public void advanceCollection() {
			current = null;

			while (keys.hasNext()) {
				// For each key whose set is not yet loaded, loadCollection may query the database.
				// Keys with empty sets are skipped.
				Collection forumFiles = map.loadCollection(keys.next());

				if (forumFiles != null && !forumFiles.isEmpty()) {
					current = new CollectionExtIterator(forumFiles);
					break;
				}
			}
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean hasNext() {
			return nextItem != null;
		}

		@Override
		public Object next() {
			Object result = nextItem;
			advanceItem();
			return result;
		}

		public void advanceItem() {
			if (current != null && current.hasNext()) {
				nextItem = current.next();

				// Moving on as soon as a set runs out keeps nextItem exact. For example, with sets
				// A={a1}, B={} and C={c1}, reset gives a1 and moves to C. next returns a1 and
				// takes c1, then next returns c1 and leaves null.
				if (!current.hasNext())
					advanceCollection();
			} else
				nextItem = null;
		}

		@Override
		public Object clone() {
			return new HashBasedIterator(this);
		}
	}

	/**
	 * Maps a Long internal id to a HashSet of files. Subclasses say how to load a set and how to
	 * link files to their owner, and fetchFiles ties these steps together.
	 */
	abstract static class ForumFileHashMap extends HashMap {
		@SuppressWarnings("unchecked")
		public ForumFileHashMap(Sandbox sandbox, Map fileMap) {
			this.sandbox = sandbox;
			this.fileMap = fileMap;
		}

		@SuppressWarnings("unchecked")
		public void addFile(long id, ForumFile f) {
			Long key = new Long(id);
			// A null file only creates the empty set. A file already in the set is not added
			// twice.
			HashSet current = (HashSet) super.get(key);

			if (current == null) {
				current = new HashSet();
				super.put(key, current);
			}
			if (f != null) {
				fileMap.put(Long.valueOf(f.getInternalId()), f);
				current.add(f);
			}
		}

		public abstract Collection loadCollection(Object arg);

		public abstract Object loadValue(long arg0);

		public abstract void attachValue(ForumFile file, Object value);

		public Collection getFiles(Long arg) {
			HashSet current = (HashSet) super.get(arg);

			if (current != null) {
				return current;
			}
			// The empty list cannot be changed, so callers may iterate it but adding to it throws
			// UnsupportedOperationException.
			return Collections.EMPTY_LIST;
		}

		public Collection fetchFiles(ColDef column, long arg) {
			Long key = new Long(arg);
			// loadValue runs once per load, and its result is attached to every file found.
			if (!containsKey(key)) {
				LinkedNodeList files = new LinkedNodeList();
				queryFiles(files, column, arg);
				if (files.isEmpty()) {
					// put an empty table
					addFile(arg, null);
				} else {
					Object value = loadValue(arg);
					Iterator iter = files.iterator();
					while (iter.hasNext()) {
						ForumFile file = (ForumFile) iter.next();
						file.setSandbox(sandbox);
						attachValue(file, value);
						addFile(arg, file);
					}
				}
			}
			return getFiles(key);
		}

		public void queryFiles(List files, ColDef column, long value) {
			ForumFileHash.queryFiles(sandbox, files, column, value);
		}

		public Task findTask(long projectId, long taskId, int rev) {
			// The sandbox's cached task is preferred, and the task is loaded only when it is not
			// cached.
			Task task = sandbox.getCachedTask(projectId, taskId, rev);
			if (task == null)
				task = ProjectHash.findOrLoadTask(sandbox, projectId, taskId, rev);
			return task;
		}

		public Sandbox sandbox;
		public Map fileMap;
	}
}

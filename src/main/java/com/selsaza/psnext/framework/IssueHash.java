/*
 * Caches issues in four owner-keyed maps for projects, tasks, organizations and users, plus one id
 * index that all four share, so adding an issue to any bucket also makes it findable by getIssue.
 * Each map loads a bucket from the database on its first request through collectionFor, marks the
 * key as loaded, and links every issue to its owner. Later requests are answered from memory until
 * a remove or clear drops the key. Loading a project's bucket also fills and marks the task
 * buckets of its issues when the task can be found, so those task lookups do not query again.
 * HashBasedIterator chains the buckets of a sequence of owners into one iteration.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.collaboration.ForumThreadTable;
import com.selsaza.psnext.collaboration.IssueObject;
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
 * Caches issue objects by their id and by the projects, tasks, organizations and users
 * they are linked to. Issues are loaded from the database the first time an entity is asked for.
 */
public class IssueHash
{
	/**
	 * Project buckets keep their own loaded-key set and are filled by the collectionFor override
	 * below, not by loadBucket.
	 */
	private IssueHashMap projectMap;
	private IssueHashMap taskMap;
	private IssueHashMap organizationMap;
	private IssueHashMap userMap; // submitter or assignee.
	/**
	 * Maps issue id to issue and is shared with all four maps as issuesByKey; addToBucket keeps it
	 * in step.
	 */
	private HashMap issuesById;

	private boolean dirty = false;

	public IssueHash(Sandbox sandbox)
	{
		issuesById = new HashMap();

		projectMap = new IssueHashMap(sandbox, issuesById)
		{
			// Project ids already queried. isLoaded needs both this set and a bucket, so a clear
			// or a remove forces a new query.
			private HashSet loadedKeys = new HashSet();

			public Collection collectionFor(Object project)
			{
				long projectId = ((Project) project).getInternalId();
				Long key = new Long(projectId);

				if (!isLoaded(key))
				{
					// Load the project's issues
					LinkedNodeList issueObjects = new LinkedNodeList();
					// Looked up once, then reused to link every loaded issue and to find its
					// tasks.
					Project loadedProject = sandbox.findProject(projectId, 0);

					loadInto(issueObjects, ForumThreadTable.projectId, projectId);

					// An empty bucket is still created, so the project counts as loaded and is not
					// queried again.
					if (issueObjects.isEmpty())
					{
						projectMapOf(IssueHash.this).addToBucket(projectId, null);
					} else
					{
						for (Iterator iter = issueObjects.iterator(); iter.hasNext(); )
						{
							IssueObject io = (IssueObject) iter.next();
							io.setSandbox(sandbox);

							projectMapOf(IssueHash.this).addToBucket(projectId, io);
							if (loadedProject != null)
							{
								io.setProject(loadedProject);

								// Task buckets are filled only when both the project and the task
								// are found.
								if (io.getTaskId() != 0)
								{
									Task task = findTask(loadedProject.getInternalId(), io.getTaskId(), 0);
									if (task != null)
									{
										io.setTask(task);
										taskMapOf(IssueHash.this).addToBucket(io.getTaskId(), io);
										// Marks the task bucket as loaded in the task map, so its
										// loadBucket skips the database; addToBucket alone does
										// not do this.
										taskMapOf(IssueHash.this).loadedBuckets.add(new Long(io.getTaskId()));
									}
								}
							}
						}
					}
				}
				// Returns the in-memory bucket, or an empty list when there is none.
				return getBucket(key);
			}

			public Object valueFor(long projectId)
			{
				return sandbox.findProject(projectId, 0);
			}

			public void linkIssue(IssueObject obj, Object owner)
			{
				obj.setProject(owner);
			}

			public void loadInto(List list, ColDef linkDef, long id)
			{
				super.loadInto(list, linkDef, id);
				// Records the id as queried even when no rows come back.
				loadedKeys.add(new Long(id));
			}

			public boolean isLoaded(Object key)
			{
				if (containsKey(key))
				{
					return loadedKeys.contains(key);
				}

				return false;
			}

			// Called by removeProjectIssues, so the next collectionFor queries the project again.
			public void removeIssueKey(Object key)
			{
				loadedKeys.remove(key);
			}

			public void clear()
			{
				super.clear();
				loadedKeys.clear();
			}

		};

		taskMap = new IssueHashMap(sandbox, issuesById)
		{
			// Set by collectionFor before loadBucket runs, because valueFor and loadInto read it;
			// a call for another task overwrites it.
			public long projectId;

			public long parentTaskId;

			public Collection collectionFor(Object task)
			{
				long taskUid = ((Task) task).getInternalId();
				this.projectId = ((Task) task).getProject().getInternalId();
				Task parentTask = ((Task) task).getParentTask();
				this.parentTaskId = parentTask != null ? parentTask.getInternalId() : 0;
				// Queries only when the task bucket is absent or not yet loaded.
				return loadBucket(ForumThreadTable.taskId, taskUid);
			}

			public Object valueFor(long taskUid)
			{
				return findTask(projectId, taskUid, 0);
			}

			public void linkIssue(IssueObject obj, Object owner)
			{
				// Takes the issue's project from the task when the owner is a Task, then sets the
				// task itself.
				if (owner instanceof Task)
				{
					obj.setProject(((Task) owner).getProject());
				}
				obj.setTask(owner);
			}

			public void loadInto(List list, ColDef linkDef, long id)
			{
				DBMetaData md = sandbox.getMetaData();
				if (md != null)
				{
					// Selects thread type 2 rows of the stored project whose link column equals
					// the task id. Without metadata nothing is loaded.
					String sql = "WHERE (" + ForumThreadTable.threadType.getFullName(md) + " = 2)";
					sql += " AND (" + ForumThreadTable.projectId.getFullName(md) + " = " + Long.toString(projectId);
					sql += ") AND ((" + linkDef.getFullName(md) + " = " + Long.toString(id);

					sql += "))";

					selectIssues(sandbox, list, sql);
				}
			}

		};

		organizationMap = new IssueHashMap(sandbox, issuesById)
		{
			public Collection collectionFor(Object organization)
			{
				long organizationId = ((Organization) organization).getInternalId();
				return loadBucket(ForumThreadTable.orgId, organizationId);
			}

			public Object valueFor(long organizationId)
			{
				return sandbox.getOrganization(organizationId);
			}

			public void linkIssue(IssueObject obj, Object owner)
			{
				obj.setOrganization(owner);
			}
		};

		userMap = new IssueHashMap(sandbox, issuesById)
		{
			public Collection collectionFor(Object user)
			{
				long userId = ((BasicUser) user).getInternalId();
				// Passes no link column, because the overridden loadInto builds its own condition
				// on two columns.
				return loadBucket(null, userId);
			}

			public Object valueFor(long userId)
			{
				// No owner object is resolved for users; linkIssue links each issue through its
				// own ids instead.
				return null;
			}

			public void linkIssue(IssueObject obj, Object owner)
			{
				// The project comes first: an issue with a project id is linked to its project and
				// task, and it is linked to an organization only when the project id is 0.
				if (obj.getProjectId() != 0)
				{
					obj.setProject(sandbox.getProject(obj.getProjectId(), 0));

					if (obj.getTaskId() != 0)
					{
						Task task = findTask(obj.getProjectId(), obj.getTaskId(), 0);

						if (task != null)
						{
							obj.setTask(task);
						}
					}
				} else if (obj.getOrganizationId() != 0)
				{
					obj.setOrganization(sandbox.getOrganization(obj.getOrganizationId()));
				}
			}

			public void loadInto(List list, ColDef userField, long id)
			{
				DBMetaData md = sandbox.getMetaData();
				if (md != null)
				{
					String sql = "WHERE (" + ForumThreadTable.threadType.getFullName(md) + " = 2)";
					// Matches issues where the user is in either the person column or the creator
					// column.
					sql += "AND ((" + ForumThreadTable.personId.getFullName(md) + " = " + Long.toString(id) + ") OR (" + ForumThreadTable.creatorId.getFullName(md) + " = " + Long.toString(id) + "))";
					selectIssues(sandbox, list, sql);
				}
			}

		};

	}

	public void setDirty(boolean b)
	{
		dirty = b;
	}

	/**
	 * Returns the cached issue with the given id, or null.
	 */
	public IssueObject getIssue(long id)
	{
		// Finds only issues already in some bucket and never queries the database.
		return (IssueObject) issuesById.get(id);
	}

	/**
	 * Adds an issue to the hash.
	 */
	public void addIssue(IssueObject iss)
	{
		// An id above zero counts as set. An issue with a project goes to the project bucket, and
		// with a task also to the task bucket; otherwise it goes to the organization bucket, and
		// with neither it is not stored. No bucket is marked loaded, so a later lookup still
		// queries and merges.
		if (iss.getProjectId() > 0)
		{
			projectMapOf(this).addToBucket(iss.getProjectId(), iss);
			if (iss.getTaskId() > 0)
			{
				taskMapOf(this).addToBucket(iss.getTaskId(), iss);
			}
		} else if (iss.getOrganizationId() > 0)
		{
			organizationMap.addToBucket(iss.getOrganizationId(), iss);
		}
	}

	/**
	 * Does nothing when no task bucket exists for this task.
	 */
	public void removeTaskIssues(BasicTask task)
	{
		dirty = true;

		Long taskUid = new Long(task.internalId);
		if (taskMap.containsKey(taskUid))
		{
			taskMap.remove(taskUid);

			Long k = new Long(task.projectId);
			// A task's issues are also held in the project bucket and the id index, so they are
			// removed from both by matching task id.
			Collection issues = projectMap.getBucket(k);
			for (Iterator iter = issues.iterator(); iter.hasNext(); )
			{
				IssueObject iss = (IssueObject) iter.next();
				if (iss.getTaskId() == task.internalId)
				{
					iter.remove();
					issuesById.remove(iss.getInternalId());
				}
			}
		}
	}

	public void removeOrganizationIssues(Organization organization)
	{
		dirty = true;

		Long id = new Long(organization.getInternalId());

		// Fetched before the key is removed, since getBucket would return the empty list
		// afterwards.
		Collection issues = organizationMap.getBucket(id);

		organizationMap.remove(id);

		if (issues != null)
		{
			for (Iterator iter = issues.iterator(); iter.hasNext(); )
			{
				IssueObject iss = (IssueObject) iter.next();
				issuesById.remove(iss.getInternalId());
			}
		}
	}

	public void removeProjectIssues(BasicProjectInfoProvider project)
	{
		dirty = true;

		Long id = new Long(project.getInternalId());
		if (projectMap.containsKey(id))
		{
			Collection issues = projectMap.getBucket(id);

			projectMap.remove(id);

			for (Iterator iter = issues.iterator(); iter.hasNext(); )
			{
				IssueObject iss = (IssueObject) iter.next();
				issuesById.remove(iss.getInternalId());
				if (iss.getTaskId() != 0)
				{
					// Drops the whole task bucket, so that task reloads on its next request.
					taskMap.remove(new Long(iss.getTaskId()));
				}
			}
			projectMapOf(IssueHash.this).removeIssueKey(id);
		}

	}

	public void clear4()
	{
		// Every owner is queried again on its next request.
		dirty = true;

		projectMap.clear();
		taskMap.clear();
		organizationMap.clear();
		userMap.clear();
		issuesById.clear();
	}

	/**
	 * Load an issue, and link it to the project and task or the organization it points to.
	 */
	public static IssueObject loadIssue(Sandbox sandbox, long id)
	{
		IssueObject iss = null;

		LinkedNodeList results = new LinkedNodeList();
		IssueHash hash;

		// The sandbox's issue hash is checked first, and a hit is returned without further
		// linking.
		if (sandbox != null && (hash = sandbox.getIssueHash()) != null && (iss = hash.getIssue(id)) != null)
		{
			return iss;
		}

		// A miss queries by internal id. The result is linked but added to no hash, and null is
		// returned when no row matches.
		queryIssues(sandbox, results, ForumThreadTable.internalId, id);
		if (!results.isEmpty())
		{
			iss = (IssueObject) results.getFirst();
			iss.setSandbox(sandbox);
			long pid = iss.getProjectId();

			if (pid != 0)
			{
				Project proj = sandbox.getProject(iss.getProjectId(), 0);
				iss.setProject(proj);

				long tuid = iss.getTaskId();

				if (tuid != 0)
				{
					Task task = sandbox.getTask(iss.getProjectId(), tuid, 0);

					if (task == null)
					{
						task = ProjectHash.findOrLoadTask(sandbox, pid, tuid, 0);
					}

					if (task != null)
					{
						iss.setTask(task);
					}
				}
			} else if (iss.getOrganizationId() != 0)
			{
				iss.setOrganization(sandbox.getOrganization(iss.getOrganizationId()));
			}
		}

		return iss;
	}

	/**
	 * Selects the issues whose link column has the given id.
	 */
	public static void queryIssues(Sandbox sandbox, List list, ColDef linkDef, long id)
	{
		DBMetaData md = sandbox.getMetaData();
		if (md != null)
		{
			String sql = "WHERE (" + ForumThreadTable.threadType.getFullName(md) + " = 2)";
			// Example: with linkDef orgId and id 42 the clause reads WHERE (<thread type> = 2) AND
			// <org column> = 42, each column in its full name from the metadata.
			sql += " AND " + linkDef.getFullName(md) + " = " + Long.toString(id);

			selectIssues(sandbox, list, sql);
		}
	}

	public static void selectIssues(Sandbox sandbox, List list, String sql)
	{
		PersistentObject.selectFromDB(sandbox, list, sql, IssueObject.class.getName());
	}

	/**
	 * Returns an iterator over the issues linked to the given task, project, organization or user.
	 */
	public ExtIterator iteratorFor(Object o)
	{
		// Task is tested before Project; any other type, or null, gives null.
		if (o instanceof Task)
		{
			return taskIterator((Task) o);
		} else if (o instanceof Project)
		{
			return projectIterator((Project) o);
		} else if (o instanceof Organization)
		{
			return organizationIterator((Organization) o);
		} else if (o instanceof BasicUser)
		{
			return userIterator((BasicUser) o);
		} else
		{
			return null;
		}
	}

	/**
	 * Returns an iterator over the issues of the tasks or organizations iterated from the given object.
	 */
	public ExtIterator iteratorForOwner(Object o)
	{
		// Walks the task's or the organization's subtree and chains the issues of each node; other
		// types give null.
		if (o instanceof Task)
		{
			return hashedByTask(((Task) o).subtreeIterator(true));
		} else if (o instanceof Organization)
		{
			return hashedByOrganization(((Organization) o).subtreeIterator());
		}

		return null;
	}

	public ExtIterator taskIterator(Task task)
	{
		return new com.selsaza.psnext.util.CollectionExtIterator(taskMap.collectionFor(task));
	}

	public ExtIterator projectIterator(Project proj)
	{
		return new CollectionExtIterator(projectMap.collectionFor(proj));
	}

	public ExtIterator organizationIterator(Organization organization)
	{
		return new CollectionExtIterator(organizationMap.collectionFor(organization));
	}

	public ExtIterator userIterator(final BasicUser user)
	{
		return new CollectionExtIterator(userMap.collectionFor(user));
	}

	/**
	 * Accepts IssueObjects that are claimed by or submitted by the given user.
	 */
	public Criteria involvingUserCriteria(final BasicUser user)
	{
		return new Criteria()
		{
			public boolean accepts(Object o)
			{
				if (o instanceof IssueObject)
				{
					IssueObject iss = (IssueObject) o;
					if (iss.getResponsibleId() == user.getPersonID() || iss.getAuthorId() == user.getPersonID())
					{
						return true;
					}
				}
				return false;
			}

			public Object clone()
			{
				// Returns itself, since its only state is the captured user.
				return this;
			}
		};
	}

	/**
	 * Returns an iterator over the issues of all projects in the given iterator.
	 */
	public ExtIterator hashedByProject(ExtIterator isses)
	{
		// Each project from the iterator may trigger a database load through collectionFor.
		return new HashBasedIterator(projectMap, isses);
	}

	public ExtIterator hashedByTask(ExtIterator issues)
	{
		return new HashBasedIterator(taskMap, issues);
	}

	public ExtIterator hashedByOrganization(ExtIterator issues)
	{
		return new HashBasedIterator(organizationMap, issues);
	}

	public static IssueHashMap projectMapOf(IssueHash iss)
	{
		return iss.projectMap;
	}

	public static IssueHashMap taskMapOf(IssueHash iss)
	{
		return iss.taskMap;
	}

	/**
	 * Iterates over the issues of every object returned by a source iterator.
	 */
	private static class HashBasedIterator extends ExtIteratorAdapter
	{
		/**
		 * source walks the owners, current walks the bucket being read, and next holds what the
		 * next call to next() returns.
		 */
		public ExtIterator source = null;

		public ExtIterator current = null;

		public Object next;

		public IssueHashMap map;

		public HashBasedIterator(IssueHashMap notedBy, ExtIterator notes)
		{
			super();

			source = notes;
			map = notedBy;

			// With no source or no map the iterator is empty, so the map is never consulted.
			if (source == null || map == null)
			{
				source = new LinkedNodeList.EmptyListItr();
			}

			reset();
		}

		public HashBasedIterator(HashBasedIterator iter)
		{
			if (iter.source != null)
			{
				// Clones both cursors so the copies advance on their own, while sharing the map
				// and the pending item.
				source = (ExtIterator) iter.source.clone();
			}

			if (iter.current != null)
			{
				current = (ExtIterator) iter.current.clone();
			}

			next = iter.next;
			map = iter.map;
		}

		public void reset()
		{
			source.reset();

			loadNextCollection();

			// Prefetching keeps hasNext true exactly while next is non-null; buckets never hold
			// null, because addToBucket skips it.
			advance();
		}

		public Object peek()
		{
			return next;
		}

		/**
		 * Skips owners whose bucket is null or empty; current stays null once no owner is left.
		 */
		public void loadNextCollection()
		{
			current = null;

			while (source.hasNext())
			{
				Object o = source.next();
				Collection bucket = map.collectionFor(o);

				if (bucket != null && !bucket.isEmpty())
				{
					current = new CollectionExtIterator(bucket);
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
			return next != null;
		}

		public Object next()
		{
			Object returnValue = next;

			advance();

			return returnValue;
		}

		/**
		 * Example: with owners A {x}, B {} and C {y, z}, reset leaves next as x and current
		 * already on C, since A ran out and B was skipped. Then next() yields x, y and z, and
		 * after z both current and next are null.
		 */
		public void advance()
		{
			if (current != null && current.hasNext())
			{
				next = current.next();

				if (!current.hasNext())
				{
					loadNextCollection();
				}
			} else
			{
				next = null;
			}
		}

		public Object clone()
		{
			return new HashBasedIterator(this);
		}
	}

	/**
	 * Maps an owner id to the set of issues linked to that owner.
	 */
	abstract static class IssueHashMap extends HashMap
	{
		public Sandbox sandbox;

		public Map issuesByKey;

		/**
		 * Keys already fetched from the database. containsKey is checked as well, so removing or
		 * clearing an entry forces a reload.
		 */
		private HashSet loadedBuckets = new HashSet();

		public IssueHashMap(Sandbox sb, Map keys)
		{
			super();
			sandbox = sb;
			issuesByKey = keys;
		}

		/**
		 * A null item only creates an empty bucket, marking that the owner exists; a real issue
		 * also goes into the shared id index.
		 */
		public void addToBucket(long ownerKey, IssueObject newItem)
		{
			Long key = new Long(ownerKey);
			HashSet bucket = (HashSet) super.get(key);

			if (bucket == null)
			{
				bucket = new HashSet();
				super.put(key, bucket);
			}

			if (newItem != null)
			{
				bucket.add(newItem);
				issuesByKey.put(newItem.getInternalId(), newItem);
			}
		}

		public void removeIssueKey(Object key)
		{
			/* overridden */
		}


		public abstract Collection collectionFor(Object o);

		/**
		 * Return the entity to link to a specific issue
		 */
		public abstract Object valueFor(long id);

		/**
		 * Perform any entity-specific linking that goes beyond the entity ID.
		 */
		public abstract void linkIssue(IssueObject obj, Object owner);

		/**
		 * Retrieves a bucket from memory only.
		 */
		public Collection getBucket(Long key)
		{
			HashSet ret = ((HashSet) super.get(key));
			if (ret != null)
			{
				return ret;
			}

			// The shared empty list, which callers must not add to.
			return Collections.EMPTY_LIST;
		}

		/**
		 * Loads the bucket for the given id from the database if it has not been loaded from there yet,
		 * then returns it.
		 */
		public Collection loadBucket(ColDef linkDef, long id)
		{
			Long key = new Long(id);
			// Example: after addIssue creates bucket 7 without a load, containsKey is true but 7
			// is not in loadedBuckets, so the query runs and its rows join the existing set.
			if (!containsKey(key) || !loadedBuckets.contains(key))
			{
				LinkedNodeList linked = new LinkedNodeList();

				loadInto(linked, linkDef, id);
				loadedBuckets.add(key);

				if (linked.isEmpty())
				{
					addToBucket(id, null);
				} else
				{
					// The owner is resolved once per load and passed to linkIssue for every issue.
					Object value = valueFor(id);
					for (Iterator iter = linked.iterator(); iter.hasNext(); )
					{
						IssueObject iss = (IssueObject) iter.next();
						iss.setSandbox(
							sandbox);

						linkIssue(iss, value);
						addToBucket(id, iss);
					}
				}
			}

			return getBucket(key);
		}

		public void loadInto(List list, ColDef linkDef, long id)
		{
			queryIssues(sandbox, list, linkDef, id);
		}

		public Task findTask(long pi, long tuid, int versionID)
		{
			// The sandbox's cached task is tried first, and ProjectHash.findOrLoadTask is the
			// fallback.
			Task task = sandbox.getTask(pi, tuid, versionID);
			if (task == null)
			{
				task = ProjectHash.findOrLoadTask(sandbox, pi, tuid, versionID);
			}

			return task;
		}

	}

}

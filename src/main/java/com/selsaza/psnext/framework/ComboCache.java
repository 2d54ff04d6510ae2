/*
 * Caches projects and tasks in a HashMap keyed by internal id and version, with string-id keys
 * built on demand. Every add stores a ComboKey entry. Once a string lookup has run,
 * stringKeysEnabled is set and later adds also store a string key, so each object then sits under
 * two keys. clear resets the flag, and the next string lookup rebuilds the string keys from
 * whatever values remain.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class ComboCache extends HashMap
{
	private static final long serialVersionUID = 1L;

	public static class PCache extends ComboCache
	{
		public static final long serialVersionUID = 6536965697749749423L;

		public boolean stringKeysEnabled = false;
		
		public void add(Project aProject)
		{
			put(new ComboKey(aProject.getInternalId(), aProject.getVersion()), aProject);
			if(stringKeysEnabled)
			{
				put(new ComboStringKey(aProject.getId(), aProject.getVersion()), aProject);
			}
		}
		
		public void clear()
		{
			stringKeysEnabled = false;
			super.clear();
		}
		
		public Project getByKey(long aProjId, int aVersion)
		{
			return (Project) get(new ComboKey(aProjId, aVersion));
		}
		
		public Project getByStringKey(String aProjId, int aVersion)
		{
			// The first string lookup copies values() into a list before adding keys. Putting into
			// a HashMap while iterating its own values view would fail with a
			// ConcurrentModificationException.
			if(!stringKeysEnabled)
			{
				ArrayList<Project> theList = new ArrayList<Project>(values());
				for(Iterator<Project> it = theList.iterator(); it.hasNext();)
				{
					Project p = (Project)it.next();
					put(new ComboStringKey(p.getId(), p.getProject().getVersion()), p);
				}
				
				stringKeysEnabled = true;
			}
			return (Project) get(new ComboStringKey(aProjId, aVersion));
		}
	}
		
	public static class TCache extends ComboCache
	{
		public static final long serialVersionUID = 782818965670781557L;

		public boolean stringKeysEnabled = false;
		
		private void putWithVersion(Task aTask, int aVersion)
		{
			put(new ComboKey(aTask.getInternalId(), aVersion), aTask);
			if(stringKeysEnabled)
			{
				put(new ComboMultiStringKey(aTask.getParentProject().getId(), aTask.getTaskId(), aVersion), aTask);
			}
		}
		
		public void clear()
		{
			stringKeysEnabled = false;
			super.clear();
		}

	    /**
	     * Saves the task object in local cache using the version from the parent project in 
	     * computing the key and posting it to the cache.
	     * @param aTask the task that we're caching off
	     */
	    public void add(Task aTask)
	    {
	        putWithVersion(aTask, aTask.getParentProject().getVersion());
	    }
	    
	    public void removeTask(Task aTask)
	    {
	    	// Both keys are built from the parent project's current version. An entry added under
	    	// a different version is therefore not removed.
	    	remove (new ComboKey(aTask.getInternalId(), aTask.getParentProject().getVersion()));
			if(stringKeysEnabled)
			{
				remove (new ComboMultiStringKey(aTask.getParentProject().getId(), aTask.getTaskId(),
						aTask.getParentProject().getVersion()));
			}
	    }
	    
		public Task getByKey(long aTaskId, int aVersion)
		{
			return (Task) get(new ComboKey(aTaskId, aVersion));
		}
		
		public Task getByStringKeys(String aProjId, String aTaskId, int aVersion)
		{
			if(!stringKeysEnabled)
			{
				// The keys are built from a list copy for the same reason as in PCache.
				ArrayList<Task> theList = new ArrayList<Task>(values());
				for(Iterator<Task> it = theList.iterator(); it.hasNext();)
				{
					Task t = (Task)it.next();
					put(new ComboMultiStringKey(t.getParentProject().getId(), t.getTaskId(),
							t.getParentProject().getVersion()), t);
				}
				
				stringKeysEnabled = true;
			}
			
			// A version of -1 searches versions 0 to 8 and takes the first task found.
			if (aVersion == -1)
			{
	            Object obj;
				// For example, a task cached only at version 2 is returned when i reaches 2. If no
				// version from 0 to 8 matches, the plain lookup with version -1 runs.
				for (int i = 0; i <= 8; i++)
				{
                    obj = get(
                            new ComboMultiStringKey(aProjId, aTaskId, i));
                    if (obj instanceof Task)
                    {
                        return (Task) obj;
                    }
				}
			}
            
			return (Task) get(new ComboMultiStringKey(aProjId, aTaskId, aVersion));
		}
	}
	
	public static class ComboKey
	{
		private final long internalId;
		private final int version;
		
		public ComboKey(long aID, int aVersion)
		{
			super();
			internalId = aID;
			version = aVersion;
		}
		
		public int hashCode()
		{
			// Shifts the id left four bits and ORs in the version before truncating to int; id 3
			// with version 1 gives 48 | 1 = 49. Versions above 15 overlap id bits, which only
			// causes collisions because equals compares both fields.
			return (int) ((internalId << 4) | (version));
		}
		
		public boolean equals(Object obj)
		{
			if (obj instanceof ComboKey)
			{
				return (internalId == ((ComboKey)obj).internalId) &&
					(version == ((ComboKey)obj).version);
			}
			return false;
		}

		public long getInternalId()
		{
			return internalId;
		}
		public int getVersion()
		{
			return version;
		}
	}

	public static class ComboStringKey
	{
		private final String id;
		private final int version;
		
		public ComboStringKey(String aID, int aVersion)
		{
			super();
			id = aID;
			version = aVersion;
		}
		
		public int hashCode()
		{
			// Hashes the concatenated text, so id P1 with version 2 and id P with version 12 share
			// a hash. equals still tells them apart.
			return (id + version).hashCode();
		}
		
		public boolean equals(Object obj)
		{
			if (obj instanceof ComboStringKey)
			{
				return (id.equals(((ComboStringKey)obj).id)) &&
					(version == ((ComboStringKey)obj).version);
			}
			return false;
		}
	}

	public static class ComboMultiStringKey
	{
		private final String id;
		private final String secondaryId;
		private final int version;
		
		public ComboMultiStringKey(String aID, String aSecondaryID, int aVersion)
		{
			super();
			id = aID;
			secondaryId = aSecondaryID;
			version = aVersion;
		}
		
		public int hashCode()
		{
			// Hashes the concatenation of both ids and the version, so different splits of the
			// same text collide. equals compares each part separately.
			return (id + secondaryId + version).hashCode();
		}
		
		public boolean equals(Object obj)
		{
			if (obj instanceof ComboMultiStringKey)
			{
				return (id.equals(((ComboMultiStringKey)obj).id)) &&
					(version == ((ComboMultiStringKey)obj).version) &&
					(secondaryId.equals(((ComboMultiStringKey)obj).secondaryId));
			}
			return false;
		}
	}
}

/*
 * Holds a project's internal id and version as a lookup key. equals matches any
 * BasicProjectInfoProvider with the same id and version, and hashCode combines both values. Every
 * other interface method throws a RuntimeException, so the key works only where equality and
 * hashing are all that is called.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.projectplanner.BasicProjectInfoProvider;
import com.selsaza.psnext.projectplanner.Project;

import javax.swing.Icon;

public class BasicProjectKey implements BasicProjectInfoProvider
{
	private long internalId;
	private int version;

	public BasicProjectKey(long i, int v)
	{
		internalId = i;
		version = v;
	}

	@Override
	public int getVersion()
	{
		return version;
	}

	@Override
	public long getInternalId()
	{
		return internalId;
	}

	@Override
	public long getProjectID()
	{
		// The project id is the same value as the internal id.
		return internalId;
	}

	@Override
	public int hashCode()
	{
		// Shifts the id left 4 bits, ORs in the version and truncates to an int; for example, id 3
		// and version 2 give 48 | 2 = 50.
		return (int) ((internalId << 4) | version);
	}

	@Override
	public boolean equals(Object otherobj)
	{
		if (otherobj instanceof BasicProjectInfoProvider)
		{
			BasicProjectInfoProvider other = (BasicProjectInfoProvider) otherobj;

			// Any provider counts, not only another key, so a key equals a full project object
			// that has the same id and version.
			return internalId == other.getInternalId() && version == other.getVersion();
		}
		else
		{
			return false;
		}
	}

	@Override
	public String getId()
	{
		throw new RuntimeException("Method getId() not implemented. BasicProjectKey should only "
				+ " be used to check a hash.");
	}

	@Override
	public String getName()
	{
		throw new RuntimeException("Method getName() not implemented. BasicProjectKey should only "
				+ " be used to check a hash.");
	}

	@Override
	public int compareTo(Object arg0)
	{
		throw new RuntimeException("Method compareTo() not implemented. BasicProjectKey should only "
				+ " be used to check a hash.");
	}

	@Override
	public Icon getIcon()
	{
		throw new RuntimeException("Method getIcon() not implemented. BasicProjectKey should only "
				+ " be used to check a hash.");
	}

	@Override
	public boolean hasPermission(int rightNumberParam)
	{
		throw new RuntimeException("Method hasPermission() not implemented. BasicProjectKey should only "
				+ " be used to check a hash.");
	}

	@Override
	public Project getProject()
	{
		throw new RuntimeException("Method getProject() not implemented. BasicProjectKey should only "
				+ " be used to check a hash.");
	}

	@Override
	public boolean isActive()
	{
		throw new RuntimeException("Method isActive() not implemented. BasicProjectKey should only "
				+ " be used to check a hash.");
	}
}

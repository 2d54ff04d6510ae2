/*
 * A key made of an internal ID and a version. getKey builds such a key from a project, work
 * package, task or ProjectOpenNode. Work packages and tasks take the version from their project.
 * equals and hashCode compare both fields, so keys can be used to look up entries in hash-based
 * collections.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.KeyProvider;
import com.selsaza.psnext.util.Verify;

/**
 * A KeyProvider implementation which gets its keys using
 * the <code>long</code> id and the version of objects.
 */
public class IdVerKeyProvider implements KeyProvider {

	public long id;
	public int version;

	public IdVerKeyProvider(long aID, int aVersion) {
		id = aID;
		version = aVersion;
	}

	public IdVerKeyProvider() {
		this(0,0);
	}

	@Override
	public Object getKey(Object param) {
		if (param instanceof Project) {
			Project p = (Project) param;
			return new IdVerKeyProvider(p.getInternalId(), p.getVersion());
		}
		else if (param instanceof WorkPackage) {
			WorkPackage wp = (WorkPackage) param;
			return new IdVerKeyProvider(wp.getInternalId(), wp.getProject().getVersion());
		}
		else if (param instanceof Task) {
			Task t = (Task) param;
			return new IdVerKeyProvider(t.getInternalId(), t.getProject().getVersion());
		}
		else if (param instanceof ProjectOpenNode) {
			ProjectOpenNode p = (ProjectOpenNode) param;
			return new IdVerKeyProvider(p.getInternalId8(), p.getVersion3());
		}
		else {
			// Any other type fails the check, and null is returned.
			Verify.check(false);
			return null;
		}
	}

	@Override
	public boolean equals(Object param) {
		if (param instanceof IdVerKeyProvider) {
			IdVerKeyProvider derives = (IdVerKeyProvider) param;
			return (this.id == derives.id && this.version == derives.version);
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Shifts the ID left 4 bits, ORs in the version, then folds the high 32 bits into the low
		// 32. For example, ID 5 and version 3 give 80 | 3 = 83, and the hash is 83.
		long x = (id << 4) | version;
		return (int) (x ^ (x >>> 32));
	}
}

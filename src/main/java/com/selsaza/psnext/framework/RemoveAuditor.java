package com.selsaza.psnext.framework;

/**
 * A veto hook that is consulted before an object is removed.
 */
public interface RemoveAuditor {
	/** Returns true if removal is authorized, false otherwise */
      public boolean canRemove();
}

/*
 * Mutable holder for a database operation's success, change flag and data.
 */
package com.selsaza.psnext.collaboration;

public class CollaborationDatabaseOperationResult{
    public boolean success = false;
    public boolean changed = false;
    public Object data = null;
}

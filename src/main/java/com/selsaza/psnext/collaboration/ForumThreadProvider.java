package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.framework.Sandbox;

/**
 * An Interface providing a thread.
 */
public interface ForumThreadProvider
{
	/**
	 * Provides the ForumThread.
	 * 
	 * @param sb the current <code>Sandbox</code>
	 * @return the <code>ForumThread</code>
	 */
	public ForumThread getThread(Sandbox sb, boolean b);

}

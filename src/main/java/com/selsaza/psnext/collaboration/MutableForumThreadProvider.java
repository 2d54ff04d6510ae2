package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.framework.Sandbox;

/**
 * A forum thread provider whose threads can be updated.
 */
public interface MutableForumThreadProvider extends ForumThreadProvider {

  /**
   * Writes the given thread's changes through the sandbox.
   */
  public void updateThread(Sandbox sandbox, ForumThread forumThread);

}

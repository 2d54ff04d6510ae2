package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.BasicTask;

/**
 * BasicTask holding a Task.
 */
public class ApprovalBasicTask extends BasicTask {

  /**
   * Starts null and nothing in this class assigns it.
   */
  private Task task = null;
  
}

package com.selsaza.psnext.framework;

/**
 * Tree panel for organizations
 * 
 */

public class OrganizationTreePanel extends FieldDataProviderTreeGridPanel {

  /** A panel over the organizations of the sandbox (their field list is the organization one). */
  public OrganizationTreePanel(Sandbox sandbox, long instanceId, int viewId) {
    super(sandbox, sandbox.getOrganizationManager(), instanceId, viewId);
  }
}

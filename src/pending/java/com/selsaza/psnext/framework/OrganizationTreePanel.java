package com.selsaza.psnext.framework;

/**
 * Tree panel for organizations
 * 
 */

public class OrganizationTreePanel extends FieldDataProviderTreeGridPanel {
  
}

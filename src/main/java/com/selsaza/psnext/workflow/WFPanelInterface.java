/*
 * Empty marker interface with no members; WFPanel implements it.
 */
package com.selsaza.psnext.workflow;

public interface WFPanelInterface {
  
}

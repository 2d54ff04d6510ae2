/*
 * Contract for objects that list their responsible people within a given sandbox.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.framework.Sandbox;

import java.util.List;

public interface ResponsiblePeopleProvider
{
  /**
   * Returns a raw List, so callers must cast each element.
   */
  public List listResponsiblePeople(Sandbox sb);
}

/*
 * Pairs a display name with a FieldListProvider. toString returns the name, and both public fields
 * can be reassigned after construction.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldListProvider;

public class GanttStyleCategoryWrapper {

  public GanttStyleCategoryWrapper(String name, FieldListProvider provider) {
    this.name = name;
    this.provider = provider;
  }

  /**
   * Takes the provider's toString as the name, so provider must be non-null.
   */
  public GanttStyleCategoryWrapper(FieldListProvider provider) {
    this.name = provider.toString();
    this.provider = provider;
  }

  public String toString() {
    return name;
  }

  public FieldListProvider getProvider() {
    return provider;
  }

  public String name;
  public FieldListProvider provider;
}

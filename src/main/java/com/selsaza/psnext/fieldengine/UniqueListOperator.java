/*
 * A sorted-list operator titled Unique that reports descending order and takes its display name
 * from the messages resource.
 */
package com.selsaza.psnext.fieldengine;

public class UniqueListOperator extends SortedListOperator {
  public UniqueListOperator(int operatorCode) {
    super(operatorCode);
    initResource(messages, "Unique");
  }

  public boolean isDescending() {
    return true;
  }

  public String getDisplayName() {
    return messages.getString("Unique");
  }

  public String getTitle() {
    return "Unique";
  }
}

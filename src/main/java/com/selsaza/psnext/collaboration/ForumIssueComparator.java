package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.fieldengine.FieldDataProvider;

/**
 This is a comparator suitable for use with ForumTreeNodes. It
 sorts on the fields of a ForumIssuePreference.
 **/
public class ForumIssueComparator extends ForumFieldSortComparator
{

  // sort preference.
  public ForumIssuePreference preference = null;

  /**
   Creates a ForumIssueComparator that sorts on the fields
   of the indicated preference object.
   **/
  public ForumIssueComparator(ForumIssuePreference preference)
  {
    // 17 is passed to the base comparator along with the preference's sort fields; preference must
    // not be null.
    super(preference.getSortList(), 17);
    this.preference = preference;
  }

  @Override
  public FieldDataProvider getProvider(Object obj)
  {
    return ((ForumTreeNode) obj).issue;
  }

  @Override
  public long getSortValue(Object obj)
  {
    // When field values do not decide the order, nodes are ordered by the issue's internal id.
    return ((ForumTreeNode) obj).issue.getInternalId();
  }
}

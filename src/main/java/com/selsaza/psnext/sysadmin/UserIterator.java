package com.selsaza.psnext.sysadmin;

import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;

/**
 * An implementation of ExtIterator for User Lists
 *
 */
public class UserIterator extends ExtIteratorAdapter {

  /**
   * Iterator over the users of a list matching the given criteria.
   * @param userList the list of users to iterate over
   * @param criteria the criteria users must accept, or null for all users
   */
  public UserIterator(UserList userList, Criteria criteria) {
    super();
    this.userList = userList;
    this.criteria = criteria;
  }

  /**
   * copy constructor.
   * @param target the source UserIterator
   */
  public UserIterator(UserIterator target) {
    super();
    userList = target.userList;
    iterator = (target.iterator != null) ? (ExtIterator) target.iterator.clone() : null;
    criteria = (target.criteria != null) ? (Criteria) target.criteria.clone() : null;
    current  = target.current;
  }

  /**
   * Test for iterator equality
   */
  @Override
  public boolean equals(Object object) {
    if (object instanceof UserIterator) {
      UserIterator that = (UserIterator) object;
      return (this.userList == that.userList
              && sameOrEqual(this.iterator, that.iterator)
              && sameOrEqual(this.criteria, that.criteria));
    }
    return false;
  }

  /**
   * Fetch the current user matching the criteria if any
   * @param restart true if the iteration should be started at the beginning
   */
  private User fetch (boolean restart) {
    if (restart) {
      iterator = userList.rebuildList();
      iterator.start();
    }
    while (iterator.hasNext()) {
      User next = (User) iterator.getCurrent();
      iterator.next();
      if ((criteria == null) || (criteria.accepts(next))) {
        return next;
      }
    }
    return null;
  }

  @Override
  public void start() {
    current = fetch(true);
  }

  @Override
  public boolean hasNext() {
    return (current != null);
  }

  @Override
  public Object getCurrent() {
    return current;
  }

  @Override
  public Object next() {
    Object previous = getCurrent();
    current = fetch(false);
    return previous;
  }

  @Override
  public Object clone() {
    return new UserIterator(this);
  }

  /**
   * @return true when both are null, the same object, or equal
   */
  private static boolean sameOrEqual(Object a, Object b) {
    return a == b || (a != null && a.equals(b));
  }

  private UserList     userList;
  private ExtIterator  iterator;
  private Criteria     criteria;
  private Object       current;
}

package com.selsaza.psnext.sysadmin;

import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.OrganizedPO;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.util.ExtIterator;

/**
 * The Master User List cache
 */
public class UserList extends BasicUserList {
  public static final long serialVersionUID = -543271287842961080L;

  /**
   * Constructor
   */
  public UserList(Sandbox sandbox) {
    super(sandbox);
  }

  public void addUser(User user) {
    super.addOrReplace((OrganizedPO) user);
  }

  public User sortIfNeeded() {
    java.util.Iterator it = super.getSortedList().iterator();
    return it.hasNext() ? (User) it.next() : null;
  }

  /**
   * returns an iterator over the users of the list
   */
  public ExtIterator rebuildList() {
    return super.iterator();
  }

  /**
   * lets each user add its requirements to the Validate Object
   */
  public void augmentRequirements(Sandbox sandbox, ValidateRequirements validateObj) {
    ExtIterator it = rebuildList();

    while (it.hasNext()) {
      User user = (User) it.next();
      user.augmentValidateRequirements(sandbox, validateObj);
    }
  }

  /**
   * for each user, resolve its references without a database attached to the sandbox
   */
  public void resolveAllReferences(Sandbox sandbox, boolean matchById, long version) {
    Database db = sandbox.getDatabase();
    sandbox.setDatabase(null);
    try {
      ExtIterator it = rebuildList();
      while (it.hasNext()) {
        BasicUser user = (BasicUser) it.next();
        user.resolveReferences(matchById, version);
      }
    } finally {
      sandbox.setDatabase(db);
    }
  }

  @Override
  public void processEntry(Sandbox sandbox, Object entry) {
    BasicUser user = (BasicUser) entry;
    Organization organization = user.getOrganization();
    if (organization == null) {
      organization = sandbox.getDefaultOrganization();
    }
    if (organization != null) {
      sandbox.assignUser(organization, user);
    }
  }

  public static class AlwaysFindsUserList extends UserList {
    public AlwaysFindsUserList(Sandbox sandbox) {
      super(sandbox);
    }

    @Override
    public BasicUser loadUserById(long id) {
      if (size() == 0) {
        return new BasicUser(id);
      }
      return super.loadUserById(id);
    }
  }
}

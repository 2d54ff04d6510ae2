package com.selsaza.psnext.sysadmin;

import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.OrganizedPO;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.setup.CFGLoadInfo;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.NamedItemCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * The Master User List cache
 */
public class UserList extends BasicUserList implements NamedItemCollection {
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
    Iterator it = super.getSortedList().iterator();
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

  /** @return an iterator over the users of the list (see {@link #iterator()}). */
  public ExtIterator elements() { return iterator(); }
  public ExtIterator allIterator() { return iterator(); }
  public ExtIterator users() { return iterator(); }
  public ExtIterator iterate() { return iterator(); }
  public ExtIterator items() { return iterator(); }

  /** @return an iterator over the users not deleted, as the Users tab lists them (UserGridDataModel.matchesFilter). */
  public ExtIterator usersIterator() {
    ArrayList users = new ArrayList();
    for (Object o : getSortedList()) {
      BasicUser user = (BasicUser) o;
      if (user.getDBstate() != 4 && (user.getPerson() == null || !user.getPerson().isEnabled()))
        users.add(user);
    }
    return new CollectionExtIterator(users);
  }

  public ExtIterator getIterator() { return iterator(); }
  public ExtIterator getUsers() { return iterator(); }

  /** @return the user of the given internal id, loaded when not cached (see {@link #loadUserById(long)}). */
  public BasicUser findByInternalId(long id) { return loadUserById(id); }

  /** @return the user whose display name is the given one, or null. */
  public BasicUser getUserByDisplayName(String displayName) {
    ExtIterator it = iterator();
    while (it.hasNext()) {
      BasicUser user = (BasicUser) it.next();
      if (user.getDisplayName2() != null && user.getDisplayName2().equals(displayName)) {
        return user;
      }
    }
    return null;
  }

  public BasicUser findByDisplayName(String displayName) { return getUserByDisplayName(displayName); }

  /** @return the users of the list, sorted (see {@link #getSortedList()}). */
  public Collection getAll() { return getSortedList(); }
  public Collection allItems() { return getSortedList(); }
  public Collection getItems() { return getSortedList(); }
  public Collection values() { return getSortedList(); }

  /** @return the user of the given internal id, loaded when not cached (see {@link #loadUserById(long)}). */
  public BasicUser loadUser(long id) { return loadUserById(id); }
  public BasicUser getBasicUser(long id) { return loadUserById(id); }
  public BasicUser findUserById(long id) { return loadUserById(id); }

  /** @return the user of the given login name (see {@link #getUserByName(String)}). */
  public BasicUser findUserByName(String userName) { return getUserByName(userName); }

  /** @return the user of the given exposed user id (see {@link #getUserByExposedId(String)}). */
  public BasicUser findByExternalId(String userId) { return getUserByExposedId(userId); }

  /** @return the user a user field's value names (see {@link #getUserByFieldData}). */
  public BasicUser resolveUser(FieldStringData uid) { return getUserByFieldData(uid); }

  /** @return the user of the given person id, or null. */
  public BasicUser findByPersonId(long personId) {
    ExtIterator it = iterator();
    while (it.hasNext()) {
      BasicUser user = (BasicUser) it.next();
      if (user.getPersonID() == personId) {
        return user;
      }
    }
    return null;
  }

  /** @return the user linked to the given labor resource id, or null. */
  public BasicUser getByResourceId(long resourceId) {
    ExtIterator it = iterator();
    while (it.hasNext()) {
      BasicUser user = (BasicUser) it.next();
      if (user.getResourceId() == resourceId) {
        return user;
      }
    }
    return null;
  }

  public void removeUser(User user) { remove5((OrganizedPO) user); }

  /** Puts the user in the place of the user with the old id. */
  public void replaceId(long oldId, User user) { replaceById(oldId, (OrganizedPO) user); }

  // ----- the users as a named item collection (the configuration export and import list them)

  public ExtIterator extendedIterator() { return iterator(); }

  /** Adds the user; answers its place in the sorted list. */
  public int insertSorted(NamedItem newItem) {
    addUser((BasicUser) newItem);
    return new ArrayList(getSortedList()).indexOf(newItem);
  }

  public boolean removeItem(NamedItem item) {
    if (!(item instanceof OrganizedPO) || getById(((OrganizedPO) item).getInternalID()) == null)
      return false;
    remove5((OrganizedPO) item);
    return true;
  }

  public int addItem(NamedItem newItem, Boolean overwrite, CFGLoadInfo loadInfo) {
    return Utilities.addItemResolvingConflicts(this, newItem, overwrite, loadInfo);
  }

  public NamedItem findByName(String name, NamedItem exclude) {
    return Utilities.findOtherByName(this, name, exclude);
  }

  public NamedItem getByName(String name) {
    return getUserByName(name);
  }

  public String makeUniqueName(String name) {
    return Utilities.makeUniqueName(this, name);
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

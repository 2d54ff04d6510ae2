/*
 * Keeps, for one tab, the state of each view keyed by an integer view id: a current object plus a
 * collection of objects, a list of filter fields, and the chosen preference item. setObject keeps
 * the project, task and assignment views (1, 2, 5 and 12) consistent by cascading each change to
 * the related views. When another sandbox is attached, attachSandbox and resolveReferences look
 * the stored objects, filters and preferences up again in it, dropping what is gone and, for some
 * views, falling back to a default object. PreferenceManager and FilterManager are per-view
 * handles that read and write the same maps, so any number of them can be created and they all see
 * one shared state.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.costmgr.CostList;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectList;
import com.selsaza.psnext.projectplanner.ResourceRequest;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResourceList;
import com.selsaza.psnext.resourcemgr.ResourceRequestList;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.sysadmin.UserList;
import com.selsaza.psnext.util.ActiveFilterManager;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.ActivePreferenceManager;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * The InstanceState holds the active objects, filters and preferences of each view of a tab.
 * 
 */
public class InstanceState {
    
  /**
   * Tab this state belongs to; it is passed to every preference list lookup and selects the
   * special first-project fallback for tab 4 in resolveObject.
   */
  private long tabId;

  /**
   * View id to that view's filter list; the lists are handed out live by getFilters, and after
   * resolveReferences they hold only FilterField elements.
   */
  private HashMap<Integer, ArrayList> filterLists;
  
  /**
   * View id to the preference item chosen for that view, filled lazily by getPreference from the
   * list's active item.
   */
  private HashMap<Integer, PreferenceItem> preferences;

  /**
   * View id to the objects held for that view; created on demand by getActiveObjects and marked
   * transient, so Java serialization leaves it out.
   */
  private transient HashMap<Integer, ActiveObjects> activeObjects;

  /**
   * Fixed serialization id for the serializable fields above.
   */
  public static final long serialVersionUID = -1L;
  
  /**
   * Requires a sandbox whose project list can supply a default project for the tab, since the
   * constructor asks for one at once.
   */
  public InstanceState(Sandbox sandbox, long tabId) {
    this.sandbox = sandbox;
    this.tabId = tabId;
    activeObjects = new HashMap<>(4);
    filterLists = new HashMap<>(3);
    preferences = new HashMap<>(10);
    // The task is cleared first so that the following project assignment finds no task and
    // cascades a clear into assignment views 5 and 12 as well.
    setObject(2, (FieldDataProvider)null);
    // Setting a non-null project finds the task view empty, which again clears the task and with
    // it both assignment views, leaving a consistent start.
    setObject(1, sandbox.getProjectList().getDefaultProject(tabId));
  }  

  /**
   * Attach a new sandbox.
   */
  public void attachSandbox(Sandbox sandbox) {
    this.sandbox = sandbox;

    // The entries are copied into an array before the loop because refresh can call setObject,
    // which may add new views to activeObjects; iterating the live entry set while it grows would
    // throw ConcurrentModificationException.
    @SuppressWarnings("unchecked")
    Map.Entry [] entries = new Map.Entry[activeObjects.entrySet().size()];

    @SuppressWarnings("unchecked")
    Map.Entry [] entriesArray = activeObjects.entrySet().toArray(entries);
    for (int i = 0; i < entriesArray.length; i++) {
      Map.Entry thisEntry = entriesArray[i];
      int itemFieldId = (Integer)thisEntry.getKey();
      // Each view id is mapped to two message ids: one sent when the current object changes, one
      // when the collection changes.
      int refreshEvent = Messages.Utilities.messageForCategory(itemFieldId);
      int syncEvent = Messages.Utilities.selectionMessageForCategory(itemFieldId);
      ActiveObjects objects = (ActiveObjects)thisEntry.getValue();
      // Order follows the map's iteration order, so a view may be refreshed before or after the
      // views it reads (for example the task view reads the project view).
      objects.refresh(sandbox, itemFieldId, refreshEvent, syncEvent);
    }
  }
  
  /**
   * Resolves with a fresh, empty set of resolved slots.
   */
  public boolean resolve(Sandbox sandbox) {
    HashSet resolvedSlots = new HashSet();

    return resolveReferences(sandbox, resolvedSlots);
  }
  
  /**
   * Rebinds this state to the given sandbox and replaces each filter and preference by its
   * counterpart there; the method returns true in every case.
   */
  public boolean resolveReferences(Sandbox sandbox, HashSet resolvedSlots) {
    this.sandbox = sandbox;
    
    for (Map.Entry<Integer, ArrayList> entry : filterLists.entrySet()) {
      ArrayList filters = entry.getValue();

      // Walking backwards keeps removals from shifting unvisited entries: with three filters,
      // removing index 2 then index 1 leaves index 0 where it was.
      for (int i = filters.size() - 1; i >= 0; i--) {
        Field field = (Field)filters.get(i);
        Field result = FieldSandboxUtilities.resolveMatchingField(sandbox, field);

        // A match that is not a FilterField, or no match at all, drops the filter, so accepts can
        // cast every element safely afterwards.
        if (result instanceof FilterField) {
          filters.set(i, result);
        } else {
          filters.remove(i);
        }
      }
    }

    // An explicit iterator is used so a preference that no longer exists can be removed with
    // it.remove while the map is being walked.
    for (Iterator<Map.Entry<Integer, PreferenceItem>> it = preferences.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry<Integer, PreferenceItem> entry = it.next();
      int viewId = entry.getKey();
      PreferenceList list = sandbox.getViewPreferences().getPreferenceList(viewId, tabId);
      PreferenceItem result = null;

      // The sandbox decides whether items are matched by internal id or by name; any other mode
      // fails the check and leaves result null, which removes the entry.
      if (sandbox.getResolveMode() == ResolveMode.BY_ID) {
        result = list.findByInternalId(entry.getValue().getInternalId());
      } else if (sandbox.getResolveMode() == ResolveMode.BY_NAME) {
        result = list.getByName(entry.getValue().getName());
      } else {
        Verify.check(false);
      }

      if (result != null) {
        entry.setValue(result);
      } else {
        it.remove();
      }
    }
    
    return true;
  }
  
  public long getTabId() { return tabId; }
  
  public void setPreference(int viewId, PreferenceItem preference) {
    preferences.put(viewId, preference);
  }

  /**
   * Returns the cached item for the view, or on first use the active item of the view's preference
   * list, which is then cached for later calls.
   */
  public PreferenceItem getPreference(int viewId) {
    Integer viewIdInt = viewId;
    PreferenceItem preference = preferences.get(viewIdInt);

    if (preference == null) {
      PreferenceList list = sandbox.getViewPreferences().getPreferenceList(viewId, tabId);

      // Only lists that track an active item can supply a default; for any other list the check
      // fails with the view and tab ids and preference stays null.
      if (list instanceof ActiveItemPreferenceList) {
        preference = ((ActiveItemPreferenceList)list).getActiveItem();

        if (preference != null) {
          preferences.put(viewIdInt, preference);
        } else {
          Verify.check(false);
        }
      } else {
        Verify.check(false, "View Id:" + viewId + " Tab Id:" + tabId);
      }
    }

    return preference;
  }
  
  /**
   * Returns the live list, creating and storing an empty one on first use, so changes callers make
   * to it are the view's filters.
   */
  public ArrayList getFilters(int viewId) {
    Integer viewIdInt = viewId;
    ArrayList filters = filterLists.get(viewIdInt);
    if (filters == null) {
      filters = new ArrayList();
      filterLists.put(viewIdInt, filters);
    }
    return filters;
  }

  /**
   * Copies the given filters into the existing list instead of storing the argument, so lists
   * handed out earlier by getFilters see the new content; a null argument just empties it.
   */
  public void setFilters(int viewId, ArrayList filters) {
    if (filterLists.get(viewId) == null) {
      filterLists.put(viewId, new ArrayList());
    }
    filterLists.get(viewId).clear();

    if (filters != null) {
      filterLists.get(viewId).addAll(filters);
    }
  }

  /**
   * Returns null for a view that has no object yet, since getActiveObjects creates an empty holder
   * on demand.
   */
  public Object getObject(int viewId) {
    return getActiveObjects(viewId).object;
  }

  /**
   * Stores the object before cascading, so the recursive calls below see the new value and stop.
   * Example: setting an assignment on view 5 sets its task on view 2, which sets the task's
   * project on view 1; that project's check finds the task already in view 2 and stops, and view 2
   * keeps the assignment because its task matches.
   */
  public void setObject(int viewId, FieldDataProvider fieldDataProvider) {
    ActiveObjects activeObjects = getActiveObjects(viewId);
    
    activeObjects.object = fieldDataProvider;
    
    switch (viewId) {
    case 1: // project
      // Clearing the project clears the task, which in turn clears both assignment views.
      if (fieldDataProvider == null) {
        // If we set the project to null, clear the task as well
        setObject(2, (FieldDataProvider)null);
      } else {
        // If we are setting the project to a specific value, also determine whether
        // the current Task is in the project, if it isn't, clear the task.
        Task task = (Task)getObject(2);

        // The task is compared with the project by identity, not by equality.
        if ((task == null) || (task.getProject() != fieldDataProvider)) {
          setObject(2, (FieldDataProvider)null);
        }
      }
      break;
    case 2: // task
      Task task = (Task)fieldDataProvider;

      if (task == null) {
        // Without a task no assignment can stay, so both assignment views are cleared.
        setObject(5, (FieldDataProvider)null);
        setObject(12, (FieldDataProvider)null);
      } else {
        // If we are setting the Task to a specific value, make the task's project the
        // current project and clear any current assignment of another task.
        setObject(1, task.getProject());
        Assignment assignment1 = (Assignment)getObject(5);
        if ((assignment1 != null) && assignment1.getTask() != task) {
          setObject(5, (FieldDataProvider)null);
        }
        Assignment assignment2 = (Assignment)getObject(12);
        if ((assignment2 != null) && assignment2.getTask() != task) {
          setObject(12, (FieldDataProvider)null);
        }
      }
      break;
    case 5: // assignments
    case 12:
      // If we are setting an assignment, set the task based on the assignment's task
      Assignment assignment = (Assignment)fieldDataProvider;

      // Setting a null assignment leaves the task untouched.
      if (assignment != null) {
        setObject(2, assignment.getTask());
      }
      break;
    }
  }

  /**
   * Iterates the view's collection, which is an empty ArrayList until setCollection replaces it.
   */
  public ExtIterator getObjectIterator(int viewId) {
    ActiveObjects activeObjects = getActiveObjects(viewId);

    return new CollectionExtIterator(activeObjects.collection);
  }
  
  /**
   * Stores the given collection itself; null is ignored, so the previous collection stays.
   */
  public void setCollection(int viewId, Collection collection) {
    if (collection != null) {
      ActiveObjects activeObjects = getActiveObjects(viewId);
    
      activeObjects.collection = collection;
    }
  }

  /**
   * Builds a new manager on every call; all managers work through this object's preferences map,
   * so they share the chosen item of a view.
   */
  public PreferenceManager createPreferenceManager(int viewId, long tabId) {
    return new PreferenceManager(viewId, tabId);
  }

  /**
   * Builds a new manager on every call; it holds only a view id and reads the same filter lists as
   * this object.
   */
  public FilterManager createFilterManager(int viewId) {
    return new FilterManager(viewId);
  }

  /**
   * Creates and stores an empty holder for a view the first time it is asked for, so callers never
   * receive null.
   */
  private ActiveObjects getActiveObjects(int viewId) {
    Integer viewIdInt = viewId;
    ActiveObjects activeObjects = (ActiveObjects)this.activeObjects.get(viewIdInt);

    if (activeObjects == null) {
      activeObjects = new ActiveObjects();
      this.activeObjects.put(viewIdInt, activeObjects);
    }

    return activeObjects;
  }
  
  // The Sandbox must be set appropriately when we (re)construct
  public Sandbox sandbox;
  
  /**
   * Bundle supplying the MultiFilter title that FilterManager shows when several filters are
   * active.
   */
  public static ResourceBundle resources = ExtResourceBundle.load("framework.InstanceState");

  // Class implementing the ActivePreferenceManager
  
  public class PreferenceManager implements ActivePreferenceManager {
    /**
     * The tabId parameter is the one used to fetch the list; getActiveItem still looks preferences
     * up under the outer tab id. The cast throws ClassCastException if the view's list does not
     * track an active item.
     */
    public PreferenceManager(int viewId, long tabId) {
      this.viewId = viewId;
      this.list = (ActiveItemPreferenceList)sandbox.getViewPreferences().getPreferenceList(viewId, tabId);
    }
    
    /**
     * Delegates to getPreference, so the first call also caches the list's active item.
     */
    @Override
    public PreferenceItem getActiveItem() {
      return getPreference(viewId);
    }

    /**
     * Writes straight into the shared preferences map under the current viewId.
     */
    @Override
    public void setActiveItem(PreferenceItem set) {
      setPreference(viewId, set);
    }

    public ActiveItemPreferenceList getList() {
      return list;
    }

    /**
     * Sets the index the view's active preference item is kept under (see getActiveItem). The index
     * names no settings list: the item kept there is this manager's list's active item.
     */
    public void setPreferenceIndex(int index) {
      // An item already stored under the new index is kept; only an empty index is filled from the
      // list.
      this.viewId = index;
      if (preferences.get(index) == null && list.getActiveItem() != null)
        setPreference(index, list.getActiveItem());
    }

    /**
     * Starts an edit of the item: until endEdit it reports isEditing(). With markChanged the item is
     * marked changed at once, so the edit is stored when it ends.
     */
    public void beginEdit(PreferenceItem item, boolean markChanged) {
      // Only one edited item is remembered; endEdit resets the flag of the latest one.
      editItem = item;
      item.setEditing(true);
      if (markChanged) {
        item.markChanged();
      }
    }

    /** Ends the edit begun by beginEdit and stores the view's preference list. */
    public void endEdit() {
      // save runs even when no edit was begun.
      if (editItem != null) {
        editItem.setEditing(false);
        editItem = null;
      }
      save();
    }

    /** Marks the item changed (or unchanged). */
    public void setModified(PreferenceItem item, boolean modified) {
      if (modified) {
        item.markChanged();
      } else {
        item.markUnchanged();
      }
    }

    /**
     * The item returned by the list may differ from the one passed in, and it is the returned item
     * that is recorded as this view's active item.
     */
    @Override
    public PreferenceItem addItem(PreferenceItem newItem, boolean makeCurrent) {
      PreferenceItem result = list.addItem(newItem, makeCurrent);
      
      if (makeCurrent) {
        setActiveItem(result);
      }
      
      return result;
    }

    /**
     * Saves the whole preference list of the view, not just one item.
     */
    @Override
    public void save() {
      list.save();
    }

    /**
     * Reloads the list only; the item cached in preferences for this view is kept as it is.
     */
    @Override
    public void reload() {
      list.reload();
    }
    
    /**
     * Key into preferences; setPreferenceIndex changes it after construction.
     */
    public int viewId;
    /**
     * Preference list fetched once in the constructor.
     */
    public ActiveItemPreferenceList list;
    /**
     * Item of the edit in progress, or null outside beginEdit/endEdit.
     */
    private PreferenceItem editItem;
  }

  // Filter manager working on the filter list of one view.
  
  public class FilterManager implements ActiveFilterManager {
    /**
     * Holds only the view id; every method reads the view's filters afresh, so changes made
     * through setFilters are seen at once.
     */
    public FilterManager(int viewId) {
      this.viewId = viewId;
    }

    /**
     * The tab id is not used; the view's filter list is created on demand, so the test reduces to
     * whether it has any element.
     */
    @Override
    public boolean hasFilters(long tabId) {
      ArrayList filters = getFilterList(viewId);

      return (filters != null) && !filters.isEmpty();
    }

    /**
     * One filter shows its own text, several show the MultiFilter resource string, none gives an
     * empty string.
     */
    @Override
    public String getTitle(long tabId) {
      if (hasFilters(tabId)) {
        if (getFilterList(viewId).size() == 1) {
          return ((FilterField)getFilterList(viewId).get(0)).toString();
        }

        return resources.getString("MultiFilter");
      }

      return "";
    }

    /**
     * All filters must pass; evaluation stops at the first one that fails, and an empty filter
     * list accepts every object.
     */
    @Override
    public boolean accepts(long tabId, FieldSandbox fieldSandbox, FieldDataProvider fieldDataProvider, Slot slot) {
      ArrayList filters = getFilterList(viewId);

      for (Iterator it = filters.iterator(); it.hasNext(); ) {
        FilterField field = (FilterField)it.next();
        if (!field.evaluate(fieldSandbox, fieldDataProvider, slot, null)) {
          return false;
        }
      }

      return true;
    }

    /**
     * Same rule as accepts, but each filter gets the iterator in place of a slot.
     */
    @Override
    public boolean acceptsInIteration(FieldSandbox fieldSandbox, FieldDataProvider fieldDataProvider, ExtIterator it, long tabId) {
      ArrayList filters = getFilterList(viewId);

      // Check all the filters in the filter box - if one returns false the object should be filtered
      for (Iterator filterIt = filters.iterator(); filterIt.hasNext(); ) {
        FilterField field = (FilterField)filterIt.next();
        if (!field.evaluate(fieldSandbox, fieldDataProvider, null, it)) {
          return false;
        }
      }

      return true;
    }

    /**
     * True as soon as any filter depends on the field; false for an empty list.
     */
    @Override
    public boolean usesField(Field field, long tabId) {
      ArrayList filters = getFilterList(viewId);

      for (Iterator it = filters.iterator(); it.hasNext(); ) {
        FilterField filterField = (FilterField)it.next();

        if (filterField.dependsOn(field)) {
          return true;
        }
      }

      return false;
    }

    /**
     * Returns the live list, so clearing or adding to it changes the view's filters.
     */
    @Override
    public ArrayList getFilterList(long tabId) {
      return getFilters(viewId);
    }

    /** The live filter list of this manager's view (callers clear and add to it). */
    public ArrayList getFilters(long tabId) {
      return InstanceState.this.getFilters(viewId);
    }

    public int viewId;
  }

  // Class implementing actual object storage
  
  class ActiveObjects {
    /**
     * Starts with an empty collection and a null object.
     */
    public ActiveObjects() {
      collection = new ArrayList();
    }
    
    /**
     * Brings the view's objects up to date for a new sandbox: the current object may fall back to
     * a default, collection members are only kept, replaced or dropped. Each message is sent at
     * most once per call.
     */
    public void refresh(Sandbox sandbox, int itemFieldId, int refreshEvent, int syncEvent) {
      Object newObject = resolveObject(sandbox, itemFieldId, object, true);
      
      // Identity comparison: a lookup returning the same instance sends no refresh message.
      if (newObject != object) {
        object = newObject;
        sandbox.getMessageDispatcher().send(null, refreshEvent);
      }
      
      boolean fireSync = false;
      Collection newObjects = new ArrayList();
      
      // Replacements are collected apart and added after the loop, since adding while iterating
      // would break the iterator; replaced members therefore move to the end, so [a, b, c] with b
      // resolved to b2 becomes [a, c, b2].
      for (Iterator it = collection.iterator(); it.hasNext(); ) {
        Object thisCollectionObject = it.next();
        
        Object resolvedObject = resolveObject(sandbox, itemFieldId, thisCollectionObject, false);
          
        if (resolvedObject == null) {
          it.remove();
          fireSync = true;
        } else if (resolvedObject != thisCollectionObject) {
          it.remove();
          newObjects.add(resolvedObject);
          fireSync = true;
        }
      }
      
      collection.addAll(newObjects);
      
      if (fireSync) {
        sandbox.getMessageDispatcher().send(null, syncEvent);
      }
    }
    
    /**
     * Returns the object's counterpart in the sandbox, null when it is gone, or the object
     * unchanged for views that are not checked; with createSentinel a missing object is replaced
     * by a default where the view has one.
     */
    private Object resolveObject(Sandbox sandbox, int itemFieldId, Object object, boolean createSentinel) {
      Object newObject = object;

      // Look the stored object up again in the given sandbox; with createSentinel set,
      // fall back to a default object when it is gone.
      switch (itemFieldId) {
      case 1: // projects
        {
          ProjectList projectList = sandbox.getProjectList();
          if (object != null) {
            Project proxy = (Project)object;
            
            // A project that is not persistent is kept as it is; a persistent one is looked up in
            // the cache by internal id and version.
            if (proxy.isPersistent()) {
              newObject = projectList.getFromCache(proxy.getInternalId(), proxy.getVersion());
              
              if (createSentinel && (newObject == null)) {
                // The fallback takes the first project of the sandbox's active tab and clears the
                // task, which also clears both assignment views.
                Iterator it = projectList.getProjectIterator(sandbox.activeTabId);
                
                if (it.hasNext()) {
                  newObject = it.next();
                  setObject(2, (FieldDataProvider)null);
                }
              }
            }
          } else {
            // If the object is null on tab 4, assume we want the first project.
            if (createSentinel && (getTabId() == 4L)) {
              ExtIterator it = projectList.getProjectIterator(getTabId());
              
              it.reset();
              if (it.hasNext()) {
                newObject = it.next();
                setObject(2, ((Project)newObject).getFirstTask());
              }
            }

          }
        }  
        break;
      case 2: // tasks
        if (object != null) {
          Task task = (Task)object;
          Project project = task.getProject();        
          
          // A task whose project is gone is dropped; one whose persistent project no longer
          // resolves to the same cached instance is dropped too, while a task of a non-persistent
          // project is kept.
          if (project == null) {
            newObject = null;
          } else if (project.isPersistent()) {
            Project projectInTransaction = sandbox.getProjectList().getFromCache(project.getInternalId(), project.getVersion());
            
            if (projectInTransaction != task.getProject()) {
              newObject = null;
            }            
          }
          
          if (createSentinel && (newObject == null)) {
            // The fallback task is the first task of whatever project view 1 holds at this moment.
            Project currentProject = (Project)getObject(1);
            
            if (currentProject != null) {
              newObject = currentProject.getFirstTask();
            }
          }
        }
        break;
      case 5: // assignments
      case 12:
        if (object != null) {
          Assignment assignment = (Assignment)object;
          Project project = assignment.getProject();
          
          if (project == null) {
            newObject = null;
          } else if (project.isPersistent()) {
            Task task = assignment.getTask();
            
            if ((task == null) || (task != getObject(2))) {
              // assignments cannot stick around outside of their task
              newObject = null;
            } else if (!task.hasAssignment(assignment)) {
              // assignments cannot stick around outside of their task
              newObject = null;
            }
          }
        }        
        break;
      case 6: // resources
        {
          LaborResourceList resourceList = sandbox.getLaborResourceList();
          if (object != null) {
            // Resources, users, costs and resource requests are matched by internal id and fall
            // back to the first element of their list when the list is not empty.
            newObject = resourceList.getByInternalId(((Resource)object).getInternalId());
            
            if (createSentinel && (newObject == null)) {
              Iterator it = resourceList.getIterator();
              
              if (it.hasNext()) {
                newObject = it.next();
              }
            }
          }
        }
        break;
      case 7: // organizations
        if (object != null) {
          // Organizations, job classifications, skills, reorganizations and portfolio folders are
          // matched by internal id and fall back to the sandbox's own current object of that kind.
          newObject = sandbox.findOrganization(((Organization)object).getInternalId(), false);
          
          if (createSentinel && (newObject == null)) {
            newObject = sandbox.getOrganization();
          }
        }
        break;
      case 8: // job classifications
        if (object != null) {
          newObject = sandbox.findJobClassification(((JobClassification)object).getInternalId());

          if (createSentinel && (newObject == null)) {
            newObject = sandbox.getJobClassification();
          }
        }
        break;
      case 9: // skills
        if (object != null) {
          newObject = sandbox.findSkill(((Skill)object).getInternalId());

          if (createSentinel && (newObject == null)) {
            newObject = sandbox.getSkill();
          }
        }
        break;
      case 10: // users
        {
          UserList userList = sandbox.getUserList();
          if (object != null) {
            newObject = userList.findByInternalId(((User)object).getInternalId());
            
            if (createSentinel && (newObject == null)) {
              Iterator it = userList.getIterator();
              
              if (it.hasNext()) {
                newObject = it.next();
              }
            }
          }
        }
        break;
      case 11: // costs
        {
          CostList costList = sandbox.getCostList();
          if (object != null) {
            newObject = costList.getByInternalId(((Cost)object).getInternalId());
            
            if (createSentinel && (newObject == null)) {
              Iterator it = costList.getIterator();
              
              if (it.hasNext()) {
                newObject = it.next();
              }
            }
          }
        }
        break;
      case 13: // reorganizations
        if (object != null) {
          // The lookup searches the children of the sandbox's reorganization, and that
          // reorganization itself is the fallback.
          newObject = sandbox.getReOrganization().getChildById(((ReOrganization)object).getInternalId(), false);
          
          if (createSentinel && (newObject == null)) {
            newObject = sandbox.getReOrganization();
          }
        }
        break;
      case 19: // portfolio folders
        if (object != null) {
          newObject = sandbox.findPortfolioFolder(((PortfolioFolder)object).getInternalId());
          
          if (createSentinel && (newObject == null)) {
            newObject = sandbox.getPortfolioFolder();
          }
        }
        break;
      case 20: // resource requests
        {
          ResourceRequestList requestList = sandbox.getResourceRequestList();
          if (object != null) {
            newObject = requestList.getById(((ResourceRequest)object).getInternalId());
            
            if (createSentinel && (newObject == null)) {
              Iterator it = requestList.iterator();
              
              if (it.hasNext()) {
                newObject = it.next();
              }
            }
          }
        }
        break;
      // These views keep their objects unchanged.
      case 14:
      case 17:
      case 22:
        // nothing to check
        break;
      default:
        // An object of a view not listed fails the check with its class name and is returned
        // unchanged; a null object passes silently.
        if (object != null) {
          Verify.check(false, "Not handling " + object.getClass().getName());
        }
        break;
      }
      
      return newObject;
    }
    
    /**
     * Current object of the view, or null.
     */
    public Object object;
    /**
     * Further objects of the view; refresh edits it in place, so it must be modifiable.
     */
    public Collection collection;
  }


  // The forms other classes use for the methods above.

  public FilterManager getFilterManager(int viewId) {
    // Each of these forms returns a new manager or the same shared data through the methods above.
    return createFilterManager(viewId);
  }

  public FilterManager getActiveFilterManager(int viewId) {
    return createFilterManager(viewId);
  }

  public PreferenceManager getPreferenceManager(int viewId, long tabId) {
    return createPreferenceManager(viewId, tabId);
  }

  public ActiveItemPreferenceList getPreferenceList(int viewId, long tabId) {
    // A manager is built only to fetch the view's list, so the cast in its constructor applies
    // here as well.
    return createPreferenceManager(viewId, tabId).getList();
  }

  /**
   * Each of these returns the live filter list of the view.
   */
  public ArrayList getActiveFilters(int viewId) {
    return getFilters(viewId);
  }

  public ArrayList getFilterList(int viewId) {
    return getFilters(viewId);
  }

  public ArrayList getActiveFilter(int viewId) {
    return getFilters(viewId);
  }

  /**
   * Each of these returns the view's preference item, caching the list's active item on first use.
   */
  public PreferenceItem getPreferenceItem(int viewId) {
    return getPreference(viewId);
  }

  public PreferenceItem getItem(int viewId) {
    return getPreference(viewId);
  }

  public PreferenceItem getItemAt(int viewId) {
    return getPreference(viewId);
  }

  public PreferenceItem getView(int viewId) {
    return getPreference(viewId);
  }

  public PreferenceItem getEntry(int viewId) {
    return getPreference(viewId);
  }

  /**
   * Same as attachSandbox.
   */
  public void update(Sandbox sandbox) {
    attachSandbox(sandbox);
  }
}

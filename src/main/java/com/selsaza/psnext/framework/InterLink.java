/*
 * Describes and applies a link that copies field values from a source project or task into a
 * target project or task. An InterLink finds its source by an internal id, or by a source id when
 * the internal id is negative, plus a version. It holds two Maps of FieldMap source/target field
 * pairs: a shared named mapping, serialized only by id, and its own fieldMappings. findSource
 * looks for the source among loaded objects before opening it, and applyToProvider builds an
 * InterLinkContext and runs both Maps through FieldUpdater, while applyToAll groups targets that
 * share a source and UndoInterLinkEdit snapshots and swaps the link's fields for undo and redo.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskIterator;
import com.selsaza.psnext.projectplanner.WorkPackage;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ApiRuntimeException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.SerialIterator;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SolutionItem;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

/**
 * Link from a project or task to a source project or task whose field values
 * are copied through field mappings.
 */
public class InterLink implements Externalizable {
  /**
   * Message texts for failure reports, looked up by keys such as SrcProjNotFound and formatted
   * with MessageFormat.
   */
  public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.InterLink");

  /**
   * One source-to-target field pair. Copies and clones get a new pair holder but share the same
   * Field objects.
   */
  public static class FieldMap implements Externalizable, ItemReferencer {
    public static final long serialVersionUID = -3583569582974360800L;

    // ------------------- Fields ----------------------

    private Field sourceField;
    private Field targetField;

    // ------------------ Constructors -------------------------------

    public FieldMap() {
      // Both fields start null; matchesFieldTypes rejects such a pair until both are set.
      this(null, null);
    }

    public FieldMap(Field source, Field target) {
      setSourceField(source);
      setTargetField(target);
    }

    public FieldMap(FieldMap toCopy) {
      setSourceField(FieldMap.sourceFieldOf(toCopy));
      setTargetField(FieldMap.targetFieldOf(toCopy));
    }

    // ---------------- Methods --------------------

    public Object clone() {
      return new FieldMap(this);
    }

    static final int EXTERNAL_VERSION = 0;

    // implement Externalizable
    public void writeExternal(ObjectOutput out) throws IOException {
      // Stream layout is the format number, then the source, then the target; readExternal reads
      // them in this same order.
      out.writeInt(EXTERNAL_VERSION);
      out.writeObject(FieldMap.sourceFieldOf(this));
      out.writeObject(FieldMap.targetFieldOf(this));
    }

    // implement Externalizable
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      // The format number is read to consume it from the stream; with only format 0 there is
      // nothing for it to select.
      int version = input.readInt();
      setSourceField((Field) input.readObject());
      setTargetField((Field) input.readObject());
    }

    // implement ItemReferencer
    public boolean referencesItem(Object item) {
      // True when either the source or the target field refers to the item.
      if (Field.refersTo(sourceFieldOf(this), item)) {
        return true;
      }
      if (Field.refersTo(targetFieldOf(this), item)) {
        return true;
      }
      return false;
    }

    public Field getSourceField() {
      return this.sourceField;
    }

    public Field getTargetField() {
      return this.targetField;
    }

    public void setSourceField(Field s) {
      this.sourceField = s;
    }

    public void setTargetField(Field t) {
      this.targetField = t;
    }

    /**
     * Static accessors read and write the fields directly; the setters return the value just
     * assigned.
     */
    public static Field sourceFieldOf(FieldMap ivObject) {
      return ivObject.sourceField;
    }

    public static Field setSourceFieldOf(FieldMap ivObject, Field ivValue) {
      return ivObject.sourceField = ivValue;
    }

    public static Field targetFieldOf(FieldMap ivObject) {
      return ivObject.targetField;
    }

    public static Field setTargetFieldOf(FieldMap ivObject, Field ivValue) {
      return ivObject.targetField = ivValue;
    }

  }

  /**
   * Ordered list of FieldMaps with an internal id and a localizable name. An InterLink either owns
   * one as its fieldMappings or refers to a shared one as its mapping, which is written by id and
   * later resolved through the sandbox.
   */
  public static class Map extends LinkedNodeList implements Externalizable, SolutionItem {
    public static final long serialVersionUID = 1L;
    private long internalId;
    private LocalizableString nameText;

    public Map() {
      // -1 marks a Map without an assigned id.
      this(-1);
    }

    public Map(long id) {
      this.internalId = id;
      nameText = new LocalizableString();
    }

    public Map(Map toCopy) {
      this.internalId = toCopy.internalId;
      this.nameText = new LocalizableString(toCopy.nameText);
      // Each FieldMap is cloned, so editing the copy's list leaves the original list untouched,
      // though the Field objects are shared.
      ExtIterator it = toCopy.extIterator();
      for (it.reset(); it.hasNext();) {
        FieldMap item = (FieldMap) it.next();
        add(item.clone());
      }
    }

    /**
     * Builds an unnamed Map with id -1 from a bare list of FieldMaps; readExternal uses it to
     * convert field mappings stored in formats before 3. A call whose argument has static type Map
     * binds to Map(Map) instead, which keeps the id and name.
     */
    public Map(LinkedNodeList toCopy) {
      this();
      ExtIterator it = toCopy.extIterator();
      for (it.reset(); it.hasNext();) {
        add(((FieldMap) it.next()).clone());
      }
    }

    public Object clone() {
      return new Map(this);
    }

    static final int EXTERNAL_VERSION = 1;

    // implement Externalizable
    public void writeExternal(ObjectOutput out) throws IOException {
      // Order is format number, list contents, id, then name; readExternal reads in the same
      // order.
      out.writeInt(EXTERNAL_VERSION);
      super.writeExternal(out);
      out.writeLong(this.internalId);
      out.writeObject(this.nameText);
    }

    // implement Externalizable
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      int version = input.readInt();
      super.readExternal(input);
      this.internalId = input.readLong();
      // The name may arrive as a plain String or as a LocalizableString; a String goes through
      // setName so it is stored inside a LocalizableString.
      Object nameObj = input.readObject();
      if (nameObj instanceof String) {
        setName((String) nameObj);
      } else {
        this.nameText = (LocalizableString) nameObj;
      }
    }

    // Drops mappings whose source cannot be resolved in the sandbox; the target
    // is only re-resolved when the source was replaced.
    public boolean resolveFields(Sandbox sandbox) {
      // Removal goes through the iterator, so the walk continues at the next node. The result is
      // always true.
      ExtIterator it = this.extIterator();
      for (it.reset(); it.hasNext();) {
        FieldMap current = (FieldMap) it.next();
        Field source = FieldMap.sourceFieldOf(current);
        // resolveSelf may give back the same Field, a replacement, or null; only null drops the
        // pair.
        Field resolvedSource = source != null ? (Field) source.resolveSelf(sandbox) : null;
        if (resolvedSource == null) {
          it.remove();
          continue;
        }
        if (resolvedSource != source) {
          // replace the bad source
          FieldMap.setSourceFieldOf(current, resolvedSource);
          Field target = FieldMap.targetFieldOf(current);
          Field resolvedTarget = target != null ? (Field) target.resolveSelf(sandbox) : null;
          // Dropping here removes the whole pair even though its source was already replaced in
          // it.
          if (resolvedTarget == null) {
            it.remove();
            continue;
          }
          if (resolvedTarget != target) {
            // replace the bad target
            FieldMap.setTargetFieldOf(current, resolvedTarget);
          }
        }
      }
      return true;
    }

    // implement ItemReferencer
    public boolean referencesItem(Object item) {
      // Stops at the first FieldMap that refers to the item; an empty Map refers to nothing.
      ExtIterator it = this.extIterator();
      for (it.reset(); it.hasNext();) {
        FieldMap current = (FieldMap) it.next();
        if (current.referencesItem(item)) {
          return true;
        }
      }
      return false;
    }

    public void setInternalId(long id) {
      this.internalId = id;
    }

    public long getInternalId() {
      return this.internalId;
    }

    public String toString() {
      return getName();
    }

    /**
     * Localized text of the name; toString returns it, so the Map shows by name.
     */
    public String getName() {
      return this.nameText.getLocalized();
    }

    public void setName(String name) {
      // nameText is null only when readExternal read a null object for it.
      if (nameText == null) {
        nameText = new LocalizableString();
      }
      nameText.setValue(name);
    }

    /**
     * True only when every pair has both fields set and their provider ids equal the given ids; an
     * empty Map returns true. For example, pairs with provider ids (2,5) and (2,7) fail the
     * request (2,5) at the second pair.
     */
    public boolean matchesFieldTypes(int sourceTypeId, int targetTypeId) {
      ExtIterator it = extIterator();
      for (it.reset(); it.hasNext();) {
        FieldMap fieldMap = (FieldMap) it.next();
        if (FieldMap.sourceFieldOf(fieldMap) == null) {
          return false;
        }
        if (FieldMap.sourceFieldOf(fieldMap).getProviderId() != sourceTypeId) {
          return false;
        }
        if (FieldMap.targetFieldOf(fieldMap) == null) {
          return false;
        }
        if (FieldMap.targetFieldOf(fieldMap).getProviderId() != targetTypeId) {
          return false;
        }
      }
      return true;
    }

    /**
     * One FieldUpdater is reused, with its source and target reset for each pair. Every pair is
     * updated even after one succeeds; the result is true when at least one update returned true.
     */
    public boolean applyUpdates(FieldSandbox sandbox, FieldUpdater.Context context) {
      boolean ret = false;
      FieldUpdater updater = new FieldUpdater();
      ExtIterator it = extIterator();
      for (it.reset(); it.hasNext();) {
        FieldMap fieldMap = (FieldMap) it.next();
        updater.sourceField = fieldMap.getSourceField();
        updater.targetField = fieldMap.getTargetField();
        if (updater.update(sandbox, context, null)) {
          ret = true;
        }
      }
      return ret;
    }

    public LocalizableString getLocalizableString() {
      return nameText;
    }

    public void getLocalizableItems(Object owner, long ownerId, String loopupPrefix, List<LocalizableItem> list) {
      // Registers the name under the given prefix plus ".Name", so prefix Maps.3 gives the key
      // Maps.3.Name.
      list.add(new LocalizableItem(this, ownerId, loopupPrefix + ".Name", getLocalizableString()));
    }

    public SerializableReferenceProvider getSerializableReference() {
      return this;
    }

    public SerializableReferenceProvider resolve(Sandbox sandbox) {
      // Looks up the sandbox's Map with the same name or the same id, as the sandbox's resolve
      // mode says; any other mode leaves it unresolved. An unresolved Map gives null under DROP,
      // this object under KEEP, and null under any other unresolvable mode.
      ResolveMode mode = sandbox.getResolveMode();
      UnresolvableMode unresolvable = sandbox.getUnresolvableMode();
      Map resolved = null;
      if (mode == ResolveMode.BY_NAME) {
        resolved = sandbox.findMapByName(this.getName());
      }else if(mode == ResolveMode.BY_ID){
        resolved = sandbox.findMapById(this.internalId);
      }
      if (resolved == null) {
        if (unresolvable == UnresolvableMode.DROP) {
          return resolved;
        } else if (unresolvable == UnresolvableMode.KEEP) {
          return this;
        }
      }
      return resolved;
    }
  }

  public static final long serialVersionUID = -4251693297890771972L;
  /**
   * -1 when the source is identified by sourceId alone; matches and findSource use this id instead
   * whenever it is 0 or more.
   */
  private long internalId;
  /**
   * True when the source is a task, opened through its work package; false for a project source.
   */
  private boolean taskLink;
  private String projectName;
  /**
   * Version of the source; matches requires it to be equal, and findSource passes it when looking
   * up or opening the source.
   */
  private int version;
  /**
   * 0 or more when the link names a particular task inside the source project, found by this id;
   * sourceTaskId is the key used otherwise.
   */
  private long taskInternalId;
  private String taskName;

  /**
   * Shared named Map, held by reference and written to the stream as its id only; after reading,
   * it carries just that id until resolveInSandbox replaces it.
   */
  private Map mapping;
  /**
   * Mappings owned by this link; copyFrom and copyMapsFrom give the copy its own Map rather than
   * sharing this one.
   */
  private Map fieldMappings;
  private String sourceId;
  private String sourceTaskId;

  public InterLink() {
    // -1 ids and null names mean no source has been set; applyToProvider does nothing until
    // internalId or sourceId is set.
    this.internalId = -1;
    this.taskLink = false;
    this.projectName = null;
    this.version = -1;
    this.taskName = null;
    this.taskInternalId = -1;
    this.sourceId = null;
    this.sourceTaskId = null;
    this.mapping = null;
    this.fieldMappings = new Map();
  }

  public InterLink(InterLink toCopy) {
    // The copy runs between incrementGuard and decrementGuard calls on the undo manager, and the
    // new object's fields still hold defaults while copyFrom runs.
    ExtUndoManager.incrementGuard();
    copyFrom(toCopy);
    ExtUndoManager.decrementGuard();
  }

  public Object clone() {
    return new InterLink(this);
  }

  public String toString() {
    // A link to a task inside the source project shows the task name; any other link shows the
    // stored project name.
    if (getTaskInternalId() >= 0) {
      return taskName;
    } else {
      return projectName;
    }
  }

  // need to ignore change logging for this method
  private void copyFieldsFrom(InterLink toCopy) {
    // Copies every scalar field and shares the mapping reference; fieldMappings is left to the
    // callers, which each make their own copy.
    this.internalId = toCopy.internalId;
    this.taskLink = toCopy.taskLink;
    this.projectName = toCopy.projectName;
    this.version = toCopy.version;
    this.taskInternalId = toCopy.taskInternalId;
    this.taskName = toCopy.taskName;
    this.sourceId = toCopy.sourceId;
    this.sourceTaskId = toCopy.sourceTaskId;
    this.mapping = toCopy.mapping;
  }

  public void copyFrom(InterLink toCopy) {
    // The snapshot is taken before any field changes, so undo restores the previous values,
    // including the previous fieldMappings object that is then replaced by a clone.
    recordUndo();
    copyFieldsFrom(toCopy);
    this.fieldMappings = (Map) toCopy.fieldMappings.clone();
  }

  public void copyMapsFrom(InterLink toCopy) {
    // Same copy as copyFrom but without recording undo; the argument has static type Map, so
    // Map(Map) makes the copy and keeps its id and name.
    copyFieldsFrom(toCopy);
    this.fieldMappings = new Map(toCopy.fieldMappings);
  }

  private static final int EXTERNAL_VERSION = 3;

  // implement Externalizable
  public void writeExternal(ObjectOutput out) throws IOException {
    // Format 3 layout; readExternal also accepts older formats that lack the task-link flag
    // (before 1), the source ids (before 2), or the mapping id (before 3).
    out.writeInt(EXTERNAL_VERSION);
    out.writeLong(this.internalId);
    out.writeBoolean(this.taskLink);
    out.writeObject(this.projectName);
    out.writeInt(this.version);
    out.writeLong(this.taskInternalId);
    out.writeObject(this.taskName);
    // mapping is a Map reference. We will write its id and resolve when we can
    out.writeLong(this.mapping != null ? this.mapping.getInternalId() : -1);
    out.writeObject(this.fieldMappings);
    out.writeObject(this.sourceId);
    out.writeObject(this.sourceTaskId);
  }

  // implement Externalizable
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    // The local version is the stream format, while the field this.version is read from the stream
    // separately. Fields absent from older formats keep the values set by the no-arg constructor,
    // which is how deserialization creates the object.
    int version = input.readInt();
    this.internalId = input.readLong();
    if (version >= 1) {
      this.taskLink = input.readBoolean();
    }
    this.projectName = (String) input.readObject();
    this.version = input.readInt();
    this.taskInternalId = input.readLong();
    this.taskName = (String) input.readObject();
    if (version < 3) {
      // Before format 3 there was no shared mapping, and the field mappings were a bare list,
      // rebuilt as an unnamed Map with id -1.
      this.mapping = null;
      LinkedNodeList old = (LinkedNodeList) input.readObject();
      this.fieldMappings = new Map(old);
    } else {
      long mapId = input.readLong();
      // Only the id comes from the stream, so a Map carrying just that id is created;
      // resolveInSandbox later replaces it with the sandbox's Map of that id. -1 means no mapping.
      this.mapping = mapId >= 0 ? new Map(mapId) : null;
      this.fieldMappings = (Map) input.readObject();
    }
    if (version >= 2) {
      this.sourceId = (String) input.readObject();
      this.sourceTaskId = (String) input.readObject();
    }
  }

  public Map getMapping() {
    return mapping;
  }

  public void setMapping(Map mapping) {
    this.mapping = mapping;
  }

  public Map getFieldMappings() {
    return fieldMappings;
  }

  public FieldListProvider selectFieldProvider(Sandbox sandbox) {
    // Any sign of a task link (the flag, a task internal id, or a source task id) selects the view
    // field list provider; only plain project links use the regular one.
    if (taskLink || getTaskInternalId() >= 0 || getSourceTaskId() != null) {
      return sandbox.getViewFieldListProvider();
    }
    return sandbox.getFieldListProvider();
  }

  public boolean resolveInSandbox(Sandbox sandbox) {
    // The shared mapping is looked up by id and replaced even when it is not found, so a missing
    // id leaves mapping null. Field mappings are resolved in place, and the result is always true.
    if (this.mapping != null) {
      this.mapping = sandbox.findMapById(mapping.getInternalId());
    }
    this.fieldMappings.resolveFields(sandbox);
    return true;
  }

  public boolean matches(Object item) {
    // Project and Task need the matching link kind and an equal version. Then internal ids are
    // compared when internalId is 0 or more, else sourceId is compared with two nulls counting as
    // equal. A task must also be linkable. For example, a project link with internalId 42 and
    // version 3 matches a project of version 3 and internal id 42, whatever its id.
    if (item instanceof Project) {
      if (!this.taskLink) {
        Project project = (Project) item;
        if (this.version == project.getVersion()) {
          if (this.internalId >= 0) {
            // may ignore sourceId.
            return this.internalId == project.getInternalId();
          } else {
            return Objects.equals(this.sourceId, project.getId());
          }
        }
      }
    } else if (item instanceof Task) {
      if (this.taskLink) {
        Task task = (Task) item;
        if (task.isLinkable()) {
          if (this.version == task.getVersion()) {
            if (this.internalId >= 0) {
              // ignores task name and project name
              return this.internalId == task.getInternalId();
            } else {
              return Objects.equals(this.sourceId, task.getTaskId());
            }
          }
        }
      }
    } else if (item instanceof InterLink) {
      // Another InterLink matches on kind, version and the same id rule; a value of any other type
      // never matches.
      InterLink other = (InterLink) item;
      if (this.taskLink == other.taskLink) {
        if (this.version == other.version) {
          if (this.internalId >= 0) {
            // ignores task name and project name and id
            return this.internalId == other.internalId;
          } else {
            return Objects.equals(this.sourceId, other.sourceId);
          }
        }
      }
    }
    return false;
  }

  public Object findSource(Sandbox sandbox) {
    // First search objects already loaded. For a task link, the first task whose id matches
    // decides the result, and null is returned without opening anything if it is not linkable. For
    // a project link, the project cache is asked by internal id or by name.
    if (this.taskLink) {
      ExtIterator it = new TaskIterator(sandbox.getTaskSource(164033L), null);
      for (it.reset(); it.hasNext();) {
        Task task = (Task) it.next();
        boolean match = false;
        if (this.internalId >= 0) {
          // may ignore sourceId.
          match = task.getInternalId() == this.internalId;
        } else if (this.sourceId != null) {
          match = task.getTaskId().equals(this.sourceId);
        }
        if (match) {
          if (task.isLinkable()) {
            return task;
          } else {
            return null;
          }
        }
      }
    } else {
      Project project = null;
      if (this.internalId >= 0) {
        project = sandbox.getProjectCache().getOpenProject(this.internalId, version);
      } else if (this.sourceId != null) {
        project = sandbox.getProjectCache().getByName(this.sourceId, version);
      }
      if (project != null) {
        return project;
      }
    }
    // Not found among loaded objects: open the source between the undo manager guard calls, and
    // return it only when its access allows InterlinkSource. A task qualifies if either the task
    // or its project allows it.
    try {
      ExtUndoManager.incrementGuard();
      if (this.taskLink) {
        WorkPackage wp = null;
        if (this.internalId >= 0) {
          wp = WorkPackage.open(sandbox, this.internalId, this.version, false, true, true);
        } else if (this.sourceId != null) {
          wp = WorkPackage.open(sandbox, this.sourceId, this.version, false, true, true);
        }
        if (wp != null) {
          Task task = wp.getTask();
          Project proj = task.getProject();
          if (task.getAccess().allows("InterlinkSource") || proj.getAccess().allows("InterlinkSource")) {
            return task;
          }
        }
      } else {
        Project project = null;
        if (this.internalId >= 0) {
          project = Project.openClientProject(Util.getCurrentClient(), sandbox, this.internalId, this.version, false);
        } else if (this.sourceId != null) {
          project = Project.openClientProjectByQuery(Util.getCurrentClient(), sandbox, this.sourceId, this.version, false);
        }
        // With neither an internalId of 0 or more nor a sourceId, nothing is opened and the result
        // is null.
        if (project == null) {
          return null;
        }
        // if we retrieved a project, be sure we have the details so we can
        // check
        try {
          // Loads the project's details before the access check; any Throwable from loading or
          // checking is reported, and the method then returns null.
          project.loadSelf(sandbox, false, 2);
          if (project.getAccess() != null && project.getAccess().allows("InterlinkSource")) {
            return project;
          }
        } catch (Throwable t) {
          Verify.reportThrowable(t);
        }
      }
    } finally {
      ExtUndoManager.decrementGuard();
    }
    return null;
  }

  public boolean matchesFields(int sourceProviderId, int targetProviderId) {
    // The shared mapping, when present, and the own field mappings must both have every pair match
    // the given provider ids.
    if (this.mapping != null) {
      if (!mapping.matchesFieldTypes(sourceProviderId, targetProviderId)) {
        return false;
      }
    }
    return fieldMappings.matchesFieldTypes(sourceProviderId, targetProviderId);
  }

  //
  // Setters and getters which don't call auto-undo
  //

  public long getInternalId() {
    return this.internalId;
  }

  public int getVersion() {
    return this.version;
  }

  public long getTaskInternalId() {
    return this.taskInternalId;
  }

  public boolean isTaskLink() {
    return this.taskLink;
  }

  public void setInternalId(long id) {
    this.internalId = id;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  public void setTaskInternalId(long id) {
    this.taskInternalId = id;
  }

  public String getProjectName() {
    return this.projectName;
  }

  public String getTaskName() {
    return this.taskName;
  }

  public void setProjectName(String value) {
    this.projectName = value;
  }

  public void setTaskName(String value) {
    this.taskName = value;
  }

  public void setTaskLink(boolean boolValue) {
    this.taskLink = boolValue;
  }

  public void setSourceId(String id) {
    this.sourceId = id;
  }

  public String getSourceId() {
    return this.sourceId;
  }

  public void setSourceTaskId(String id) {
    this.sourceTaskId = id;
  }

  public String getSourceTaskId() {
    return this.sourceTaskId;
  }

  private void reportUpdateFailure(String msg, FieldDataProvider target) {
    // Appends a description of the target to the message and picks a dialog key by target type. In
    // API mode the message is thrown as ApiRuntimeException, which ends the calling update;
    // otherwise a notice is shown and the caller carries on.
    String key = null;
    if (target instanceof Task) {
      Task task = ((Task) target);
      String taskMsg = MessageFormat.format(resourceBundle.getString("TrgTaskNotUpdated"), new String[] { task.getTaskId(), task.getNotes() });
      msg = msg.concat("  " + taskMsg);
      key = "dlgInterlinkTaskNotUpdated";
    } else if (target instanceof Project) {
      Project project = ((Project) target);
      String projMsg = MessageFormat.format(resourceBundle.getString("TrgPrjNotUpdated"), new String[] { project.getId(), project.getName() });
      msg = msg.concat("  " + projMsg);
      key = "dlgInterlinkProjNotUpdated";
    } else {
      key = "dlgInterlinkUpdatedMsg";
    }
    if (Util.isApiMode()) {
      throw new ApiRuntimeException(null, msg);
    } else {
      MessageDialog.showNotice(msg, key);
    }
  }

  /**
   * Checks the project itself and then its tasks, through one SerialIterator over both.
   */
  public static void collectLinks(List list, Project project) {
    ExtIterator it = null;
    ExtIterator parts[] = { new OneObjectExtIterator(project), project.getTaskListIterator() };

    it = new SerialIterator(parts);
    collectLinks(list, it);
  }

  /**
   * Adds the project or task that carries a link, not the link itself; items of other types and
   * unlinked ones are skipped. The iterator is reset first, so any earlier position is discarded.
   */
  public static void collectLinks(List list, ExtIterator it) {
    it.reset();
    while (it.hasNext()) {
      Object obj = it.next();
      if (obj instanceof Project) {
        Project proj = (Project) obj;
        if (proj.getInterLink() != null) {
          list.add(proj);
        }
      } else if (obj instanceof Task) {
        Task task = (Task) obj;
        if (task.getInterLink() != null) {
          list.add(task);
        }
      }
    }
  }

  // Holds data between projects in apply all
  static class ObjectProvider {
    /**
     * Last source found. applyToAll passes one holder to consecutive links, so a link that matches
     * it reuses it instead of calling findSource again.
     */
    public Object source;

    public ObjectProvider(Object source) {
      this.source = source;
    }
  }

  /**
   * Finds the source, rewrites this link's identifying fields from it, builds an InterLinkContext
   * from the source, and then applies the shared mapping and the own field mappings to the target.
   * Returns true when either Map's updates returned true.
   */
  private boolean applyToProvider(Sandbox sanbox, FieldDataProvider target, InterLink.ObjectProvider provider) {
    boolean ret = false;
    // A link with no internalId of 0 or more and no sourceId does nothing and returns false.
    if (this.getInternalId() >= 0 || this.getSourceId() != null) {
      // here we loop over all other projects or work packages
      // find the one to which we link and change this
      FieldUpdater.Context context = new InterLinkContext();
      context.targetProvider = target;
      Object sourceObject = null;
      // The provider's source is reused only when this link matches it; otherwise the source is
      // searched for or opened and the result is stored in the provider.
      if (provider != null && this.matches(provider.source)) {
        sourceObject = provider.source;
      } else {
        sourceObject = findSource(sanbox);
      }
      if (sourceObject != null) {
        if (provider != null) {
          provider.source = sourceObject;
        }
        Project sourceProject = null;
        Task sourceTask = null;
        // The stored ids and names are rewritten from the found source, so a link first found by
        // sourceId also gains its internal id; for a task source, projectName takes the task's
        // notes.
        if (sourceObject instanceof Task) {
          sourceTask = (Task) sourceObject;
          sourceProject = sourceTask.getProject();
          setInternalId(sourceTask.getInternalId());
          setProjectName(sourceTask.getNotes());
          setSourceId(sourceTask.getTaskId());
        } else {
          sourceProject = (Project) sourceObject;
          setInternalId(sourceProject.getInternalId());
          setProjectName(sourceProject.getName());
          setSourceId(sourceProject.getId());
        }
        // A named task inside the source project is found by internal id when that is 0 or more,
        // else by sourceTaskId. It is used only if it is still an InterLink source; otherwise a
        // failure is reported and no source provider is set.
        if (this.getTaskInternalId() >= 0 || this.getSourceTaskId() != null) {
          Task linkTask = null;
          if (getTaskInternalId() >= 0) {
            linkTask = sourceProject.findTaskById(getTaskInternalId());
          } else {
            linkTask = sourceProject.findTaskByName(getSourceTaskId());
          }
          if (linkTask != null) {
            setTaskInternalId(linkTask.getInternalId());
            setTaskName(linkTask.getNotes());
            setSourceTaskId(linkTask.getTaskId());
            if (linkTask.isInterLinkSource()) {
              context.sourceProvider = linkTask;
              context.iterator = linkTask.getSummaryIterator();
            } else {
              String msg = MessageFormat.format(InterLink.resourceBundle.getString("NoLongerInterLinkSrcMsg"), new String[] { sourceTaskId, taskName });
              reportUpdateFailure(msg, target);
            }
          } else {
            String msg = MessageFormat.format(InterLink.resourceBundle.getString("SrcTaskNotFound"), new String[] { sourceTaskId, taskName });
            reportUpdateFailure(msg, target);
          }
        } else {
          // Without a named task, a task link uses the source task only if it is an InterLink
          // source; a project link always uses the source project.
          if (this.isTaskLink()) {
            if (sourceTask != null && sourceTask.isInterLinkSource()) {
              context.sourceProvider = sourceTask;
              context.iterator = sourceTask.getSummaryIterator();
            }
          } else {
            context.sourceProvider = sourceProject;
          }
        }
        // Both Maps are applied even if the first returned true; with no source provider nothing
        // is applied and false is returned.
        if (context.sourceProvider != null) {
          if (this.mapping != null && this.mapping.applyUpdates(sanbox, context)) {
            ret = true;
          }
          if (fieldMappings.applyUpdates(sanbox, context)) {
            ret = true;
          }
        }
      } else {
        // report this
        String msg;
        // Source not found: report it, naming the source id and the stored project name.
        if (isTaskLink()) {
          msg = MessageFormat.format(InterLink.resourceBundle.getString("SrcWPNoFound"), new String[] { sourceId, projectName });
          reportUpdateFailure(msg, target);
        } else {
          msg = MessageFormat.format(InterLink.resourceBundle.getString("SrcProjNotFound"), new String[] { sourceId, projectName });
          reportUpdateFailure(msg, target);
        }
      }
    }
    return ret;
  }

  public boolean applyTo(Sandbox sandbox, FieldDataProvider fieldProvider) {
    return applyToProvider(sandbox, fieldProvider, null);
  }

  /**
   * Repeats passes over the iterator until a pass defers nothing. Each pass starts with an empty
   * provider, and the first unprocessed linked object sets its source. Later links with a
   * different source are counted in changed and left for a later pass. For A and C linked to S1
   * and B to S2, pass 1 handles A, defers B and handles C reusing S1; pass 2 handles B with
   * changed 0 and ends the loop.
   */
  public static boolean applyToAll(Sandbox sandbox, ExtIterator iterator) {
    boolean ret = false;
    int changed = 0;
    HashSet processed = new HashSet();
    do {
      ObjectProvider provider = new ObjectProvider(null);
      changed = 0;
      iterator.reset();
      while (iterator.hasNext()) {
        // Every item is cast to FieldDataProvider; items without a link are neither processed nor
        // counted.
        FieldDataProvider object = (FieldDataProvider) iterator.next();
        if (!processed.contains(object)) {
          if (object instanceof Project) {
            Project project = (Project) object;
            InterLink link = project.getInterLink();
            if (link != null) {
              // A source that could not be found leaves provider.source null, so the next link
              // still proceeds; each pass thus handles at least one remaining linked object, and
              // the loop ends.
              if (provider.source != null && !link.matches(provider.source)) {
                changed++;
              } else {
                // A true result marks the target modified and notifies its project; objects are
                // marked processed whether or not anything changed.
                if (link.applyToProvider(sandbox, project, provider)) {
                  project.markModified();
                  project.notifyChanged();
                  ret = true;
                }
                processed.add(object);
              }
            }
          } else if (object instanceof Task) {
            Task task = (Task) object;
            InterLink link = task.getInterLink();
            if (link != null) {
              if (provider.source != null && !link.matches(provider.source)) {
                changed++;
              } else {
                if (link.applyToProvider(sandbox, task, provider)) {
                  task.markModified();
                  task.getProject().notifyChanged();
                  ret = true;
                }
                processed.add(object);
              }
            }
          }
        }
      }
    } while (changed != 0);
    return ret;
  }

  //
  // Undo
  //
  public void recordUndo() {
    // Recorded only when there is an active undo manager with an active sequence; otherwise the
    // edit leaves no undo step.
    if (ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isSequenceActive())
      ExtUndoManager.getActiveManager().addUndo(new UndoInterLinkEdit("InterLink edit"));
  }

  /**
   * Undo step holding the link's field values from the moment it was created. The Map fields are
   * held by reference, not copied.
   */
  class UndoInterLinkEdit extends ExtUndo {
    public int version;
    public long internalId;
    public long taskInternalId;
    public boolean taskLink;
    public String projectName;
    public String taskName;
    public String sourceId;
    public String sourceTaskId;
    public Map mapping;
    public Map fieldMappings;

    public UndoInterLinkEdit(String opName) {
      super(opName);
      this.version = InterLink.versionOf(InterLink.this);
      this.internalId = InterLink.internalIdOf(InterLink.this);
      this.taskInternalId = InterLink.taskInternalIdOf(InterLink.this);
      this.taskLink = InterLink.taskLinkOf(InterLink.this);
      this.projectName = InterLink.projectNameOf(InterLink.this);
      this.taskName = InterLink.taskNameOf(InterLink.this);
      this.sourceId = InterLink.sourceIdOf(InterLink.this);
      this.sourceTaskId = InterLink.sourceTaskIdOf(InterLink.this);
      this.mapping = InterLink.mappingOf(InterLink.this);
      this.fieldMappings = InterLink.fieldMappingsOf(InterLink.this);
    }

    /**
     * Exchanges every stored value with the link's current one, so the same step serves undo and
     * redo in turn: after undo it holds the undone values, ready for redo.
     */
    private void swapState() {
      int tempi;
      long templ;
      boolean tempb;
      String temps;
      Map tempmap;
      tempi = InterLink.versionOf(InterLink.this);
      InterLink.setVersionOf(InterLink.this, version);
      this.version = tempi;
      templ = InterLink.internalIdOf(InterLink.this);
      InterLink.setInternalIdOf(InterLink.this, this.internalId);
      this.internalId = templ;
      templ = InterLink.taskInternalIdOf(InterLink.this);
      InterLink.setTaskInternalIdOf(InterLink.this, this.taskInternalId);
      this.taskInternalId = templ;
      tempb = InterLink.taskLinkOf(InterLink.this);
      InterLink.setTaskLinkOf(InterLink.this, this.taskLink);
      this.taskLink = tempb;
      temps = InterLink.projectNameOf(InterLink.this);
      InterLink.setProjectNameOf(InterLink.this, this.projectName);
      this.projectName = temps;
      temps = InterLink.taskNameOf(InterLink.this);
      InterLink.setTaskNameOf(InterLink.this, this.taskName);
      this.taskName = temps;
      temps = InterLink.sourceIdOf(InterLink.this);
      InterLink.setSourceIdOf(InterLink.this, this.sourceId);
      this.sourceId = temps;
      temps = InterLink.sourceTaskIdOf(InterLink.this);
      InterLink.setSourceTaskIdOf(InterLink.this, this.sourceTaskId);
      this.sourceTaskId = temps;
      tempmap = InterLink.mappingOf(InterLink.this);
      InterLink.setMappingOf(InterLink.this, this.mapping);
      this.mapping = (Map) tempmap;
      tempmap = InterLink.fieldMappingsOf(InterLink.this);
      InterLink.setFieldMappingsOf(InterLink.this, this.fieldMappings);
      this.fieldMappings = (Map) tempmap;
    }

    @Override
    public void undo() {
      super.undo();
      swapState();
    }

    @Override
    public void redo() {
      super.redo();
      swapState();
    }
  }

  /**
   * Update context for links: it accepts every slot as valid, works on a day time scale and asks
   * for the distributed target field to be cleared.
   */
  static class InterLinkContext extends FieldUpdater.Context {
    public InterLinkContext() {
      super();
    }

    public boolean isValid(FieldSandbox fsbx, FieldUpdater fieldUpdater, Slot slot) {
      return true;
    }

    @Override
    public TimeScale getTimeScale() {
      return TimeScale.day;
    }

    public boolean clearDistrTrgField() {
      return true;
    }
  }

  /**
   * Static accessors used by UndoInterLinkEdit; the setters return the value just assigned.
   */
  public static int versionOf(InterLink ivObject) {
    return ivObject.version;
  }

  public static long internalIdOf(InterLink ivObject) {
    return ivObject.internalId;
  }

  public static long taskInternalIdOf(InterLink ivObject) {
    return ivObject.taskInternalId;
  }

  public static boolean taskLinkOf(InterLink ivObject) {
    return ivObject.taskLink;
  }

  public static String projectNameOf(InterLink ivObject) {
    return ivObject.projectName;
  }

  public static String taskNameOf(InterLink ivObject) {
    return ivObject.taskName;
  }

  public static String sourceIdOf(InterLink ivObject) {
    return ivObject.sourceId;
  }

  public static String sourceTaskIdOf(InterLink ivObject) {
    return ivObject.sourceTaskId;
  }

  public static Map mappingOf(InterLink ivObject) {
    return ivObject.mapping;
  }

  public static Map fieldMappingsOf(InterLink ivObject) {
    return ivObject.fieldMappings;
  }

  public static int setVersionOf(InterLink ivObject, int ivValue) {
    return ivObject.version = ivValue;
  }

  public static long setInternalIdOf(InterLink ivObject, long ivValue) {
    return ivObject.internalId = ivValue;
  }

  public static long setTaskInternalIdOf(InterLink ivObject, long ivValue) {
    return ivObject.taskInternalId = ivValue;
  }

  public static boolean setTaskLinkOf(InterLink ivObject, boolean ivValue) {
    return ivObject.taskLink = ivValue;
  }

  public static String setProjectNameOf(InterLink ivObject, String ivValue) {
    return ivObject.projectName = ivValue;
  }

  public static String setTaskNameOf(InterLink ivObject, String ivValue) {
    return ivObject.taskName = ivValue;
  }

  public static String setSourceIdOf(InterLink ivObject, String ivValue) {
    return ivObject.sourceId = ivValue;
  }

  public static String setSourceTaskIdOf(InterLink ivObject, String ivValue) {
    return ivObject.sourceTaskId = ivValue;
  }

  public static Map setMappingOf(InterLink ivObject, Map ivValue) {
    return ivObject.mapping = ivValue;
  }

  public static Map setFieldMappingsOf(InterLink ivObject, Map ivValue) {
    return ivObject.fieldMappings = ivValue;
  }
}

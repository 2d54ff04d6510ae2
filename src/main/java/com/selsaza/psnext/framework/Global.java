/*
 * Gathers the program-wide fields that formulas and reports use, and the data behind them, in one
 * field list and field data provider. The fields reach into the sandbox's current, previous,
 * selected, grouped, specific and all-of-a-kind records, and give values such as today's date, the
 * logged-in user, trigger data and matrix headers. initialize builds and registers the fixed
 * fields. validate then reuses or creates one Current, Grouped and All field for each view field
 * list provider the sandbox reports. Many nested field classes read their value from the Sandbox
 * passed in at fetch time, often through its iterator provider, and return an empty iterator or
 * null when that state is missing. Global also keeps a user data block with optional delta and
 * archive wrappers, an opt-in formula cache, per-context view collections and layout items, and
 * trigger values; its own writeExternal streams only a version int, the superclass state, the user
 * data block and the two time scales.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.DelayedSaveProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldReferenceData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.FieldWorkScheduleData;
import com.selsaza.psnext.fieldengine.FormulaCacher;
import com.selsaza.psnext.fieldengine.PermanentFieldDataProvider;
import com.selsaza.psnext.fieldengine.ReferenceField;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.fieldengine.ViewFieldListProvider;
import com.selsaza.psnext.framework.layout.LayoutItem;
import com.selsaza.psnext.importexport.XMLFieldItem;
import com.selsaza.psnext.projectplanner.ProjectIDProvider;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellTextRenderer;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.InternalIdProvider;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.ModifyTracker;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import unnamed.TriggerRegistry;

/**
 * One object serves as field list, field data provider, formula cache and delayed-save source at
 * once. getFieldListProvider, getFDPHolder and getFieldDataProvider all return this same instance,
 * so callers asking for any of these roles get the Global itself.
 */
public class Global extends SampleFieldListProvider implements Externalizable, PermanentFieldDataProvider, FormulaCacher, DelayedSaveProvider {
  public static final long serialVersionUID = 334145123736075604L;

  /**
   * Shared bundle for every localized text in this file: field names, tool tips, titles such as
   * "Current" or "Grouped", and the fallback user names.
   */
  public static ResourceBundle messages = ExtResourceBundle.forBaseName("framework.Global");

  /**
   * Holds the stored global values, such as a stored Today. The block may be a plain UserDataBlock
   * or a WithDelta or WithArchive wrapper, depending on which of getDeltaUserData, enableArchive
   * and disableDelta ran last. It is written and read by the Externalizable methods.
   */
  private UserDataBlock userData;

  /**
   * The two time scales start as day and hour and are streamed as their ordinals. readExternal
   * turns them back through TimeScale.forOrdinalOrNone.
   */
  private TimeScale primaryTimeScale;
  private TimeScale secondaryTimeScale;

  /**
   * Trigger values are set through the setters below and read by the trigger fields through the
   * static accessors. None of them is streamed by writeExternal.
   */
  private long triggerStart;
  private long triggerFinish;
  private int triggerId;
  /**
   * User ids for the trigger target users. collectRequirements adds each of them to the
   * requirements, and TriggerTargetUsersField resolves them against the sandbox's user list.
   */
  private long[] targetUserIds;
  /**
   * Lazily built list of the users resolved from targetUserIds. setTargetUserIds and validateAll
   * reset it to null, so the next resolve2 builds it again from the current user list.
   */
  private LinkedNodeList targetUsers;
  /**
   * Filled by setTargetUsers and read by EmailToListField, which skips null entries when it
   * iterates the list.
   */
  private LinkedNodeList emailToList;

  /**
   * Deserialization needs this public no-argument constructor for an Externalizable class.
   * readExternal then overwrites the defaults set here.
   */
  public Global() {
    userData = new UserDataBlock();
    primaryTimeScale = TimeScale.day;
    secondaryTimeScale = TimeScale.hour;
  }

  @Override
  public boolean isUndoable() {
    return false;
  }

  /**
   * A null map means caching is off: getCachedValue then returns null, and putCachedValue stores
   * nothing. Being transient and left out of writeExternal, the cache never travels with the
   * object.
   */
  private transient HashMap cachedValues;

  /* (non-Javadoc)
   * @see com.selsaza.psnext.fieldengine.FormulaCacher#getCachedValue(com.selsaza.psnext.fieldengine.FieldSandbox, com.selsaza.psnext.fieldengine.Field, com.selsaza.psnext.util.Slot)
   */
  @Override
  public FieldData getCachedValue(FieldSandbox sandbox, Field field, Slot slot) {
    // A lookup is made for calls without a slot. With a slot, it is made only for fields whose
    // range type is 0, which then share the entry stored by a slot-less put. Every other case
    // misses.
    if (slot == null || field.getRangeType() == 0) {
      if (cachedValues == null) {
        return null;
      }
      FieldData retVal = (FieldData)cachedValues.get(field);
      if (retVal != null) {
        // A clone is handed out so that a caller who changes the returned data leaves the cached
        // entry untouched.
        return (FieldData)retVal.clone();
      }
    }
    return null;
  }

  /**
   * Returns the global field for a field code, or null if there is none.
   * @param code the field code.
   * @return the matching field.
   */
  public Field getFieldByCode(int code) {
    // Maps a numeric code straight to one of the fields that initialize created. Before initialize
    // runs, the returned field is still null. Code 157 and any code not listed also return null.
    switch (code) {
    case 4:
      return curOrg;
    case 8:
      return curPendingOrg;
    case 12:
      return curJobClass;
    case 16:
      return curSkill;
    case 42:
      return curResReq;
    case 105:
      return curTask;
    case 106:
      return curResource;
    case 107:
      return curProject;
    case 108:
      return curCost;
    case 157:
      return null;
    case 210:
      return selOrg;
    case 212:
      return selJobClass;
    case 213:
      return selSkill;
    default:
      return null;
    }
  }

  /* (non-Javadoc)
   * @see com.selsaza.psnext.fieldengine.FormulaCacher#putCachedValue(com.selsaza.psnext.fieldengine.FieldSandbox, com.selsaza.psnext.fieldengine.Field, com.selsaza.psnext.fieldengine.FieldData, com.selsaza.psnext.util.Slot)
   */
  @Override
  public void putCachedValue(FieldSandbox sandbox, Field field, FieldData data, Slot slot) {
    // Only slot-less values are cached, and only while enableCache is in effect. The data is
    // cloned on the way in, so later changes to the caller's object do not reach the cache.
    if (slot == null) {
      if (cachedValues != null) {
        cachedValues.put(field, data.clone());
      }
    }
  }

  /**
   * Enable cache.
   */
  public void enableCache() {
    // Starts with a fresh empty map, so values cached before an earlier disableCache are not
    // brought back.
    cachedValues = new HashMap();
  }

  /**
   * Brings the global data up to date after setup it depends on (calendars ...) was saved: the
   * cached formula values are dropped, so they are computed again; caching stays on or off as it was.
   */
  public void update() {
    if (cachedValues != null) {
      cachedValues.clear();
    }
  }

  /**
   * Disable cache.
   */
  public void disableCache() {
    // Dropping the map turns caching off and frees every cached value; update after this leaves
    // caching off.
    cachedValues = null;
  }

  /**
   * First the user data block adds its own requirements, then each target user id is added when
   * absent from the available sandbox. A null id array adds nothing.
   */
  public void collectRequirements(Sandbox available, ValidateRequirements results) {
    getUserDataBlock().validate(available, results);
    if (targetUserIds != null) {
      for (int ii = 0; ii < targetUserIds.length; ii++) {
        results.addIdOneIfAbsent(targetUserIds[ii], available);
      }
    }
  }

  /**
   * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
   */
  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // The leading 0 is a version number that readExternal reads and ignores. The order of writes
    // here must match the order of reads in readExternal exactly.
    out.writeInt(0);
    super.writeExternal(out);

    // Whichever wrapper currently holds userData (plain, delta or archive) is written as that
    // object.
    out.writeObject(userData);
    out.writeInt(primaryTimeScale.getOrdinal());
    out.writeInt(secondaryTimeScale.getOrdinal());
  }

  /**
   * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
   */
  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // Reads in the same order as writeExternal. Trigger data, the cache, the view collections, the
    // layout items and the delayed saver are not in the stream, so they keep the values the
    // no-argument constructor gave.
    in.readInt(); // version, not used
    super.readExternal(in);

    userData = (UserDataBlock)in.readObject();
    // The time scales come back from ordinals, so the ordinal order of TimeScale must stay stable
    // for old streams to read correctly.
    primaryTimeScale = TimeScale.forOrdinalOrNone(in.readInt());
    secondaryTimeScale = TimeScale.forOrdinalOrNone(in.readInt());
  }

  // overridden methods

  @Override
  public boolean validate(FieldSandbox sandbox, HashSet context) {
    // Runs the extra work only when the superclass validation passes; otherwise it returns false
    // and the field list is left as it was.
    if (super.validate(sandbox, context)) {
      /*
       * Update the view fields.
       * Make new collection of oldCurrentFields and oldAllFields
       * Remove from the collections the existing viewFields if any
       * Add fields that are still missing
       */
      Map oldCurrentFields = new HashMap();
      Map oldGroupedFields = new HashMap();
      Map oldAllFields = new HashMap();
      // reset puts the iterator at the start before the scan, because the loop removes fields
      // through the same iterator.
      ExtIterator fieldIterator = getFields();
      fieldIterator.reset();
      while(fieldIterator.hasNext()) {
        Field field = (Field) fieldIterator.next();
        // Current, Grouped and All fields with a negative view id are collected by view id so they
        // can be reused below. An All field with view id 0 is removed; 0 is the id this Global
        // reports from getFieldDataProviderId.
        if (field instanceof AllField) {
          if (((AllField)field).viewId < 0) {
          oldAllFields.put(new Integer(((AllField)field).viewId), field);
          } else if (((AllField)field).viewId == 0) {
            // Removing through the iterator keeps the scan valid while the field list changes.
            fieldIterator.remove();
          }
        } else if (field instanceof CurrentField) {
          if (((CurrentField)field).viewId < 0) {
            oldCurrentFields.put(new Integer(((CurrentField)field).viewId), field);
          }
        } else if (field instanceof GroupedField) {
          if (((GroupedField)field).viewId < 0) {
            oldGroupedFields.put(new Integer(((GroupedField)field).viewId), field);
          }
        } else if ((field instanceof DefaultField.GenericDefaultField) && field.hasFlags(16) ) {
        	// dummy reference field
        	Field.log.debug("Dummy Reference field removed. ID = " + field.getFieldId());
        	fieldIterator.remove();
        }
      }

      // For each view provider, the provider's id is the key. For example, a provider with id -3
      // that already has a CurrentField with view id -3 reuses that field. A provider with id -5
      // and no fields gets three new fields, each with its own id from nextId(). Every field is
      // registered on its provider under "C", "G" or "A".
      for(Iterator it = ((Sandbox)sandbox).getViewFieldListProviders(); it.hasNext();) {
        ViewFieldListProvider provider = (ViewFieldListProvider) it.next();
        Integer providerId = new Integer(provider.getFieldDataProviderId());
        // Removing the reused field from the map marks it as still in use, so only fields without
        // a provider remain afterwards.
        Field field = (Field)oldCurrentFields.remove(providerId);
        if (field == null) {
          // A new field takes the provider's id as its view id and a fresh reference id from
          // nextId(), and is added to this list before it is registered on the provider.
          field = new CurrentField((Sandbox)sandbox, provider, providerId.intValue(), nextId());
          addField(field);
        }
        provider.registerField((Object)"C", field);

        field = (Field)oldGroupedFields.remove(providerId);
        if (field == null) {
          field = new GroupedField((Sandbox)sandbox, provider, providerId.intValue(), nextId());
          addField(field);
        }
        provider.registerField((Object)"G", field);

        field = (Field)oldAllFields.remove(providerId);
        if (field == null) {
          field = new AllField((Sandbox)sandbox, provider, providerId.intValue(), nextId());
          addField(field);
        }
        provider.registerField((Object)"A", field);
      }

      // Whatever is left in the maps belongs to view ids that no provider reported, and those
      // fields stay in the list here. The Verify check runs when Current or All leftovers exist,
      // and it requires the Current map to be empty.
      if (!oldCurrentFields.isEmpty() || !oldAllFields.isEmpty()) {
        Verify.check(oldCurrentFields.isEmpty(), "Invalid global view reference fields should already have been deleted.");
      }
      return true;
    }
    return false;
  }

  @Override
  public boolean validateAll(FieldSandbox sandbox, HashSet context) {
    // Clearing the resolved target users first makes TriggerTargetUsersField resolve the ids again
    // against the user list as it stands after validation.
    targetUsers = null;
    return super.validateAll(sandbox, context);
  }

  @Override
  public void mergeFrom(DefaultFieldListProvider orig) {
    // A non-Global source is reported by Verify.check. The instanceof guard then skips the user
    // data copy, and only the superclass merge runs.
    Verify.check(orig instanceof Global);
    if (orig instanceof Global) {
      Global origGlobal = (Global) orig;
      // The source's block is cloned, so later changes on either object do not reach the other; a
      // null block stays null.
      userData = (origGlobal.userData != null) ? (UserDataBlock) origGlobal.userData.clone() : null;
    }
    super.mergeFrom(orig);
  }

  /**
   * On the first call, the block is wrapped in a WithDelta over a clone of itself, and the wrapper
   * stays in userData from then on. Each call returns copyDelta of that wrapper, and disableDelta
   * later flattens it back. A null block gives null and no wrapper.
   */
  public UserDataBlock.WithDelta getDeltaUserData() {
    if (userData != null) {
      if (!(userData instanceof UserDataBlock.WithDelta)) {
        // The clone becomes the wrapper's base, so changes made through the wrapper can be told
        // apart from the state the wrapper started with.
        userData = new UserDataBlock.WithDelta(null, (UserDataBlock)userData.clone());
      }
      return ((UserDataBlock.WithDelta)userData).copyDelta();
    }
    return null;
  }

  /**
   * Any delta wrapper is flattened first, then the result is wrapped in a WithArchive. Later
   * setUserDataBlock and mergeUserData calls then go through the archive.
   */
  public void enableArchive() {
    disableDelta();
    userData = new UserDataBlock.WithArchive(userData);
  }

  /**
   * A null block is ignored. When an archive wrapper is active, replayArchive runs with the new
   * block before the new block replaces it, so the archive wrapper is dropped from then on.
   */
  public void setUserDataBlock(Sandbox b, UserDataBlock u) {
    if(u != null) {
      if (userData instanceof UserDataBlock.WithArchive) {
        ((UserDataBlock.WithArchive)userData).replayArchive(b, u);
      }
      userData = u;
    }
  }

  /**
   * Anything that is not a UserDataBlock, null included, is ignored. An active archive is reset
   * from the given block and kept; otherwise the given block simply replaces the current one.
   */
  public void mergeUserData(Object u) {
    if (u instanceof UserDataBlock) {
      if (userData instanceof UserDataBlock.WithArchive) {
        ((UserDataBlock.WithArchive)userData).resetFrom((UserDataBlock)u);
      } else {
        userData = (UserDataBlock)u;
      }
    }
  }

  /**
   * Replaces a delta wrapper with its flattened block; any other kind of block is left as it is.
   */
  public void disableDelta() {
    if (userData instanceof UserDataBlock.WithDelta) {
      userData = ((UserDataBlock.WithDelta)userData).flatten();
    }
  }

  /**
   * Gets the unique ID for this field data provider.
   *
   * @return the ID of this FDP.
   */
  @Override
  public int getFieldDataProviderId() {
    // The id 0 stands for this Global among field data providers. validate treats an All field
    // with view id 0 as stale and removes it.
    return 0;
  }

  /**
   * Returns a unique internal Id for this provider.
   * @return the ID of this object.
   */
  @Override
  public long getInternalId() {
    // Fixed at -1 rather than a per-object id.
    return -1L;
  }

  // state variable accessors
  @Override
  public UserDataBlock getUserDataBlock() {
    return userData;
  }

  /**
   * Each trigger setter only stores its value; the trigger fields read it at fetch time through
   * the static accessors.
   */
  public void setTriggerStart(long userIds) {
    triggerStart = userIds;
  }

  public void setTriggerFinish(long userIds) {
    triggerFinish = userIds;
  }

  public void setTriggerId(int userIds) {
    triggerId = userIds;
  }

  /**
   * Replacing the ids also drops the resolved user list, so TriggerTargetUsersField rebuilds it on
   * the next resolve.
   */
  public void setTargetUserIds(long[] userIds) {
    targetUserIds = userIds;
    targetUsers = null;
  }

  /**
   * The list is stored as emailToList, which EmailToListField reads; the resolved target user list
   * is not changed.
   */
  public void setTargetUsers(LinkedNodeList emailList) {
    emailToList = emailList;
  }

  /**
   * @return trigger start
   */
  public long getTriggerStart() {
    return triggerStart;
  }

  /**
   * @return trigger finish
   */
  public long getTriggerFinish() {
    return triggerFinish;
  }

  /**
   * @param sandbox ...
   * @return field list provider
   */
  @Override
  public FieldListProvider getFieldListProvider(FieldSandbox sandbox) {
    //There is no "view", this is the complete list.
    return this;
  }

  /**
   * @return summary iterator ...
   */
  @Override
  public ExtIterator getSummaryIterator() {
    // Global offers no summary iteration, so this returns null.
    return null;
  }

  /**
   * @return view name
   */
  @Override
  public String toString() {
    // The display name comes from the bundle key "Global".
    return messages.getString("Global");
  }

  /**
   * Fills the {0} placeholder with the view text; for example "[Cur{0}]" with "PF" gives
   * "[CurPF]".
   */
  public String formatMessage(String txt, String view) {
    return MessageFormat.format(txt, view);
  }

  /**
   * A null name leaves the field without an XMLFieldItem. The tip key always sets the localized
   * name before the field is added to this list.
   */
  public void registerField(DefaultField f, String name, String tipKey) {
    if (name != null) {
      f.setFieldItem(new XMLFieldItem(name));
    }
    f.setLocalizedName(messages, tipKey);
    addField(f);
  }

  /**
   * Creates the Current, Previous and Grouped fields for one view, with reference ids id, id+1 and
   * id+2. The Current field is returned so the caller can keep it. For example, id 63 and name
   * "RR" give [CurRR] as 63, [PrevRR] as 64 and [GrpRR] as 65, with tip keys refCurResReq,
   * refPrevResReq and refGroupedResReq.
   */
  private DefaultField createViewFields(Sandbox sandbox, int viewId, int id, String name, String type) {
    CurrentField current = new CurrentField(viewId, id++, null, sandbox);
    registerField(current, formatMessage("[Cur{0}]", name), "refCur" + type);
    registerField(new PreviousField(viewId, id++, null, sandbox), formatMessage("[Prev{0}]", name), "refPrev" + type);
    registerField(new GroupedField(viewId, id++, null, sandbox), formatMessage("[Grp{0}]", name), "refGrouped" + type);
    return current;
  }

  private DefaultField createSelectedFields(Sandbox sandbox, int viewId, int id, String name, String type) {
    DefaultField current = createViewFields(sandbox, viewId, id, name, type);
    // The increments inside createViewFields do not reach this copy of id, so it steps past those
    // three ids itself. With 58 the view fields use 58 to 60, [SelPF] gets 61 and the hierarchical
    // All field gets 62.
    id += 3;
    registerField(new SelectedField(viewId, id++, null, sandbox), formatMessage("[Sel{0}]", name), "refSel" + type);
    // With a null name, registerField sets no XMLFieldItem on this field. Its view id must be one
    // that AllHCReferenceField accepts, as 19 is.
    registerField(new AllHCReferenceField(sandbox, viewId, id++), null, "refAll" + type);
    return current;
  }

  /**
   * @param sandbox ...
   */
  @Override
  public void initialize(Sandbox sandbox) {
    // Creates every fixed field, then sets localized names, then adds them in a fixed order. The
    // order matters: FancyNamedReferenceFieldWithRemap.resolveSelf falls back to the first field
    // of the same kind and view id in this list.
    today = new TodayField(sandbox);
    curTask = new CurrentTaskField(sandbox);
    curProject = new CurrentProjectField(sandbox);
    curResource = new CurrentLaborResourceField(sandbox);
    curCost = new CurrentCostField(sandbox);
    // For these fields the first number is the view id and the second the reference id. Each
    // reference id must be unique within this list, which the hand-picked values and the blocks in
    // createViewFields keep.
    curOrg = new CurrentField(7, 5,
                         new XMLFieldItem("[CurOrg]"), sandbox);
    curJobClass = new CurrentField(8, 6,
                         new XMLFieldItem("[CurJC]"), sandbox);
    curSkill = new CurrentField(9, 7,
                         new XMLFieldItem("[CurSkill]"), sandbox);
    curUser = new CurrentField(10, 23,
                         new XMLFieldItem("[CurUser]"), sandbox);
    curLaborAsgn = new CurrentField(5, 27,
                         new XMLFieldItem("[CurResAsgn]"), sandbox);
    curCostAsgn = new CurrentField(12, 71,
                         new XMLFieldItem("[CurCostAsgn]"), sandbox);

    selProject = new SelectedField(1, 8,
                          new XMLFieldItem("[SelProj]"), sandbox);
    // The work package field takes only a reference id; its fields come from view 2.
    selWorkpackages = new SelectedWPField(9, new XMLFieldItem("[SelWp]"), sandbox);
    selResource = new SelectedField(6, 10,
                          new XMLFieldItem("[SelRes]"), sandbox);
    selCost = new SelectedField(11, 11,
                          new XMLFieldItem("[SelCost]"), sandbox);
    selOrg = new SelectedField(7, 12,
                          new XMLFieldItem("[SelOrg]"), sandbox);
    selJobClass = new SelectedField(8, 13,
                          new XMLFieldItem("[SelJC]"), sandbox);
    selSkill = new SelectedField(9, 14,
                          new XMLFieldItem("[SelSkill]"), sandbox);
    selUser = new SelectedField(10, 82,
                          new XMLFieldItem("[SelUser]"), sandbox);

    // linkedProject iterates projects through the sandbox rather than a view's current record.
    linkedProject = new ProjectReferenceField(15, sandbox);

    prevProject = new PreviousField(1,
                           16, new XMLFieldItem("[PrevProj]"), sandbox);
    prevTask = new PreviousField(2,
                           17, new XMLFieldItem("[PrevTask]"), sandbox);
    prevResource = new PreviousField(6,
                           18, new XMLFieldItem("[PrevRes]"), sandbox);
    prevCost = new PreviousField(11,
                           19, new XMLFieldItem("[PrevCost]"), sandbox);
    prevOrg = new PreviousField(7,
                           20, new XMLFieldItem("[PrevOrg]"), sandbox);
    prevJobClass = new PreviousField(8,
                           21, new XMLFieldItem("[PrevJC]"), sandbox);
    prevSkill = new PreviousField(9,
                           22, new XMLFieldItem("[PrevSkill]"), sandbox);
    prevUser = new PreviousField(10,
                           24, new XMLFieldItem("[PrevUser]"), sandbox);

    specProject = new SpecificField(1,
                           29, new XMLFieldItem("[SpecProj]"), sandbox);
    specTask = new SpecificField(2,
                           30, new XMLFieldItem("[SpecTask]"), sandbox);
    specResource = new SpecificField(6,
                           31, new XMLFieldItem("[SpecRes]"), sandbox);
    specCost = new SpecificField(11,
                           32, new XMLFieldItem("[SpecCost]"), sandbox);
    specOrg = new SpecificField(7,
                           33, new XMLFieldItem("[SpecOrg]"), sandbox);
    specJobClass = new SpecificField(8,
                           34, new XMLFieldItem("[SpecJC]"), sandbox);
    specSkill = new SpecificField(9,
                           35, new XMLFieldItem("[SpecSkill]"), sandbox);
    specLaborAsgn = new SpecificField(5,
                           36, new XMLFieldItem("[SpecResAsgn]"), sandbox);
    specCostItemAsgn = new SpecificField(12,
                           37, new XMLFieldItem("[SpecCostAsgn]"), sandbox);
    loggedInUser = new LoggedInUserField(sandbox);

    // The hierarchical All fields pass their view id first, after the sandbox; 7, 8 and 9 are
    // among the ids that AllHCReferenceField accepts.
    allOrg = new AllHCReferenceField(sandbox, 7, 38);
    allJobClass = new AllHCReferenceField(sandbox, 8, 39);
    allSkill = new AllHCReferenceField(sandbox, 9, 50);
    allCostCategory = new AllCostCategoryReferenceField(sandbox);
    rowHeader = new RowHeaderField(sandbox);
    colHeader = new ColHeaderField(sandbox);
    currentLocale = new CurrentLocaleField(sandbox);

    grpProject = new GroupedField(1,
                          45, new XMLFieldItem("[GrpProj]"), sandbox);
    grpTask = new GroupedField(2, 46,
                          new XMLFieldItem("[GrpTask]"), sandbox);
    grpResource = new GroupedField(6, 47,
                          new XMLFieldItem("[GrpRes]"), sandbox);
    grpCost = new GroupedField(11, 48,
                          new XMLFieldItem("[GrpCost]"), sandbox);
    grpOrg = new GroupedField(7, 49,
                          new XMLFieldItem("[GrpOrg]"), sandbox);
    grpJobClass = new GroupedField(8, 40,
                          new XMLFieldItem("[GrpJC]"), sandbox);
    grpSkill = new GroupedField(9, 51,
                          new XMLFieldItem("[GrpSkill]"), sandbox);
    grpLaborAsgn = new GroupedField(5, 52,
                          new XMLFieldItem("[GrpResAsgn]"), sandbox);
    grpCostItemAsgn = new GroupedField(12, 53,
                          new XMLFieldItem("[GrpCostAsgn]"), sandbox);

    allCost = new AllCostReferenceField(sandbox);
    allResource = new AllResourceReferenceField(sandbox);

    allUser = new AllUserReferenceField(sandbox);

    curPendingOrg = new CurrentField(13, 75, new XMLFieldItem("[CurPendingOrg]"), sandbox);

    // Names for the fields built above are set here, apart from those that set their own in their
    // constructors.
    curTask.setLocalizedName(messages, "refCurTask");
    curProject.setLocalizedName(messages, "refCurProject");
    curResource.setLocalizedName(messages, "refCurResource");
    curCost.setLocalizedName(messages, "refCurCost");
    curOrg.setLocalizedName(messages, "refCurOrg");
    curJobClass.setLocalizedName(messages, "refCurJobClass");
    curSkill.setLocalizedName(messages, "refCurSkill");
    curUser.setLocalizedName(messages, "refCurUser");
    curLaborAsgn.setLocalizedName(messages, "refCurLaborAsgn");
    curCostAsgn.setLocalizedName(messages, "refCurNonLaborAsgn");
    curPendingOrg.setLocalizedName(messages, "refCurPendingOrg");

    selProject.setLocalizedName(messages, "refSelProject");
    selWorkpackages.setLocalizedName(messages, "refSelWorkpackages");
    selResource.setLocalizedName(messages, "refSelectedResource");
    selCost.setLocalizedName(messages, "refSelCost");
    selOrg.setLocalizedName(messages, "refSelOrg");
    selJobClass.setLocalizedName(messages, "refSelJobClass");
    selSkill.setLocalizedName(messages, "refSelSkill");
    selUser.setLocalizedName(messages, "refSelUser");

    prevProject.setLocalizedName(messages, "refPrevProject");
    prevTask.setLocalizedName(messages, "refPrevTask");
    prevResource.setLocalizedName(messages, "refPrevResource");
    prevCost.setLocalizedName(messages, "refPrevCost");
    prevOrg.setLocalizedName(messages, "refPrevOrg");
    prevJobClass.setLocalizedName(messages, "refPrevJobClass");
    prevSkill.setLocalizedName(messages, "refPrevSkill");
    prevUser.setLocalizedName(messages, "refPrevUser");

    allOrg.setLocalizedName(messages, "refAllOrg");
    allJobClass.setLocalizedName(messages, "refAllJobClass");
    allSkill.setLocalizedName(messages, "refAllSkill");

    specProject.setLocalizedName(messages, "refSpecificProject");
    specTask.setLocalizedName(messages, "refSpecificTask");
    specResource.setLocalizedName(messages, "refSpecificResource");
    specCost.setLocalizedName(messages, "refSpecificCost");
    specOrg.setLocalizedName(messages, "refSpecificOrg");
    specJobClass.setLocalizedName(messages, "refSpecificJobClass");
    specSkill.setLocalizedName(messages, "refSpecificSkill");
    specLaborAsgn.setLocalizedName(messages, "refSpecificLaborAsgn");
    specCostItemAsgn.setLocalizedName(messages, "refSpecificCostItemAsgn");

    grpProject.setLocalizedName(messages, "refGroupedProject");
    grpTask.setLocalizedName(messages, "refGroupedTask");
    grpResource.setLocalizedName(messages, "refGroupedResource");
    grpCost.setLocalizedName(messages, "refGroupedCost");
    grpOrg.setLocalizedName(messages, "refGroupedOrg");
    grpJobClass.setLocalizedName(messages, "refGroupedJobClass");
    grpSkill.setLocalizedName(messages, "refGroupedSkill");
    grpLaborAsgn.setLocalizedName(messages, "refGroupedLaborAsgn");
    grpCostItemAsgn.setLocalizedName(messages, "refGroupedCostItemAsgn");

    // Adding a field here is what puts it in the list that getFields, getFieldByCode users and
    // resolveSelf see. A field created above but not added would stay out of formulas.
    addField(today);
    addField(curTask);
    addField(curProject);
    addField(curResource);
    addField(curCost);
    addField(curOrg);
    addField(curJobClass);
    addField(curSkill);
    addField(selProject);
    addField(selWorkpackages);
    addField(selResource);
    addField(selCost);
    addField(selOrg);
    addField(selJobClass);
    addField(selSkill);
    addField(selUser);

    // Links
    addField(linkedProject);

    addField(prevProject);
    addField(prevTask);
    addField(prevResource);
    addField(prevCost);
    addField(prevOrg);
    addField(prevJobClass);
    addField(prevSkill);
    addField(curUser);
    addField(curLaborAsgn);
    addField(curCostAsgn);
    addField(prevUser);
    // These two fields are created and added directly, without being kept in a member field.
    addField(new ProcessingParentRollupField(sandbox));
    addField(new WorkScheduleField(sandbox));

    addField(specProject);
    addField(specTask);
    addField(specResource);
    addField(specCost);
    addField(specOrg);
    addField(specJobClass);
    addField(specSkill);
    addField(specLaborAsgn);
    addField(specCostItemAsgn);
    addField(loggedInUser);

    addField(allOrg);
    addField(allJobClass);
    addField(allSkill);
    addField(allCostCategory);
    addField(rowHeader);
    addField(colHeader);
    addField(currentLocale);

    addField(grpProject);
    addField(grpTask);
    addField(grpResource);
    addField(grpCost);
    addField(grpOrg);
    addField(grpJobClass);
    addField(grpSkill);
    addField(grpLaborAsgn);
    addField(grpCostItemAsgn);

    // The trigger fields read Global's private trigger values at fetch time, so they need no
    // member fields here.
    addField(new TriggerStartField(sandbox));
    addField(new TriggerFinishField(sandbox));
    addField(new TriggerIDField(sandbox));
    addField(new TriggerTypeField(sandbox));
    addField(new TriggerTargetUsersField(sandbox));
    addField(new EmailToListField(sandbox));

    // The PF block takes reference ids 58 to 62. The RR, RC, IS and FF blocks that follow take 63
    // to 65, 66 to 68, 76 to 78 and 79 to 81, so no two fields share an id.
    curPF = createSelectedFields(sandbox, 19, 58, "PF", "PF");
    final String pfCurRef = "refCurPF";
    final String pfPrevRef = "refPrevPF";
    final String pfGroupedRef = "refGroupedPF";
    final String pfSelRef = "refSelPF";
    final String pfAllRef = "refAllPF";

    // Only the Current field of each block is kept; the Previous and Grouped fields are reachable
    // only through the field list.
    curResReq = createViewFields(sandbox, 20, 63, "RR", "ResReq");
    final String resReqCurRef = "refCurResReq";
    final String resReqPrevRef = "refPrevResReq";
    final String resReqGroupedRef = "refGroupedResReq";

    curResCom = createViewFields(sandbox, 21, 66, "RC", "ResCom");
    final String resComCurRef = "refCurResCom";
    final String resComPrevRef = "refPrevResCom";
    final String resComGroupedRef = "refGroupedResCom";

    curIssue = createViewFields(sandbox, 17, 76, "IS", "Issue");
    final String issueCurRef = "refCurIssue";
    final String issuePrevRef = "refPrevIssue";
    final String issueGroupedRef = "refGroupedIssue";

    curDoc = createViewFields(sandbox, 22, 79, "FF", "Doc");
    final String docCurRef = "refCurDoc";
    final String docPrevRef = "refPrevDoc";
    final String docGroupedRef = "refGroupedDoc";

    // These were created earlier but are added here, so they come after the view blocks in list
    // order.
    addField(allUser);
    addField(allResource);
    addField(allCost);
    addField(curPendingOrg);

    addField(new LastSelectedLayoutField(sandbox));
    // The workspace Current field uses view id 33, the same view whose field list
    // AllWorkspaceReferenceField exposes.
    addField(new CurrentField(33, 84, new XMLFieldItem("[CurWS]"), sandbox));
    addField(new AllWorkspaceReferenceField(sandbox));
  }

  /**
   * Find the template field for a field code.
   * @param sandbox ...
   * @param fieldCode the field code.
   * @return the template field.
   */
  public Field findTemplateField(Sandbox sandbox, int fieldCode) {
    // The field code is the view id of the Current field returned: 1 gives curProject, 2 curTask,
    // 7 curOrg, 8 curJobClass, 9 curSkill, 10 curUser, 6 curResource, 11 curCost and 5
    // curLaborAsgn. The field is read from the sandbox's Global rather than from this one. Other
    // codes give null.
    Field temp;
    switch(fieldCode) {
    case 1:
      temp = sandbox.getGlobal().curProject;
      break;
    case 2:
      temp = sandbox.getGlobal().curTask;
      break;
    case 7:
      temp = sandbox.getGlobal().curOrg;
      break;
    case 8:
      temp = sandbox.getGlobal().curJobClass;
      break;
    case 9:
      temp = sandbox.getGlobal().curSkill;
      break;
    case 10:
      temp = sandbox.getGlobal().curUser;
      break;
    case 6:
      temp = sandbox.getGlobal().curResource;
      break;
    case 11:
      temp = sandbox.getGlobal().curCost;
      break;
    case 5:
      temp = sandbox.getGlobal().curLaborAsgn;
      break;
    default:
      temp = null;
      break;
    }
    return temp;
  }

  /**
   * Two-level map from object id (a Long) to a map from view id (an Integer) to a collection.
   * SelectedField falls back to it with the sandbox's context id.
   */
  private HashMap viewCollections = new HashMap();

  /**
   * The inner map is created on the first put for an object id. A second put for the same object
   * and view replaces the earlier collection.
   */
  public void putViewCollection(long objId, int viewId, Collection c) {
    Long desiredKey = new Long(objId);
    HashMap viewMap = (HashMap)viewCollections.get(desiredKey);
    if (viewMap == null) {
      viewMap = new HashMap();
      viewCollections.put(desiredKey, viewMap);
    }
    // The int view id is boxed to an Integer, matching the boxing in getViewIterator, so puts and
    // gets hit the same key.
    viewMap.put(viewId, c);
  }

  /**
   * Returns a CollectionExtIterator over the stored collection. An unknown object id or view id
   * gives an empty ExtIteratorAdapter, so callers never get null here.
   */
  public ExtIterator getViewIterator(long objId, int viewId) {
    HashMap viewMap = (HashMap)viewCollections.get(new Long(objId));
    if (viewMap != null) {
      Collection result = (Collection)viewMap.get(viewId);
      if (result != null) {
        return new CollectionExtIterator(result);
      }
    }
    return new ExtIteratorAdapter();
  }

  /**
   * Layout items are kept by id, boxed to Long on both put and get. LastSelectedLayoutField reads
   * them with the sandbox's context id, and nothing here streams or clears them.
   */
  private HashMap layoutItems = new HashMap();
  public void putLayoutItem(long id, LayoutItem item) {
    layoutItems.put(id, item);
  }
  public LayoutItem getLayoutItem(long id) {
    return (LayoutItem)layoutItems.get(id);
  }

  /**
   * Sets the calendar to the stored "Today" value, if there is one.
   * @param sandbox the sandbox.
   * @param today the calendar to update.
   */
  public void updateCalendar(Sandbox sandbox, Calendar today) {
    // The stored value is used only when the Today field exists and reports isOptionOne false,
    // which TodayField does only on a server or in batch mode. The parameter today shadows the
    // field, so this.today names the field. Without a block or stored data, the calendar is left
    // unchanged.
    if (this.today != null && !this.today.isOptionOne()) {
      UserDataBlock block = getUserDataBlock();
      if (block != null) {
        FieldData data = block.getFieldData(sandbox, this.today, null);
        if (data != null) {
          today.setTimeInMillis(data.getLongValue());
        }
      }
    }
  }

  /**
   * Sets the title.
   * @param field ...
   * @param viewId ...
   * @param loc ...
   */
  private static void applyFieldTitle(ReferenceField field, int viewId, String loc) {
    // Only view ids inside the viewNameKeys table get a title. For example, a Current field for
    // view 7 gets the "Current" pattern filled with that view's name. Negative view ids from view
    // providers get no title here and get their default text in validateWith instead.
    if (viewId < FieldListProvider.viewNameKeys.length && viewId >= 0) {
      String viewName = ExtResourceBundle.lookupApiString(FieldListProvider.resources, FieldListProvider.viewNameKeys[viewId]);
      field.setTitle(MessageFormat.format(ExtResourceBundle.lookupApiString(messages, loc), viewName));
    }
  }

  // BEGIN: PermanentFieldDataProvider methods

  /**
   * Returns the cache of the provider.
   * @return cache of the provider.
   */
  @Override
  public FieldDataProviderProvider getFDPHolder(Sandbox b) {
    // Global keeps its own field data providers, so it is its own holder.
    return this;
  }

  /**
   * @see com.selsaza.psnext.fieldengine.PermanentFieldDataProvider#getFieldDataProvider()
   */
  @Override
  public FieldDataProvider getFieldDataProvider() {
    return this;
  }

  // END: PermanentFieldDataProvider methods

  public static String getViewName(Sandbox sandbox, int provider) {
    // Ids 0 to 33 use the static name table. Ids below -1 are looked up as view providers, in the
    // current sandbox when none is passed. Everything else, and any unresolved provider, gives the
    // "UnknownViewName" text.
    if (provider < 34 && provider >= 0) {
      return FieldListProvider.viewNames[provider];
    } else if (provider < -1) {
      if (sandbox == null) {
        sandbox = Util.getCurrentSandbox();
      }
      if (sandbox != null) {
        FieldListProvider.LoopOn p = sandbox.getViewProvider(provider);
        if (p != null) {
          return p.toString();
        }
      }
    }
    // The number shown is the negated id: provider -7 with no matching view gives "7", while -1
    // gives "1" and 40 gives "-40".
    return MessageFormat.format(messages.getString("UnknownViewName"), Integer.toString(-provider));
  }

  // BEGIN: User Field classes

  /**
   * This class exposes the "Today" date.
   */
  protected static class TodayField extends DefaultField {
    public static final long serialVersionUID = -7066134949904337058L;

    public TodayField() {}
    /**
     * The constructor sets option one, but the isOptionOne override below decides the value at
     * each call.
     */
    public TodayField(Sandbox sandbox) {
      super(0, 0, 1, messages, "Today", new FieldDateData(sandbox), FieldDataOperator.getMinOperator());
      setOptionOne(true);
      setLabel("fldGlobal.Today");
    }

    @Override
    public boolean isOptionOne() {
      // True in an interactive process and false on a server or in batch mode. That result gates
      // both storeData and Global.updateCalendar.
      return !Util.isServer() && !Util.isBatchMode();
    }

    @Override
    public void storeData(FieldSandbox sandbox, FieldDataProvider fdp, FieldData aD, Slot slot, FieldContext context) throws FieldPutDataException {
      // Outside server and batch mode the store is silently skipped. Otherwise a rejected put
      // raises FieldPutDataException, and a provider that tracks modification is marked modified.
      if (!isOptionOne()) {
        UserDataBlock block = ((Global)fdp).getUserDataBlock();
        if (block != null) {
          if (!block.putFieldData(sandbox, this, fdp, aD, slot)) {
            throw new FieldPutDataException(messages.getString("Bad_data_format"));
          }
          if (fdp instanceof ModifyTracker) {
            ((ModifyTracker)fdp).markModified();
          }
        }
      }
    }

    @Override
    public String getLabelName(boolean partList) {
      return "Today";
    }

    @Override
    public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider data, Slot slot) {
      // Always reads the sandbox's today rather than the user data block; the stored value reaches
      // a calendar only through Global.updateCalendar.
      return new FieldDateData(sandbox, ((Sandbox)sandbox).getToday(), true);
    }

    @Override
    public boolean isSynthetic() {
      return true;
    }
  }

  /**
   * Class CurrentField.
   * This class exposes the current field view.
   */
  public static class CurrentField extends FancyNamedReferenceFieldWithRemap {
    public static final long serialVersionUID = 8457050054730058971L;

    public CurrentField() {}
    /**
     * Constructor for CurrentField.
     * @param viewId the origional view id.
     * @param referenceId the fetch argument ID.
     * @param flags tags.
     * @param name ...
     * @param sandbox ...
     */
    public CurrentField(int viewId, int referenceId, int flags, XMLFieldItem name, Sandbox sandbox) {
      // The view id is set after the superclass constructor, so setFieldTitle sees the right id.
      // The reference id goes to the superclass as its first argument.
      super(referenceId, flags, name, sandbox);
      setOptionOne(true);
      this.viewId = viewId;
      setFieldTitle(this, viewId, "Current");
    }

    @Override
    public boolean matchesField(Field field) {
      // CurrentProjectField and the other subclasses count as CurrentField here, so matching
      // depends only on the view id.
      return field instanceof CurrentField && ((CurrentField)field).viewId == viewId;
    }

    /**
     * Constructor for CurrentField.
     * @param viewId the original view id.
     * @param referenceId the fetch argument ID.
     * @param name ...
     * @param sandbox ...
     */
    public CurrentField(int viewId, int referenceId, XMLFieldItem name, Sandbox sandbox) {
      this(viewId, referenceId, 0, name, sandbox);
    }

    /**
     * Constructor for CurrentField.
     * @param referenceId the reference ID.
     * @param viewId the original view id.
     * @param name ...
     * @param sandbox ...
     */
    public CurrentField(Sandbox sandbox, FieldListProvider name, int viewId, int referenceId) {
      // Used by validate for view providers: there is no title key for the provider's negative id,
      // so the default text comes from the provider's own toString.
      this(viewId, referenceId, 0, null, sandbox);
      setDefaultText(MessageFormat.format(messages.getString("Current"), name));
    }

    @Override
    public boolean matchesProvider(int _viewId) {
      // A field matches a provider id when that id equals either its own provider id or the view
      // id it points at.
      return _viewId == getProviderId() || _viewId == viewId;
    }

    @Override
    public String buildTitle(FieldSandbox b) {
      // Rebuilt at each validation by FancyNamedReferenceField.validateWith, so the title follows
      // view renames.
      return MessageFormat.format(messages.getString("Current"), getViewName((Sandbox)b, viewId));
    }

    @Override
    public boolean isLoop() {
      return false;
    }

    @Override
    public Object getReference(FieldSandbox sandbox, FieldDataProvider data) {
      if (sandbox instanceof Sandbox) {
        // The value is the sandbox's current record for the view; a sandbox that is not a Sandbox
        // gives null.
        return ((Sandbox)sandbox).getCurrent(viewId);
      }
      return null;
    }

    @Override
    public ExtIterator getIterator(FieldSandbox sandbox) {
      if (sandbox instanceof Sandbox) {
        // Exposes the fields of the view's field list, so formulas can reach fields of the current
        // record.
        return ((Sandbox)sandbox).viewFieldListFor(viewId).getFields();
      }
      return null;
    }

    @Override
    public boolean validateWith(FieldSandbox b, HashSet p) {
      // If this field is already in the validation set, validation stops early and succeeds.
      if (containsExact(p)) {
        return true;
      }
      // Negative view ids belong to view providers. A provider that no longer exists fails
      // validation, and an existing one refreshes the default text from its name before the
      // superclass check runs.
      if (viewId < 0) {
        ViewFieldListProvider c = ((Sandbox)b).getViewProvider(viewId);
        if (c == null) {
          return false;
        }
        setDefaultText(MessageFormat.format(messages.getString("Current"), c));
      }
      // The superclass then sets the default text again from buildTitle before delegating further.
      return super.validateWith(b, p);
    }
  }

  /**
   * Class CurrentProjectField.
   */
  protected static class CurrentProjectField extends CurrentField {
    public static final long serialVersionUID = -2361431110888280769L;

    public CurrentProjectField() {}
    public CurrentProjectField(Sandbox sandbox) {
      super(1, 1, 0, new XMLFieldItem("[CurProject]"), sandbox);
    }

    @Override
    public Object getReference(FieldSandbox sandbox, FieldDataProvider data) {
      // The current project depends on the sandbox's context id rather than on the view id. The
      // cast assumes a Sandbox, unlike the base class, which checks.
      return ((Sandbox)sandbox).getCurrentProject(((Sandbox)sandbox).contextId);
    }
  }

  /**
   * Class CurrentTaskField.
   */
  protected static class CurrentTaskField extends CurrentField {
    public static final long serialVersionUID = 6727715977232649415L;

    public CurrentTaskField() {}
    public CurrentTaskField(Sandbox sandbox) {
      super(2, 2, new XMLFieldItem("[CurTask]"), sandbox);
    }

    @Override
    public Object getReference(FieldSandbox sandbox, FieldDataProvider data) {
      // Like the project field, the current task is chosen by the sandbox's context id.
      return ((Sandbox)sandbox).getCurrentTask(((Sandbox)sandbox).contextId);
    }
  }

  /**
   * Class CurrentLaborResourceField.
   */
  protected static class CurrentLaborResourceField extends CurrentField {
    public static final long serialVersionUID = 8214044787039331041L;

    public CurrentLaborResourceField() {}
    public CurrentLaborResourceField(Sandbox sandbox) {
      super(6, 3, new XMLFieldItem("[CurRes]"), sandbox);
    }

    @Override
    public Object getReference(FieldSandbox sandbox, FieldDataProvider data) {
      // The current labor resource comes from the sandbox with no view or context argument.
      return ((Sandbox)sandbox).getCurrentLaborResource();
    }
  }

  /**
   * Class CurrentCostField.
   */
  protected static class CurrentCostField extends CurrentField {
    public static final long serialVersionUID = 8214044787039331042L;

    public CurrentCostField() {}
    public CurrentCostField(Sandbox sandbox) {
      super(11, 4, new XMLFieldItem("[CurCost]"), sandbox);
    }

    @Override
    public Object getReference(FieldSandbox sandbox, FieldDataProvider data) {
      // The current cost comes from the sandbox with no view or context argument.
      return ((Sandbox)sandbox).getCurrentCost();
    }
  }

  /**
   * Class CurrentLocaleField.
   */
  public static class CurrentLocaleField extends DefaultField {
    public static final long serialVersionUID = 12545456757578689L;

    public CurrentLocaleField() {}
    public CurrentLocaleField(Sandbox sandbox) {
      super(0, 44, 1, messages, "CurrentLocale", null, new FieldStringData(sandbox), FieldDataOperator.getParentOperator());
      setOptionOne(true);
    }

    @Override
    public String getLabelName(boolean partList) {
      return "CurrentLocale";
    }

    @Override
    public boolean isWritable(FieldSandbox sandbox, FieldDataProvider fdp, Slot aSlot, FieldContext context) {
      return false;
    }

    @Override
    public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider data, Slot slot) {
      // Gives the country code of the JVM default locale, for example "US" for en_US, and an empty
      // string when that locale has no country. The sandbox has no effect on it.
      return new FieldStringData(sandbox, Locale.getDefault().getCountry());
    }
  }

  /**
   * Class ColHeaderField.
   */
  public static class ColHeaderField extends DefaultField {
    public static final long serialVersionUID = 12545456757578688L;

    public ColHeaderField() {}
    public ColHeaderField(Sandbox sandbox) {
      super(0, 42, 1, messages, "MatrixColHeader", null, new FieldStringData(sandbox), FieldDataOperator.getParentOperator());
      setOptionOne(true);
    }

    @Override
    public String getLabelName(boolean partList) {
      return "MatrixColHeader";
    }

    @Override
    public boolean isWritable(FieldSandbox sandbox, FieldDataProvider fdp, Slot aSlot, FieldContext context) {
      return false;
    }

    @Override
    public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider data, Slot slot) {
      // The column header text is auxState of the sandbox's iterator provider; without a provider
      // or state the field has no value.
      if (sandbox instanceof Sandbox) {
        FieldIteratorProvider iter = ((Sandbox)sandbox).getIteratorProvider();
        if (iter != null ) {
          if (iter.auxState != null) {
            return new FieldStringData(sandbox, iter.auxState.toString());
          }
        }
      }
      return null;
    }
  }

  /**
   * Class RowHeaderField.
   */
  public static class RowHeaderField extends DefaultField {
    public static final long serialVersionUID = 12545456757578688L;

    public RowHeaderField() {}
    public RowHeaderField(Sandbox sandbox) {
      super(0, 43, 1, messages, "MatrixRowHeader", null, new FieldStringData(sandbox), FieldDataOperator.getParentOperator());
      setOptionOne(true);
    }

    @Override
    public String getLabelName(boolean partList) {
      return "MatrixRowHeader";
    }

    @Override
    public boolean isWritable(FieldSandbox sandbox, FieldDataProvider fdp, Slot aSlot, FieldContext context) {
      return false;
    }

    @Override
    public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider data, Slot slot) {
      // The row header text is the iterator provider's context, the counterpart of auxState used
      // for column headers.
      if (sandbox instanceof Sandbox) {
        FieldIteratorProvider iter = ((Sandbox)sandbox).getIteratorProvider();
        if (iter != null) {
          if (iter.context != null) {
            return new FieldStringData(sandbox, iter.context.toString());
          }
        }
      }
      return null;
    }
  }

  // argument field classes
  /**
   * Class GlobalReferenceField.
   */
  public static class GlobalReferenceField extends ReferenceField {
    public static final long serialVersionUID = -7876396644591984400L;

    public GlobalReferenceField() {}
    public GlobalReferenceField(int providerId, int referenceId, Sandbox sandbox) {
      // Unlike the fancy named fields, this one keeps the given provider id and gets a fixed
      // localized name.
      super(providerId, referenceId, 16, messages, "GlobalFld", new FieldReferenceData(sandbox), FieldDataOperator.getParentOperator());
    }

    @Override
    public boolean isLoop() {
      return false;
    }

    @Override
    public Object getReference(FieldSandbox sandbox, FieldDataProvider data) {
      // The value is the sandbox's Global itself, and its fields are what getIterator exposes.
      return ((Sandbox)sandbox).getGlobal();
    }

    @Override
    public String getLabelName(boolean partList) {
      return "[Global]";
    }

    @Override
    public ExtIterator getIterator(FieldSandbox sandbox) {
      if (sandbox instanceof Sandbox) {
        return ((Sandbox)sandbox).getGlobal().getFields();
      }
      return null;
    }

    @Override
    public Object resolveSelf(FieldSandbox sandbox) {
      // A negative provider id means the field was made for a view provider. Its field id is
      // looked up there and this field is kept when nothing is found. Positive ids defer to
      // ReferenceField.
      if (getProviderId() < 0) {
        FieldListProvider provider = ((Sandbox)sandbox).getViewProvider(getProviderId());
        if (provider != null) {
          Field f2 = provider.getFieldById(getFieldId());
          if (f2 != null) {
            return f2;
          }
        }
        return this;
      } else {
        return super.resolveSelf(sandbox);
      }
    }
  }

  /**
   * Class SelectedField.
   */
  public static class SelectedField extends FancyNamedReferenceField {
    public static final long serialVersionUID = -4109365679122080316L;

    public SelectedField() {}
    public SelectedField(int viewId, int fetchId, XMLFieldItem name, Sandbox sandbox) {
      this(viewId, fetchId, 0, name, sandbox);
    }

    public SelectedField(int viewId, int fetchId, int flags, XMLFieldItem name, Sandbox sandbox) {
      // Bit 0x10 is always set; FancyNamedReferenceField adds it again, which leaves the flags
      // unchanged.
      super(fetchId, flags | 0x10, name, sandbox);
      this.viewId = viewId;
      setFieldTitle(this, viewId, "Selected");
    }

    @Override
    public String buildTitle(FieldSandbox b) {
      return MessageFormat.format(messages.getString("Selected"), getViewName((Sandbox)b, viewId));
    }

    @Override
    public boolean isLoop() {
      return true;
    }

    @Override
    public Object getReference(FieldSandbox sandbox, FieldDataProvider data) {
      if (sandbox instanceof Sandbox) {
        Sandbox s2 = (Sandbox)sandbox;
        // The selection comes from the first source available: the active iterator provider, then
        // the instance state, then the Global's view collection for the context id. A sandbox that
        // is not a Sandbox gives an empty iterator.
        FieldIteratorProvider fip = s2.activeIteratorProvider;
        if (fip != null) {
          return fip.getIterator(viewId);
        }
        InstanceState instanceState = s2.getInstanceState();
        if (instanceState != null) {
          return instanceState.getObjectIterator(viewId);
        }
        return s2.getGlobal().getViewIterator(s2.contextId,  viewId);
      }
      return new LinkedNodeList.EmptyListItr();
    }

    @Override
    public ExtIterator getIterator(FieldSandbox sandbox) {
      if (sandbox instanceof Sandbox) {
        // Uses fieldListFor rather than viewFieldListFor, unlike the Current, Grouped and All
        // fields.
        return ((Sandbox)sandbox).fieldListFor(viewId).getFields();
      }
      return null;
    }
  }

  /**
   * Class SelectedWPField.
   */
  protected static class SelectedWPField extends ReferenceField {
    public static final long serialVersionUID = -3358966848653046321L;

    public SelectedWPField() {}
    public SelectedWPField(int referenceId, XMLFieldItem name, Sandbox sandbox) {
      // The field list comes from view 2, the same view id that curTask uses.
      super(0, referenceId, 16, messages, "Selected_Workpackages", name, new FieldReferenceData(sandbox), FieldDataOperator.getParentOperator());
    }

    @Override
    public boolean isLoop() {
      return true;
    }

    @Override
    public Object getReference(FieldSandbox sandbox, FieldDataProvider data) {
      if (sandbox instanceof Sandbox) {
        FieldIteratorProvider fip = ((Sandbox)sandbox).activeIteratorProvider;
        if (fip != null) {
          // Only the active iterator provider's task list is used; without it the result is an
          // empty iterator.
          LinkedNodeList taskList = fip.getTasks();
          if (taskList != null) {
            return taskList.nodeIterator();
          }
        }
      }
      return  new LinkedNodeList.EmptyListItr();
    }

    @Override
    public ExtIterator getIterator(FieldSandbox sandbox) {
      if (sandbox instanceof Sandbox) {
        // The fields offered are those of view 2, the same view the task Current field points at.
        return ((Sandbox)sandbox).fieldListFor(2).getFields();
      }
      return null;
    }
  }

  /**
   * Class PreviousField.
   * This class represents the so-called "Previous" fields.
   */
  protected static class PreviousField extends FancyNamedReferenceField {
    public static final long serialVersionUID = 8457050054730058971L;

    public PreviousField() {}
    public PreviousField(int viewId, int referenceId, XMLFieldItem name, Sandbox sandbox) {
      // Previous fields point at the record processed before the current one; the superclass
      // constructor adds 0x10 to the flags.
      super(referenceId, 16, name, sandbox);
      setOptionOne(true);
      this.viewId = viewId;
      setFieldTitle(this, viewId, "Previous");
    }

    @Override
    public String buildTitle(FieldSandbox b) {
      return MessageFormat.format(messages.getString("Previous"), getViewName((Sandbox)b, viewId));
    }

    @Override
    public boolean isLoop() {
      return false;
    }

    @Override
    public Object getReference(FieldSandbox sandbox, FieldDataProvider data) {
      if (sandbox instanceof Sandbox && ((Sandbox)sandbox).getIteratorProvider()  != null) {
        // Without an iterator provider there is no previous record, so the value is null.
        return ((Sandbox)sandbox).getIteratorProvider().getPrevAt(viewId);
      }
      return null;
    }

    @Override
    public ExtIterator getIterator(FieldSandbox sandbox) {
      if (sandbox instanceof Sandbox) {
        return ((Sandbox)sandbox).fieldListFor(viewId).getFields();
      }
      return null;
    }
  }

  /**
   * Class ProcessingParentRollupField.
   */
  protected static class ProcessingParentRollupField extends DefaultField {
    public static final long serialVersionUID = 12545456757578688L;

    public ProcessingParentRollupField() {}

    public ProcessingParentRollupField(Sandbox sandbox) {
      // The field is read-only and shows Global's processingParentRollup flag.
      super(0, 25, 1, messages, "ProcessingParentRollupFld", null, new FieldBooleanData(sandbox), FieldDataOperator.getParentOperator());
      setLabel("fldGlobal.ProcessingGanttParentRollup");
      setOptionOne(true);
    }

    @Override
    public String getLabelName(boolean partList) {
      return "ParentRollup";
    }

    @Override
    public boolean isWritable(FieldSandbox sandbox, FieldDataProvider fdp, Slot aSlot, FieldContext context) {
      return false;
    }

    @Override
    public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider data, Slot slot) {
      // Any provider other than a Global is swapped for the sandbox's Global, so the flag can be
      // read from any record.
      if (!(data instanceof Global)) {
        data = ((Sandbox)sandbox).getGlobal();
      }
      return new FieldBooleanData(sandbox, ((Global)data).processingParentRollup);
    }
  }

  /**
   * Reference to the linked projects.
   */
  protected static class ProjectReferenceField extends ReferenceField {
    public static final long serialVersionUID = -8597725303373309045L;

    public ProjectReferenceField() {}
    public ProjectReferenceField(int referenceId,  Sandbox sandbox) {
      super(0, referenceId, 16, messages, "Project",
            new FieldReferenceData(sandbox), FieldDataOperator.getParentOperator());
    }

    @Override
    public boolean isLoop() {
      return true;
    }

    @Override
    public String getLabelName(boolean partList) {
      return "[Project]";
    }

    @Override
    public Object getReference(FieldSandbox sandbox, FieldDataProvider data) {
      if (sandbox instanceof Sandbox) {
        // The projects come from the sandbox's project iterator, called with a fixed argument.
        return ((Sandbox)sandbox).getProjectIterator(164033L);
      }
      return new LinkedNodeList.EmptyListItr();
    }
    @Override
    public ExtIterator getIterator(FieldSandbox sandbox) {
      if (sandbox instanceof Sandbox) {
        // The fields offered are those of view 1, the same view curProject uses.
        return ((Sandbox)sandbox).fieldListFor(1).getFields();
      }
      return null;
    }
  }

  /**
   * Class AllHCReferenceField.
   */
  public static class AllHCReferenceField extends FancyNamedReferenceField {
    public static final long serialVersionUID = 6685711004329789592L;
    /**
     * Kept apart from the inherited viewId, which this class never sets. Titles, references and
     * field lists all use this value.
     */
    public int hierarchyViewId;

    public AllHCReferenceField() {}
    public AllHCReferenceField(Sandbox sandbox, int viewId, int referenceId) {
      super(referenceId, 16, null, sandbox);
      this.hierarchyViewId = viewId;
      setFieldTitle(this, viewId, "AllHierarchical");
      // Only ids that getReference can serve pass the check. A new hierarchy needs a case added
      // both in isIteratorBacked and in getReference.
      Verify.check(isIteratorBacked(), "You need to add an iterator for your fdp to getFieldDataProviders (and to hasIterator)");
    }

    @Override
    public String buildTitle(FieldSandbox b) {
      return MessageFormat.format(messages.getString("AllHierarchical"), getViewName((Sandbox)b, hierarchyViewId));
    }

    @Override
    public boolean isLoop() {
      return true;
    }

    private boolean isIteratorBacked() {
        // Must list exactly the cases getReference serves, since the constructor uses it to reject
        // unsupported view ids.
        switch (hierarchyViewId) {
        case 7:
        case 8:
        case 9:
        case 19:
          return true;
        default:
          return false;
        }
      }

    @Override
    public Object getReference(FieldSandbox sandbox, FieldDataProvider data) {
      Sandbox s2 = (Sandbox)sandbox;
      // Each case walks the full subtree of the matching hierarchy. An id outside the cases gives
      // null, which the constructor check is there to prevent.
      switch (hierarchyViewId) {
      case 7:
        return s2.getOrganizations().getSubtreeIterator();
      case 8:
        return s2.getJobClasses().getSubtreeIterator();
      case 9:
        return s2.getSkills().getSubtreeIterator();
      case 19:
        return s2.getPortfolioFolders().getSubtreeIterator();
      default:
      }
      return null;
    }

    @Override
    public ExtIterator getIterator(FieldSandbox sandbox) {
      if (sandbox instanceof Sandbox) {
        return ((Sandbox)sandbox).fieldListFor(hierarchyViewId).getFields();
      }
      return null;
    }
  }


  /**
   * Class AllUserReferenceField.
   */
  public static class AllUserReferenceField extends ReferenceField {
    public static final long serialVersionUID = 6685711004329789592L;

    public AllUserReferenceField() {}
    public AllUserReferenceField(FieldSandbox sandbox) {
      super(0, 72, 16, messages, "UserRef", null, new FieldReferenceData(sandbox), FieldDataOperator.getParentOperator());
    }

    @Override
    public boolean isLoop() {
      return true;
    }

    @Override
    public Object getReference(FieldSandbox sandbox, FieldDataProvider data) {
      // The value iterates every user in the sandbox's user list, and the fields offered are the
      // user fields.
      return ((Sandbox)sandbox).getUserList().allIterator();
    }

    @Override
    public ExtIterator getIterator(FieldSandbox sandbox) {
      if (sandbox instanceof Sandbox) {
        return ((Sandbox)sandbox).getUserFields().getFields();
      }
      return null;
    }
  }

  /**
   * Class AllResourceReferenceField.
   */
  public static class AllResourceReferenceField extends ReferenceField {
    public static final long serialVersionUID = 6685711004329789592L;

    public AllResourceReferenceField() {}
    public AllResourceReferenceField(FieldSandbox sandbox) {
      super(0, 73, 16, messages, "ResRef", null, new FieldReferenceData(sandbox), FieldDataOperator.getParentOperator());
    }

    @Override
    public boolean isLoop() {
      return true;
    }

    @Override
    public Object getReference(FieldSandbox sandbox, FieldDataProvider data) {
      // The value iterates every resource in the sandbox's resource list.
      return ((Sandbox)sandbox).getResourceList().allIterator();
    }

    @Override
    public ExtIterator getIterator(FieldSandbox sandbox) {
      if (sandbox instanceof Sandbox) {
        return ((Sandbox)sandbox).getResourceFields().getFields();
      }
      return null;
    }
  }

  /**
   * Class AllCostReferenceField.
   */
  public static class AllCostReferenceField extends ReferenceField {
    public static final long serialVersionUID = 6685711004329789592L;

    public AllCostReferenceField() {}
    public AllCostReferenceField(FieldSandbox sandbox) {
      super(0, 74, 16, messages, "CostRef", null, new FieldReferenceData(sandbox), FieldDataOperator.getParentOperator());
    }

    @Override
    public boolean isLoop() {
      return true;
    }

    @Override
    public Object getReference(FieldSandbox sandbox, FieldDataProvider data) {
      // The value iterates every cost in the sandbox's cost list.
      return ((Sandbox)sandbox).getCostList().allIterator();
    }

    @Override
    public ExtIterator getIterator(FieldSandbox sandbox) {
      if (sandbox instanceof Sandbox) {
        return ((Sandbox)sandbox).getCostFields().getFields();
      }
      return null;
    }
  }

  /**
   * Class AllCostCategoryReferenceField.
   */
  public static class AllCostCategoryReferenceField extends ReferenceField {
    public static final long serialVersionUID = 6685711004329789592L;

    public AllCostCategoryReferenceField() {}
    public AllCostCategoryReferenceField(FieldSandbox sandbox) {
      super(0, 41, 16, messages, "CostCategoryRef", null, new FieldReferenceData(sandbox), FieldDataOperator.getParentOperator());
    }

    @Override
    public boolean isLoop() {
      return true;
    }

    @Override
    public Object getReference(FieldSandbox sandbox, FieldDataProvider data) {
      // The value iterates the sandbox's cost categories, and the fields offered are the cost
      // category fields.
      return ((Sandbox)sandbox).getCostCategoryIterator();
    }

    @Override
    public ExtIterator getIterator(FieldSandbox sandbox) {
      if (sandbox instanceof Sandbox) {
        return ((Sandbox)sandbox).getCostCategoryFields().getFields();
      }
      return null;
    }
  }

  /**
   * Class AllWorkspaceReferenceField.
   */
  public static class AllWorkspaceReferenceField extends ReferenceField {
    public static final long serialVersionUID = 6685711004329789592L;

    public AllWorkspaceReferenceField() {}
    public AllWorkspaceReferenceField(FieldSandbox sandbox) {
      super(0, 85, 16, messages, "WorkspaceRef", null, new FieldReferenceData(sandbox), FieldDataOperator.getParentOperator());
    }

    @Override
    public boolean isLoop() {
      return true;
    }

    @Override
    public Object getReference(FieldSandbox sandbox, FieldDataProvider data) {
      // The workspaces come from the sandbox, called with the fixed argument -1L.
      return ((Sandbox)sandbox).getWorkspaces(-1L);
    }

    @Override
    public ExtIterator getIterator(FieldSandbox sandbox) {
      if (sandbox instanceof Sandbox) {
        // The fields offered are those of view 33, the same view the [CurWS] Current field uses.
        return ((Sandbox)sandbox).fieldListFor(33).getFields();
      }
      return null;
    }
  }

  /**
   * Class SpecificField.
   */
  protected static class SpecificField extends FancyNamedReferenceField {
    public static final long serialVersionUID = 8457050054730059971L;

    public SpecificField() {}
    public SpecificField(int viewId, int referenceId, XMLFieldItem name, Sandbox sandbox) {
      // Specific fields carry bit 16 in their flags and start with option one set.
      super(referenceId, 16, name, sandbox);
      setOptionOne(true);
      this.viewId = viewId;
      setFieldTitle(this, viewId, "Specific");
    }

    @Override
    public String buildTitle(FieldSandbox b) {
      return MessageFormat.format(messages.getString("Specific"), getViewName((Sandbox)b, viewId));
    }

    @Override
    public boolean isLoop() {
      return false;
    }

    @Override
    public Object getReference(FieldSandbox sandbox, FieldDataProvider data) {
      if (sandbox instanceof Sandbox && ((Sandbox)sandbox).getIteratorProvider()  != null) {
        // The value is the iterator provider's current base record for the view; without an
        // iterator provider it is null.
        return ((Sandbox)sandbox).getIteratorProvider().getCurrentBase(viewId);
      }
      return null;
    }

    @Override
    public ExtIterator getIterator(FieldSandbox sandbox) {
      if (sandbox instanceof Sandbox) {
        return ((Sandbox)sandbox).fieldListFor(viewId).getFields();
      }
      return null;
    }
  }

  /**
   * Class LoggedInUserField.
   */
  protected static class LoggedInUserField extends UserNameField {
    public static final long serialVersionUID = 6470373095223639919L;
    public LoggedInUserField() {}
    public LoggedInUserField(Sandbox sandbox) {
      // The flag value and reference id 28 are passed through to UserNameField unchanged.
      super(sandbox, 0, 28, 67108865, messages, "LoggedInUserFld", null);
      setLabel("fldGlobal.LoggedInUser");
    }

    /**
     * An empty override, so writing this field never changes the user.
     */
    @Override
    public void setUser(FieldSandbox b, FieldDataProvider fdp, BasicUser user) {
    }

    @Override
    public boolean isOptionOne() {
      // Always true, whatever was set through setOptionOne.
      return true;
    }

    @Override
    public GridCellRenderer getRenderer(FieldCellRendererContainer rc) {
      // Shown as plain text and offered no editor, so the grid cannot edit it.
      return new GridCellTextRenderer();
    }

    @Override
    public GridCellEditor getEditor(FieldCellEditorContainer ec) {
      return null;
    }

    @Override
    public BasicUser lookupUser(FieldSandbox sandbox, FieldDataProvider data) {
      // In the client process the client's current user is used directly and the sandbox is
      // ignored. Elsewhere the user comes from the sandbox's session, and a missing session or a
      // non-Sandbox gives null.
      if (Util.isClient()) {
        return Client.getCurrentUser();
      }
      BasicUser res = null;
      if (sandbox instanceof Sandbox) {
        final SessionData sessionData = ((Sandbox)sandbox).getSessionData();
        if (sessionData != null) {
          if (sessionData.getClientID() == 1) {
            long userId = sessionData.getInternalPersonID();
            if (userId > 0L) {
              res = ((Sandbox)sandbox).getUserList().findByPersonId(userId);
            }
            if (res == null) {
              // create a temporary fake user.
              res = new BasicUser() {
                  @Override
                  public String getLoginID() {
                    return sessionData.getLoginID();
                  }

                  @Override
                  public String getDisplayName2() {
                    return sessionData.getUserName();
                  }

                  @Override
                  public long getPersonID() {
                    return sessionData.getInternalPersonID();
                  }

                  @Override
                  public long getInternalID() {
                    return sessionData.getInternalPersonID();
                  }
                };
            }
          } else { // non client
            // For any other client id the user has no identity: both ids are 0, and the display
            // name equals the login id.
            res = new BasicUser() {
              @Override
              public String getLoginID() {
                // The client id is read again at each call, and the name is chosen from it: 1, 2
                // and 3 have their own localized names, and any other value gets the unknown-user
                // name.
                switch (sessionData.getClientID()) {
                  case 1:
                    return messages.getString("DefaultClientUserName");
                  case 2:
                    return messages.getString("DefaultConfigurationUserName");
                  case 3:
                    return messages.getString("DefaultScheduledJobUserName");
                  default:
                    return messages.getString("DefaultUnknownUserName");
                }
              }

              @Override
              public String getDisplayName2() {
                return getLoginID();
              }

              @Override
              public long getPersonID() {
                return 0L;
              }

              @Override
              public long getInternalID() {
                return 0L;
              }
            };
          }
        }
      }
      return res;
    }
  }

  /**
   * Class WorkScheduleField.
   */
  public static class WorkScheduleField extends DefaultField {
    public static final long serialVersionUID = 145466618509426105L;

    public WorkScheduleField() {}
    public WorkScheduleField(Sandbox sandbox) {
      super(0, 26, 1, messages, "Calendar", null, new FieldWorkScheduleData(sandbox), FieldDataOperator.getParentOperator());
      setLabel("fldGlobal.ReportCalendar");
      setOptionOne(true);
    }

    @Override
    public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider data, Slot slot) {
      // The schedule of the sandbox's iterator provider is used when there is one; otherwise the
      // sandbox's default work schedule is used.
      WorkSchedule workSchedule = null;
      if (sandbox instanceof Sandbox) {
        FieldIteratorProvider iter = ((Sandbox)sandbox).getIteratorProvider();
        if (iter != null) {
          workSchedule = iter.getSchedule();
        }
      }
      if (workSchedule == null) {
        workSchedule = sandbox.getWorkScheduleList().getDefault();
      }
      return new FieldWorkScheduleData(sandbox, workSchedule);
    }
  }

  public static class VersionIDField extends DefaultField {
    public static final long serialVersionUID = -7066134949904337060L;

    public VersionIDField() {}
    public VersionIDField(Sandbox sandbox, int providerId, int fieldId, ColDef def) {
      // The id is shown with no decimals, and the column definition links the field to its
      // database column.
      super(providerId, fieldId, 1, messages, "VersionID", new FieldDoubleData(sandbox), FieldDataOperator.getParentOperator(), new FieldDoubleData.doubleFormat(0, false));
      setOptionOne(true);
      setColDef(def);
    }

    @Override
    public String getLabelName(boolean partList) {
      return "VersionID";
    }

    @Override
    public boolean isWritable(FieldSandbox sandbox, FieldDataProvider fdp, Slot aSlot, FieldContext context) {
      return false;
    }

    @Override
    public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider data, Slot slot) {
      // A provider that is a ProjectIDProvider gives its version; any other gives -1.
      if (data instanceof ProjectIDProvider) {
        return new FieldIntegerData(sandbox, ((ProjectIDProvider)data).getVersion());
      } else {
        return new FieldIntegerData(sandbox, -1);
      }
    }
  }

  public static class InternalIDField extends DefaultField {
    public static final long serialVersionUID = -7066134949904337060L;

    public InternalIDField() {}
    public InternalIDField(Sandbox sandbox, int providerId, int fieldId, ColDef def) {
      // Set up like VersionIDField, but it reports the internal id of the provider.
      super(providerId, fieldId, 1, messages, "InternalID", new FieldDoubleData(sandbox), FieldDataOperator.getParentOperator(), new FieldDoubleData.doubleFormat(0, false));
      setOptionOne(true);
      setColDef(def);
    }

    @Override
    public String getLabelName(boolean partList) {
      return "InternalID";
    }

    @Override
    public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider data, Slot slot) {
      // Only an InternalIdProvider gives its internal id, as a double; any other provider gives
      // -1.0.
      if (data instanceof InternalIdProvider) {
        return new FieldDoubleData(sandbox, data.getInternalId());
      } else {
        return new FieldDoubleData(sandbox, -1.0);
      }
    }

    /**
     * @see com.selsaza.psnext.fieldengine.Field#isWritable(com.selsaza.psnext.fieldengine.FieldSandbox, com.selsaza.psnext.fieldengine.FieldDataProvider, com.selsaza.psnext.util.Slot, com.selsaza.psnext.fieldengine.FieldContext)
     */
    @Override
    public boolean isWritable(FieldSandbox sandbox, FieldDataProvider fdp, Slot aSlot, FieldContext context) {
      return false;
    }
  }

  /**
   * Class LastSelectedLayoutField.
   */
  protected static class LastSelectedLayoutField extends DefaultField {
    public static final long serialVersionUID = 1L;

    public LastSelectedLayoutField() {}
    public LastSelectedLayoutField(Sandbox sandbox) {
      super(0, 83, 1, messages, "LastSelectedLayoutFld", null, new FieldStringData(sandbox), FieldDataOperator.getParentOperator());
      // The cast picks the String overload of setLabel.
      setLabel((String)null);
      setOptionOne(true);
    }

    @Override
    public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider data, Slot slot) {
      // Shows the name of the layout item stored under the sandbox's context id. A missing item,
      // or a provider that is not a Global, gives an empty string rather than null.
      String layoutName = "";
      if (data instanceof Global) {
        LayoutItem item = ((Global)data).getLayoutItem(((Sandbox)sandbox).contextId);
        if (item != null) {
          layoutName = item.getName();
        }
      }
      return new FieldStringData(sandbox, layoutName);
    }
  }

  /**
   * Class FancyNamedReferenceField.
   */
  public abstract static class FancyNamedReferenceField extends ReferenceField {
    private static final long serialVersionUID = -4186667824620168569L;

    public FancyNamedReferenceField() {}
    public FancyNamedReferenceField(int providerId, int fieldFlags, XMLFieldItem id, Sandbox sandbox) {
      // The first argument goes into the slot where other reference fields pass their reference
      // id, and subclasses pass their reference id there. Bit 0x10 is always added, and there is
      // no fixed localized name: titles come from buildTitle.
      super(0, providerId, 0x10 | fieldFlags, null, "", id, new FieldReferenceData(sandbox), FieldDataOperator.getParentOperator());
    }

    public int getViewId() {
      return viewId;
    }

    public void setViewId(int viewId) {
      this.viewId = viewId;
    }

    /**
     * The view whose records the field points at. It is public and mutable, and
     * FancyNamedReferenceFieldWithRemap changes it when ids are remapped.
     */
    public int viewId;

    /**
     * Each subclass builds its title from its own message key and the view name.
     */
    public abstract String buildTitle(FieldSandbox b);

    /**
     * @param b ...
     * @param p ...
     */
    @Override
    public boolean validateWith(FieldSandbox b, HashSet p) {
      // The default text is set again at every validation, so the title follows changes of view
      // names.
      super.setDefaultText(buildTitle(b));
      return super.validateWith(b, p);
    }
  }

  /**
   * Class FancyNamedReferenceFieldWithRemap.
   */
  protected abstract static class FancyNamedReferenceFieldWithRemap extends FancyNamedReferenceField {
    public static final long serialVersionUID = 3487556943301323041L;

    public FancyNamedReferenceFieldWithRemap() {}
    public FancyNamedReferenceFieldWithRemap(int providerId, int fieldFlags, XMLFieldItem id, Sandbox sandbox) {
      super(providerId, fieldFlags, id, sandbox);
    }

    // utility methods
    /**
     * ...
     * @param map ...
     * @param p ...
     * @return true is sucessful.
     */
    @Override
    public boolean remapIds(Map map, Set p) {
      // The view id is remapped only when the superclass remap succeeds. The id, widened to long,
      // is looked up as a key; for example, an entry -4L to -9L turns view id -4 into -9. Ids with
      // no entry stay as they are.
      if (super.remapIds(map, p)) {
        Long remappedViewId = (Long)map.get(Util.valueOf((long)viewId));
        if (remappedViewId != null) {
          viewId = remappedViewId.intValue();
        }
        return true;
      }
      return false;
    }

    /**
     * Decides what counts as the same field for resolveSelf: the same subclass kind and the same
     * view id.
     */
    public abstract boolean matchesField(Field field);

    @Override
    public Object resolveSelf(FieldSandbox sandbox) {
      // Prefers the global field that getFieldOf returns (same field id). Otherwise it uses the first field
      // in the global list of the same kind and viewId. If neither exists, DROP mode gives null
      // and other modes keep this field.
      Field newField = ((Sandbox)sandbox).getGlobal().getFieldOf(this);
      if (newField != null && matchesField(newField)) {
        return newField;
      }
      for (Iterator i = ((Sandbox)sandbox).getGlobal().getFields(); i.hasNext();) {
        Field field2 = (Field)i.next();
        if (matchesField(field2)) {
          return field2;
        }
      }
      return sandbox.getUnresolvableMode() != UnresolvableMode.DROP ? (Object)this : null;
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
      // Version 1 marks that the view id follows the superclass data.
      out.writeInt(1); //version
      super.writeExternal(out);
      out.writeInt(viewId);
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
      int version = in.readInt();
      super.readExternal(in);
      // A version of 0 or less skips the view id, which keeps the value the no-argument
      // constructor gave.
      if (version > 0) {
        viewId = in.readInt();
      }
    }
  }

  /**
   * Class AllField.
   * This class exposes the "all" field view.
   */
  protected static class AllField extends FancyNamedReferenceFieldWithRemap {
    public static final long serialVersionUID = -4109365679122080317L;

    public AllField() {}
    public AllField(int viewId, int referenceId, XMLFieldItem name, Sandbox sandbox) {
      // All fields have no Current option and carry bit 16 in their flags.
      super(referenceId, 16, name, sandbox);
      this.viewId = viewId;
      setFieldTitle(this, viewId, "AllView");
    }

    public AllField(Sandbox sandbox, FieldListProvider name, int viewId, int referenceId) {
      this(viewId, referenceId, null, sandbox);
      // Made by validate for view providers, so the default text comes from the provider's name
      // under the "AllHierarchical" key.
      setDefaultText(MessageFormat.format(messages.getString("AllHierarchical"), name));
    }

    @Override
    public boolean matchesField(Field field) {
      return field instanceof AllField  && ((AllField)field).viewId == viewId;
    }

    @Override
    public boolean matchesProvider(int _viewId) {
      // A field matches a provider id when that id equals its own provider id or its view id.
      return _viewId == getProviderId() || _viewId == viewId;
    }

    @Override
    public String buildTitle(FieldSandbox b) {
      return MessageFormat.format(messages.getString("AllHierarchical"), getViewName((Sandbox)b, viewId));
    }

    @Override
    public boolean isLoop() {
      return true;
    }

    @Override
    public Object getReference(FieldSandbox sandbox, FieldDataProvider data) {
      if (sandbox instanceof Sandbox) {
         // Each call builds a new FieldIteratorProvider for the sandbox's context id and asks it
         // for every record of the view, with no filter.
         FieldIteratorProvider fip = new FieldIteratorProvider((Sandbox)sandbox, ((Sandbox)sandbox).contextId);
        return fip.iteratorFor(viewId, (FieldIteratorProvider.FieldIteratorFilterProvider)null);
      }
      return new LinkedNodeList.EmptyListItr();
    }

    @Override
    public ExtIterator getIterator(FieldSandbox sandbox) {
      if (sandbox instanceof Sandbox) {
        return ((Sandbox)sandbox).viewFieldListFor(viewId).getFields();
      }
      return null;
    }

    @Override
    public boolean validateWith(FieldSandbox b, HashSet p) {
      // A field already in the validation set succeeds at once. A view provider that no longer
      // exists fails, and an existing one sets the default text through getViewName.
      if (containsExact(p)) {
        return true;
      }
      if (viewId < 0) {
        if (((Sandbox)b).getViewProvider(viewId) == null) {
          return false;
        }
        setDefaultText(MessageFormat.format(messages.getString("AllHierarchical"), getViewName((Sandbox)b, viewId)));
      }
      return super.validateWith(b, p);
    }
  }

  /**
   * Class GroupedField.
   * This class exposes the grouped field view.
   */
  protected static class GroupedField extends FancyNamedReferenceFieldWithRemap {
    public static final long serialVersionUID = -4109365679122080317L;

    public GroupedField() {}
    public GroupedField(int viewId, int referenceId, XMLFieldItem name, Sandbox sandbox) {
      super(referenceId, 16, name, sandbox);
      this.viewId = viewId;
      setFieldTitle(this, viewId, "Grouped");
    }

    public GroupedField(Sandbox sandbox, FieldListProvider name, int viewId, int referenceId) {
      this(viewId, referenceId, null, sandbox);
      setDefaultText(MessageFormat.format(messages.getString("Grouped"), name));
    }

    @Override
    public boolean matchesField(Field field) {
      return field instanceof GroupedField && ((GroupedField)field).viewId == viewId;
    }

    @Override
    public boolean matchesProvider(int _viewId) {
      return _viewId == getProviderId() || _viewId == viewId;
    }

    @Override
    public String buildTitle(FieldSandbox b) {
      return MessageFormat.format(messages.getString("Grouped"), getViewName((Sandbox)b, viewId));
    }

    @Override
    public boolean isLoop() {
      return true;
    }

    @Override
    public Object getReference(FieldSandbox sandbox, FieldDataProvider data) {
      if (sandbox instanceof Sandbox) {
        FieldIteratorProvider iter = ((Sandbox)sandbox).getIteratorProvider();
        if (iter != null && iter.groupBy != null) {
          // The value is the group of records for the view in the iterator provider's group-by;
          // without grouping it is an empty iterator.
          return iter.groupBy.iterateGroup(viewId);
        }
      }
      return new LinkedNodeList.EmptyListItr();
    }

    @Override
    public ExtIterator getIterator(FieldSandbox sandbox) {
      if (sandbox instanceof Sandbox) {
        return ((Sandbox)sandbox).viewFieldListFor(viewId).getFields();
      }
      return null;
    }

    @Override
    public boolean validateWith(FieldSandbox b, HashSet p) {
      // Same steps as CurrentField.validateWith, using the "Grouped" key.
      if (containsExact(p)) {
        return true;
      }
      if (viewId < 0) {
        ViewFieldListProvider c = ((Sandbox)b).getViewProvider(viewId);
        if (c == null) {
          return false;
        }
        setDefaultText(MessageFormat.format(messages.getString("Grouped"), c));
      }
      return super.validateWith(b, p);
    }
  }

  /**
   * Class TriggerStartField.
   */
  protected static class TriggerStartField extends DefaultField {
    public static final long serialVersionUID = -7066134949904337059L;

    public TriggerStartField() {}
    public TriggerStartField(Sandbox sandbox) {
      // Read-only; the date comes from Global's triggerStart, and the min operator combines
      // values.
      super(0, 54, 1, messages, "TriggerStart", new FieldDateData(sandbox), FieldDataOperator.getMinOperator());
      setOptionOne(true);
      setLabel("fldGlobal.TriggerStart");
    }

    @Override
    public String getLabelName(boolean partList) {
      return "TriggerStart";
    }

    @Override
    public boolean isWritable(FieldSandbox sandbox, FieldDataProvider fdp, Slot aSlot, FieldContext context) {
      return false;
    }

    @Override
    public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider data, Slot slot) {
      // Any provider other than a Global is swapped for the sandbox's Global, so the field works
      // from any record.
      if (!(data instanceof Global)) {
        data = ((Sandbox)sandbox).getGlobal();
      }
      return new FieldDateData(sandbox, getTriggerStartOf((Global)data));
    }
  }

  /**
   * Class TriggerFinishField.
   */
  protected static class TriggerFinishField extends DefaultField {
    public static final long serialVersionUID = -7066134949904337057L;

    public TriggerFinishField() {}
    public TriggerFinishField(Sandbox sandbox) {
      super(0, 55, 1, messages, "TriggerFinish", new FieldDateData(sandbox), FieldDataOperator.getMinOperator());
      setOptionOne(true);
      setLabel("fldGlobal.TriggerFinish");
    }

    @Override
    public String getLabelName(boolean partList) {
      return "TriggerFinish";
    }

    @Override
    public boolean isWritable(FieldSandbox sandbox, FieldDataProvider fdp, Slot aSlot, FieldContext context) {
      return false;
    }

    @Override
    public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider data, Slot slot) {
      if (!(data instanceof Global)) {
        data = ((Sandbox)sandbox).getGlobal();
      }
      // The finish date comes from Global's triggerFinish.
      return new FieldDateData(sandbox, getTriggerFinishOf((Global)data));
    }
  }

  /**
   * Class TriggerIDField.
   */
  protected static class TriggerIDField extends DefaultField {
    public static final long serialVersionUID = -7066134949904337059L;

    public TriggerIDField() {}
    public TriggerIDField(Sandbox sandbox) {
      super(0, 56, 1, messages, "TriggerID",  new FieldIntegerData(sandbox), FieldDataOperator.getParentOperator());
      setOptionOne(true);
      setLabel("fldGlobal.TriggerID");
    }

    @Override
    public String getLabelName(boolean partList) {
      return "TriggerID";
    }

    @Override
    public boolean isWritable(FieldSandbox sandbox, FieldDataProvider fdp, Slot aSlot, FieldContext context) {
      return false;
    }

    @Override
    public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider data, Slot slot) {
      if (!(data instanceof Global)) {
        data = ((Sandbox)sandbox).getGlobal();
      }
      // The number comes straight from Global's triggerId.
      return new FieldIntegerData(sandbox, getTriggerIdOf((Global)data));
    }
  }

  /**
   * Class TriggerTypeField.
   */
  protected static class TriggerTypeField extends DefaultField {
    public static final long serialVersionUID = -7066134949904337059L;

    public TriggerTypeField() {}
    public TriggerTypeField(Sandbox sandbox) {
      super(0, 57, 1, messages, "TriggerType",  new FieldStringData(sandbox), FieldDataOperator.getParentOperator());
      setOptionOne(true);
      setLabel("fldGlobal.TriggerType");
    }

    @Override
    public String getLabelName(boolean partList) {
      return "TriggerType";
    }

    @Override
    public boolean isWritable(FieldSandbox sandbox, FieldDataProvider fdp, Slot aSlot, FieldContext context) {
      return false;
    }

    @Override
    public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider data, Slot slot) {
      if (!(data instanceof Global)) {
        data = ((Sandbox)sandbox).getGlobal();
      }
      // Shows TriggerRegistry's description for the stored trigger id instead of the number.
      return new FieldStringData(sandbox, TriggerRegistry.getTriggerDescription(getTriggerIdOf((Global)data)));
    }
  }

  /**
   * Class TriggerTargetUsersField.
   */
  public static class TriggerTargetUsersField extends AccessControlManager.PermittedUsers {
    public static final long serialVersionUID = 1L;

    public TriggerTargetUsersField() {}
    public TriggerTargetUsersField(Sandbox sandbox) {
      // Reference id 69 is passed on to the PermittedUsers base.
      super(sandbox, 0, 69, messages, "TriggerTargetUsers");
      setLabel("fldGlobal.TargetUsers");
    }

    @Override
    public Object resolve2(FieldSandbox sandbox, FieldDataProvider data, Slot slot) {
      // The user ids are resolved once and the list is cached on the Global until it is cleared.
      // Ids the user list does not know are skipped; for example, ids {5, 9, 12} with 9 unknown
      // give two users. Null ids give an empty iterator, and unlike the trigger fields there is no
      // fallback when data is not a Global.
      long[] users = getTargetUserIdsOf((Global)data);
      if (users != null) {
        if (getTargetUsersOf((Global)data) == null) {
          LinkedNodeList targets = new LinkedNodeList();
          for (int i = 0; i < users.length; i++) {
            BasicUser t = ((Sandbox)sandbox).getUserList().findById(users[i]);
            if (t != null) {
              targets.add(t);
            }
          }
          // The cached list lets later resolves skip the lookups. setTargetUserIds and validateAll
          // reset it.
          setTargetUsersOf((Global)data, targets);
        }
        return getTargetUsersOf((Global)data).nodeIterator();
      }
      return new LinkedNodeList.EmptyListItr();
    }

  }

  /**
   * Class EmailToListField.
   */
  public static class EmailToListField extends AccessControlManager.PermittedUsers {
    public static final long serialVersionUID = 1L;

    public EmailToListField() {}
    public EmailToListField(Sandbox sandbox) {
      super(sandbox, 0, 70, messages, "EmailToList");
      setLabel("fldGlobal.EmailToList");
    }

    @Override
    public Object resolve2(FieldSandbox sandbox, FieldDataProvider data, Slot slot) {
      // A new list is built at each call with the null entries left out. A null emailToList gives
      // an empty iterator.
      if (getEmailToListOf((Global)data) != null) {
        LinkedNodeList users = new LinkedNodeList();
        for (BasicUser user : (LinkedNodeList<BasicUser>)getEmailToListOf((Global)data)) {
          if (user != null) {
            users.add(user);
          }
        }
        return users.nodeIterator();
      }
      return new LinkedNodeList.EmptyListItr();
    }

  }

  // trigger private data accessors

  public static long getTriggerStartOf(Global obj) {
    // These public static accessors let the trigger fields and other callers reach Global's
    // private trigger state without instance getters.
    return obj.triggerStart;
  }

  public static long getTriggerFinishOf(Global obj) {
    return obj.triggerFinish;
  }

  public static int getTriggerIdOf(Global obj) {
    return obj.triggerId;
  }

  public static long[] getTargetUserIdsOf(Global obj) {
    return obj.targetUserIds;
  }

  public static LinkedNodeList getTargetUsersOf(Global obj) {
    return obj.targetUsers;
  }

  /**
   * Stores the list and returns it, so a call can be used as an expression.
   */
  public static LinkedNodeList setTargetUsersOf(Global obj, LinkedNodeList targets) {
    return obj.targetUsers = targets;
  }

  public static LinkedNodeList getEmailToListOf(Global obj) {
    return obj.emailToList;
  }

  //utility methods

  /**
   * Sets the title on a reference field.
   * @param field ...
   * @param viewId ...
   * @param loc ...
   */
  public static void setFieldTitle(ReferenceField field, int viewId, String loc) {
    // Public entry point for the private applyFieldTitle, used by the nested field constructors.
    applyFieldTitle(field, viewId, loc);
  }

  // Delayed Save methods
  private TheDelayedSaver delayedSaver;

  /**
   * @return DelayedSave or null
   */
  @Override
  public DelayedSave getDelayedSave() {
    // The saver is created on the first call made while delayed save is enabled, using the current
    // sandbox. Once created it is returned even if the setting later reports disabled; before
    // that, the result is null.
    if (delayedSaver == null && Util.isDelayedSaveEnabled()) {
      delayedSaver = new TheDelayedSaver(Util.getCurrentSandbox(), this);
    }
    return delayedSaver;
  }

  /**
   * Public flag read by ProcessingParentRollupField; it starts false and is not streamed.
   */
  public boolean processingParentRollup = false;

  /** Set while a print row set is being built (Gantt.getPrintRowSet); not streamed. */
  public boolean bk;

  /**
   * Field "Today"
   */
  public Field today;

  /**
   * Field "[Cur Task]"
   */
  public Field curTask;

  /**
   * Field "[Cur Project]"
   */
  public Field curProject;

  /**
   * Field "[Cur Resource]"
   */
  public Field curResource;

  /**
   * Field "[Cur Cost]"
   */
  public Field curCost;

  /**
   * Field "[Cur Organization]"
   */
  public Field curOrg;

  /**
   * Field "[Cur JobClass]"
   */
  public Field curJobClass;

  /**
   * Field "[Cur Skill]"
   */
  public Field curSkill;

  /**
   * Field "[Cur User]"
   */
  public Field curUser;

  /**
   * Field "[Cur Labor Assignment]"
   */
  public Field curLaborAsgn;

  /**
   * Field "[Cur Cost Assignment]"
   */
  public Field curCostAsgn;

  /**
   * Field "[Cur Pending Organization]"
   */
  public Field curPendingOrg;

  /**
   * Field "[Sel Projects]"
   */
  public Field selProject;

  /**
   * Field "[Sel Work Packages]"
   */
  public Field selWorkpackages;

  /**
   * Field "[Sel Resources]"
   */
  public Field selResource;

  /**
   * Field "[Sel Cost]"
   */
  public Field selCost;

  /**
   * Field "[Sel Organization]"
   */
  public Field selOrg;

  /**
   * Field "[Sel JobClass]"
   */
  public Field selJobClass;

  /**
   * Field "[Sel Skill]"
   */
  public Field selSkill;

  /**
   * Field "[Sel User]"
   */
  public Field selUser;

  /**
   * Field "[Project]"
   */
  public Field linkedProject;

  /**
   * Field "[Prev Project]"
   */
  public Field prevProject;

  /**
   * Field "[Prev Task]"
   */
  public Field prevTask;

  /**
   * Field "[Prev Resource]"
   */
  public Field prevResource;

  /**
   * Field "[Prev Cost]"
   */
  public Field prevCost;

  /**
   * Field "[Prev Organization]"
   */
  public Field prevOrg;

  /**
   * Field "[Prev JobClass]"
   */
  public Field prevJobClass;

  /**
   * Field "[Prev Skill]"
   */
  public Field prevSkill;

  /**
   * Field "[Prev User]"
   */
  public Field prevUser;

  /**
   * Field "[Specific Project]"
   */
  public Field specProject;

  /**
   * Field "[Specific Task]"
   */
  public Field specTask;

  /**
   * Field "[Specific Resource]"
   */
  public Field specResource;

  /**
   * Field "[Specific Cost]"
   */
  public Field specCost;

  /**
   * Field "[Specific Organization]"
   */
  public Field specOrg;

  /**
   * Field "[Specific JobClass]"
   */
  public Field specJobClass;

  /**
   * Field "[Specific Skill]"
   */
  public Field specSkill;

  /**
   * Field "[Specific Labor Assignement]"
   */
  public Field specLaborAsgn;

  /**
   * Field "[Specific Cost Item Assignement]"
   */
  public Field specCostItemAsgn;

  /**
   * Logged in user field.
   */
  public Field loggedInUser;

  /**
   * Field "[CurPF]"
   */
  public Field curPF;

  /**
   * Field "[CurRR]"
   */
  public Field curResReq;

  /**
   * Field "[CurRC]"
   */
  public Field curResCom;

  /**
   * Field "[CurIS]"
   */
  public Field curIssue;

  /**
   * Field "[CurFF]"
   */
  public Field curDoc;

  /**
   * Field "[All Organization]"
   */
  public Field allOrg;

  /**
   * Field "[All Job Class]"
   */
  public Field allJobClass;

  /**
   * Field "[All Skill]"
   */
  public Field allSkill;

  /**
   * Field All Cost Category
   */
  public Field allCostCategory;

  /**
   * Row Header Field
   */
  public Field rowHeader;

  /**
   * Column Header Field
   */
  public Field colHeader;

  /**
   * Current Locale Field
   */
  public Field currentLocale;

  /**
   * Field "[Grp Projects]"
   */
  public Field grpProject;

  /**
   * Field "[Grp Work Packages]"
   */
  public Field grpTask;

  /**
   * Field "[Grp Resources]"
   */
  public Field grpResource;

  /**
   * Field "[Grp Cost]"
   */
  public Field grpCost;

  /**
   * Field "[Grp Organization]"
   */
  public Field grpOrg;

  /**
   * Field "[Grp JobClass]"
   */
  public Field grpJobClass;

  /**
   * Field "[Grp Skill]"
   */
  public Field grpSkill;

  /**
   * Field "[Grp Labor Assignment]"
   */
  public Field grpLaborAsgn;

  /**
   * Field "[Grp Cost Item Assignment]"
   */
  public Field grpCostItemAsgn;

  /**
   * Field "[All Costs]"
   */
  public Field allCost;

  /**
   * Field "[All Resources]"
   */
  public Field allResource;

  /**
   * Field "[All Users]"
   */
  public Field allUser;

}

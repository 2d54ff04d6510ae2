package com.selsaza.psnext.api;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.BasicPickList;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.NamedPickList;
import com.selsaza.psnext.fieldengine.PickListCollection;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * This class is an encapsulation of a group of field definitions and of the
 * shared picklists.
 * @see Global
 */
public class FieldDefinitions implements SystemData {

  /** The bundle where the strings are referenced from */
  public static ResourceBundle res = ExtResourceBundle.getBundle("api.FieldDefinitions");

  /** The bundle of the picklist dialog strings */
  public static ResourceBundle res2 = ExtResourceBundle.getBundle("setup.PickListDialog");

  /**
   * The current sandbox.
   */
  private Sandbox sandbox = null;

  /**
   * Creates the field definitions of a sandbox
   */
  public FieldDefinitions(Sandbox sbox) {
    this.sandbox = sbox;
  }


  /**
   * This value is the category identifier for the global object.
   */
  public static final int GLOBAL = 0;

  /**
   * This value is the category identifier for the project object.
   *
   * @see #getField
   */
  public static final int PROJECT = 1;


  /**
   * This value is the category identifier for the task object.
   * @see #getField
   */
  public static final int TASK = 2;


  /**
   * This value is the category identifier for the task link object.
   *
   * @see #getField
   */
  public static final int TASKLINK = 3;

  /**
   * This value is the category identifier for the task step object.
   *
   * @see #getField
   */
  public static final int TASKSTEP = 4;

  /**
   * This value is the category identifier for the task labor assignment object.
   * @see #getField
   */
  public static final int LABOR_ASSIGNMENT = 5;

  /**
   * This value is the category identifier for the resource object.
   * @see #getField
   */
  public static final int RESOURCE = 6;

  /**
   * This value is the category identifier for the Organization object.
   * @see #getField
   */
  public static final int ORGANIZATION = 7;


  /**
   * This value is the category identifier for the Job Classification object.
   * @see #getField
   */
  public static final int JOB_CLASSIFICATION = 8;

  /**
   * This value is the category identifier for the Skill object.
   * @see #getField
   */
  public static final int SKILL = 9;

  /**
   * This value is the category identifier for the User object.
   *
   * @see #getField
   */
  public static final int USER = 10;

  /**
   * This value is the category identifier for the Cost object.
   */
  public static final int COST = 11;

  /**
   * This value is the category identifier for the Cost Item Assignment object.
   */
  public static final int COST_ITEM_ASSIGNMENT = 12;

  /**
   * This value is the category identifier for the Pending Organization object.
   */
  public static final int PENDING_ORGANIZATION = 13;

  /**
   * This value is the category identifier for the Timesheet object.
   */
  public static final int TIMESHEET = 14;


  /**
   * This value is the category identifier for the Cost Item Category object.
   */
  public static final int COST_ITEM_CATEGORY = 15;

  /**
   * This value is the category identifier for the MyWork object.
   *
   */
  public static final int MYWORK_TASKS = 16;

  /**
   * This value is the category identifier for the Issue object.
   *
   */
  public static final int ISSUE = 17;

  /**
   * This value is the category identifier for the Resource Request object.
   *
   */
  public static final int RESOURCE_REQUEST = 20;

  /**
   * This value is the category identifier for the Resource Commitment object.
   *
   */
  public static final int RESOURCE_COMMITMENT = 21;

  /**
   * This value is the category identifier for the Document object.
   *
   */
  public static final int DOCUMENT = 22;


  /**
   * This value is the type identifier for a builtin field definition.
   */
  public static final int BUILTIN_FIELD_TYPE = 1;


  /**
   * This value is the type identifier for a filter field definition.
   */
  public static final int FILTER_FIELD_TYPE = 4;

  /**
   * This value is the type identifier for a formula field definition.
   */
  public static final int FORMULA_FIELD_TYPE = 2;


  /**
   * This value is the type identifier for a user defined field definition.
   */
  public static final int USER_DEFINED_FIELD_TYPE = 8;


  /**
   * This value is the kind identifier for a normal field definition.
   */
  public static final int KIND_NORMAL = 0;


  /**
   * This value is the kind identifier for a distributed field definition.
   */
  public static final int KIND_DISTR = 1;

  /**
   * This value is the kind identifier for a dated field definition.
   */
  public static final int KIND_DATED = 2;


  /**
   * This value is the kind identifier for a list field definition.
   */
  public static final int KIND_LIST = -1;

  /**
   * This value is the data type identifier for an integer field definition.
   */
  public static final int DATATYPE_INT = 0;

  /**
   * This value is the data type identifier for a double field definition.
   */
  public static final int DATATYPE_DOUBLE = 1;

  /**
   * This value is the data type identifier for a string field definition.
   */
  public static final int DATATYPE_STRING = 2;

  /**
   * This value is the data type identifier for a boolean field definition.
   */
  public static final int DATATYPE_BOOLEAN = 3;

  /**
   * Time values are reported as Long by FieldDefinition.getValueClassName.
   */
  public static final int DATATYPE_TIME = 10;
  /**
   * This value is the data type identifier for a date field definition.
   */
  public static final int DATATYPE_DATE = 4;

  /**
   * This value is the data type identifier for a duration field definition.
   */
  public static final int DATATYPE_DURATION = 5;

  /**
   * This value is the data type identifier for a rate field definition.
   */
  public static final int DATATYPE_RATE = 6;

  /**
   * This value is the data type identifier for an effort field definition.
   */
  public static final int DATATYPE_EFFORT = 7;

  /**
   * This value is the data type identifier for a cost field definition.
   */
  public static final int DATATYPE_COST = 8;

  /**
   * Cost per unit counts as a value data type in isValueDataType and maps to Double.
   */
  public static final int DATATYPE_COSTPERUNIT = 15;

  /**
   * This value is the data type identifier for a costrate field definition.
   */
  public static final int DATATYPE_COSTRATE = 9;

  /**
   * Unit and unit rate map to Double but are left out of isValueDataType.
   */
  public static final int DATATYPE_UNIT = 16;

  public static final int DATATYPE_UNITRATE = 17;


  // List of shared picklists created since last save.
  private List newSharedPickLists = null;

  // List of shared picklists deleted since last save.
  private List deletedSharedPickLists = null;

  /**
   * This method returns a category descriptive name
   *
   * @return The category name
   */
  public String getCategoryName() {
    return Rights.fieldsLabel;
  }

  /**
   * This method locks the system information data.
   *
   * @throws PSException
   */
  public void lock() throws PSException {
    lock(true);
  }

  /**
   * This method locks the system information data.
   * @param checkAccess whether the access right of the current user is checked first
   */
  public void lock(boolean checkAccess) throws PSException {
    // Without the fields right, AccessException is thrown before any lock is attempted; Global
    // passes false to skip this check.
    if (checkAccess && !Client.getInstance().hasRight(Rights.rightBit20Set))
      throw new AccessException(this, res.getString("You_do_not_have_access_to"), null);
    try {
      // 262144L: mask of the field data
      sandbox.lock(262144L,
                262144L, 0, false);
    } catch (com.selsaza.psnext.framework.LockException e) {
      throw new LockException(this, e.getLockCode());
    } catch (Throwable e) {
      throw PSException.wrap(null, e, res.getString("Unable_to_lock_field_for_updating_"));
    }
  }

  /**
   * This method forces re-fetching the system information data.
   *
   * @throws PSException In case of error while fetching the data
   */
  public void refresh() throws PSException {
    try {
      sandbox.load(262144L,
                0, 0, false, true, false);
    } catch (Throwable e) {
      throw PSException.wrap(this, e, res.getString("Error_refreshing") + getCategoryName());
    }
  }

  /**
   * This method saves the system information data
   *
   * @throws UnlockedSaveException If the data is not locked by the current user
   * @throws PSException If the data could not be saved
   */
  public void save(boolean keepLock) throws PSException {
    AbstractSession.checkLoginStatus(this);

    // Saving requires the fields lock to be held by the current user, otherwise
    // UnlockedSaveException is thrown.
    if (!sandbox.getFieldsLock().isLockedByCurrentUser())
      throw new UnlockedSaveException(this);

    try {
      // New shared lists are saved before deletions run and before the fields, so a field can
      // point at a new list in the same save.
      if (newSharedPickLists != null) {
        PickListCollection plc = Util.getSandbox().getPickLists();

        for (Iterator it = newSharedPickLists.iterator(); it.hasNext();)
          plc.getOrAdd((NamedPickList) it.next());
        newSharedPickLists.clear();

      }
      if (deletedSharedPickLists != null) {
        PickListCollection plc = Util.getSandbox().getPickLists();

        for (Iterator it = deletedSharedPickLists.iterator(); it.hasNext();) {
          NamedPickList np = (NamedPickList) it.next();
          // A deleted list is removed only if the collection still holds it, so a list created and
          // deleted before any save is skipped.
          if (plc.indexOf(np) >= 0)
            plc.remove(np);
        }
        deletedSharedPickLists.clear();
      }
      sandbox.saveFields(keepLock);
      sandbox.finishSave();
    } catch (Throwable e) {
      throw PSException.wrap(this, e, res.getString("Unable_to_save_field_changes_"));
    }
  }

  /**
   * This method un-checks out the system information data without saving it
   *
   * @throws PSException If the data could not be unlocked
   */
  public void unlock() throws PSException {
    try {
      sandbox.unlock(false);
    } catch (Throwable e) {
      throw PSException.wrap(this, e, res.getString("Unable_to_unlock_fields_"));
    }
  }

  /**
   * Method: getSharedPickLists
   * Description: Get the list of shared pick lists in the Sandbox.
   */
  public List getSharedPickLists() {
    // Each call wraps every sandbox picklist in a new SharedPickList; lists created since the last
    // save are not in it yet.
    ArrayList al = new ArrayList();
    for (Iterator it = sandbox.getPickLists().iterator(); it.hasNext();) {
      al.add(new SharedPickList((BasicPickList) it.next()));
    }
    return al;
  }

  /**
   * Method: createSharedPickList
   * Description: Creates a new shared pick list, saved with the next save.
   *
   * @return SharedPickList -- the newly created list
   */
  public SharedPickList createSharedPickList(String name) throws PSException {

    // ensure that it has a unique name.
    if (name.length() > 0 && (sandbox.getPickLists().getByName(name) != null || isNewSharedPickListName(name))) {
      String msg = res2.getString("Please_choose_a_unique_name");
      throw new PSException(msg);
    }
    else {
      NamedPickList npl = new NamedPickList();
      npl.setName(name);
      if (newSharedPickLists == null) newSharedPickLists = new ArrayList();
      newSharedPickLists.add(npl);
      return new SharedPickList(npl);
    }
  }

  // Whether a shared picklist created since the last save already has this name.
  private boolean isNewSharedPickListName(String name) {
    if (newSharedPickLists == null) return false;
    for (Iterator it = newSharedPickLists.iterator(); it.hasNext();)
      if (Util.namesMatch(name, ((NamedPickList) it.next()).getName())) return true;
    return false;
  }

  /**
   * Method: deleteSharedPickList
   * Description: Adds the list to the lists deleted with the next save.
   *
   * @param list
   */
  public void deleteSharedPickList(SharedPickList list) {

    if (deletedSharedPickLists == null)
      deletedSharedPickLists = new ArrayList();

    deletedSharedPickLists.add(list.getBasicPickList());
  }

  /**
   * Get the field provider.  This is for internal use only.
   * @param category
   * @return FieldListProvider
   */
  public FieldListProvider getFieldListProvider(int category) {
    return sandbox.getFieldListProvider(category);
  }

  /**
   * Get a field definition.  This is for internal use only.
   *
   * @param flp
   * @param fieldName the name of the field
   * @return The field definition
   */
  public FieldDefinition getField(FieldListProvider flp, String fieldName) throws PSException {
    DefaultField field = (DefaultField) FieldAccessor.findField(fieldName, flp);
    return new FieldDefinition(sandbox, field);
  }


  /**
   * This method returns a list of field definitions for which categoryType
   * is the object category whose fields are requested and typemask
   * is a combination of the field types BUILTIN_FIELD_TYPE, FORMULA_FIELD_TYPE,
   * FILTER_FIELD_TYPE and USER_DEFINED_FIELD_TYPE
   *
   * @param typeMask The field type
   * @return The field definitions list
   * @see FieldDefinition
   */
  public List getFieldList(int categoryType, int typeMask) throws InvalidDataException {
    // Category ids must be below 34. Negative ids are not rejected here.
    if (categoryType >= 34)
      throw new InvalidDataException(null, res.getString("The_category_parameter_must"));

    // The mask must fit the four type bits, so it ranges 0 to 15, for example BUILTIN_FIELD_TYPE |
    // USER_DEFINED_FIELD_TYPE is 9.
    if (typeMask < 0 || typeMask > 15)
      throw new InvalidDataException(null, res.getString("The_typeMask_parameter_must"));

    // The capacity is the whole category size; the list holds only the fields that match the mask.
    List fieldList = new ArrayList(getFieldCount(categoryType));
    FieldListProvider provider = getFieldListProvider(categoryType);
    ExtIterator it = provider.getFieldsOfType(typeMask);
    it.begin();
    while (it.hasNext()) {
      DefaultField defaultField = (DefaultField) it.next();
      fieldList.add(new FieldDefinition(sandbox, defaultField));
    }
    return fieldList;
  }

  /**
   * This method returns a field definition for which categoryType
   * is the object category whose fields are requested and "fieldName"
   * is the field name.
   *
   * @param categoryType The category type containing the field
   * @param fieldName The field name
   * @return The field definition
   */
  public FieldDefinition getField(int categoryType, String fieldName) throws InvalidDataException, PSException {
    if (categoryType >= 34)
      throw new InvalidDataException(null, res.getString("The_category_parameter_must"));

    FieldListProvider flp = getFieldListProvider(categoryType);
    return getField(flp, fieldName);
  }


  /**
   * This method returns the name of the category corresponding to categoryType.
   *
   * @param categoryType The category type
   * @return The name of the category
   */
  public String getFieldCategoryName(int categoryType) throws InvalidDataException {
    if (categoryType >= 34)
      throw new InvalidDataException(null, res.getString("The_category_parameter_must"));
    return FieldListProvider.CATEGORY_NAMES[categoryType];
  }

  /**
   * This method returns the number of fields in the category corresponding to categoryType.
   *
   * @param categoryType The category type
   * @return The number of fields in the category
   */
  public int getFieldCount(int categoryType) throws InvalidDataException {
    if (categoryType >= 34)
      throw new InvalidDataException(null, res.getString("The_category_parameter_must"));

    FieldListProvider flp = getFieldListProvider(categoryType);
    return flp.size2();
  }

  /**
   * This method returns whether the passed in data type is an explicit data type.<br>
   * e.g DATATYPE_DURATION, DATATYPE_EFFORT <br>
   * and not a distributed type data.<br>
   * @param datatype The data type, see DATATYPE_xxx constants
   * @return true if it is a value data type.
   */
  public static boolean isValueDataType(int datatype) {
    boolean result = false;

    // DATATYPE_UNIT, DATATYPE_UNITRATE and list data fall through and return false.
    switch (datatype) {
      case DATATYPE_INT:
      case DATATYPE_DOUBLE:
      case DATATYPE_STRING:
      case DATATYPE_BOOLEAN:
      case DATATYPE_DATE:
      case DATATYPE_DURATION:
      case DATATYPE_RATE:
      case DATATYPE_EFFORT:
      case DATATYPE_COST:
      case DATATYPE_COSTRATE:
      case DATATYPE_TIME:
      case DATATYPE_COSTPERUNIT:
        result = true;
    }
    return result;
  }
}

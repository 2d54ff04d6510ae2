package com.selsaza.psnext.api;

import com.selsaza.psnext.fieldengine.BasicPickList;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.EditablePickListEntry;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.fieldengine.NamedPickList;
import com.selsaza.psnext.fieldengine.UserField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.setup.DefineFieldsPanel;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * This class is an encapsulation of the data corresponding to a field definition
 * set of information.
 * @see FieldDefinitions
 */
public class FieldDefinition implements PSObject {

  public static ResourceBundle res = ExtResourceBundle.getBundle("api.FieldDefinition");

  /**
   * Constructs a FieldDefinition object.
   * @param sbox The sandbox the field belongs to
   * @param field The encapsulated field
   */
  public FieldDefinition(Sandbox sbox, DefaultField field) {
    this.defaultField = field;
    this.sandbox = sbox;
  }

  /** The encapsulated field definition */
  public DefaultField defaultField = null;
  /** The sandbox the field belongs to */
  public Sandbox sandbox = null;

  /**
   * This method returns the field name.
   *
   * @return The field name
   */
  public String getName() {
    return defaultField.getBaseName();
  }

  /**
   * This method returns the field Alias (custom name/utility name).
   *
   * @return The alias name of field
   */
  public String getAliasName() {
    return defaultField.getCustomName();
  }

  /**
   * This method returns the field format.
   *
   * @return The field format
   */
  public String getFormat() {
    // The formatter is read from a fresh data copy only to test for presence; the returned text
    // comes from the default format, and either being null yields an empty string.
    if (defaultField.getDataCopy().getFormat() != null) {
      FieldFormat ff = defaultField.getDefaultFormat();
      if (ff != null) {
        return ff.toString();
      }
    }
    return "";
  }

  /**
   * This method returns the field precision.
   *
   * @return The field precision
   */
  public String getPrecision() {
    return DefineFieldsPanel.formatField(defaultField);
  }

  /**
   * This method returns the field time scale.
   *
   * @return The field time scale
   */
  public String getTimeScale() {
    return DefineFieldsPanel.getFieldValueObject(defaultField).toString();
  }

  /**
   * This method returns the field security level.
   *
   * @return The field security level
   */
  public int getSecurityLevel() {
    return 0;
  }

  /**
   * This method returns the field summary operator.
   *
   * @return fieldSummaryOperator The field summary operator
   */
  public String getSummaryOperator() {
    return defaultField.getDefaultOperator().getName();
  }

  /**
   * This method indicates whether the field uses the default format.
   *
   * @return True if the default format is used. False otherwise
   */
  public boolean usesDefaultFormat() {
    return defaultField.isFormatCloned();
  }

  /**
   * Return the field comment.
   * @return the field comment
   */
  public String getComment() {
    return defaultField.getTooltip();
  }

  /**
   * Return the field tooltip.
   * @return the field toolTipText
   */
  public String getTooltip() {
    return defaultField.getToolTipText();
  }


  /**
   * This method returns the field data type.
   *
   * @return The field data type
   * @see FieldDefinitions#getFieldList
   */
  public String getDataType() {
    // List fields report the element type rather than the list container's type, so a list of
    // costs reports the cost type name.
    if (getKind() == FieldDefinitions.KIND_LIST)
      return ((FieldListData) defaultField.getDataCopy()).getElementData().getTypeName();
    else
      return defaultField.getDataCopy().getTypeName();
  }

  /**
   * Return the datatype id for this field.
   * @return an integer representing the data type
   * @see FieldDefinitions#DATATYPE_COST
   */
  public int getDataTypeId() {
    // Same rule as getDataType: a list field returns its element type id, any other kind the
    // field's own type id.
    if (getKind() == FieldDefinitions.KIND_LIST)
      return ((FieldListData) defaultField.getDataCopy()).getElementData().getTypeId();
    else
      return defaultField.getDataCopy().getTypeId();
  }

  /**
   * This method returns the field type.
   *
   * @return The field type, or -99 if it is none of the known types
   */
  public int getType() {
    // The type is a bit mask and the checks run in priority order, built-in, formula, filter, then
    // user defined. A mask of 3 returns BUILTIN_FIELD_TYPE (1), a mask of 10 returns
    // FORMULA_FIELD_TYPE (2), and a mask of 0 returns -99.
    int type = defaultField.getFlags();
    if ((type & FieldDefinitions.BUILTIN_FIELD_TYPE) == FieldDefinitions.BUILTIN_FIELD_TYPE)
      return (type & FieldDefinitions.BUILTIN_FIELD_TYPE);
    else if ((type & FieldDefinitions.FORMULA_FIELD_TYPE) == FieldDefinitions.FORMULA_FIELD_TYPE)
      return (type & FieldDefinitions.FORMULA_FIELD_TYPE);
    else if ((type & FieldDefinitions.FILTER_FIELD_TYPE) == FieldDefinitions.FILTER_FIELD_TYPE)
      return (type & FieldDefinitions.FILTER_FIELD_TYPE);
    else if ((type & FieldDefinitions.USER_DEFINED_FIELD_TYPE) == FieldDefinitions.USER_DEFINED_FIELD_TYPE)
      return (type & FieldDefinitions.USER_DEFINED_FIELD_TYPE);
    else
      return -99;
  }

  /**
   * This method returns the field type as a string.
   *
   * @return The field type as a string
   *
   * @see #getType
   */
  public String getTypeAsString() {
    // Any value not matched here, including -99 from getType, maps to the "_unknown" string.
    switch (getType()) {
      case FieldDefinitions.BUILTIN_FIELD_TYPE:
        return res.getString("Built_In");
      case FieldDefinitions.FORMULA_FIELD_TYPE:
        return res.getString("Formula");
      case FieldDefinitions.FILTER_FIELD_TYPE:
        return res.getString("Filter");
      case FieldDefinitions.USER_DEFINED_FIELD_TYPE:
        return res.getString("User_Defined");
      default:
        return res.getString("_unknown");
    }
  }

  /**
   * This method returns the field kind.
   * @return The field kind
   */
  public int getKind() {
    return defaultField.getRangeType();
  }


  /**
   * This method returns the field kind as a string.
   *
   * @return The field kind as a string
   */
  public String getKindAsString() {
    // A kind outside the four known constants leaves the empty string.
    String kind = "";
    switch (getKind()) {
      case FieldDefinitions.KIND_DISTR:
        kind = res.getString("Distr");
        break;
      case FieldDefinitions.KIND_DATED:
        kind = res.getString("Dated");
        break;
      case FieldDefinitions.KIND_LIST:
        kind = res.getString("list");
        break;
      case FieldDefinitions.KIND_NORMAL:
        kind = res.getString("Normal");
        break;
    }
    return kind;
  }

  /**
   * Return the Class of the field's data
   * @return Field data class
   */
  public Class getFieldDataClass() {
    return defaultField.getDataClass();
  }

  /**
   * This method returns the default value for field.
   *
   * @return The default value for field
   */
  public String getDefaultValue() {
    String s = null;
    // computeData is called twice, once for the null test and once for the text; a null result
    // gives a null default value, not an empty string.
    if (defaultField.computeData(sandbox) != null)
      s = defaultField.computeData(sandbox).toString();
    return s;
  }

  /**
   * Retrieve an outline representation of the picklist.
   *
   * @return The outline of Picklist
   * @see #getFlatPickList
   */
  public List getOutlinePickList() throws DataFormatException, PSException {
    return getPickList(false);
  }

  /**
   * Retrieve a flat representation of the picklist.
   *
   * @return The flat Picklist
   * @see #getOutlinePickList
   */
  public List getFlatPickList() throws DataFormatException, PSException {
    return getPickList(true);
  }

  private List getPickList(boolean isFlat) throws DataFormatException, PSException {
    // Only fields that provide an editable picklist have one; any other field raises
    // DataFormatException naming the field and its primitive data type.
    if (!(defaultField instanceof UserField.EditablePickListProvider)) {
      String msg = MessageFormat.format(res.getString("The_field_0_is_not_a_1_"), new Object[]
                {getName(), res.getString("list"), com.selsaza.psnext.api.FieldAccessor.getPrimitiveDataTypeStr(defaultField.getPrimitiveDataType()),
                 res.getString("get")});
      throw new com.selsaza.psnext.api.DataFormatException(msg);
    }
    BasicPickList pl = ((UserField.EditablePickListProvider) defaultField).getPickList();
    return SharedPickList.buildWrappedPickList(isFlat, pl);
  }


  /**
   * Set a new picklist for this field.
   *
   * @param spl SharedPickList to use for this field
   * @throws DataFormatException
   * @throws PSException
   */
  public void setPickList(SharedPickList spl) throws com.selsaza.psnext.api.DataFormatException, PSException {
    if (!(defaultField instanceof UserField.EditablePickListProvider)) {
      String msg = MessageFormat.format(res.getString("The_field_0_is_not_a_1_"), new Object[]
                {getName(), res.getString("list"), com.selsaza.psnext.api.FieldAccessor.getPrimitiveDataTypeStr(defaultField.getPrimitiveDataType()),
                 res.getString("set")});
      throw new com.selsaza.psnext.api.DataFormatException(msg);
    } else {
      // The field is looked up again in the sandbox by provider and field id. If it is gone, or a
      // different instance now holds that id, the wrapped definition is stale and the change is
      // refused with ConcurrencyException.
      Field df = sandbox.getFieldListProvider(defaultField.getProviderId()).findFieldById(defaultField.getFieldId());
      if (df == null || df != defaultField) {
        throw new com.selsaza.psnext.api.ConcurrencyException(this, res.getString("The_setOutlinePickList_operation"), null);
      } else {
        ((UserField.EditablePickListProvider) defaultField).setPickList(spl.getBasicPickList());
      }
    }
  }


  /**
   * Set the picklist of this field from an outline list of PickListItem objects.
   * @param list a list of PickListItem objects
   * @throws ConcurrencyException
   * @throws DataFormatException
   * @throws InvalidDataException
   * @throws InvalidTypeException
   * @throws PSException
   * @see #getOutlinePickList
   * @see #getFlatPickList
   */
  public void setOutlinePickList(List list)
    throws ConcurrencyException, DataFormatException, InvalidDataException, InvalidTypeException, PSException {
    if (!(defaultField instanceof UserField.EditablePickListProvider)) {
      String msg = MessageFormat.format(res.getString("The_field_0_is_not_a_1_"), new Object[]
                {getName(), res.getString("list"), com.selsaza.psnext.api.FieldAccessor.getPrimitiveDataTypeStr(defaultField.getPrimitiveDataType()),
                 res.getString("set")});
      throw new com.selsaza.psnext.api.DataFormatException(msg);
    } else {
      Field df = sandbox.getFieldListProvider(defaultField.getProviderId()).findFieldById(defaultField.getFieldId());
      if (df == null || df != defaultField) {
        throw new com.selsaza.psnext.api.ConcurrencyException(this, res.getString("The_setOutlinePickList_operation"), null);
      } else {
        BasicPickList pl = ((UserField.EditablePickListProvider) defaultField).getPickList();
        NamedPickList npl;
        // A new list built from a NamedPickList starts from that list's next internal id, so ids
        // already handed out are not reused.
        if (pl instanceof NamedPickList)
          npl = new NamedPickList(((NamedPickList) pl).nextInternalId());
        else
          npl = new NamedPickList();

        // A null list gives an empty picklist; any element that is not a PickListItem aborts with
        // InvalidTypeException before the field is changed.
        if (list != null) {
          Iterator it = list.iterator();
          while (it.hasNext()) {
            Object o = it.next();
            if (o instanceof PickListItem) {
              PickListItem item = (PickListItem) o;
              // An id of -1 marks an item that is not yet stored; it is added as a copy under its
              // parent's name, while stored items are added as they are.
              if (item.getId() == -1) {
                npl.addCopyOf(item.getParentName(), (EditablePickListEntry) item.getWrappedItem());
              } else {
                npl.add(item.getWrappedItem());
              }
            } else {
              throw new InvalidTypeException(MessageFormat.format(res.getString("One_or_more_of_the_items_being"),
                                                                  new Object[]{com.selsaza.psnext.api.FieldAccessor.getPrimitiveDataTypeStr(defaultField.getPrimitiveDataType())}));
            }
          }
        }
        // Child lists are cleared first so that relinkParents rebuilds the hierarchy only from
        // entries inside this list. Items must arrive parents before children, otherwise the field
        // is left unchanged and InvalidDataException is thrown.
        npl.clearChildLists();// clear all references to lists outside this list
        if (npl.relinkParents()) { //checks that lists are in depth order
          ((UserField.EditablePickListProvider) defaultField).setPickList(npl);
        } else {
          throw new InvalidDataException(this, res.getString("The_picklist_are_not_in_depth"));
        }
      }
    }
  }


  /**
   * Set the value of this field, as a collection of strings.
   * @param list a list of Strings
   * @throws ConcurrencyException
   * @see #getOutlinePickList
   * @see #getFlatPickList
   * @throws com.selsaza.psnext.api.DataFormatException
   * @throws PSException
   */
  public void setFlatPickList(List list) throws ConcurrencyException, com.selsaza.psnext.api.DataFormatException, InvalidTypeException, PSException {
    if (!(defaultField instanceof UserField.EditablePickListProvider)) {
      String msg = MessageFormat.format(res.getString("The_field_0_is_not_a_1_"), new Object[]
                {getName(), res.getString("list"), com.selsaza.psnext.api.FieldAccessor.getPrimitiveDataTypeStr(defaultField.getPrimitiveDataType()),
                 res.getString("set")});
      throw new com.selsaza.psnext.api.DataFormatException(msg);
    } else {
      Field df = sandbox.getFieldListProvider(defaultField.getProviderId()).findFieldById(defaultField.getFieldId());
      if (df == null || df != defaultField) {
        throw new com.selsaza.psnext.api.ConcurrencyException(this, res.getString("The_setOutlinePickList_operation"), null);
      } else {
        // A null list clears the picklist; otherwise every element is checked as a String before
        // anything is set, so a bad element leaves the field unchanged.
        if (list == null) {
          ((UserField.EditablePickListProvider) defaultField).setPickList(new NamedPickList());
        } else {
          // only accept a list of Strings
          Iterator it = list.iterator();
          while (it.hasNext()) {
            if (!(it.next() instanceof String)) {
              throw new InvalidTypeException(MessageFormat.format(res.getString("One_or_more_of_the_items_being"),
                                                                  new Object[]{com.selsaza.psnext.api.FieldAccessor.getPrimitiveDataTypeStr(defaultField.getPrimitiveDataType())}));
            }
          }
          ((UserField.EditablePickListProvider) defaultField).setPickList(new NamedPickList(list));
        }
      }
    }
  }

  /**
   * This method converts an object of this class to a string format.
   *
   * @return The field's definition as a string
   */
  public String toString() {
    String classPathName = "";

    // The value class lookup throws for unsupported data types; that is caught so toString always
    // returns text.
    try {
      classPathName = getValueClassName();
    } catch (Throwable e) {
      classPathName = res.getString("_unknown");
    }

    // Labels and values alternate, label at each even index and value at the next odd one, except
    // that index 6 holds the numeric type after its string form. Doubled single quotes print one
    // literal quote in MessageFormat.
    return MessageFormat.format("{0} ''{1}''   {2} ''{3}''   {4} ''{5}'' ({6})  {7} ''{8}''   {9} ''{10}''   {11} ''{12}''   {13} ''{14}''   {15} ''{16}''   {17} ''{18}''   {19} ''{20}''   {21} ''{22}''   {23} ''{24}''   {25} ''{26}''   {27} ''{28}''   ",
        new Object[]{res.getString("Name_"),
                     getName(),
                     res.getString("_Alias_"),
                     getAliasName(),
                     res.getString("_Type_"),
                     this.getTypeAsString(),
                     Integer.toString(this.getType()),
                     res.getString("_Data_Type_"),
                     getDataType(),
                     res.getString("_Kind_"),
                     getKindAsString(),
                     res.getString("_Format_"),
                     getFormat(),
                     res.getString("_Used_Default_Format_"),
                     Boolean.toString(usesDefaultFormat()),
                     res.getString("_Precision_"),
                     getPrecision(),
                     res.getString("_Time_Scale_"),
                     getTimeScale(),
                     res.getString("_Summary_"),
                     getSummaryOperator(),
                     res.getString("_Security_Level_"),
                     Integer.toString(getSecurityLevel()),
                     res.getString("_Default_Value_"),
                     getDefaultValue(),
                     res.getString("classPathName"),
                     classPathName,
                     res.getString("_Comment_"),
                     getComment()});
  }

  public String getCategoryName() {
    return res.getString("Field_Definition");
  }

  /**
   * Returns the Class name of the values of this field
   * @return className as string
   * @throws PSException if the data type of the field is not supported
   */
  public String getValueClassName() throws PSException {
    String classPathName;
    switch (defaultField.getPrimitiveDataType()) {
      case FieldDefinitions.DATATYPE_INT:
        classPathName = Integer.class.getName();
        break;
      case FieldDefinitions.DATATYPE_DOUBLE:
      case FieldDefinitions.DATATYPE_RATE:
      case FieldDefinitions.DATATYPE_EFFORT:
      case FieldDefinitions.DATATYPE_COST:
      case FieldDefinitions.DATATYPE_COSTRATE:
      case FieldDefinitions.DATATYPE_COSTPERUNIT:
      case FieldDefinitions.DATATYPE_UNIT:
      case FieldDefinitions.DATATYPE_UNITRATE:
        classPathName = Double.class.getName();
        break;
      case FieldDefinitions.DATATYPE_STRING:
        classPathName = String.class.getName();
        break;
      case FieldDefinitions.DATATYPE_BOOLEAN:
        classPathName = Boolean.class.getName();
        break;
      case FieldDefinitions.DATATYPE_DATE:
        classPathName = Date.class.getName();
        break;
      case FieldDefinitions.DATATYPE_DURATION:
        classPathName = Integer.class.getName();
        break;
      case FieldDefinitions.DATATYPE_TIME:
        classPathName = Long.class.getName();
        break;
      // Twelve has no DATATYPE constant here and is handled as list data.
      case 12: // list data
        classPathName = List.class.getName();
        break;
      default:
        // Any data type without a mapping, for example DATATYPE_UNIT (16), reaches this and throws
        // PSException naming the field.
        PSException e = new PSException(MessageFormat.format(res.getString("fieldDataIdWrong"), new Object[]{getName()}));
        throw e;
    } // switch
    return classPathName;
  } // getValueClassName
}

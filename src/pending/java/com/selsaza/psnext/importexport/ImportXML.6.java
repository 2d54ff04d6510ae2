package com.selsaza.psnext.importexport;
import com.selsaza.psnext.fieldengine.DatedFieldDataSlot;
import com.selsaza.psnext.fieldengine.DatedFieldDataSlotList;
import com.selsaza.psnext.fieldengine.DistrDoubleSlotList;
import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.fieldengine.FieldHierarchyStringData;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.FieldUnitData;
import com.selsaza.psnext.fieldengine.UserField;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.WorkerThreadManager;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import org.w3c.dom.Node;

public class ImportXML implements WorkerThreadManager.Worker
{
  public static ResourceBundle messages = ExtResourceBundle.getBundle("importexport.ImportXML");
  private TimeScale primaryTimeScale = TimeScale.PRIMARY_SCALE;
  private TimeScale secondaryTimeScale = TimeScale.SECONDARY_SCALE;
  private static Log log = Log.getLog(ImportXML.class);
  private WorkerThreadManager workerManager = null;
  private Sandbox sandbox;
  public LinkedNodeList nodeList = new LinkedNodeList();
  public LinkedNodeList items = new LinkedNodeList();
  private int errorCount2 = 0;
  private int userCount = 0;
  private int skillCount = 0;
  private int skippedCount2 = 0;
  private int warningCount = 0;
  private int errorCount3 = 0;
  private String currencyHint = "";
  private StringBuffer logBuffer = new StringBuffer(256);
  public String name = "";
  public long defaultOrgId = -1L;

  private HashMap calendarUidMap = null;

  private HashMap resourcesByName = null;

  private HashMap organizationsByName = null;

  private void importCustomField(String entityType, FieldDataProvider mo, XML.CustomFieldDefItem itemRef, LinkedNodeList list, int format, int durationFormat, String fieldValue)
  {
    UserField field = (UserField)itemRef.field;
    // The definition is marked as used even when no value ends up stored.
    itemRef.used = true;

    // The description is used as the display name in messages when it is not empty; otherwise the
    // field name is used.
    String name = "";
    if (itemRef.description.length() > 0)
      name = itemRef.description;
    else {
      name = itemRef.name;
    }
    // Data type 2 is a dated field and 1 is a distributed field; any other type takes the single
    // value in fieldValue.
    if (itemRef.dataType == 2) {
      boolean isFirstValue = true;
      // A dated field with a null or empty list is left as it is.
      if ((list != null) && (list.size() > 0)) {
        DatedFieldDataSlotList fdslist = (DatedFieldDataSlotList)field.getSlotList(mo);
        if (fdslist == null) {
          fdslist = (DatedFieldDataSlotList)field.createSlotList(sandbox, mo);
        }
        // The slot list is cleared before refilling, so a dated field holds only the imported
        // values and nothing already stored on the object.
        fdslist.clear();
        ExtIterator iter = list.extIterator();
        iter.toFirst();
        while (iter.hasNext()) {
          XML.UserFieldDataItem item = (XML.UserFieldDataItem)iter.next();
          // The last value is stretched to Long.MAX_VALUE, so the final dated value stays in force
          // with no end date.
          boolean isLastValue = iter.hasNext() ? false : true;
          // isFirstValue turns false after the first item, so the leading null slot is added at
          // most once.
          if (isFirstValue)
          {
            // If the first value starts after 0, a null slot from 0 to its start is added first,
            // so the list covers time from 0 without a gap.
            if (item.dateFrom > 0L) {
              FieldData nullValue = field.newFieldData();
              nullValue.setNull();
              fdslist.addSlot(new DatedFieldDataSlot(0L, item.dateFrom, nullValue));
            }
          }
          if (isLastValue)
          {
            if (item.dateTo < 9223372036854775807L) {
              item.dateTo = 9223372036854775807L;
            }
          }
          FieldData value = field.newFieldData();
          value.setFromString(item.value, getFieldFormat(field, true));
          if (item.format > -1) {
            value.setFormat(XML.toFormat(item.format));
          }
          if (item.durationFormat > -1) {
            value.setDurationFormat(XML.toDurationFormat(item.durationFormat));
          }
          fdslist.addSlot(new DatedFieldDataSlot(item.dateFrom, item.dateTo, value));
          isFirstValue = false;
        }
        // The whole rebuilt list is put back in one call, after every slot has been added.
        field.putSlotList(mo, fdslist);

        if (log.isDebugEnabled()) {
          log.debug("Import XML <" + entityType + "." + "ExtendedAttribute" + "> Put " + entityType + " Dated Field, Name= " + name);
        }
      }
    }
    else if (itemRef.dataType == 1) {
      // Distributed values are not cleared first; each item is put into its own date slot with
      // putData.
      if ((list != null) && (list.size() > 0)) {
        DistrDoubleSlotList dslist = (DistrDoubleSlotList)field.getSlotList(mo);
        if (dslist == null) {
          dslist = (DistrDoubleSlotList)field.createSlotList(sandbox, mo);
        }

        ExtIterator iter = list.extIterator();
        iter.toFirst();
        while (iter.hasNext()) {
          XML.UserFieldDataItem item = (XML.UserFieldDataItem)iter.next();

          // These instanceof checks are separate ifs rather than else-ifs, so a field matching
          // more than one type is written once for each.
          if ((field instanceof UserField.UserDistrDoubleField)) {
            FieldDoubleData nullValue = new FieldDoubleData(sandbox);
            nullValue.setFromString(item.value, StaticContainer.getInstance().doubleFormat);
            Slot dslot = new Slot(item.dateFrom, item.dateTo);
            try {
              field.putData(sandbox, mo, nullValue, dslot, null);

              if (log.isDebugEnabled())
                log.debug("Import XML <" + entityType + "." + "ExtendedAttribute" + "> Put " + entityType + " Distr Double Field, Name= " + name);
            }
            catch (FieldPutDataException fpde) {
              String msg = "";
              msg = fpde.getMessage();
              // A non-empty exception message goes into the Field_Put_Exception text; without one,
              // the Invalid_Field_Value text is used.
              if ((msg != null) && (msg.length() > 0)) {
                String[] args = { msg, entityType + "." + "ExtendedAttribute", mo.toString(), name, item.value };
                msg = MessageFormat.format(messages.getString("Field_Put_Exception"), args);
              } else {
                String[] args = { entityType + "." + "ExtendedAttribute", name, item.value, mo.toString() };
                msg = MessageFormat.format(messages.getString("Invalid_Field_Value"), args);
              }
              // A failed slot is reported, and the loop goes on to the next item.
              reportError(msg);
            }
          }
          if ((field instanceof UserField.UserDistrEffortField)) {
            FieldEffortData nullValue = new FieldEffortData(sandbox);
            nullValue.setFromString(item.value, StaticContainer.getInstance().effortFormat);
            if (item.format > -1) {
              nullValue.setFormat(XML.toFormat(item.format));
            }
            Slot dslot = new Slot(item.dateFrom, item.dateTo);
            try {
              field.putData(sandbox, mo, nullValue, dslot, null);

              if (log.isDebugEnabled())
                log.debug("Import XML <" + entityType + "." + "ExtendedAttribute" + "> Put " + entityType + " Distr Effort Field, Name= " + name);
            }
            catch (FieldPutDataException fpde) {
              String msg = "";
              msg = fpde.getMessage();
              if ((msg != null) && (msg.length() > 0)) {
                String[] args = { msg, entityType + "." + "ExtendedAttribute", mo.toString(), name, item.value };
                msg = MessageFormat.format(messages.getString("Field_Put_Exception"), args);
              } else {
                String[] args = { entityType + "." + "ExtendedAttribute", name, item.value, mo.toString() };
                msg = MessageFormat.format(messages.getString("Invalid_Field_Value"), args);
              }
              reportError(msg);
            }
          }
          if ((field instanceof UserField.UserDistrUnitField)) {
            FieldUnitData nullValue = new FieldUnitData(sandbox);

            nullValue.setFromString(item.value, StaticContainer.getInstance().unitFormat);
            Slot dslot = new Slot(item.dateFrom, item.dateTo);
            Slot islot = new Slot(item.dateFrom, item.dateTo);
            try {
              field.putData(sandbox, mo, nullValue, dslot, null);

              if (log.isDebugEnabled())
                log.debug("Import XML <" + entityType + "." + "ExtendedAttribute" + "> Put " + entityType + " Distr Effort Field, Name= " + name);
            }
            catch (FieldPutDataException fpde) {
              String msg = "";
              msg = fpde.getMessage();
              if ((msg != null) && (msg.length() > 0)) {
                String[] args = { msg, entityType + "." + "ExtendedAttribute", mo.toString(), name, item.value };
                msg = MessageFormat.format(messages.getString("Field_Put_Exception"), args);
              } else {
                String[] args = { entityType + "." + "ExtendedAttribute", name, item.value, mo.toString() };
                msg = MessageFormat.format(messages.getString("Invalid_Field_Value"), args);
              }
              reportError(msg);
            }
          }
          if ((field instanceof UserField.UserDistrCostField)) {
            FieldCostData nullValue = new FieldCostData(sandbox);
            nullValue.setFromString(item.value, StaticContainer.getInstance().costFormat);
            Slot dslot = new Slot(item.dateFrom, item.dateTo);
            try {
              field.putData(sandbox, mo, nullValue, dslot, null);

              if (log.isDebugEnabled())
                log.debug("Import XML <" + entityType + "." + "ExtendedAttribute" + "> Put " + entityType + " Distr Cost Field, Name= " + name);
            }
            catch (FieldPutDataException fpde) {
              String msg = "";
              msg = fpde.getMessage();
              if ((msg != null) && (msg.length() > 0)) {
                String[] args = { msg, entityType + "." + "ExtendedAttribute", mo.toString(), name, item.value };
                msg = MessageFormat.format(messages.getString("Field_Put_Exception"), args);
              } else {
                String[] args = { entityType + "." + "ExtendedAttribute", name, item.value, mo.toString() };
                msg = MessageFormat.format(messages.getString("Invalid_Field_Value"), args);
              }
              reportError(msg);
            }
          }
        }
      }
    } else if (fieldValue.length() > 0) {
      FieldData nullValue = field.newFieldData();
      // The value is parsed first; an explicit Format or DurationFormat of 0 or more then replaces
      // the format it got from parsing.
      nullValue.setFromString(fieldValue, getFieldFormat(field, true));

      if (format > -1) {
        nullValue.setFormat(XML.toFormat(format));
      }

      if (durationFormat > -1) {
        nullValue.setDurationFormat(XML.toDurationFormat(durationFormat));
      }
      try
      {
        // user, resource and organization references are resolved before the value is stored
        if ((field.hasFlag(512)) || (field.hasFlag(2048)) || (field.hasFlag(16384)))
        {
          // In a list value, each entry with an ID is resolved on its own. An entry that fails is
          // removed from the list, and the rest are stored.
          if ((nullValue instanceof FieldListData)) {
            FieldListData flist = (FieldListData)nullValue;
            ExtIterator iter = ((FieldListData)nullValue).extIterator();
            while (iter.hasNext()) {
              FieldData entry = (FieldData)iter.next();
              if ((entry instanceof FieldStringData.WithID)) {
                validateUserFieldReference(entityType, mo, name, field, (FieldStringData.WithID)entry, flist);
              }

            }

          }
          else if ((nullValue instanceof FieldStringData.WithID)) {
            validateUserFieldReference(entityType, mo, name, field, (FieldStringData.WithID)nullValue, null);
          }

        }

        field.putData(sandbox, mo, nullValue, null, null);
      } catch (FieldPutDataException e) {
      }
      if (log.isDebugEnabled())
        log.debug("Import XML <" + entityType + "." + "ExtendedAttribute" + "> Put " + entityType + " Normal Field, Name= " + name + " : Value= " + fieldValue);
    }
  }

  /**
   * Sets the internal ID, or the organization, on entry from its text. A name that cannot be found
   * is reported. It returns false only when the entry was removed from flist, and that can happen
   * only when flist is not null. For a single value, an unknown name is reported but the value is
   * still stored.
   */
  private boolean validateUserFieldReference(String entityType, FieldDataProvider mo, String name, UserField field, FieldStringData.WithID entry, FieldListData flist)
  {
    boolean result = true;
    if (field.hasFlag(512)) {
      // When calendarUidMap has entries, users are matched by name against its values only, and
      // the user manager is not consulted. Otherwise the sandbox user manager is searched.
      if (calendarUidMap.size() > 0) {
        boolean foundUser = false;
        Iterator iterator = calendarUidMap.values().iterator();
        // The first user whose name matches is taken.
        while ((!foundUser) && (iterator.hasNext())) {
          User user = (User)iterator.next();
          if (user.getName().equals(entry.getText())) {
            entry.setInternalId(user.getInternalId());
            foundUser = true;
          }
        }
        if (!foundUser) {
          String[] args = { entityType + "." + "ExtendedAttribute", name, entry.getText(), mo.toString() };
          reportError(MessageFormat.format(messages.getString("Invalid_UDF_User"), args));
          if (flist != null) {
            flist.removeItem(entry);
            result = false;
          }

        }

      }
      else
      {
        BasicUser user = sandbox.getUserManager().findUser(entry.getText());

        if (user != null)
          entry.setInternalId(user.getInternalId());
        else {
          String[] args = { entityType + "." + "ExtendedAttribute", name, entry.getText(), mo.toString() };
          reportError(MessageFormat.format(messages.getString("Invalid_UDF_User"), args));
          if (flist != null) {
            flist.removeItem(entry);
            result = false;
          }
        }
      }
    }
    else if (field.hasFlag(2048)) {
      LaborResource res = null;
      // When resourcesByName has entries, it is the only source for resources. When it is empty,
      // the resource manager is searched.
      if (resourcesByName.size() > 0)
        res = (LaborResource)resourcesByName.get(entry.getText());
      else {
        res = sandbox.getResourceManager().findResource(entry.getText());
      }
      if (res != null)
        entry.setInternalId(res.getInternalId());
      else {
        String[] args = { entityType + "." + "ExtendedAttribute", name, entry.getText(), mo.toString() };
        reportError(MessageFormat.format(messages.getString("Invalid_UDF_Res"), args));
        if (flist != null) {
          flist.removeItem(entry);
          result = false;
        }

      }

    }
    else if ((field.hasFlag(16384)) && ((entry instanceof FieldHierarchyStringData))) {
      Organization org = (Organization)organizationsByName.get(entry.getText());
      if (org != null) {
        ((FieldHierarchyStringData)entry).setOrganization(org);
      }
      else {
        String[] args = { entityType + "." + "ExtendedAttribute", name, entry.getText(), mo.toString() };
        reportError(MessageFormat.format(messages.getString("Invalid_UDF_Org"), args));
        if (flist != null) {
          flist.removeItem(entry);
          result = false;
        }

      }

    }

    return result;
  }

  /**
   * Data types 0, 2 and 3 to 7 always qualify. Type 1 qualifies only when its name contains
   * Double, Effort, Cost or Unit, which are the distributed kinds the import can write.
   */
  private boolean isImportableField(XML.CustomFieldDefItem itemRef)
  {
    if (itemRef.dataType == 0)
    {
      return true;
    }if (itemRef.dataType == 2)
    {
      return true;
    }if (itemRef.dataType == 1)
    {
      if ((itemRef.name.indexOf("Double") > -1) || (itemRef.name.indexOf("Effort") > -1) || (itemRef.name.indexOf("Cost") > -1) || (itemRef.name.indexOf("Unit") > -1))
      {
        return true;
      }
    }
    else if ((itemRef.dataType >= 3) && (itemRef.dataType <= 7))
    {
      return true;
    }
    return false;
  }

  /**
   * Reads one ExtendedAttribute element and applies it to mo. Nodes of any other type or name are
   * ignored. The UID is read but not used.
   */
  private void importExtendedAttribute(Node aTaskRef, FieldDataProvider mo, String entityType)
  {
    if ((aTaskRef.getNodeType() != 1) || (!aTaskRef.getNodeName().equalsIgnoreCase("ExtendedAttribute")))
    {
      return;
    }

    LinkedNodeList list = null;
    String fieldValue = "";
    int format = -1;
    int durationFormat = -1;
    String fieldId = "";

    Node taskRef = aTaskRef.getFirstChild();
    while (taskRef != null)
    {
      if ((taskRef.getNodeType() == 1) && (taskRef.getNodeName().equals("UID")))
      {
        // the UID is not needed here
      }
      else if ((taskRef.getNodeType() == 1) && (taskRef.getNodeName().equals("FieldID")))
      {
        // FieldID, DurationFormat and Format are assumed to have a text child. Without one,
        // getFirstChild() gives null and the read throws, and a text that is not a number makes
        // parseInt throw NumberFormatException.
        fieldId = taskRef.getFirstChild().getNodeValue();
      }
      else if ((taskRef.getNodeType() == 1) && (taskRef.getNodeName().equals("Value")))
      {
        // An empty Value element keeps fieldValue as "", and applying the field later skips empty
        // values.
        if (taskRef.getFirstChild() != null) {
          fieldValue = taskRef.getFirstChild().getNodeValue();
        }
      }
      else if ((taskRef.getNodeType() == 1) && (taskRef.getNodeName().equals("DurationFormat")))
      {
        durationFormat = Integer.parseInt(taskRef.getFirstChild().getNodeValue());
      }
      else if ((taskRef.getNodeType() == 1) && (taskRef.getNodeName().equals("Format")))
      {
        format = Integer.parseInt(taskRef.getFirstChild().getNodeValue());
      }
      else if ((taskRef.getNodeType() == 1) && (taskRef.getNodeName().equals("DatedDataValues")))
      {
        // If both DatedDataValues and DistributedDataValues are present, the one that comes last
        // wins.
        list = readDataValues(taskRef);
      }
      else if ((taskRef.getNodeType() == 1) && (taskRef.getNodeName().equals("DistributedDataValues")))
      {
        list = readDataValues(taskRef);
      }
      taskRef = taskRef.getNextSibling();
    }

    applyCustomField(entityType, mo, fieldId, fieldValue, format, durationFormat, list, "", false, true);
  }

  /**
   * Turns each child values element into a UserFieldDataItem. The item type comes from the parent
   * name: -1 for DataValues, 1 for Distributed, and 2 otherwise.
   */
  private LinkedNodeList readDataValues(Node aTaskRef)
  {
    LinkedNodeList list = new LinkedNodeList();

    // The defaults below apply to any entry that leaves out a DateFrom or DateTo.
    int type = 2;
    long dateFrom = 28800000L;
    long dateTo = 4102387200000L;
    int format = -1;
    int durationFormat = -1;
    // These variables are declared outside the loop, so an entry that leaves out an element takes
    // the value from the entry before it, not the default.
    String value = "";

    int count = 0;

    // A node with some other name gives an empty list, not null.
    if ((aTaskRef.getNodeType() != 1) || ((!aTaskRef.getNodeName().equalsIgnoreCase("DataValues")) && (!aTaskRef.getNodeName().equalsIgnoreCase("DatedDataValues")) && (!aTaskRef.getNodeName().equalsIgnoreCase("DistributedDataValues"))))
    {
      return list;
    }

    if (aTaskRef.getNodeName().equalsIgnoreCase("DataValues"))
      type = -1;
    else if (aTaskRef.getNodeName().equalsIgnoreCase("DistributedDataValues")) {
      type = 1;
    }

    Node taskRef = aTaskRef.getFirstChild();
    while (taskRef != null) {
      if ((taskRef.getNodeType() == 1) && ((taskRef.getNodeName().equals("DataValues")) || (taskRef.getNodeName().equals("DatedDataValues")) || (taskRef.getNodeName().equals("DistributedDataValues"))))
      {
        Node taskRef2 = taskRef.getFirstChild();
        while (taskRef2 != null)
        {
          if ((taskRef2.getNodeType() == 1) && (taskRef2.getNodeName().equals("DateFrom"))) {
            dateFrom = parseDateMillis(taskRef2.getFirstChild().getNodeValue());
          } else if ((taskRef2.getNodeType() == 1) && (taskRef2.getNodeName().equals("DateTo"))) {
            dateTo = parseDateMillis(taskRef2.getFirstChild().getNodeValue());
          } else if ((taskRef2.getNodeType() == 1) && (taskRef2.getNodeName().equals("Value"))) {
            if (taskRef2.getFirstChild() != null) {
              value = taskRef2.getFirstChild().getNodeValue();
            }
          } else if ((taskRef2.getNodeType() == 1) && (taskRef2.getNodeName().equals("DurationFormat"))) {
            durationFormat = Integer.parseInt(taskRef2.getFirstChild().getNodeValue());
          } else if ((taskRef2.getNodeType() == 1) && (taskRef2.getNodeName().equals("Format"))) {
            format = Integer.parseInt(taskRef2.getFirstChild().getNodeValue());
          }

          taskRef2 = taskRef2.getNextSibling();
        }

        // An entry whose end is not after its start is dropped. For example, a DateFrom equal to
        // its DateTo adds nothing.
        if (dateTo > dateFrom) {
          list.add(new XML.UserFieldDataItem(type, dateFrom, dateTo, value, format, durationFormat));

          count++;
        }
      }
      taskRef = taskRef.getNextSibling();
    }

    return list;
  }

  /**
   * Like importExtendedAttribute, but it keeps the UID and returns the parsed values as a
   * CustomFieldItem instead of applying them. It returns null for any node that is not an
   * ExtendedAttribute element.
   */
  private XML.CustomFieldItem readExtendedAttribute(Node aTaskRef) {
    XML.CustomFieldItem item = null;
    if ((aTaskRef.getNodeType() != 1) || (!aTaskRef.getNodeName().equalsIgnoreCase("ExtendedAttribute")))
    {
      return item;
    }

    String uid = "";
    String fieldValue = "";
    int format = -1;
    int durationFormat = -1;
    String fieldId = "";
    LinkedNodeList list = null;

    Node taskRef = aTaskRef.getFirstChild();
    while (taskRef != null) {
      if ((taskRef.getNodeType() == 1) && (taskRef.getNodeName().equals("UID")))
      {
        // The UID is assumed to have a text child; an empty UID element throws here.
        uid = taskRef.getFirstChild().getNodeValue();
      }
      else if ((taskRef.getNodeType() == 1) && (taskRef.getNodeName().equals("FieldID")))
      {
        fieldId = taskRef.getFirstChild().getNodeValue();
      }
      else if ((taskRef.getNodeType() == 1) && (taskRef.getNodeName().equals("Value")))
      {
        if (taskRef.getFirstChild() != null) {
          fieldValue = taskRef.getFirstChild().getNodeValue();
        }
      }
      else if ((taskRef.getNodeType() == 1) && (taskRef.getNodeName().equals("Format")))
      {
        format = Integer.parseInt(taskRef.getFirstChild().getNodeValue());
      }
      else if ((taskRef.getNodeType() == 1) && (taskRef.getNodeName().equals("DurationFormat")))
      {
        durationFormat = Integer.parseInt(taskRef.getFirstChild().getNodeValue());
      }
      else if ((taskRef.getNodeType() == 1) && (taskRef.getNodeName().equals("DatedDataValues")))
      {
        list = readDataValues(taskRef);
      }
      else if ((taskRef.getNodeType() == 1) && (taskRef.getNodeName().equals("DistributedDataValues")))
      {
        list = readDataValues(taskRef);
      }
      taskRef = taskRef.getNextSibling();
    }

    item = new XML.CustomFieldItem(uid, fieldId, fieldValue, format, durationFormat, list);

    return item;
  }
}

package com.selsaza.psnext.importexport;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.ViewFieldListProvider;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskTableDef;
import com.selsaza.psnext.setup.NonProjectItem;
import com.selsaza.psnext.setup.TimeTrackingObject;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.LongSlot;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.SlotLinkedList;
import com.selsaza.psnext.util.WorkerThreadManager;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;
import org.w3c.dom.Node;

public class ImportXML implements  WorkerThreadManager.Worker {
    public static ResourceBundle messages = ExtResourceBundle.forBaseName("importexport.ImportXML");
    private TimeScale primaryTimeScale = TimeScale.day;
    private TimeScale secondaryTimeScale = TimeScale.hour;
    private static Log log = Log.getLoggerFor(ImportXML.class);
    private WorkerThreadManager workerManager = null;
    private Sandbox sandbox;  // The reference to the sandbox in which we are importing.
    public LinkedNodeList nodeList = new LinkedNodeList();
    private int errorCount2 = 0;
    private int organizationCount = 0;
    private int skippedCount = 0;
    private int userCount = 0;
    private int skippedCount2 = 0;
    private int taskCount = 0;
    private int dependencyCount = 0;
    private int warningCount = 0;
    private int dataValueCount = 0;

    private int extendedAttributeCount = 0;
    private boolean indexResources = true;
    private boolean ignoreErrors = false;
    private boolean calendarsImported2 = false;
    private boolean replaceExisting = false;
    private boolean nonProjectAdded = false;
    // the project in which to add the tasks, if NULL does not add to any project
    private Project project = null;
    private HashMap assignmentMap = new HashMap();
    private HashMap calendarMap = new HashMap();
    private HashMap organizationsByName = null;
    private HashMap fieldRegistry = null;
    private String currentTag = "";
    private boolean flagTwelve = false;
    private FieldIntegerData intField;
    private FieldStringData stringField;

    /////////// handle data view
    private void importDataViewRow(Node node) {
        // Only elements named DVRow_<view> are handled; the suffix selects the data view whose
        // field list and data provider receive the values.
        if (node.getNodeType() != Node.ELEMENT_NODE || !node.getNodeName().startsWith("DVRow_"))
            return;
        Node myChild;
        String table = node.getNodeName();
        currentTag=table.substring("DVRow_".length());

        String rowId = "";
        ViewFieldListProvider viewListProv = getSandbox().getViewFieldListProvider(currentTag);
        // An unknown view is reported and the whole row is skipped.
        if(viewListProv==null){
            Object[] labelArgs = {table, currentTag};
            String message = MessageFormat.format(messages.getString("Invalid_Dataview_table"), labelArgs);
            reportError(message);
            return;
        }
        FieldDataProvider dataProv = getSandbox().getFieldDataProvider(viewListProv.getFieldDataProviderId());

        for (myChild = node.getFirstChild(); myChild != null; myChild = myChild.getNextSibling()) {
            if (myChild.getNodeType() != Node.ELEMENT_NODE || dataProv == null) {
                continue;
            }
            String fieldName = myChild.getNodeName();

            Node valueNode = myChild.getFirstChild();
            if (valueNode == null)
                continue;

            int tid = -1;
            LinkedNodeList dataList = null;
            int fieldId = -1;
            String serializedValue="";
            if (valueNode.getNodeType() == Node.TEXT_NODE) {
                // empty tag is parsed as a child with newline as the node value, we can just skip them
                String value = valueNode.getNodeValue();
                // A text child that is only a newline comes from formatting whitespace, so the
                // next sibling holds the real value.
                if (value.length() == 1 && value.charAt(0) == '\n') {
                    valueNode = valueNode.getNextSibling();
                    if (valueNode == null) {
                        continue;
                    }
                }
            }
            if (valueNode.getNodeType() == Node.ELEMENT_NODE && valueNode.getNodeName().equals("DatedDataValues")) {
                dataList = readDataValues(valueNode);
            } else if (valueNode.getNodeType() == Node.ELEMENT_NODE && valueNode.getNodeName().equals("DistributedDataValues")) {
                dataList = readDataValues(valueNode);
            } else if (valueNode.getNodeType() == Node.TEXT_NODE) {
                String value = valueNode.getNodeValue();
                if (value.length() == 1 && value.charAt(0) == '\n') {
                    continue;
                } else if (fieldName.equals("RowID")) {
                    String ROWID = "RowID:" + value;
                    table += " " + ROWID;
                }else {
                    Field field = viewListProv.getField(fieldName);
                    if (field == null)
                        continue;
                    // Empty text leaves the field unchanged rather than clearing it.
                    if (!value.isEmpty()) {
                        setFieldValue(currentTag, field, dataProv, fieldName, value);
                    }
                }
            }
            // Only dated or distributed values build a list; plain text values were already
            // applied above.
            if (dataList != null && dataList.size() > 0) {
                Field field = viewListProv.getField(fieldName);
                importCustomField(table, dataProv,
                            new XML.CustomFieldDefItem(table, field), dataList, tid, fieldId, serializedValue);
            }
        }
        // Counted once per row handled, including rows with no usable fields.
        warningCount++;
    }

    /////////////////////////////importWeekDay ////////////////////////////////////////////////////////

    private int importWeekDay(String name, Node myChild, WorkSchedule w) {
        if (myChild.getNodeType() == Node.ELEMENT_NODE && myChild.getNodeName().equalsIgnoreCase("WeekDay")) {
            int dayType = -1;
            int working = 0;
            int workingTimes = 0;
            int nonWorkingTimes = 0;
            Date Temp1 = null;
            Date Temp2 = null;
            String errTimePeriod="";
            ArrayList fromTimes1 = new ArrayList();
            ArrayList fromTimes2 = new ArrayList();
            ArrayList toTimes1 = new ArrayList();
            Node myChild2 = null;
            Node myChild3 = null;
            long tempTime = 0;
            for (myChild2 = myChild.getFirstChild(); myChild2 != null; myChild2 = myChild2.getNextSibling()) {
                if (myChild2.getNodeType() == Node.ELEMENT_NODE) {
                    String nodeName = myChild2.getNodeName();
                    Node tempChild = myChild2.getFirstChild();
                    String tempValue = "";
                    if (tempChild != null) {
                        if (tempChild.getNodeType() == Node.TEXT_NODE) {
                            tempValue = tempChild.getNodeValue();
                        }
                    }
                    if (nodeName.equals("DayType")) {
                        dayType = Integer.parseInt(tempValue);
                    } else if (nodeName.equals("DayWorking")) {
                        working = (tempValue.equals("1")) ? 1 : 0;
                    } else if (nodeName.equals("TimePeriod")) {
                        for (myChild3 = myChild2.getFirstChild(); myChild3 != null; myChild3 = myChild3.getNextSibling()) {
                            if (myChild3.getNodeType() == Node.ELEMENT_NODE && myChild3.getNodeName().equals("FromDate")) {
                                errTimePeriod=myChild3.getFirstChild().getNodeValue();
                                Temp1 = parseDate(myChild3.getFirstChild().getNodeValue());
                            } else if (myChild3.getNodeType() == Node.ELEMENT_NODE && myChild3.getNodeName().equals("ToDate")) {
                                Temp2 = parseDate(myChild3.getFirstChild().getNodeValue());
                            }
                        }
                    } else if (nodeName.equals("WorkingTimes")) {
                        for (myChild3 = myChild2.getFirstChild(); myChild3 != null; myChild3 = myChild3.getNextSibling()) {
                            if (myChild3.getNodeType() == Node.ELEMENT_NODE && myChild3.getNodeName().equals("WorkingTime")) {
                                workingTimes = 1;
                                for (Node myChild4 = myChild3.getFirstChild(); myChild4 != null; myChild4 = myChild4.getNextSibling()) {
                                    if (myChild4.getNodeType() == Node.ELEMENT_NODE && myChild4.getNodeName().equals("FromTime")) {
                                        PlainDate localDate = parsePlainDate(myChild4.getFirstChild().getNodeValue());
                                        // Working times are stored as milliseconds from midnight;
                                        // a FromTime of 08:30:00 gives 8*3600000 + 30*60000 =
                                        // 30600000.
                                        tempTime = localDate.get(Calendar.HOUR_OF_DAY) * 3600000L
                                                + localDate.getMinute() * 60000L + localDate.getSecond() * 1000;
                                        fromTimes1.add(new Long(tempTime));
                                    } else if (myChild4.getNodeType() == Node.ELEMENT_NODE && myChild4.getNodeName().equals("ToTime")) {
                                        PlainDate localDate = parsePlainDate(myChild4.getFirstChild().getNodeValue());
                                        tempTime = localDate.get(Calendar.HOUR_OF_DAY) * 3600000L
                                                + localDate.getMinute() * 60000L + localDate.getSecond() * 1000;
                                        // A ToTime of 00:00 means the end of the day, so it
                                        // becomes 86400000 (24 hours) rather than 0; without this,
                                        // a slot such as 18:00-00:00 would have its end before its
                                        // start and be dropped by the from<to check below.
                                        if (tempTime == 0) {
                                            tempTime = 86400000L;
                                        }
                                        // From and to times share one list in document order, so
                                        // each pair of entries (even index, odd index) forms one
                                        // slot; a WorkingTime missing either FromTime or ToTime
                                        // shifts every later pair.
                                        fromTimes1.add(new Long(tempTime));
                                    }
                                }
                            }
                        }
                    } else if (nodeName.equals("NonWorkingTimes")) {
                        for (myChild3 = myChild2.getFirstChild(); myChild3 != null; myChild3 = myChild3.getNextSibling()) {
                            if (myChild3.getNodeType() == Node.ELEMENT_NODE && myChild3.getNodeName().equals("NonWorkingTime")) {
                                // Stays 0 when the NonWorkType is empty, so the slot is stored
                                // without a non-project task.
                                long taskId = 0;
                                nonWorkingTimes = 1;
                                for (Node myChild4 = myChild3.getFirstChild(); myChild4 != null; myChild4 = myChild4.getNextSibling()) {
                                    if (myChild4.getNodeType() == Node.ELEMENT_NODE && myChild4.getNodeName().equals("NonWorkType")) {
                                        String myName = myChild4.getFirstChild().getNodeValue();
                                        if (myName.length() > 0) {
                                            // Non-Project Type
                                            Vector t = sandbox.getTimeTracking().getNonProjectCharges();
                                            // A zero result means no non-project charge has this
                                            // name; in that case a new item is created and its
                                            // internal id is used as the slot's task id.
                                            taskId = TimeTrackingObject.findProjectTaskIdByName(t, myName);

                                            if( taskId== 0){// Task not found by name so create it
                                                long internalId = Client.nextInternalId();
                                                NonProjectItem p = new NonProjectItem(myName, myName, true, false, true);
                                                p.setInternalId(internalId);
                                                // The new item takes the next free task number
                                                // within the same charge list, so it does not
                                                // collide with existing items.
                                                p.setTaskId(TimeTrackingObject.getNextAvailableTaskId(t));
                                                t.add(p);
                                                taskId = internalId;
                                                nonProjectAdded = true;
                                                if (log.isDebugEnabled()) {
                                                    log.debug("Import XML <Calendar> Non-Project type not found: " + tempValue + " , adding task to non-project project.");
                                                }
                                                // Only the first ten characters of the exception's
                                                // FromDate go into the error message; shorter values
                                                // are used whole.
                                                String cropped="";
                                                if(errTimePeriod!=null){
                                                    if(errTimePeriod.length()>=10){
                                                        cropped=errTimePeriod.substring(0,10);
                                                    }
                                                    else
                                                        cropped=errTimePeriod;
                                                }
                                                Object[] labelArgs = {"Calendar", name, myName, cropped};
                                                String message = MessageFormat.format(messages.getString("NonWorkType_Not_Found"), labelArgs);
                                                reportError(message);
                                            }
                                        }
                                    }
                                    if (myChild4.getNodeType() == Node.ELEMENT_NODE && myChild4.getNodeName().equals("FromTime")) {
                                        PlainDate localDate = parsePlainDate(myChild4.getFirstChild().getNodeValue());
                                        tempTime = localDate.get(Calendar.HOUR_OF_DAY) * 3600000L
                                                + localDate.getMinute() * 60000L + localDate.getSecond() * 1000;
                                        fromTimes2.add(new Long(tempTime));
                                    } else if (myChild4.getNodeType() == Node.ELEMENT_NODE && myChild4.getNodeName().equals("ToTime")) {
                                        PlainDate localDate = parsePlainDate(myChild4.getFirstChild().getNodeValue());
                                        tempTime = localDate.get(Calendar.HOUR_OF_DAY) * 3600000L
                                                + localDate.getMinute() * 60000L + localDate.getSecond() * 1000;
                                        // Same end-of-day rule as for working times: a ToTime of
                                        // 00:00 becomes 86400000.
                                        if (tempTime == 0) {
                                            tempTime = 86400000L;
                                        }
                                        fromTimes2.add(new Long(tempTime));
                                    }
                                }
                                if(taskId==0 && log.isDebugEnabled()){
                                    log.debug("Import XML <Calendar> Non-Project type not found.");
                                }
                                // One task id is recorded per NonWorkingTime element, even when it
                                // is 0, and is matched to slots by order below.
                                toTimes1.add(new Long(taskId));
                            }
                        }
                    }
                }
            }
            long[] worktimes = null;
            if (workingTimes != 0) {
                worktimes = new long[fromTimes1.size()];
                for (int i = 0; i < fromTimes1.size(); i++) {
                    worktimes[i] = ((Long) fromTimes1.get(i)).longValue();
                }
            }
            long[] nonworktimes = null;
            if (nonWorkingTimes != 0) {

                nonworktimes = new long[fromTimes2.size()];
                for (int i = 0; i < fromTimes2.size(); i++) {
                    nonworktimes[i] = ((Long) fromTimes2.get(i)).longValue();
                }
            }

            // Day type 0 is an exception period bounded by the TimePeriod dates; other values are
            // weekdays, passed on as dayType - 1.
            if (dayType == 0) {
                SlotLinkedList wday = new SlotLinkedList();
                if (worktimes != null) {
                    for (int i = 0; i < worktimes.length; i += 2) {
                        // Pairs whose start is not before their end are skipped, so a zero-length
                        // or reversed slot adds nothing.
                        if (worktimes[i] < worktimes[i + 1]) {
                            LongSlot s = new LongSlot(worktimes[i], worktimes[i + 1]);
                            wday.addSlot(s);
                        }
                    }
                }
                if (nonworktimes != null) {
                    int j=0;
                    for (int i = 0; i < nonworktimes.length; i += 2) {
                        // j only advances when a slot is added, so a skipped pair makes later
                        // slots pick up the task id of the earlier NonWorkingTime.
                        if (nonworktimes[i] < nonworktimes[i + 1]) {
                            LongSlot s = new LongSlot(nonworktimes[i], nonworktimes[i + 1],((Long) toTimes1.get(j)).longValue());
                            wday.addSlot(s);
                            j++;
                        }
                    }
                }

                // Without a FromDate the exception cannot be placed, so it is reported instead of
                // added; a FromDate with no ToDate still reaches Temp2.getTime().
                if (Temp1 != null) {
                    wday.setBaseTime(Temp1.getTime());
                    w.addExceptionPeriod(sandbox.getCalendarContext(), Temp1.getTime(), Temp2.getTime(), wday);
                } else {
                    log.warn("Import XML *Error* <Calendar> : Bad Exception Time Period for calendar: " + name);
                    Object[] labelArgs = {"Calendar", name};
                    String message = MessageFormat.format(messages.getString("Invalid_Cal_Exception"), labelArgs);
                    reportError(message);
                }
            } else {
                if (working != 0) {
                    if (worktimes != null) {
                        w.setWeekDayTimes(sandbox.getCalendarContext(), dayType - 1, worktimes, false);
                    }
                    if (nonworktimes != null) {
                        // Sized for every pair; a skipped pair leaves a null entry at its index.
                        LongSlot[] nonworkingList= new LongSlot[nonworktimes.length/2];
                        int j=0;
                        for (int i = 0; i < nonworktimes.length; i += 2) {
                            if (nonworktimes[i] < nonworktimes[i + 1]) {
                                nonworkingList[i/2]= new LongSlot(nonworktimes[i], nonworktimes[i + 1],((Long) toTimes1.get(j)).longValue());
                                j++;
                            }
                        }
                        w.setWeekDaySlots(sandbox.getCalendarContext(), dayType - 1, nonworkingList, false);
                    }
                } else {
                    // A weekday with DayWorking other than 1 becomes a non-working day, and any
                    // times given for it are ignored.
                    w.setNonWorkingDay(sandbox.getCalendarContext(), dayType - 1);
                }
            }
        }
        return 0;
    }
    ////////////////////////////////// private void importTask /////////////////////////////////////////////////////////

    private void importTask(Node node) throws Throwable {
        Node myChild;

        LinkedNodeList delayedChildItems = new LinkedNodeList();
        if (node.getNodeType() != Node.ELEMENT_NODE
                || !node.getNodeName().equalsIgnoreCase("Task")) {
            return;
        }
        String taskCalendar = "";
        String UID = "";
        String WorkPackage = "";
        int outLineLevel = 1;
        int DBMLVersion = 1;
        int number = -1;
        int constraintType = -1;
        String constraintDate = "";
        boolean constraintHammock = false;
        int dataCount = 0;
        Vector ctimes = new Vector();

        AccessControlList acl = null;
        Object value2 = null;
        // t and t2 refer to the same task; t2 is used where it is passed as a field data provider.
        Task t2 = new Task(sandbox, project, false);
        Task t = t2;

        if (intField == null) {
            intField = new FieldIntegerData();
            intField.initialize();
        } else {
            intField.reset();
        }
        if (stringField == null) {
            stringField = new FieldStringData();
            stringField.initialize();
        } else {
            stringField.reset();
        }
        // The name starts from the empty formatted value of the reset string field.
        t2.setName(stringField.formatValue((FieldFormat) null));

        // some field values are collected first and applied after all child nodes are read
        for (myChild = node.getFirstChild(); myChild != null; myChild = myChild.getNextSibling()) {
            if (myChild.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String nodeName = myChild.getNodeName();
            Node valueNode = myChild.getFirstChild();
            if (valueNode == null)
                continue;
            // use empty string by default so optional fields wil not raised expceptionnull pointers
            String value = "";
            if (valueNode.getNodeType() == Node.TEXT_NODE || valueNode.getNodeType() == Node.CDATA_SECTION_NODE) {
                value = valueNode.getNodeValue();
            }
            if (nodeName.equals("UID")) {
                UID = value;
                // UID is also read as a number; a non-numeric UID throws here, and UID 0 makes the
                // task be dropped at the check below.
                DBMLVersion = Integer.parseInt(value);
            }
            if (nodeName.equals("Number")) {
                number = Integer.parseInt(value);
            }
            if (nodeName.equals("ACL")) {
                acl = readAccessControlList(myChild, "ACL");
            }
            if (nodeName.equals("WorkPackage")) {
                WorkPackage = value;
            }
            if (nodeName.equals("Name")) {
                int max = TaskTableDef.nameCol.getColLength();
                if (value.length() > max) {
                    String oldval = value;
                    // Cut to max - 1 characters, one shorter than the column length, and the
                    // change is reported.
                    value = oldval.substring(0, max - 1);
                    log.warn("Import XML *Error* <Task> : Task name too long, truncating to: " + value);

                    Object[] labelArgs =
                        {
                            "Task", nodeName, oldval, value};
                    String message = MessageFormat.format(messages.getString("Data_Length_Error"), labelArgs);
                    reportError(message);
                }
                // The Name text is stored as the task notes, which the debug log at the end
                // prints.
                t2.setNotes(value);
            }
            if (nodeName.equals("OutlineLevel")) {
                outLineLevel = Integer.parseInt(value);
            }
            // Checked after every child, so once OutlineLevel is below 1 or UID is 0 the task is
            // dropped and nothing after that child is read.
            if (outLineLevel < 1 || DBMLVersion == 0) {
                return;
            }
            Field tmpField = getSandbox().getTaskFieldList().getField(nodeName);
            if (tmpField != null) {
                // CalendarUID is applied at once only when a column map exists, and WorkSchedule
                // only when none does; otherwise both go into the delayed list like other fields.
                if (nodeName.equals("CalendarUID")
                        && ((StaticContainer.getCurrentContainer().columnMap != null && StaticContainer.getCurrentContainer().columnMap.size() > 0))) {
                    setFieldValue("Task", tmpField, t2, nodeName, value);
                } else if (nodeName.equals("WorkSchedule")
                        && (StaticContainer.getCurrentContainer().columnMap == null || StaticContainer.getCurrentContainer().columnMap.size() == 0)) {
                    setFieldValue("Task", tmpField, t2, nodeName, value);
                } else {
                    if (tmpField instanceof Task.XMLResumeDateField) {
                        flagTwelve = true;
                    }
                    // Other known fields wait until all children are read and are then applied in
                    // the comparator's order, so fields that depend on each other are set in a
                    // fixed sequence whatever the document order.
                    delayedChildItems.addLast2(new XML.DelayedDataItem(t2, tmpField, nodeName, value));
                }
            } else if (nodeName.equals("PredecessorLink")) {
                readPredecessorLink(myChild, t);
            } else if (nodeName.equals("TimephasedData")) {
                XML.XMLTimephasedItem item = readTimephasedData(myChild);
                if (item != null) {
                    //add to list
                    ctimes.add(item);
                }
            } else if (nodeName.equals("InterLink")) {
                readInterLink(myChild, t, "Task");
            } else if (nodeName.equals("TaskStep")) {
                readTaskStep(myChild, t, "Task");
            } else if (nodeName.equals("ExtendedAttribute")) {
                importExtendedAttribute(myChild, (FieldDataProvider) t2, "Task");
            }
            else if (nodeName.equals("ConstraintType")) {
                constraintType = Integer.parseInt(value);
            } else if (nodeName.equals("ConstraintDate")) {
                constraintDate = value;
            } else if (nodeName.equals("ConstraintHammock")) {
                constraintHammock = true;
            }
            // Counts every element child that has a first child, known or not; a task with none of
            // these is ignored.
            dataCount++;
        }
        if (dataCount < 1) {
            return; // ignore empty tasks
        }
        // Without a Number element the task number falls back to the UID value.
        if (number < 0) {
            t.setNumber(DBMLVersion);
        } else {
            t.setNumber(number);
        }
        // Constraints are applied before the delayed fields, so a delayed field that sets the same
        // value runs afterwards.
        applyConstraint(t, t2, constraintType, constraintDate, constraintHammock);
        Collections.sort(delayedChildItems, new XMLImportOrderComparator());
        ExtIterator i2 = delayedChildItems.extIterator();
        i2.toFirst();
        while (i2.hasNext()) {
            XML.DelayedDataItem item = (XML.DelayedDataItem) i2.current();
            setFieldValue("Task", item.field, item.target, item.name, item.value);
            i2.next();
        }
        /////////// post set up on tasks
        if (acl != null && WorkPackage.length() > 0) {
            t.setWorkPackage(WorkPackage);
            t.getAccessControl().setAccessControlList(acl);
        }

        if (project != null) {
            project.addTask(t);
        }
        // Tasks are kept by their numeric UID so later references can find them.
        if (UID.length() > 0) {
            calendarMap.put(new Integer(UID), t);
        }
        if (log.isDebugEnabled()) {
            log.debug("Import XML <Task> : " + t.getNotes());
        }
    }

    /**
     * Type 1 makes the task manually scheduled, 2 and 4 set MustStartOn and NoEarlierThan, 10 sets
     * task type 2; any other type stores the date as RequiredDate and makes the task auto
     * scheduled. Always returns 0.
     */
    public int applyConstraint(Task task, FieldDataProvider provider, int constraintType, String constraintDate, boolean constraintHammock) {
        Object date = null;
        switch (constraintType) {
        case 1:
            task.setManuallyScheduled();
            break;
        case 2:
            if (constraintDate.length() > 0) {
                // An empty constraint date sets nothing.
                setFieldValue("Task", getSandbox().getTaskFieldList().getField("MustStartOn"), provider, "MustStartOn", constraintDate);
            }
            break;
        case 4:
            if (constraintDate.length() > 0) {
                setFieldValue("Task", getSandbox().getTaskFieldList().getField("NoEarlierThan"), provider, "NoEarlierThan", constraintDate);
            }
            break;
        case 10:
            task.setTaskType(2);
            break;
        default:
            if (constraintDate.length() > 0) {
                setFieldValue("Task", getSandbox().getTaskFieldList().getField("RequiredDate"), provider, "RequiredDate", constraintDate);
            }
            task.setAutoScheduled();
            break;
        }
        //automatically set hammock when ConstraintHammock is true
        if (constraintHammock) {
            task.setTaskType(2);
        }
        return 0;
    }
}

package com.selsaza.psnext.importexport;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.costmgr.CostCategory;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDurationData;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldRateData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldUnitData;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.GenericUnitGroup;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Person;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.projectplanner.ActEffortDistributionOptions;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.projectplanner.NonLaborAssignment;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskLink;
import com.selsaza.psnext.projectplanner.TaskStep;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.WorkerThreadManager;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;
import org.w3c.dom.Node;

public class ImportXML implements WorkerThreadManager.Worker {

    public static ResourceBundle messages = ExtResourceBundle
            .forBaseName("importexport.ImportXML");

    private TimeScale primaryTimeScale = TimeScale.day;

    private TimeScale secondaryTimeScale = TimeScale.hour;

    private static Log log = Log.getLoggerFor(ImportXML.class);

    /* thread pool related code */
    private WorkerThreadManager workerManager = null;

    private Sandbox sandbox;

    private int errorCount2 = 0;
    
    private int userCount = 0;

    private int pendingCount = 0;

    public LinkedNodeList nodeList = new LinkedNodeList();

    private int skippedCount2 = 0;

    private int warningCount = 0;

    private boolean forceFlush = false;

    private HashMap importedByUid = new HashMap();

    private HashMap resourcesByName2 = null;

    private HashMap costFieldLookup = null;

    private ArrayList delayedItems = new ArrayList();

    /**
     * Applies timephased XML values to an assignment. Items flagged as
     * overridden are stored without automatic distribution.
     *
     * @param response --
     *            XML Timephased data vector
     * @param object --
     *            assignment or NL assignment
     * @return int -- status
     */

    public int applyTimephasedData(Vector response, FieldDataProvider object) {
        Field percentCompleteField = getSandbox().getFieldSet().getFieldByName("PercentComplete");
        FieldDurationData ud = new FieldDurationData(getSandbox());
        FieldCostData cd = new FieldCostData(getSandbox(), 0.0);
        double maxValue = 0.0d;
        double minValue = 0.0d;
        Cost currentCost = null;
        ActEffortDistributionOptions opts = new ActEffortDistributionOptions();
        opts.distributeActuals = false;
        opts.distributeRemaining = false;
        opts.distributeBaseline = false;
        opts.distributeWork = false;
        opts.distributeOverAllocation = false;
        int status = 0;
        int i = 0;
        // bVirgin and cVirgin make sure each series is cleared once, just before its first value
        // is written, so values from earlier items in the same response are not wiped.
        boolean bVirgin = true;
        boolean cVirgin = true;
        long updateThresholdInMs = 0;
        Assignment assignment = (Assignment) object;
        // Non-labor units that are not time based are scaled by the hour tick length
        double unitScaler = 1;
        if (assignment instanceof com.selsaza.psnext.projectplanner.NonLaborAssignment) {
            if (!(((com.selsaza.psnext.projectplanner.NonLaborAssignment) assignment)
                    .getUnit() instanceof TimeScale))
                unitScaler = TimeScale.hour.getTickLength();
        }

        for (i = 0; i < response.size(); i++) {

            XML.XMLTimephasedItem item = (XML.XMLTimephasedItem) response
                    .elementAt(i);
            // An overridden item is stored as given; every other item lets the assignment
            // distribute the value itself.
            boolean noAutodistribute = item.overridden;
            switch (item.type) {
            case 1: // work values
                if (bVirgin) {
                    assignment.clearWork();
                    bVirgin = false;
                }
                ud.parse(item.value, StaticContainer.getCurrentContainer().effortFormat);
                maxValue = ud.getDuration() / unitScaler;
                // An empty value still goes through parse, but nothing is stored for it, so an
                // empty item leaves the range as it was.
                if (item.value.length() > 0)
                {
                    assignment.setWorkRange(item.start, item.finish, Math
                            .max(maxValue, 0), !noAutodistribute);
                    // This keeps the finish of the last non-empty work item. Work scheduled after
                    // it is reset to zero once the loop ends.
                    updateThresholdInMs = item.finish;
                }
                break;

            case 2: // actual work values
                if (cVirgin) {
                    assignment.clearActualWork();
                    cVirgin = false;
                }
                ud.parse(item.value, StaticContainer.getCurrentContainer().effortFormat);
                maxValue = ud.getDuration() / unitScaler;
                if (item.value.length() > 0)
                {

                    // Ranges never take negative work. A negative amount is stored as 0 here and
                    // kept only through the adjustment field below.
                    assignment.setActualWorkRange(item.start, item.finish, Math
                            .max(maxValue, 0), opts, !noAutodistribute);
                    
                    // Negative actuals are also stored in the adjustment field
                    if (maxValue < 0.0) {
                        if(assignment instanceof LaborAssignment){
                            Field actualWorkField = getStartField(true);
                            try {
                                Slot slot = new Slot(item.start, item.finish);
                                if (actualWorkField.isWritable(sandbox, assignment, slot, null)) {
                                    FieldEffortData effortData = new FieldEffortData(sandbox, 
                                            maxValue, TimeScale.hour);
                                    actualWorkField.storeData(sandbox, assignment, effortData, slot, null);
                                }
                            }catch(FieldPutDataException e){
                            }
                            
                        }else if (assignment instanceof com.selsaza.psnext.projectplanner.NonLaborAssignment) {
                            Field actualWorkField = getActualUnitsAdjustmentField(true);
                            if(actualWorkField != null){
                              try {
                                  Slot slot = new Slot(item.start, item.finish);
                                  if (actualWorkField.isWritable(sandbox, assignment, slot, null)) {
                                      FieldUnitData unitData = new FieldUnitData(sandbox, 
                                              maxValue, new GenericUnitGroup(), GenericUnitGroup.eachUnit);
                                      actualWorkField.storeData(sandbox, assignment, unitData, slot, null);
                                  }
                              }catch(FieldPutDataException e){
                              }   
                            }                         
                        }
                    }
                }
                break;

            case 4:
            case 16:
            case 22:
            case 28:
            case 34:
            case 40:
            case 46:
            case 52:
            case 58:
            case 64:
            case 70: {
                int metricNum = 0;
                // Type 4 is metric 0. Types 16 to 70 come in steps of 6 and give metrics 1 to 10,
                // for example (16 - 16) / 6 + 1 = 1 and (70 - 16) / 6 + 1 = 10.
                if (item.type == 4)
                    metricNum = 0;
                else
                    metricNum = (item.type - 16) / 6 + 1;
                ud.parse(item.value, StaticContainer.getCurrentContainer().effortFormat);
                maxValue = ud.getDuration() / unitScaler;
                if (item.value.length() > 0)
                    assignment.setMetricWorkRange(metricNum, item.start, item.finish, Math
                            .max(maxValue, 0), !noAutodistribute);
            }
                break;

            case 5:
            case 17:
            case 23:
            case 29:
            case 35:
            case 41:
            case 47:
            case 53:
            case 59:
            case 65:
            case 71: {
                int metricNum = 0;
                // Type 5 is metric 0. Types 17 to 71 come in steps of 6 and give metrics 1 to 10,
                // for example (23 - 17) / 6 + 1 = 2.
                if (item.type == 5)
                    metricNum = 0;
                else
                    metricNum = (item.type - 17) / 6 + 1;
                cd.parse(item.value, StaticContainer.getCurrentContainer().costFormat);
                maxValue = cd.getCost();
                if (item.value.length() > 0)
                    assignment.setMetricCostRange(metricNum, item.start, item.finish,
                            new FieldCostData(sandbox, Math.max(maxValue, 0)));
            }
                break;

            case 6: {
                cd.parse(item.value, StaticContainer.getCurrentContainer().costFormat);
                maxValue = cd.getCost();
                if (item.value.length() > 0) {
                    Slot currentSlot = null;
                    FieldCostData savedCost = null;
                    
                    // The fixed cost of a non-labor assignment is set aside and cleared so that
                    // writing the actual cost range does not take it into account. It is put back
                    // only when it was positive.
                    savedCost = new FieldCostData();
                    if (assignment instanceof com.selsaza.psnext.projectplanner.NonLaborAssignment) {
                        savedCost = ((com.selsaza.psnext.projectplanner.NonLaborAssignment)assignment).getFixedCost();
                        ((com.selsaza.psnext.projectplanner.NonLaborAssignment)assignment).setFixedCost(new FieldCostData());
                    }                    
                    assignment.setActualCostRange(item.start, item.finish,
                            new FieldCostData(sandbox, Math.max(maxValue, 0)));
                    if (assignment instanceof com.selsaza.psnext.projectplanner.NonLaborAssignment && savedCost.getDoubleValue() > 0.0) {
                       ((com.selsaza.psnext.projectplanner.NonLaborAssignment)assignment).setFixedCost(savedCost);
                    }                                        
                    Field targetField = null;
                    currentSlot = new Slot(item.start, item.finish);
                    
                    // A negative actual cost always goes to the cost adjustment field. A
                    // non-negative cost goes there only when the matching effort or units
                    // adjustment already holds a negative value for the same slot, so the two
                    // adjustments stay paired.
                    if(maxValue < 0.0d){
                        if (assignment instanceof LaborAssignment) {
                            targetField = getActualCostAdjustmentField();
                        } else if (assignment instanceof NonLaborAssignment) {
                            targetField = getActualCostAdjustmentAltField();
                        }
                    }else{
                        FieldData cost = null;
                        if (assignment instanceof LaborAssignment) {
                            if(getStartField(false) != null){
                               cost =        getStartField(false).fetchData(sandbox, object, currentSlot);                            
                               targetField = getActualCostAdjustmentField();                                                 
                            }                         
                        } else if (assignment instanceof NonLaborAssignment) {
                            if(getActualUnitsAdjustmentField(false) != null){
                              cost =         getActualUnitsAdjustmentField(false).fetchData(sandbox, object, currentSlot);
                              targetField = getActualCostAdjustmentAltField();                                         
                            }
                        }

                        // With no existing adjustment, or one that is zero or positive, nothing is
                        // written to an adjustment field.
                        if(cost == null || cost.getDoubleValue() >= 0.0d){
                            targetField = null;
                        }                                                   
                    }
                    
                    if(targetField != null){
                        try {
                            targetField.storeData(sandbox, assignment, new FieldCostData(sandbox, maxValue), currentSlot, null);
                        }catch (FieldPutDataException e) {
                        }                                        
                    }
                }
            }
                break;

            case 11:
            	// Percent complete is set through the field engine, and only when the field set
            	// has such a field. The value is not delayed.
            	if(percentCompleteField != null){
            		setFieldValue("Task", percentCompleteField, object,
                            "PercentComplete", item.value);
            	}
            	
                break;

            } // switch
        } // for each TS
        // Clear the series that received no values
        if (!response.isEmpty() || forceFlush) {
            if (cVirgin)
                assignment.clearActualWork();
            if (bVirgin)
                assignment.clearWork();
        }

        // When the assignment is scheduled past the last imported work value, the work after that
        // point is set to 0.0.
        if (updateThresholdInMs > 0
                && assignment.getScheduledFinish() > updateThresholdInMs)
            assignment.resetWorkRange(updateThresholdInMs, assignment
                    .getScheduledFinish(), 0.0);

        // The status is always 0 in this method.
        return status;
    }

    /**
     * Construct a field format from a fields type. This is used to determine
     * the field format for parsing imported strings. The format is set as the
     * field's display format when the field has none.
     * 
     * @param targetField
     *            The field to construct a format for.
     * @return The <code>FieldFormat</code> or null if one cannot be
     *         constructed.
     */
    private FieldFormat getFieldFormat(Field targetField,
            boolean asu) {
        
        // Formats are configured lazily the first time they are needed, when the boolean format
        // has not been set yet.
        if(StaticContainer.getCurrentContainer().booleanFormat == null){
            XML.configureFormats(this.secondaryTimeScale, this.primaryTimeScale);
        }
        
        FieldFormat format = null;

        switch (targetField.getType()) {
        case 1:
            format = StaticContainer.getCurrentContainer().doubleFormat;
            break;

        case 6:
            // When asu is set, a rate field is parsed as a unitless rate instead of with the
            // container rate format.
            if (asu)
                format = new FieldRateData.XMLUnitlessFormat(true);
            else
                format = StaticContainer.getCurrentContainer().rateFormat;
            break;

        case 5:
        case 7:
            format = StaticContainer.getCurrentContainer().effortFormat;
            break;

        case 16:
            format = StaticContainer.getCurrentContainer().unitlessCostFormat;
            break;
        case 9:
            format = StaticContainer.getCurrentContainer().costPerUnitFormat;
            break;

        case 15:
            format = StaticContainer.getCurrentContainer().unitlessFormat;
            break;

        case 8:
            format = StaticContainer.getCurrentContainer().costFormat;
            break;

        case 17:
            format = StaticContainer.getCurrentContainer().unitFormat;
            break;

        case 3:
            format = StaticContainer.getCurrentContainer().booleanFormat;
            break;

        case 4:
            format = StaticContainer.getCurrentContainer().dateFormat;
            break;

        case 10:
            format = StaticContainer.getCurrentContainer().timeFormat;
            break;
        }
        // A display format already on the field wins over the format chosen by type. The type
        // format is only set as the display format when the field has none. Types not listed give
        // null.
        if (targetField.getDisplayFormat() == null) {
            if (format != null) {
                targetField.setDisplayFormat(format);
            }
        } else {
            format = targetField.getDisplayFormat();
        }

        return format;
    }

    /**
     * Construct a field format from a fields type. This is used to determine
     * the field format for parsing imported strings. The format is set as the
     * field's edit format when the field has none.
     * 
     * @param targetField
     *            The field to construct a format for.
     * @return The <code>FieldFormat</code> or null if one cannot be
     *         constructed.
     */
    private FieldFormat getDefaultFieldFormat(Field targetField) {
        if(StaticContainer.getCurrentContainer().booleanFormat == null){
            XML.configureFormats(this.secondaryTimeScale, this.primaryTimeScale);
        }
        
        FieldFormat format = null;
        switch (targetField.getType()) {
        case 1:
            format = StaticContainer.getCurrentContainer().doubleFormat;
            break;

        case 5:
        case 7:
            format = StaticContainer.getCurrentContainer().effortFormat;
            break;

        case 6:
            format = StaticContainer.getCurrentContainer().effortScaleFormat;
            break;
            
        case 9:
            format = StaticContainer.getCurrentContainer().costPerUnitEffortScaleFormat;
            break;

        case 15:
            format = StaticContainer.getCurrentContainer().costEffortScaleFormat;
            break;

        case 3:
            format = StaticContainer.getCurrentContainer().booleanFormat;
            break;

        case 4:
            format = StaticContainer.getCurrentContainer().dateFormat;
            break;

        case 10:
            format = StaticContainer.getCurrentContainer().timeFormat;
            break;
        }
        // Same rule as getFieldFormat, applied to the edit format. Here types 6, 9 and 15 use the
        // effort-scale variants.
        if (targetField.getEditFormat() == null) {
            if (format != null) {
                targetField.setEditFormat(format);
            }
        } else {
            format = targetField.getEditFormat();
        }

        return format;
    }

    /**
     * This overload always allows fields with a high alignment to be delayed.
     */
    private int setFieldValue(String sourceElt, Field targetField,
            FieldDataProvider targetObj, String fieldKey, String fieldVal) {
        return setFieldValue(sourceElt, targetField, targetObj, fieldKey,
                fieldVal, true);
    }

    private int setFieldValue(String sourceElt, Field targetField,
            FieldDataProvider targetObj, String fieldKey, String fieldVal,
            boolean delayPropagates) {

        int result = 0;

        // When the caller gives no element name, one is taken from the object type for error
        // messages. The Task check comes before TaskStep and TaskLink, so the order of the checks
        // decides the name.
        if (sourceElt.length() == 0) {
            if (targetObj instanceof Global) {
                sourceElt = "Global";
            } else if (targetObj instanceof Project) {
                sourceElt = "Project";
            } else if (targetObj instanceof Organization) {
                sourceElt = "Organization";
            } else if (targetObj instanceof JobClassification) {
                sourceElt = "JobClass";
            } else if (targetObj instanceof Skill) {
                sourceElt = "Skill";
            } else if (targetObj instanceof User) {
                sourceElt = "User";
            } else if (targetObj instanceof Task) {
                sourceElt = "Task";
            } else if (targetObj instanceof TaskStep) {
                sourceElt = "TaskStep";
            } else if (targetObj instanceof TaskLink) {
                sourceElt = "TaskLink";
            } else if (targetObj instanceof CostCategory) {
                sourceElt = "CostCategory";
            } else if (targetObj instanceof Cost) {
                sourceElt = "Cost";
            } else if (targetObj instanceof LaborResource) {
                sourceElt = "Resource";
            } else if (targetObj instanceof LaborAssignment) {
                sourceElt = "LaborAssignment";
            } else if (targetObj instanceof NonLaborAssignment) {
                sourceElt = "NonLaborAssignment";
            }
        }
        try {
            final FieldFormat storeFormat = null;
            FieldFormat f = null;
            // A key that matches the field heading is parsed with the edit format. Any other key
            // uses the display format.
            if (targetField.getHeading() != null
                    && targetField.getHeading().equals(fieldKey)) {
                f = getDefaultFieldFormat(targetField);
            } else {
                f = getFieldFormat(targetField, false);
            }

            // Values of fields with an alignment of 1000 or more are deferred
            if (delayPropagates && targetField.getAlignment() >= 1000) {
                delayedItems.add(new XML.DelayedDataItem(targetObj, targetField,
                        fieldKey, fieldVal));

            } 
            else if (targetField.isSortable() 
                    && targetField.isWritable((FieldSandbox) sandbox, 
                                              targetObj, (Slot)null, (FieldContext)null)) {
                try {
                        // writability was checked above
                        targetField.putData(getSandbox(), targetObj,
                                fieldVal, null, f);
                } catch (FieldPutDataException e) {
                    // For labor assignments the message names the resource instead of using
                    // toString. The message template depends on whether the exception carries
                    // text.
                    String xtraMessage = "";
                    String e2 = e.getMessage();
                    String objectName = targetObj.toString();
                    if(targetObj instanceof LaborAssignment){
                        objectName = ((LaborAssignment)targetObj).getResource().getFullName();
                    }
                    String msg = null;
                    if (e2 != null && e2.length() > 0) {
                        Object params[] = { e2, sourceElt, objectName,
                                fieldKey, fieldVal };
                        msg = MessageFormat.format(messages
                                .getString("Field_Put_Exception"), params);
                    } else {
                        Object params[] = { sourceElt, fieldKey, fieldVal,
                                objectName };
                        msg = MessageFormat.format(messages
                                .getString("Invalid_Field_Value"), params);
                    }
                    reportError(msg);
                }
            }
        } catch (UserCancelException e) {
            throw e;
        } catch (NumberFormatException e) {
            Object params[] = { sourceElt, fieldKey, fieldVal,
                    targetObj.toString() };
            reportError(MessageFormat.format(messages
                    .getString("Number_Format_Error"), params));
        } catch (Throwable e) {
            String lastPart = targetObj.toString();
            if(targetObj instanceof LaborAssignment){
                lastPart = ((LaborAssignment)targetObj).getResource().getFullName();
            }
            Object params[] = { sourceElt, fieldKey, fieldVal,
                    lastPart };
            reportError(MessageFormat.format(messages.getString("Data_Error"),
                    params));

        }
        // Always 0. Errors are only reported through reportError.
        return result;
    }

    /**
     * Only Resource elements are handled. Each child reads only a text node directly under it, so
     * a child whose first node is not text gives an empty value. A non-numeric Type or PSType
     * throws out of this method.
     */
    private void readResourceNode(Node node) throws Throwable {
    // Maps the UID of a <Resource> node to an existing cost or labor resource
    //
        String name = "";
        String code = "";
        int resMapId = -1;

        if (node.getNodeType() != Node.ELEMENT_NODE)
            return;

        String key = node.getNodeName();
        boolean isCost = false;
        int psType = -1;
        int nType = -1;

        if (!key.equalsIgnoreCase("Resource"))
            return;

        int count = 0;
        for (Node child = node.getFirstChild(); child != null; child = child
                .getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                String name1 = child.getNodeName();
                Node child2 = child.getFirstChild();
                if (child2 == null)
                    continue;
                String value = "";
                if (child2.getNodeType() == Node.TEXT_NODE)
                    value = child2.getNodeValue();

                if (name1.equals("Name")) {
                    name = value;
                } else if (name1.equals("Code")) {
                    code = value;
                } else if (name1.equals("Type")) {
                    nType = Integer.parseInt(value);
                } else if (name1.equals("PSType")) {
                    psType = Integer.parseInt(value);
                } else if (name1.equals("UID")) {
                    try {
                        resMapId = Integer.parseInt(value);
                        // Returning here leaves UID 0 unmapped, even when the Name or Code
                        // children come after it.
                        if (resMapId == 0)
                            // UID 0 is not mapped
                            return;

                    } catch (NumberFormatException e) {
                        // A non-numeric UID is skipped and resMapId stays -1, so a match is then
                        // stored under -1.
                        continue;
                    }
                }
            }
        }
        // PSType takes precedence over Type: PSType 1 means labor and any other PSType means cost.
        // Without PSType, only Type 0 means cost, and every other case is labor.
        if (psType > -1) {
            if (psType == 1) {
                isCost = false;
            }
            else {
                isCost = true;
            }
        }
        else
        {
            if (nType == 0) {
                isCost = true;
            }
        }

        if (isCost) {
            Cost curcost = null;

            // A code, when present, is used for the lookup instead of the name, and the name is
            // then ignored.
            if (code.length() > 0) {
                curcost = (getSandbox().getCostContainer()).findCostByCode(code);
                if (log.isDebugEnabled())
                    log.debug("Read XML <Resource> : ResMap [" + resMapId
                            + "]" + " = " + code);

            } else {
                curcost = (getSandbox().getCostContainer()).findCostByName(name);
                if (log.isDebugEnabled())
                    log.debug("Read XML <Resource> : ResMap [" + resMapId
                            + "]" + " = " + name);
            }
            if (curcost != null)
                importedByUid.put(new Integer(resMapId), curcost);

        } else {
            LaborResource curres = null;
            if (code.length() > 0) {
                // Labor resources are looked up by code in costFieldLookup and by name in
                // resourcesByName2. Both maps must be filled before this runs.
                curres = (LaborResource) costFieldLookup.get(code);
                if (curres != null) {
                    if (log.isDebugEnabled())
                        log.debug("Read XML <Resource> : ResMap [" + resMapId
                                + "]" + " = " + code);
                } else {
                    if (log.isDebugEnabled())
                        log.debug("Read XML *NOT FOUND* <Resource> : ResMap ["
                                + resMapId + "]" + " = " + code);
                }
                
            } else {
                curres = (LaborResource) resourcesByName2.get(name);
                if (curres != null) {
                    if (log.isDebugEnabled())
                        log.debug("Read XML <Resource> : ResMap [" + resMapId
                                + "]" + " = " + name);
                } else {
                    if (log.isDebugEnabled())
                        log.debug("Read XML *NOT FOUND* <Resource> : ResMap ["
                                + resMapId + "]" + " = " + name);
                }
            }
            // Unmatched resources are only logged, so later lookups by this UID find nothing.
            if (curres != null)
               importedByUid.put(new Integer(resMapId), curres);
        }
        return;
    }


    private void createUserFromPerson(Person curPerson) {
        User curuser = new User(getSandbox(), curPerson, false);
        String UserId = curPerson.getExternalId();
        String UserName = curuser.getPersonName().getDisplayName();
        BasicUser tmpuser = null;

        // A user is matched by external id when the person has one, otherwise by display name.
        if (UserId.length() > 0) {
            tmpuser = (BasicUser) (getSandbox().getUserContainer())
                    .findUserById(UserId);
            // The ADMIN id is never created or changed here.
            if (UserId.equals("ADMIN"))
                return;

        } else {
            tmpuser = (BasicUser) (getSandbox().getUserContainer())
                    .findUserByName(UserName);
        }
        // A new user is added only when no match exists. userCount counts only the users added,
        // and DB state 2 is set before the add.
        if (tmpuser == null) {
            if (log.isDebugEnabled())
                log.debug("Import XML Create New User from Resource, Name : "
                        + UserName);
            this.userCount += 1;
            curuser.setDBstate(2);
            (getSandbox().getUserContainer())
                    .addUser((BasicUser) curuser);
        }
    }

}

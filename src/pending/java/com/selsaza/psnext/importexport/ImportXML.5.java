package com.selsaza.psnext.importexport;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.costmgr.CostCategory;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.DefaultValueProvider;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.fieldengine.FieldCostPerUnitData;
import com.selsaza.psnext.fieldengine.FieldCostRateData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldDurationData;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldHierarchyStringData;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldRateData;
import com.selsaza.psnext.fieldengine.FieldRichTextData;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.FieldTimeData;
import com.selsaza.psnext.fieldengine.FieldUnitData;
import com.selsaza.psnext.fieldengine.FieldUnitRateData;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.fieldengine.NamedPickList;
import com.selsaza.psnext.fieldengine.UserField;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.framework.Version;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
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
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.util.WorkerThreadManager;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import org.w3c.dom.Node;

/**
 * <p>Import XML File</p>
 */

public class ImportXML implements WorkerThreadManager.Worker {

    public static ResourceBundle messages = ExtResourceBundle.forBaseName("importexport.ImportXML");
    private TimeScale primaryTimeScale = TimeScale.day;
    private TimeScale secondaryTimeScale = TimeScale.hour;

    private static Log log = Log.getLoggerFor(ImportXML.class);
    private WorkerThreadManager workerManager = null;

    private Sandbox sandbox;
    public LinkedNodeList nodeList = new LinkedNodeList();
    public LinkedNodeList items = new LinkedNodeList();
    private int errorCount2 = 0;
    private int skippedCount = 0;

    private int userCount = 0;
    private int projectCount = 0;
    private int skillCount = 0;
    private int pendingCount = 0;
    private int costCount = 0;
    private int calendarCount = 0;
    private int skippedCount2 = 0;
    private int taskCount = 0;
    private int dependencyCount = 0;
    private int assignmentCount = 0;
    private int warningCount = 0;
    private int errorCount3 = 0;
    private int dataValueCount = 0;
    private int baselineCount = 0;
    private boolean allowDefaults = true;
    private boolean hasSchema = false;
    private boolean calendarsImported = false;
    private boolean jobClassLocked = false;
    private boolean calendarsImported2 = false;
    private boolean optionalImportEnabled = false;
    private boolean ignoreUnknownFields = false;
    private boolean replaceExisting = false;
    private boolean nonProjectAdded = false;
    private String currencyHint = "";
    private String fileName = "";
    private StringBuffer logBuffer = new StringBuffer(256);

    private boolean criticalPathChanged = false;
    private Project project = null;

    public String name = "";
    public Version version;
    public long defaultOrgId = -1;
    public long enabledSections = 0;
    public long endTime = 0;
    public Set<String> dvNames = new TreeSet<String>();
    public Set<String> dvNamesToImport = new TreeSet<String>();
    public static int domainTokenCount = StaticContainer.getCurrentContainer().pageCount;

    private HashMap customFieldDefs = new HashMap();
    private HashMap assignmentMap2 = null;
    private HashMap organizationsByName = null;
    private Vector deferredCustomFields = new Vector();

    /**
     * Builds a pick list from a <ValueList> element; any other node gives an empty list. Each
     * <Value> child becomes one entry, and ID, Value, Parent and Code each need a text child.
     * Missing parts stay at -1 or "", and Description is read past but not kept.
     */
    private NamedPickList parseValueList(Node node) {
        NamedPickList pick = new NamedPickList();

        if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase("ValueList")) {
            for (Node candidate = node.getFirstChild(); candidate != null; candidate = candidate.getNextSibling()) {
                if (candidate.getNodeType() == Node.ELEMENT_NODE && candidate.getNodeName().equals("Value")) {
                    String value = "";
                    String parent = "";
                    String code = "";
                    long id = -1;
                    for (Node child = candidate.getFirstChild(); child != null; child = child.getNextSibling()) {
                        if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("ID")) {
                            // A non-numeric ID throws NumberFormatException, which ends the whole
                            // list parse.
                            id = Long.parseLong(child.getFirstChild().getNodeValue());
                        } else if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("Value")) {
                            value = child.getFirstChild().getNodeValue();
                        } else if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("Parent")) {
                            parent = child.getFirstChild().getNodeValue();
                        } else if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("Code")) {
                            code = child.getFirstChild().getNodeValue();
                        } else if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("Description")) {
                        }
                    }
                    pick.addEntry(id, parent, value, code);
                }
            }
        }

        return pick;
    }

    /**
     * Unpacks a queued custom-field item and applies it. The item's own scale and timephased codes
     * become the uDur and uMoney arguments.
     */
    private void importCustomField(String prefix, FieldDataProvider owner, XML.CustomFieldItem item) {
        applyCustomField(prefix, owner, item.fieldId, item.value, item.scaleCode, item.timephasedCode, item.values, item.text, item.clearExisting, item.isNew);
    }

    /**
     * Resolves the definition for fieldId, finds or (when allowed) creates the matching field on
     * the entity's field list, then assigns the value to owner or queues it. An unknown fieldId is
     * reported and nothing else happens. Each definition is reported at most once through
     * cField.reported, so repeated values for a bad field give one error.
     */
    private void applyCustomField(String prefix, FieldDataProvider owner, String fieldId, String value, int uDur, int uMoney, LinkedNodeList pick, String graphDesc, boolean clearExisting, boolean isNew) {
        boolean letNidUser = false;
        // Missing fields are created only when baselineCount is 1 or 2. In any other mode an
        // undefined field is reported instead.
        if (baselineCount == 2 || baselineCount == 1) {
            letNidUser = true;
        }

        String context = "";
        String ownerName = "";
        if (owner instanceof Global) {
            ownerName = "Global";
        } else if (owner instanceof Project) {
            ownerName = ((Project) owner).getName();
        } else if (owner instanceof Organization) {
            ownerName = ((Organization) owner).getName();
        } else if (owner instanceof JobClassification) {
            ownerName = ((JobClassification) owner).getName();
        } else if (owner instanceof Skill) {
            ownerName = ((Skill) owner).getName();
        } else if (owner instanceof User) {
            ownerName = ((User) owner).getUserName();
        } else if (owner instanceof Task) {
            ownerName = ((Task) owner).getFullName();
        } else if (owner instanceof TaskStep) {
            ownerName = ((TaskStep) owner).getStepName();
        } else if (owner instanceof TaskLink) {
            ownerName = ((TaskLink) owner).toString();
        } else if (owner instanceof CostCategory) {
            ownerName = ((CostCategory) owner).getName();
        } else if (owner instanceof Cost) {
            ownerName = ((Cost) owner).getCostName();
        } else if (owner instanceof LaborResource) {
            ownerName = ((LaborResource) owner).getResourceName();
        } else if (owner instanceof LaborAssignment) {
            ownerName = ((LaborAssignment) owner).getTask().getFullName();
        } else if (owner instanceof NonLaborAssignment) {
            ownerName = ((NonLaborAssignment) owner).getTask().getFullName();
        } else if (owner instanceof PortfolioFolder) {
            ownerName = ((PortfolioFolder) owner).getName();
        }
        // A non-empty value that comes with a value list switches the error id format from
        // "ExtendedAttribute.Task" to "Task.ExtendedAttribute".
        boolean prefixed = false;
        if (value != null && value.length() >= 1 && pick != null) {
            prefixed = true;
        }
        DefaultFieldListProvider owner3 = null;
        XML.CustomFieldDefItem cField = (XML.CustomFieldDefItem) customFieldDefs.get(fieldId);
        if (cField == null) {
            Object[] othersfix = {prefix, fieldId};
            String emsg = MessageFormat.format(messages.getString("Invalid_User_Field_Def"), othersfix);
            reportError(emsg);
            return;
        }
        // An empty prefix falls back to the entity type recorded on the definition.
        if (prefix.length() < 1) {
            prefix = cField.entityType;
        }

        // Global fields take their scale codes from the definition, not from the item, so the
        // caller's uDur and uMoney are replaced here.
        if (prefix.equals("Global")) {
            owner3 = getSandbox().getGlobalFields();
            uDur = cField.scaleCode;
            uMoney = cField.timephasedCode;
        } else if (prefix.equals("Project")) {
            owner3 = getSandbox().getProjectFields();
        } else if (prefix.equals("Organization")) {
            owner3 = getSandbox().getOrganizationFields();
        } else if (prefix.equals("JobClass")) {
            owner3 = getSandbox().getJobClassFields();
        } else if (prefix.equals("Skill")) {
            owner3 = getSandbox().getSkillFields();
        } else if (prefix.equals("User")) {
            owner3 = getSandbox().getUserFields();
        } else if (prefix.equals("Task")) {
            owner3 = getSandbox().getTaskFields();
        } else if (prefix.equals("TaskLink")) {
            owner3 = getSandbox().getTaskLinkFields();
        } else if (prefix.equals("TaskStep")) {
            owner3 = getSandbox().getTaskStepFields();
        } else if (prefix.equals("Resource")) {
            owner3 = getSandbox().getResourceFields();
        } else if (prefix.equals("CostCategory")) {
            owner3 = getSandbox().getCostCategoryFields();
        } else if (prefix.equals("Cost")) {
            owner3 = getSandbox().getCostFields();
        } else if (prefix.equals("LaborAssignment")) {
            owner3 = getSandbox().getLaborAssignmentFields();
        } else if (prefix.equals("NonLaborAssignment")) {
            owner3 = getSandbox().getNonLaborAssignmentFields();
        } else if (prefix.equals("PortfolioFolder")) {
            owner3 = getSandbox().getPortfolioFolderFields();
        }

        String alias = "";
        if (cField.alias.length() > 0) {
            alias = cField.alias;
        } else {
            alias = cField.fieldName;
        }
        FieldData fd = null;
        // The field is resolved only once per definition. Once cField.field is set, later values
        // skip straight to assignment.
        if (cField.field == null && cField.supported == true) {

            if (cField.fieldName.indexOf("Flag") > -1) {
                fd = (FieldBooleanData) new FieldBooleanData(sandbox);
            } else if (cField.fieldName.indexOf("Duration") > -1) {
                fd = (FieldDurationData) new FieldDurationData(sandbox);
            } else if (cField.fieldName.indexOf("Effort") > -1) {
                fd = (FieldEffortData) new FieldEffortData(sandbox);
            } else if (cField.fieldName.indexOf("Date") > -1) {
                fd = (FieldDateData) new FieldDateData(sandbox);
            } else if (cField.fieldName.indexOf("Start") > -1) {
                fd = (FieldDateData) new FieldDateData(sandbox);
            } else if (cField.fieldName.indexOf("Finish") > -1) {
                fd = (FieldDateData) new FieldDateData(sandbox);
            } else if (cField.fieldName.indexOf("CostPerUnit") > -1) {
                fd = (FieldCostPerUnitData) new FieldCostPerUnitData(sandbox);
            } else if (cField.fieldName.indexOf("CostRate") > -1) {
                fd = (FieldCostRateData) new FieldCostRateData(sandbox);
            } else if (cField.fieldName.indexOf("UnitRate") > -1) {
                fd = (FieldUnitRateData) new FieldUnitRateData(sandbox);
            } else if (cField.fieldName.indexOf("Unit") > -1) {
                fd = (FieldUnitData) new FieldUnitData(sandbox);
            } else if (cField.fieldName.indexOf("Rate") > -1) {
                fd = (FieldRateData) new FieldRateData(sandbox);
            } else if (cField.fieldName.indexOf("Cost") > -1) {
                fd = (FieldCostData) new FieldCostData(sandbox);
            } else if (cField.fieldName.indexOf("Number") > -1) {
                fd = (FieldIntegerData) new FieldIntegerData(sandbox);
            } else if (cField.fieldName.indexOf("Double") > -1) {
                fd = (FieldDoubleData) new FieldDoubleData(sandbox);
            } else if (cField.fieldName.indexOf("Time") > -1) {
                fd = (FieldTimeData) new FieldTimeData(sandbox);
            } else if (cField.fieldName.indexOf("Text") > -1 && cField.fieldName.indexOf("RichText") < 0) {
                fd = (FieldStringData) new FieldStringData(sandbox);
            } else if (cField.fieldName.indexOf("URL") > -1) {
                cField.kind = 3;
                fd = (FieldStringData) new FieldStringData(sandbox);
            } else if (cField.fieldName.indexOf("User") > -1) {
                cField.kind = 4;
                fd = (FieldStringData.WithID) new FieldStringData.WithID(sandbox, "", -1);
            } else if (cField.fieldName.indexOf("RichText") > -1) {
                cField.kind = 7;
                fd = (FieldRichTextData) new FieldRichTextData(sandbox, "");
            } else if (cField.fieldName.indexOf("Res") > -1) {
                cField.kind = 5;
                fd = (FieldStringData.WithID) new FieldStringData.WithID(sandbox, "", -1);
            } else if (cField.fieldName.indexOf("Org") > -1) {
                cField.kind = 6;
                fd = (FieldHierarchyStringData) new FieldHierarchyStringData();
            }

            // Lookup is by alias when there is one, otherwise by the field name.
            if (owner3 != null && fd != null) {
                cField.fieldProvider = owner3;
                String fname = "";
                if (cField.alias.length() > 0) {
                    fname = cField.alias;
                } else {
                    fname = cField.fieldName;
                }
                Field fDef = owner3.findFieldByLabel(fname);

                // The list wrapper is applied only when the field already exists. Newly created
                // fields get the single-valued data type.
                if (cField.multiValued && fDef != null) {
                    fd = (FieldListData) new FieldListData(sandbox, fd);
                }

                if (fDef == null) {
                    if (letNidUser) {
                        // definitionType 1 creates an expression field and 2 creates a filter
                        // field. Both return at once, so no value is assigned to owner in this
                        // call.
                        if (cField.definitionType == 1) {
                            ExpressionField eField = new ExpressionField(sandbox, owner3.getFieldDataProviderId(), owner3.nextId(), 2, fd, FieldDataOperator.getParentOperator());
                            eField.setDefaultText(fname);

                            if (log.isDebugEnabled()) {
                                log.debug("Import XML <ExtendedAttributes> : Create " + cField.fieldName + " Formula, Name= " + fname + " : Value= " + cField.formula);
                            }
                            owner3.addField(eField);
                            cField.field = eField;
                            cField.created = true;
                            customFieldDefs.put(fieldId, cField);
                            errorCount3++;
                            return;
                        } else if (cField.definitionType == 2) {
                            FilterField ff = new FilterField(sandbox, owner3.getFieldDataProviderId(), owner3.nextId(), 4, FieldDataOperator.getParentOperator());
                            ff.setValueData(fd);
                            ff.setDefaultText(fname);

                            if (log.isDebugEnabled()) {
                                log.debug("Import XML <ExtendedAttributes> : Create " + prefix + " Filter, Name= " + fname + " : Value= " + cField.formula);
                            }
                            owner3.addField(ff);
                            cField.field = ff;
                            cField.created = true;
                            customFieldDefs.put(fieldId, cField);
                            errorCount3++;
                            return;
                        } else {
                            if (cField.supported) {
                                int flags = cField.getKindCode();
                                int size = cField.getFieldFlags();
                                // Argument naming is crossed here: "flags" holds the kind code and
                                // "size" holds the format flags.
                                UserField uField = UserField.create(owner3.getFieldDataProviderId(), owner3.nextId(), size, fd, flags, FieldDataOperator.getParentOperator());
                                uField.setOptions(cField.options);

                                if (log.isDebugEnabled()) {
                                    log.debug("Import XML <ExtendedAttributes> : Create " + prefix + " Field, Name= " + fname + " : Kind= " + cField.kind);
                                }
                                uField.setDefaultText(fname);

                                // A pick list is attached only to string fields whose definition
                                // asks to use its value list.
                                if (cField.valueList != null && cField.useValueList == true && fd instanceof FieldStringData) {
                                    ((UserField.EditablePickListProvider) uField).setPickList(new NamedPickList(cField.valueList));
                                }
                                FieldDataOperator foder = null;
                                // Maps the imported rollup code to an operator. Codes 2, 5 to 9,
                                // 11 and any unknown code all roll up from the parent.
                                switch (cField.rollupType) {
                                    case 0:
                                        foder = FieldDataOperator.getMaxOperator();
                                        break;

                                    case 1:
                                        foder = FieldDataOperator.getMinOperator();
                                        break;

                                    case 3:
                                        foder = FieldDataOperator.getSumOperator();
                                        break;

                                    case 4:
                                        foder = FieldDataOperator.getAvgOperator();
                                        break;

                                    case 10:
                                        foder = FieldDataOperator.getBlankOperator();
                                        break;

                                    case 12:
                                        foder = FieldDataOperator.getBuiltInOperator();
                                        break;

                                    case 13:
                                        foder = FieldDataOperator.getListOperator();
                                        break;

                                    case 2:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 11:
                                    default:
                                        foder = FieldDataOperator.getParentOperator();
                                        break;
                                }
                                uField.setOperator(foder);

                                // A default value is installed only when it parses completely
                                // under the field's format. Calculated fields only bump the
                                // counter. Duration, effort, rate and cost-rate defaults also get
                                // their time scales set from the definition.
                                if (cField.defaultValue.length() > 0) {
                                    FieldFormat format = getFieldFormat(uField, true);
                                    FieldData fData = uField.createFieldData();
                                    if (cField.isCalculated()) {
                                        errorCount3++;
                                    } else if (fData.parsesFully(cField.defaultValue, format)) {
                                        // data types 5: duration, 7: effort, 6: rate, 9: cost rate
                                        if (uField.getDataType() == 5 && uMoney > -1) {
                                            TimeScale scale = XML.fromXmlTimephasedCode(cField.timephasedCode);
                                            ((FieldDurationData) fData).setDurationScale(scale);
                                        } else if (uField.getDataType() == 7 && uDur > -1) {
                                            TimeScale scale = XML.fromXmlScaleCode(cField.scaleCode);
                                            ((FieldEffortData) fData).scaleFrom(scale);
                                        } else if (uField.getDataType() == 6 && (uDur > -1 || uMoney > -1)) {
                                            if (uDur > -1 && uMoney > -1) {
                                                TimeScale scale = XML.fromXmlScaleCode(cField.scaleCode);
                                                TimeScale scale2 = XML.fromXmlTimephasedCode(cField.timephasedCode);
                                                ((FieldRateData) fData).setScales(scale, scale2);
                                            } else if (uDur > -1) {
                                                TimeScale scale = XML.fromXmlScaleCode(cField.scaleCode);
                                                ((FieldRateData) fData).setUnitScale(scale);
                                            } else if (uMoney > -1) {
                                                TimeScale scale2 = XML.fromXmlTimephasedCode(cField.timephasedCode);
                                                ((FieldRateData) fData).setTimeScale(scale2);
                                            }
                                        } else if (uField.getDataType() == 9 && uDur > -1) {
                                            TimeScale scale = XML.fromXmlScaleCode(cField.scaleCode);
                                            ((FieldCostRateData) fData).setRateScale(scale);
                                        }
                                        uField.setDefaultProvider((DefaultValueProvider) fData);
                                    }
                                }
                                // Formulas on plain user fields are not applied; they are only
                                // counted.
                                if (cField.formula.length() > 0) {
                                    errorCount3++;
                                }

                                owner3.addField(uField);
                                cField.field = uField;
                                cField.created = true;
                                customFieldDefs.put(fieldId, cField);
                                assignmentCount++;
                            }
                        }
                    } else {
                        // Without permission to create fields, a missing field is reported along
                        // with the value that could not be stored.
                        String fullId = "ExtendedAttribute." + prefix;
                        if (prefixed) {
                            fullId = prefix + "." + "ExtendedAttribute";
                        }
                        Object[] args = { fullId, fname, fd.getTypeName(), value };
                        String emsg = MessageFormat.format(messages.getString("Undefined_User_Field"), args);
                        reportError(emsg);
                    }
                } else if (!(fDef instanceof UserField) && (fDef.isBitOne() || cField.definitionType == 0 && !fDef.isBitEight()
                        || cField.definitionType == 1 && !fDef.isBitTwo() || cField.definitionType == 2 && !fDef.isBitFour())) {
                    if (cField.reported == false) {
                        String fullId = "ExtendedAttribute." + prefix;
                        if (prefixed) {
                            fullId = prefix + "." + "ExtendedAttribute";
                        }
                        String emsg = "";
                        if (cField.isPlainKind()) {
                            Object[] args = { fDef.describeFlags(), fullId, cField.fieldId, fname, cField.formula };
                            emsg = MessageFormat.format(messages.getString("Existing_Field_Found_Formula"), args);
                        } else if (cField.isListKind()) {
                            Object[] args = { fDef.describeFlags(), fullId, cField.fieldId, fname, cField.formula };
                            emsg = MessageFormat.format(messages.getString("Existing_Field_Found_Filter"), args);
                        } else {
                            Object[] args = { fDef.describeFlags(), fullId, cField.fieldId, fname, fd.getTypeName() };
                            emsg = MessageFormat.format(messages.getString("Existing_Field_Found"), args);
                        }

                        reportError(emsg);
                        cField.reported = true;
                    }
                } else if (cField.isPlainKind() && fDef.isBitTwo()) {
                    cField.field = fDef;
                    customFieldDefs.put(fieldId, cField);
                    errorCount3++;
                } else if (cField.isListKind() && fDef.isBitFour()) {
                    cField.field = fDef;
                    customFieldDefs.put(fieldId, cField);
                    errorCount3++;
                } else if (fDef.getDataType() == fd.getTypeCode() && (fDef.getFormatFlags() & 0x3fe1b4ff) == (cField.getFieldFlags() & 0x3fe1b4ff) && fDef.getKindId() == cField.getKindCode()) {
                    boolean skipped = false;
                    // For string fields with a value list, the incoming value is added to the
                    // existing pick list first. If that is refused, the field is not bound, so
                    // later values for this definition keep retrying the lookup.
                    if (fd instanceof FieldStringData) {
                        if (cField.valueList != null) {
                            FieldStringData fss2 = new FieldStringData(sandbox, value);
                            try {
                                if (fDef instanceof UserField.EditablePickListProvider) {
                                    ((UserField.EditablePickListProvider) fDef).addPickListValue(sandbox, fss2);
                                } else {
                                    Verify.check(false, "Trying to process a pickList for a field which can't support them.");
                                }
                            } catch (FieldPutDataException ee) {
                                String fullId = "ExtendedAttribute." + prefix;
                                if (prefixed) {
                                    fullId = prefix + "." + "ExtendedAttribute";
                                }
                                String emsg;
                                if (value == null || value.length() <= 0) {
                                    Object[] args = { fullId, fname, fd.getTypeName() };
                                    emsg = MessageFormat.format(messages.getString("Invalid_User_Field2"), args);
                                } else {
                                    Object[] args = { fullId, ownerName, fname, fd.getTypeName(), value };
                                    emsg = MessageFormat.format(messages.getString("Invalid_User_Field2_Value"), args);
                                }
                                reportError(emsg);
                                skipped = true;
                            }
                        }
                    }
                    if (skipped == false) {
                        cField.field = fDef;
                        customFieldDefs.put(fieldId, cField);
                    }
                } else if (cField.reported == false) {
                    String fullId = "ExtendedAttribute." + prefix;
                    if (prefixed) {
                        fullId = prefix + "." + "ExtendedAttribute";
                    }
                    Object[] args = { fullId, fname, fDef.getDataPrototype().getTypeName(), fd.getTypeName(), XML.getKindLabel(fDef.getKind()), XML.getKindLabel(cField.kind) };
                    String emsg = MessageFormat.format(messages.getString("Invalid_User_Field"), args);
                    reportError(emsg);
                    cField.reported = true;
                    if (log.isDebugEnabled()) {
                        log.debug("Import XML <ExtendedAttributes> : Bypass mismatched type/kind.  XML Field Id= " + cField.fieldId + ",alias= " + cField.alias + ",type= " + fd.getTypeName() + ", Kind= " + XML.getKindLabel(cField.kind));
                    }
                }
            }
        } else if (cField.supported == false) {
            Object[] args = { "ExtendedAttribute", cField.fieldId, cField.alias, XML.getKindLabel(cField.kind) };
            String emsg = MessageFormat.format(messages.getString("Unsupported_Field"), args);
            reportError(emsg);
            if (log.isDebugEnabled()) {
                log.debug("Import XML <ExtendedAttributes> : Bypass unsupported type/kind.  XML Field Id= " + cField.fieldId + ",alias= " + cField.alias + ", Kind= " + XML.getKindLabel(cField.kind));
            }
        }
        // Values are written only when the owner is given, the field is bound and supported, the
        // definition is neither formula nor filter, and the field has option eight. The cast
        // relies on those conditions selecting only UserFields.
        if (!(owner == null || cField.field == null || cField.supported == false || cField.isPlainKind() || cField.isListKind() || cField.field.isOptionEight() == false)) {
            UserField uf = (UserField) cField.field;
            cField.hasValues = true;
            // values of new items for fields with these flags are applied later
            if ((uf.hasFlags(512)
                    || uf.hasFlags(2048)
                    || uf.hasFlags(16384))
                    && isNew) {
                XML.CustomFieldItem cItem = new XML.CustomFieldItem("", fieldId, value, uDur, uMoney, pick, graphDesc, clearExisting);
                cItem.isNew = false;
                cItem.setDescription(prefix);
                cItem.setDataProvider(owner);
                deferredCustomFields.add(cItem);
            } else {
                assignCustomFieldValue(prefix, owner, cField, pick, uDur, uMoney, value);
            }

        }
    }
}

package com.selsaza.psnext.importexport;

import com.selsaza.psnext.api.XMLFatalException;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.TrainingClientSession;
import com.selsaza.psnext.fieldengine.NamedPickList;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.ScrollableMsgDlg;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.WorkerThreadManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import org.w3c.dom.Node;

/**
 * Imports an XML document as a WorkerThreadManager worker. Each element type is gated by a bit in
 * enabledSections, so a disabled section's elements are passed over without being read.
 */
public class ImportXML implements WorkerThreadManager.Worker {
    public static ResourceBundle messages = ExtResourceBundle.forBaseName("importexport.ImportXML");
    private TimeScale secondaryTimeScale = TimeScale.hour;
    private static Log log = Log.getLoggerFor(ImportXML.class);
    private WorkerThreadManager workerManager = null;
    private Sandbox sandbox;
    public LinkedNodeList nodeList = new LinkedNodeList<>();
    private int organizationCount = 0;
    private int skippedCount = 0;
    private int jobClassCount = 0;
    private int costCategoryCount = 0;
    private int skillCount = 0;
    private int userRoleCount = 0;
    private int skippedCount2 = 0;
    private int userCount = 0;
    private int dependencyCount = 0;
    private int resourceCount = 0;
    private int warningCount = 0;
    private int calendarCount = 0;
    private int taskCount = 0;
    private int assignmentCount = 0;
    private int costUnitGroupCount = 0;
    private int portfolioFolderCount = 0;

    private int extendedAttributeCount = 0;
    private int formatCode = 0;
    private int baselineCount = 0;
    private boolean defaultUserOrgEnabled = false;
    private boolean inExtendedAttributes = false;
    private boolean costFieldsEnabled = false;
    private boolean importResources = false;
    private int errorCount = 0;
    private boolean hasChanges = false;
    private boolean rightsChanged = false;
    private boolean showErrorDialogs = true;
    private boolean criticalPathDeferred = false;
    private boolean hasProject = false;
    private boolean hasSchema = false;
    private boolean partialImport = false;
    private boolean aUnderscoreFlag = false;
    private Project project = null;
    public long enabledSections = 0L;
    public long endTime = 0L;
    public Set<String> dvNames = new TreeSet<>();
    public Set<String> dvNamesToImport = new TreeSet<>();
    public static int domainTokenCount = StaticContainer.getCurrentContainer().pageCount;
    private HashMap customFieldDefs = new HashMap<>();
    private ArrayList delayedItems = new ArrayList<>();
    private XML.DelayedDataItem calendarUidItem = null;
    private boolean calendarUidSeen = false;
    private XML.DelayedDataItem delayedItemAlt = null;
    private boolean delayedItemAltPending = false;

    // Records in endTime which sections the document contains.
    private void scanSectionFlags(Node node) throws Throwable {
        // PSNext resets hasSchema and Project sets it, so a Project element later in document
        // order leaves it true. Neither matches the chain below, so both still recurse into their
        // children.
        if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("PSNext")) {
            hasSchema = false;
        }

        if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("Project")) {
            hasSchema = true;
        }

        // This is a separate if rather than part of the else-if chain, so an ExtendedAttributes
        // element also reaches the final else and its children are still scanned.
        if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("ExtendedAttributes")) {
            endTime |= 2L;
        }

        // A matched section element is not descended into, so DV_ elements nested inside it are
        // never seen by this scan.
        if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("Organizations")) {
            endTime |= 4L;
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("PortfolioFolders")) {
            endTime |= 0x200000L;
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("JobClasses")) {
            endTime |= 8L;
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("Skills")) {
            endTime |= 0x10L;
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("CostCategories")) {
            endTime |= 0x40L;
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("CostUnitGroups")) {
            endTime |= 0x20L;
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("UserRoles")) {
            endTime |= 1L;
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("Users")) {
            endTime |= 0x100L;
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("Resources")) {
            endTime |= 0x400L;
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("Resources")) {
            endTime |= 0x400L;
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("Calendars")) {
            endTime |= 0x80L;
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("Tasks")) {
            endTime |= 0x200L;
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("Assignments")) {

            AccessItem.setBit(endTime, 11);

            endTime |= 0x800L;
        } else if (node.getNodeType() == 1 && node.getNodeName().startsWith("DV_")) {

            AccessItem.setBit(endTime, 22);

            endTime |= 0x400000L;
            // For example, "DV_Costs" gives the name "Costs". The set collapses duplicate names,
            // but each occurrence still adds its own access item below.
            String dvName = node.getNodeName().substring("DV_".length());


            dvNames.add(dvName);
            XML.accessItemList.add(new XMLAccessItem("<" + node.getNodeName() + ">", null, 22, 0, 13, 13, dvName));
        } else {
            for (Node node2 = node.getFirstChild(); node2 != null; node2 = node2.getNextSibling()) {
                scanSectionFlags(node2);
            }
        }
    }

    /**
     * Checks the license delta from pending rights changes against the domain allocation.
     * hasChanges is cleared first, so a failed check is not retried on the next element.
     */
    private void checkTokenAllocation() throws Throwable {
        if (hasChanges) {
            hasChanges = false;

            if (rightsChanged) {
                int n2 = UserRoleObject.applyLicenseDelta(StaticContainer.getCurrentContainer().userRoles, getSandbox().getUserList());



                // Worked example: pageCount 10 plus delta 3 gives n3 = 13. With pageIndex 12, n4
                // is 1, which is a violation.
                int n3 = StaticContainer.getCurrentContainer().pageCount + n2;


                int n4 = n3 - StaticContainer.getCurrentContainer().pageIndex;


                // Training sessions never raise a violation, but pageCount is still updated for
                // them.
                boolean bl = Util.getApplication().getSession() instanceof TrainingClientSession;

                if (n4 > 0 && !bl) {


                    String s = messages.getString("Domain_Token_Allocation") + messages.getString("Domain_Token_Allocation_Info");
                    s = s + messages.getString("Domain_allocation") + StaticContainer.getCurrentContainer().pageIndex;
                    s = s + messages.getString("Potential_tokens") + n3;
                    s = s + messages.getString("_B_font_BR_BR_") + messages.getString("Violation_info");
                    s = s + messages.getString("Violation_info2") + messages.getString("Violation_info3");
                    s = s + messages.getString("Violation_info4");

                    // The dialog is optional, but the import always stops on a violation.
                    // criticalPathDeferred picks which exception type ends it.
                    if (showErrorDialogs) {
                        ScrollableMsgDlg.showMessage(Client.getMainFrame(), s, messages.getString("Token_Violations"), 0);
                    }

                    if (criticalPathDeferred) {
                        throw new XMLFatalException(s);
                    }
                    throw new ExitException(messages.getString("Token_Violations"));
                }

                // pageCount and domainTokenCount are only committed once the check has passed;
                // after a violation both keep their old values.
                StaticContainer.getCurrentContainer().pageCount = n3;
                domainTokenCount = n3;
            }
        }
    }

    /**
     * Walks the DOM and dispatches each element by name. Elements that match nothing recurse into
     * their children, which is how the PSNext, Project and section container elements reach their
     * items.
     */
    private void importNode(Node node) throws Throwable {
        if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("PSNext")) {
            readGeneralSection(node);
        }


        if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("Project")) {

            boolean bl = false;
            // bl tells readProject whether a project was already loaded before this element.
            if (hasProject) {
                bl = true;

            }

            readProject(node, bl);
        }

        if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("ExtendedAttributes")) {

            // Nothing shown resets this flag, so it stays set for the rest of the walk.
            // ExtendedAttribute elements are only imported once an ExtendedAttributes container
            // has been seen.
            inExtendedAttributes = true;
        }

        if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("UserRole")) {
            if ((enabledSections & 1L) > 0L) {
                readUserRole(node);
            }
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("ExtendedAttribute") && inExtendedAttributes) {
            // Any pending token check is settled before the next attribute, organization or user
            // is read.
            if (hasChanges) {
                checkTokenAllocation();

            }

            if ((enabledSections & 2L) > 0L) {
                importExtendedAttribute(node);
            } else {

                // With the section disabled, the definition is still read, but baselineCount is
                // forced to 0 so the value-applying branches in importExtendedAttribute behave
                // differently.
                baselineCount = 0;
                importExtendedAttribute(node);
            }
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("PortfolioFolder")) {
            if ((enabledSections & 0x200000L) > 0L) {
                importPortfolioFolder(node);
            } else {
                // These empty loops read nothing, so a disabled element and its whole subtree are
                // skipped.
                for (Node node2 = node.getFirstChild(); node2 != null; node2 = node2.getNextSibling()) {
                }
            }
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("Organization")) {
            if (hasChanges) {
                checkTokenAllocation();
            }

            if ((enabledSections & 4L) > 0L) {
                readOrganization(node);
            } else {
                for (Node node2 = node.getFirstChild(); node2 != null; node2 = node2.getNextSibling()) {
                }
            }
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("JobClass")) {
            if ((enabledSections & 8L) > 0L) {
                readJobClass(node);
            } else {
                for (Node node2 = node.getFirstChild(); node2 != null; node2 = node2.getNextSibling()) {
                }
            }
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("Skill")) {
            if ((enabledSections & 0x10L) > 0L) {
                importSkill(node);
            } else {
                for (Node node2 = node.getFirstChild(); node2 != null; node2 = node2.getNextSibling()) {
                }
            }
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("CostCategory")) {
            if ((enabledSections & 0x40L) > 0L) {
                importCostCategory(node);
            } else {
                for (Node node2 = node.getFirstChild(); node2 != null; node2 = node2.getNextSibling()) {
                }
            }
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("CostUnitGroup")) {
            if ((enabledSections & 0x20L) > 0L) {
                importCostUnitGroup(node);
            } else {
                for (Node node2 = node.getFirstChild(); node2 != null; node2 = node2.getNextSibling()) {
                }
            }
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("User")) {
            if ((enabledSections & 0x100L) > 0L) {
                if (hasChanges) {
                    checkTokenAllocation();
                }

                readUser(node);
            } else {
                for (Node node2 = node.getFirstChild(); node2 != null; node2 = node2.getNextSibling()) {
                }
            }
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("Resource") && (enabledSections & 0x20000L) > 0L) {
            readResourceNode(node);
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("Resource")) {

            if ((enabledSections & 0x400L) > 0L) {
                importResource(node);
            } else {
                for (Node node2 = node.getFirstChild(); node2 != null; node2 = node2.getNextSibling()) {
                }
            }
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("Calendar") && (enabledSections & 0x10000L) > 0L) {
            readCalendarMap(node);
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("Calendar")) {
            if ((enabledSections & 0x80L) > 0L) {
                readCalendar(node);
            } else {
                for (Node node2 = node.getFirstChild(); node2 != null; node2 = node2.getNextSibling()) {
                }
            }
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("Task")) {
            if ((enabledSections & 0x200L) > 0L) {
                // Apply the pending project-level value before the first task is read.
                if (StaticContainer.getCurrentContainer().columnMap != null && StaticContainer.getCurrentContainer().columnMap.size() > 0) {
                    // At most one pending project value is applied per task, and calendarUidItem
                    // wins when both are pending. Clearing the flag means each is applied only
                    // once.
                    if (calendarUidSeen && calendarUidItem != null) {
                        setFieldValue("Project", calendarUidItem.field, calendarUidItem.provider, calendarUidItem.value, calendarUidItem.formula, false);
                        calendarUidSeen = false;
                    } else if (delayedItemAltPending && delayedItemAlt != null) {

                        setFieldValue("Project", delayedItemAlt.field, delayedItemAlt.provider, delayedItemAlt.value, delayedItemAlt.formula, false);
                        delayedItemAltPending = false;
                    }
                } else if (delayedItemAltPending && delayedItemAlt != null) {
                    setFieldValue("Project", delayedItemAlt.field, delayedItemAlt.provider, delayedItemAlt.value, delayedItemAlt.formula, false);
                    delayedItemAltPending = false;
                }

                importTask(node);
            } else {
                for (Node node2 = node.getFirstChild(); node2 != null; node2 = node2.getNextSibling()) {
                }
            }
        } else if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("Assignment")) {
            if ((enabledSections & 0x800L) > 0L) {
                readAssignment(node);
            } else {
                for (Node node2 = node.getFirstChild(); node2 != null; node2 = node2.getNextSibling()) {
                }
            }
        } else if (node.getNodeType() == 1 && node.getNodeName().startsWith("DVRow_")) {
            // For example, "DVRow_Costs" is imported only if "Costs" is in dvNamesToImport.
            String string = node.getNodeName().substring("DVRow_".length());
            if ((enabledSections & 0x400000L) > 0L && dvNamesToImport.contains(string)) {
                importDataViewRow(node);
            } else {
                for (Node node2 = node.getFirstChild(); node2 != null; node2 = node2.getNextSibling()) {
                }
            }
        } else {

            for (Node node2 = node.getFirstChild(); node2 != null; node2 = node2.getNextSibling()) {
                importNode(node2);
            }
        }
    }

    /**
     * Items are applied in XMLImportOrderComparator order. The project is recalculated right after
     * any field that needs it, so later items see the updated values.
     */
    private void importDelayedItems() {
        Collections.sort(delayedItems, new XMLImportOrderComparator());
        for (XML.DelayedDataItem delayedDataItem : (ArrayList<XML.DelayedDataItem>) delayedItems) {
            setFieldValue("", delayedDataItem.field, delayedDataItem.provider, delayedDataItem.value, delayedDataItem.formula, false);
            if (delayedDataItem.field.needsRecalculation()) {
                project.recalculate();
            }
        }
    }

    /**
     * Reads one custom field definition. Most child elements must have a text child; only
     * DefaultValue and DefaultValueFormula may be empty. Kind, Format, DurationFormat, Security
     * and Summary must be integers, or parseInt throws.
     */
    private void importExtendedAttribute(Node node) {
        if (node.getNodeType() == 1 && node.getNodeName().equalsIgnoreCase("ExtendedAttribute")) {

            String string = "";
            String string2 = "";
            String string3 = "";
            String string4 = "";
            String string5 = "";
            String string6 = "";
            String string7 = "";
            int n = -1;
            int n2 = -1;
            int n3 = 0;
            int n4 = 0;
            int n5 = 0;
            int n6 = -1;
            int n7 = 0;
            boolean bl = true;
            boolean bl2 = false;
            boolean bl3 = false;
            NamedPickList namedPickList = null;
            LinkedNodeList linkedNodeList = null;

            for (Node node2 = node.getFirstChild(); node2 != null; node2 = node2.getNextSibling()) {
                if (node2.getNodeType() == 1 && node2.getNodeName().equals("FieldID")) {
                    string = node2.getFirstChild().getNodeValue();
                    try {
                        // A non-numeric FieldID leaves n4 at 0, so the range override below does
                        // not apply to it.
                        n4 = Integer.parseInt(string);
                    } catch (NumberFormatException ignored) {}
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("FieldSource")) {
                    string2 = node2.getFirstChild().getNodeValue();
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("FieldName")) {
                    string3 = node2.getFirstChild().getNodeValue();
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("Alias")) {
                    string4 = node2.getFirstChild().getNodeValue();
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("Formula")) {
                    // Formula, Filter and UDFFormula share string5, so the last one wins. n7 is 1
                    // for a formula and 2 for a filter, and UDFFormula leaves n7 unchanged.
                    string5 = node2.getFirstChild().getNodeValue();
                    n7 = 1;
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("Filter")) {
                    string5 = node2.getFirstChild().getNodeValue();
                    n7 = 2;
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("Kind")) {
                    n3 = Integer.parseInt(node2.getFirstChild().getNodeValue());
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("Kind")) {
                    node2.getFirstChild().getNodeValue();
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("ValueList")) {
                    namedPickList = parseValueList(node2);
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("RestrictValues")) {
                    // Values stay restricted unless the element text is exactly "0".
                    if (node2.getFirstChild().getNodeValue().equals("0")) {
                        bl = false;
                    }
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("DefaultValue")) {
                    if (node2.getFirstChild() != null) {
                        string6 = node2.getFirstChild().getNodeValue();
                    }
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("DefaultValueFormula")) {
                    if (node2.getFirstChild() != null) {
                        string6 = node2.getFirstChild().getNodeValue();
                        bl3 = true;
                    }
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("UDFFormula")) {
                    string5 = node2.getFirstChild().getNodeValue();
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("DurationFormat")) {

                    n2 = Integer.parseInt(node2.getFirstChild().getNodeValue());
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("Format")) {
                    n = Integer.parseInt(node2.getFirstChild().getNodeValue());
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("Security")) {
                    n5 = Integer.parseInt(node2.getFirstChild().getNodeValue());
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("Summary")) {
                    n6 = Integer.parseInt(node2.getFirstChild().getNodeValue());
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("MonthRedist")) {
                    // Only an exact "1" sets this. The value is later passed to setHidden.
                    if (node2.getFirstChild().getNodeValue().equals("1")) {
                        bl2 = true;
                    }
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("DatedDataValues")) {

                    // Dated and distributed values share one list, so whichever element comes last
                    // wins.
                    linkedNodeList = readDataValues(node2);
                } else if (node2.getNodeType() == 1 && node2.getNodeName().equals("DistributedDataValues")) {
                    linkedNodeList = readDataValues(node2);
                }
            }

            // Field ids from these ranges always belong to resource or task fields.
            if (n4 >= 205520904L) {
                string2 = "Resource";
            } else if (n4 >= 188743731L) {
                string2 = "Task";
            }

            // A definition in a disabled section is dropped before it is stored in
            // customFieldDefs.
            if (!isSectionEnabled(string2)) {
                return;
            }

            XML.CustomFieldDefItem customFieldDefItem = new XML.CustomFieldDefItem(string, string2, string3, string4, string6, n, n2, string5, n3, namedPickList, bl, n5, n6, n7, bl3);

            customFieldDefItem.setHidden(bl2);
            customFieldDefItem.setAccessList(linkedNodeList);

            // A definition that cannot be imported is still stored, but disabled. Definitions are
            // keyed by FieldID, so a repeated id replaces the earlier one.
            if (!isImportableField(customFieldDefItem)) {
                customFieldDefItem.enabled = false;
            }
            customFieldDefs.put(string, customFieldDefItem);

            // A Global field with a default or values is applied only when baselineCount is 1 or
            // 2.
            if (string2.equals("Global") && (string6.length() > 0 || linkedNodeList != null)) {
                if ((string6.length() > 0 || linkedNodeList != null) && (baselineCount == 2 || baselineCount == 1)) {
                    applyCustomField("Global", getSandbox().getGlobalData(), string, string6, n, n2, linkedNodeList, string5, bl3, true);
                }

            } else if (baselineCount != 0) {
                applyCustomField(string2, null, string, string6, -1, -1, null, string5, true, bl3);
            } else if (baselineCount == 2 || baselineCount == 1 && string2.equals("Global")) {
                applyCustomField(string2, null, string, "", -1, -1, null, "", false, true);
            }
        }
    }

    /**
     * Returns whether fields of the given owner type may be imported. formatCode 4 enables
     * everything, Global is always enabled, and unknown types return false.
     */
    private boolean isSectionEnabled(String string) {
        if (formatCode == 4) {
            return true;
        }

        if (string.equals("Global")) {
            return true;
        }

        if (string.equals("Project")) {
            if (formatCode == 1 || hasProject) {
                return true;
            }
        } else if (string.equals("Organization")) {
            if ((enabledSections & 4L) > 0L) {
                return true;
            }
        } else if (string.equals("JobClass")) {
            if ((enabledSections & 8L) > 0L) {
                return true;
            }
        } else if (string.equals("Skill")) {
            if ((enabledSections & 0x10L) > 0L) {
                return true;
            }
        } else if (string.equals("User")) {
            if ((enabledSections & 0x100L) > 0L || defaultUserOrgEnabled) {
                return true;
            }
        } else if (string.equals("Task")) {
            if ((enabledSections & 0x200L) > 0L) {
                return true;
            }
        } else if (string.equals("TaskLink")) {
            if ((enabledSections & 0x200L) > 0L) {
                return true;
            }
        } else if (string.equals("TaskStep")) {
            if ((enabledSections & 0x200L) > 0L) {
                return true;
            }
        } else if (string.equals("Resource")) {
            if (importResources && (enabledSections & 0x400L) > 0L) {
                return true;
            }
        } else if (string.equals("Cost")) {
            // Cost fields need both costFieldsEnabled and the resource section bit.
            if (costFieldsEnabled && (enabledSections & 0x400L) > 0L) {
                return true;
            }
        } else if (string.equals("CostCategory")) {
            if ((enabledSections & 0x40L) > 0L) {
                return true;
            }
        } else if (string.equals("LaborAssignment")) {
            if ((enabledSections & 0x800L) > 0L) {
                return true;
            }
        } else if (string.equals("NonLaborAssignment")) {
            if ((enabledSections & 0x800L) > 0L) {
                return true;
            }
        } else if (string.equals("PortfolioFolder")) {
            if ((enabledSections & 0x200000L) > 0L) {
                return true;
            }
        }

        return false;
    }
}

package com.selsaza.psnext.importexport;

import com.selsaza.psnext.api.XMLFatalException;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.PerformingOrgs;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskLink;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HttpIOException;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.WorkerThreadManager;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;

public class ImportXML implements WorkerThreadManager.Worker
{
    public static ResourceBundle messages = ExtResourceBundle.forBaseName("importexport.ImportXML");

    private TimeScale primaryTimeScale = TimeScale.day;
    private TimeScale secondaryTimeScale = TimeScale.hour;

    private static Log log = Log.getLoggerFor(ImportXML.class);

    private WorkerThreadManager workerManager = null;

    // current database
    private Sandbox sandbox;

    public LinkedNodeList nodeList = new LinkedNodeList();

    public LinkedNodeList items = new LinkedNodeList();

    private int errorCount2 = 0;
    private int organizationCount = 0;
    private int skippedCount = 0;
    private int userCount = 0;
    private int projectCount = 0;
    private int costCategoryCount = 0;
    private int skillCount = 0;
    private int pendingCount = 0;
    private int costCount = 0;
    private int skippedCount2 = 0;
    private int taskCount = 0;
    private int dependencyCount = 0;
    private int assignmentCount = 0;
    private int errorCount3 = 0;

    private LinkedList extendedAttrList;

    private int aclMode = 0;

    private int formatCode = 0;
    private int baselineCount = 0;

    // import options
    private boolean ignoreErrors = false;
    private boolean allowDefaults = true;
    private boolean defaultUserOrgEnabled = false;

    private boolean inExtendedAttributes = false;

    private int errorCount = 0;

    // true: the sandbox has been fully refreshed for the import
    private boolean dialogActive = false;

    // true: non-interactive mode, errors are thrown instead of shown
    private boolean criticalPathDeferred = false;
    // true: do we have (or at least part of) a project
    private boolean hasProject = false;

    // calendar import lock
    private boolean calendarLocked = false;
    // field import lock
    private boolean fieldLocked = false;
    // org import lock
    private boolean calendarsImported = false;
    // job class import lock
    private boolean jobClassLocked = false;
    // skill profile import lock
    private boolean calendarsImported2 = false;
    // portfolio lock
    private boolean portfolioLocked = false;
    // time tracking lock
    private boolean ignoreUnknownFields = false;

    // true once the organization ACLs have been applied
    private boolean orgAclsApplied = false;

    // user role list lock
    private boolean replaceExisting = false;

    private boolean criticalPathChanged = false;
    private Project project = null;
    private AccessControlList accessControlList = null;

    public String name = "";


    // if true, non-unique task IDs are replaced by new ones
    private boolean forceFlush = false;
    public long enabledSections = 0;
    // bit flags indicating data sections that are present in XML file
    public long endTime = 0;

    public Set<String> dvNamesToImport = new TreeSet<String>();

    private HashMap assignmentMap = new HashMap();

    private HashMap calendarMap = new HashMap();


    private HashMap predecessorMap = null;


    private HashMap assignmentMap2 = null;

    private HashMap calendarUidMap = null;

    private HashMap resourcesByName = null;


    private HashMap organizationsByName = null;

    private int maxId = 1;

    private HashMap fieldRegistry = null;


    private HashMap resourcesByName2 = null;



    private HashMap costFieldLookup = null;

    private HashMap activeOrgs = null;

    private HashMap costOrgsByName = null;

    private HashMap customFieldMap = new HashMap();
    private Vector customFieldItems = new Vector();
    private Vector customFieldItems2 = new Vector();
    private Vector deferredCustomFields = new Vector();
    private boolean performingOrgsImported;
    private boolean multiFileMode = false;
    // true: no future work is added to assignments
    private boolean skipFutureWork = false;
    private Organization defaultResourceOrg = null;
    private Organization defaultCostItemOrg = null;

    /**
     * Always returns 0. The organization ACLs are applied first. Deferred custom fields are
     * imported before any project-level fields.
     */
    public int finishImport()
    {
        applyOrgACLs();

        for (int i = 0; i < deferredCustomFields.size(); i++)
        {
            XML.CustomFieldItem cfi = (XML.CustomFieldItem) deferredCustomFields.elementAt(i);
            importCustomField(cfi.type, cfi.dataProvider, cfi);
        }

        if (project != null)
        {
            for (int i = 0; i < customFieldItems.size(); i++)
            {
                XML.CustomFieldItem cfi = (XML.CustomFieldItem) customFieldItems.elementAt(i);
                // Project-level custom field definitions are applied only when a project was
                // imported.
                applyCustomField("Project", project, cfi.type, cfi.format, cfi.length,
                      cfi.precision, cfi.pickList, cfi.defaultValue, cfi.editable, false);

            }

            // default performing organization
            if (!performingOrgsImported)
            {
                PerformingOrgs performingOrgs = new PerformingOrgs();
                performingOrgs.add(sandbox.getRootOrganization());
                project.setPerformingOrgs(performingOrgs);
            }

            for (int i = 0; i < customFieldItems2.size(); i++)
            {
                XML.CustomFieldItem cfi = (XML.CustomFieldItem) customFieldItems2.elementAt(i);
                // The cfi.name and cfi.label values hold the source and target task keys of a
                // link. They are parsed as Integer so they match the keys in calendarMap.
                Task task = (Task) calendarMap.get(new Integer(cfi.name));
                ExtListIterator iterator = task.getLinkIterator();
                iterator.reset();
                while (iterator.hasNext())
                {
                    TaskLink link = (TaskLink) iterator.next();
                    Task target = (Task) calendarMap.get(new Integer(cfi.label));
                    if (link.getLinkedTask() == target)
                    {
                        // The field goes only to the first link from the source task to the target
                        // task.
                        importCustomField("TaskLink", link, cfi);

                        break;
                    }

                }

            }

            if (accessControlList != null)
            {
                // An ACL that is empty after compacting is not set on the project.
                accessControlList.compact();
                if (accessControlList.size() > 0)
                {
                    project.getAccessInfo().setAccessControlList(accessControlList);
                }

            }

            String lastWpId = "";

            HashMap wpTaskIds = new HashMap();
            HashMap uniqueTaskIds = new HashMap();

            ExtIterator iterator = project.taskIterator();
            iterator.reset();
            while (iterator.hasNext())
            {
                Task task = (Task) iterator.next();
                if (task.getWorkPackage() != null && task.getWorkPackageId().length() > 0)
                {
                    task.getWorkPackage().getContents().refresh();
                }

                // Updating contained tasks in case task type changed
                task.updateContainedTasks();

                // add future work to the assignments where none lies between task start and earliest start
                if (!skipFutureWork && !task.isSummary() && task.getRemainingEffort() >= 0 && task.isWorkTask())
                {

                    long earliestStart = task.getEarliestStart(false);
                    // Future work is added only to non-summary work tasks that start before their
                    // earliest start. If any assignment already has work between start and
                    // earliest start, none are changed. For example, with start 10 and earliest
                    // start 15 and no work in that gap, every assignment gets work added for that
                    // span.
                    if (earliestStart > task.getStartTime()) // future work only
                    {
                        if (task.getAssignmentCount() > 0)
                        {
                            ExtIterator iterator1 = task.assignmentIterator();
                            iterator1.reset();
                            boolean foundStuff = false;
                            while (iterator1.hasNext())
                            {
                                Assignment as = (Assignment) iterator1.next();
                                if (as.hasWorkBetween(task.getStartTime(), earliestStart))
                                {
                                    foundStuff = true;
                                    break;
                                }
                            }
                            if (!foundStuff)
                            {
                                iterator1.reset();
                                while (iterator1.hasNext())
                                {
                                    Assignment as = (Assignment) iterator1.next();
                                    as.addWork(earliestStart, as.getWork() + 1, task.getStartTime());
                                }
                            }
                        } else
                        {
                            // no assignments
                            Assignment as = task.getDefaultAssignment();
                            if (!as.hasWorkBetween(task.getStartTime(), earliestStart))
                            {
                                as.addWork(earliestStart, as.getWork() + 1, task.getStartTime());
                            }

                        }
                    }
                }

                // Task ids without a work package must be unique across the project. Ids inside a
                // work package only need to be unique within a consecutive run of tasks with the
                // same work package id. wpTaskIds is reset whenever that id changes, so the check
                // relies on the iterator keeping a package's tasks together. For example, for the
                // sequence A:T1, A:T1 the second task gets a new id.
                if (forceFlush)
                {
                    if (task.getWorkPackageId().equals(""))
                    {
                        if (uniqueTaskIds.containsKey(task.getTaskId()))
                        {
                            String newId = project.newTaskId();
                            Object args[] =
                            {
                                "Task", task.getName(), "TID", task.getTaskId(), newId
                            };
                            String s = MessageFormat.format(messages.getString("NonUnique_TaskID"), args);
                            reportError(s);
                            task.setTaskId(newId);
                        }
                        // The id is recorded after any renaming, so a newly issued id is also
                        // reserved.
                        uniqueTaskIds.put(task.getTaskId(), null);
                    } else
                    {
                        if (task.getWorkPackageId().equals(lastWpId))
                        {
                            if (wpTaskIds.containsKey(task.getTaskId()))
                            {
                                String newId = project.newTaskId();
                                Object args[] =
                                {
                                    "Task", task.getName(), "TID", task.getTaskId(), newId
                                };
                                String s = MessageFormat.format(messages.getString("NonUnique_WP_TaskID"), args);
                                reportError(s);
                                task.setTaskId(newId);
                            }
                            wpTaskIds.put(task.getTaskId(), null);
                        } else
                        {
                            lastWpId = task.getWorkPackageId();
                            wpTaskIds.clear();
                            // The first task of a new work package run always keeps its id.
                            wpTaskIds.put(task.getTaskId(), null);
                        }
                    }
                }

            }

        }

        // Custom fields are created only when errorCount3 is above zero.
        if (errorCount3 > 0)
        {
            createCustomFields();

        }

        return 0;
    }

    /**
     * Applies the organization ACLs gathered during import, keyed by organization name in
     * customFieldMap. It runs at most once per instance and returns true only on the call that
     * applied them. Organizations without an entry, and ACL kinds left null, keep their current
     * lists.
     */
    public boolean applyOrgACLs()
    {
        boolean rc = false;

        if (errorCount2 > 0 && aclMode > 0 && orgAclsApplied == false)
        {
            ExtIterator iterator = getSandbox().getRootOrganization().descendantIterator();

            iterator.reset();
            while (iterator.hasNext())
            {
                Organization org = (Organization) iterator.next();
                XML.OrgACLs acl = (XML.OrgACLs) customFieldMap.get(org.getName());
                if (acl != null)
                {
                    if (acl.readAcl != null)
                    {
                        org.setReadAcl(acl.readAcl);
                        // Each list is compacted after it is set, through the getter.
                        org.getReadAcl().compact();
                    }
                    if (acl.writeAcl != null)
                    {
                        org.setWriteAcl(acl.writeAcl);
                        org.getWriteAcl().compact();
                    }
                    if (acl.createAcl != null)
                    {
                        org.setCreateAcl(acl.createAcl);
                        org.getCreateAcl().compact();
                    }
                    if (acl.deleteAcl != null)
                    {
                        org.setDeleteAcl(acl.deleteAcl);
                        org.getDeleteAcl().compact();
                    }
                    if (acl.adminAcl != null)
                    {
                        org.setAdminAcl(acl.adminAcl);
                        org.getAdminAcl().compact();
                    }
                }
            }

            orgAclsApplied = true;
            rc = true;
        }
        return rc;
    }

    public void checkAccessRights() throws Throwable
    {
        boolean tasks = false;
        boolean wps = false;
        boolean assignments = false;
        boolean costs = false;


        ignoreErrors = false;


        allowDefaults = true;

        // Fails when bit 0x100 is both present in the file and selected while the default user
        // organization option is on. The option is switched off before the throw, so a repeated
        // check does not fail for the same reason.
        if ((endTime & 0x100L) != 0 && (enabledSections & 0x100L) != 0 && defaultUserOrgEnabled)
        {
            defaultUserOrgEnabled = false;
            throw new XMLFatalException(messages.getString("Create_Users_Error"));
        }

        // Every section that is both present and selected needs the matching object right of the
        // current client, otherwise the whole import stops.
        for (int sectionIndex = 0; sectionIndex < XML.accessItems.size(); sectionIndex++)
        {
            XMLAccessItem item = XML.accessItems.get(sectionIndex);
            // have we read this section?
            if (AccessItem.isSectionSet(endTime, item.section))
            {
                // has user chosen to read this section?
                if (AccessItem.isSectionSet(enabledSections, item.section))
                {
                    if (!Client.getCurrent().hasObjectRight(item.right))
                    {
                        // drop the mnemonic marker from the section label
                        String msg = item.label;
                        // Only the first '&' is removed, so "&Tasks" is shown as "Tasks".
                        int index = item.label.indexOf('&');
                        if (index > -1)
                        {
                            msg = item.label.substring(0, index) +
                                  item.label.substring(index + 1);
                        }
                        throw new XMLFatalException(messages.getString("No_Section_Permission") + msg);
                    }
                    // These index checks depend on the order of XML.accessItems: 7 is costs, 9
                    // tasks, 10 work packages, 11 assignments. Reordering that list changes these
                    // checks.
                    if (sectionIndex == 9)
                    {
                        tasks = true;
                    }
                    if (sectionIndex == 10)
                    {
                        wps = true;
                    }
                    if (sectionIndex == 11)
                    {
                        assignments = true;
                    }
                    if (sectionIndex == 7)
                    {
                        costs = true;
                    }
                }
            }
        }


        // Assignments need tasks when the file holds a project. Tasks or assignments without a
        // project are rejected.
        if (hasProject && assignments && !tasks)
        {
            throw new XMLFatalException(messages.getString("Assignments_No_Tasks"));
        }

        if (!hasProject && (assignments || tasks))
        {
            throw new XMLFatalException(messages.getString("NonProject_TasksOrAssignments"));
        }

        // Assignments without work packages switch off section 17. Without costs, section 16 is
        // switched off. Both changes happen silently, with no error.
        if (assignments && !wps)
        {
            enabledSections = AccessItem.clearSection(enabledSections, 17);
        }
        if (!costs)
        {
            enabledSections = AccessItem.clearSection(enabledSections, 16);
        }

    }

    public int parseAndImport(String schemaLocation, InputStream in, boolean bPfile, String name) throws Throwable
    {
        int rc = 0;

        boolean validating = false;
        boolean schemaValidating = false;
        boolean ignoringComments = false;
        boolean ignoringWhitespace = false;
        boolean coalescing = false;
        boolean expandingEntities = true;

        Document doc;
        XMLInputStream xmlStream = null;

        DocumentBuilderFactory dbf;
        DocumentBuilder db;

        dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setValidating(validating || schemaValidating);
        if (schemaValidating)
        {
            try
            {
                dbf.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage",
                      "http://www.w3.org/2001/XMLSchema");
            } catch (IllegalArgumentException iae)
            {
                String msg = messages.getString("Error_JAXP_DocumentBuilderFactory");
                msg += "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
                msg += "\n";
                msg += messages.getString("Check_to_see_if_parser_conforms");
                log.warn(msg);
                // Without schema language support, interactive runs only log a warning and
                // continue. Non-interactive runs stop.
                if (criticalPathDeferred) // non-interactive mode
                {
                    throw new XMLFatalException(msg);
                }
            }
        }
        try
        {
            dbf.setIgnoringComments(ignoringComments);
            dbf.setIgnoringElementContentWhitespace(ignoringWhitespace);
            dbf.setCoalescing(coalescing);
            dbf.setExpandEntityReferences(expandingEntities);

            // keep external entities and DTDs from being fetched while parsing
            try
            {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException pce)
            {
                log.warn(pce.toString());
            }

            db = dbf.newDocumentBuilder();

            doc = null;
            workerManager = null;
            // parse data and import globals
            if (schemaLocation != null)
            {
                extendedAttrList = new LinkedList();
                // With a schema location, the wrapping stream keeps the named sections out of the
                // DOM and collects them into extendedAttrList. importDocument parses them
                // afterwards.
                xmlStream = new XMLInputStream(in, 2, extendedAttrList);

                // sections kept apart from the DOM
                xmlStream.addSection("ExtendedAttribute");
                xmlStream.addSection("ACL");
                xmlStream.addSection("Baseline");

                doc = db.parse(xmlStream);
            } else
            {
                doc = db.parse(in);
            }

            // scan for any section flags
            long savedEndTime = endTime;
            // endTime is cleared so that scanSectionFlags records only the sections present in
            // this document. savedEndTime is non-zero when an earlier file already set the flags,
            // and then it is put back further down.
            endTime = 0;
            scanSectionFlags(doc);

            // No section flags found means the input is not an import file. The exception type
            // depends on whether the run is non-interactive.
            if (endTime == 0)
            {
                // no sections found
                endTime = savedEndTime;
                // no sections found - assume that specified file is not XML file
                String msg = messages.getString("XML_file_does_not_contain") + "\n";
                if (criticalPathDeferred)
                {
                    throw new XMLFatalException(msg);
                } else
                {
                    throw new BadFileException(msg);
                }

            }

            // In multi-file mode the scanned flags are replaced by a fixed mask, so the access
            // checks and the dialog see the same section set for every file.
            if (multiFileMode)
            {
                endTime = 2117631L;
            }


            // The section choice is made only for the first file, when no earlier flags were
            // saved. Non-interactive runs check access rights with the current options.
            // Interactive runs take every option from the dialog. Later files keep the earlier
            // choices and the earlier section flags.
            if (savedEndTime == 0)
            {
                if (criticalPathDeferred)
                {
                    checkAccessRights();
                } else
                {
                    // choose sections and import directives
                    XMLOptionDlg dlg = new XMLOptionDlg(endTime, enabledSections, name,
                          errorCount);
                    dlg.setSchemaName(this.name);
                    dlg.show();
                    // A result of 0 from the dialog means it was cancelled. The method returns -1
                    // and nothing is imported.
                    if (dlg.getResult() == 0)
                    {
                        return -1;
                    }
                    enabledSections = dlg.getSelectedSections();
                    dvNamesToImport = dlg.getDvNamesToImport();
                    ignoreErrors = dlg.isIgnoreErrors();
                    allowDefaults = dlg.isAllowDefaults();
                    defaultUserOrgEnabled = dlg.isDefaultUserOrgEnabled();
                    activeOrgs = dlg.getActiveOrgs();
                    costOrgsByName = dlg.getCostOrgsByName();
                    // An empty or missing default organization name leaves the current default
                    // unchanged. A name not found in the dialog's maps sets the default to null.
                    if (dlg.getDefaultResourceOrgName() != null && dlg.getDefaultResourceOrgName().length() > 0)
                    {
                        defaultResourceOrg = (Organization) activeOrgs.get(dlg.getDefaultResourceOrgName());
                    }
                    if (dlg.getDefaultCostItemOrgName() != null && dlg.getDefaultCostItemOrgName().length() > 0)
                    {
                        defaultCostItemOrg = (Organization) costOrgsByName.get(dlg.getDefaultCostItemOrgName());
                    }
                }


            } else
            {
                endTime = savedEndTime;
            }

            // Nothing selected is treated the same as a cancel and returns -1.
            if (enabledSections == 0)
            {
                // user chose to import nothing
                return -1;
            }

            // import data
            WorkerThreadManager.execute(
                  messages.getString("Refreshing_data_for_Import"),
                  this, schemaLocation, db, doc);

        } catch (SAXParseException saxParseException)
        {
            String msg = messages.getString("Format_Error") + '\n';
            msg = msg + messages.getString("Line_Number") + saxParseException.getLineNumber() + '\n';
            msg = msg + messages.getString("Col_Number") + saxParseException.getColumnNumber() + '\n';
            msg = msg + saxParseException.getMessage();
            if (criticalPathDeferred)
            {
                throw new XMLFatalException(msg, saxParseException);
            } else
            {
                throw new BadFileException(msg);
            }

        } catch (ExitException e)
        {

            throw e;

        } catch (UserCancelException e)
        {

            throw e;

        } catch (BadFileException e)
        {

            throw e;

        } catch (Throwable t)
        {
            // XMLFatalException passes through as it is. Anything else gets a leading message,
            // HTTP I/O or unknown error, and is wrapped according to the mode.
            if (t instanceof XMLFatalException)
            {
                throw t;
            } else
            {
                String msg = t.toString();
                if (t instanceof HttpIOException)
                {
                    msg = messages.getString("HttpIO_Error") + '\n' + msg;
                } else
                {
                    msg = messages.getString("Unknown_Error") + '\n' + msg;
                }
                if (criticalPathDeferred)
                {
                    throw new XMLFatalException(msg, t);
                } else
                {
                    throw ExtException.wrap(t, msg);
                }

            }
        } finally
        {
            // The wrapping stream is closed on every exit path, including cancel and the early
            // returns.
            if (xmlStream != null)
            {
                xmlStream.close();

            }
        }

        return rc;
    }

    /**
     * Runs inside the worker started by parseAndImport. The order matters: refresh, take locks,
     * rebuild the lookup maps, walk the main document, walk the sections kept apart, then save.
     */
    private void importDocument(String schemaLocation, DocumentBuilder db, Document doc) throws Throwable
    {
        // remember the default organizations by name, the maps are rebuilt below
        String currentDefaultCostItemOrg = null;
        String currentDefaultResourceOrg = null;
        if (defaultCostItemOrg != null)
        {
            currentDefaultCostItemOrg = defaultCostItemOrg.getName();
        }
        if (defaultResourceOrg != null)
        {
            currentDefaultResourceOrg = defaultResourceOrg.getName();
        }


        // A full refresh sets dialogActive. A quick refresh leaves that flag as it was.
        if (XML.isDoRefresh())
        {
            logMessage(messages.getString("Refreshing_data_for_Import"));
            sandbox.fullRefresh();
            dialogActive = true;
        } else
        {
            sandbox.quickRefresh(true);
        }

        // lock the data date
        sandbox.lockDataDate();

        // Bit 0x80 selects the section that needs the calendar lock and the time tracking
        // parameter lock. Each lock flag is set only after the lock succeeds, so a later import in
        // the same session does not lock again. On failure the flag stays false, an error dialog
        // is shown and an ExitException ends the import.
        if ((enabledSections & 0x80L) > 0)
        {
            if (!calendarLocked)
            {
                try
                {
                    sandbox.lockCalendars(true);
                } catch (Throwable t)
                {
                    String msg = messages.getString("Calendar_Lock") + '\n';
                    msg += messages.getString("Clear_Calendar_Lock") + '\n';
                    calendarLocked = false;
                    MessageDialog.showError(msg);
                    throw new ExitException(msg);
                }
                calendarLocked = true;
            }
            // ignoreUnknownFields works here as the lock flag for the time tracking parameters.
            if (!ignoreUnknownFields)
            {
                try
                {
                    // get lock on time tracking parameters
                    sandbox.lockTimeTrackingParameters(256L);
                } catch (Throwable t)
                {
                    String msg = messages.getString("TimeTracking_Lock") + '\n';
                    msg += messages.getString("Clear_Lock") + '\n';
                    ignoreUnknownFields = false;
                    MessageDialog.showError(msg);
                    throw new ExitException(msg);
                }
                ignoreUnknownFields = true;
            }
        }
        // Fields are always locked, whatever sections are selected.
        if (!fieldLocked)
        {
            try
            {
                sandbox.lockFields(true);
            } catch (Throwable t)
            {
                String msg = messages.getString("Field_Lock") + '\n';
                msg += messages.getString("Clear_Field_Lock") + '\n';
                fieldLocked = false;
                MessageDialog.showError(msg);
                throw new ExitException(msg);
            }
            fieldLocked = true;
        }
        // Bit 4 takes the organization lock, which is tracked in calendarsImported.
        // lockOrganizations reports failure through a non-zero return code, not an exception.
        if ((enabledSections & 4L) > 0)
        {
            if (!calendarsImported)
            {
                if (sandbox.lockOrganizations() != 0)
                {
                    String msg = messages.getString("Org_Lock") + '\n';
                    msg += messages.getString("Clear_Lock") + '\n';
                    calendarsImported = false;
                    MessageDialog.showError(msg);
                    throw new ExitException(msg);
                }
                calendarsImported = true;
            }
        }
        if ((enabledSections & 8L) > 0)
        {
            if (!jobClassLocked)
            {
                if (sandbox.lockJobClasses() != 0)
                {
                    String msg = messages.getString("JobClass_Lock") + '\n';
                    msg += messages.getString("Clear_Lock") + '\n';
                    jobClassLocked = false;
                    MessageDialog.showError(msg);
                    throw new ExitException(msg);
                }
                jobClassLocked = true;
            }
        }
        // Bit 0x10 takes the skill lock, which is tracked in calendarsImported2.
        if ((enabledSections & 0x10L) > 0)
        {
            if (!calendarsImported2)
            {
                if (sandbox.lockSkills() != 0)
                {
                    String msg = messages.getString("Skill_Lock") + '\n';
                    msg += messages.getString("Clear_Lock") + '\n';
                    calendarsImported2 = false;
                    MessageDialog.showError(msg);
                    throw new ExitException(msg);
                }
                calendarsImported2 = true;
            }
        }
        if ((enabledSections & 0x200000L) > 0)
        {
            if (!portfolioLocked)
            {
                try
                {
                    sandbox.lockPortfolios();
                } catch (Throwable t)
                {
                    String msg = messages.getString("Portfolio_Lock") + '\n';
                    msg += messages.getString("Clear_Lock") + '\n';
                    portfolioLocked = false;
                    MessageDialog.showError(msg);
                    throw new ExitException(msg);
                }
                portfolioLocked = true;
            }
        }


        logMessage(messages.getString("Create_Maps_for_processing"));


        // maps of users by login id, exposed id and calendar uid
        predecessorMap = new HashMap();
        assignmentMap2 = new HashMap();
        calendarUidMap = new HashMap();
        // The user maps are built only when bit 0x100 or bit 0x400 is selected (mask 0x500). Users
        // are keyed by login id in predecessorMap, by exposed id in assignmentMap2 and by calendar
        // uid in calendarUidMap. A later user with the same key replaces an earlier one.
        if (sandbox != null && (enabledSections & 0x500L) > 0)
        {
            ExtIterator iterator = sandbox.getUsers().elements();
            iterator.reset();
            while (iterator.hasNext())
            {
                User u = (User) iterator.next();
                assignmentMap2.put(u.getExposedID(), u);

                predecessorMap.put(u.getLoginID(), u);
                calendarUidMap.put(u.getCalendarUid(), u);
            }
        }

        resourcesByName = new HashMap();
        fieldRegistry = new HashMap();
        // The mask 0xd00 covers bits 0x100, 0x400 and 0x800. maxId ends up one past the value
        // fillMaps returns, so new resource class ids do not collide with existing ones. If the
        // maps are not filled, maxId keeps its previous value.
        if (sandbox != null && sandbox.getResourceClasses().getCount() > 0 && (enabledSections & 0xd00L) > 0)
        {
            maxId = sandbox.getResourceClasses().fillMaps(sandbox, resourcesByName, fieldRegistry);
            maxId++;
        }

        // create maps that relates organization name to organization
        buildOrgMaps();

        // Look the defaults up again by name in the rebuilt maps. If an organization of that name
        // no longer has the resource or cost item role, the default becomes null.
        if (currentDefaultResourceOrg != null)
        {
            defaultResourceOrg = (Organization) activeOrgs.get(currentDefaultResourceOrg);
        }
        if (currentDefaultCostItemOrg != null)
        {
            defaultCostItemOrg = (Organization) costOrgsByName.get(currentDefaultCostItemOrg);
        }


        resourcesByName2 = new HashMap();


        costFieldLookup = new HashMap();
        if (sandbox != null && sandbox.getCostItems().getCount() > 0 && (enabledSections & 0x20000L) > 0)
        {
            sandbox.getCostItems().fillMaps(sandbox, resourcesByName2, costFieldLookup);
        }


        // The container's role list is replaced by copies of the sandbox roles. The role
        // definitions are locked only once per instance, with replaceExisting as the guard. The
        // role assignments are locked on every call.
        if (sandbox.getUserRoles() != null)
        {
            // clear all existing custom user roles since the list is repopulated
            StaticContainer.getCurrentContainer().userRoles.clear();
            if (replaceExisting == false)
            {
                sandbox.getUserRoleDefinitions().setMyLock(true);
                replaceExisting = true;
            }
            sandbox.getUserRoleAssignments().setMyLock(true);
            for (int i = 0; i < sandbox.getUserRoles().size(); i++)
            {
                StaticContainer.getCurrentContainer().userRoles.add(new UserRoleObject((UserRoleObject) sandbox.getUserRoles().get(i)));
            }
        }


        // resetState runs after every map is built and before any node is imported.
        resetState();

        logMessage(messages.getString("Recurse_XML_nodes"));
        importNode(doc);

        // parse and import the sections that the input stream kept apart
        if (schemaLocation != null)
        {
            XMLSectionStream xsi = null;
            try
            {
                xsi = new XMLSectionStream(schemaLocation, extendedAttrList);
                while (xsi.nextSection())
                {
                    doc = db.parse(xsi);
                    importNode(doc);
                }
            } catch (Throwable t)
            {
                throw t;
            } finally
            {
                if (xsi != null)
                {
                    xsi.dispose();
                }
            }
        }

        // Saving happens only after every section has been imported. An exception thrown earlier
        // skips it.
        saveImportedData();
    }


    /**
     * The three maps are reused, cleared and refilled from all descendants of the root
     * organization. An organization can appear in both the resource and the cost item maps. A
     * later organization with the same name replaces an earlier one.
     */
    private void buildOrgMaps()
    {
        if (organizationsByName == null)
        {
            organizationsByName = new HashMap();
        } else
        {
            organizationsByName.clear();
        }
        if (activeOrgs == null)
        {
            activeOrgs = new HashMap();
        } else
        {
            activeOrgs.clear();
        }
        if (costOrgsByName == null)
        {
            costOrgsByName = new HashMap();
        } else
        {
            costOrgsByName.clear();
        }
        ExtIterator iterator = sandbox.getRootOrganization().descendantIterator();
        iterator.reset();
        while (iterator.hasNext())
        {
            Organization o = (Organization) iterator.next();
            organizationsByName.put(o.getName(), o);
            if (o.isResourceOrganization())
            {
                activeOrgs.put(o.getName(), o);
            }
            if (o.isCostItemOrganization())
            {
                costOrgsByName.put(o.getName(), o);
            }
        }
    }

}

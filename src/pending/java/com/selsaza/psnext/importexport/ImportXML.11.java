package com.selsaza.psnext.importexport;

import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDurationData;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.projectplanner.NonLaborAssignment;
import com.selsaza.psnext.projectplanner.RateSlot;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskLink;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.WorkerThreadManager;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;
import org.w3c.dom.Node;

/**
 * Import from MS Project XML format.
 */
public class ImportXML implements WorkerThreadManager.Worker
{

    public static ResourceBundle messages = ExtResourceBundle.forBaseName("importexport.ImportXML");

	private TimeScale primaryTimeScale = TimeScale.day;

	// logger variable
	private static Log    log = Log.getLoggerFor(ImportXML.class);
	private WorkerThreadManager workerManager = null;

	private Sandbox sandbox;

	public LinkedNodeList items = new LinkedNodeList();

	private int errorCount2 = 0;
	private int organizationCount = 0;
	private int skippedCount = 0;
	private int userCount = 0;
	private int skillCount = 0;
	private int pendingCount = 0;
	private int calendarCount = 0;
	private int skippedCount2 = 0;
	private int dependencyCount = 0;
	private int assignmentCount = 0;
	private int errorCount3 = 0;

	private int extendedAttributeCount = 0;
	private int lastTempId = -1000;

	private boolean defaultUserOrgEnabled = false;
	private boolean calendarsImported2 = false;

	private AccessControlList accessControlList = null;
	private HashMap calendarMap = new HashMap();	// UIDs vs tasks
	private HashMap importedByUid = new HashMap();	// UIDs vs importedby obj
	private HashMap organizationsByName = null;
	private HashMap fieldRegistry = null;
	private HashMap resourcesByName2 = null;
	private HashMap costFieldLookup = null;
	private Vector customFieldItems2 = new Vector();

	// data items resolved once all tasks have been read
	private ArrayList delayedItems = new ArrayList();

	private Field currentField = null;
	// user fields used in setting field values
	private Field customFieldOne = null;
	private Field actualCostAdjustmentField = null;
	private Field actualUnitsAdjustmentField = null;
	private Field actualCostAdjustmentAltField = null;

	public void readPredecessorLink( Node linkNode, Task successor) {

		if ((linkNode.getNodeType() != Node.ELEMENT_NODE) || (!linkNode.getNodeName().equalsIgnoreCase("PredecessorLink"))) {
			return;
		}

		int linkType = 0;
		String predecessorUid = "";
		long lag = 0;
		int calId = 7;
		String temp;
		WorkSchedule calendar = null;
		TimeScale lagTimeScale = TimeScale.day;
		boolean isCritical = false;

		for (Node sibling = linkNode.getFirstChild(); sibling != null; sibling = sibling.getNextSibling()) {
			if (sibling.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			String siblingName = sibling.getNodeName();
			Node refChild = sibling.getFirstChild();
			temp = "";

			// Elements with no children are skipped entirely, so an empty element leaves its
			// default value in place.
			if (refChild == null) {
				continue;
			}

			if (refChild.getNodeType() == Node.TEXT_NODE) {
				temp = refChild.getNodeValue();
			}

			if (siblingName.equals("Type")) {
				int i = Integer.parseInt(temp);

				// The MS Project link type codes are remapped. Type 0 becomes 2, type 3 becomes 1,
				// and every other value, including 1 and 2, becomes 0. Text that is not a number
				// makes Integer.parseInt throw, which aborts the whole link.
				if (i == 0) {
					linkType = 2;
				} else if (i == 3) {
					linkType = 1;
				} else {
					linkType = 0;
				}
			} else if (siblingName.equals("PredecessorUID")) {
				predecessorUid = temp;
			} else if (siblingName.equals("CrossProject") || siblingName.equals("CrossProjectName")) {
				// cross project links are ignored
			} else if (siblingName.equals("LinkLag")) {
				// in 10ths of minutes
				lag = 6000*Long.parseLong(temp);
			} else if (siblingName.equals("CCResLink")) {
				isCritical = temp.equals("1");
			} else if (siblingName.equals("LagFormat")) {
				int i = Integer.parseInt(temp);

				// Only the LagFormat codes 3, 5, 7, 9 and 11 map to a specific time scale. Any
				// other code falls back to day, which is also the default when no LagFormat
				// element is present.
				if (i == 3) {
					lagTimeScale = TimeScale.minute;
				} else if (i == 5) {
					lagTimeScale = TimeScale.hour;
				} else if (i == 7) {
					lagTimeScale = TimeScale.day;
				} else if (i == 9) {
					lagTimeScale = TimeScale.week;
				} else if (i == 11) {
					lagTimeScale = TimeScale.month;
				} else {
					lagTimeScale = TimeScale.day;
				}
			} else if (siblingName.equals("CalendarUID")) {
				calId = Integer.parseInt(temp);

				if ( calId >= 0)
				{
					// A non-negative CalendarUID is looked up through viewMap to get a column
					// name, and that name is then looked up in columnMap to get the calendar. If
					// either lookup misses, the link keeps a null calendar and an Invalid_Calendar
					// error is reported with the successor's notes. A negative UID skips the
					// lookup without reporting anything.
					String columnName = (String)StaticContainer.getCurrentContainer().viewMap.get( new Integer(calId));

					if( columnName != null && columnName.length() > 0)
						calendar = (WorkSchedule)StaticContainer.getCurrentContainer().columnMap.get( columnName);

					if( calendar == null) {
						Object notesLabel = successor.getNotes();
						Object[] messageArguments = { "PredecessorLink",  notesLabel , temp};
						reportError( MessageFormat.format( messages.getString("Invalid_Calendar"), messageArguments));
					}
				}
			} else if (siblingName.equals("ExtendedAttribute")) {
				// custom fields are collected and applied later
				XML.CustomFieldItem item = readExtendedAttribute(sibling);
				// This uses the PredecessorUID seen so far. If the ExtendedAttribute element comes
				// before PredecessorUID in the XML, the label stays empty.
				item.setLabel(predecessorUid);

				if (item != null) {
					customFieldItems2.add(item);
				}
			}
		}

		// the predecessor is resolved later by its UID
		TaskLink dependency = new TaskLink(sandbox, null, successor);
		dependency.setLinkType(linkType);
		dependency.setLag(lag);
		dependency.setLagScale(lagTimeScale);
		dependency.setCritChainResLink(isCritical);
		dependency.setCalendar(calendar);

		// indirect (alternate key based) field used to represent that we
		// are pointing at a task via an external non-primary key
		if ( currentField == null) {
			currentField = new TaskLink.PredIndirectField( -1, 0, null,
				"",
				new XMLFieldItem( "Predecessor", 1003),
				new Task.XMLIDField(sandbox),
				FieldDataOperator.getBlankOperator(),
				true);
		}

		// The link is only queued here. The predecessor is not set until the delayed items are
		// processed.
		delayedItems.add( new XML.DelayedDataItem( dependency, currentField, "PredecessorUID", predecessorUid));
	}
    private void readAssignment( Node assignmentNode) throws Throwable {

        if ((assignmentNode.getNodeType() != Node.ELEMENT_NODE) || (!assignmentNode.getNodeName().equalsIgnoreCase("Assignment"))) {
            return;
        }

        // open list holding key/value pairs for various assignment elements (start, finish, uid, etc...)
        LinkedNodeList assignmentNodeDataList = new LinkedNodeList();

        // these are XMLDataItem objects containing XML element key/value
        // pairs
        XML.XMLDataItem calendarNodeItem = null;
        XML.XMLDataItem workAssignmentNodeItem = null;
        Vector baselineItems = new Vector();
        Vector timephasedItems = new Vector();
        Vector assignmentCustomFieldItems = new Vector();
        Assignment currentAssignment = null;

        Object assignedResourceOrCost = null;
        LaborAssignment laborAssignment = new LaborAssignment();
        laborAssignment.setCostTimeScale(TimeScale.day);
        laborAssignment.setWorkTimeScale(TimeScale.day);
        boolean useProxyAssignment = false;
        boolean useDummyAssignment = false;
        String resourceName = "";
        String resourceCode = "";
        int resourceUid = -1;
        Task currentTask = null;
        Organization organization = null;
        JobClassification jobClassification = null;
        LinkedNodeList skills = new LinkedNodeList();

        // The parameters for defining an assignment are read from the XML file.  First, the assignment node is broken down into its child nodes.
        // For each of these child nodes getNodeType, getNodeName, getFirstChild, and getNodeValue (if it is not null) are used to get element key/value
        // pairs, which are then encapsulated into an XMLDataItem.

        for (Node sibling = assignmentNode.getFirstChild(); sibling != null; sibling = sibling.getNextSibling()) {
            if (sibling.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            String siblingName = sibling.getNodeName();
            Node refChild = sibling.getFirstChild();

            if (refChild == null) {
                continue;
            }

            String temp = "";

            if (refChild.getNodeType() == Node.TEXT_NODE) {
                temp = refChild.getNodeValue();
            }

            // special handling for calendar and workschedule nodes
            if (siblingName.equals("CalendarUID")) {
                calendarNodeItem = new XML.XMLDataItem(siblingName, temp);
            } else if (siblingName.equals("WorkSchedule")) {
                workAssignmentNodeItem = new XML.XMLDataItem(siblingName, temp);
            } else {
                assignmentNodeDataList.addLast2(new XML.XMLDataItem(siblingName, temp));
            }

            if (siblingName.equals("Start") || siblingName.equals("Finish")) {
                // start and finish are set through the field map
            }
            // tasks contain assignments so we need to connect them
            else if (siblingName.equals("TaskUID")) {
                // The task must already be in calendarMap under its UID, which means tasks have to
                // be read before assignments. A TaskUID that is not numeric makes this throw.
                currentTask = (Task) calendarMap.get(new Integer(temp));
                ((Assignment) laborAssignment).setTask(currentTask);
            } else if (siblingName.equals("Organization")) {
                organization = (Organization) (organizationsByName.get(temp));
            } else if (siblingName.equals("JobClass")) {
                // handle job classes
                jobClassification = getSandbox().getJobClassification(temp);
            } else if (siblingName.equals("Skill")) {
                // handle skills
                Skill skill = getSandbox().getSkill(temp);
                if (skill != null) {
                    skills.add(skill);
                }
            } else if (siblingName.equals("TimephasedData")) {
                XML.XMLTimephasedItem timephasedItem = readTimephasedData(sibling);
                if (timephasedItem != null) {
                    timephasedItems.add(timephasedItem);
                }
            } else if (siblingName.equals("Baseline")) {
                XML.XMLBaselineItem baselineItem = readBaseline(sibling);
                if (baselineItem != null) {
                    baselineItems.add(baselineItem);
                }
            } else if (siblingName.equals("ResCode") || siblingName.equals("PID")) {
                // resource code
                resourceCode = temp;
            } else if (siblingName.equals("ResourceName")) {
                resourceName = temp;
            } else if (siblingName.equals("ResourceUID")) {
                // key id field
                resourceUid = Integer.parseInt(temp);
                // The reserved UID -65535 forces a dummy (proxy) assignment. The reserved UID
                // -55555 marks a blank soft assignment.
                if (resourceUid == -65535) {
                    // dummy resource
                    useProxyAssignment = true;
                } else if (resourceUid == -55555) {
                    // blank soft resource assignment
                    useDummyAssignment = true;
                }
            } else if (siblingName.equals("ExtendedAttribute")) {

                // custom fields are applied after the other assignment data
                XML.CustomFieldItem item = readExtendedAttribute(sibling);
                if (item != null) {
                    assignmentCustomFieldItems.add(item);
                }
            }
        }

        // look up the resource by UID first
        if (resourceUid > 0) {
            assignedResourceOrCost = importedByUid.get(new Integer(resourceUid));
        }

        // if not found by UID, try code, then name
        if ((assignedResourceOrCost == null) && (resourceCode.length() > 0)) {
            assignedResourceOrCost = (LaborResource) (fieldRegistry.get(resourceCode));
            // optional exact match
            if (assignedResourceOrCost == null) {
                assignedResourceOrCost = getSandbox().getCosts().findByCode(resourceCode);
            }
        } else if ((assignedResourceOrCost == null) && (resourceName.length() > 0)) {
            assignedResourceOrCost = getSandbox().getResources().findByName(resourceName);
            // optional exact match
            if (assignedResourceOrCost == null) {
                assignedResourceOrCost = getSandbox().getCosts().findByName(resourceName);
            }
        }

        // An unresolved resource becomes a proxy (dummy) assignment, unless the soft flag was set
        // by UID -55555.
        if (assignedResourceOrCost == null) {
            // unresolved resources become dummy assignments, except soft ones
            if (!useDummyAssignment) {
                useProxyAssignment = true;
            }
        }

        // An assignment with no resolvable task is reported and dropped before anything is
        // attached.
        if (currentTask == null) {
            log.warn("Import XML *Error* <Assignment> found with no valid Task ");
            Object[] messageArguments = { "Assignment", "", Long.toString(resourceUid)};
            reportError(MessageFormat.format(messages.getString("Bad_Assignment"), messageArguments));
            return;
        }

        String assignmentType = "LaborAssignment";

        // now create assignment with resource, get assignment from task
        if (assignedResourceOrCost instanceof Cost) {
            currentAssignment = new NonLaborAssignment( sandbox, currentTask, (Cost)assignedResourceOrCost);
            ((NonLaborAssignment)currentAssignment).setCostTimeScale(TimeScale.unit);
            // basic flag settings
            ((NonLaborAssignment)currentAssignment).setFlags(((Cost)assignedResourceOrCost).getSettings().getFlags());
            assignmentType = "NonLaborAssignment";

            // A cost already assigned to the task is reported as a duplicate, and the import of
            // this assignment stops before initAssignment is called.
            if (assignedResourceOrCost != null && currentTask.hasCostAssignment((Cost)assignedResourceOrCost)) {

                String name = Long.toString(resourceUid);
                if (resourceName.length() > 0) {
                    name = resourceName;
                }

                log.warn("Import XML *Error* <" + assignmentType + "> Task: " + currentAssignment.getTask().getNotes()
                        + ", duplicate resource: " + name);

                Object[] messageArguments = { "Assignment" , currentAssignment.getTask().getNotes(), name};

                reportError(MessageFormat.format(messages.getString("Duplicate_Assignment_Resource"), messageArguments));
                return;
            }
            currentTask.initAssignment((NonLaborAssignment)currentAssignment);

            if (assignedResourceOrCost == null && resourceUid > 0) {

                String name = Long.toString(resourceUid);
                if (resourceName.length() > 0) {
                    name = resourceName;
                }

                log.warn("Import XML *Error* <" + assignmentType + "> : Missing resource: " + name);

                Object[] messageArguments = { assignmentType, currentAssignment.getTask().getNotes(), name};

                reportError(MessageFormat.format(messages.getString("Missing_Assignment_Resource"), messageArguments));
            } else if (log.isDebugEnabled()) {
                log.debug("Import XML <" + assignmentType + "> Task: " + currentAssignment.getTask().getNotes()             + ", Assignment: " + ((Cost) assignedResourceOrCost).getDisplayName());
            }
        } else {
            // not non-labor, but may have dummy labor, or not
            laborAssignment = new LaborAssignment( sandbox, currentTask, (LaborResource)assignedResourceOrCost);

            laborAssignment.setDistributionType(1);
            currentAssignment = laborAssignment;

            // The duplicate check only applies to real resources. Proxy assignments replace the
            // task's default assignment instead of being added to it.
            if (useProxyAssignment == false) {
                if (assignedResourceOrCost != null && currentTask.containsResource((LaborResource) assignedResourceOrCost)) {

                    String name = Long.toString(resourceUid);
                    if (resourceName.length() > 0) {
                        name = resourceName;
                    }

                    log.warn("Import XML *Error* <" + assignmentType + "> Task: " + currentAssignment.getTask().getNotes()
                            + ", duplicate resource: " + name);

                    Object[] messageArguments = { "Assignment" , currentAssignment.getTask().getNotes(), name};

                    reportError(MessageFormat.format(messages.getString("Duplicate_Assignment_Resource"), messageArguments));
                    return;
                }

                currentTask.initAssignment(laborAssignment);
            } else {
                // dummy assignment
                currentTask.setDefaultAssignment((Assignment)laborAssignment);
            }

            if (assignedResourceOrCost == null && resourceUid > 0) {

                String name = Long.toString(resourceUid);
                if (resourceName.length() > 0) {
                    name = resourceName;
                }

                log.warn("Import XML *Error* <" + assignmentType + "> Task: " + currentAssignment.getTask().getNotes()
                        + ", Missing resource: " + name);

                Object[] messageArguments = { "Assignment", currentAssignment.getTask().getNotes(), name};

                reportError(MessageFormat.format(messages.getString("Missing_Assignment_Resource"), messageArguments));
            } else if (assignedResourceOrCost == null) {
                if (log.isDebugEnabled()) {
                    log.debug("Import XML <" + assignmentType + "> Task: " + currentAssignment.getTask().getNotes() + ", Assignment: " + ((useProxyAssignment == true) ? "Dummy" : "Soft"));
                }
            } else if (log.isDebugEnabled()) {
                log.debug("Import XML <" + assignmentType + "> Task: " + currentAssignment.getTask().getNotes()  + ", Assignment: " + ((LaborResource) assignedResourceOrCost).getName());
            }
        }

        // calendar field when calendars are known, work schedule field otherwise
        Field timescaleOneField = null;

		// When columnMap has entries, only CalendarUID is applied. When columnMap is null or
		// empty, only WorkSchedule is applied. At most one of the two ever reaches the assignment.
		if (calendarNodeItem != null && StaticContainer.getCurrentContainer().columnMap != null
                && StaticContainer.getCurrentContainer().columnMap.size() > 0) {
            if (assignedResourceOrCost instanceof Cost) {
                timescaleOneField = getSandbox().Cost_Field_Registry().findField(calendarNodeItem.key);
            } else {
                timescaleOneField = getSandbox().getLaborFieldRegistry().findField(calendarNodeItem.key);
            }

            if (timescaleOneField != null) {
                setFieldValue(assignmentType, timescaleOneField, currentAssignment, calendarNodeItem.key, calendarNodeItem.value);
            }
        } else if (workAssignmentNodeItem != null && (StaticContainer.getCurrentContainer().columnMap == null
                || StaticContainer.getCurrentContainer().columnMap.size() == 0)) {
            if (assignedResourceOrCost instanceof Cost) {
                timescaleOneField = getSandbox().Cost_Field_Registry().findField(workAssignmentNodeItem.key);
            } else {
                timescaleOneField = getSandbox().getLaborFieldRegistry().findField(workAssignmentNodeItem.key);
            }

            if (timescaleOneField != null) {
                setFieldValue(assignmentType, timescaleOneField, currentAssignment, workAssignmentNodeItem.key, workAssignmentNodeItem.value);
            }
        }

        // next, write out other fields through the field map
        // this handles fields corresponding to assignment node keys and values
        XML.XMLDataItem assignmentNodeItem;
        // Each remaining element is applied only if its name matches a field in the labor or cost
        // registry, whichever fits the resource kind. Unknown elements are ignored.
        ExtIterator it = assignmentNodeDataList.nodeIterator();
        it.reset();
        while (it.hasNext()) {
            assignmentNodeItem = (XML.XMLDataItem) it.current();

            Field assignmentDataField = null;
            if (assignedResourceOrCost instanceof Cost) {
                assignmentDataField = getSandbox().Cost_Field_Registry().findField(assignmentNodeItem.key);
            } else {
                assignmentDataField = getSandbox().getLaborFieldRegistry().findField(assignmentNodeItem.key);
            }
            if (assignmentDataField != null) {
                setFieldValue(assignmentType, assignmentDataField, currentAssignment, assignmentNodeItem.key, assignmentNodeItem.value);
            }
            it.next();
        }

        // laborAssignment still refers to the placeholder LaborAssignment created at the start
        // when the assignment is non-labor. In that case these setters act on an object that is
        // not attached to the task.
        if (organization != null) {
            laborAssignment.setOrganization( organization);
        }

        // skills/classes only apply to labor assignments
        if (laborAssignment instanceof LaborAssignment) {
            if (jobClassification != null) {
                laborAssignment.setJobClassification(jobClassification);
            }

            if (skills.size() > 0) {
                laborAssignment.setSkills(skills);
            }
        }

        // custom columns
        for (int i = 0; i < assignmentCustomFieldItems.size(); i++) {
            importCustomField( assignmentType, currentAssignment, (XML.CustomFieldItem) assignmentCustomFieldItems.elementAt(i));
        }

        // Baselines and timephased data are applied after the field-map values and custom fields.
        applyBaselines(baselineItems, currentAssignment);

        // apply timephased data
        applyTimephasedData(timephasedItems, currentAssignment);

        // rates that vary between slots make the assignment effort driven,
        // otherwise the single rate is set on the assignment
        if (!laborAssignment.isEffortDriven()) {
            ExtIterator rateSlots = laborAssignment.getRateSlots();
            double lastRate = 0;
            boolean isFirstSlot = true;
            rateSlots.reset();
            while (rateSlots.hasNext()) {
                double currentRate = ((RateSlot)rateSlots.next()).getRate();
                if (isFirstSlot == true) {
                    isFirstSlot = false;
                } else if (currentRate != lastRate) {
                    laborAssignment.setEffortDriven(true);
                    break;
                }
                lastRate = currentRate;
            }

            if (isFirstSlot == false && laborAssignment.isEffortDriven() == false) {
                laborAssignment.setRate(lastRate);
            }
            return;
        }
    }
    /**
	 * Reads the nodes comprising the &lt;Baseline&gt; XML element into a baseline item.
	 * @param baselineNode is the current dom baseline node being read
	 * @return the baseline item, or null if the node is not a valid baseline
	 */
	public XML.XMLBaselineItem readBaseline( Node baselineNode) {

		if ((baselineNode.getNodeType() != Node.ELEMENT_NODE)
			|| (!baselineNode.getNodeName().equalsIgnoreCase("Baseline"))) {

			return null;
		}

		int baselineNumber = 1;

		long start = -1;
		long finish = -1;
		String work = "";
		String cost = "";

		for (Node sibling = baselineNode.getFirstChild(); sibling != null; sibling = sibling.getNextSibling()) {
			if (sibling.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			String siblingName = sibling.getNodeName();
			Node refChild = sibling.getFirstChild();
			String temp = "";

			if ((refChild == null) || (refChild.getNodeType() != Node.TEXT_NODE)) {
				continue;
			}

			temp = refChild.getNodeValue();

			if (siblingName.equals("Number")) {
				baselineNumber = Integer.parseInt(temp);
			} else if (siblingName.equals("Start")) {
				start = parseDateMillis(temp);
			} else if (siblingName.equals("Finish")) {
				finish = parseDateMillis(temp);
			} else if (siblingName.equals("Work")) {
				work = temp;
			} else if (siblingName.equals("Cost")) {
				cost = temp;
			}
		}

		// A baseline is discarded when Start is missing (still -1) or when Finish comes before
		// Start.
		if ((finish < start) ||	(start < 0)) {
			return null;
		}

		// A work or cost value that fails to parse discards the whole baseline instead of stopping
		// the import.
		try {
			FieldDurationData workData = new FieldDurationData( getSandbox());
			workData.parse(work, StaticContainer.getCurrentContainer().effortFormat);
			double workValue = workData.getDuration();
			FieldCostData costData = new FieldCostData( getSandbox());
			costData.parse(cost, StaticContainer.getCurrentContainer().costFormat);
			double costValue = costData.getDoubleValue();
			return new XML.XMLBaselineItem( baselineNumber, start, finish, workValue, costValue);
		} catch ( Throwable throwable) {
			return null;
		}
	}

    /**
     * Writes each baseline's work and then its cost onto the assignment. The provider must be an
     * Assignment or the cast fails. Returns the number of baselines applied.
     */
    public int applyBaselines( Vector items, FieldDataProvider item) {
        Assignment assignment = (Assignment)item;
        XML.XMLBaselineItem baselineItem = null;
        int baselinesRead = 0;
        for (int i = 0; i < items.size(); i++) {
            baselineItem = (XML.XMLBaselineItem)items.elementAt(i);
            assignment.setBaseline( baselineItem.baselineNumber,
                baselineItem.start,
                baselineItem.finish,
                baselineItem.work,
                false);

            assignment.setBaselineCost( baselineItem.baselineNumber,
                baselineItem.start,
                baselineItem.finish,
                new FieldCostData( sandbox, baselineItem.cost));

            baselinesRead++;
        }
        return baselinesRead;
    }

    /**
	 * Reads the nodes comprising the &lt;TimephasedData&gt; XML element into a timephased item.
	 * @param timephasedDataNode current dom node to read
	 */
	public XML.XMLTimephasedItem readTimephasedData( Node timephasedDataNode) {

		if ((timephasedDataNode.getNodeType() != Node.ELEMENT_NODE)
			|| (!timephasedDataNode.getNodeName().equalsIgnoreCase("TimephasedData"))) {

			return null;
		}

		int dataType = 1;
		int dataUid = -1;
		long dataStart = 0;
		long dataFinish = 0;
		int unitType = 0;
		String ms_project_time_value = "";
		boolean addColumn = false;

		for (Node sibling = timephasedDataNode.getFirstChild(); sibling != null; sibling = sibling.getNextSibling()) {
			if (sibling.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			String siblingName = sibling.getNodeName();
			Node refChild = sibling.getFirstChild();
			String temp = "";

			if ((refChild == null) || (refChild.getNodeType() != Node.TEXT_NODE)) {
				continue;
			}

			temp = refChild.getNodeValue();

			if (siblingName.equals("Type")) {
				dataType = Integer.parseInt(temp);
			} else if (siblingName.equals("UID")) {
				dataUid = Integer.parseInt(temp);
			} else if (siblingName.equals("Start")) {
				dataStart = parseDateMillis(temp);
			} else if (siblingName.equals("Finish")) {
				dataFinish = parseDateMillis(temp);
			} else if (siblingName.equals("Unit")) {
				unitType = Integer.parseInt(temp);
			} else if (siblingName.equals("Value")) {
				ms_project_time_value = temp;
			} else if (siblingName.equals("PS8ZeroSlot") || siblingName.equals("ZeroSlot")) {
				// Only the text "1" turns the zero-slot flag on.
				addColumn = temp.equals("1") ? true: false;
			}
		}
        // The parsed duration is not used. The raw text goes into the item, but a parse failure
        // here still throws to the caller.
        FieldDurationData data = new FieldDurationData( getSandbox());
		data.parse(ms_project_time_value, StaticContainer.getCurrentContainer().effortFormat);
		return new XML.XMLTimephasedItem( dataType, dataUid, dataStart, dataFinish, unitType, ms_project_time_value, addColumn);
	}

    /**
	 * start field:<br>
     * taken from the sandbox on the first request that asks for it
     */
	public Field getStartField( boolean isNew) {
		// The field is only fetched when isNew is true. Until then the method returns null.
		if( this.customFieldOne == null && isNew)
			this.customFieldOne = this.sandbox.getStandardFields().startField;

		return this.customFieldOne;
	}

    /**
	 * simple actual cost adjustment field accessor
     * looks up the custom field once; null if missing or unsuitable
     */
	public Field getActualCostAdjustmentField() {

		// The result of the lookup is cached. A missing or unsuitable field is stored as a
		// DummyField so the lookup is not repeated, and callers get null for it.
		if( this.actualCostAdjustmentField == null) {
			this.actualCostAdjustmentField = FieldSandboxUtilities.findFieldByExactName
				( this.sandbox, 5, "Actual Cost Adjustment");
			// To be accepted, the field must be bit-eight, have type 8 and have range kind 1.
			if ( actualCostAdjustmentField == null || !this.actualCostAdjustmentField.isBitEight() ||
				this.actualCostAdjustmentField.getFieldType() != 8 ||
				this.actualCostAdjustmentField.getRangeKind() != 1) {
				this.actualCostAdjustmentField = new DummyField();
			}
		}

		if( this.actualCostAdjustmentField instanceof DummyField)
			return null;

		return this.actualCostAdjustmentField;
	}

    /**
	 * simple actual units adjustment field accessor
     * looks up the custom field once; null if missing or unsuitable
     */
	public Field getActualUnitsAdjustmentField(boolean isNew) {

		// The lookup only runs when isNew is true. After that the result is cached, with a
		// DummyField standing for a missing field.
		if( this.actualUnitsAdjustmentField == null && isNew) {
			this.actualUnitsAdjustmentField = FieldSandboxUtilities.findFieldByExactName
				( this.sandbox, 12, "Actual Units Adjustment");
			// To be accepted, the field must be bit-eight, have type 16 and have range kind 1.
			if ( actualUnitsAdjustmentField == null || !this.actualUnitsAdjustmentField.isBitEight() ||
				this.actualUnitsAdjustmentField.getFieldType() != 16 ||
				this.actualUnitsAdjustmentField.getRangeKind() != 1) {
				this.actualUnitsAdjustmentField = new DummyField();
			}
		}

		if( this.actualUnitsAdjustmentField instanceof DummyField)
			return null;

		return this.actualUnitsAdjustmentField;
	}

    /**
	 * simple actual cost adjustment field accessor
     * looks up the custom field once; null if missing or unsuitable
     */
	public Field getActualCostAdjustmentAltField() {

		if( this.actualCostAdjustmentAltField == null) {
			// This searches the same name as getActualCostAdjustmentField, but with category 12
			// instead of 5. The result is cached separately.
			this.actualCostAdjustmentAltField = FieldSandboxUtilities.findFieldByExactName
				( this.sandbox, 12, "Actual Cost Adjustment");
			if ( actualCostAdjustmentAltField == null || !this.actualCostAdjustmentAltField.isBitEight() ||
				this.actualCostAdjustmentAltField.getFieldType() != 8 ||
				this.actualCostAdjustmentAltField.getRangeKind() != 1) {
				this.actualCostAdjustmentAltField = new DummyField();
			}
		}

		if( this.actualCostAdjustmentAltField instanceof DummyField)
			return null;

		return this.actualCostAdjustmentAltField;
	}
}

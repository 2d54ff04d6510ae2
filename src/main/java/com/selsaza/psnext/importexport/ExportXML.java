/*
 * Writes the data of a sandbox, or of one project in it, to a UTF-8 XML file. The static exportXML
 * and the exportToFile/doExport entry points check the path, the mask and the sandbox, pick or
 * build an ExportScenario, and all end in export(ExportScenario, Project, long, String). That
 * method switches to the US locale, calls prepare to fill the shared StaticContainer state
 * (calendar ids and the resource and cost sets), lets the scenario's MainSection write its header
 * and child sections in a fixed order, and finally restores the locale and clears the shared state
 * in cleanup. Each nested section class is an XMLExportSection tied to one flag bit, and the
 * export mask in StaticContainer decides which sections and which attribute definitions are
 * written. The static helpers at the bottom write tags, field values, timephased data and dates
 * for all sections, and CalendarSection must run before the resource and cost sections because it
 * records the calendar UIDs they look up.
 */
package com.selsaza.psnext.importexport;

import com.selsaza.psnext.api.PSException;
import com.selsaza.psnext.api.XMLFatalException;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.costmgr.CostCategory;
import com.selsaza.psnext.dbinterface.ViewDefinition;
import com.selsaza.psnext.fieldengine.BasicPickList;
import com.selsaza.psnext.fieldengine.DatedDoubleSlot;
import com.selsaza.psnext.fieldengine.DatedFieldDataSlot;
import com.selsaza.psnext.fieldengine.DatedFieldDataSlotList;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.DefaultValueProvider;
import com.selsaza.psnext.fieldengine.DistrDoubleSlot;
import com.selsaza.psnext.fieldengine.DistrDoubleSlotList;
import com.selsaza.psnext.fieldengine.EditablePickListEntry;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.fieldengine.FieldCostRateData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDurationData;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.fieldengine.FieldRateData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.fieldengine.NamedPickList;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.fieldengine.UserData;
import com.selsaza.psnext.fieldengine.UserField;
import com.selsaza.psnext.fieldengine.ViewFieldDataProvider;
import com.selsaza.psnext.fieldengine.ViewFieldListProvider;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.InterLink;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.Unit;
import com.selsaza.psnext.framework.UnitGroup;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.projectplanner.AbsoluteDateSlot;
import com.selsaza.psnext.projectplanner.AbsoluteDateSlotList;
import com.selsaza.psnext.projectplanner.AbsoluteSlots;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.projectplanner.LaborAssignmentIterator;
import com.selsaza.psnext.projectplanner.NonLaborAssignment;
import com.selsaza.psnext.projectplanner.NonLaborAssignmentIterator;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.RateSlot;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskLink;
import com.selsaza.psnext.projectplanner.TaskStep;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.setup.TimeTrackingObject;
import com.selsaza.psnext.sysadmin.SampleXMLUser;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.LongSlot;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotArrayList;
import com.selsaza.psnext.util.SlotLinkedList;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.io.BufferedWriter;
import java.io.Externalizable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

public class ExportXML
{
	//----------------------------------------------------------------------------------------------
	// Class consts
	//-----------------------------------------------------------------------------------------------
	public static ResourceBundle	   	BUNDLE		  				= ExtResourceBundle.getBundle("importexport.ExportXML");
	/**
	 * Duration and work formats handed to XML.configureFormats on the first run; a project export
	 * replaces both with the project's own formats, and a sandbox export resets them to DAY and
	 * HOUR.
	 */
	private	TimeScale					durationFormat				= TimeScale.DAY;
	private	TimeScale					workFormat					= TimeScale.HOUR;

	// Indentation strings, indexed by indent level
	public static final String[]		INDENTS						= {"", "\t", "\t\t", "\t\t\t", "\t\t\t\t", "\t\t\t\t\t", "\t\t\t\t\t\t",
			"\t\t\t\t\t\t\t"};

    /**
     * Shared logger; debug lines are guarded by isDebugEnabled so their string building only runs
     * when debug logging is on.
     */
    public static Log		   			LOG				   			= Log.getLog(ExportXML.class);

	/**
	 * Source of every object written; most entry points use it without a null check, and only
	 * doExport reports a null sandbox as an error.
	 */
	private Sandbox						sandbox;

	public LinkedNodeList				sectionNodes				= new LinkedNodeList();
	public LinkedNodeList				itemNodes					= new LinkedNodeList();
	
	//-----------------------------------------------------------------------------------------------
	// Instance consts
	//-----------------------------------------------------------------------------------------------
	private String						outputPath					= "";
	/**
	 * Last path component of the output file, set in export and written as the root Name element
	 * through MainSection.setExportName.
	 */
	private String						fileName					= "";

	// Range of dates written for availabilities, costs and rates
	static final long					PROJECT_START				= 441792000000L;
	/**
	 * Together with PROJECT_START this bounds the periods written by AvailabilitySection,
	 * CostSection and RateSection: a slot ending at or before the start is skipped, a slot
	 * starting at or after the finish ends the loop, and any other slot is clamped to the range.
	 */
	static final long					PROJECT_FINISH				= 2524550400000L;

    //-----------------------------------------------------------------------------------------------
    // Constructor
    //-----------------------------------------------------------------------------------------------
    public ExportXML(Sandbox fromSandbox)
    {
		// Delegates with an empty path and mask 0; doExport rejects mask 0, but the export(...)
		// overloads called directly accept it as "every section".
		this(fromSandbox, "", 0L);
	}
	
    public ExportXML(Sandbox fromSandbox, String toFilePath, long exportType)
    {
		// These flags live in the StaticContainer singleton, not in this object, so they govern
		// every later export until another entry point sets them; creating an ExportXML sets
		// throwErrors back to false even when the caller had just set it to true.
		StaticContainer.getInstance().throwErrors = false;
		StaticContainer.getInstance().promptUser = true;
		setSandbox(fromSandbox);
		setOutputPath(toFilePath);
		// The mask is stored globally as well, because sections read it through the static
		// getExportType rather than through this instance.
		StaticContainer.getInstance().exportType = exportType;
	}

	//-----------------------------------------------------------------------------------------------
    // Set Methods
	//-----------------------------------------------------------------------------------------------
    public Sandbox getSandbox()
    {
        return sandbox;
    }

    private void setSandbox(Sandbox sandbox)
    {
        this.sandbox = sandbox;
	}
	
	public void setOutputPath(String pathIn)
	{
		this.outputPath = pathIn;
	}
	
	public static long getExportType()
	{
		// Static accessor for the shared mask; ExportAttributesSection, exportUserFieldValues and
		// PSNextSection.applySettings all consult it while writing.
		return StaticContainer.getInstance().exportType;
	}
	
	public static void setExportType(long exportType)
	{
		// Overwrites the shared mask for all sections; doExport, exportXML and the API export set
		// it before writing, and applySettings may widen it.
		StaticContainer.getInstance().exportType = exportType;
	}

	public static HashSet getExportResources(Sandbox sandbox)
	{
		// Lazily fills the shared resource set with every labor resource of the given sandbox when
		// it is null; prepare sets it to null for a sandbox export and fills it first for a
		// project export, so the argument is ignored whenever a set already exists.
		if ( StaticContainer.getInstance().exportResources == null )
		{
			StaticContainer.getInstance().exportResources = new HashSet();
			StaticContainer.getInstance().exportResources.addAll(sandbox.getLaborResources().getAll());
		}

		return StaticContainer.getInstance().exportResources;
	}
	
	public static HashSet getExportCosts(Sandbox sandbox)
	{
		// Same lazy pattern for the cost items: null means "everything in the sandbox", and a set
		// built by prepare for a project is returned as it stands.
		if ( StaticContainer.getInstance().exportCosts == null )
		{
			StaticContainer.getInstance().exportCosts = new HashSet();
			StaticContainer.getInstance().exportCosts.addAll(sandbox.getCostItems().getAll());
		}

		return StaticContainer.getInstance().exportCosts;
	}
	
	private void initialize()
	{
	}
	
	/**
	 * Numbers the work schedules 1, 2, 3 ... in iterator order, keyed by name; with schedules A, B
	 * and C the map holds A=1, B=2, C=3. Two schedules with the same name leave the name on the
	 * later index, because put overwrites.
	 */
	public void buildCalendarIds()
	{
		StaticContainer.getInstance().calendarIds = new HashMap();
		// With no sandbox the map stays empty, so every calendar lookup misses and links get
		// CalendarUID -1.
		if ( sandbox != null )
		{
			int index = 1;
			ExtIterator calendars = sandbox.getWorkSchedules().extendedIterator();
			calendars.reset();
			while ( calendars.hasNext() )
			{
				WorkSchedule workSchedule = (WorkSchedule)calendars.next();
						
				StaticContainer.getInstance().calendarIds.put(workSchedule.getName(), new Integer(index));
				index++;
			}
		}
	}
	
	/**
	 * Builds the shared state for one export run. With a project, the resources and costs are the
	 * project team plus anything assigned to one of its tasks, each item once by its internal id
	 * (an assignment may hold another object of the same item, as after an XML open). Without a
	 * project both sets become null, so getExportResources and getExportCosts later fill them
	 * with everything in the sandbox.
	 */
	private void prepare(Project projectIn)
	{
		initialize();
				
		// Calendar ids are rebuilt on each run so they follow the schedules as they are now;
		// CalendarSection and TaskLinkSection read them while writing.
		buildCalendarIds();
			
		// once we set formats, they do not change
		if ( StaticContainer.getInstance().booleanFormat == null )
		{
			// The formats passed are those of the first export in this process; a later export
			// with other project formats keeps the ones configured here.
			XML.configureFormats(workFormat, durationFormat);
		}

		if ( projectIn != null )
		{
			// The existing set is cleared and reused rather than replaced, so callers holding the
			// set object see the new contents.
			if( StaticContainer.getInstance().exportResources == null )
			{
				StaticContainer.getInstance().exportResources = new HashSet();
			} else {
				StaticContainer.getInstance().exportResources.clear();
			}
	
			// Dedupe by internal id: an assignment can hold a different object for the same
			// resource, so object identity in the HashSet alone would let a resource appear twice.
			HashSet ids = new HashSet();
			ExtIterator resources = getSandbox().getLaborResources().items();
			resources.reset();
			while ( resources.hasNext() )
			{
				LaborResource resource = (LaborResource)resources.next();
    		
				// Because of the short-circuit, the id is recorded only for resources in one of
				// the project's performing organizations; others can still enter through an
				// assignment below.
				if ( projectIn.getPerformingOrgs().containsResource((Resource)resource) && ids.add(new Long(resource.getInternalId())) )
				{
					StaticContainer.getInstance().exportResources.add(resource);
				}
			}
		
			// Add the labor resources assigned in the project
			ExtIterator resourceIter = new LaborAssignmentIterator( projectIn.taskIterator() );
			// Walks every labor assignment of every task of the project, adding resources not
			// already taken from the organizations.
			resourceIter.reset();
			while (resourceIter.hasNext())
			{
				LaborResource resource = (LaborResource)((LaborAssignment)resourceIter.next()).getResource();
				// Soft assignments have no resource and are skipped here; AssignmentSection writes
				// them with ResourceUID -55555.
				if ( resource != null && ids.add(new Long(resource.getInternalId())) )
				{
					StaticContainer.getInstance().exportResources.add(resource);
				}
			}

			if( StaticContainer.getInstance().exportCosts == null )
			{
				StaticContainer.getInstance().exportCosts = new HashSet();
			} else {
				StaticContainer.getInstance().exportCosts.clear();
			}

			// The same id set is reused for costs after clearing, so a cost and a resource with
			// equal internal ids do not block each other.
			ids.clear();
			ExtIterator costs = getSandbox().getCostItems().items();
			costs.reset();
			while ( costs.hasNext() )
			{
				Cost cost = (Cost)costs.next();
    		
				// Costs are matched against the performing organizations through the same
				// containsResource test, which requires the Cost to be castable to Resource.
				if ( projectIn.getPerformingOrgs().containsResource((Resource)cost) && ids.add(new Long(cost.getInternalId())) )
				{
					StaticContainer.getInstance().exportCosts.add(cost);
				}
			}
				
			// Add the costs assigned in the project
			ExtIterator costIter = new NonLaborAssignmentIterator( projectIn.taskIterator() );
			costIter.reset();
			while (costIter.hasNext())
			{
				// Cost items reached through non-labor assignments of any task are added if not
				// already present.
				Cost cost = ((NonLaborAssignment)costIter.next()).getCost();
				if ( cost != null && ids.add(new Long(cost.getInternalId())) )
				{
					StaticContainer.getInstance().exportCosts.add(cost);
				}
			}
		} else {
			// Null means "all of the sandbox" to getExportResources and getExportCosts, which
			// refill the sets on first use.
			StaticContainer.getInstance().exportResources = null;
			StaticContainer.getInstance().exportCosts = null;
		}
	}

	private void cleanup()
	{
		// Requires both id maps to exist; calendarIds is created by buildCalendarIds, while
		// resourceCalendarIds must already be present in StaticContainer. The sets are emptied
		// rather than nulled, so until the next prepare getExportResources returns an empty set
		// instead of refilling it.
		StaticContainer.getInstance().calendarIds.clear();
		StaticContainer.getInstance().resourceCalendarIds.clear();
		if( StaticContainer.getInstance().exportResources != null )
		{
			StaticContainer.getInstance().exportResources.clear();
		}
		if( StaticContainer.getInstance().exportCosts != null )
		{
			StaticContainer.getInstance().exportCosts.clear();
		}
	}
	
	/**
	 * UI entry point: asks for a file, runs the export and returns 0, or 1 after any Throwable,
	 * which is passed to ErrorProcessing instead of being thrown.
	 */
	public static int exportXML(Sandbox fromSandbox, long exportType, Project projectIn)
	{
		StaticContainer.getInstance().throwErrors = true;
		StaticContainer.getInstance().promptUser = true;
		
 		int iReturnValue = 0;
		try
		{
			CursorMgr.showWaitCursor();

			// An empty name means the file dialog was cancelled; nothing is written and 0 is
			// returned.
			String useFileName = XML.selectXmlFile(Client.getMainFrame(), false, BUNDLE.getString("Select_XML_Export_File") );
			
			if ( useFileName.length() > 0 )
			{
				LOG.info("Export XML to : "+useFileName);

				ExportXML  exportXML = new ExportXML (fromSandbox, useFileName, exportType);
				setExportType(exportType);
				// One specific mask value sends the call down the project path with its project
				// dialog; every other mask uses the sandbox-wide scenario dialog. projectIn is
				// used without a null check on the project path.
				if (exportType == 2117631L)
					exportXML.export(projectIn, useFileName);
				else
					exportXML.export(useFileName, exportType);
			}
		}
		catch (Throwable t)
		{
			// Any failure, including a XMLFatalException, ends here, so this entry point reports
			// errors only through its return value and the error handler.
			iReturnValue = 1;
			ErrorProcessing.handleError(t, "ExportXML.exportXML");
		} 
		finally
		{
			// The wait cursor is restored on every path, including cancel and failure.
			CursorMgr.restoreCursor();
		}
		
		return iReturnValue;
	}

	public static int exportXML(Sandbox fromSandbox, long exportType)
	{
		// Sandbox-wide variant with no project.
		return exportXML(fromSandbox, exportType, null);
	}
	
	public int exportToFile(String toFilePath, String scenarioName, long exportDataSubset, boolean promptUserOnError)
			throws Throwable
	{
		// Delegates with no project; a mask with the task or assignment bits is then rejected by
		// doExport.
		return exportToFile(toFilePath, scenarioName, exportDataSubset, null, promptUserOnError);
	}

	public int exportToFile(String toFilePath, String scenarioName, long exportDataSubset, Project projectIn, boolean promptUserOnError)
		throws Throwable
	{
		// API callers get exceptions; whether a dialog is shown on error depends on
		// promptUserOnError.
		StaticContainer.getInstance().throwErrors = true;
		StaticContainer.getInstance().promptUser = promptUserOnError;
		
        ExportScenario scenario = null;

		// A null or empty name, or the default scenario name in any letter case, leaves scenario
		// null, and export later builds the full default scenario.
		if ((scenarioName != null) && (scenarioName.length() > 0)
				&& !scenarioName.equalsIgnoreCase(BUNDLE.getString("AllScenarioName")))
		{
			// Stored scenarios are loaded before the lookup; an unknown name throws PSException
			// whatever throwErrors says.
			sandbox.loadExportScenarios();
			scenario = (ExportScenario) sandbox.getExportScenarios().getByName(scenarioName);

			if (scenario == null)
			{
				String sMessage = MessageFormat.format(BUNDLE.getString("Cannot_find_Export_Scenario"), new String[]{scenarioName} );
				throw new PSException(sMessage);
			}
		}

		return doExport(toFilePath, exportDataSubset, projectIn, scenario);
	}
	
	private int doExport(String toFilePath, long subsetMask, Project projectIn,
			ExportScenario scenario) throws Throwable
	{
		int iReturnValue = 0;

		// The mask is stored before any check, so even a rejected call leaves it set for later
		// reads.
		setExportType(subsetMask);

		// A null or empty path skips to the message at the end of the method.
		if(toFilePath != null && toFilePath.length() >= 1)
		{
			// Each validation failure follows the same order: dialog if prompting, log, throw
			// XMLFatalException if throwErrors, otherwise return 1.
			if(sandbox == null)
			{
				String sMessage = BUNDLE.getString("Export_unsuccessful_null_sandbox");
				if ( StaticContainer.getInstance().promptUser )
				{
					MessageDialog.showError(sMessage);
	    		}

 	    		LOG.warn(sMessage);

				if ( StaticContainer.getInstance().throwErrors )
				{
					throw new XMLFatalException(sMessage);
				}
				return 1;
    		}
			// Mask 0 is refused here, though the export(...) overloads take 0 as "all sections".
			if(subsetMask == 0L)
			{
				String sMessage = BUNDLE.getString("Export_type_not_supplied_to");
				if ( StaticContainer.getInstance().promptUser )
				{
					MessageDialog.showError(sMessage);
	    		}

 	    		LOG.warn(sMessage);

				if ( StaticContainer.getInstance().throwErrors )
				{
					throw new XMLFatalException(sMessage);
				}
				return 1;
    		}

			// Bits 0x200 and 0x800 are the flags of TaskSection and AssignmentSection, which need
			// a project. With throwErrors false this case has no return, so the export goes on
			// after the message.
			if ( (projectIn == null) && (((subsetMask & 0x200L) > 0L) || ((subsetMask & 0x800L) > 0L)) )
			{
				String sMessage = BUNDLE.getString("NonProject_Call_Error");
				if ( StaticContainer.getInstance().promptUser )
				{
					MessageDialog.showError(sMessage);
	    		}

 	    		LOG.warn(sMessage);

				if ( StaticContainer.getInstance().throwErrors )
				{
					throw new XMLFatalException(sMessage);
				}
			}
							
			if ( LOG.isDebugEnabled() )
			{
				LOG.debug("Export XML to : " + toFilePath);
			}

			try
			{
				CursorMgr.showWaitCursor();

				// Pending edits are flushed so the file reflects what the user last entered.
				sandbox.flushEdits();

				if ( projectIn != null )
				{
					// A project goes through the project path, which takes its work and duration
					// formats from the project.
					export(scenario, toFilePath, projectIn);
				}
				else
				{
					export(scenario, toFilePath, subsetMask);
				}
			}
			catch (Throwable e)
			{
				// With throwErrors true the failure is rethrown wrapped; otherwise 1 is returned
				// after the optional handler.
				iReturnValue = 1;
				if ( StaticContainer.getInstance().promptUser )
				{
 					ErrorProcessing.handleError(e, "ExportXML.doExport");
	    		}

				if ( StaticContainer.getInstance().throwErrors )
				{
					throw new XMLFatalException("ExportXML.doExport Error.", e);
				}
				return iReturnValue;
			}
			finally
			{
				CursorMgr.restoreCursor();
			}
			return iReturnValue;
   		}

		// The path goes into the localized message as its only argument.
		Object[] ob = new Object[1];
		ob[0] = toFilePath;
		String sMessage = MessageFormat.format(BUNDLE.getString("Invalid_path_name_supplied"), ob);
		if ( StaticContainer.getInstance().promptUser )
		{
			MessageDialog.showError(sMessage);
		}

		if ( StaticContainer.getInstance().throwErrors )
		{
			throw new XMLFatalException(sMessage);
		}
		return 1;
	}
	
	//-----------------------------------------------------------------------------------------------
	// PS_NEXT_API
	//-----------------------------------------------------------------------------------------------
	/**
	 * Begin an XML export with the given mask, letting the user choose the scenario, writing it to the specified file.
	*/
	public void export(String toFilePath, long subsetMask)
		throws ExtException
	{
		// Edits are flushed before the dialog so the dialog shows current data; the PSNextSection
		// built from the mask holds only the children whose flags match.
		sandbox.flushEdits();
		ExportScenario scenario = chooseScenario(new PSNextSection(sandbox, subsetMask));
		// A cancelled dialog returns null and nothing is written.
		if(scenario  != null)
		{
			export(scenario, toFilePath, subsetMask);
		}
	}

	/**
	 * Begin an export with the specified scenario and save it to the specified file,
	 * with no Project specifier.
	 */
	public void export(ExportScenario scenario, String toFilePath, long subsetMask)
		throws ExtException
	{
		// Resets the formats in case a project export on this instance changed them.
		durationFormat = TimeScale.DAY;
		workFormat = TimeScale.HOUR;

		if(scenario == null)
		{
			// No scenario means the built-in full scenario under the default name.
			scenario = ExportScenario.createPSNextScenario(sandbox, BUNDLE.getString("AllScenarioName"));
		}
		
		// Sandbox export: no project, the mask decides which sections are accepted.
		export(scenario, null, subsetMask, toFilePath);
	}
	
	/**
	 * Begin an XML export of a project, letting the user choose the scenario, writing it to the specified file.
	*/
	public void export(Project projectIn, String toFilePath)
		throws ExtException
	{
		// Same flow as the sandbox variant, but the dialog is seeded with a ProjectSection.
		sandbox.flushEdits();
		ExportScenario scenario = chooseScenario(new ProjectSection(sandbox));
		if(scenario  != null)
		{
			export(scenario, toFilePath, projectIn);
		}
	}

	/**
	 * Begin an export with the specified scenario and save it to the specified file.
	 */
    public void export(ExportScenario scenario, String toFilePath, Project projectIn)
		throws ExtException
    {
		// projectIn must not be null here; its formats replace the defaults for this run.
		workFormat = projectIn.getWorkFormat();
		durationFormat = projectIn.getDurationFormat();

		if(scenario == null)
		{
			// No scenario means the built-in full project scenario.
			scenario = ExportScenario.createProjectScenario(sandbox, BUNDLE.getString("AllScenarioName"));
		}
		
		// Mask 0 is passed, which makes MainSection.acceptsFlag accept every section.
		export(scenario, projectIn, 0L, toFilePath);
    }

	/**
	 * API export of a project: the project goes to toFilePath with the sections of the mask (0 =
	 * all); when a resource pool file is given, the sandbox-wide sections of the same mask go to
	 * that file. The users section (256) of the resource pool is written for administrators only.
	 */
	public void export(String toFilePath, String resourcePoolFilePath, long subsetMask, Project projectIn, boolean isAdmin)
		throws ExtException
	{
		// projectIn must not be null; its formats are used for both files.
		workFormat = projectIn.getWorkFormat();
		durationFormat = projectIn.getDurationFormat();
		// 0 is stored globally as ~0L, all bits set, so sections testing single bits see every
		// bit, while the section itself receives the raw 0, which acceptsFlag also reads as "all".
		setExportType(subsetMask == 0L ? ~0L : subsetMask);
		export(ExportScenario.createProjectScenario(sandbox, BUNDLE.getString("AllScenarioName")), projectIn, subsetMask, toFilePath);
		if (resourcePoolFilePath != null)
		{
			long poolMask = subsetMask;
			if (!isAdmin)
			{
				// Non-administrators lose only bit 256, the users section: mask 0 gives ~0L &
				// ~256L, and 0x700 gives 0x600; a mask without bit 256 is unchanged.
				poolMask = (subsetMask == 0L ? ~0L : subsetMask) & ~256L;
			}
			setExportType(poolMask == 0L ? ~0L : poolMask);
			// The null is cast so the three-argument overload taking an ExportScenario is chosen;
			// it builds the default sandbox scenario.
			export((ExportScenario) null, resourcePoolFilePath, poolMask);
		}
	}

	/**
	 * Let the user choose a scenario based on the specified section; returns null when cancelled.
	 */
	public ExportScenario chooseScenario(MainSection section)
	{
		// The dialog starts from a scenario under the default name that wraps the given section;
		// the dialog's own flow decides which scenario it returns.
		XMLExportDlg dlg = new XMLExportDlg(sandbox, 
											new ExportScenario(BUNDLE.getString("AllScenarioName"), section), 
											1) ;
		dlg.show();
		if (dlg.confirmed)
		{
			return dlg.scenario;
		}
		else
		{
			return null;
		}
	}

	public void export(ExportScenario scenario, Project projectIn, long subsetMask, String toFilePath)
		throws ExtException
	{
 		// A null scenario writes nothing and raises no error.
 		if( scenario != null )
		{
			if ( LOG.isDebugEnabled() )
			{
				LOG.debug("Export Project XML to : " + toFilePath);
			}
			
			// Always export numerical data in English format
			Locale defaultLocale = Locale.getDefault(); 
			// The JVM default locale is switched for the whole run and restored in finally; other
			// threads formatting numbers meanwhile also see US settings.
			Locale.setDefault( Locale.US);

			String sLocalName = ExtResourceBundle.getLocaleName();
			// The bundle locale is switched too, so localized names in the file come out in
			// English; the previous name is restored in finally.
			ExtResourceBundle.setLocale("en", false);
	    	
			try
			{
				this.outputPath = toFilePath;
				
				File file = new File(this.outputPath);
				
				// Only the file name, not the full path, becomes the export name.
				this.fileName = file.getName();

				// Must run before writing: it builds the calendar ids and the resource and cost
				// sets that CalendarSection, ResourceSection and CostItemSection read.
				prepare(projectIn);

				sandbox.flushEdits();

				sandbox.prepareExport();

		        // The scenario's section is taken to be a MainSection; a stored scenario with
		        // another root type fails on this cast.
		        MainSection pMain = (MainSection)scenario.section;
		        pMain.setExportName(this.fileName);
				pMain.setSandbox(sandbox);
		        // Setting the raw mask on the section controls acceptsFlag; 0 accepts every
		        // section.
		        pMain.setExportType(subsetMask);
		        
		        if (projectIn != null)
		        {
			        // A project is pushed down to the child sections by ProjectSection.setProject;
			        // without one the root element gets its sandbox-wide name.
			        pMain.setProject(projectIn);
		        }
		        else
		        {
			        pMain.setElementName("PSNext");
		        }
		        
				// Creates or truncates the target file before anything is written, so a failed run
				// leaves a partial or empty file.
				FileOutputStream toFile			= new FileOutputStream(toFilePath);
				try
				{

				// The declaration below carries no encoding attribute; XML readers then assume
				// UTF-8, which matches this writer.
				OutputStreamWriter outputStreamWriter = new OutputStreamWriter(toFile, "UTF-8");
				
	    		BufferedWriter writer = new BufferedWriter(outputStreamWriter);
	    		
	    		writer.write("<?xml version=\"1.0\"?>");
	    		writer.newLine();

	    		pMain.writeSection(writer);

	    		writer.newLine();
				writer.flush();
				// Closing the BufferedWriter also closes the stream; the second close in finally
				// releases the file when writing throws before this point.
				writer.close();
				}
				finally
				{
					toFile.close();
				}
			}
			catch(IOException e)
			{
				// A plain IOException is shown only when prompting or verbose, and rethrown only
				// in server strict mode; otherwise the method returns normally after a failed
				// write.
				if ( StaticContainer.getInstance().promptUser || Util.isVerbose() )
				{
					MessageDialog.showMessage(e.getLocalizedMessage(), 0);
					LOG.debug(e.getStackTrace().toString());
		    	}
				if( Util.isServerMode() && Util.isStrictMode() )
				{
					throw ExtException.wrap( e, "Error in ExportXML.export(). ");
				}
			}
			catch(Throwable t)
			{
				// ExtException wrapping an IOException gets the same treatment as a direct
				// IOException; any other failure is rethrown wrapped.
				boolean bWasIOException = false;

				if(t instanceof ExtException)
				{
					Throwable extEThrow = ((ExtException)t).getWrapped();
					if(extEThrow instanceof IOException)
					{
						if ( StaticContainer.getInstance().promptUser || Util.isVerbose() )
						{
							MessageDialog.showMessage(extEThrow.getLocalizedMessage(), 0);
							LOG.debug(extEThrow.getStackTrace().toString());
				    	}
						if( Util.isServerMode() && Util.isStrictMode() )
						{
							throw ExtException.wrap(extEThrow, "Error in ExportXML.export(). ");
						}
						bWasIOException = true;
					}
				}
									
   				if(!bWasIOException)
   				{
					throw ExtException.wrap(t, "Error in ExportXML.export(). ");
				}
			}
			finally
			{
				// Runs on every path so the locale, bundle locale and shared export state never
				// leak into the next run.
				Locale.setDefault(defaultLocale);
				ExtResourceBundle.setLocale(sLocalName, false);

				cleanup();
			}
		}
	}

	//-----------------------------------------------------------------------------------------------
	public abstract static class MainSection
		extends XMLExportSection
	{
		public static final long serialVersionUID = 2796293336465285738L;
		
		/**
		 * Written as the root Name element; set from the output file name.
		 */
		public String exportName = "";
		/**
		 * Transient, so a stored scenario comes back with 0, which acceptsFlag treats as "every
		 * section".
		 */
		public transient long exportType = 0L;
		/**
		 * One counter numbers both labor resources and cost items, so with three resources the
		 * first cost item gets ID 4.
		 */
		public int resourceCounter = 1;
		/**
		 * True when resources and costs share one element; then MainSection writes the closing tag
		 * once after both.
		 */
		public boolean combinedResources = false;
		/**
		 * Set by whichever of ResourceSection and CostItemSection opens the shared element first,
		 * so the other does not open it again.
		 */
		public boolean resourceSectionStarted = false;
		/** The named settings of the export (setting name to value) that a stored scenario hands on. */
		public Map settings = new TreeMap();
		
		public MainSection()  { }
		public MainSection(MainSection clone) { super(clone); }

		/**
		 * A new main section starts unselected.
		 */
		public MainSection(Sandbox sandbox, String sElementName)
		{
			super(sandbox, sElementName, null, 0, 0L);
			setSelected(false);
		}

		public long getExportType()					{ return exportType; }

		public boolean isCombinedResources() { return combinedResources; }
		public boolean isResourceSectionStarted() { return resourceSectionStarted; }
		
		public void markResourceSectionStarted()	{ resourceSectionStarted = true; }
		
		public int nextResourceId()
		{
		    // Post-increment: the first call returns 1, the next 2, and so on.
		    return resourceCounter++; 
		}
		
		public abstract void writeHeader(BufferedWriter writer)
			throws ExtException, IOException;
		public abstract void addHeaderAttributes() throws ExtException;

		public void setExportName(String name)		{ exportName = name; }
		
		public void setExportType(long aExportType)	{ exportType = aExportType; }

		// Which calendars to write: 1 = resources, 2 = costs, 3 = both
		public int getCalendarMode()
		{
			// Mask 0 means all calendars. Bit 0x400 (resources) adds 1 and 0x4000 (cost items)
			// adds 2, so both give 3, one gives 1 or 2, and neither gives 0, which writes only the
			// base schedules.
			if (exportType == 0L)
			{
				return 3;
			}
			int mode = 0;
			if ((exportType & 0x400L) != 0L)
			{
				mode = 1;
			}
			if ((exportType & 0x4000L) != 0L)
			{
				mode += 2;
			}
			return mode;
		}

		public boolean hasCombinedResourceMask()
		{
			// Returns true for mask 0 or when both 0x200 and 0x4000 are set; writeContent then
			// corrects this from the sections actually present.
			if (exportType == 0L)
			{
				return true;
			}
			return (exportType & 0x200L) != 0L && (exportType & 0x4000L) != 0L;
		}

		// Method that allows the Main sections to indicate the masks that they wish to support
		@Override
        public boolean acceptsFlag(long aMask)
		{
		    // Mask 0 accepts any flag; otherwise a flag is accepted when it shares at least one
		    // bit with the mask.
		    return ( (exportType == 0L) || ((aMask & exportType) != 0L ) );
		}
		
		@Override
		public final void writeContent(BufferedWriter writer)
			throws ExtException, IOException
		{
			// Sections are written in a fixed order; Calendars must come before Resources and cost
			// items because CalendarSection records the calendar UIDs those sections look up by
			// name.
			writeOpenTag(writer);
			writer.newLine();

			writeCommonAttributes(writer);
			writeHeader(writer);
			
			// Each call names a child by its key and flag bit; children dropped by the mask are
			// not there to write.
			writeSectionByKey("ExtendedAttributes", 2L, writer);
			writeSectionByKey("PortfolioFolders", 2097152L, writer);
			writeSectionByKey("Organizations", 4L, writer);
			writeSectionByKey("JobClasses", 8L, writer);
			writeSectionByKey("Skills", 16L, writer);
			
			writeSectionByKey("CostCategories", 64L, writer);
			writeSectionByKey("CostUnitGroups", 32L, writer);
			CalendarSection calSec = (CalendarSection) getSection("Calendars", 128L);
			if (calSec != null)
			{
				// The mode is recomputed from the current mask, since the section may have been
				// built with another mask, for example from a stored scenario.
				calSec.mode = getCalendarMode();
				calSec.writeSection(writer);
			}
			writeSectionByKey("Users", 256L, writer);

			writeSectionByKey("Tasks", 512L, writer);
			
			combinedResources = hasCombinedResourceMask();
			
			// Reset on each write so resource IDs start at 1 in every file.
			resourceCounter = 1;

			XMLExportSection resourceSection = getSection("Resources", 1024L);
			// Both lookups use the key "Resources", told apart by the resource flag 1024 and the
			// cost flag 16384.
			XMLExportSection costItemSection = getSection("Resources", 16384L);

			// Decide whether resources and costs share one section
			if ( combinedResources )
			{
				// Whichever branch runs, combinedResources ends true exactly when both sections
				// exist and share an element name; the mask only chooses the branch.
				if ( (resourceSection == null) || (costItemSection == null) ||
					(!resourceSection.getElementName().equals( costItemSection.getElementName() )) )
				{
					combinedResources = false;
				}
			}
			else
			{
				if ( (resourceSection != null) && (costItemSection != null) &&
					(resourceSection.getElementName().equals( costItemSection.getElementName() )) )
				{
					combinedResources = true;
				}
			}
	
			if ( resourceSection != null )
			{
				resourceSection.writeSection(writer);
			}

			if ( costItemSection != null )
			{
				costItemSection.writeSection(writer);
			}

			// Closes the shared element once, through the cost section's close tag;
			// costItemSection is non-null here because combined mode needs both sections.
			if( isCombinedResources() && isResourceSectionStarted() )
			{
		        writer.newLine();

				costItemSection.writeCloseTag(writer);

 				writer.newLine();
			}

			// Assignment ResourceUID values are the same internal ids written as the resource and
			// cost UIDs above.
			writeSectionByKey("Assignments", 2048L, writer);
			
			// The data view sections added by addDataViewSections have no writeSectionByKey call
			// above.
			writeRemainingChildren(writer);
			writeCloseTag(writer);
		}

		@Override
		public final void onSectionAdded(XMLExportSection parentSection)
			throws ExtException
		{
			// Registers the root attributes and the children in writing order; in PSNextSection,
			// addChild drops children whose flag is not in a nonzero mask.
			addCommonAttributes();
			
			addHeaderAttributes();
			
			addChild(new ExportAttributesSection(getSandbox()));

			addChild(new PortfolioFolderSection(getSandbox()));
	
			addChild(new OrganizationSection(getSandbox()));
			addChild(new JobClassSection(getSandbox()));
			addChild(new SkillSection(getSandbox()));
			
			addChild(new CostCategorySection(getSandbox()));
			addChild(new CostUnitGroupSection(getSandbox()));
			// The calendar mode given here is overwritten in writeContent from the mask current at
			// write time.
			addChild(new CalendarSection(getSandbox(), getCalendarMode()));
			
			addChild(new UserSection(getSandbox()));

			// Tasks and assignments start without a project; ProjectSection.setProject supplies it
			// later.
			addChild(new TaskSection(getSandbox(), null));

			addChild(new ResourceSection(getSandbox()));
			addChild(new CostItemSection(getSandbox()));

			addChild(new AssignmentSection(getSandbox(), null));

			addDataViewSections();
		}

		public void addDataViewSections() 
			throws ExtException
		{
			// Views are read from Util.getSandbox(), and only those whose type is 0 get a section.
			for (ViewDefinition vd : (Iterable<ViewDefinition>) Util.getSandbox().getViewDefinitions())
			{
				if ( vd.getType() == 0)
				{ 
					addChild(new DataViewSection(getSandbox(), vd.getName()));
				}
			}
		}

		/**
		 * Node names registered here must match the tags writeCommonAttributes writes.
		 */
		public final void addCommonAttributes()
		{
		    addNode("Name");
		    addNode("PSNextSchema");
		    addNode("Subject");
		    addNode("Company");
		    addNode("Author");
		    addNode("CurrentDate");
	
		    addNode("ListSeperatorChar");

		    addNode("PasswordHash");
		    addNode("PasswordSalting");
		}
				
		private final void writeCommonAttributes(BufferedWriter writer)
			throws ExtException
		{
	        // Name is written at indent level 1 while the other common fields use the default
	        // indent.
	        writeStringFieldAt(writer, 1, "Name", exportName);
			writeStringField(writer, "PSNextSchema", Client.getServerVersion().getXMLName() );
			writeStringField(writer, "Subject", "Example PSNext Export" );
			writeStringField(writer, "Company", Client.getCustomer().getCustomerName() );
			writeStringField(writer, "Author", Client.getCurrentUser().getPersonName().getFullName() );
			Date thisDate = new Date();
			// The current time goes through PlainDate in the sandbox time zone and is written as
			// date and time by formatDate format 2.
			writeStringField(writer, "CurrentDate", ExportXML.formatDate( (new PlainDate(getSandbox().getTimeZone(), thisDate.getTime())).getMillis(),  2) );
	
			// Writes the delimiter that separates list values, so a reader can split multi-valued
			// fields.
			writeStringField(writer, "ListSeperatorChar", String.valueOf(FieldListData.delimiter) );
	
			writeStringField(writer, "PasswordHash", Client.getHashAlgorithm() );
			// Salting is written as 1 or 0.
			writeIntField(writer, "PasswordSalting", (Client.isPasswordSalted()? 1: 0) );
		}
	}

	//-----------------------------------------------------------------------------------------------
	public static class PSNextSection
		extends MainSection
	{
		public static final long serialVersionUID = 22L;
		
		public PSNextSection()  { }
		public PSNextSection(PSNextSection clone) { super(clone); }

		@Override
		public Object clone() { return new PSNextSection(this); }

		/**
		 * The mask must be stored before onSectionAdded, because addChild filters children against
		 * it.
		 */
		public PSNextSection(Sandbox sandbox, long aExportType)
			throws ExtException
		{
			super(sandbox, "PSNext");

			exportType = aExportType;
	
		    onSectionAdded((XMLExportSection)null);
	
    		// AttributeCreation is kept only for mask 0 or one specific mask value; writeHeader
    		// writes it only for that value.
    		if ( (exportType != 0L) && (exportType != 6291710L) )
	    	{
				((XMLExportSection)this).nodes.remove("AttributeCreation");
	    	}
		}

		public PSNextSection(Sandbox sandbox, String sElementName)
		{
			super(sandbox, sElementName);
		}
		
	    @Override
	    public XMLExportSection addChild(XMLExportSection child)
			throws ExtException
	    {
		    // With a nonzero mask a child whose flag shares no bit is dropped: mask 0x400 keeps
		    // ResourceSection (1024) and drops TaskSection (512). Mask 0 accepts every child.
		    if ( (exportType != 0L) && ((child.flags & exportType) == 0L) )
		    {
			    return null;
		    }
		    return super.addChild(child);
	    }
	
		/** Written sections apply these settings in place of the plain field binding. */
		@Override
        public void applyFieldValues()
		{
			// Delegates so that binding field values always runs the mask update below.
			applySettings();
		}

		@Override
        public void applySettings()
		{
	        // Bit 0x40000 makes ExportAttributesSection write the Global attribute definitions; it
	        // is added only when the shared mask equals one specific value.
	        long mask = 0L;

	        if (ExportXML.getExportType() == 6291710L)
	        {
	        	mask |= 0x40000L;
	        }
	        
	        ExportXML.setExportType(computeMask(mask));
		}

		//---------------------------------------------------------------------------------------------
		// Creates a section from a stored scenario node, keeping only the parts matching the mask
		//---------------------------------------------------------------------------------------------
		public static PSNextSection create(OutlineNode xmlRoot, long aExportType)
		{
	        // Rebuilds a root section from a stored scenario node; it has no sandbox and its
	        // exportType stays 0.
	        PSNextSection main = new PSNextSection(null, "PSNext");
			MainSection		node = (MainSection)xmlRoot;
	
			// The settings map is shared with the stored node, not copied, so changes through
			// either section are seen by both.
			main.settings = node.settings;

			if (node.fields != null)
				main.fields = node.fields;
			
			// A failure while registering the header nodes is ignored, leaving whatever nodes were
			// added.
			try
			{
		        main.addCommonAttributes();
		        
		        main.addHeaderAttributes();
	        
	        	if (aExportType != 6291710L)
	        	{
	        		((XMLExportSection)main).nodes.remove("AttributeCreation");
	        	}
			} 
			catch (ExtException e) {}

			// Copy attributes from source node
			if (((XMLExportSection)node).nodes != null)
			{
				// Only keys the fresh section registered are copied, so attributes unknown to the
				// current code are dropped from the stored scenario.
				for (Map.Entry entry : (Set<Map.Entry>) ((XMLExportSection)node).nodes.entrySet())
				{
					if ( ((XMLExportSection)main).nodes.containsKey( entry.getKey() ) )
					{
						((XMLExportSection)main).nodes.put( entry.getKey(), entry.getValue() );
					}
				}		
			}

			// Copy subsections matching the mask from source node
			((XMLExportSection)main).sections = new TreeMap();
			// Subsections are taken over by reference, not cloned.
			if (((XMLExportSection)node).sections != null)
			{
				for (Map.Entry entry : (Set<Map.Entry>) ((XMLExportSection)node).sections.entrySet())
				{
					XMLExportSection section = (XMLExportSection)entry.getValue();

					// Mask 0 keeps every subsection; otherwise a subsection needs at least one
					// shared bit.
					if ( (aExportType != 0L) && ( (aExportType & section.flags) == 0L ) )
					{
						continue;
					}
					((XMLExportSection)main).sections.put( entry.getKey(), section );
				}
			}
			return main;
		}
		
		@Override
        public void addHeaderAttributes() 
			 	throws ExtException
		{
            // Header nodes of the sandbox-wide export; ProjectSection registers its own set
            // instead.
            addNode("DurationFormat");
            addNode("WorkFormat");
            addNode("AttributeCreation");
		}
		
		@Override
        public void writeHeader(BufferedWriter writer)
			throws ExtException, IOException
		{
            // The sandbox-wide header always declares DAY durations and HOUR work, matching the
            // formats export sets for this path.
            writeIntField(writer, "DurationFormat", XML.toXmlTimephasedCode(TimeScale.DAY));
            writeIntField(writer, "WorkFormat", XML.toXmlScaleCode(TimeScale.HOUR));
	
			// AttributeCreation is written as 2 only for the one mask value kept in the
			// constructor.
			if ( exportType == 6291710L )
			{
		        writeIntField(writer, "AttributeCreation", 2);
			}

			writer.newLine();
		}
	}
	//-----------------------------------------------------------------------------------------------
	public static class ProjectSection
		extends PSNextSection
	{
		public static final long serialVersionUID = 15L;
		
		public Project					project;

		public ProjectSection()  { }
		public ProjectSection(ProjectSection clone) { super(clone); }

		@Override
		public Object clone() { return new ProjectSection(this); }

		public ProjectSection(Sandbox sandbox)
			throws ExtException
		{
			// The String constructor leaves exportType at 0, so every child is accepted regardless
			// of any mask.
			super(sandbox, "Project");
	
		    // onSectionAdded runs while project is still null; setProject later passes the project
		    // to the children.
		    onSectionAdded((XMLExportSection)null);
		}

		@Override
		public void setProject(Project projectIn)
		{
			// Every child gets the project, including the baseline, task and assignment sections
			// that need it to write anything.
			project = projectIn;
			
			for (XMLExportSection section : (Collection<XMLExportSection>) ((XMLExportSection)this).sections.values())
			{
				section.setProject(projectIn);
			}
			
			// The root ACL section gets the project's access list directly when both exist.
			ACLDataSection aclSection = (ACLDataSection)getSection("ACL", 0L);
			if ((projectIn != null) && (aclSection != null))
				aclSection.accessList = projectIn.getAcl(0);
		}

		@Override
        public DefaultFieldListProvider getFieldListProvider()
		{
			return getSandbox().getProjectFields();
		}

		@Override
        public DefaultFieldListProvider getOutlineFieldListProvider()
		{
			return getSandbox().getProjectUserFields();
		}
				
		/** Written sections apply these settings in place of the plain field binding. */
		@Override
        public void applyFieldValues()
		{
			applySettings();
		}

		@Override
        public void applySettings()
		{
			// Binds the project fields, then adds bit 0x8000, which makes ExportAttributesSection
			// write the Global and Project attribute definitions.
			bindFields(getSandbox().getProjectFields());
	
	        ExportXML.setExportType(computeMask(32768L));
		}
		
		@Override
        public void addHeaderAttributes()
			 	throws ExtException
		{
            // Header nodes of a project export; their values are written in writeHeader.
            addNode("Revision");
            addNode("CurrencyDigits");
            addNode("CurrencyCode");
            addNode("CurrencySymbol");
            addNode("CurrencySymbolPosition");
            addNode("DurationFormat");
            addNode("WorkFormat");
            addNode("ProjectExternallyEdited");

	        // Required project fields become nodes before the baseline and ACL children are added.
	        addRequiredFieldNodes( getSandbox(), getSandbox().getProjectFields() );

			// ACL and Baseline at root level
	        addChild(new ProjectBaselineSection(getSandbox(), project));
	        // The baseline child added just before gets a null project here; setProject supplies
	        // it before writing.
	        addChild(new ProjectACLDataSection(getSandbox()));

			addFieldNodes( getSandbox(), getSandbox().getProjectUserFields() );
		}

		@Override
        public void writeHeader(BufferedWriter writer)
			throws ExtException, IOException
		{
			// Without a project a nonzero mask falls back to the sandbox-wide header; mask 0
			// throws because there is nothing to describe.
			if ( project == null )
			{
				if (exportType == 0L)
				{
					throw new ExtException("Cannot use a Project scenario with no project and no mask.");
				}
				super.writeHeader(writer);
			}
			else
			{
				// The project's version is written as Revision.
				writeIntField(writer, "Revision", project.getVersion());
	
				FieldCostData.costFormat format = getSandbox().getCostFormat();
	
				// Currency digits come from the minimum fraction digits of the sandbox cost
				// format.
				int iDigits = format.numberFormat.getMinimumFractionDigits();
				String sSymbol = format.getSymbol();
				String sCurrencyCode = format.currencyCode;
				
				writeIntField(writer, "CurrencyDigits", iDigits);
				writeStringField(writer, "CurrencyCode", sCurrencyCode);
				writeStringField(writer, "CurrencySymbol", sSymbol);
				// The symbol position is always written as 0.
				writeIntField(writer, "CurrencySymbolPosition", 0);
	
				writeIntField(writer, "DurationFormat", XML.toXmlTimephasedCode(project.getDurationFormat()));
				writeIntField(writer, "WorkFormat", XML.toXmlScaleCode(project.getWorkFormat()));

				Project projectOut = project;
				// Write out valid fields for the Project.
				ExtIterator allFields = getSandbox().getProjectFields().getFieldIterator(8203);
				allFields.reset();

				// Project fields are written without the availability check, so every exported
				// field with a label is written.
				ExportXML.exportFields(getSandbox(), writer, projectOut, allFields, 0, false);

				// Write out fields for baseline
				writeSectionByKey("Baseline", 0L, writer);

				// Write out ACL
				writeSectionByKey("ACL", 0L, writer);

				// Write out the UDF for the project.
				ExportXML.exportUserFieldValues(getSandbox(), writer, projectOut, getSandbox().getProjectUserFields(), "Project", 1, 0, false);

	            // Always 0 on export.
	            writeIntField(writer, "ProjectExternallyEdited", 0);
	            writer.newLine();
			}
		}
	}
	//-----------------------------------------------------------------------------------------------
	static class ProjectBaselineSection extends XMLExportSection
	{
		public static final long serialVersionUID = 14L;
		
		/**
		 * Transient; supplied by the constructor or setProject and needed before writeContent
		 * runs.
		 */
		public transient Project		project;

		public ProjectBaselineSection()
		{
		}

		public ProjectBaselineSection(ProjectBaselineSection clone)
		{
			super(clone);
		}

		@Override
        public Object clone()
		{
			return new ProjectBaselineSection(this);
		}

		public ProjectBaselineSection(Sandbox sbox, Project projectIn)
		{
			super(sbox, "Baseline", null, 0, 0L);
			
			project = projectIn;
		}

		@Override
        public void setProject(Project projectIn)
		{
			project = projectIn;
		}

		// Baseline section has a group of fields directly under the Baseline tag
		// It is not a group of multiple items like some other sections
		@Override
        public void writeContent(BufferedWriter writer)
			throws ExtException
		{
			// Baselines 0 to 13; each set baseline gets its own element, so with baselines 0 and 3
			// set two elements come out, Number 0 and Number 3.
			for (int i=0; i<14; i++)
			{
				long lastModified = project.getBaselineDate(i);
	
				// A date of -1 or less marks a baseline that was never set.
				if (lastModified > -1L)
				{
					writeOpenTag(writer);
					writeStringFieldAt(writer, 0, "Number", Integer.toString(i));
					writeStringFieldAt(writer, 0, "LastMod", ExportXML.formatDate(lastModified, 2));
					writeCloseTag(writer);
				}
			}
		}
	}
	//-----------------------------------------------------------------------------------------------
	static class ProjectACLDataSection extends ACLDataSection
	{
		public static final long serialVersionUID = 9090065125987303439L;
		
		public ProjectACLDataSection()
		{
	    }
		
		public ProjectACLDataSection(Sandbox fromSandbox)
		{
			super(fromSandbox, "ACL");
	    }
	
		@Override
        public void setProject(Project projectIn)
		{
			// Unlike ProjectSection.setProject this has no null check; a null project fails here.
			accessList = projectIn.getAcl(0);
		}
	}
	//-----------------------------------------------------------------------------------------------
	static class ACLDataSection
		extends XMLExportSection
		implements Externalizable
	{
		public static final long serialVersionUID = -7652082119287691317L;
		
		/**
		 * Transient; the owning section sets it before every write.
		 */
		public transient AccessControlList	accessList;
		/**
		 * Serialized, so a stored scenario keeps the access letters its section uses.
		 */
		public String						accessTemplate;
		
		public ACLDataSection()
		{
	    }

		public ACLDataSection(ACLDataSection source)
		{
			super(source);
			accessTemplate = source.accessTemplate;
		}
		
		@Override
        public Object clone()
		{
			return new ACLDataSection(this);
		}

		@Override
		public void writeExternal( ObjectOutput out ) throws IOException
		{
			// The leading version int, the base data and the template must be read back in this
			// order by readExternal.
			out.writeInt( 0 );
			super.writeExternal(out);
			out.writeObject(accessTemplate);
		}

		@Override
		public void readExternal( ObjectInput in )
			throws IOException, ClassNotFoundException
		{
			// The version int is read and not used.
			in.readInt();
			super.readExternal(in);
			accessTemplate = (String)in.readObject();
		}

		public ACLDataSection(Sandbox fromSandbox, String ACLSectionName)
		{
			super(fromSandbox, ACLSectionName, "ACLItem", 0, 0L);
			// The template is chosen by section name in any letter case and passed to
			// getAccessString; an unknown name leaves it null.
			if      ( ACLSectionName.equalsIgnoreCase("ACL") )	    accessTemplate = "RWCOBP1234MKE5678";
			else if ( ACLSectionName.equalsIgnoreCase("PermissionACL") ) accessTemplate = "RCIDU";
			else if ( ACLSectionName.equalsIgnoreCase("ResACL") )       accessTemplate = "RW";
			else if ( ACLSectionName.equalsIgnoreCase("CostACL") )      accessTemplate = "RW";
			else if ( ACLSectionName.equalsIgnoreCase("DocACL") )	    accessTemplate = "TSIN";
			else if ( ACLSectionName.equalsIgnoreCase("IssueACL") )	    accessTemplate = "TSIN";
	    }
	
		@Override
        public void writeContent(BufferedWriter writer)
			throws ExtException
		{
			// An empty or missing list writes nothing, not even the section's tags.
			if( (accessList != null) && (accessList.size() > 0) )
			{
				writeOpenTag(writer);
			
				for (AccessItem aclItem : (Iterable<AccessItem>) accessList)
				{
			    	int aclItemType = aclItem.getType();
			    	String aclItemName = aclItem.getName();
			    	String aclItemAcl = aclItem.getAccessString(accessTemplate);

					// Items with an empty name are skipped.
					if( aclItemName.length() > 0 )
					{
						ExportXML.writeSectionStartTag(writer, 0, getElementName());
								writeIntField(writer, "Type", aclItemType);
								writeStringField(writer, "Name", aclItemName);
								writeStringField(writer, "Access", aclItemAcl);
						writeValueClose(writer);
				
						if ( LOG.isDebugEnabled() )
						{
							LOG.debug("Export Project ACL <ACLItem> " +
									   "Type: "+aclItemType+
									   ", Name: "+aclItemName+
									   ", Access: "+aclItemAcl);
						}
					}
				}
			
				writeCloseTag(writer);
			}
		}
	}
	//-----------------------------------------------------------------------------------
	// Utility methods
	//-----------------------------------------------------------------------------------
	public static FieldFormat getFieldFormat(Field field)
	{
		// A list field (value type 12) takes the format of its element type.
		int iFieldType = field.getValueType();
		if(iFieldType == 12)
		{
			iFieldType = ((FieldListData)field.getSampleData()).getElement().getValueType();
		}

		FieldFormat fFieldFormat;
		// Chooses the shared export format by value type; any type not listed gets null.
		switch(iFieldType)
		{
			case 1:
				fFieldFormat = StaticContainer.getInstance().doubleFormat;
				break;
			case 3:
				fFieldFormat = StaticContainer.getInstance().booleanFormat;
				break;
			case 4:
				fFieldFormat = StaticContainer.getInstance().dateFormat;
				break;
			case 5:
			case 7:
				fFieldFormat = StaticContainer.getInstance().effortFormat;
				break;
			case 6:
				fFieldFormat = StaticContainer.getInstance().rateFormat;
				break;
			case 8:
				fFieldFormat = StaticContainer.getInstance().costFormat;
				break;
			case 10:
				fFieldFormat = StaticContainer.getInstance().timeFormat;
				break;
			case 15:
				fFieldFormat = StaticContainer.getInstance().costPerUnitFormat;
				break;
			case 16:
				fFieldFormat = StaticContainer.getInstance().unitFormat;
				break;
			case 17:
				fFieldFormat = StaticContainer.getInstance().unitlessFormat;
				break;
			default:
				fFieldFormat = null;
				break;
		}
 
		// The export format is the field's XML (display) format, as the import reads it; the
		// field's own format, which the grids show, stays as it is
		if(field.getDisplayFormat() == null)
		{
	   		// If format for the field does not exist, use the export format
			if(fFieldFormat != null)
			{
				// The chosen format is stored on the field, so later calls return it from the else
				// branch; exportFields calls this only for that effect.
				field.setDisplayFormat(fFieldFormat);
			}
		}
		else
		{
			fFieldFormat = field.getDisplayFormat();
		}
	
		return fFieldFormat;
 	}

	/**
	 * Rate and cost-rate values use the alias variants of the shared formats; list fields are not
	 * unwrapped here.
	 */
	private static FieldFormat getAliasFormat(Field field)
	{
		FieldFormat fFieldFormat;
	
		switch(field.getValueType())
		{
			case 3:
				fFieldFormat = StaticContainer.getInstance().booleanFormat;
				break;
			case 4:
				fFieldFormat = StaticContainer.getInstance().dateFormat;
				break;
			case 5:
			case 7:
				fFieldFormat = StaticContainer.getInstance().effortFormat;
				break;
			case 6:
				fFieldFormat = StaticContainer.getInstance().rateAliasFormat;
				break;
			case 9:
				fFieldFormat = StaticContainer.getInstance().costRateAliasFormat;
				break;
			case 15:
				fFieldFormat = StaticContainer.getInstance().costPerUnitAliasFormat;
				break;
			default:
				fFieldFormat = null;
				break;
		}
	
		if(field.getAliasFormat() == null)
		{
	   		// If alias format for the field does not exist, use the export format
			if(fFieldFormat != null)
			{
				// Stored on the field like the display format, so later calls reuse it.
				field.setAliasFormat(fFieldFormat);
			}
		}
		else
		{
			fFieldFormat = field.getAliasFormat();
		}
	
		return fFieldFormat;
 	}
	
	public static int exportFieldDefinitions(Sandbox sandbox, BufferedWriter writer, 
	SampleFieldListProvider fieldListProvider, String sectionName, int indent, boolean useAliasFlag)
	throws ExtException
	{
		// Counts definitions and timephased default blocks; callers may ignore it.
		int count = 0;
		try
		{
		    writer.write(ExportXML.INDENTS[indent]);
	
		    // One counter per kind, local to this call, so each section's definitions restart at
		    // 1; exportUserFieldValues counts the same fields in the same way, so its FieldIDs
		    // match these definitions.
		    int flagIdx = 1;
		    int durationIdx = 1;
		    int effortIdx = 1;
		    int dateIdx = 1;
		    int rateIdx = 1;
		    int costIdx = 1;
		    int costRateIdx = 1;
		    int costPerUseIdx = 1;
		    int numberIdx = 1;
		    int doubleIdx = 1;
		    int timeIdx = 1;
		    int textIdx = 1;
		    int unitRateIdx = 1;
		    int urlIdx = 1;
		    int userIdx = 1;
		    int resourceIdx = 1;
		    int organizationIdx = 1;
		    int richTextIdx = 1;
	
			ExtIterator fieldListProviderIter = fieldListProvider.getAllFields();
			fieldListProviderIter.reset();
	
			while(fieldListProviderIter.hasNext())
			{
			    Field field = (Field)fieldListProviderIter.next();
			    UserField tempField = null;
			    ExpressionField tempExField = null;
			    FilterField tempFField = null;
	
				// The same skip rules as exportUserFieldValues; changing either alone would shift
				// the numbering.
				if ( !field.isExported() || !field.isDisplayable() )
				{
					continue;
				}
		    
			    // formulas defined in setup (flag 2); a built-in one is written under its own tag
			    if(field.isExpressionField() && field.hasFlags(2))
			    {
					// Only setup formulas (flag 2) are defined here; other expression fields fall
					// through to the user-field test.
					tempExField = (ExpressionField)field;
			    }
			    else if(field.isFilterField())
			    {
					tempFField = (FilterField)field;
			    }
			    else
			    {
			    	if(!field.isUserField())
			    	{
			    		continue;
			    	}
					tempField = (UserField)field;
			    }

			    // Also stores the export format on the field, used below for the default value.
			    FieldFormat fieldFormat = ExportXML.getFieldFormat(field);
			    
			    // Usage bits win over the value type: a text field with usage 0x100 is named URL1,
			    // not Text1.
			    int iFieldType = field.getUsage();
				int iValueType = field.getValueType();
				if (iValueType == 12)
				{
					iValueType = ((FieldListData)field.getSampleData()).getElement().getValueType();
					int valueSubType = 1;
				}

				String fieldCounterName;
				// The kind tests run in this order, so a field with several usage bits takes the
				// first one matched.
				if ((iFieldType & 0x100) != 0)
				{
					fieldCounterName = "URL" + urlIdx++;
				}
				else if ((iFieldType & 0x200) != 0)
				{
					fieldCounterName = "User" + userIdx++;
				}
				else if ((iFieldType & 0x800) != 0)
				{
					fieldCounterName = "Res" + resourceIdx++;
				}
				else if ((iFieldType & 0x4000) != 0)
				{
					fieldCounterName = "Org" + organizationIdx++;
				}
				else if ((iFieldType & 0x80000000) != 0)
				{
					fieldCounterName = "RichText" + richTextIdx++;
				}
				else
				{
					// Unit fields (16) advance the Text counter: a Text field followed by a Unit
					// field gives Text1 then Unit2.
					switch (iValueType)
					{
						case 0:
							fieldCounterName = "Number"+(numberIdx++);
							break;
						case 1:
							fieldCounterName = "Double"+(doubleIdx++);
							break;
						case 2:
							fieldCounterName = "Text"+(textIdx++);
							break;
						case 3:
							fieldCounterName = "Flag"+(flagIdx++);
							break;
						case 4:
							fieldCounterName = "Date"+(dateIdx++);
							break;
						case 5:
							fieldCounterName = "Duration"+(durationIdx++);
							break;
						case 6:
							fieldCounterName = "Rate"+(rateIdx++);
							break;
						case 7:
							fieldCounterName = "Effort"+(effortIdx++);
							break;
						case 8:
							fieldCounterName = "Cost"+(costIdx++);
							break;
						case 9:
							fieldCounterName = "CostRate"+(costRateIdx++);
							break;
						case 10:
							fieldCounterName = "Time"+(timeIdx++);
							break;
						case 15:
							fieldCounterName = "CostPerUnit"+(costPerUseIdx++);
							break;
						case 16:
							fieldCounterName = "Unit"+(textIdx++);
							break;
						case 17:
							fieldCounterName = "UnitRate"+(unitRateIdx++);
							break;
						default:
							// Unknown value types get an empty name and no definition, and no
							// counter moves.
							fieldCounterName = "";
							break;
					}
				}
	    
			    if( fieldCounterName.length() > 0 )
			    {
					// FieldID joins the section name and counter name, for example "Task.Text1".
					String tempFieldID = sectionName+"."+fieldCounterName;
					writer.newLine();
					writeSectionStartTag(writer, indent, "ExtendedAttribute");

					writeTagData(writer, "FieldID", tempFieldID );
					writeTagData(writer, "FieldSource", sectionName );
					writeTagData(writer, "FieldName", fieldCounterName );
					// The alias is the field's label.
					writeTagData(writer, "Alias", field.getLabelName(false) );
	    
			    	if(field.isExpressionField())
			    	{
						// Setup formulas are written as expression text.
						writeTagData(writer, "Formula", tempExField.getExpressionText(sandbox));
						writeTagData(writer, "Security", 0);
			    	}
			    	else if(field.isFilterField())
			    	{
						writeTagData(writer, "Filter", tempFField.getExpression(sandbox) );
						writeTagData(writer, "Security", 0);
			    	}
			    	else
			    	{
						// Operator ids are mapped to the codes the file uses; an id not listed is
						// written as 99.
						if(tempField.getRollUpOperator() != null)
						{
							int rollupType;
							switch(tempField.getRollUpOperator().getOperatorId())
							{
								case 0:
									rollupType = 10;
									break;
								case 1:
									rollupType = 11;
									break;
								case 15:
									rollupType = 0;
									break;
								case 16:
									rollupType = 1;
									break;
								case 17:
									rollupType = 3;
									break;
								case 18:
									rollupType = 12;
									break;
								case 19:
									rollupType = 4;
									break;
								default:
									rollupType = 99;
									break;
							}
							writeTagData(writer, "RollupType", rollupType);
						}

						writeTagData(writer, "Security", 0);

						writeTagData(writer, "Kind", tempField.getKind() );
	
						// MonthRedist is written only for hidden fields, so its value is always 1.
						boolean useRedistFlag = tempField.isHidden();
						if( useRedistFlag )
						{
							writeTagData(writer, "MonthRedist", useRedistFlag ? 1 : 0);
						}
				    
						// Find the valid list
						if( tempField instanceof UserField.EditablePickListProvider )
						{
							// Only named pick lists are written; the list header tags are opened
							// on the first entry, so an empty list writes nothing.
							boolean wroteValue = false;
					
							BasicPickList sampleList = ((UserField.EditablePickListProvider)tempField).getPickList();
					
							if( sampleList instanceof NamedPickList )
							{
								ExtIterator extIterator = sampleList.iterator2();
								extIterator.reset();
								while(extIterator.hasNext())
								{
									if(!wroteValue)
									{
										wroteValue = true;
										writeTagData(writer, "RestrictValues", 1 );
										writeTagData(writer, "ValuelistSortOrder", 0 );
										writeSectionStartTag(writer, 0, "ValueList");
									}
									EditablePickListEntry sampleEntry = (EditablePickListEntry)extIterator.next();
									String valueListName = sampleEntry.getName();
									String code = sampleEntry.getCode();
									String valueParentName;
									if( sampleEntry.getParent() != null )
									{
										// The parent's toString is written as its value name.
										valueParentName = sampleEntry.getParent().toString();
									}
									else
									{
										valueParentName = "";
									}
									writeSectionStartTag(writer, 0, "Value");
										writeTagData(writer, "ID", sampleEntry.getInternalId());
										writeTagData(writer, "Value", valueListName);
							
										if(valueParentName!=null && valueParentName.length()>0)
										{
											writeTagData(writer, "Parent", valueParentName);
										}
										if ( (code != null) && (code.length()>0) )
										{
											writeTagData(writer, "Code", code);
										}
									writeSectionEndTag(writer, "Value");
								}
							}
							if(wroteValue)
							{
								writeSectionEndTag(writer, "ValueList");
							}
						}

						// Write out Default and Rollup Values
						FieldData fieldData = tempField.computeData(sandbox);
						ExpressionField defaultExField = tempField.getFormula();
							
						// Global fields carry a value on the Global object itself, which is
						// written as the default; other sections write their default provider or
						// default data instead.
						if ( sectionName.equals("Global"))
						{
							Global global = sandbox.getGlobal();
							UserData global_data = tempField.getUserData(global);

							FieldFormat fFormat = ExportXML.getFieldFormat(tempField);

							if(global_data != null)
							{
								global_data.getData((FieldSandbox)sandbox, (Slot)null);
							}

							// Storage type 2 is dated and 1 is distributed, as the casts show;
							// each non-empty slot becomes an inner element of the same name inside
							// the outer block.
							if(tempField.getStorageType() == 2)
							{
								DatedFieldDataSlotList gds_dfd_list = (DatedFieldDataSlotList) ((UserField.UserDatedField) tempField).getUserData(global);
								if(gds_dfd_list != null && gds_dfd_list.count() > 0)
								{
									writeSectionStartTag(writer, 0, "DatedDataValues");
									ExtIterator extIterator = gds_dfd_list.slotIterator();
									while(extIterator.hasNext())
									{
										DatedFieldDataSlot dfds = (DatedFieldDataSlot)extIterator.next();

										String fromDate = formatDate(dfds.getStart(), 2);
										String toDate = formatDate(dfds.getFinish(), 2);
										XML.UserFieldDataItem dfdi = toDataItem(dfds.getData(), fFormat);
										if(dfdi != null && dfdi.value != null && dfdi.value.length() > 0)
									    {
											writeSectionStartTag(writer, 0, "DatedDataValues");
												writeTagData(writer, "DateFrom", fromDate);
												writeTagData(writer, "DateTo", toDate);
												writeTagData(writer, "Value", dfdi.value);
												if(dfdi.format > -1)
												{
													writeTagData(writer, "Format", dfdi.format);
												}
												if(dfdi.durationFormat > -1)
												{
													writeTagData(writer, "DurationFormat", dfdi.durationFormat);
												}
											writeSectionEndTag(writer, "DatedDataValues");
									    }
									}
									writeSectionEndTag(writer, "DatedDataValues");
									// A timephased block counts as one more item on top of the
									// definition.
									count++;
								}
							}
							else if(tempField.getStorageType() == 1)
							{
								DistrDoubleSlotList gds_dsl_list = (DistrDoubleSlotList)((UserField.UserDistrField) tempField).getUserData(global);
								if(gds_dsl_list != null && gds_dsl_list.count() > 0)
								{
									writeSectionStartTag(writer, 0, "DistributedDataValues");
									ExtIterator extIterator = gds_dsl_list.slotIterator();
									while(extIterator.hasNext())
									{
										DistrDoubleSlot dsls = (DistrDoubleSlot)extIterator.next();

										String fromDate = formatDate(dsls.getStart(), 2);
										String toDate = formatDate(dsls.getFinish(), 2);
										XML.UserFieldDataItem dfdi = toDataItem(gds_dsl_list.getFieldData(sandbox, dsls), fFormat);
										if(dfdi != null && dfdi.value != null && dfdi.value.length() > 0)
									    {
											writeSectionStartTag(writer, 0, "DistributedDataValues");
												writeTagData(writer, "DateFrom", fromDate);
												writeTagData(writer, "DateTo", toDate);
												writeTagData(writer, "Value", dfdi.value);
												if(dfdi.format > -1)
												{
													writeTagData(writer, "Format", dfdi.format);
												}
												if(dfdi.durationFormat > -1)
												{
													writeTagData(writer, "DurationFormat", dfdi.durationFormat);
												}
											writeSectionEndTag(writer, "DistributedDataValues");
									    }
									}
									writeSectionEndTag(writer, "DistributedDataValues");
									count++;
								}
							}

							int formatValue = -1;
							int durationFormat = -1;
						
							String value = field.getFormattedValue(sandbox, global, fieldFormat);
							
							// Empty values write no default; for durations, effort, rates and cost
							// rates the unit codes go in separate Format and DurationFormat tags.
							if( (value != null) && (value.length() > 0) )
							{
								if ( field.getValueType() == 5 )
								{
									durationFormat = XML.toXmlTimephasedCode(((FieldDurationData)field.getData((FieldSandbox)sandbox,
											(FieldDataProvider)global, (Slot)null)).getTimeScale());
								}
								else if ( field.getValueType() == 7 )
								{
									formatValue = XML.toXmlScaleCode(((FieldEffortData)field.getData((FieldSandbox)sandbox,
											(FieldDataProvider)global, (Slot)null)).getUnit());
								}
								else if ( field.getValueType() == 6 )
								{
									// Rates are reformatted without units, so the unit goes only
									// into the Format and DurationFormat tags.
									value = field.getFormattedValue(sandbox, global, new FieldRateData.XMLUnitlessFormat(true));
		        			        TimeScale rateFmt = ((FieldRateData)field.getData((FieldSandbox)sandbox,
		        			        		(FieldDataProvider)global, (Slot)null)).getDurationScale();
									formatValue = XML.toXmlScaleCode(((FieldRateData)field.getData((FieldSandbox)sandbox,
											(FieldDataProvider)global, (Slot)null)).getUnit());
									durationFormat = XML.toXmlTimephasedCode(rateFmt);
								}
								else if ( field.getValueType() == 9 )
								{
									formatValue = XML.toXmlScaleCode(((FieldCostRateData)field.getData((FieldSandbox)sandbox,
											(FieldDataProvider)global, (Slot)null)).getScale());
								}

								writeTagData(writer, "DefaultValue", value);
				
								if(formatValue > -1)
								{
									writeTagData(writer, "Format", formatValue);
								}
								if(durationFormat > -1)
								{
									writeTagData(writer, "DurationFormat", durationFormat);
								}
							}
						}
						else if(fieldData != null) 
						{
							DefaultValueProvider defValProvider = field.getDefaultProvider();
							// A formula default is written by label when it is a defined field (id
							// of 0 or more) and as expression text otherwise.
							if(defValProvider instanceof ExpressionField)
							{
								String formula;
								if ( ((ExpressionField)defValProvider).getFieldId() >= 0 )
								{
									formula = ((ExpressionField)defValProvider).getLabelName(true);
								} else {
									((ExpressionField)defValProvider).getName();
									formula = ((ExpressionField)defValProvider).getExpressionText(sandbox);
								}
								writeTagData(writer, "DefaultValueFormula", formula);
							}
							else
							{
								// A plain default is written only when its formatted text is not
								// empty.
								String value = fieldData.format(fieldFormat);
								
								if(value.length()>0)
								{
									int formatValue = -1;
									int durationFormat = -1;
									if(field.getValueType() == 5)
									{
										durationFormat = XML.toXmlTimephasedCode(((FieldDurationData)fieldData).getTimeScale());
									}
									else if(field.getValueType() == 7)
									{
										formatValue = XML.toXmlScaleCode(((FieldEffortData)fieldData).getUnit());
									}
									else if(field.getValueType() == 6)
									{
										value = fieldData.format(new FieldRateData.XMLUnitlessFormat(true));
			        			        TimeScale rateFmt = ((FieldRateData)fieldData).getDurationScale();
										formatValue = XML.toXmlScaleCode(((FieldRateData)fieldData).getUnit());
										durationFormat = XML.toXmlTimephasedCode(rateFmt);
									}
    								else if(field.getValueType() == 9)
                                    {
                                        formatValue = XML.toXmlScaleCode(((FieldCostRateData)fieldData).getScale());
                                    }

									writeTagData(writer, "DefaultValue", value);

									if(formatValue > -1)
									{
										writeTagData(writer, "Format", formatValue);
									}
									if(durationFormat > -1)
									{
										writeTagData(writer, "DurationFormat", durationFormat);
									}
				    			}
							}
						}
					
						// UDFFormula follows the same label-or-text rule as DefaultValueFormula.
						if( defaultExField != null )
						{
							String udfFormula;
							if ( defaultExField.getFieldId() >= 0 )
							{
								udfFormula = defaultExField.getLabelName(true);
							}
							else
							{
								udfFormula = defaultExField.getExpressionText(sandbox);
							}
							writeTagData(writer, "UDFFormula", udfFormula);
						}
					}
			    
					writeSectionEndTag(writer, "ExtendedAttribute");
					count++;
			    }
			}
			return count;
	    }
		catch(IOException ioe)
	    {
			// Write failures become ExtException so callers handle one exception type.
			throw ExtException.wrap(ioe, "IOException in ExportXML.exportFields(). ");
	    }
	}

	public static int exportUserFieldValues( Sandbox sandbox, BufferedWriter writer, FieldDataProvider tempDataProvider, 
	SampleFieldListProvider fieldListProvider, String sectionName, int uid, int indent, boolean useAliasFlag)
	throws ExtException
	{
		int count = 0;
			
		int						flagIdx			= 1;
		int						durationIdx		= 1;
		int						effortIdx		= 1;
		int						dateIdx			= 1;
		int						rateIdx			= 1;
		int						costIdx			= 1;
		int						costRateIdx		= 1;
		int						costPerUseIdx	= 1;
		int						numberIdx		= 1;
		int						doubleIdx		= 1;
		int						timeIdx			= 1;
		int						textIdx			= 1;
		int 					urlIdx			= 1;
		int 					userIdx			= 1;
		int						resourceIdx		= 1;
		int						organizationIdx = 1;
		int						richTextIdx		= 1;
		int						unitRateIdx		= 1;
	
		// Extended attributes are written with their field ids only when requested by the mask
		int writeId = 1;
		// Bit 2 is the ExtendedAttributes section flag. Without it plain values are written as
		// tags named after the field label, and dated and distributed values are skipped.
		if ((getExportType() & 2L) == 0L)
			writeId = 0;
	
		ExtIterator fieldListProviderIter = fieldListProvider.getAllFields();
		fieldListProviderIter.reset();
		while(fieldListProviderIter.hasNext())
		{
			Field field = (Field)fieldListProviderIter.next();
	
			// Same filter as exportFieldDefinitions, so counter names line up with the written
			// definitions.
			if ( !field.isExported() || !field.isDisplayable()
					|| !(field.isUserField() || field.isExpressionField() && field.hasFlags(2) || field.isFilterField()) )
			{
				continue;
			}

			int iFieldType = field.getUsage();
			int iValueType = field.getValueType();
			if (iValueType == 12)
			{
				iValueType = ((FieldListData)field.getSampleData()).getElement().getValueType();
				int valueSubType = 1;
			}

			String fieldCounterName;
			if ((iFieldType & 0x100) != 0)
			{
				fieldCounterName = "URL" + urlIdx++;
			}
			else if ((iFieldType & 0x200) != 0)
			{
				fieldCounterName = "User" + userIdx++;
			}
			else if ((iFieldType & 0x800) != 0)
			{
				fieldCounterName = "Res" + resourceIdx++;
			}
			else if ((iFieldType & 0x4000) != 0)
			{
				fieldCounterName = "Org" + organizationIdx++;
			}
			else if ((iFieldType & 0x80000000) != 0)
			{
				fieldCounterName = "RichText" + richTextIdx++;
			}
			else
			{
				switch (iValueType)
				{
					case 0:
						fieldCounterName = "Number"+(numberIdx++);
						break;
					case 1:
						fieldCounterName = "Double"+(doubleIdx++);
						break;
					case 2:
						fieldCounterName = "Text"+(textIdx++);
						break;
					case 3:
						fieldCounterName = "Flag"+(flagIdx++);
						break;
					case 4:
						fieldCounterName = "Date"+(dateIdx++);
						break;
					case 5:
						fieldCounterName = "Duration"+(durationIdx++);
						break;
					case 6:
						fieldCounterName = "Rate"+(rateIdx++);
						break;
					case 7:
						fieldCounterName = "Effort"+(effortIdx++);
						break;
					case 8:
						fieldCounterName = "Cost"+(costIdx++);
						break;
					case 9:
						fieldCounterName = "CostRate"+(costRateIdx++);
						break;
					case 10:
						fieldCounterName = "Time"+(timeIdx++);
						break;
					case 15:
						fieldCounterName = "CostPerUnit"+(costPerUseIdx++);
						break;
					case 16:
						fieldCounterName = "Unit"+(textIdx++);
						break;
					case 17:
						fieldCounterName = "UnitRate"+(unitRateIdx++);
						break;
					default:
						fieldCounterName = "";
						break;
				}
			}
	
			// Only user fields write values; expression and filter fields pass the filter just to
			// advance their counters.
			if(field.isUserField())
			{
				UserField tempUserField = (UserField)field;
				FieldFormat fFormat = ExportXML.getFieldFormat(tempUserField);
	
				XML.UserFieldDataItem dfdi = null;
				// Storage type 0 is a single value.
				if(tempUserField.getStorageType() == 0)
				{
					if( fieldCounterName.length() > 0 )
					{
						UserData data = tempUserField.getUserData(tempDataProvider);
						if(data != null)
						{
							FieldData fieldData;
							// Calculated fields take the field's own FieldData after a refresh
							// instead of the provider's stored data.
							if(tempUserField.isCalculated())
							{
								fieldData = tempUserField.getFieldData();
								fieldData.refresh();
							}
							else
							{
								fieldData = data.getData((FieldSandbox)sandbox, (Slot)null);
							}
	
							dfdi = toDataItem(fieldData, fFormat);
						}
	
						// Empty values write nothing and are not counted.
						if(dfdi != null && dfdi.value != null && dfdi.value.length() > 0)
						{
							if( writeId != 0 )
							{
								String tempFieldID = sectionName+"."+fieldCounterName;
								writeSectionStartTag(writer, indent, "ExtendedAttribute");
									writeTagData(writer, "UID", uid);
									writeTagData(writer, "FieldID", tempFieldID );
					
									writeTagData(writer, "Value", dfdi.value);
					
									if(dfdi.format > -1)
									{
										writeTagData(writer, "Format", dfdi.format);
									}
					
									if(dfdi.durationFormat > -1)
									{
										writeTagData(writer, "DurationFormat", dfdi.durationFormat);
									}
								writeSectionEndTag(writer, "ExtendedAttribute");
							}
							else
							{
								// Without field ids the tag name is the label passed through
								// Util.toTagName.
								writeTagData(writer, Util.toTagName(tempUserField.getLabelName(false)), dfdi.value);
							}
							count++;
						}
					}
					continue;
				}
				// Dated values are written only in the id form, wrapped in an ExtendedAttribute
				// with the UID and FieldID.
				if(tempUserField.getStorageType() == 2 && writeId != 0)
				{
					DatedFieldDataSlotList dds_dfd_list = (DatedFieldDataSlotList) ((UserField.UserDatedField) tempUserField).getUserData(tempDataProvider);
					if(dds_dfd_list != null && dds_dfd_list.count() > 0)
					{
			    		String tempFieldID = sectionName+"."+fieldCounterName;
						writeSectionStartTag(writer, indent, "ExtendedAttribute");
							writeTagData(writer, "UID", uid);
							writeTagData(writer, "FieldID", tempFieldID );
						writeSectionStartTag(writer, 0, "DatedDataValues");
						ExtIterator extIterator = dds_dfd_list.slotIterator();
						while(extIterator.hasNext())
						{
							DatedFieldDataSlot dfds = (DatedFieldDataSlot)extIterator.next();

							String fromDate = formatDate(dfds.getStart(), 2);
							String toDate = formatDate(dfds.getFinish(), 2);
							XML.UserFieldDataItem item = toDataItem(dfds.getData(), fFormat);
							if(item != null && item.value != null && item.value.length() > 0)
							{
								writeSectionStartTag(writer, 0, "DatedDataValues");
									writeTagData(writer, "DateFrom", fromDate);
									writeTagData(writer, "DateTo", toDate);
									writeTagData(writer, "Value", item.value);
									if(item.format > -1)
									{
										writeTagData(writer, "Format", item.format);
									}
									if(item.durationFormat > -1)
									{
										writeTagData(writer, "DurationFormat", item.durationFormat);
									}
								writeSectionEndTag(writer, "DatedDataValues");
							}
						}
						writeSectionEndTag(writer, "DatedDataValues");

						writeSectionEndTag(writer, "ExtendedAttribute");
						count++;
					}
					continue;
				}
				// Distributed values get the same id wrapper; each slot's value comes from the
				// list for that slot.
				if(tempUserField.getStorageType() == 1 && writeId != 0)
				{
					DistrDoubleSlotList dsl_list = (DistrDoubleSlotList)((UserField.UserDistrField) tempUserField).getUserData(tempDataProvider);
					if(dsl_list != null && dsl_list.count() > 0)
					{
			    		String tempFieldID = sectionName+"."+fieldCounterName;
						writeSectionStartTag(writer, indent, "ExtendedAttribute");
							writeTagData(writer, "UID", uid);
							writeTagData(writer, "FieldID", tempFieldID );
						writeSectionStartTag(writer, 0, "DistributedDataValues");
						ExtIterator extIterator = dsl_list.slotIterator();
						while(extIterator.hasNext())
						{
							DistrDoubleSlot dsls = (DistrDoubleSlot)extIterator.next();

							String fromDate = formatDate(dsls.getStart(), 2);
							String toDate = formatDate(dsls.getFinish(), 2);
							XML.UserFieldDataItem item = toDataItem(dsl_list.getFieldData(sandbox, dsls), fFormat);
							if(item != null && item.value != null && item.value.length() > 0)
							{
								writeSectionStartTag(writer, 0, "DistributedDataValues");
									writeTagData(writer, "DateFrom", fromDate);
									writeTagData(writer, "DateTo", toDate);
									writeTagData(writer, "Value", item.value);
									if(item.format > -1)
									{
										writeTagData(writer, "Format", item.format);
									}
									if(item.durationFormat > -1)
									{
										writeTagData(writer, "DurationFormat", item.durationFormat);
									}
								writeSectionEndTag(writer, "DistributedDataValues");
							}
						}
						writeSectionEndTag(writer, "DistributedDataValues");

						writeSectionEndTag(writer, "ExtendedAttribute");
						count++;
					}
				}
			}
		}
	    
		return count;
	}

	private static XML.UserFieldDataItem toDataItem(FieldData data, FieldFormat fFormat)
	{
		XML.UserFieldDataItem dfdi = new XML.UserFieldDataItem();
		// Null data leaves value null, which every caller treats as nothing to write; callers
		// treat format codes of -1 or less as absent.
		if(data != null)
	    {
			dfdi.value = data.format(fFormat);
			if (data.getValueType() == 5)
			{
				dfdi.durationFormat = XML.toXmlTimephasedCode(((FieldDurationData)data).getTimeScale());
			}
			else if (data.getValueType() == 7)
			{
				dfdi.format = XML.toXmlScaleCode(((FieldEffortData)data).getUnit());
			}
			else if (data.getValueType() == 6)
			{
				// Rates are formatted without units; the unit and the duration scale go into
				// format and durationFormat.
				dfdi.value = data.format(new FieldRateData.XMLUnitlessFormat(true));
				TimeScale unitFmt = ((FieldRateData)data).getUnit();
				TimeScale rateFmt = ((FieldRateData)data).getDurationScale();
				dfdi.format = XML.toXmlScaleCode(unitFmt);
				dfdi.durationFormat = XML.toXmlTimephasedCode(rateFmt);
			}
			else if(data.getValueType() == 9)
            {
                dfdi.format = XML.toXmlScaleCode(((FieldCostRateData)data).getScale());
            }
	    }
		return dfdi;
	}

	//-----------------------------------------------------------------------------------------------
	// Writes the dated or distributed values of a user field
	//-----------------------------------------------------------------------------------------------
	public static boolean exportTimephasedField( Sandbox sandbox, BufferedWriter writer, FieldDataProvider tempDataProvider, Field field )
	throws ExtException
	{
		boolean wroteField = false;
	
		if ( field.isExported() && field.isDisplayable()
				&& (field.isUserField() || field.isExpressionField() && field.hasFlags(2) || field.isFilterField()) )
		{
			if (field.getValueType() == 12)
			{
				((FieldListData)field.getSampleData()).getElement().getValueType();
			}

			if(field.isUserField())
			{
				UserField tempUserField = (UserField)field;
				FieldFormat fFormat = ExportXML.getFieldFormat(tempUserField);

				// Type 2 is dated, type 1 distributed; type 0 fields write nothing here.
				if(tempUserField.getStorageType() == 2)
				{
					DatedFieldDataSlotList dds_dfd_list = (DatedFieldDataSlotList) ((UserField.UserDatedField) tempUserField).getUserData(tempDataProvider);
					if(dds_dfd_list != null && dds_dfd_list.count() > 0)
					{
						writeSectionStartTag(writer, 0, "DatedDataValues");
						ExtIterator extIterator = dds_dfd_list.slotIterator();
						while(extIterator.hasNext())
						{
							DatedFieldDataSlot dfds = (DatedFieldDataSlot)extIterator.next();

							String fromDate = formatDate(dfds.getStart(), 2);
							String toDate = formatDate(dfds.getFinish(), 2);
							XML.UserFieldDataItem dfdi = toDataItem(dfds.getData(), fFormat);
							if(dfdi != null && dfdi.value != null && dfdi.value.length() > 0)
						    {
								writeSectionStartTag(writer, 0, "DatedDataValues");
									writeTagData(writer, "DateFrom", fromDate);
									writeTagData(writer, "DateTo", toDate);
									writeTagData(writer, "Value", dfdi.value);
									if(dfdi.format > -1)
									{
										writeTagData(writer, "Format", dfdi.format);
									}
									if(dfdi.durationFormat > -1)
									{
										writeTagData(writer, "DurationFormat", dfdi.durationFormat);
									}
								writeSectionEndTag(writer, "DatedDataValues");
						    }
						}
						writeSectionEndTag(writer, "DatedDataValues");
						wroteField = true;
					}
				}
				else if(tempUserField.getStorageType() == 1)
				{
					DistrDoubleSlotList dsl_list = (DistrDoubleSlotList)((UserField.UserDistrField) tempUserField).getUserData(tempDataProvider);
					if(dsl_list != null && dsl_list.count() > 0)
					{
						writeSectionStartTag(writer, 0, "DistributedDataValues");
						ExtIterator extIterator = dsl_list.slotIterator();
						while(extIterator.hasNext())
						{
							DistrDoubleSlot dsls = (DistrDoubleSlot)extIterator.next();

							String fromDate = formatDate(dsls.getStart(), 2);
							String toDate = formatDate(dsls.getFinish(), 2);
							XML.UserFieldDataItem dfdi = toDataItem(dsl_list.getFieldData(sandbox, dsls), fFormat);
							if(dfdi != null && dfdi.value != null && dfdi.value.length() > 0)
						    {
								writeSectionStartTag(writer, 0, "DistributedDataValues");
									writeTagData(writer, "DateFrom", fromDate);
									writeTagData(writer, "DateTo", toDate);
									writeTagData(writer, "Value", dfdi.value);
									if(dfdi.format > -1)
									{
										writeTagData(writer, "Format", dfdi.format);
									}
									if(dfdi.durationFormat > -1)
									{
										writeTagData(writer, "DurationFormat", dfdi.durationFormat);
									}
								writeSectionEndTag(writer, "DistributedDataValues");
						    }
						}
						writeSectionEndTag(writer, "DistributedDataValues");
						wroteField = true;
					}
				}
			}
		}
	    
	    return wroteField;
	}

	//-----------------------------------------------------------------------------------
	// Export fields with field names
	//-----------------------------------------------------------------------------------
	public static int exportFields(
		Sandbox sandbox, BufferedWriter writer, FieldDataProvider tempDataProvider, ExtIterator fieldListProviderIter)
		throws ExtException
	{
	    // Shorthand with no indent and with the availability check on.
	    return exportFields(sandbox, writer, tempDataProvider, fieldListProviderIter, 0, true);
	}
	
	//-----------------------------------------------------------------------------------
	// Export fields with field names
	// Boolean needsValidation flags that we should ignore any fields that are not valid in this context
	//-----------------------------------------------------------------------------------
	public static int exportFields(
		Sandbox sandbox, BufferedWriter writer, FieldDataProvider tempDataProvider, 
		ExtIterator fieldListProviderIter, int indent, boolean needsValidation)
		throws ExtException
	{
	    // Timephased user fields are written as plain values in this variant.
	    return exportFields(sandbox, writer, tempDataProvider, fieldListProviderIter, indent, needsValidation, false);
	}

	//-----------------------------------------------------------------------------------
	// Export fields with field names
	// Boolean needsValidation flags that we should ignore any fields that are not valid in this context
	// Boolean timephased indicates that timephased user fields are written with their dated values
	//-----------------------------------------------------------------------------------
	public static int exportFields(
		Sandbox sandbox, BufferedWriter writer, FieldDataProvider tempDataProvider, 
		ExtIterator fieldListProviderIter, int indent, boolean needsValidation, boolean timephased)
		throws ExtException
	{
		try
	    {
		    // The indent is written once before all the fields, not before each one.
		    writer.write(INDENTS[indent]);
		    
			while(fieldListProviderIter.hasNext())
			{
			    Field field = (Field)fieldListProviderIter.next(); 
			    
			    // The iterator is consumed, so each call needs a fresh iterator.
			    if ( !field.isExported() )
			    {
    				continue;
			    }
		    
			    // Called for its effect of giving the field a display format; the return value is
			    // not used.
			    getFieldFormat(field);
		    		    
			    // Skip fields not available in the current context
		    	if(needsValidation && !field.isAvailable((FieldSandbox)sandbox, tempDataProvider, (Slot)null, (FieldContext)null))
		    	{
					// Fields not available for this provider are skipped only when validation is
					// asked for.
					continue;
		    	}

				// The label is used as the element name as it stands; writeTagData escapes only
				// the value through Util.toXML.
				String fieldName = field.getLabelName(false);

				if ( (fieldName !=null) && (fieldName.length() > 0) )
				{
					// Range-based user fields get their dated or distributed block inside an
					// element named after the label; the element is written even when the block is
					// empty.
					if ( timephased && (field instanceof UserField) && ((UserField)field).isRangeBased() )
					{
						writer.write("<" + fieldName + ">");
						exportTimephasedField(sandbox, writer, tempDataProvider, field);
						writer.write("</" + fieldName + ">");
						continue;
					}

					// A null value is skipped here and an empty one by writeTagData.
					String fieldValue = field.getValueString(sandbox, tempDataProvider);
					if ( fieldValue != null )
					{
						writeTagData(writer, fieldName, fieldValue );
					}

					// A field with a custom name is written twice: once under its label, once
					// under the custom name with the alias format.
					String fieldAlias = field.getCustomName();
					if ( (fieldAlias != null) && (fieldAlias.length() > 0) )
					{
						getAliasFormat(field);
						String aliasValue = field.getAliasValueString(sandbox, tempDataProvider);
						if ( aliasValue != null )
						{
							writeTagData(writer, fieldAlias, aliasValue );
						}
					}
				}
			}
			return 0;
	    }
		catch(IOException ioe)
		{
			throw ExtException.wrap(ioe, "IOException in ExportXML.exportFields(). ");
	    }
	}

	//-----------------------------------------------------------------------------------
	// Export fields with field names
	//-----------------------------------------------------------------------------------
	public static int exportFields(Sandbox sandbox, BufferedWriter writer, 
	FieldDataProvider tempDataProvider, DefaultFieldListProvider fieldListProvider, int indent, 
	boolean needsValidation)
	throws ExtException
	{
		try
	    {
		    writer.write(INDENTS[indent]);
	    
			// The iterator is created here, so callers pass the provider, not an iterator; aliases
			// are never written by this variant.
			ExtIterator fieldListIterator = fieldListProvider.getFieldIterator(8203);
	
			fieldListIterator.reset();
			while(fieldListIterator.hasNext())
			{
				Field field = (Field)fieldListIterator.next();
	    
			    // Written when exported and, if validation is asked for, available for this
			    // provider.
			    if(field.isExported()
			    		&& (!needsValidation || 
			    			(needsValidation && field.isAvailable((FieldSandbox)sandbox, tempDataProvider, (Slot)null, (FieldContext)null))))
	    		{
	    			String fieldName = field.getLabelName(false);
	    			if ( (fieldName !=null) && (fieldName.length() > 0) )
	    			{
	    				String fieldValue = field.getValueString(sandbox, tempDataProvider);
	    				if ( fieldValue != null )
	    				{
	    					writeTagData(writer, fieldName, fieldValue );
	    				}

	    				// Do Not export the alias for the default fields
	    			}
	    		}
			}
			return 0;
	    }
		catch(IOException ioe)
	    {
			throw ExtException.wrap(ioe, "IOException in ExportXML.exportFields(). ");
	    }
	}

	static class OrganizationSection
		extends XMLExportSection
	{
		public static final long serialVersionUID = 13L;
		
		/**
		 * ACL subsections for the organization's access lists; their lists are set per
		 * organization by setOrganization.
		 */
		public ACLDataSection 		permissionAcl;
		public ACLDataSection 		resourceAcl;
		public ACLDataSection 		costAcl;
		public ACLDataSection 		documentAcl;
		public ACLDataSection 		issueAcl;
		/**
		 * Dated cost rows of the organization, written through CostSection.
		 */
		public CostSection			costs;
		
		public OrganizationSection()
		{
	    }

		/**
		 * The copied children are looked up again by name so the fields point at the copies.
		 */
		public OrganizationSection(OrganizationSection source)
		{
			super(source);
			
			costs = (CostSection)getSection("Costs", 0L);

			permissionAcl = (ACLDataSection)getSection("PermissionACL", 0L);
			resourceAcl = (ACLDataSection)getSection("ResACL", 0L);
			costAcl = (ACLDataSection)getSection("CostACL", 0L);
			documentAcl = (ACLDataSection)getSection("DocACL", 0L);
			issueAcl = (ACLDataSection)getSection("IssueACL", 0L);
		}
		
		@Override
        public Object clone()
		{
			return new OrganizationSection(this);
		}

		@Override
		public void writeExternal( ObjectOutput out ) throws IOException
		{
			// Version 1 adds separate document and issue sections; readExternal still reads
			// version 0 data.
			out.writeInt( 1 );
			super.writeExternal(out);
			out.writeObject(permissionAcl);
			out.writeObject(resourceAcl);
			out.writeObject(costAcl);

			// Version 1
			out.writeObject(documentAcl);
			out.writeObject(issueAcl);

			out.writeObject(costs);
		}

		@Override
		public void readExternal( ObjectInput in )
			throws IOException, ClassNotFoundException
		{
			int nVer = in.readInt();
			super.readExternal(in);
			permissionAcl = (ACLDataSection)in.readObject();
			resourceAcl = (ACLDataSection)in.readObject();
			costAcl = (ACLDataSection)in.readObject();

			if ( nVer > 0 )
			{
				documentAcl = (ACLDataSection)in.readObject();
				issueAcl = (ACLDataSection)in.readObject();
			}
			else
			{
				// Older versions stored a single section used for both
				ACLDataSection section = (ACLDataSection)in.readObject();
				documentAcl = section;
				issueAcl = section;
			}

			costs = (CostSection)in.readObject();
		}

		public OrganizationSection(Sandbox sandbox)
		{
			// Flag 4 ties the section to the organizations bit of the mask.
			super(sandbox, "Organizations", "Organization", 1, 4L);
			
			setSandbox(sandbox);
		}

		@Override
        public DefaultFieldListProvider getFieldListProvider()
		{
			return getSandbox().getOrganizationFields();
		}

		@Override
        public DefaultFieldListProvider getOutlineFieldListProvider()
		{
			return getSandbox().getOrganizationUserFields();
		}
		
		@Override
        public void onSectionAdded(XMLExportSection section)
			 	throws ExtException
		{
	        // Required fields become nodes before the ACL and cost children.
	        addRequiredFieldNodes( getSandbox(), getSandbox().getOrganizationFields() );
			
			permissionAcl = new ACLDataSection( getSandbox(), "PermissionACL");
			addChild(permissionAcl);

			resourceAcl = new ACLDataSection( getSandbox(), "ResACL");
			addChild(resourceAcl);

			costAcl = new ACLDataSection( getSandbox(), "CostACL");
			addChild(costAcl);

			documentAcl = new ACLDataSection( getSandbox(), "DocACL");
			addChild(documentAcl);

			issueAcl = new ACLDataSection( getSandbox(), "IssueACL");
			addChild(issueAcl);

			costs = new CostSection(getSandbox());
			addChild(costs);
			
			addFieldNodes( getSandbox(), getSandbox().getOrganizationUserFields() );
		}
		
		public void setOrganization(Organization organization)
		{
			// Must run before the ACL sections write, since their lists are transient and hold the
			// previous organization's lists otherwise.
			permissionAcl.accessList = organization.getPermissionAccessList();
			resourceAcl.accessList = organization.getResourceAccessList();
			costAcl.accessList = organization.getCostAccessList();
			documentAcl.accessList = organization.getDocumentAccessList();
			issueAcl.accessList = organization.getIssueAccessList();
	    }

		@Override
        public void writeContent(BufferedWriter writer)
				throws ExtException, IOException
		{
			writeOpenTag(writer);

			ExtIterator tempDataProviderIter = getSandbox().getOrganizations().descendants();
			while (tempDataProviderIter.hasNext())
			{
				FieldDataProvider tempDataProvider = (FieldDataProvider)tempDataProviderIter.next();
				
				// A fresh field iterator per organization, since exportFields consumes it.
				ExtIterator fieldListProviderIter = getSandbox().getOrganizationFields().getFieldIterator(8203);
				fieldListProviderIter.reset();
		 	    
		        writer.newLine();
		        writeValueOpen(writer);

		        // Write out Fields
				ExportXML.exportFields( getSandbox(), writer, tempDataProvider, 
						fieldListProviderIter, 0, true);

				Organization organization = (Organization)tempDataProvider;

				setOrganization(organization);
				permissionAcl.writeSection(writer);
				resourceAcl.writeSection(writer);
				costAcl.writeSection(writer);
				documentAcl.writeSection(writer);
				issueAcl.writeSection(writer);
				// A single cost slot is skipped, so cost rows appear only when there are at least
				// two.
				if (organization.getCosts().count() > 1)
				{
					// CostSection only writes when its iterator is set and has slots.
					costs.slots = organization.costIterator();
					costs.writeSection(writer);
				}

				// The internal id, cut to int, is the UID of the organization's values.
				int uid = (int)organization.getInternalId();
				ExportXML.exportUserFieldValues( getSandbox(), writer, tempDataProvider, getSandbox().getOrganizationUserFields(), "Organization", uid, 0, false);
				
				writeValueClose(writer);
				if ( LOG.isDebugEnabled() )
				{
					LOG.debug("Export <Organization> : " + organization.getName());
				}
			}
	        writer.newLine();
	        writeCloseTag(writer);
	        writer.newLine();
		}
	}

	static class JobClassSection
		extends XMLExportSection
	{
		public static final long serialVersionUID = 11L;
		
		public CostSection costs;
		
		public JobClassSection()
		{
	    }

		public JobClassSection(JobClassSection source)
		{
			super(source);
			
			// The copied cost child is looked up again by name.
			costs = (CostSection)getSection("Costs", 0L);
		}
		
		@Override
        public Object clone()
		{
			return new JobClassSection(this);
		}

		@Override
		public void writeExternal( ObjectOutput out ) throws IOException
		{
			// Version 0; readExternal reads and ignores it before the base data.
			out.writeInt( 0 );
			super.writeExternal(out);
			out.writeObject(costs);
		}

		@Override
		public void readExternal( ObjectInput in )
			throws IOException, ClassNotFoundException
		{
			in.readInt();
			super.readExternal(in);
			costs = (CostSection)in.readObject();
		}

		public JobClassSection(Sandbox sandbox)
		{
			// Flag 8 ties the section to the job classes bit.
			super(sandbox, "JobClasses", "JobClass", 1, 8L);
			
			setSandbox(sandbox);
		}

		@Override
        public DefaultFieldListProvider getFieldListProvider()
		{
			return getSandbox().getJobClassFields();
		}

		@Override
        public DefaultFieldListProvider getOutlineFieldListProvider()
		{
			return getSandbox().getJobClassUserFields();
		}
		
		@Override
        public void onSectionAdded(XMLExportSection section)
			 	throws ExtException
		{
	        addRequiredFieldNodes( getSandbox(), getSandbox().getJobClassFields() );
			
			costs = new CostSection(getSandbox());
			addChild(costs);

			addFieldNodes( getSandbox(), getSandbox().getJobClassUserFields() );
		}

		@Override
        public void writeContent(BufferedWriter writer)
				throws ExtException, IOException
		{
			writeOpenTag(writer);

			// The iterator is reset before use, so every job classification is visited.
			ExtIterator tempDataProviderIter = getSandbox().getJobClassifications().descendants();
			tempDataProviderIter.reset();
			while (tempDataProviderIter.hasNext())
			{
		        writer.newLine();
		        writeValueOpen(writer);

				FieldDataProvider tempDataProvider = (FieldDataProvider)tempDataProviderIter.next();
				
				ExtIterator fieldListProviderIter = getSandbox().getJobClassFields().getFieldIterator(8203);
				fieldListProviderIter.reset();
		 	    
		        // Write out Fields
				ExportXML.exportFields( getSandbox(), writer, tempDataProvider, 
						fieldListProviderIter, 0, true);

				JobClassification jobClass = (JobClassification)tempDataProvider;
				// As with organizations, cost rows are written only when there are at least two
				// slots.
				if (jobClass.getCostSlots().count() > 1)
				{
					costs.slots = jobClass.getCostListIterator();
					costs.writeSection(writer);
				}
				
				// The internal id, cut to int, is the UID of the job class values.
				int uid = (int)jobClass.getInternalId();
				ExportXML.exportUserFieldValues( getSandbox(), writer, tempDataProvider, getSandbox().getJobClassUserFields(), "JobClass", uid, 0, false);
				
				writeValueClose(writer);
				if ( LOG.isDebugEnabled() )
				{
					LOG.debug("Export <JobClass> : " + jobClass.getName());
				}
			}
	        writer.newLine();
	        writeCloseTag(writer);
	        writer.newLine();
		}
	}
	
	static class SkillSection
		extends XMLExportSection
	{
		public static final long serialVersionUID = 17L;

		public SkillSection()
		{
	    }

		public SkillSection(SkillSection source)
		{
			super(source);
		}
		
		@Override
        public Object clone()
		{
			return new SkillSection(this);
		}

		public SkillSection(Sandbox sandbox)
		{
			// Flag 16 ties the section to the skills bit.
			super(sandbox, "Skills", "Skill", 1, 16L);
			
			setSandbox(sandbox);
		}

		@Override
        public DefaultFieldListProvider getFieldListProvider()
		{
			return getSandbox().getSkillFields();
		}

		@Override
        public DefaultFieldListProvider getOutlineFieldListProvider()
		{
			return getSandbox().getSkillUserFields();
		}
		
		@Override
        public void onSectionAdded(XMLExportSection section)
			 	throws ExtException
		{
	        addRequiredFieldNodes( getSandbox(), getSandbox().getSkillFields() );
			
			addFieldNodes( getSandbox(), getSandbox().getSkillUserFields() );
		}

		@Override
        public void writeContent(BufferedWriter writer)
				throws ExtException, IOException
		{
			writeOpenTag(writer);

			// Skills are written as fields plus user values; there are no child sections.
			ExtIterator tempDataProviderIter = getSandbox().getSkills().descendants();
			while (tempDataProviderIter.hasNext())
			{
				FieldDataProvider tempDataProvider = (FieldDataProvider)tempDataProviderIter.next();
				
				ExtIterator fieldListProviderIter = getSandbox().getSkillFields().getFieldIterator(8203);
				fieldListProviderIter.reset();
		 	    
		        writer.newLine();
		        writeValueOpen(writer);

		        // Write out Fields
				ExportXML.exportFields( getSandbox(), writer, tempDataProvider, 
						fieldListProviderIter, 0, true);

				Skill skill = (Skill)tempDataProvider;

				// The internal id, cut to int, is the UID of the skill values.
				int uid = (int)skill.getInternalId();
				ExportXML.exportUserFieldValues( getSandbox(), writer, tempDataProvider, getSandbox().getSkillUserFields(), "Skill", uid, 0, false);
				
				writeValueClose(writer);
				if ( LOG.isDebugEnabled() )
				{
					LOG.debug("Export <Skill> : " + skill.getName());
				}
			}
	        writer.newLine();
	        writeCloseTag(writer);
	        writer.newLine();
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////
	// Section  Portfolio Folder
	//////////////////////////////////////////////////////////////////////////////////////////
	
	static class PortfolioFolderSection
			extends XMLExportSection
		{
			public static final long serialVersionUID = 17L;

			public PortfolioFolderSection()
			{
		    }

			public PortfolioFolderSection(PortfolioFolderSection source)
			{
				super(source);
			}
			
			@Override
            public Object clone()
			{
				return new PortfolioFolderSection(this);
			}

			public PortfolioFolderSection(Sandbox sandbox)
			{
				// Flag 2097152 ties the section to the portfolio folders bit;
				// ExportAttributesSection checks the same bit (0x200000) for folder definitions.
				super(sandbox, "PortfolioFolders", "PortfolioFolder", 1, 2097152L);
				
				setSandbox(sandbox);
			}

			@Override
            public DefaultFieldListProvider getFieldListProvider()
			{
				return getSandbox().getPortfolioFolderFields();
			}

			@Override
            public DefaultFieldListProvider getOutlineFieldListProvider()
			{
				return getSandbox().getPortfolioFolderUserFields();
			}
			
			@Override
      		public void onSectionAdded(XMLExportSection section)
			 	throws ExtException
			{
				addRequiredFieldNodes( getSandbox(), getSandbox().getPortfolioFolderFields() );
				
				addFieldNodes( getSandbox(), getSandbox().getPortfolioFolderUserFields() );
			}

			@Override
            public void writeContent(BufferedWriter writer)
					throws ExtException, IOException
			{
				writeOpenTag(writer);

				// Every folder in the tree is written with its fields and user values.
				ExtIterator tempDataProviderIter = getSandbox().getPortfolioFolders().descendants();
				while (tempDataProviderIter.hasNext())
				{
					FieldDataProvider tempDataProvider = (FieldDataProvider)tempDataProviderIter.next();
					
					ExtIterator fieldListProviderIter = getSandbox().getPortfolioFolderFields().getFieldIterator(8203);
					fieldListProviderIter.reset();
			 	    
			        writer.newLine();
			        writeValueOpen(writer);

			        // Write out Fields
					ExportXML.exportFields( getSandbox(), writer, tempDataProvider, 
							fieldListProviderIter, 0, true);

					PortfolioFolder df = (PortfolioFolder)tempDataProvider;

					// The internal id, cut to int, is the UID of the folder values.
					int uid = (int)df.getInternalId();
					ExportXML.exportUserFieldValues( getSandbox(), writer, tempDataProvider, getSandbox().getPortfolioFolderUserFields(), "PortfolioFolder", uid, 0, false);
					
					writeValueClose(writer);
					if ( LOG.isDebugEnabled() )
					{
						LOG.debug("Export <PortfolioFolder> : " + df.getName());
					}
				}
		        writer.newLine();
		        writeCloseTag(writer);
		        writer.newLine();
			}
		}

	static class CostCategorySection
		extends XMLExportSection implements Externalizable
	{
		public static final long serialVersionUID = 5L;

		public CostCategorySection()
		{
	    }

		public CostCategorySection(CostCategorySection source)
		{
			super(source);
		}
		
		@Override
        public Object clone()
		{
			return new CostCategorySection(this);
		}

		public CostCategorySection(Sandbox sandbox)
		{
			// Flag 64 ties the section to the cost categories bit.
			super(sandbox, "CostCategories", "CostCategory", 1, 64L);
			
			setSandbox(sandbox);
		}

		@Override
        public DefaultFieldListProvider getFieldListProvider()
		{
			return getSandbox().getCostCategoryFields();
		}

		@Override
        public DefaultFieldListProvider getOutlineFieldListProvider()
		{
			return getSandbox().getCostCategoryUserFields();
		}
		
		@Override
        public void onSectionAdded(XMLExportSection section)
			 	throws ExtException
		{
	        addNode("Organization");

			addRequiredFieldNodes( getSandbox(), getSandbox().getCostCategoryFields() );
			
			addFieldNodes( getSandbox(), getSandbox().getCostCategoryUserFields() );
		}

		@Override
        public void writeContent(BufferedWriter writer)
				throws ExtException, IOException
		{
			// The section tag is opened on the first category, so no categories means no output at
			// all.
			boolean firstTime = true;

    		ExtIterator iter = getSandbox().costCategoryIterator();
			while (iter.hasNext())
			{
				if ( firstTime )
				{
					firstTime = false;
					writeOpenTag(writer);
				}
				
		        writer.newLine();
		        writeValueOpen(writer);
				
				FieldDataProvider tempDataProvider = (FieldDataProvider)iter.next();
				
				ExtIterator fieldListProviderIter = getSandbox().getCostCategoryFields().getFieldIterator(8203);
				fieldListProviderIter.reset();
		 	    
		        // Write out Fields
				ExportXML.exportFields( getSandbox(), writer, tempDataProvider, 
						fieldListProviderIter, 0, false);

				CostCategory costCat = (CostCategory)tempDataProvider;

				Organization org = costCat.getOrganization();
				if ( org != null )
				{
					// The organization is named by its outline name so a reader can find it in the
					// tree.
					writeStringField(writer, "Organization", org.getOutlineName() );
				}
				
				// Cost categories all use UID 0 for their user field values.
				ExportXML.exportUserFieldValues( getSandbox(), writer, tempDataProvider, getSandbox().getCostCategoryUserFields(), "CostCategory", 0, 0, false);
				
				writeValueClose(writer);
				if ( LOG.isDebugEnabled() )
				{
					LOG.debug("Export <CostCategory> : " + costCat.getName());
				}
			}

			if ( !firstTime )
			{
				writer.newLine();
				writeCloseTag(writer);
				writer.newLine();
			}
		}
	}
	
	static class CostUnitGroupSection extends XMLExportSection
	{
		public static final long serialVersionUID = 9L;
		
		public CostUnitSection unitSection = null;

		public CostUnitGroupSection()
		{
	    }

		public CostUnitGroupSection(CostUnitGroupSection source)
		{
			super(source);
			
			// The copied unit child is looked up again by its name.
			unitSection = (CostUnitSection)getSection("CostUnitItem", 0L); 
		}

		@Override
        public void readExternal( ObjectInput input )
    		throws IOException, ClassNotFoundException
		{
			// Stored scenarios without a unit child get a new one; a failure to add it is ignored.
			super.readExternal( input );

			unitSection = (CostUnitSection)getSection("CostUnitItem", 0L); 
			if ( unitSection == null )
			{
				unitSection = new CostUnitSection ( getSandbox() );
				try
				{
					addChild(unitSection);
				}
				catch ( ExtException ee ) {}
			}
		}

		@Override
        public Object clone()
		{
			return new CostUnitGroupSection(this);
		}

		public CostUnitGroupSection(Sandbox sandbox)
		{
			// Flag 32 ties the section to the cost unit groups bit.
			super(sandbox, "CostUnitGroups", "CostUnitGroup", 1, 32L);
			
			setSandbox(sandbox);
		}
		
		@Override
        public void onSectionAdded(XMLExportSection section)
			 	throws ExtException
		{
			addNode("Name");
			addNode("Description");
			addNode("BaseUnitName");

			// One unit section is reused for every unit of every group.
			unitSection = new CostUnitSection ( getSandbox() );
			addChild(unitSection);
		}

		@Override
        public void writeContent(BufferedWriter writer)
				throws ExtException, IOException
		{
			boolean firstTime = true;
		
			ExtIterator unitGroupIter = getSandbox().unitGroupIterator();

			while (unitGroupIter.hasNext())
			{
				UnitGroup unitGroup = (UnitGroup)unitGroupIter.next();

				if ( firstTime )
				{
					firstTime = false;
					// Opened on the first group, so no groups means no output.
					writeOpenTag(writer);
				}
		
				writer.newLine();
				writeValueOpen(writer);

				writeStringField(writer, "Name", unitGroup.getName() );
				writeStringField(writer, "Description", unitGroup.getDescription() );
				writeStringField(writer, "BaseUnitName", unitGroup.getBaseUnit().getLabel() );

				ExtIterator costUnitIter = unitGroup.unitIterator();
			
				while(costUnitIter.hasNext())
				{
					Unit unit = (Unit)costUnitIter.next();
					// The shared unit is set, then writeContent is called directly, bypassing
					// writeSection.
					unitSection.unit = unit;
					unitSection.writeContent(writer);
				}

				writeValueClose(writer);
				if ( LOG.isDebugEnabled() )
				{
					LOG.debug("Export <CostUnitGroup> : " + unitGroup.getName());
				}
			}
	
			if ( !firstTime )
			{
			    writer.newLine();
			    writeCloseTag(writer);
			    writer.newLine();
			}
		}
	}
	
	static class CostUnitSection extends XMLExportSection
	{
		public static final long serialVersionUID = 24L;

		public Unit	unit = null;

		public CostUnitSection()
		{
	    }

		public CostUnitSection(CostUnitSection source)
		{
			super(source);
		}
		
		@Override
        public Object clone()
		{
			return new CostUnitSection(this);
		}

		public CostUnitSection(Sandbox sandbox)
		{
			super(sandbox, "CostUnitItem", null, 0, 0L);
			
			setSandbox(sandbox);
		}

		@Override
        public void onSectionAdded(XMLExportSection section)
			 	throws ExtException
		{
			addNode("Label");
			addNode("Description");
			addNode("InputValue");
			addNode("BaseUnits");
		}

		@Override
        public void writeContent(BufferedWriter writer)
				throws ExtException, IOException
		{
	        // With no unit set nothing is written.
	        if ( unit != null )
	        {
	        	writeOpenTag(writer);

	        	writeStringField(writer, "Label", unit.getLabel() );
		        writeStringField(writer, "Description", unit.getDescription() );
		        writeStringField(writer, "InputValue", unit.getOriginalText() );
		        // Written as the unit's value in base units.
		        writeDoubleField(writer, "BaseUnits", unit.getBaseValue() );

		        writeCloseTag(writer);
	        }
		}
	}

	public static class UserRoleSection extends XMLExportSection
	{
		public static final long serialVersionUID = 21L;
		
		public UserRoleSection()
		{
	    }
		
		public UserRoleSection(UserRoleSection source)
		{
			super(source);
		}
		
		@Override
        public Object clone()
		{
			return new UserRoleSection(this);
		}

		/**
		 * Registers no nodes and writes nothing; the class only takes part in scenario storage and
		 * cloning.
		 */
		@Override
        public void onSectionAdded(XMLExportSection section) throws ExtException
		{
		}

		@Override
        public void writeContent(BufferedWriter writer)
				throws ExtException, IOException
		{
		}
	}
	
	static class ExportAttributesSection
		extends XMLExportSection
	{
		public static final long serialVersionUID = 10L;
		
		public ExportAttributesSection()
		{
	    }

		public ExportAttributesSection(ExportAttributesSection source)
		{
			super(source);
		}
		
		@Override
        public Object clone()
		{
			return new ExportAttributesSection(this);
		}

		public ExportAttributesSection(Sandbox fromSandbox)
		{
			// Flag 2 is the ExtendedAttributes bit, which also makes exportUserFieldValues write
			// values with field ids.
			super(fromSandbox, "ExtendedAttributes", null, 1, 2L);
	    }

		@Override
        public void writeContent(BufferedWriter writer)
				throws ExtException, IOException
		{
			writeOpenTag(writer);
	
			// Export global attributes
			if ( ((ExportXML.getExportType() & 0x8000L) > 0L) || 
				 ((ExportXML.getExportType() & 0x40000L) > 0L) )
			{
				// Global definitions need bit 0x8000 or 0x40000, which ProjectSection and
				// PSNextSection add in applySettings.
				ExportXML.exportFieldDefinitions(getSandbox(), writer, getSandbox().getGlobal(), "Global", 2, false);
			}
			
			// Export project attributes
			if ((ExportXML.getExportType() & 0x8000L) > 0L)
			{
				// Project definitions need bit 0x8000, added by ProjectSection.applySettings.
				ExportXML.exportFieldDefinitions(getSandbox(), writer, getSandbox().getProjectUserFields(), "Project", 2, false);
			}

			// Export folders
			if ((ExportXML.getExportType() & 0x200000L) > 0L)
			{
				// Each later block checks the bit of the section whose values it defines, here
				// 0x200000 for portfolio folders.
				ExportXML.exportFieldDefinitions(getSandbox(), writer, getSandbox().getPortfolioFolderUserFields(), "PortfolioFolder", 2, false);
			}
			
			// Export Organizations attributes
			if ((ExportXML.getExportType() & 4L) > 0L)
			{
				// Bit 4, the organizations flag.
				ExportXML.exportFieldDefinitions(getSandbox(), writer, getSandbox().getOrganizationUserFields(), "Organization", 2, false);
			}

			// Export Job Classes attributes
			if ((ExportXML.getExportType() & 8L) > 0L)
			{
				// Bit 8, the job classes flag.
				ExportXML.exportFieldDefinitions(getSandbox(), writer, getSandbox().getJobClassUserFields(), "JobClass", 2, false);
			}

			// Export Skills attributes
			if ((ExportXML.getExportType() & 0x10L) > 0L)
			{
				// Bit 0x10, the skills flag.
				ExportXML.exportFieldDefinitions(getSandbox(), writer, getSandbox().getSkillUserFields(), "Skill", 2, false);
			}
	
			// Export User attributes
			if ((ExportXML.getExportType() & 0x100L) > 0L)
			{
				// Bit 0x100, the users flag.
				ExportXML.exportFieldDefinitions(getSandbox(), writer, getSandbox().getUserUserFields(), "User", 2, false);
			}
	
			// Export Task attributes
			if ((ExportXML.getExportType() & 0x200L) > 0L)
			{
				// Bit 0x200, the tasks flag, also covers task links and task steps, which are
				// written inside tasks.
				ExportXML.exportFieldDefinitions(getSandbox(), writer, getSandbox().getTaskUserFields(), "Task", 2, false);
				ExportXML.exportFieldDefinitions(getSandbox(), writer, getSandbox().getTaskLinkUserFields(), "TaskLink", 2, false);
				ExportXML.exportFieldDefinitions(getSandbox(), writer, getSandbox().getTaskStepUserFields(), "TaskStep", 2, false);
			}
	
			// Export Resource attributes
			if ((ExportXML.getExportType() & 0x400L) > 0L)
			{
				// Bit 0x400, the resources flag.
				ExportXML.exportFieldDefinitions(getSandbox(), writer, getSandbox().getResourceUserFields(), "Resource", 2, false);
			}

			// Export Cost Category attributes
			if ((ExportXML.getExportType() & 0x40L) > 0L)
			{
				// Bit 0x40, the cost categories flag.
				ExportXML.exportFieldDefinitions(getSandbox(), writer, getSandbox().getCostCategoryUserFields(), "CostCategory", 2, false);
			}

			// Export Cost attributes
			if ((ExportXML.getExportType() & 0x4000L) > 0L)
			{
				// Bit 0x4000, the cost items flag.
				ExportXML.exportFieldDefinitions(getSandbox(), writer, getSandbox().getCostUserFields(), "Cost", 2, false);
			}

			// Export Assignment attributes
			if ((ExportXML.getExportType() & 0x800L) > 0L)
			{
				// Bit 0x800, the assignments flag, covers labor and non-labor assignments.
				ExportXML.exportFieldDefinitions(getSandbox(), writer, getSandbox().getLaborAssignmentUserFields(), "LaborAssignment", 2, false);
				ExportXML.exportFieldDefinitions(getSandbox(), writer, getSandbox().getNonLaborAssignmentUserFields(), "NonLaborAssignment", 2, false);
			}

			writer.newLine();
			writeCloseTag(writer);
			writer.newLine();
		}
	}
	
	static class UserSection
		extends XMLExportSection
	{
		public static final long serialVersionUID = 21L;
		
		public UserSection()
		{
	    }

		public UserSection(UserSection source)
		{
			super(source);
		}
		
		@Override
        public Object clone()
		{
			return new UserSection(this);
		}

		public UserSection(Sandbox sandbox)
		{
			// Flag 256 is the bit the API export removes for non-administrators.
			super(sandbox, "Users", "User", 1, 256L);
			
			setSandbox(sandbox);
		}

		@Override
        public DefaultFieldListProvider getFieldListProvider()
		{
			return getSandbox().getUserFields();
		}

		@Override
        public DefaultFieldListProvider getOutlineFieldListProvider()
		{
			return getSandbox().getUserUserFields();
		}

		@Override
        public void onSectionAdded(XMLExportSection section)
			 	throws ExtException
		{
			addRequiredFieldNodes( getSandbox(), getSandbox().getUserFields() );
	        addNode("UID");
	        addNode("ID");

			addRequiredFieldNodes( getSandbox(), getSandbox().getUserFields() );
			
			addFieldNodes( getSandbox(), getSandbox().getUserUserFields() );
		}		
		
		@Override
        public void writeContent(BufferedWriter writer)
				throws ExtException, IOException
		{
			boolean firstTime = true;
			// Row IDs count only the users written, so the skipped built-in accounts leave no
			// gaps.
			int rowid = 1;

			ExtIterator itr = getSandbox().getUsers().items();
			while (itr.hasNext())
			{
				FieldDataProvider tempDataProvider = (FieldDataProvider)itr.next();

				BasicUser user = (BasicUser) tempDataProvider;

				// do NOT export the administrator IDs
				if ((user.getInternalID() == 2L) || user.getLoginID().equals( "psnextadmin" ))
					continue;
				
				// The tag opens on the first user written, so a sandbox with only skipped users
				// writes nothing.
				if ( firstTime )
				{
					firstTime = false;
					writeOpenTag(writer);
				}
				
				SampleXMLUser sampleXMLUser = getSandbox().getXMLUserFields();
		    
		        writer.newLine();
		        writeValueOpen(writer);
		        
				int uid = (int)user.getInternalId();
		        // UID is the internal id; ID is the running row number.
		        writeIntField(writer, "UID", uid );
		        writeIntField(writer, "ID", rowid++ );

		        // Write out Fields
				ExportXML.exportFields( getSandbox(), writer, tempDataProvider, 
						sampleXMLUser, 0, false);

				ExportXML.exportUserFieldValues( getSandbox(), writer, tempDataProvider, 
						getSandbox().getUserUserFields(), "User", uid, 0, false);
				
				writeValueClose(writer);
				if ( LOG.isDebugEnabled() )
				{
					LOG.debug("Export <User> : " + user.getLoginID());
				}
			}

			// Write end of section only if the section was started
			if ( !firstTime )
			{
			    writer.newLine();
			    writeCloseTag(writer);
			    writer.newLine();
			}
		}
	}
	
	// Writes the working and non-working times of each week day of the schedule
	public static void exportWeekDays(Sandbox sandbox, BufferedWriter writer, WorkSchedule sched)
		throws ExtException
    {
		// A null schedule writes nothing.
		if ( sched != null )
		{
			// Days 0 to 6 are written as DayType 1 to 7.
			for (int day = 0; day < 7; day++)
			{
			    writeSectionStartTag(writer, 0, "WeekDay");
			    writeTagData(writer, "DayType", day + 1 );
			    // A day with no ranges is written as non-working with no times.
			    if ( sched.getDayRanges( sandbox.getTimeZone(), day ).count() == 0 )
			    {
					writeTagData(writer, "DayWorking", 0 );
			    }
			    else
			    {
					writeTagData(writer, "DayWorking", 1 );

				    boolean firstTime = true;
				    ExtIterator wtItr = sched.getDayRanges( sandbox.getTimeZone(), day ).slotIterator();
				    wtItr.reset();

					while(wtItr.hasNext())
					{
						LongSlot slot = (LongSlot)wtItr.next();

						// A slot value of -1 marks working time; any other value is the id of a
						// non-project charge, written in the second pass.
						if ( slot.getValue() == -1L )
						{
							if ( firstTime )
							{
							    writeSectionStartTag(writer, 0, "WorkingTimes");
							    firstTime = false;
							}

						    writeSectionStartTag(writer, 0, "WorkingTime");
								writeTagData(writer, "FromTime", formatDate(slot.getStart(), 1) );
								String to = formatDate(slot.getFinish(), 1);
								// A range ending at midnight is written as 24:00:00, so 08:00 to
								// 00:00 comes out as 08:00:00 to 24:00:00 and not as a range
								// ending before it starts.
								if (to.equals("00:00:00"))
									to = "24:00:00";
								writeTagData(writer, "ToTime", to );
						    writeSectionEndTag(writer, 0, "WorkingTime");
						}
				    }

				    if ( !firstTime )
				    {
						writeSectionEndTag(writer, 0, "WorkingTimes");
				    }

				    boolean firstNonWorking = true;
				    // The same iterator is reset for the second pass over the non-working ranges.
				    wtItr.reset();
				    while(wtItr.hasNext())
				    {
						LongSlot slot = (LongSlot)wtItr.next();

						long taskid = slot.getValue();
				    
						if ( taskid != -1L )
						{
							if ( firstNonWorking )
							{
							    writeSectionStartTag(writer, 0, "NonWorkingTimes");
							    firstNonWorking = false;
							}

						    writeSectionStartTag(writer, 0, "NonWorkingTime");
								// The charge id is turned into its name from the time tracking
								// setup.
								writeTagData(writer, "NonWorkType",
										TimeTrackingObject.findProjectTaskNameById(sandbox.getTimeTrackingSetup().getNonProjectCharges(), taskid) );
								writeTagData(writer, "FromTime", formatDate(slot.getStart(), 1) );
								String to = formatDate(slot.getFinish(), 1);
								if (to.equals("00:00:00"))
									to = "24:00:00";
								writeTagData(writer, "ToTime", to );
						    writeSectionEndTag(writer, 0, "NonWorkingTime");
						}
				    }

				    if ( !firstNonWorking )
				    {
						writeSectionEndTag(writer, 0, "NonWorkingTimes");
				    }
			    }
			    writeSectionEndTag(writer, 0, "WeekDay");
			}
		}
    }

	// Writes each day covered by the schedule exceptions
	public static void exportExceptions(Sandbox sandbox, BufferedWriter writer, WorkSchedule sched)
		throws ExtException
    {
		if ( sched != null )
		{
	    	// Exceptions are written as DayType 0 days after the weekly pattern.
	    	SlotArrayList schedExceptions = sched.getExceptions();

			if ( schedExceptions.slotCount() > 0 )
			{
				ExtIterator naturalOrderExceptionsIter = schedExceptions.iterator();
				naturalOrderExceptionsIter.reset();

			    while ( naturalOrderExceptionsIter.hasNext() )
			    {
					// The slot is read with current() and the iterator moves on only after all its
					// days are written.
					Slot exceptionSlot = (Slot)naturalOrderExceptionsIter.current();

					long startTime = exceptionSlot.getStart();
					long endTime = exceptionSlot.getFinish();

					PlainDate startDate = new PlainDate(sandbox.getTimeZone(), startTime);
					PlainDate endDate = new PlainDate(sandbox.getTimeZone(), endTime);

					// Starting at midnight makes the loop cover each calendar day the exception
					// touches: from 10:00 Monday to 10:00 Wednesday it writes Monday, Tuesday and
					// Wednesday.
					startDate.setHour(0);
					startDate.setMinute(0);
					startDate.setSecond(0);
					                   
					while ( startDate.getMillis() < endDate.getMillis() )
					{
						long dayStart = startDate.getTimeInMillis();
						// Each written day spans a fixed 86400000 ms from its start.
						long dayEnd = dayStart + 86400000L;
							
					    writeSectionStartTag(writer, 0, "WeekDay");
					    writeTagData(writer, "DayType", 0 );

					    ExtIterator wtItr = sched.getWorkRanges( sandbox.getTimeZone(), dayStart, dayEnd ).slotIterator();
					    wtItr.reset();

						// No ranges on the day means non-working for the whole day.
						if ( !wtItr.hasNext() )
						{
							writeTagData(writer, "DayWorking", 0 );
						    writeSectionStartTag(writer, 0, "TimePeriod");
								writeTagData(writer, "FromDate", formatDate(dayStart, 2) );
								writeTagData(writer, "ToDate", formatDate(dayEnd, 2) );
						    writeSectionEndTag(writer, 0, "TimePeriod");
						}
						else
						{
							// periodWritten makes sure TimePeriod is written once, whether the
							// first range found is working or non-working.
							boolean periodWritten = false;
				        	boolean firstTime = true;
							wtItr.reset();
				        	while(wtItr.hasNext())
				        	{
								LongSlot slot = (LongSlot)wtItr.next();
									
								if (slot.getValue() == -1L)
								{					
									if ( firstTime )
									{
									    writeTagData(writer, "DayWorking", 1 );
									    writeSectionStartTag(writer, 0, "TimePeriod");
											writeTagData(writer, "FromDate", formatDate(dayStart, 2) );
											writeTagData(writer, "ToDate", formatDate(dayEnd, 2) );
									    writeSectionEndTag(writer, 0, "TimePeriod");
									    periodWritten = true;
									    writeSectionStartTag(writer, 0, "WorkingTimes");
										firstTime = false;
									}

									writeSectionStartTag(writer, 0, "WorkingTime");
										writeTagData(writer, "FromTime", formatDate(slot.getStart(), 1) );
										String to = formatDate(slot.getFinish(), 1);
										if (to.equals("00:00:00"))
											to = "24:00:00";
										writeTagData(writer, "ToTime", to );
									writeSectionEndTag(writer, 0, "WorkingTime");
								}
				        	}

						    if ( !firstTime )
						    {
								writeSectionEndTag(writer, 0, "WorkingTimes");
						    }

						    boolean firstNonWorking = true;
				        	wtItr.reset();
				        	while(wtItr.hasNext())
				        	{
								LongSlot slot = (LongSlot)wtItr.next();

								long taskid = slot.getValue();
													
								if ( taskid != -1L )
								{
									if ( firstNonWorking )
									{
										if ( !periodWritten )
									    {
									    	writeTagData(writer, "DayWorking", 1 );
										    writeSectionStartTag(writer, 0, "TimePeriod");
												writeTagData(writer, "FromDate", formatDate(dayStart, 2) );
												writeTagData(writer, "ToDate", formatDate(dayEnd, 2) );
										    writeSectionEndTag(writer, 0, "TimePeriod");
										    periodWritten = true;
									    }
									    writeSectionStartTag(writer, 0, "NonWorkingTimes");
										firstNonWorking = false;
									}

									writeSectionStartTag(writer, 0, "NonWorkingTime");
										writeTagData(writer, "NonWorkType",
												TimeTrackingObject.findProjectTaskNameById(sandbox.getTimeTrackingSetup().getNonProjectCharges(), taskid) );
										writeTagData(writer, "FromTime", formatDate(slot.getStart(), 1) );
										String to = formatDate(slot.getFinish(), 1);
										if (to.equals("00:00:00"))
											to = "24:00:00";
										writeTagData(writer, "ToTime", to );
									writeSectionEndTag(writer, 0, "NonWorkingTime");
								}
				        	}

						    if ( !firstNonWorking )
						    {
								writeSectionEndTag(writer, 0, "NonWorkingTimes");
						    }
						}
					    writeSectionEndTag(writer, 0, "WeekDay");
					    startDate.addDays(1);
					}
					naturalOrderExceptionsIter.next();
			    }
			}
		}
    }

	public static void writeCalendarHeader(BufferedWriter writer, WorkSchedule schedule, int baseCalendarId, String baseCalendarName,
			int calendarId, String calendarName)
			throws ExtException
	{
		writeTagData(writer, "UID", calendarId);
		writeTagData(writer, "Name", calendarName);
		// A base id of -1 marks the calendar as a base calendar; the id is still written as
		// BaseCalendarUID.
		if (baseCalendarId == -1)
		{
			writeTagData(writer, "IsBaseCalendar", 1);
		}
		else
		{
			writeTagData(writer, "IsBaseCalendar", 0);
		}
		writeTagData(writer, "BaseCalendarUID", baseCalendarId);
		writeTagData(writer, "BaseCalendarName", baseCalendarName);
		if (LOG.isDebugEnabled())
		{
			LOG.debug("Export Calendar <Name> : " + calendarName);
		}
	}

	public static void writeCalendarHeader(BufferedWriter writer, WorkSchedule schedule, int baseCalendarId, int calendarId)
			throws ExtException
	{
		// Variant for base calendars: the schedule's own name is written and BaseCalendarName is
		// left empty.
		writeTagData(writer, "UID", calendarId);
		writeTagData(writer, "Name", schedule.getName());
		if (baseCalendarId == -1)
		{
			writeTagData(writer, "IsBaseCalendar", 1);
		}
		else
		{
			writeTagData(writer, "IsBaseCalendar", 0);
		}
		// The base id is written through its string form, so -1 appears as "-1".
		writeTagData(writer, "BaseCalendarUID", Integer.toString(baseCalendarId));
		writeTagData(writer, "BaseCalendarName", "");
		if (LOG.isDebugEnabled())
		{
			LOG.debug("Export Calendar <Name> : " + schedule.getName());
		}
	}

	static class CalendarSection extends XMLExportSection implements Externalizable
	{
		public static final long serialVersionUID = 4L;

		// 1 = resource calendars, 2 = cost calendars, 3 = both
		public int mode = 3;

		public CalendarSection()
		{
		}

		public CalendarSection(CalendarSection source)
		{
			super(source);
		}
		
		@Override
        public Object clone()
		{
			return new CalendarSection(this);
		}

		public CalendarSection(Sandbox sandbox, int calendarMode)
		{
			super(sandbox, "Calendars", "Calendar", 1, 128L);
			
			setSandbox(sandbox);
	        // Only the initial mode; MainSection.writeContent sets it again from the mask before
	        // writing.
	        mode = calendarMode;
		}

		@Override
        public void writeContent(BufferedWriter writer)
				throws ExtException, IOException
		{
			writeOpenTag(writer);

			// Every work schedule is written first as a base calendar.
			ExtIterator calendars = getSandbox().getWorkSchedules().extendedIterator();
			int idOut = 1;
			int calId = 1;
			calendars.reset();
			while(calendars.hasNext())
			{
				WorkSchedule workSchedule = (WorkSchedule)calendars.next();
				
				// A schedule missing from the map keeps the previous calId, which starts at 1.
				if ( StaticContainer.getInstance().calendarIds.containsKey(workSchedule.getName()) )
				{
					calId = (Integer)StaticContainer.getInstance().calendarIds.get(workSchedule.getName());
				}
				
		        writer.newLine();
		        writeValueOpen(writer);

				ExportXML.writeCalendarHeader(writer, workSchedule, -1, calId );

				// Do Not write <WeekDays> if not custom
				if ( !workSchedule.isStandard() )
				{
			        ExportXML.writeSectionStartTag(writer, 0, "WeekDays");

					ExportXML.exportWeekDays(getSandbox(), writer, workSchedule);

					ExportXML.exportExceptions(getSandbox(), writer, workSchedule);

					ExportXML.writeSectionEndTag(writer, 0, "WeekDays");
				}
				
				writeValueClose(writer);
				// idOut keeps counting past the base calendars, so with three schedules the first
				// resource calendar gets UID 4.
				idOut++;
			}

			// Resource Calendars
			if ( mode == 3 || mode == 1 )
			{
				// Each exported resource gets its own calendar named after it, based on its
				// schedule when that schedule's name has a base id.
				for (LaborResource resource : (HashSet<LaborResource>) ExportXML.getExportResources(getSandbox()))
				{
					WorkSchedule newWorkSched = resource.getWorkSchedule();

					writer.newLine();
					writeValueOpen(writer);

					int baseId = -1;
					String baseName = "";
					if ( StaticContainer.getInstance().calendarIds.containsKey(newWorkSched.getName()) )
					{
						baseId = (Integer)StaticContainer.getInstance().calendarIds.get(newWorkSched.getName());
						baseName = newWorkSched.getName();
					}

					// ResourceSection reads this name-to-UID entry for its CalendarUID; two
					// resources with the same name leave the name on the later UID.
					StaticContainer.getInstance().resourceCalendarIds.put(resource.getName(), new Integer(idOut));
					
					ExportXML.writeCalendarHeader(writer, newWorkSched, baseId, baseName, idOut, resource.getName() );
					
					// Only exceptions are written; the week pattern comes from the base calendar.
					if(newWorkSched.getExceptions().slotCount() > 0 )
					{
						ExportXML.writeSectionStartTag(writer, 0, "WeekDays");
						ExportXML.exportExceptions(getSandbox(), writer, newWorkSched);
						ExportXML.writeSectionEndTag(writer, 0, "WeekDays");
					}
					
					writeValueClose(writer);
					idOut++;
				}
			}
			
			// Cost Calendars
			if ( mode == 3 || mode == 2 )
			{
				// Cost items get the same treatment; their names share the map with resource
				// names, so a cost named like a resource overwrites its entry.
				for (Cost cost : (HashSet<Cost>) ExportXML.getExportCosts(getSandbox()))
				{
					WorkSchedule newWorkSched = cost.getWorkSchedule();

					writer.newLine();
					writeValueOpen(writer);

					int baseId = -1;
					String baseName = "";
					if ( StaticContainer.getInstance().calendarIds.containsKey(newWorkSched.getName()) )
					{
						baseId = (Integer)StaticContainer.getInstance().calendarIds.get(newWorkSched.getName());
						baseName = newWorkSched.getName();
					}

					StaticContainer.getInstance().resourceCalendarIds.put(cost.getCostName(), new Integer(idOut));
					
					ExportXML.writeCalendarHeader(writer, newWorkSched, baseId, baseName, idOut, cost.getCostName() );
					
					if(newWorkSched.getExceptions().slotCount() > 0 )
					{
						ExportXML.writeSectionStartTag(writer, 0, "WeekDays");
						ExportXML.exportExceptions(getSandbox(), writer, newWorkSched);
						ExportXML.writeSectionEndTag(writer, "WeekDays");
					}

					writeValueClose(writer);
					idOut++;
				}
			}
			writer.newLine();
			writeCloseTag(writer);
			writer.newLine();
		}
	}
	
	static class DataViewSection
		extends XMLExportSection
		implements Externalizable
	{
		public static final long serialVersionUID = 25L;

		private String viewName = "";

		public DataViewSection()
		{
	    }

		public DataViewSection(DataViewSection source)
		{
			super(source);
		}
		
		@Override
        public Object clone()
		{
			return new DataViewSection(this);
		}

		public DataViewSection(Sandbox sandbox, String viewName)
		{
			// Element names are built from the view name, and flag 4194304 ties the section to the
			// data views bit.
			super(sandbox, "DV_"+viewName, "DVRow_"+viewName, 1, 4194304L);
			this.viewName = viewName;
			setSandbox(sandbox);
		}

		public String getViewName()
		{
			// A section restored without a view name takes it from the element name: "DV_Sales"
			// gives "Sales".
			if ((viewName == null) || viewName.isEmpty())
				viewName = getElementName().substring("DV_".length());
			return viewName;
		}
		
	    @Override
	    public void writeExternal( ObjectOutput out ) throws IOException
		{
		    // Version int, base data and view name must be read back in this order.
		    out.writeInt( 0 );
			super.writeExternal(out);
	        out.writeObject(viewName);
		}

	    @Override
	    public void readExternal( ObjectInput in )
			throws IOException, ClassNotFoundException
		{
	        in.readInt();
			super.readExternal(in);
	    	viewName = (String)in.readObject();
		}

		@Override
        public DefaultFieldListProvider getFieldListProvider()
		{
			// Data views take their field list provider from the Global object.
			return getSandbox().getGlobal();
		}

		@Override
        public void onSectionAdded(XMLExportSection section)
			 	throws ExtException
		{
	        // RowID plus one node per view field label.
	        addNode("RowID");
	        
	        ExtIterator iter = getSandbox().getViewFieldList(getViewName()).getFieldIterator(8);
			iter.reset();
			while (iter.hasNext())
			{
				addNode(((Field)iter.next()).getLabelName(false));
		    }
		}		
		
		@Override
        public void writeContent(BufferedWriter writer)
				throws ExtException, IOException
		{
			boolean firstTime = true;
			int rowid = 1;

			// Writes rows only when the view can be found in the sandbox.
			if ( getSandbox().getView(getViewName()) ) 
			{
				ViewFieldListProvider viewfp = getSandbox().getViewFieldList(getViewName());

				// Walks the row providers of the view's data provider id.
				ExtIterator viewSeeder = new FieldIteratorProvider(getSandbox())
						.getIterator(viewfp.getFieldDataProviderId());
				
				viewSeeder.reset();
				while (viewSeeder.hasNext())
				{
					if ( firstTime )
					{
						firstTime = false;
						writeOpenTag(writer);
					}
			    
			        writer.newLine();
			        writeValueOpen(writer);
			        
			        // Row numbers start at 1 within each view.
			        writeIntField(writer, "RowID", rowid++ );
	
					ViewFieldDataProvider tempViewDataProvider = (ViewFieldDataProvider)viewSeeder.next();
			        
					ExtIterator fieldListProviderIter = viewfp.getFieldIterator(8);
					fieldListProviderIter.reset();
			 	    
			        // Write out Fields
					ExportXML.exportFields( getSandbox(), writer, tempViewDataProvider, 
							fieldListProviderIter, 0, false, true);
					
					writeValueClose(writer);
				}
			}
			
			if ( LOG.isDebugEnabled() )
			{
				LOG.debug("Export <DV_"+viewName+">");
			}
			
			// Write end of section only if the section was started
			if ( !firstTime )
			{
			    writer.newLine();
			    writeCloseTag(writer);
			    writer.newLine();
			}
		}
	}
	
	static class TaskSection
		extends XMLExportSection
	{
		public static final long serialVersionUID = 19L;
		
		/**
		 * Child sections reused for each task; setTask points them at the current task before
		 * writing.
		 */
		public TaskLinkSection linkSection;
		public InterLinkSection interLinkSection;
		public TaskStepSection stepSection;
		public ACLDataSection aclSection;
		
		/**
		 * Transient; set by setProject before writing.
		 */
		public transient Project	project;

		public TaskSection()
		{
	    }

		public TaskSection(TaskSection source)
		{
			super(source);
			
			// Copied children are looked up again by name and flag.
			linkSection = (TaskLinkSection)getSection("PredecessorLink", 1048576L); 
			interLinkSection = (InterLinkSection)getSection("InterLink", 0L); 
			stepSection = (TaskStepSection)getSection("TaskStep", 524288L); 
			aclSection = (ACLDataSection)getSection("ACL", 0L); 
		}
		
		@Override
        public Object clone()
		{
			return new TaskSection(this);
		}

		@Override
		public void writeExternal( ObjectOutput out )
    		throws IOException
		{
			out.writeInt( 0 );

			super.writeExternal(out);
			
			out.writeObject(linkSection);
			out.writeObject(interLinkSection);
			out.writeObject(stepSection);

			out.writeObject(aclSection);
		}

		@Override
		public void readExternal( ObjectInput in )
			throws IOException, ClassNotFoundException
		{
			// Children missing from stored data are looked up in the restored children instead.
			in.readInt();

			super.readExternal(in);
			
			linkSection = (TaskLinkSection)in.readObject();
			if ( linkSection == null )
			{
				linkSection = (TaskLinkSection)getSection("PredecessorLink", 1048576L); 
			}
			
			interLinkSection = (InterLinkSection)in.readObject();
			
			stepSection = (TaskStepSection)in.readObject();
			if ( stepSection == null )
			{
				stepSection = (TaskStepSection)getSection("TaskStep", 524288L); 
			}
			
			aclSection = (ACLDataSection)in.readObject();
		}

		public TaskSection(Sandbox sandbox, Project project)
		{
			// Flag 512 is the tasks bit, which doExport refuses without a project.
			super(sandbox, "Tasks", "Task", 1, 512L);
			
			setSandbox(sandbox);

			this.project = project;
		}

		@Override
        public void setProject(Project project)
		{
			this.project = project;
		}

		@Override
        public boolean isEnabledValue()
		{
			// Disabled without a project or sandbox, so a sandbox-wide export writes no tasks even
			// when the bit is set.
			if ( super.isEnabledValue() )
			{
				return (project != null) && (getSandbox() != null);
			}
			
			return( false );
		}
		
		@Override
        public DefaultFieldListProvider getFieldListProvider()
		{
		    return getSandbox().getTaskFields();
		}

		@Override
        public DefaultFieldListProvider getOutlineFieldListProvider()
		{
			return getSandbox().getTaskUserFields();
		}
		
		@Override
        public void onSectionAdded(XMLExportSection section)
			 	throws ExtException
		{
			// Required fields, the constraint nodes, the child sections and then the user fields,
			// in that order.
			addRequiredFieldNodes( getSandbox(), getSandbox().getTaskFields() );
	        addNode("ConstraintType");
	        addNode("ConstraintDate");
	        addNode("ConstraintHammock");
	        
			linkSection = new TaskLinkSection(getSandbox());
			addChild(linkSection);
			interLinkSection = new InterLinkSection(getSandbox());
			addChild(interLinkSection);
			stepSection = new TaskStepSection(getSandbox());
			addChild(stepSection);
			aclSection = new ACLDataSection(getSandbox(), "ACL");
			addChild(aclSection);
			
			addFieldNodes( getSandbox(), getSandbox().getTaskUserFields() );
		}
		
		@Override
        public void writeContent(BufferedWriter writer)
				throws ExtException, IOException
		{
			boolean firstTime = true;
		
			// All tasks are loaded before the iterator is taken.
			project.loadTasks();		// Force load of all tasks

			ExtIterator tempDataProviderIter = project.taskIterator();
			while (tempDataProviderIter.hasNext())
			{
				if ( firstTime )
				{
					firstTime = false;
					writeOpenTag(writer);
				}
		    
				Task task = (Task)tempDataProviderIter.next();
				
				// Child sections must get the current task before they write.
				linkSection.setTask(task);
				interLinkSection.setTask(task);
				stepSection.setTask(task);
		        writer.newLine();
		        writeValueOpen(writer);

				FieldDataProvider tempDataProvider = task;
				
				ExtIterator fieldListProviderIter = getSandbox().getTaskFields().getFieldIterator(8203);
				fieldListProviderIter.reset();

				int uid = task.getUid();
				// Assignments and predecessor links name their task by this UID.
				writeIntField(writer, "UID", uid );

		        // Write out Fields
				ExportXML.exportFields( getSandbox(), writer, tempDataProvider, 
						fieldListProviderIter, 0, false);

				// Order inside a task: constraint, predecessors, timephased percent complete,
				// inter-project link, steps, user values, then the task's own ACL.
				writeConstraint(writer, task);
				linkSection.writeSection(writer);
				ExportXML.exportTaskTimephasedData(getSandbox(), writer, task);
				interLinkSection.writeSection(writer);
				stepSection.writeSection(writer);

				ExportXML.exportUserFieldValues( getSandbox(), writer, tempDataProvider, getSandbox().getTaskUserFields(), "Task", uid, 0, false);
				// Only tasks with their own access list write an ACL.
				if(task.hasOwnAccessList())
				{
					aclSection.accessList = task.getAcl(0);
					aclSection.writeSection(writer);
				}

				writeValueClose(writer);
				if ( LOG.isDebugEnabled() )
				{
					LOG.debug("Export <Task> : " + task.getDisplayName());
				}
			}

			if ( !firstTime )
			{
			    writer.newLine();
			    writeCloseTag(writer);
			    writer.newLine();
			}
		}

		public int writeConstraint(BufferedWriter writer, Task task)
			throws ExtException
		{
		    String            taskConstraintDate = "";
		    int taskConstraintValue = 0;

		    // First match wins: must-finish-on gives 2, start-no-earlier-than 4,
		    // as-soon-as-possible 0, as-late-as-possible 1, and none of them 0. A task with both
		    // dates is written as type 2 with the finish date.
		    if ( task.getMustFinishOn() > -1L )
		    {
				taskConstraintValue = 2;
				taskConstraintDate = ExportXML.formatDate(task.getMustFinishOn(), 2);
		    }
		    else if ( task.getStartNoEarlierThan() > -1L )
		    {
				taskConstraintValue = 4;
				taskConstraintDate = ExportXML.formatDate(task.getStartNoEarlierThan(), 2);
		    }
		    else if ( task.isAsSoonAsPossible() )
		    {
				taskConstraintValue = 0;
		    }
		    else if ( task.isAsLateAsPossible() )
		    {
				taskConstraintValue = 1;
		    }
		    
			writeIntField(writer, "ConstraintType", taskConstraintValue );

		    // Only the two dated constraints write ConstraintDate.
		    if ( taskConstraintDate.length() > 0 )
		    {
				writeStringField(writer, "ConstraintDate", taskConstraintDate);
		    }
		    
		    // ConstraintHammock is written only for hammock tasks.
		    if( task.isHammock() )
		    {
				writeIntField(writer, "ConstraintHammock", 1);
		    }

		    return 0;
		}
	}
	
	static class TaskLinkSection extends XMLExportSection
	{
		public static final long serialVersionUID = 18L;

		public transient Task task;

		public TaskLinkSection()
		{
	    }

		public TaskLinkSection(TaskLinkSection source)
		{
			super(source);
		}
		
		@Override
        public Object clone()
		{
			return new TaskLinkSection(this);
		}

		public TaskLinkSection(Sandbox sandbox)
		{
			// Flag 1048576; the section has no item element and writes each link with its own
			// tags.
			super(sandbox, "PredecessorLink", null, 0, 1048576L);
			
			setSandbox(sandbox);
		}

		public void setTask(Task task)
		{
			this.task = task;
		}

		@Override
        public DefaultFieldListProvider getFieldListProvider()
		{
			return getSandbox().getTaskLinkUserFields();
		}
		
		@Override
        public void onSectionAdded(XMLExportSection section)
			 	throws ExtException
		{
			addNode("PredecessorUID");
			addNode("Type");
			addNode("CrossProject");
			addNode("LinkLag");
			addNode("LagFormat");
			addNode("CalendarUID");
			addNode("CCResLink");
			
			addFieldNodes( getSandbox(), getSandbox().getTaskLinkUserFields() );
		}

		@Override
        public void writeContent(BufferedWriter writer)
				throws ExtException, IOException
		{
			// No task or no predecessors writes nothing.
			if ( (task != null) && (task.getPredecessorCount() > 0) )
			{
				ExtIterator pred_iter = task.predecessorIterator();
				pred_iter.reset();
				while(pred_iter.hasNext())
				{
					TaskLink lr = (TaskLink)pred_iter.next();

					// The predecessor is named by the same UID TaskSection writes for each task.
					int predID = lr.getPredecessor().getUid();
					int predType = lr.getLinkType();

					// Link type 1 is written as 3, type 2 as 0, and any other type as 1.
					int linkTypeOut = 1;
					if ( predType == 1 )
					{
						linkTypeOut = 3;
					}
					else if ( predType == 2 )
					{
						linkTypeOut = 0;
					}
				
					// Lag in tenths of minutes
					long linkLag = lr.getLag() / 6000L;
							
					// The lag was divided by 6000 just above: a lag of 3600000 gives 600. Its
					// scale picks LagFormat, and any scale not listed falls back to the DAY code.
					TimeScale durModel = lr.getLagScale();
					int lagFormat;
					if ( durModel == TimeScale.MINUTE )
					{
						lagFormat = 3;
					}
					else if ( durModel == TimeScale.HOUR )
					{
						lagFormat = 5;
					}
					else if ( durModel == TimeScale.DAY )
					{
						lagFormat = 7;
					}
					else if ( durModel == TimeScale.WEEK )
					{
						lagFormat = 9;
					}
					else if ( durModel == TimeScale.MONTH )
					{
						lagFormat = 11;
					}
					else
					{
						lagFormat = 7;
					}
				
					// -1 when the link has no calendar or its calendar name has no id.
					int calendarUID = -1;
					if ( lr.getCalendar() != null )
					{
						Integer id = (Integer)StaticContainer.getInstance().calendarIds.get( lr.getCalendar().getName() );
						if ( id != null )
						{
							calendarUID = id;		// Use assigned calendar UID
						}
					}
					
					writeOpenTag(writer);

						writeIntField(writer, "PredecessorUID", predID );
						writeIntField(writer, "Type", linkTypeOut );
						writeIntField(writer, "CrossProject", 0 );
						writeLongField(writer, "LinkLag", linkLag );
						writeIntField(writer, "LagFormat", lagFormat );
					
						// "1" marks a critical chain resource link.
						String linkMode = "0";
						if ( lr.isCritChainResLink() )
						{
							linkMode = "1";
						}

						writeStringField(writer, "CCResLink", linkMode );
						writeIntField(writer, "CalendarUID", calendarUID );
						// Link user values use the successor task's UID.
						ExportXML.exportUserFieldValues( getSandbox(), writer, lr, getSandbox().getTaskLinkUserFields(), "TaskLink", task.getUid(), 0, false);
					
					writeCloseTag(writer);
				}
			}
		}
	}
	//-----------------------------------------------------------------------------------------------
	static class InterLinkSection extends XMLExportSection
	{
		public static final long serialVersionUID = 11L;

		public transient Task task;

		public InterLinkSection()
		{
	    }

		public InterLinkSection(InterLinkSection source)
		{
			super(source);
		}
		
		@Override
        public Object clone()
		{
			return new InterLinkSection(this);
		}

		public InterLinkSection(Sandbox fromSandbox)
		{
			// Flag 0; it is written inside each task, never on its own.
			super(fromSandbox, "InterLink", null, 0, 0L);
			setSandbox(fromSandbox);
	    }

		public void setTask(Task task)
		{
			this.task = task;
		}

		@Override
        public void writeContent(BufferedWriter writer)
				throws ExtException, IOException
		{
			// The task must be set before writing; there is no null check.
			InterLink link = task.getInterLink();

			if (link != null)
			{
				writeOpenTag(writer);
					// IsWP is 1 for a task link and 0 otherwise.
					writeIntField(writer, "IsWP", link.isTaskLink() ? 1 : 0);
					writeStringField(writer, "Name", link.getProjectName());
					writeStringField(writer, "ID", link.getSourceId());
					writeIntField(writer, "Version", link.getVersion());
					writeStringField(writer, "TaskName", link.getTaskName());
					writeStringField(writer, "TaskID", link.getSourceTaskId());

					InterLink.Map sm = link.getMapping();
					// An empty SystemMap is written when there is no mapping.
					writeStringField(writer, "SystemMap", (sm != null) ? sm.getName() : "");
					writeFieldMaps(writer, link);
				writeCloseTag(writer);
			}
		}		
		
		public static int writeFieldMaps(BufferedWriter writer, InterLink link)
				throws ExtException
		{
			// One FieldMap element per mapping, naming the source and target fields.
			for (InterLink.FieldMap fm : (Iterable<InterLink.FieldMap>) link.getFieldMappings())
			{
				ExportXML.writeSectionStartTag(writer, 0, "FieldMap");
					ExportXML.writeTagData(writer, "SourceField", fm.getSourceField().getName());
					ExportXML.writeTagData(writer, "TargetField", fm.getTargetField().getName());
				ExportXML.writeSectionEndTag(writer, 0, "FieldMap");
			}
			
		    return 0;
		}
	}
	//-----------------------------------------------------------------------------------------------
	static class TaskStepSection extends XMLExportSection
	{
		public static final long serialVersionUID = 20L;

		public transient Task task;

		public TaskStepSection()
		{
	    }

		public TaskStepSection(TaskStepSection source)
		{
			super(source);
		}
		
		@Override
        public Object clone()
		{
			return new TaskStepSection(this);
		}

		public TaskStepSection(Sandbox sandbox)
		{
			// Flag 524288; each step is written inside its task.
			super(sandbox, "TaskStep", null, 0, 524288L);
			
			setSandbox(sandbox);
		}
		
		public void setTask(Task task)
		{
			this.task = task;
		}

		@Override
        public DefaultFieldListProvider getFieldListProvider()
		{
			return getSandbox().getTaskStepUserFields();
		}
		
		@Override
        public void onSectionAdded(XMLExportSection section)
			 	throws ExtException
		{
			addNode("Name");
			addNode("Started");
			addNode("Finished");
			
			addFieldNodes( getSandbox(), getSandbox().getTaskStepUserFields() );
		}

		@Override
        public void writeContent(BufferedWriter writer)
				throws ExtException, IOException
		{
			// The task must be set; a task without steps writes nothing.
			if( task.getStepCount() > 0 )
			{
				int taskUID = task.getUid();

		        ExtIterator step_iter = task.stepIterator();
				step_iter.reset();
				while(step_iter.hasNext())
				{
					TaskStep step = (TaskStep)step_iter.next();

					writeOpenTag(writer);
						writeStringField(writer, "Name", step.getName());
						// Started and finished are written as "1" or "0".
						writeStringField(writer, "Started", step.isStarted() ? "1" : "0");
						writeStringField(writer, "Finished", step.isFinished() ? "1" : "0");
						// Step user values all use the task's UID.
						ExportXML.exportUserFieldValues( getSandbox(), writer, step, getSandbox().getTaskStepUserFields(), "TaskStep", taskUID, 0, false);
					writeCloseTag(writer);
				}
			}
		}
	}
	
	/**
	 * Writes one TimephasedData entry of type 11 (task percent complete, which ImportXML reads back
	 * into PercentComplete) spanning the task dates, but only when the task's distributed value is
	 * positive and its percent complete field has a value. Always returns 0.
	 */
	public static int exportTaskTimephasedData(Sandbox sandbox, BufferedWriter writer, Task task)
		throws ExtException
	{
	    int type = 11;

	    // Tasks whose distributed value is zero or less write no entry.
	    if( task.getDistributedValue() > 0.0 )
	    {
			int uid = task.getUid();
			// The percent complete field's value string becomes the entry's value.
			String notes = sandbox.getTaskFields().percentCompleteField.getValueString(sandbox, task);

			if ( notes != null )
			{
				writeTimephasedData(writer, uid, type, task.getStartDate(), task.getFinishDate(), notes);
			}
	    }

	    return 0;
	}

	static class ResourceSection extends XMLExportSection
	{
		public static final long serialVersionUID = 17L;

		/**
		 * Rate and availability children, each reused for every resource with a new iterator.
		 */
		public RateSection rates;
		public AvailabilitySection availability;

		public ResourceSection()
		{
	    }

		public ResourceSection(ResourceSection source)
		{
			super(source);
			
			// Copied children are looked up again by name.
			rates = (RateSection)getSection("Rates", 0L); 
			availability = (AvailabilitySection)getSection("AvailabilityPeriods", 0L); 
		}
		
		@Override
        public Object clone()
		{
			return new ResourceSection(this);
		}

		@Override
		public void writeExternal( ObjectOutput out ) throws IOException
		{
			// Version int, base data, then both children, read back in the same order.
			out.writeInt( 0 );
			super.writeExternal(out);
			out.writeObject(rates);
			out.writeObject(availability);
		}

		@Override
		public void readExternal( ObjectInput in )
			throws IOException, ClassNotFoundException
		{
			in.readInt();
			super.readExternal(in);
			rates = (RateSection)in.readObject();
			availability = (AvailabilitySection)in.readObject();
		}

		public ResourceSection(Sandbox sandbox)
		{
			// Flag 1024 is the resources bit.
			super(sandbox, "Resources", "Resource", 1, 1024L);
			
			setSandbox(sandbox);
	    }
		
		@Override
        public DefaultFieldListProvider getFieldListProvider()
		{
			return getSandbox().getResourceFields();
		}

		@Override
        public DefaultFieldListProvider getOutlineFieldListProvider()
		{
			return getSandbox().getResourceUserFields();
		}
		
		@Override
        public void onSectionAdded(XMLExportSection section)
			 	throws ExtException
		{
			addRequiredFieldNodes( getSandbox(), getSandbox().getResourceFields() );

			// false marks labor rates and availability, so no cost factor is applied.
			rates = new RateSection(getSandbox(), false);
			addChild(rates);
			availability = new AvailabilitySection(getSandbox(), false);
			addChild(availability);

	    	addNode("UID");
	        addNode("ID");
			addNode("Type");
			addNode("PSType");
			addNode("CalendarUID");
			addNode("WorkSchedule");
			addNode("Organization");
			addNode("JobClass");
			addNode("Skill");
			
			addFieldNodes( getSandbox(), getSandbox().getResourceUserFields() );
		}
		
		@Override
        public void writeContent(BufferedWriter writer)
				throws ExtException, IOException
		{
			boolean firstTime = true;

			// HashSet order is not fixed, so resource order and ID numbering can differ between
			// runs.
			Iterator itr = ExportXML.getExportResources( getSandbox() ).iterator();

			// Needs a MainSection parent for the shared ID counter and the combined-element state;
			// any other parent fails the Verify check below.
			if ( parent instanceof MainSection ) 
			{
				MainSection parent = (MainSection)this.parent;
				
				while (itr.hasNext())
				{
					FieldDataProvider tempDataProvider = (FieldDataProvider)itr.next();

					LaborResource resource = (LaborResource)tempDataProvider;

					if ( firstTime )
					{
						firstTime = false;
						writeOpenTag(writer);
						// Marks the shared element as open so CostItemSection does not open it
						// again in combined mode.
						parent.markResourceSectionStarted();
					}
					
					writer.newLine();
					writeValueOpen(writer);
					
			        // UID is the internal id that assignments use as ResourceUID; ID comes from
			        // the counter shared with cost items.
			        int uid = (int)resource.getInternalId();
			        writeIntField(writer, "UID", uid );
			        writeIntField(writer, "ID", parent.nextResourceId() );
					// Labor resources are always written with Type and PSType "1".
					writeStringField(writer, "Type", "1");
					writeStringField(writer, "PSType", "1");

			        // Write out Fields
			        ExtIterator fieldListProviderIter = getSandbox().getResourceFields().getFieldIterator(8203);
					fieldListProviderIter.reset();
			   
					ExportXML.exportFields( getSandbox(), writer, tempDataProvider, 
							fieldListProviderIter, 0, true);

					// Present only when CalendarSection wrote a calendar for this resource name in
					// this run.
					Integer calId = (Integer)StaticContainer.getInstance().resourceCalendarIds.get( resource.getName() );
					if ( calId != null )
					{
						writeIntField(writer, "CalendarUID", calId.intValue() );
						writeStringField(writer, "WorkSchedule", resource.getName() );
					}

					Organization org = resource.getOrganization();
					if ( org != null )
					{
						writeStringField(writer, "Organization", org.getOutlineName() );
					}

					JobClassification cl = resource.getJobClassification();
					if ( cl != null )
					{
						writeStringField(writer, "JobClass", cl.getOutlineName() );
					}

					// Each skill is a separate Skill element.
					ExtIterator skills = resource.skillIterator();
					if ( (skills != null) &&
						 (skills.hasNext()) )
					{
						while ( skills.hasNext() )
						{
							writeStringField(writer, "Skill", ((Skill)skills.next()).getOutlineName() );
						}
					}
					
					// Availability is written only with at least two slots on the base resource.
					if (resource.getBaseResource().getAvailableRates().count() > 1)
					{
						availability.slots = resource.availabilityIterator();
						availability.writeSection(writer);
					}
					// Rates need the cost rate field to be available for this resource and at
					// least two rate slots.
					if (getSandbox().getResourceFields().costRateField.isAvailable((FieldSandbox)getSandbox(),
							tempDataProvider, (Slot)null, (FieldContext)null)
							&& resource.getRates().count() > 1)
					{
						rates.standardRates = resource.rateIterator();
						rates.writeSection(writer);
					}
		
					ExportXML.exportUserFieldValues( getSandbox(), writer, tempDataProvider, getSandbox().getResourceUserFields(), "Resource", uid, 0, false);
	
					writeValueClose(writer);
					if ( LOG.isDebugEnabled() )
					{
						LOG.debug("Export <Resource> : " + resource.getName());
					}
				}
				
				// Write end of section only if the section was started and is not shared with costs
				if ( !firstTime && 
					 !parent.isCombinedResources() )
				{
		            writer.newLine();
		            writeCloseTag(writer);
		            writer.newLine();
				}
				return;
			}
			Verify.isTrue(false, "Cost/Resource sections must have a main section parent");
		}
	}
		
	static class CostItemSection extends XMLExportSection
	{
		public static final long serialVersionUID = 6L;

		public RateSection rates;
		public AvailabilitySection availability;

		public CostItemSection()
		{
	    }

		public CostItemSection(CostItemSection source)
		{
			super(source);
			
			rates = (RateSection)getSection("Rates", 0L); 
			availability = (AvailabilitySection)getSection("AvailabilityPeriods", 0L); 
		}
		
		@Override
        public Object clone()
		{
			return new CostItemSection(this);
		}

		@Override
		public void writeExternal( ObjectOutput out ) throws IOException
		{
			out.writeInt( 0 );
			super.writeExternal(out);
			out.writeObject(rates);
			out.writeObject(availability);
		}

		@Override
		public void readExternal( ObjectInput in )
			throws IOException, ClassNotFoundException
		{
			in.readInt();
			super.readExternal(in);
			rates = (RateSection)in.readObject();
			availability = (AvailabilitySection)in.readObject();
		}

		public CostItemSection(Sandbox sandbox)
		{
			// Registered under its own key but writing the same element names as the resource
			// section, so both can share one element.
			super(sandbox, "Cost Items", "Resources", "Resource", 1, 16384L);
			
			setSandbox(sandbox);
	    }
		
		@Override
        public DefaultFieldListProvider getFieldListProvider()
		{
			// The XML cost field list, not the full cost field list, drives required fields and
			// written values.
			return getSandbox().getXMLCostFields();
		}

		@Override
        public DefaultFieldListProvider getOutlineFieldListProvider()
		{
			return getSandbox().getCostUserFields();
		}
		
		@Override
        public void onSectionAdded(XMLExportSection section)
			 	throws ExtException
		{
			rates = new RateSection(getSandbox(), true);
			addChild(rates);
			availability = new AvailabilitySection(getSandbox(), true);
			addChild(availability);

			// Same node names as ResourceSection, minus job class and skill.
			addNode("UID");
	        addNode("ID");
			addNode("Type");
			addNode("PSType");
			addNode("CalendarUID");
			addNode("WorkSchedule");
			addNode("Organization");

			addFieldNodes( getSandbox(), getSandbox().getCostUserFields() );
			// the XML definition's nodes (its Code, Name and Status are written) after those of the full field list
			addRequiredFieldNodes( getSandbox(), getSandbox().getXMLCostFields() );
		}
		
		@Override
        public void writeContent(BufferedWriter writer)
				throws ExtException, IOException
		{
			boolean firstTime = true;

			if ( parent instanceof MainSection )
			{
				MainSection parent = (MainSection)this.parent;
				
				// Costs come from the shared set prepare built, or all sandbox costs when none was
				// built.
				for (FieldDataProvider tempDataProvider : (HashSet<FieldDataProvider>) ExportXML.getExportCosts( getSandbox() ))
				{
					Cost cost = (Cost)tempDataProvider;

					// In combined mode the tag opens here only when no resource was written: after
					// two resources the costs continue inside the same element.
					if ( firstTime && (!parent.isCombinedResources() || !parent.isResourceSectionStarted()) )
					{
						firstTime = false;
						writeOpenTag(writer);
						parent.markResourceSectionStarted();
					}
					
					writer.newLine();
					writeValueOpen(writer);
					
			        // UID is the internal id that non-labor assignments use as ResourceUID.
			        int uid = (int)cost.getInternalID();
			        writeIntField(writer, "UID", uid );
					writeIntField(writer, "ID", parent.nextResourceId() );

					// Costs measured in time units get Type 1, all others Type 0; PSType is always
					// 0.
					if(cost.getUnit() instanceof TimeScale)
					{
						writeIntField(writer, "Type", 1);
					}
					else
					{
						writeIntField(writer, "Type", 0);
					}
					writeIntField(writer, "PSType", 0 );

					ExtIterator fieldListProviderIter = getSandbox().getXMLCostFields().getFieldIterator(8203);
					fieldListProviderIter.reset();

					// The four-argument variant, so the availability check is on.
					ExportXML.exportFields( getSandbox(), writer, tempDataProvider, 
								 fieldListProviderIter);

					Integer calId = (Integer)StaticContainer.getInstance().resourceCalendarIds.get( cost.getCostName() );
					if ( calId != null )
					{
						writeIntField(writer, "CalendarUID", calId.intValue() );
						writeStringField(writer, "WorkSchedule", cost.getCostName() );
					}

					Organization org = cost.getOrganization();
					if ( org != null )
					{
						writeStringField(writer, "Organization", org.getOutlineName() );
					}

					// Non-time units scale availability by the length of a DAY; time units keep
					// factor 1.
					Unit unit = cost.getUnit(); 
					double savedFactor = 1.0;
    				if(!(unit instanceof TimeScale))
    				{
						savedFactor =  TimeScale.DAY.getLength();
    				}
					// Availability is written for every cost, with no slot-count check; the
					// section writes only slots that pass its own test.
					availability.slots = cost.availabilityIterator();
					availability.factor = savedFactor;
					availability.writeSection(writer);
					
					// Time-unit costs scale rates by the length of an HOUR; other units keep
					// factor 1.
					double rateFactor = 1.0;
    				if(unit instanceof TimeScale)
    				{
						rateFactor =  TimeScale.HOUR.getLength();
    				}

					// One slot over the whole time range carries the fixed cost; RateSection
					// merges it into the rate list as the cost-per-use value.
					SlotLinkedList sll = new SlotLinkedList();
        		    sll.addSlot(new DatedDoubleSlot(0L, Long.MAX_VALUE, cost.fixedCost().getValue()));
		    
    				rates.costPerUseSlots = sll.slotIterator();
					rates.standardRates = cost.rateIterator();
					rates.factor = rateFactor;
					rates.writeSection(writer);
					
					// Cost user values use the cost's UID.
					ExportXML.exportUserFieldValues( getSandbox(), writer, tempDataProvider, getSandbox().getCostUserFields(), "Cost", uid, 0, false);
	
					writeValueClose(writer);
					if ( LOG.isDebugEnabled() )
					{
						LOG.debug("Export <Resource> : " + cost.getCostName());
					}
				}

				// Write end of section only if the section was started and is not shared with resources
				if ( !firstTime &&
					 !parent.isCombinedResources() )
				{
		            writer.newLine();
		            writeCloseTag(writer);
		            writer.newLine();
				}
				return;
			}
			Verify.isTrue(false, "Cost/Resource sections must have a main section parent");
		}
	}
	
	static class AssignmentSection extends XMLExportSection implements Externalizable
	{
		public static final long serialVersionUID = -4053787959688809527L;
		
		public Project project;
		
		public AssignmentSection()
		{
	    }

		public AssignmentSection(AssignmentSection source)
		{
			super(source);
		}
		
		@Override
        public Object clone()
		{
			return new AssignmentSection(this);
		}
		
		@Override
	    public void setProject(Project projectIn)
		{
		    project = projectIn;
		}
			
		public AssignmentSection(Sandbox sandbox, Project projectIn)
		{
			// Flag 2048 is the assignments bit, refused without a project.
			super(sandbox, "Assignments", "Assignment", 1, 2048L);
			
			setSandbox(sandbox);
			project = projectIn;
	    }
		
		@Override
        public void bindOptionalFields(DefaultFieldListProvider flp)
		{
			// The argument is not used; labor and non-labor user fields are both bound.
			super.bindOptionalFields(getSandbox().getLaborAssignmentUserFields());
			super.bindOptionalFields(getSandbox().getNonLaborAssignmentUserFields());
		}

		/** Written sections apply these settings in place of the plain field binding. */
		@Override
        public void applyFieldValues()
		{
			applySettings();
		}

		@Override
        public void applySettings()
		{
			// Labor and non-labor fields are bound together, since one section writes both kinds.
			bindFields( getSandbox().getAssignmentFields() );
			bindFields( getSandbox().getNonLaborAssignmentFields() );
		}

		@Override
        public void onSectionAdded(XMLExportSection section)
			 	throws ExtException
		{
			// Required labor fields, the fixed nodes, then both user field lists.
			addRequiredFieldNodes( getSandbox(), getSandbox().getAssignmentFields() );

			addNode("JobClass");
			addNode("Skill");
			addNode("Organization");
			addNode("UID");
			addNode("TaskUID");
			addNode("ResourceUID");
			
			addFieldNodes( getSandbox(), getSandbox().getLaborAssignmentUserFields() );
			addFieldNodes( getSandbox(), getSandbox().getNonLaborAssignmentUserFields() );
		}
		
		@Override
        public boolean isEnabledValue()
		{
			if ( super.isEnabledValue() )
			{
				// Disabled without a project or sandbox, like TaskSection.
				return (project != null) && (getSandbox() != null);
			}
			
			return( false );
		}

		@Override
        public void writeContent(BufferedWriter writer)
				throws ExtException, IOException
		{
			boolean firstTime = true;
	
			ExtIterator iter = project.taskIterator(); 
			// UIDs number every written assignment 1, 2, 3 ... across all tasks; they are not
			// internal ids.
			int uid = 1;

			while ( iter.hasNext() )
			{
				Task task = (Task)iter.next();

				// Tasks with no assignments that are not summaries get one entry from their
				// default assignment.
				if ( (task.getAssignmentCount() == 0) &&
					 !task.isSummary() )
				{
					if ( firstTime )
					{
						firstTime = false;
						writeOpenTag(writer);
					}
						
					Assignment assignment = task.getDefaultAssignment();
					Assignment tempPA = (Assignment) assignment;
	
					writer.newLine();
					writeValueOpen(writer);
	
					int taskUID = task.getUid();

		            writeIntField(writer, "UID", uid );
					writeIntField(writer, "TaskUID", taskUID );
					writeIntField(writer, "ResourceUID", -65535 );					// Mark "dummy" assignment

					ExtIterator fieldListProviderIter = getSandbox().getAssignmentFields().getFieldIterator(8203);
					fieldListProviderIter.reset();
		    
					// Write out Fields
					ExportXML.exportFields( getSandbox(), writer, assignment, 
							fieldListProviderIter, 0, false);
		
					// Baselines and timephased data follow the fields, using the same UID.
					ExportXML.exportAssignmentBaselines( getSandbox(), writer, tempPA, uid );
					ExportXML.exportTimephasedData( getSandbox(), writer, tempPA, uid );
	
		            uid++;
	
					writeValueClose(writer);
	
					if ( LOG.isDebugEnabled() )
					{
						LOG.debug("Export <Assignment> : " +"Task= "+ task.getDisplayName() + " : dummy assignment");
					}
				}
				
				ExtIterator laborIter = task.laborAssignmentIterator();
				laborIter.reset();
				while (laborIter.hasNext())
				{
					if ( firstTime )
					{
						firstTime = false;
						writeOpenTag(writer);
					}
						
					writer.newLine();
					writeValueOpen(writer);
				
					FieldDataProvider tempDataProvider = (FieldDataProvider)laborIter.next();

					LaborAssignment laborAssignment = (LaborAssignment)tempDataProvider;

					int taskUID = task.getUid();
					int resourceUID = -55555;		// Soft assignment
					
					// A soft assignment keeps -55555; otherwise the resource's internal id links
					// to its resource entry.
					if (laborAssignment.getResource() != null)
						resourceUID = (int)laborAssignment.getResource().getInternalID();
				            
		            writeIntField(writer, "UID", uid );
				    writeIntField(writer, "TaskUID", taskUID );
				    writeIntField(writer, "ResourceUID", resourceUID );

					ExtIterator fieldListProviderIter = getSandbox().getAssignmentFields().getFieldIterator(8203);
					fieldListProviderIter.reset();
			    
					// Write out Fields
					ExportXML.exportFields( getSandbox(), writer, tempDataProvider, 
									fieldListProviderIter, 0, false);
			
					// Organization, job class and skills are written after the fields, each by
					// outline name.
					Organization org = laborAssignment.getOrganization();
					if ( org != null )
					{
						writeStringField(writer, "Organization", org.getOutlineName() );
					}

					JobClassification cl = laborAssignment.getJobClassification();
					if ( cl != null )
					{
						writeStringField(writer, "JobClass", cl.getOutlineName() );
					}

					ExtIterator skills = laborAssignment.getSkills().elements();
					if ( (skills != null) &&
						 (skills.hasNext()) )
					{
						while ( skills.hasNext() )
						{
							writeStringField(writer, "Skill", ((Skill)skills.next()).getOutlineName() );
						}
					}

			        // The UID ties the baselines, timephased entries and user values to this
			        // assignment.
			        ExportXML.exportAssignmentBaselines( getSandbox(), writer, laborAssignment, uid );
			        ExportXML.exportTimephasedData( getSandbox(), writer, laborAssignment, uid );
					ExportXML.exportUserFieldValues( getSandbox(), writer, tempDataProvider, 
								 getSandbox().getLaborAssignmentUserFields(),
								 "LaborAssignment", uid, 0, false);

		            uid++;
	
					writeValueClose(writer);
				
					if ( resourceUID == -55555 )
					{
						if ( LOG.isDebugEnabled() )
						{
							LOG.debug("Export <Assignment> : " +"Task= "+ task.getDisplayName() + " : soft assignment");
						}
						// continue only skips the resource debug line, which would need a non-null
						// resource.
						continue;
					}
					if ( LOG.isDebugEnabled() )
					{
						LOG.debug("Export <Assignment> : " +"Task= "+ task.getDisplayName() + " : Res= "+laborAssignment.getResource().toString());
					}
				}	

				ExtIterator nonLaborIter = task.nonLaborAssignmentIterator();
				nonLaborIter.reset();
				while (nonLaborIter.hasNext())
				{
					if ( firstTime )
					{
						firstTime = false;
						writeOpenTag(writer);
					}
						
					writer.newLine();
					writeValueOpen(writer);
				
					FieldDataProvider tempDataProvider = (FieldDataProvider)nonLaborIter.next();

					NonLaborAssignment nonLaborAssignment = (NonLaborAssignment)tempDataProvider;
				
					int taskUID = task.getUid();
					// A non-labor assignment must have a cost; its internal id links to the cost
					// item entry.
					int resourceUID = (int)nonLaborAssignment.getCost().getInternalID();
				            
		            writeIntField(writer, "UID", uid );
				    writeIntField(writer, "TaskUID", taskUID );
				    writeIntField(writer, "ResourceUID", resourceUID );

					// Non-labor assignments use their own field list.
					ExtIterator fieldListProviderIter = getSandbox().getNonLaborAssignmentFields().getFieldIterator(8203);
					fieldListProviderIter.reset();
			    
					// Write out Fields
					ExportXML.exportFields( getSandbox(), writer, tempDataProvider, 
									fieldListProviderIter, 0, false);
			
					Organization org = nonLaborAssignment.getOrganization();
					if ( org != null )
					{
						writeStringField(writer, "Organization", org.getOutlineName() );
					}
		            
			        ExportXML.exportAssignmentBaselines( getSandbox(), writer, nonLaborAssignment, uid );
			        ExportXML.exportTimephasedData( getSandbox(), writer, nonLaborAssignment, uid );
					ExportXML.exportUserFieldValues( getSandbox(), writer, tempDataProvider, 
								 getSandbox().getNonLaborAssignmentUserFields(),
								 "NonLaborAssignment", uid, 0, false);

		            uid++;
	
					writeValueClose(writer);

					if ( LOG.isDebugEnabled() )
					{
						LOG.debug("Export <NonLaborAssignment> : " +"Task= "+ task.getDisplayName() + " : Res= "+nonLaborAssignment.getCost().getCostName());
					}
				}	
			}

			// Write end of section only if the section was started
			if ( !firstTime )
			{
		        writer.newLine();
		        writeCloseTag(writer);
		        writer.newLine();
			}
		}
	}

	public static int exportAssignmentBaselines(Sandbox sandbox, BufferedWriter writer, Assignment tempPA, int uid)
		throws ExtException
	{
		int exportCount = 0;
		// Scratch values reused to format each baseline's work and cost.
		FieldDurationData durData = new FieldDurationData( sandbox, 0L, TimeScale.DAY );
		FieldCostData costData = new FieldCostData( sandbox, 0.0 );
		double proportion = 1.0;
		// Non-labor assignments with a non-time unit scale work by the length of an HOUR; all
		// others keep 1.
		if(tempPA instanceof NonLaborAssignment)
		{
			Unit savedUnit = ((NonLaborAssignment)tempPA).getUnit();
    		if(savedUnit != null && !(savedUnit instanceof TimeScale))
    		{
				proportion =  TimeScale.HOUR.getLength();
    		}
		}
	
		if ( tempPA.hasBaselines() )
		{
			Assignment.Baselines pasb = tempPA.getBaselines();

		    // Baselines 0 to 13; null or empty ones are skipped.
		    for ( int b = 0; b < 14; b++ )
		    {
				AbsoluteSlots baseline = pasb.getBaseline(b, false);

				if ( baseline != null &&
					 !baseline.isEmpty2() )
				{
					long startBaseTimeInMS = baseline.getStart();
					long finishBaseTimeInMS = baseline.getEnd();

					double savedValue = baseline.getTotalWork() * proportion;
					double savedCost = baseline.getCost().getValue();
	  							
					String startDateStr = formatDate(startBaseTimeInMS, 2);
					String endDateStr = formatDate(finishBaseTimeInMS, 2);
					// The scaled work is cut to a whole number before formatting.
					durData.setValue((long)savedValue);
					String duration = durData.format(StaticContainer.getInstance().effortFormat);
					costData.setValue(savedCost);
					String cost = costData.format(StaticContainer.getInstance().costFormat);

					writeSectionStartTag(writer, 0, "Baseline");
		        		// Number is the baseline index, so a reader can match entries to the 14
		        		// slots.
		        		writeTagData(writer, 0, "Number", Integer.toString(b) );
		        		writeTagData(writer, 0, "Start", startDateStr );
		        		writeTagData(writer, 0, "Finish", endDateStr );
		        		writeTagData(writer, 0, "Work", duration );
		        		writeTagData(writer, 0, "Cost", cost );
					writeSectionEndTag(writer, 0, "Baseline");

					// Counts the baselines written, which callers may ignore.
					exportCount++;
				}
		    }
		}

		return exportCount;
	}

	//-----------------------------------------------------------------------------------
	// Writes the actual, remaining and baseline timephased data of an assignment
	//-----------------------------------------------------------------------------------
	public static int exportTimephasedData(Sandbox sandbox, BufferedWriter writer, Assignment tempPA, int uid)
		throws ExtException
	{
		long finishBaseTimeInMS = 0L;
		boolean first = true;
		// Scratch values reused to format every entry below.
		FieldDurationData durData = new FieldDurationData( sandbox, 0L, TimeScale.DAY );
		FieldCostData costData = new FieldCostData( sandbox, 0.0 );
		double proportion = 1.0;
		if(tempPA instanceof NonLaborAssignment)
		{
			Unit savedUnit = ((NonLaborAssignment)tempPA).getUnit();
    		if(savedUnit != null && !(savedUnit instanceof TimeScale))
    		{
				proportion =  TimeScale.HOUR.getLength();
    		}
		}
	
		int actualWorkType = 2;
		int actualCostType = 6;

		// Actuals
		if( tempPA.getActualThrough() > -1L )
		{
			// Actual entries need an actual-through date; first and finishBaseTimeInMS are carried
			// into the remaining-work loop below.
			first = true;
			finishBaseTimeInMS = 0L;

			// The cost factor multiplies each actual slot's cost.
			double paValue = tempPA.getCostFactor(sandbox);

			ExtIterator tempDataProviderIter = tempPA.actualSlotIterator();
			tempDataProviderIter.reset();
			while ( tempDataProviderIter.hasNext() )
			{
				AbsoluteDateSlot done_Assignment = (AbsoluteDateSlot)tempDataProviderIter.next();

				long startTimeInMS = done_Assignment.getStart();
				long finishTimeInMS = done_Assignment.getFinish();
				
				double actualWork = done_Assignment.getAmount() * proportion;
				double actualCost = done_Assignment.getCost() * paValue;
			
		        // Before the first slot, a zero entry covers any gap from the task's actual start.
		        if( first )
				{
					long startTimePlusWait = tempPA.getTask().getActualStart();

					if(startTimeInMS > startTimePlusWait)
					{
						durData.setValue(0L);
						writeTimephasedData(writer, uid, actualWorkType, startTimePlusWait, startTimeInMS, durData.format(StaticContainer.getInstance().effortFormat));
						costData.setValue(0.0);
						writeTimephasedData(writer, uid, actualCostType, startTimePlusWait, startTimeInMS, costData.format(StaticContainer.getInstance().costFormat));
					}

					first = false;
				}
				else if ( finishBaseTimeInMS < startTimeInMS )
				{
					// Gaps between slots are filled with zero entries. With actual start 08:00,
					// slots 10:00-12:00 and 14:00-16:00 and actual-through 18:00 the entries are
					// 08-10 zero, 10-12, 12-14 zero, 14-16 and 16-18 zero.
					durData.setValue(0L);
					writeTimephasedData(writer, uid, actualWorkType, finishBaseTimeInMS, startTimeInMS, durData.format(StaticContainer.getInstance().effortFormat));
					costData.setValue(0.0);
					writeTimephasedData(writer, uid, actualCostType, finishBaseTimeInMS, startTimeInMS, costData.format(StaticContainer.getInstance().costFormat));
				}

	    		// A slot ending no later than the previous one writes nothing, yet still sets the
	    		// carried finish below.
	    		if ( finishTimeInMS > finishBaseTimeInMS )
				{	
					durData.setValue(Math.round(actualWork));
					// Work is rounded; a zero-work slot is flagged ZeroSlot so its zero value is
					// kept.
					writeTimephasedData(writer, uid, actualWorkType, startTimeInMS, finishTimeInMS,
							durData.format(StaticContainer.getInstance().effortFormat), (actualWork == 0.0));
					costData.setValue(actualCost);
					writeTimephasedData(writer, uid, actualCostType, startTimeInMS, finishTimeInMS,
							costData.format(StaticContainer.getInstance().costFormat), (actualWork == 0.0));
				}

	    		finishBaseTimeInMS = finishTimeInMS;
			}

			// A trailing zero entry runs from the last slot to the actual-through date.
			if( finishBaseTimeInMS < tempPA.getActualThrough() )
			{
				durData.setValue(0L);
				String workDurationStr = durData.format(StaticContainer.getInstance().effortFormat);
				writeTimephasedData(writer, uid, actualWorkType, finishBaseTimeInMS, tempPA.getActualThrough(), workDurationStr);

				costData.setValue(0.0);
				String costStr = costData.format(StaticContainer.getInstance().costFormat);
				writeTimephasedData(writer, uid, actualCostType, finishBaseTimeInMS, tempPA.getActualThrough(), costStr);
			}
		}

		// Remaining work
		int workType = 1;
		// Remaining work is written unless actuals run to the task finish.
		if( tempPA.getActualThrough() != tempPA.getTask().getFinishDate() )
		{
			ExtIterator iter = tempPA.rateSlotIterator();
			iter.reset();
			while ( iter.hasNext() )
			{
				RateSlot done_Rate = (RateSlot)iter.next();

		        // Get the underlying expanded slot
		        Slot expanded = tempPA.toSlot(done_Rate);

				// Each rate slot is expanded to its real start and finish before writing.
				long startTimeInMS = expanded.getStart();
				long finishTimeInMS = expanded.getFinish();

	    		double work = done_Rate.getAmount() * proportion;
			
		        // This branch runs only when no actuals were written; otherwise the gap from the
		        // last actual to the first remaining slot is filled by the branch below.
		        if( first )
				{
					// The leading gap starts at the actual-through date when it is positive, else
					// at the task start.
					long startTimePlusWait = tempPA.getTask().getStartDate();
					if( tempPA.getActualThrough() > 0L )
					{
						startTimePlusWait = tempPA.getActualThrough();
					}
					if(startTimeInMS > startTimePlusWait)
					{
						durData.setValue(0L);
						writeTimephasedData(writer, uid, workType, startTimePlusWait, startTimeInMS, durData.format(StaticContainer.getInstance().effortFormat));
					}
					first = false;
				}
				else if ( finishBaseTimeInMS < startTimeInMS )
				{
					durData.setValue(0L);
					writeTimephasedData(writer, uid, workType, finishBaseTimeInMS, startTimeInMS, durData.format(StaticContainer.getInstance().effortFormat));
				}

				durData.setValue(Math.round(work));
				writeTimephasedData(writer, uid, workType, startTimeInMS, finishTimeInMS,
						durData.format(StaticContainer.getInstance().effortFormat), (work == 0.0));

	    		finishBaseTimeInMS = finishTimeInMS;
			}

			// A trailing zero entry runs to the task finish.
			if( finishBaseTimeInMS < tempPA.getTask().getFinishDate() )
			{
				durData.setValue(0L);
	    		String workDurationStr = durData.format(StaticContainer.getInstance().effortFormat);
				writeTimephasedData(writer, uid, workType, finishBaseTimeInMS, tempPA.getTask().getFinishDate(), workDurationStr);
			}
		}		

		// Baselines
		if ( tempPA.hasBaselines() )
		{
			// Baselines are written after remaining work, each with its own type codes.
			Assignment.Baselines pasb = tempPA.getBaselines();

		    for ( int b = 0; b < 14; b++ )
		    {
		    	int baselineWorkType;
				// Baseline 0 uses 4 for work; baseline b from 1 uses 16 + (b - 1) * 6, so baseline
				// 1 uses 16, 2 uses 22 and 13 uses 88. Cost always uses the work code plus 1.
				if(b == 0)
				{
					baselineWorkType = 4;
				}
				else
				{
					baselineWorkType = 16 + (b - 1) * 6;
				}
				int baselineCostType = baselineWorkType + 1;
			
				AbsoluteSlots baseline = pasb.getBaseline(b, false);

				// Only date slot lists carry a cost factor; others keep 1.
				double paValue = 1.0;
				if ( baseline instanceof AbsoluteDateSlotList )
				{
					paValue = ((AbsoluteDateSlotList)baseline).getCostFactor(sandbox);
				}

				boolean firstSlot = true;
				long lLastSlot = 0L;

				// Baselines are written even when their work and cost are zero
				if ( baseline != null )
				{
					ExtIterator tempDataProviderIter = baseline.iterator();
					tempDataProviderIter.reset();
					while ( tempDataProviderIter.hasNext() )
					{
						AbsoluteDateSlot done_Assignment = (AbsoluteDateSlot)tempDataProviderIter.next();

						long startTimeInMS = done_Assignment.getStart();
						long finishTimeInMS = done_Assignment.getFinish();
						
						double baselineWork = done_Assignment.getAmount() * proportion;
						double baselineCost = done_Assignment.getCost() * paValue;
	
					    // Before the first slot a zero entry covers any gap from the assignment
					    // start, and later gaps are filled from the previous finish.
					    if( firstSlot )
						{
							long startTimePlusWait = tempPA.getStartDate();
							if(startTimeInMS > startTimePlusWait)
							{
								durData.setValue(0L);
								writeTimephasedData(writer, uid, baselineWorkType, startTimePlusWait, startTimeInMS, durData.format(StaticContainer.getInstance().effortFormat));
								costData.setValue(0.0);
								writeTimephasedData(writer, uid, baselineCostType, startTimePlusWait, startTimeInMS, costData.format(StaticContainer.getInstance().costFormat));
							}
							firstSlot = false;
						}
						else if ( lLastSlot < startTimeInMS )
						{
							durData.setValue(0L);
							writeTimephasedData(writer, uid, baselineWorkType, lLastSlot, startTimeInMS, durData.format(StaticContainer.getInstance().effortFormat));
							costData.setValue(0.0);
							writeTimephasedData(writer, uid, baselineCostType, lLastSlot, startTimeInMS, costData.format(StaticContainer.getInstance().costFormat));
						}

						// Baseline work is cut toward zero, unlike the rounding used for actuals
						// and remaining work.
						durData.setValue((long)baselineWork);
						writeTimephasedData(writer, uid, baselineWorkType, startTimeInMS, finishTimeInMS,
								durData.format(StaticContainer.getInstance().effortFormat), (baselineWork == 0.0));
						costData.setValue(baselineCost);
						writeTimephasedData(writer, uid, baselineCostType, startTimeInMS, finishTimeInMS,
								costData.format(StaticContainer.getInstance().costFormat), (baselineWork == 0.0));

						lLastSlot = finishTimeInMS;
					}
				}
			}
		}
		return 0;
	}

	public static int writeTimephasedData(BufferedWriter writer, int uid, int assign_type, long startBaseTimeInMS, long finishBaseTimeInMS, String val)
		throws ExtException
	{
		// Shorthand without the ZeroSlot flag.
		return writeTimephasedData(writer, uid, assign_type, startBaseTimeInMS, finishBaseTimeInMS, val, false);
	}

	public static int writeTimephasedData(BufferedWriter writer, int uid, int assign_type, long startBaseTimeInMS, long finishBaseTimeInMS, String val, boolean zeroSlot)
		throws ExtException
	{
		String startBaseTimeStr = formatDate(startBaseTimeInMS, 2);
		String finishBaseTimeStr = formatDate(finishBaseTimeInMS, 2);
		int timeMode;
		
		// Unit comes from the span length: up to one hour gives 1, up to one day 2, up to one week
		// 3, longer 4. A three-hour entry is written with Unit 2.
		if ( (finishBaseTimeInMS - startBaseTimeInMS) <= MS_PER_HOUR )
		{
			timeMode = 1;	//hour
		}
		else if ( (finishBaseTimeInMS - startBaseTimeInMS) <= MS_PER_DAY )
		{
			timeMode = 2;	//day
		}
		else if ( (finishBaseTimeInMS - startBaseTimeInMS) <= MS_PER_WEEK )
		{
			timeMode = 3;	//week
		}
		else
		{
			timeMode = 4;	//month
		}

		writeSectionStartTag(writer, 0, "TimephasedData");
			writeTagData(writer, 0, "Type", assign_type);
			writeTagData(writer, 0, "UID", uid );
			writeTagData(writer, 0, "Start", startBaseTimeStr );
			writeTagData(writer, 0, "Finish", finishBaseTimeStr );
			writeTagData(writer, 0, "Unit", timeMode );
			// An empty value omits the Value tag.
			if ( val.length() > 0 )
				writeTagData(writer, 0, "Value", val );
			// ZeroSlot 1 marks an entry whose zero work is real data and not a gap filler.
			if(zeroSlot)
				writeTagData(writer, 0, "ZeroSlot", 1);
		writeSectionEndTag(writer, 0, "TimephasedData");
		
		return 0;
	}

	//-----------------------------------------------------------------------------------
	static long MS_PER_HOUR = 60 * 60 * 1000;
	/**
	 * Computed in int before widening; one week, 604800000, still fits in an int.
	 */
	static long MS_PER_DAY = 24 * 60 * 60 * 1000;
	static long MS_PER_WEEK = 7 * 24 * 60 * 60 * 1000;

	// format: 0 = date, 1 = time, 2 = date and time
	public static String formatDate(long millis, int format)
	{
		// Dates are formatted in the time zone of Util.getSandbox(), not of the sandbox being
		// exported.
		Sandbox sandbox = Util.getSandbox();

		String dateStr = "";

		// Limit to the latest exportable date
		if ( millis > 4102387200000L )
		{
			// Later dates are clamped to this ceiling before formatting.
			millis = 4102387200000L;
		}
		
		// A new formatter is built for each call; format 0 is the date, 1 the time, 2 both, and
		// any other value returns "".
		if (format == 0)
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			// PlainDate as the calendar makes the formatter use the sandbox time zone.
			dateFormat.setCalendar(new PlainDate(sandbox.getTimeZone()));
			dateStr = dateFormat.format(new Date(millis));
		}
		else if (format==1)
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
			dateFormat.setCalendar(new PlainDate(sandbox.getTimeZone()));
			dateStr = dateFormat.format(new Date(millis));
		}
		else if (format==2)
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			dateFormat.setCalendar(new PlainDate(sandbox.getTimeZone()));
			dateStr = dateFormat.format(new Date(millis));
		}

		return dateStr;
	}

	static class AvailabilitySection
		extends XMLExportSection
	{
		public static final long serialVersionUID = 3L;

		/**
		 * Serialized; true for cost items, whose availability is scaled by factor.
		 */
		public boolean isCost;
		
		/**
		 * Transient iterator set by the owner before each write; it is consumed, so each write
		 * needs a new one.
		 */
		public transient ExtIterator slots;
		/**
		 * Multiplier for cost availability, set per cost by CostItemSection.
		 */
		public transient double factor = 1.0;
		
		public AvailabilitySection()
		{
	    }

		public AvailabilitySection(AvailabilitySection source)
		{
			super(source);

			isCost = source.isCost;
		}
		
		@Override
        public Object clone()
		{
			return new AvailabilitySection(this);
		}

		@Override
		public void writeExternal( ObjectOutput out ) throws IOException
		{
			out.writeInt( 0 );
			super.writeExternal(out);
			out.writeBoolean(isCost);
		}

		@Override
		public void readExternal( ObjectInput in )
			throws IOException, ClassNotFoundException
		{
			in.readInt();
			super.readExternal(in);
			isCost = in.readBoolean();
		}

		public AvailabilitySection(Sandbox sandbox, boolean isCost)
		{
			super(sandbox, "AvailabilityPeriods", "AvailabilityPeriod", 0, 0L);
			
			setSandbox(sandbox);
			this.isCost = isCost;
	    }

		@Override
		public boolean isEnabledValue()
		{
			if ( super.isEnabledValue() )
			{
				// Enabled only when the iterator is set and has slots.
				return (slots != null) && slots.hasNext();
			}
			
			return( false );
		}

		@Override
        public void writeContent(BufferedWriter writer)
				throws ExtException
		{
			boolean firstItem = true;
			if( slots != null && slots.hasNext() )
			{
				// Up to five decimals without trailing zeros: 2.5 is written as "2.5" and 1.0 as
				// "1".
				DecimalFormat formatter = new DecimalFormat("#0.#####");

				while(slots.hasNext())
				{
					DatedDoubleSlot dd = (DatedDoubleSlot) slots.next();

					long start = dd.getStart();
					long finish = dd.getFinish();

					// Clamps each slot into the range bounded by PROJECT_START and PROJECT_FINISH.
					if(finish <= PROJECT_START)
						continue;

					if(start >= PROJECT_FINISH)
						break;

					if(start < PROJECT_START)
						start = PROJECT_START;

					if(finish > PROJECT_FINISH)
						finish = PROJECT_FINISH;

					String startDateStr = ExportXML.formatDate(start, 2);
					// The end is written one second before the finish, as an inclusive end: a slot
					// ending at midnight ends at 23:59:59 the day before.
					String endDateStr = ExportXML.formatDate(finish - 1000L, 2);
	
				    double savedAvail = dd.getValue();
	
					// A single slot starting at 0 with availability of 1 or less is not written,
					// since nothing follows it; any other slot is.
					if( (dd.getStart() > 0L) || (slots.hasNext()) || (savedAvail > 1.0) )
					{
						if ( firstItem )
						{
							firstItem = false;
							writeOpenTag(writer);
						}

						if ( isCost )
						{
							// Only cost availability is scaled by factor.
							savedAvail = savedAvail * factor;
						}

						ExportXML.writeSectionStartTag(writer, 0, getElementName());
							writeStringFieldAt(writer, 0, "AvailableFrom", startDateStr );
							writeStringFieldAt(writer, 0, "AvailableTo", endDateStr );
							writeStringFieldAt(writer, 0, "AvailableUnits", formatter.format(savedAvail) );
						writeValueClose(writer);
					}
				}	
			
				// Write end of section only if the section was started
				if ( !firstItem )
				{
				    writeCloseTag(writer);
				}
			}
		}
	}
			
	//-----------------------------------------------------------------------------------
	static class CostSection
		extends XMLExportSection
	{
		public static final long serialVersionUID = 8L;
		
		/**
		 * Transient iterator of dated cost slots set by the owner; consumed by one write.
		 */
		public transient Iterator slots;
		
		public CostSection()
		{
	    }

		public CostSection(CostSection source)
		{
			super(source);
		}
		
		@Override
        public Object clone()
		{
			return new CostSection(this);
		}

		public CostSection(Sandbox fromSandbox)
		{
			super(fromSandbox, "Costs", "Cost", 0, 0L);
	    }

		@Override
		public boolean isEnabledValue()
		{
			if ( super.isEnabledValue() )
			{
				// Enabled only when the iterator is set and has slots.
				return (slots != null) && slots.hasNext();
			}
			
			return( false );
		}

		@Override
        public void writeContent(BufferedWriter writer)
				throws ExtException, IOException
		{
			boolean firstItem = true;

			// Up to seven decimals without trailing zeros.
			DecimalFormat formatter = new DecimalFormat("#0.#######");

			if( (slots != null) && slots.hasNext() )
			{
				while(slots.hasNext())
				{
					DatedDoubleSlot dd = (DatedDoubleSlot) slots.next();

					long start = dd.getStart();
					long finish = dd.getFinish();

					if(finish <= PROJECT_START)
						continue;

					if(start >= PROJECT_FINISH)
						break;

					if(start < PROJECT_START)
						start = PROJECT_START;

					if(finish > PROJECT_FINISH)
						finish = PROJECT_FINISH;

					String startDateStr = ExportXML.formatDate(start, 2);
					String endDateStr = ExportXML.formatDate(finish - 1000L, 2);
		    
				    // Each value is scaled by the sandbox's HOUR factor before writing.
				    double savedCost = dd.getValue() * getSandbox().getScaleFactor(TimeScale.HOUR);

					// Unlike availability every in-range slot is written, and the tag opens on the
					// first one.
					if ( firstItem )
					{
						firstItem = false;
						writeOpenTag(writer);
					}

					ExportXML.writeSectionStartTag(writer, 0, getElementName());
						writeStringFieldAt(writer, 0, "CostFrom", startDateStr );
						writeStringFieldAt(writer, 0, "CostTo", endDateStr );
						writeStringFieldAt(writer, 0, "StandardCost", formatter.format(savedCost) );
						// CostFormat is always written as 2.
						writeIntFieldAt(writer, 0, "CostFormat", 2 );
					writeValueClose(writer);
				}	
			
				// Write end of section only if the section was started
				if ( !firstItem )
				{
				    writeCloseTag(writer);
				}
			}
		}
	}

	//-----------------------------------------------------------------------------------
	static class RateSection
		extends XMLExportSection
	{
		public static final long serialVersionUID = -5910686831069602639L;

		/**
		 * Serialized; true for cost items, whose rates use factor and StandardRateFormat 8.
		 */
		public boolean isCost;
		
		/**
		 * Transient rate slots set by the owner before each write.
		 */
		public transient ExtIterator standardRates;
		/**
		 * Only cost items set this; it carries the fixed cost merged in as cost-per-use.
		 */
		public transient ExtIterator costPerUseSlots = null;
		public transient double factor = 1.0;
		
		public RateSection()
		{
	    }

		public RateSection(RateSection source)
		{
			super(source);

			isCost = source.isCost;
		}
		
		@Override
        public Object clone()
		{
			return new RateSection(this);
		}

		@Override
		public void writeExternal( ObjectOutput out ) throws IOException
		{
			out.writeInt( 0 );
			super.writeExternal(out);
			out.writeBoolean(isCost);
		}

		@Override
		public void readExternal( ObjectInput in )
			throws IOException, ClassNotFoundException
		{
			in.readInt();
			super.readExternal(in);
			isCost = in.readBoolean();
		}

		public RateSection(Sandbox sandbox, boolean isCost)
		{
			super(sandbox, "Rates", "Rate", 0, 0L);
			
			setSandbox(sandbox);
			this.isCost = isCost;
			// The nodes listed here are the tags writeContent writes.
			addNode("RatesFrom");
			addNode("RatesTo");
			addNode("RateTable");
			addNode("StandardRate");
			addNode("StandardRateFormat");
			addNode("StandardRateFormat");
			addNode("OvertimeRate");
			addNode("OvertimeRateFormat");
			addNode("CostPerUse");
	    }

		@Override
		public boolean isEnabledValue()
		{
			if ( super.isEnabledValue() )
			{
				// Enabled only when standard rate slots are present.
				return (standardRates != null) && standardRates.hasNext();
			}
			
			return( false );
		}

		@Override
        public void writeContent(BufferedWriter writer)
				throws ExtException
		{
			boolean firstItem = true;
			LinkedNodeList list = new LinkedNodeList();

			if( (standardRates != null) && standardRates.hasNext() )
			{
				while(standardRates.hasNext())
				{
					DatedDoubleSlot dd = (DatedDoubleSlot) standardRates.next();
					// Each standard rate slot becomes an item with no cost-per-use value.
					list.addLast(new XML.XMLRateItem(dd.getStart(), dd.getFinish(), dd.getValue()));
			    }
			}

			// Merge the cost per use values into the standard rate periods
			if( (costPerUseSlots != null) && costPerUseSlots.hasNext() )
			{
				while(costPerUseSlots.hasNext())
				{
					DatedDoubleSlot dd = (DatedDoubleSlot) costPerUseSlots.next();
					long start = dd.getStart();
					long finish = dd.getFinish();
					double value = dd.getValue();

					for(int i = 0; i < list.size(); i++)
					{
						XML.XMLRateItem item = (XML.XMLRateItem)list.get(i);

						// A cost-per-use slot goes before the first item starting later, onto an
						// item starting at the same time, or after the last item. With no standard
						// items the loop never runs and the value is dropped.
						if(start < item.startDate)
						{
							if(i == 0)
							{
								list.addFirst(new XML.XMLRateItem(start, finish, 0.0d, value));
								break;
							}
							list.add(i, new XML.XMLRateItem(start, finish, 0.0d, value));
							break;
						}
						if(start == item.startDate)
						{
							item.overtimeRate = value;
							break;
						}
						if(i == (list.size()-1))
						{
							list.addLast(new XML.XMLRateItem(start, finish, 0.0d, value));
							break;
						}
					}
				}
			}

			// The previous row's rates, used to fill zero rates on later rows.
			double oldStd = 1.0d;
			double oldOver = 0.0d;

			DecimalFormat formatter = new DecimalFormat("#0.#######");
			// Whole numbers only, for CostPerUse in hundredths.
			DecimalFormat formatter2 = new DecimalFormat("#0");

			for(int i = 0; i < list.size(); i++)
			{
				XML.XMLRateItem item = (XML.XMLRateItem) list.get(i);
				XML.XMLRateItem nextItem;

				if(i+1 < list.size())
					nextItem = (XML.XMLRateItem) list.get(i+1);
				else
					nextItem = null;

				long start = item.startDate;
				long finish = item.endDate;
				double savedStd = item.rate;
				double savedOver = item.overtimeRate;

				if( (start > 0L) || (list.size() > 0) || (savedStd != 1.0) || (savedOver > 0.0) )
				{
					if ( firstItem )
					{
						firstItem = false;
						writeOpenTag(writer);
					}

					// Items ending at or before PROJECT_START are skipped and leave the carried
					// rates unchanged.
					if(finish > PROJECT_START)
					{
						if(start >= PROJECT_FINISH)
							break;

						if(start < PROJECT_START)
							start = PROJECT_START;

						if(finish > PROJECT_FINISH)
							finish = PROJECT_FINISH;

						String startDateStr = ExportXML.formatDate(start, 2);
						// The finish is cut to the next item's start, so rows never overlap.
						if( (nextItem != null) && (nextItem.startDate < finish) )
							finish = nextItem.startDate;
						String endDateStr = ExportXML.formatDate(finish, 2);

						// A zero standard rate after the first row takes the previous row's rate;
						// only when the standard rate is not zero can a zero cost-per-use take the
						// previous value.
						if( (savedStd == 0.0d) && (i != 0) )
							savedStd = oldStd;
						else if( (savedOver == 0.0d) && (i != 0) )
							savedOver = oldOver;

						double rate;
						// Cost rates use factor; labor rates use the sandbox's HOUR factor.
						if ( isCost )
						{
							rate = savedStd * factor;
						}
						else
						{
							rate = savedStd * getSandbox().getScaleFactor(TimeScale.HOUR);
						}

						ExportXML.writeSectionStartTag(writer, 0, getElementName());
							writeStringFieldAt(writer, 0, "RatesFrom", startDateStr );
							writeStringFieldAt(writer, 0, "RatesTo", endDateStr );
							writeIntFieldAt(writer, 0, "RateTable", 0 );
							writeStringFieldAt(writer, 0, "StandardRate", formatter.format(rate) );
							if ( isCost )
							{
								// StandardRateFormat is 8 for costs and 2 for labor; overtime is
								// always written as 0 with format 2.
								writeIntFieldAt(writer, 0, "StandardRateFormat", 8 );
							}
							else
							{
								writeIntFieldAt(writer, 0, "StandardRateFormat", 2 );
							}
							writeIntFieldAt(writer, 0, "OvertimeRate", 0 );
							writeIntFieldAt(writer, 0, "OvertimeRateFormat", 2);
							// Cost-per-use is written in hundredths, rounded half up: 12.5 gives
							// 1250 and 0.004 gives 0.
							writeStringFieldAt(writer, 0, "CostPerUse", formatter2.format((int)(savedOver * 100.0d + 0.5d)));
						writeValueClose(writer);
				
						// The carried rate is the unscaled rate, so a carried zero rate is
						// written as the previous output value.
						oldStd = savedStd;
						oldOver = savedOver;
					}
				}
			}

			// Write end of section only if the section was started
			if ( !firstItem )
			{
			    writeCloseTag(writer);
			}
		}
	}
	
	public static int writeSectionStartTag(BufferedWriter writer, int indent, String sectionName)
	throws ExtException
	{
		// Shorthand without a leading newline.
		return writeSectionStartTag(writer, indent, false, sectionName);
	}

	//-----------------------------------------------------------------------------------------------
    public static int writeSectionStartTag(BufferedWriter writer, int indent, boolean useNewLine, String sectionName)
		throws ExtException
    {
	    // A null or empty name writes nothing and returns 1.
	    if ( (sectionName != null) && (sectionName.length() > 0) )
	    {			
	        try
	        {
				if(useNewLine)
				{
					writer.newLine();
				}
				// The indent comes from INDENTS, so indent must be between 0 and 7.
				writer.write(INDENTS[indent]+"<"+sectionName+">");
				return 0;
	        }
	        catch(IOException e)
		    {
				throw ExtException.wrap(e, "IOException in ExportXML.writeSectionStartTag(). ");
	        }
	    }
		return 1;
    }

	public static int writeSectionEndTag(BufferedWriter writer, int indent, String sectionName )
	throws ExtException
	{
		// Shorthand without newlines.
		return writeSectionEndTag(writer, indent, false, sectionName);
	}

	public static int writeSectionEndTag(BufferedWriter writer, String sectionName)
	throws ExtException
	{
		// Shorthand with no indent and no newlines.
		return writeSectionEndTag(writer, 0, false, sectionName);
	}

	//-----------------------------------------------------------------------------------------------
    public static int writeSectionEndTag(BufferedWriter writer, int indent, boolean useNewLine, String sectionName)
		throws ExtException
    {
	    if ( (sectionName != null) && (sectionName.length() > 0) )
	    {			
	        try
	        {
				if(useNewLine)
				{
					writer.newLine();
				}
				writer.write(INDENTS[indent]+"</"+sectionName+">");
				// With useNewLine the end tag gets a newline before and after it.
				if(useNewLine)
				{
					writer.newLine();
				}
				return 0;
	        }
	        catch(IOException e)
		    {
				throw ExtException.wrap(e, "IOException in ExportXML.writeSectionEndTag(). ");
	        }
	    }
		return 1;
    }

	public static int writeTagData(BufferedWriter writer, String fieldName, String fieldValue)
	throws ExtException
	{
		// Shorthand with no indent.
		return writeTagData(writer, 0, fieldName, fieldValue);
	}

	//-----------------------------------------------------------------------------------------------
    public static int writeTagData(BufferedWriter writer, int indent, String fieldName, String fieldValue)
		throws ExtException
    {
        try
	    {
			// A null or empty name or value writes nothing and returns 1, so empty strings never
			// produce empty elements.
			if( (fieldName == null) || (fieldName.length() <= 0) || 
				(fieldValue == null) || (fieldValue.length() <= 0) )
			{
				return 1;
			}
			// Only the value is escaped through Util.toXML; the name is written as it stands.
			writer.write(INDENTS[indent]+"<"+fieldName+">"+Util.toXML(fieldValue)+"</"+fieldName+">");
			return 0;
	    }
        catch(IOException e)
	    {
			throw ExtException.wrap(e, "IOException in ExportXML.writeTagData(). ");
        }
    }

	public static int writeTagData(BufferedWriter writer, String fieldName, int fieldValue)
	throws ExtException
	{
		// Shorthand with no indent.
		return writeTagData(writer, 0, fieldName, fieldValue);
	}

	//-----------------------------------------------------------------------------------------------
    public static int writeTagData(BufferedWriter writer, int indent, String fieldName, int fieldValue)
		throws ExtException
    {
        try
        {
		    // Numbers are always written, including 0 and negative values.
		    if( (fieldName == null) || (fieldName.length() <= 0) )
		    {
				return 1;
		    }
			writer.write(INDENTS[indent]+"<"+fieldName+">"+fieldValue+"</"+fieldName+">");
			return 0;
        }
        catch(IOException e)
	    {
			throw ExtException.wrap(e, "IOException in ExportXML.writeTagData(). ");
        }
    }

	public static int writeTagData(BufferedWriter writer, String fieldName, long fieldValue)
	throws ExtException
	{
		// Shorthand with no indent.
		return writeTagData(writer, 0, fieldName, fieldValue);
	}

    public static int writeTagData(BufferedWriter writer, int indent, String fieldName, long fieldValue)
		throws ExtException
    {
        try
	    {
			if( (fieldName == null) || (fieldName.length() <= 0) )
			{
				return 1;
			}
			// The long is written in decimal, as string concatenation gives it.
			writer.write(INDENTS[indent]+"<"+fieldName+">"+fieldValue+"</"+fieldName+">");
			return 0;
		}
		catch(IOException e)
		{
			throw ExtException.wrap(e, "IOException in ExportXML.writeTagData(). ");
		}
    }

	public static int writeTagData(BufferedWriter writer, int indent
		, String fieldName, double fieldValue)
		throws ExtException
	{
		try
		{
			if( (fieldName == null) || (fieldName.length() <= 0) )
			{
				return 1;
			}
			// Doubles are written through Java's default conversion, so 12345678.9 comes out as
			// "1.23456789E7".
			writer.write(INDENTS[indent]+"<"+fieldName+">"+fieldValue+"</"+fieldName+">");
			return 0;
		}
		catch(IOException e)
		{
			throw ExtException.wrap(e, "IOException in ExportXML.writeTagData(). ");
		}
	}
}

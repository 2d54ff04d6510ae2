/*
 * Imports a delimited MPX text file into the sandbox as a new project with its work schedules,
 * labor resources, costs, tasks and assignments. importProject calls readFile twice: the first
 * pass only notes which record types occur, an options dialog then picks what to import, and the
 * second pass hands each line to a reader chosen by its leading record number. The readers share
 * the tokenizer, the current schedule, resource, cost and task, and the column layouts set by
 * earlier records, so records take effect in file order. Values that depend on other records are
 * queued and written after the file closes, before the selected data is saved.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldCostRateData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldDurationData;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldRateData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.FieldTimeData;
import com.selsaza.psnext.fieldengine.FieldWorkScheduleData;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.OrgOrgTable;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.PerformingOrgs;
import com.selsaza.psnext.framework.Person;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.importexport.XML;
import com.selsaza.psnext.importexport.XMLOptionDlg;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.LaborResourceList;
import com.selsaza.psnext.resourcemgr.ResourceMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LongSlot;
import com.selsaza.psnext.util.MergeWorkSchedule;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.QuoteTokenizer;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotLinkedList;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Instance state such as extraData, resourcesById and the column layouts persists between readFile
 * calls; importProject's first pass adds nothing to the queue or the ID map, only record-type
 * bits.
 */
public class ReadMPX
{

    /** {@code ResourceBundle} for {@code ReadMPX} messages */
    static public ResourceBundle messages = ExtResourceBundle.forBaseName("projectplanner.ReadMPX");


    private Sandbox sandbox;
    private Options options;
    /**
     * Bits for the record types seen by the first pass: 0x80 work schedules, 0x400|0x4000
     * resources, 0x200 tasks, 0x800 assignments. readFile clears it on every call, so it only
     * holds data right after the first pass.
     */
    private int importFlags;
    /**
     * The project built by the second pass; null until the first 30 record and reset to null at
     * the start of each readFile, so a record numbered above 30 that comes before a header stops
     * the pass.
     */
    private Project project;
    /**
     * Raw text of the line being parsed, kept so readResourceRecord can tokenize it a second time.
     */
    private String currentLine;
    /**
     * Created per readFile from the delimiter in the first line; every next* helper consumes from
     * it, so each reader takes its values strictly in column order.
     */
    private QuoteTokenizer tokenizer;
    /**
     * Shared parsers: parse returns a positive value on success, and the value is then read from
     * the same object, so it must be taken before the next parse call on that parser.
     */
    private FieldIntegerData intParser;
    private FieldTimeData timeParser;
    private FieldDateData dateParser;
    /**
     * Maps the MPX resource ID column (field 40) to the persistent resource or cost, or to the
     * counterpart of a resource that could not be written; readAssignment resolves its first
     * column through it.
     */
    private HashMap resourcesById;
    /**
     * Existing labor resources by name, built only by importProject when resources are imported;
     * each one can be claimed by a single record.
     */
    private AvailableExistingResNameMap existingResources;

    // collected messages, shown together at the end of the import
    private StringBuffer messageLog;

    // data fields

    private boolean resourceFieldsRead;
    /**
     * Set by a 41 or 61 record; once set, later name-based 40 or 60 records leave the layout
     * alone, while an ID record always replaces it.
     */
    private boolean taskFieldsRead;
    /**
     * Column layouts: one entry per file column, either an InputItem or null for a column that is
     * skipped. The project and assignment layouts are fixed and built on first use; the resource
     * and task layouts come from records 40/41 and 60/61.
     */
    private LinkedNodeList projectFields;
    private LinkedNodeList resourceFields;
    private LinkedNodeList taskFields;
    private LinkedNodeList assignmentFields;

    // temp for Task and Assignment data to be set
    private Task currentTask;
    /**
     * A written resource record sets one of currentResource and currentCost and clears the other;
     * base calendar records attach schedules to whichever is set.
     */
    private LaborResource currentResource;
    private Cost currentCost;

    // temp for Task and Assignment from Resource
    private String currentResourceKey;
    /**
     * currentSchedule receives the day hours and exceptions of 25/26 (and 56/57) records and is
     * set by a 20 record or by applyWorkSchedule; baseSchedule is the calendar named by the last
     * 55 record and is the template for a resource's own copy.
     */
    private WorkSchedule currentSchedule;
    private WorkSchedule baseSchedule;
    /**
     * Field values postponed to applyExtraData, in the order they were read.
     */
    private LinkedNodeList extraData;
    /**
     * Counts the header line plus each line whose first token parsed as a record number; skipped
     * blank lines do not advance it, and it is what error messages report.
     */
    private int lineNumber;

    // formats

    private FieldDateData.Format dateFormat;
    /**
     * Shared by every column that uses them and reconfigured by records 10 and 12, so those
     * records must come before the data they format.
     */
    private FieldCostRateData.Format costRateFormat;
    private FieldDurationData.Format durationFormat;
    private FieldRateData.Format rateFormat;

    // pseudo fields

    private Field constraintTypeField;
    /**
     * ConstantField scratch values bound to no object: each record resets them with
     * putCurrentData, writes tokens into them with a null target, then reads the result back with
     * fetchData.
     */
    private Field constraintDateField;
    private Field resourceCalendarField;
    private Field standardRateField;
    private Field costPerUseField;
    private Field assignmentUnitsField;
    private Field assignmentWorkField;
    private Field assignmentStartField;
    private Field assignmentFinishField;

    // fixed data fields

    private FieldIntegerData taskIdData;
    /**
     * Reused by every task record, created invalidated on first use and refreshed afterwards; they
     * give each new task its first id and name before the file columns are written.
     */
    private FieldStringData taskNameData;

    /**
     * Cleared after the first refused resource number is reported, so that warning appears only
     * once per instance.
     */
    public boolean warnNewResource = true;

    /**
     * Initializes a new {@code ReadMPX} for the specified sandbox with default options.
     *
     * @param sandbox {@code Sandbox} to import into
     */
    public ReadMPX(Sandbox sandbox) {
      // Default options: messages shown in a dialog, none collected, no users created.
      this(sandbox, new Options());
    }

    /**
     * Sets up the parsers, empty resource and task layouts, formats and pseudo fields; the project
     * and assignment layouts stay null until their first record.
     */
    public ReadMPX(Sandbox sandbox, Options options)
    {
        this.sandbox = sandbox;
        this.options = options;

        resourcesById = new HashMap();

        intParser = new FieldIntegerData(sandbox);
        timeParser = new FieldTimeData(sandbox);
        dateParser = new FieldDateData(sandbox);

        resourceFieldsRead = false;
        taskFieldsRead = false;

        projectFields = null;
        resourceFields = new LinkedNodeList();
        taskFields = new LinkedNodeList();
        assignmentFields = null;

        extraData = new LinkedNodeList();

        // readDateFormat later sets this format's pattern from the 12 record.
        dateFormat = new FieldDateData.Format(null);
        dateFormat.setPatternFlag(true);

        durationFormat = new FieldDurationData.Format();
        durationFormat.setFlag(true);

        // Gets its pattern and symbols from a 10 record.
        costRateFormat = new FieldCostRateData.Format();
        rateFormat = new FieldRateData.Format();
        rateFormat.setEnabled(true);

        constraintTypeField = new ConstantField(new FieldStringData(sandbox));
        constraintDateField = new ConstantField(new FieldDateData(sandbox));

        resourceCalendarField = new ResourceWorkScheduleField(sandbox);
        standardRateField = new ConstantField(new FieldCostRateData(sandbox));
        // The per-use cost is held on the unit time scale, unlike the standard rate.
        costPerUseField = new ConstantField(new FieldCostRateData(sandbox, 0.0, TimeScale.unit));

        assignmentUnitsField = new ConstantField(new FieldDoubleData(sandbox));
        assignmentWorkField = new ConstantField(new FieldEffortData(sandbox));
        assignmentStartField = new ConstantField(new FieldDateData(sandbox));
        assignmentFinishField = new ConstantField(new FieldDateData(sandbox));

        messageLog = null;
    }

    /**
     * Formats the pattern with MessageFormat and sends the text to the collected log, a dialog,
     * both or neither, as the options say; the log is created on first use, so null means nothing
     * was collected.
     */
    private void logMessage(String mesgPattern, Object[] args)
    {
      String message = MessageFormat.format(mesgPattern, args);

      if (options.getCollectMessages())
      {
        if( messageLog == null)
        {
          messageLog = new StringBuffer();
        }
        messageLog.append(message);
        messageLog.append('\n');
      }
      if (options.getShowMessageDialog())
      {
          MessageDialog.showMessage(message);
      }
    }

    /**
     * Imports an MPX file into PSNext.
     * @param fileName the MPX file to import
     * @return the newly imported project. If an error occurred before the output project could be created, returns
     *    {@code null}.
     */
    public Project importProject(String fileName)
    {
      // Set only after every step up to saving users has passed; the return value depends on it.
      boolean importSucceeded = false;
      try
      {
        // first pass to read the header information
        readFile(new BufferedReader(new FileReader(fileName)), true);

        // allow the user to pick options, among the default sections as an XML import offers them
        XML.accessItemList = new ArrayList<>(Arrays.asList(XML.defaultAccessItems));
        // The dialog receives the record-type bits from the first pass, a fixed mask and a title
        // built from the file name.
        XMLOptionDlg dlg = new XMLOptionDlg(this.importFlags, 2117631L, messages.getString("ImportTitle")+fileName);
        dlg.show();

        // A cancelled dialog or an empty selection returns null; the finally block still resets
        // the sandbox and fires its events, but the collected messages below are not shown on
        // these paths.
        if (dlg.getDialogResult() == 0)
          return null;

        // Replaces any options passed to the constructor, so message and organization settings
        // come from the dialog alone.
        this.options = new Options(sandbox,dlg);

        if (options.getOptionFlags() == 0)
          return null;

        // reset environment to our needs
        try
        {
          // The reload flags are the current environment flags plus fixed extra bits when bit 0x40
          // or bit 1 is set; any failure is logged here and aborts with an empty MPXException,
          // which the handler below does not log again.
          long flags = Sandbox.getEnvironmentFlags();
          if((flags&0x40L) != 0) flags |= 0x24040L;
          if((flags&1L) != 0)
          {
            flags |= 0x22001L;
          }
          Client.reloadData(flags,0,0,false);
        }
        catch (Throwable e)
        {
          logMessage(e.toString(),null);
          throw new MPXException();
        }

        // With work schedules selected (0x80) the calendars are locked before any schedule is
        // changed; finally releases the lock whatever happens.
        if ((options.getOptionFlags()&0x80L) != 0)
        {
          try
          {
            sandbox.lockCalendars(true);
          }
          catch(Throwable e)
          {
            logMessage(messages.getString("NoLockCalMsg"),null);
            throw new MPXException();
          }
        }

        // Existing resources are indexed before the second pass so readResourceRecord can reuse
        // them by name; the second pass needs this map whenever it reads a named non-cost
        // resource.
        if ((options.getOptionFlags()&0x400L) != 0)
        {
          existingResources = new AvailableExistingResNameMap(sandbox.getLaborResources());
        }

        // Import mode stays on through the second pass and all saves; finally switches it off.
        sandbox.setImportMode(true);

        // second pass to import data
        readFile(new BufferedReader(new FileReader(fileName)), false);

        // Saving is reached only if the second pass returned; each save failure aborts with its
        // own message and skips the saves after it.
        if ((options.getOptionFlags()&0x80L) != 0)
        {
          try
          {
            sandbox.saveCalendars(true);
          }
          catch(Throwable e)
          {
            throw new MPXException(messages.getString("NoSaveCalMsg"));
          }
        }

        if ((options.getOptionFlags()&0x400L) != 0)
        {
          try
          {
            // a saved project's assignments are relinked to published resources only: the
            // resources the file brings are published with it, as the XML import does
            LinkedNodeList imported = new LinkedNodeList();
            // Resources modified during this import are collected, only when a project was read,
            // before saving, and published after the save.
            for (Object o : sandbox.getWorkingResources().getOrganizedPOs())
              if (project != null && ((LaborResource) o).isModified())
                imported.add(o);
            sandbox.saveResources(options.getOverwriteExisting(),true);
            if (!imported.isEmpty())
              ResourceMgr.publishResources(sandbox, imported.extIterator());
          }
          catch(Throwable e)
          {
            throw new MPXException(messages.getString("NoSaveResMsg"));
          }
          try
          {
            sandbox.saveCosts(options.getOverwriteExisting(),true);
          }
          catch(Throwable e)
          {
            throw new MPXException(messages.getString("NoSaveCostMsg"));
          }
          try
          {
            // Organization relationships are rebuilt after resources and costs are saved.
            OrgOrgTable.resetOrgOrg();
          }
          catch(ExtException e)
          {
            throw new MPXException(messages.getString("NoUpdateOrgPermissMsg"));
          }
        }

        // Users created by importUser are saved only when the dialog asked for them.
        if (options.getSaveUsers())
        {
          try
          {
            sandbox.saveUsers();
          }
          catch(Throwable e)
          {
            throw new MPXException(messages.getString("NoSaveUsersMsg"));
          }
        }

        importSucceeded = true;
      }
      catch (FileNotFoundException e)
      {
        // A missing file leaves importSucceeded false, so null is returned after cleanup.
        logMessage(messages.getString("MPXFileNotFoundMsg"),new Object[] {fileName});
      }
      catch (MPXException e)
      {
        // An MPXException without text follows a message already logged where it was thrown.
        if( e.getMessage()!=null && e.getMessage().length()>0)
        {
          logMessage(e.getMessage(), null);
        }
      }
      finally
      {
        // Cleanup runs on every path, including cancel: a failed unlock is ignored so
        // resetAfterImport still runs, and the two notifier events fire even if that reset fails.
        sandbox.setImportMode(false);
        try
        {
          try
          {
            sandbox.lockCalendars(false);
          }
          catch (Throwable e)
          {
          }
          sandbox.resetAfterImport();
        }
        catch (Throwable e)
        {
          logMessage(e.getMessage(), null);
        }
        finally
        {
          sandbox.getNotifier().fireEvent(this, 25);
          sandbox.getNotifier().fireEvent(this, 26);
        }
      }

      // if messages were collected, display them all
      if (messageLog != null && messageLog.length()>0)
      {
        // Shown once at the end, only when collection was on and something was logged.
        ErrorProcessing.showErrors(messageLog.toString(), messages.getString("PSNext"), null);
      }
      // A project read by a failed import is not returned.
      return importSucceeded? project : null;
    }

    /**
     * Reads an MPX file. The first pass only records which kinds of records are present; the second pass imports
     * them. The reader is closed in any case.
     * @param in - BufferedReader, an input stream
     * @param firstPass - {@code true} to only scan the record types
     */
    public void readFile(BufferedReader in, boolean firstPass)
    {
      // Both are reset on each call, so the first-pass bits and any earlier project are gone once
      // the second pass starts.
      project = null;
      importFlags = 0;
      try
      {
        // read first line to get delimiter character
        // then create tokenizer based on that delimiter
        lineNumber = 1;
        // An empty file reads nothing; the finally block still closes the reader.
        currentLine = in.readLine();
        if (currentLine == null)
          return;

        // The first line must hold three characters and then the delimiter, so "MPX,..." gives
        // ','.
        char delimiter = readDelimiter(currentLine);
        lineNumber++;
        tokenizer = new QuoteTokenizer(delimiter);

        // process each line after the first
        while ((currentLine = in.readLine()) != null)
        {
          tokenizer.setSource(currentLine);

          // Lines with no tokens are skipped without being counted.
          if (!tokenizer.hasNext())
            continue;

          String token = (String) tokenizer.next();

          // The first token must be a record number; any other token logs an error and ends the
          // pass.
          if (intParser.parse(token, null) > 0)
          {

              int recordNumber = intParser.intValue();

              // The first pass only gathers record-type bits; nothing is created.
              if (firstPass)
              {
                switch (recordNumber)
                {
                  case 20: // work schedule
                    importFlags |= 0x80;
                    break;
                  case 50: // resource
                    importFlags |= (0x400 | 0x4000);
                    break;
                  case 70: // task
                    importFlags |= 0x200;
                    break;
                  case 75: // assignment
                    importFlags |= 0x800;
                    break;
                  default: // nothing
                }
              }
              else
              {
                // records after the project header require a project
                if (recordNumber > 30 && project == null)
                {
                  // Ends the whole pass, since every later record needs the project.
                  logMessage(messages.getString("NoProjInfoMsg"),null);
                  break;
                }
                switch (recordNumber)
                {
                    case 0: // MPX header
                        skipRecordZero();
                        break;

                    case 10: // currency record
                        readCurrencyFormat();
                        break;

                    case 11: // custom field name
                        skipRecordEleven();
                        break;

                    case 12: // date & time format
                        readDateFormat();
                        break;

                    case 20: // work schedule
                        readWorkSchedule();
                        break;

                    case 25: // calendar week hours
                        readCalendarWeekHours();
                        break;

                    case 26: // exception times
                        readExceptionTimes();
                        break;

                    case 30: // project header
                        readProjectRecord();
                        break;

                    case 40: // resource field names
                        mapResourceFieldNames();
                        break;

                    case 41: // resource field ids
                        readResourceFieldIds();
                        break;

                    case 50: // resource data
                        readResourceRecord();
                        break;

                    case 51: // resource notes
                        skipRecordFiftyOne();
                        break;

                    case 55: // resource base calendar
                        readBaseCalendar();
                        break;

                    case 56: // resource calendar hours
                        readCalendarWeekDays();
                        break;

                    case 57: // resource calendar exceptions
                        readCalendarExceptions();
                        break;

                    case 60: // task field names
                        mapTaskFieldNames();
                        break;

                    case 61: // task field ids
                        readTaskFieldIds();
                        break;

                    case 70: // task data
                        readTask();
                        break;

                    case 71: // task notes
                        readTaskNotes();
                        break;

                    case 72: // task baseline data
                        skipRecordSeventyTwo();
                        break;

                    case 75: // assignment data
                        readAssignment();
                        break;

                    case 76: // assignment work data
                        skipRecordSeventySix();
                        break;

                    case 80: // calc items
                        skipRecordEighty();
                        break;

                    case 81: // find/replace data
                        skipRecordEightyOne();
                        break;

                    // A numeric but unknown record number is logged and reading goes on.
                    default:
                        Object[] args = new Object[] {token, new Integer(lineNumber)};
                        logMessage(messages.getString("BadRecordNumMsg"),args);
                        break;

                }
              }
              // Counted only for lines that start with a record number.
              lineNumber++;
          }
          else
          {
            Object[] args = new Object[] {token, new Integer(lineNumber)};
            logMessage(messages.getString("BadRecordNumMsg"),args);
            // Ends the pass; no later line is read.
            break;
          }
        }
      }
      catch (EOFException e)
      {
        logMessage(messages.getString("EOFMsg"),null);
      }
      catch (IOException e)
      {
        logMessage(messages.getString("ReadErrorMsg"),null);
      }
      finally
      {
        try
        {
          // Closing happens whether reading finished, stopped early or failed.
          in.close();
        }
        catch (Throwable thrown)
        {
        } // ignore if already closed
      }

      // Deferred values exist only on the second pass and are applied after the reader is closed,
      // even when reading stopped early, to the project read (none when it stopped before one).
      if (!firstPass && project != null)
        applyExtraData();
    }

    /**
     * Each next* helper consumes one token and returns the given default only when the line has no
     * more tokens; nextInt, nextTime and nextDate also return the default when the token does not
     * parse, the token still being used up.
     */
    private String nextString(String altValue)
    {
      if (tokenizer.hasNext())
      {
        return (String) tokenizer.next();
      }
      return altValue;
    }

    /**
     * Only the token's first character is kept.
     */
    private char nextChar(char altValue)
    {
      if (tokenizer.hasNext())
      {
        return ((String) tokenizer.next()).charAt(0);
      }
      return altValue;
    }

    private int nextInt(int default_value)
    {
      if (tokenizer.hasNext())
      {
        String token = (String) tokenizer.next();
        if (intParser.parse(token, null) > 0)
        {
          return intParser.intValue();
        }
      }
      return default_value;
    }

    /**
     * adjust picks the parser's adjusted time instead of the plain one; the schedule readers use
     * it for the ends of ranges.
     */
    private long nextTime(long default_value, boolean adjust)
    {
      if (tokenizer.hasNext())
      {
        String token = (String) tokenizer.next();
        if (timeParser.parse(token, null) > 0)
        {
          return adjust? timeParser.getAdjustedTime():timeParser.getTime();
        }
      }
      return default_value;
    }

    /**
     * readExceptionTimes treats the returned value as milliseconds, dividing it by 86,400,000 to
     * get day numbers.
     */
    private long nextDate(long default_value)
    {
      if (tokenizer.hasNext())
      {
        String token = (String) tokenizer.next();
        if (dateParser.parse(token, null) > 0)
        {
          return dateParser.getLongValue();
        }
      }
      return default_value;
    }

    // the delimiter is the character following "MPX" in the first line
    private char readDelimiter(String aline)
    {
      // The character right after the three-letter tag.
      return aline.charAt(3);
    }

    // skip the MPX header line
    private void skipRecordZero()
    {
        return;
    }

    // read the currency format
    // "10",<currency symbol>,<symbol placement>,<currency digits>,<thousands separator>,<decimal separator>
    private void readCurrencyFormat()
    {

        // Defaults for missing columns: symbol "$", placement 0, two digits, ',' and '.'; the
        // digits value is read to pass its column but is not applied.
        String currencySymbol = nextString("\u0024");
        int locationFlags = nextInt(0);
        int sigdigits = nextInt(2);
        char thousandsSeparator = nextChar(',');
        char decimalSeparator = nextChar('.');

        // The decimal and the monetary separator are set to the same character.
        DecimalFormatSymbols dcfSymbols = new DecimalFormatSymbols();
        dcfSymbols.setCurrencySymbol(currencySymbol);
        dcfSymbols.setMonetaryDecimalSeparator(decimalSeparator);
        dcfSymbols.setDecimalSeparator(decimalSeparator);
        dcfSymbols.setGroupingSeparator(thousandsSeparator);

        // Each placement code selects a pattern differing only in whether the fixed symbol text
        // sits before or after the number and whether a space separates them; any code other than
        // 0, 2 or 3 uses the prefix form without a space.
        switch (locationFlags)
        {
            case 0:
                costRateFormat.setPattern("\u00ef\u00bf\u00bd #,##0.00");
                break;

            case 2:
                costRateFormat.setPattern("#,##0.00 \u00ef\u00bf\u00bd");
                break;

            case 3:
                costRateFormat.setPattern("#,##0.00\u00ef\u00bf\u00bd");
                break;

            default:
                costRateFormat.setPattern("\u00ef\u00bf\u00bd#,##0.00");
                break;
        }

        costRateFormat.setSymbols(dcfSymbols);

        return;
    }

    // skip reading the custom field name table
    // "11",<field ID>,<locale ID>,<field name>
    private void skipRecordEleven()
    {
        return;
    }

    // reading date/time formats
    // "12",<standard date format>,<12-hr or 24-hr>,<current day start>,<date separator>,<time separator>,
    //      <am text>,<pm text>,<current day start>
    private void readDateFormat()
    {

        String datePattern;
        String patternSep;
        String timePattern;
        String timeSep;

        // Tokens are consumed in record order; the time format, both day-start values and the
        // am/pm texts are read only to pass their columns.
        int dateOrder = nextInt(0);
        int timeFormat = nextInt(0);
        int dayStart = nextInt(8 * 60);

        patternSep = nextString("/");
        timeSep = nextString(":");
        String amtext = nextString("am");
        String pmtext = nextString("pm");

        dayStart = nextInt(0); // not needed is duplicate

        // Example: order 1 with date separator "." and time separator ":" gives "dd.MM.yy hh:mm
        // a"; order 0 or any unknown order puts the month first.
        switch (dateOrder)
        {
            case 1: // DMY
                datePattern = "dd" + patternSep + "MM" + patternSep + "yy";
                break;

            case 2: // YMD
                datePattern = "yy" + patternSep + "MM" + patternSep + "dd";
                break;

            case 0: // MDY
            default:
                datePattern = "MM" + patternSep + "dd" + patternSep + "yy";
                break;
        }

        // always 12-hour time with AM/PM
        timePattern = "hh" + timeSep + "mm a"; // ignore timeFomat

        dateFormat.setPattern(datePattern + " " + timePattern);

        return;
    }

    // reads a work schedule
    // "20",<work schedule name>
    private void readWorkSchedule()
    {

        String scheduleName;
        scheduleName = null;

        // Schedule records are ignored unless work schedules were selected (bit 0x80).
        if ((options.getOptionFlags() & 0x80L) == 0)
            return;

        // is there any more to read?
        if (tokenizer.hasNext())
        {

            scheduleName = (String) tokenizer.next();

            // A schedule of that name is reused but cleared, so the following 25 and 26 records
            // define it afresh; a new one is inserted in sorted order. With no name column
            // currentSchedule keeps its previous value and following records go to it.
            currentSchedule = (WorkSchedule) sandbox.getWorkSchedules().getByName(scheduleName);
            if (currentSchedule == null)
            {
                currentSchedule = new WorkSchedule(sandbox.getCalendarContext(), scheduleName);
                sandbox.getWorkSchedules().insertSorted((NamedItem) currentSchedule);
            }
            currentSchedule.clear();
        }
        return;
    }

    // defines a day's working hours
    // "25",<day of week>,<range start>,<range end>,<range start>,<range end>,<range start>,<range end>,
    //      <range start>,<range end>,<range start>,<range end>
    private void readCalendarWeekHours()
    {

        int calendarDay;
        long[] hours;

        // This also serves 56 records, so resource hours need bit 0x80 as well as 0x400.
        if ((options.getOptionFlags() & 0x80L) == 0)
            return;

        // day of week 1..7 -- get token and convert
        calendarDay = nextInt(-1);

        // Day 1..7 becomes index 0..6; anything else, including a missing or unparsed value, drops
        // the record.
        if (calendarDay < 1 || calendarDay > 7)
            return;
        calendarDay--;

        // pick up ranges one pair at a time
        // "nextTime" will return the default value if no token is present

        hours = new long[10];
        // Up to five start/end pairs fill hours[0..9]; at the first missing start the pair gets
        // the sentinel and the sentinel minus one, and reading stops. Example: two ranges leave
        // hours[4] = -9999999999, hours[5] = -10000000000 and the later entries 0.
        for (int i = 0; i < 9; i += 2)
        {
            hours[i] = nextTime(-9999999999L, false);
            if (hours[i] == -9999999999L)
            {
                hours[i + 1] = hours[i] -1;
                break;
            }
            // A missing or unparsed end also gets the sentinel value.
            hours[i + 1] = nextTime(-9999999999L, true);
        }
        currentSchedule.setDayRangesMillis(sandbox.getCalendarContext(),calendarDay, hours, true);
        return;
    }

    // defines an exception period for the resource
    // "26",<start date>,<end date>,<working?>,<range start>,<range end>,<range start>,<range end>,
    //        <range start>,<range end>,<range start>,<range end>
    private void readExceptionTimes()
    {

        // get dates
        long date1;
        long date2;

        long[] hours;
        boolean working;

        // Exception records need bit 0x80; 57 records come here too.
        if ((options.getOptionFlags() & 0x80L) == 0)
            return;

        // start date
        date1 = nextDate(-1);

        // end date
        date2 = nextDate(date1);

        // is this exception "working" or not, default to not working (0="no" 1="yes")
        working = (nextInt(-1) == 1);

        // work time ranges -- four start/end pairs
        hours = new long[8];

        // pick up ranges one pair at a time
        // "nextTime" will return the default value if no token is present
        if (working)
        {
            // Missing or unparsed times stay -1, so such a pair fails the start < end test below
            // and adds no slot.
            for (int i = 0; i < 8; i += 2)
            {
                hours[i] = nextTime(-1, false);
                hours[i + 1] = nextTime(-1, true);

                // an end time of 0:00 means midnight
                if (hours[i + 1] == 0)
                    hours[i + 1] = 86400000L;
            }
        }

        // Dates become whole day numbers. Example: dates on days 19000 and 19001 with one range
        // 08:00–12:00 give two slots, each from day × 86,400,000 + 28,800,000 to day × 86,400,000
        // + 43,200,000.
        int startDay = (int) (date1 / 86400000L);
        int endDay = (int) (date2 / 86400000L);

        SlotLinkedList slots;
        slots = new SlotLinkedList();

        // for each date in the range add its work time ranges
        for (int calendarDay = startDay; calendarDay <= endDay; ++calendarDay)
        {
            // if there is a period, then set the default work time ranges for period.
            if (working)
            {
                // A non-working exception adds no slot, so its range is passed with an empty slot
                // list.
                for (int i = 0; i < 8; i += 2)
                {
                    if (hours[i] < hours[i + 1])
                    {
                        slots.add(new LongSlot(calendarDay * 86400000L + hours[i], calendarDay
                                * 86400000L + hours[i + 1]));
                    }
                }
            }
        }

        // The range ends one day past date2 so the end date is included; a missing end date
        // defaults to the start date, giving a one-day exception.
        currentSchedule.addExceptionRanges(sandbox.getCalendarContext(),date1, date2+86400000L, slots);
        return;
    }

    // reads the project header record
    // "30",<project fields>...
    private void readProjectRecord()
    {

        // set up the fields of the project record
        if (projectFields == null)
        {
          // Fixed column layout: 1 name, 3 manager, 4 work schedule, 5 scheduled start in the
          // file's date format; columns 2 and 6–9 are skipped, and columns past the ninth are
          // ignored because the loop stops at the end of the layout.
          projectFields = new LinkedNodeList();
          projectFields.addLast2(new InputItem(sandbox.getProjectFields().nameField, null, 0, false));
          projectFields.addLast2(null);
          projectFields.addLast2(new InputItem(sandbox.getProjectFields().manager1Field, null, 0, false));
          projectFields.addLast2(new InputItem(sandbox.getProjectFields().workScheduleField, null, 0, false));
          projectFields.addLast2(new InputItem(sandbox.getProjectFields().scheduledStartField, dateFormat, 0, false));
          projectFields.addLast2(null);
          projectFields.addLast2(null);
          projectFields.addLast2(null);
          projectFields.addLast2(null);
        }

        // initialize the project
        if (project == null)
        {
          // Only the first project header creates a project; later headers write into the same
          // one.
          // a new project in its working version, as the planner's New makes one
          project = new Project(sandbox, true, 1);
          // The new project gets full access and the sandbox default organization as its only
          // performing organization.
          project.getAccess().grantFullAccess();
          PerformingOrgs orgs = new PerformingOrgs();
          orgs.add(sandbox.getDefaultOrganization());

          project.setPerformingOrgs(orgs);
        }

        String token;

        ExtIterator li = projectFields.nodeIterator();
        li.reset();
        // Each token is written to the project; a value the field rejects is logged with its line
        // and the rest of the record is still read.
        while (tokenizer.hasNext() && li.hasNext())
        {
          token = (String) tokenizer.next();
          InputItem tf = (InputItem) li.current();

          if (tf != null)
          {
            try
            {
              tf.field.putData(sandbox, project, token, null, tf.format);
            }
            catch (FieldPutDataException e)
            {
              Object[] args = new Object[] {token, tf.field.getName(), new Integer(lineNumber)};
              logMessage(messages.getString("FldErrMsg"),args);
            }
          }
          li.next();
        }
        return;
    }

    /**
     * Maps an MPX resource field number to a sandbox field or pseudo field with its format;
     * resource columns always use mode 0, so they are written at once and never deferred.
     */
    private void addResourceField(int pid)
    {
        Field resourceField = null;
        FieldFormat format = null;
        int mode = 0;

        switch (pid)
        {
            case 1: // resource name
                resourceField = sandbox.getResourceFields().nameField;
                break;
            case 4: // resource code
                resourceField = sandbox.getResourceFields().idField;
                break;
            case 40: // resource id
                resourceField = sandbox.getResourceFields().numField;
                break;
            case 41: // resource units
                resourceField = sandbox.getResourceFields().availRateField;
                format = rateFormat;
                break;
            case 42: // resource standard cost rate
                resourceField = standardRateField;
                format = costRateFormat;
                break;
            case 44: // resource per use cost
                resourceField = costPerUseField;
                format = costRateFormat;
                break;
            case 48: // resource calendar
                resourceField = resourceCalendarField;
                break;
            case 49: // resource unique Id
                resourceField = sandbox.getResourceFields().internalIdField;
                break;
            default:
                break;
        }

        // unknown fields are kept as placeholders so the positions match
        resourceFields.addLast2(resourceField == null? null:
                        new InputItem(resourceField, format, mode, false));
    }

    // map a set of names to resource field IDs
    // "40",<field name>,<field name>,...
    private void mapResourceFieldNames()
    {
        HashMap fieldNames;

        // Skipped once a 41 record has set the layout. Example: names Name, Notes, ID give [name
        // field, null, number field], unknown names becoming placeholders.
        if (!resourceFieldsRead)
        {
            fieldNames = new HashMap(7);

            fieldNames.put("Name", new Integer(1));
            fieldNames.put("Code", new Integer(4));
            fieldNames.put("ID", new Integer(40));
            fieldNames.put("Max Units", new Integer(41));
            fieldNames.put("Standard Rate", new Integer(42));
            fieldNames.put("Cost Per Use", new Integer(44));
            fieldNames.put("Base Calendar", new Integer(48));
            fieldNames.put("Unique ID", new Integer(49));
            // Clearing makes a repeated 40 record replace the layout rather than extend it.
            resourceFields.clear();

            Object fid;
            String token;
            while (tokenizer.hasNext())
            {
                token = (String) tokenizer.next();
                fid = fieldNames.get(token);
                addResourceField(fid == null? 0:((Integer)fid).intValue());
            }
        }
    }

    // map a set of IDs to resource field IDs
    // "41",<field id>,<field id>,...
    private void readResourceFieldIds()
    {
        String token;

        // Always replaces the layout; a token that is not a number adds no entry, so every column
        // after it maps one position earlier.
        resourceFields.clear();

        while (tokenizer.hasNext())
        {
            token = (String) tokenizer.next();
            if (intParser.parse(token, null) > 0)
            {
                addResourceField(intParser.intValue());
            }
        }
        resourceFieldsRead = true;
    }

    /**
     * Creates a user for a new resource's person unless one exists: people with an external id are
     * matched on it, and the id ADMIN is never imported; people without one are matched on display
     * name. New users only join the sandbox list; importProject saves them.
     */
    private void importUser(Person person)
    {

      BasicUser user;
      String externalId = person.getExternalId();
      if(externalId.length()>0)
      {
        if(externalId.equals("ADMIN")) return;
        user = sandbox.getUsers().findByExternalId(externalId);
      }
      else
      {
        String name = person.getPersonName().getDisplayName();
        user = sandbox.getUsers().findByDisplayName(name);
      }

      if( user == null)
      {
        User newUser = new User(sandbox,person);
        newUser.setDBstate(2);
        sandbox.getUsers().addUser((BasicUser)newUser);
      }
      return;
    }

    /**
     * Records the counterpart of a resource that could not be written, so assignments naming its
     * ID still find an object; without a counterpart the ID stays unmapped.
     */
    private void mapResource(int id, Resource resource)
    {
      resource = (Resource)resource.getOtherMe();
      if(resource!=null)
      {
        resourcesById.put(new Integer(id), resource);
      }
    }

    // define a record describing a resource
    // "50",<resource fields>...
    private void readResourceRecord()
    {
        // Resource records need bit 0x400.
        if ((options.getOptionFlags() & 0x400L) == 0)
          return;

      String name = null;
      int id = -1;
      try
      {
        // Both rate pseudo fields are reset so a column missing from this record cannot inherit
        // the previous record's rate.
        standardRateField.putCurrentData((FieldSandbox) sandbox, (FieldDataProvider) null, (Slot) null,
                (FieldContext) null);
        costPerUseField.putCurrentData((FieldSandbox) sandbox, (FieldDataProvider) null, (Slot) null,
                (FieldContext) null);
      }
      catch (FieldPutDataException e)
      {
        // should not be able to fail. Do nothing.
      }

      // first scan: pick up name, id and rates
      String token;
      InputItem tf;
      ExtIterator li = resourceFields.nodeIterator();
      li.reset();
      // First scan: only the name, the ID number and the two rates are taken, to choose between
      // resource and cost before anything is written.
      while (tokenizer.hasNext() && li.hasNext())
      {
        token = (String) tokenizer.next();
        tf = (InputItem) li.next();
        if (tf != null)
        {
          if (tf.field == sandbox.getResourceFields().nameField)
          {
            name = token;
          }
          else if (tf.field == sandbox.getResourceFields().numField)
          {
            if (intParser.parse(token, null) > 0)
            {
              id = intParser.intValue();
            }
          }
          else if (tf.field == standardRateField)
          {
            try
            {
              standardRateField.putData(sandbox, null, token, null, tf.format);
            }
            catch (FieldPutDataException e)
            {
              // cost rate values. Do nothing.
            }
          }
          else if (tf.field == costPerUseField)
          {
            try
            {
              costPerUseField.putData(sandbox, null, token, null, tf.format);
            }
            catch (FieldPutDataException e)
            { // cost rate values, don't care. Do Nothing
            }
          }
        }
      }

      // a resource with only a per use cost is imported as a cost
      boolean useCost = false;
      // Example: standard rate 0 and per-use 25 give a cost at 25 per unit; standard rate 40 gives
      // a labor resource at 40 whatever the per-use value; both 0 give a labor resource at 0.
      double rate = ((FieldCostRateData) standardRateField.fetchData((FieldSandbox) sandbox, (FieldDataProvider) null,
              (Slot) null)).getRate();
      if (rate == 0)
      {
        rate = ((FieldCostRateData) costPerUseField.fetchData((FieldSandbox) sandbox, (FieldDataProvider) null,
                (Slot) null)).getRate();
        if (rate != 0)
          useCost = true;
      }

      // check if there is a similar resource/cost
      boolean existing = false;
      // Only named non-cost records can claim an existing resource; each claim removes it from the
      // map, so two records with the same name take two different resources. This relies on
      // existingResources, which importProject builds under the same 0x400 flag.
      LaborResource resource = null;
      if ((name != null) && !useCost)
        resource = existingResources.takeResource(name);

      // create a new resource unless an existing one with the same name is available
      if (resource == null)
      {
        // create the new resource, as the Resources tab makes one: active, its rates from the
        // start, a working copy
        resource = new LaborResource(options.getDefaultOrganization(), null, null, sandbox, 1);
        resource.setVersion(1);
        resource.setUnitType(1);
      }
      else
      {
        existing = true;// existing is true only when the name matches
        // An existing resource without write permission is only mapped for assignments; none of
        // its fields are touched.
        if (!resource.getOrganization().canWriteResources())
        {
          logMessage(messages.getString("ResExistsButNoAccess"), new Object[] {name});
          mapResource(id, resource);
          return;
        }
      }

      // second scan: read the fields into the resource
      tokenizer.setSource(currentLine);
      // With setSource above this restarts the same line for the second scan; this call drops the
      // record number.
      tokenizer.next(); // record number

      // Must initialize standard rate field prior to trying to read it
      try
      {
        standardRateField.putCurrentData((FieldSandbox) sandbox, (FieldDataProvider) null, (Slot) null,
                (FieldContext) null);
        costPerUseField.putCurrentData((FieldSandbox) sandbox, (FieldDataProvider) null, (Slot) null,
                (FieldContext) null);
      }
      catch (FieldPutDataException e)
      {
        // should not be able to fail. Do nothing.
      }

      boolean abort = false;
      li = resourceFields.nodeIterator();
      li.reset();
      while (tokenizer.hasNext() && li.hasNext())
      {
        token = (String) tokenizer.next();
        tf = (InputItem) li.next();

        // Every mapped column is written, except that a reused resource keeps its existing name.
        if ((tf != null) && !(existing && (tf.field == sandbox.getResourceFields().nameField)))
        {
          try
          {
            tf.field.putData(sandbox, resource, token, null, tf.format);
          }
          catch (FieldPutDataException e)
          {
            // A number the field refuses marks the record for the one-time warning instead of a
            // per-field message.
            if (tf.field == sandbox.getResourceFields().numField)
            {
              abort = warnNewResource;
            }
            else
            {
              Object[] args = new Object[] {token, tf.field.getName(), new Integer(lineNumber)};
              logMessage(messages.getString("FldErrMsg"),args);
            }
          }
        }
      }
      if (abort == true)
      {
        logMessage(messages.getString("NewResNumMsg"),null);
        warnNewResource = false;
      }

      // build a Cost or Resource

      PersistentObject resCost;
      if (!useCost)
      {
        // The standard rate from the first scan is applied.
        resource.setRate(sandbox.getRateContext(), rate);
        // A reused resource gets DB state 3 and keeps its id; a new one gets a fresh internal id
        // and DB state 2, joins the sandbox, and with user saving on its person gets a user.
        if (existing)
          resource.setDBstate(3);
        else
        {
          resource.setInternalId(Client.allocateId());
          resource.setDBstate(2);
          sandbox.addResource(resource);
          if (options.getSaveUsers()) 
          {
            importUser(resource.getPerson());
          }
        }
        // The persistent counterpart, not the working object, is what assignments later receive.
        resCost = sandbox.getPersistentResource(resource);
        currentResource = (LaborResource) resource;
        currentCost = null;
      }
      else
      {
        // The per-use amount becomes the rate on the unit scale and is copied into the cost below.
        resource.setRateWithScale(sandbox.getRateContext(), rate, TimeScale.unit);
        Cost cost = sandbox.getCosts().findByName(name);
        if (cost == null)
        {
          long costId;
          // A new cost takes a fresh object id when the record reused an existing resource,
          // otherwise the resource's internal id, which a Unique ID column (field 49) fills in the
          // second scan.
          if (existing)
          {
            costId = Client.newObjectId();
          }
          else
          {
            costId = resource.getInternalId();
          }
          cost = new Cost(sandbox, costId);
          // The cost organization is set on the resource so copyFromResource carries it into the
          // cost.
          if (options.getCostOrganization() != null)
            resource.setOrganization(options.getCostOrganization());
          cost.setUnitType(1);
          cost.setDBstate(2);
        }
        else
        {
          // An existing cost whose organization denies writing is only mapped for assignments and
          // left unchanged.
          if (!resource.getOrganization().canWriteCosts())
          {
            logMessage(messages.getString("CostExistsButNoAccess"), new Object[] {name});
            mapResource(id, resource);
            return;
          }
          cost.setDBstate(3);
        }
        cost.copyFromResource(resource);
        sandbox.addCost(cost);
        resCost = sandbox.getPersistentCost(cost);
        currentCost = cost;
        currentResource = null;
      }
      Integer key = new Integer(id);
      // Example: ID 3 and name Welder give the key "3 Welder", later the name of the resource's
      // own schedule; a missing ID gives -1 and a missing name gives "null".
      currentResourceKey = key+" "+name;
      // A later record with the same ID replaces this mapping.
      resourcesById.put(key, resCost);
      return;
    }

    // define a text notes associated with a resource
    // "51",<resource unique id>,<text>
    private void skipRecordFiftyOne()
    {
        return;
    }

    // creates the current resource's own work schedule on first use
    private void applyWorkSchedule()
    {
        // Acts only while currentSchedule is null, which readBaseCalendar sets: the first call per
        // resource copies baseSchedule, or reuses a schedule already named by the key, and assigns
        // it; later calls keep using that schedule. If no 55 record ran for this resource, the
        // schedule already current receives the changes.
        if( currentSchedule == null)
        {
            currentSchedule = (WorkSchedule) sandbox.getWorkSchedules().getByName(currentResourceKey);
            if (currentSchedule == null)
            {
                currentSchedule = new WorkSchedule(baseSchedule);
                currentSchedule.setName(currentResourceKey);
                sandbox.getWorkSchedules().insertSorted((NamedItem) currentSchedule);
            }
            if (currentResource != null)
              currentResource.setWorkSchedule(currentSchedule);
            else if (currentCost != null)
              currentCost.setWorkSchedule(currentSchedule);
        }
    }

    // define a resource's base calendar
    // "55",<base calendar name>,<sunday>,<monday>,<tueday>,<wedday>,<thurday>,<friday>,<saturday>
    private void readBaseCalendar()
    {
        String calendarName;
        if ((options.getOptionFlags() & 0x400L) == 0)
          return;

        // the resource's own schedule is created on demand
        currentSchedule = null;
        // With no current resource or cost, for example after a skipped record, there is nothing
        // to attach a calendar to.
        if (currentResource == null && currentCost == null)
            return;
        calendarName = nextString("");
        // The named calendar is assigned as it is; a private copy is made only when a day flag
        // changes a day.
        baseSchedule =  (WorkSchedule) sandbox.getWorkSchedules().getByName(calendarName);
        if (baseSchedule != null)
        {
          if (currentResource != null)
            currentResource.setWorkSchedule(baseSchedule);
          else if (currentCost != null)
            currentCost.setWorkSchedule(baseSchedule);
            // pick up the hours for each day: 0 non-working, 1 default hours, otherwise as the base calendar

            int value;
            // Seven day flags, Sunday first; a missing flag defaults to 2 and keeps the base day.
            // Example: 0,1,1,1,1,1,0 gives a copy with Sunday and Saturday off and weekdays at
            // 8–12 and 13–17.
            for (int i = 0; i < 7; i++)
            {
                value = nextInt(2);
                if (value == 0)
                {
                    applyWorkSchedule();
                    currentSchedule.clearDay(sandbox.getCalendarContext(), i);
                }
                else if (value == 1)
                {
                    applyWorkSchedule();
                    int [] defaulthours = new int[4];
                    defaulthours[0] = 8;
                    defaulthours[1] = 12;
                    defaulthours[2] = 13;
                    defaulthours[3] = 17;
                    currentSchedule.setDayHours(sandbox.getCalendarContext(), i, defaulthours);
                }
            }
        }
        else
        {
            // An unknown calendar name leaves the resource's schedule unchanged and logs the name
            // with its line.
            Object[] args = new Object[] {calendarName, new Integer(lineNumber)};
            logMessage(messages.getString("BaseCalNotFoundMsg"),args);
        }
        return;
    }

    /**
     * A 56 record is parsed like a 25 record but targets the current resource's own schedule,
     * created on first need.
     */
    private void readCalendarWeekDays()
    {
        if ((options.getOptionFlags() & 0x400L) == 0)
          return;

        applyWorkSchedule();
        readCalendarWeekHours();
        return;
    }

    /**
     * A 57 record is parsed like a 26 record, on the same resource schedule.
     */
    private void readCalendarExceptions()
    {
        if ((options.getOptionFlags() & 0x400L) == 0)
          return;

        applyWorkSchedule();
        readExceptionTimes();
        return;
    }

    // add the received field ID to the list of fields to read or ignore
    private void addTaskField(int pid)
    {
        boolean mandatory = false;
        Field taskField = null;
        FieldFormat format = null;
        int mode = 0;

        // Mode 0 writes the column at once; modes 1 (outline level, baseline dates), 2
        // (predecessor and successor numbers) and 3 (% complete) are deferred and applied in that
        // order after the whole file is read, so levels are in place before links and links before
        // progress. Only % complete asks for a project flush after each value.
        switch (pid)
        {
            case 1: // task name
                taskField = sandbox.getTaskFields().nameField;
                break;

            case 2: // WBS
                taskField = sandbox.getTaskFields().wbsField;
                break;

            case 3: // outline level
                taskField = sandbox.getTaskFields().outlineLevel;
                mode = 1;
                break;

            case 40: // duration
                taskField = sandbox.getTaskFields().durationField;
                format = durationFormat;
                break;

            case 44: // % complete
                taskField = sandbox.getTaskFields().percentCompleteField;
                mode = 3;
                mandatory = true;
                break;

            case 56: // Baseline Start
                taskField = sandbox.getTaskFields().baselineStart;
                format = dateFormat;
                mode = 1;
                break;

            case 57: // Baseline Finish
                taskField = sandbox.getTaskFields().baselineFinish;
                format = dateFormat;
                mode = 1;
                break;

            case 58: // Actual Start Date
                taskField = sandbox.getTaskFields().actualStart;
                format = dateFormat;
                break;

            case 68: // constraint date
                taskField = constraintDateField;
                format = dateFormat;
                break;

            case 70: // predecessors
                taskField = sandbox.getTaskFields().predecessorNums;
                mode = 2;
                break;

            case 71: // suceessors
                taskField = sandbox.getTaskFields().successorNums;
                mode = 2;
                break;

            case 90: // ID
                taskField = sandbox.getTaskFields().numField;
                break;

            case 91: // constraint type
                taskField = constraintTypeField;
                break;

            case 92: // delay
                taskField = sandbox.getTaskFields().startDelay;
                format = durationFormat;
                break;

            case 98: // unique ID
                taskField = sandbox.getTaskFields().idField;
                break;

            default:
                break;
        }

        taskFields.addLast2(taskField == null? null:
                        new InputItem(taskField, format, mode, mandatory));
    }

    // map a set of names to task field IDs
    // "60",<field name>,<field name>,...
    private void mapTaskFieldNames()
    {
        HashMap fieldNames;

        // Same rules as mapResourceFieldNames: ignored after a 61 record, unknown names become
        // placeholders.
        if (!taskFieldsRead)
        {
            fieldNames = new HashMap(15);
            fieldNames.put("Name", new Integer(1));
            fieldNames.put("WBS", new Integer(2));
            fieldNames.put("Outline Level", new Integer(3));

            fieldNames.put("Duration", new Integer(40));
            fieldNames.put("% Complete", new Integer(44));
            fieldNames.put("Baseline Start", new Integer(56));
            fieldNames.put("Baseline Finish", new Integer(57));
            fieldNames.put("Actual Start", new Integer(58));
            fieldNames.put("Constraint Date", new Integer(68));
            fieldNames.put("Predecessors", new Integer(70));
            fieldNames.put("Successors", new Integer(71));
            fieldNames.put("ID", new Integer(90));
            fieldNames.put("Constraint Type", new Integer(91));
            fieldNames.put("Delay", new Integer(92));
            fieldNames.put("Unique ID", new Integer(98));

            taskFields.clear();

            Object fid;
            String token;
            while (tokenizer.hasNext())
            {
                token = (String) tokenizer.next();
                fid = fieldNames.get(token);
                addTaskField(fid == null? 0:((Integer)fid).intValue());
            }
        }
    }

    // map a set of IDs to task field IDs
    // "61",<field ID>,<field ID>,...
    private void readTaskFieldIds()
    {
        String token;

        // Replaces the layout; non-numeric tokens add no entry.
        taskFields.clear();
        while (tokenizer.hasNext())
        {
            token = (String) tokenizer.next();
            if (intParser.parse(token, null) > 0)
            {
                addTaskField(intParser.intValue());
            }
        }
        taskFieldsRead = true;
    }

    // define tasks
    // "70",<task fields>...
    private void readTask()
    {
        // Task records need bit 0x200.
        if ((options.getOptionFlags() & 0x200L) == 0)
          return;

        // create the task
        Task task = new Task(sandbox, project, false);

        // The shared id and name data give each new task its first id and name; the file columns
        // overwrite them afterwards.
        if (taskIdData == null)
        {
          taskIdData = new FieldIntegerData();
          taskIdData.invalidate();
        }
        else
        {
          taskIdData.refresh();
        }
        if (taskNameData == null)
        {
          taskNameData = new FieldStringData();
          taskNameData.invalidate();
        }
        else
        {
          taskNameData.refresh();
        }

        task.setTaskId(String.valueOf(taskIdData.intValue()));
        task.setName7(taskNameData.format2((FieldFormat) null));

        // The task joins the project before its columns are written and is removed again if its ID
        // turns out to be 0.
        project.addTask(task);

        try
        {
          // Reset so a task without constraint columns cannot inherit the previous task's
          // constraint.
          constraintDateField.putCurrentData((FieldSandbox) sandbox, (FieldDataProvider) null, (Slot) null,
                  (FieldContext) null);
          constraintTypeField.putCurrentData((FieldSandbox) sandbox, (FieldDataProvider) null, (Slot) null,
                  (FieldContext) null);
        }
        catch (FieldPutDataException e)
        {
          // should not be able to fail. Do nothing.
        }

        String token;
        InputItem tf;
        ExtIterator li = taskFields.nodeIterator();
        li.reset();
        while (tokenizer.hasNext() && li.hasNext())
        {
          token = (String) tokenizer.next();
          tf = (InputItem) li.current();

          if (tf != null)
          {
            // Columns before the ID column have already been written or queued when ID 0 is found;
            // currentTask keeps the previous task, so following 71 and 75 records attach to it.
            if ((tf.field == sandbox.getTaskFields().numField) && (intParser.parse(token, null) > 0)
                    && (intParser.intValue() == 0))
            {
              // a task with ID 0 is not imported
              project.deleteTask(task);
              return;
            }
            else if (tf.mode > 0)
            {
              // Queued with its target task and the current line number.
              extraData.addLast2(new ExtraData(task, tf, token));
            }
            else
            {
              try
              {
                tf.field.putData(sandbox, task, token, null, tf.format);
              }
              catch (FieldPutDataException e)
              {
                Object[] args = new Object[] {token, tf.field.getName(), new Integer(lineNumber)};
                logMessage(messages.getString("FldErrMsg"),args);
              }
            }
          }
          li.next();
        }

        // a "start no earlier than" constraint with a date is applied to the task
        long cd = ((FieldDateData) constraintDateField.fetchData((FieldSandbox) sandbox,
                (FieldDataProvider) null, (Slot) null)).getLongValue();

        // Only a given constraint date (not -1) with the type text "start no earlier than", in any
        // letter case, is applied, through setEarlyFinish; other types are ignored.
        if (cd != -1)
        {
            if (((FieldStringData) constraintTypeField.fetchData((FieldSandbox) sandbox,
                    (FieldDataProvider) null, (Slot) null)).toString().equalsIgnoreCase("start no earlier than"))
            {
                task.setEarlyFinish(cd);
            }
        }

        // save the current Task;
        currentTask = task;
        return;
    }

    // define a text notes associated with a task unique id
    // INPUT : "71",<task unique id>,<text>
    // OUTPUT: set the notes of the current task to the given text.
    private void readTaskNotes()
    {
        if ((options.getOptionFlags() & 0x200L) == 0)
          return;

        // Applies to the task of the most recent accepted 70 record; the first token after the
        // record number becomes the notes, empty when absent.
        if (currentTask != null)
            currentTask.setNotes(nextString(""));
    }

    // define baseline data (SKIP this one for now)
    // "72",<task unique ID>,<baseline start>,<baseline finish>,<? baseline work>,<? baseline cost>
    private void skipRecordSeventyTwo()
    {
        return;
    }

    // reads an assignment of a resource or cost to the current task
    // "75",<assignment fields>...
    private void readAssignment()
    {
        if ((options.getOptionFlags() & 0x800L) == 0)
          return;

        // Fixed column layout: 1 resource ID, 2 units percent, 3 total work, 4 baseline work and 8
        // baseline cost (level 1), 5 actual work, 9 actual cost and 12 remaining delay (level 3),
        // 10 start and 11 finish into pseudo fields; 6, 7 and 13 are skipped.
        if (assignmentFields == null)
        {
            assignmentFields = new LinkedNodeList();
            assignmentFields.addLast2(new InputItem(sandbox.getAssignmentFields().resourceReferenceField, null, 0, false)); // resource id
            assignmentFields.addLast2(new InputItem(sandbox.getAssignmentFields().allocatedPercentField, null, 0, false));
            assignmentFields.addLast2(new InputItem(sandbox.getAssignmentFields().totalEffortField, null, 0, false));
            assignmentFields.addLast2(new InputItem(sandbox.getAssignmentFields().baselineEffortField, null, 1, false));
            assignmentFields.addLast2(new InputItem(sandbox.getAssignmentFields().actualEffortField, null, 3, false));
            assignmentFields.addLast2(null);
            assignmentFields.addLast2(null);
            assignmentFields.addLast2(new InputItem(sandbox.getAssignmentFields().baselineCostField, costRateFormat, 1, false));
            assignmentFields.addLast2(new InputItem(sandbox.getAssignmentFields().actualCostField, costRateFormat, 3, false));
            assignmentFields.addLast2(new InputItem(assignmentStartField, dateFormat, 0, false)); //start date
            assignmentFields.addLast2(new InputItem(assignmentFinishField, dateFormat, 0, false)); // Finish date
            assignmentFields.addLast2(new InputItem(sandbox.getAssignmentFields().remainingDelayField, durationFormat, 3, false));
            assignmentFields.addLast2(null);
        }

        // start with a labor assignment; it becomes a non-labor one if the resource is a cost
        LaborAssignment baseType = new LaborAssignment(sandbox, currentTask, (LaborResource)null);
        // Every assignment starts as this labor assignment with day scales and distribution type
        // 2; when the resource is a cost its values are copied into a non-labor assignment.
        baseType.setDistributionType(2);
        baseType.setCostTimeScale(TimeScale.day);
        baseType.setWorkTimeScale(TimeScale.day);

        try
        {
            // Reset so dates from the previous assignment cannot leak into this one.
            assignmentUnitsField.putCurrentData((FieldSandbox) sandbox, (FieldDataProvider) null, (Slot) null,
                    (FieldContext) null);
            assignmentWorkField.putCurrentData((FieldSandbox) sandbox, (FieldDataProvider) null, (Slot) null,
                    (FieldContext) null);
            assignmentStartField.putCurrentData((FieldSandbox) sandbox, (FieldDataProvider) null, (Slot) null,
                    (FieldContext) null);
            assignmentFinishField.putCurrentData((FieldSandbox) sandbox, (FieldDataProvider) null, (Slot) null,
                    (FieldContext) null);
        }
        catch (FieldPutDataException e1)
        {
            // should not be able to fail. Do nothing.
        }

        // fill in with the data from the input stream.
        Assignment assignBase = baseType;
        // Stays null when the ID is missing, does not parse or is unknown; then no assignment is
        // added.
        Object resObj = null;

        String token;
        InputItem tf;
        ExtIterator li = assignmentFields.nodeIterator();
        li.reset();
        while (tokenizer.hasNext() && li.hasNext())
        {
            token = (String) tokenizer.next();
            tf = (InputItem) li.current();
            if (tf != null)
            {
                if (tf.mode > 0)
                {
                    // Deferred values target whatever assignBase is at this column; because the
                    // resource ID is the first column, later deferred values already target the
                    // non-labor assignment for costs.
                    extraData.addLast2(new ExtraData(assignBase, tf, token));
                }
                else if (tf.field == sandbox.getAssignmentFields().resourceReferenceField)
                {
                    if (intParser.parse(token, null) > 0)
                    {
                        Integer uId = new Integer(intParser.intValue());
                        resObj = resourcesById.get(uId);
                        if (resObj instanceof Cost)
                        {
                          // Costs are assigned on the unit cost scale.
                          baseType.setCostTimeScale(TimeScale.unit);
                          assignBase = new NonLaborAssignment(sandbox, currentTask, (Cost) resObj);
                        }
                        else if (!(resObj instanceof LaborResource))
                        {
                          // Unknown IDs, and IDs mapped to an object that is neither a cost nor a
                          // labor resource, are reported.
                          logMessage(messages.getString("ResNoExistsMsg"),new Object[] {uId});
                        }
                    }
                }
                else
                {
                    try
                    {
                        // Direct values always go into baseType, even for costs, and reach the
                        // cost assignment through copyFrom.
                        tf.field.putData(sandbox, baseType, token, null, tf.format);
                    }
                    catch (FieldPutDataException e)
                    {
                        Object[] args = new Object[] {token, tf.field.getName(), new Integer(lineNumber)};
                        logMessage(messages.getString("FldErrMsg"),args);
                    }
                }
            }
            li.next();
        }

        // build the assignment
        Assignment assignment = null;
        if (resObj instanceof Cost)
        {
          NonLaborAssignment costAssignment = (NonLaborAssignment) assignBase;
          costAssignment.copyFrom(baseType);
          // The cost's rate at the sandbox's current date is fixed on the assignment.
          costAssignment.setRate(  ((Cost)resObj).rateAt(sandbox.getCurrentDate()));
          currentTask.addAssignment(costAssignment);
          assignment = costAssignment;
        }
        else if (resObj instanceof LaborResource)
        {
          baseType.setResource((LaborResource) resObj);
          currentTask.addAssignment(baseType);
          assignment = baseType;
        }

        // Reset remaining work
        if( assignment!=null)
        {
          long s = ((FieldDateData) assignmentStartField.fetchData((FieldSandbox) sandbox,
                   (FieldDataProvider) null, (Slot) null)).getLongValue();

          long f = ((FieldDateData) assignmentFinishField.fetchData((FieldSandbox) sandbox,
                   (FieldDataProvider) null, (Slot) null)).getLongValue();

          // Needs a start above -1 and a finish after it; the remaining work beyond actual is then
          // the value the assignment's resolved schedule gives for that span.
          if( s > -1 && f > s)
          {
            assignment.setRemainingBeyondActual(assignment.resolveWorkSchedule().workMillisBetweenDefault(s, f));
          }
        }
    }

    // define assignments
    // "76",<? assignment unique id>,<? work>,<? remaining work >,<? percent complete>,<? start date>,
    //      <? finish date>,<? start delay>,<? finish delay>,<? overtime>,<? w.r complete>,<? cost>,<? act work>
    // NOT READ
    private void skipRecordSeventySix()
    {
        return;
    }

    // define a calculation item (skip ?)
    // "80",<calc type>,<adjust summary tasks?>,<resume at date>,<adjust late no prog?>
    private void skipRecordEighty()
    {
        return;
    }

    // find/replace data, not read
    private void skipRecordEightyOne()
    {
        return;
    }

    // applies the deferred field values level by level
    private void applyExtraData()
    {
        // Three passes over the queue, one per level, each keeping file order within its level;
        // e.g. queued A (level 2), B (level 1), C (level 3) are written B, A, C. Failures are
        // logged with the line the value came from, and the project is flushed after each level
        // and after each % complete value.
        for (int i = 1; i < 4; i++)
        {
          ExtIterator li = extraData.nodeIterator();
          li.reset();
          while (li.hasNext())
          {
            ExtraData data = (ExtraData) li.current();
            if (data.level == i)
            {
              try
              {
                data.item.field.putData(sandbox, data.target, data.value, null,
                             data.item.format);
              }
              catch (FieldPutDataException e)
              {
                Object[] args = new Object[] {data.value, data.item.field.getName(), new Integer(data.lineNumber)};
                logMessage(messages.getString("FldErrMsg"),args);
              }
              if (data.refresh)
                project.flushUserData();
            }
            li.next();
          }
          project.flushUserData();
        }
      }

    /**
     * Static accessor ExtraData uses to stamp each queued value with the current line.
     */
    public static int getLineNumber(ReadMPX reader)
    {
        return reader.lineNumber;
    }

    // fields

    class InputItem
    {
       /**
        * The mandatory argument is stored as allowNull, which ExtraData turns into its refresh
        * flag; only % complete passes true.
        */
       public InputItem(Field field, FieldFormat format, int mode, boolean mandatory)
       {
         this.field = field;
         this.format = format;
         this.mode = mode;
         this.allowNull = mandatory;
       }

       public Field field;
       public FieldFormat format;
       /**
        * 0 writes at once; 1 to 3 is the deferral level applyExtraData uses.
        */
       public int mode;
       public boolean allowNull;
    }

    /**
     * Pseudo field for the resource Base Calendar column (field 48): a write wraps the chosen
     * schedule in a MergeWorkSchedule and sets it on the target, which must be a LaborResource; a
     * null schedule changes nothing.
     */
    class ResourceWorkScheduleField extends DefaultField
    {
        public ResourceWorkScheduleField(Sandbox sandbox)
        {
            super(6, -1, 0, null, "",
                    new FieldWorkScheduleData(sandbox),FieldDataOperator.getParentOperator());
        }

        @Override
        public boolean isWritable(FieldSandbox sandbox, FieldDataProvider target, Slot slot, FieldContext context)
        {
            return true;
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider target, FieldData data, Slot slot,
                FieldContext context) throws FieldPutDataException
        {
          WorkSchedule schedule = ((FieldWorkScheduleData) data).getSchedule();
          if( schedule != null)
          {
            ((LaborResource) target).setWorkSchedule(new MergeWorkSchedule(schedule));
          }
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider target, Slot slot)
        {
            // The field is write-only here; reading yields null.
            return null;
        }
    }

    class ExtraData
    {
       public FieldDataProvider target;
       public InputItem item;
       public String value;
       public int level;
       public boolean refresh;
       public int lineNumber;
       /**
        * Captures the target, the layout item, the raw token and the line number at queue time, so
        * applyExtraData can write and report it after the file is closed.
        */
       public ExtraData(FieldDataProvider target, InputItem item, String value)
       {
         this.target = target;
         this.item = item;
         this.value = value;
         this.level = item.mode;
         this.refresh = item.allowNull;
         this.lineNumber = getLineNumber(ReadMPX.this);
       }
    }

    /**
     * Multimap of labor resources by name, built from the sandbox list; takeResource hands out
     * each resource at most once.
     */
    class AvailableExistingResNameMap
    {
      private HashMap resourcesByName;
      public AvailableExistingResNameMap(LaborResourceList list)
      {
        resourcesByName = new HashMap();
        ExtIterator iter = list.rebuildList();
        iter.reset();
        while (iter.hasNext())
        {
          LaborResource resource = (LaborResource)iter.next();
          LinkedNodeList lst = (LinkedNodeList)resourcesByName.get(resource.getName());
          if( lst == null)
          {
            lst = new LinkedNodeList();
            resourcesByName.put(resource.getName(),lst);
          }
          lst.add(resource);
        }
      }
      public LaborResource takeResource(String name)
      {
        LinkedNodeList lst = (LinkedNodeList)resourcesByName.get(name);
        if( lst != null)
        {
          // The first resource listed under the name is taken; the key is dropped once its list is
          // empty, so a later lookup returns null.
          LaborResource resource = (LaborResource)lst.removeFirst();
          if( lst.isEmpty())
          {
            resourcesByName.remove(name);
          }
          return resource;
        }
        return null;
      }
    }

    /**
     * Unchecked abort signal caught by importProject: a message, when present, is logged there;
     * the no-argument form follows a message already logged.
     */
    class MPXException extends RuntimeException
    {
      public MPXException()
      {
        super();
      }
      public MPXException(String msg)
      {
        super(msg);
      }
    }

    /**
     * Import settings; importProject replaces any given set with one built from the dialog.
     * overwriteExisting has no setter and stays true.
     */
    public static class Options
    {
      private boolean overwriteExisting = true;
      private long optionFlags;
      private boolean showMessageDialog;
      private boolean collectMessages;
      private boolean saveUsers;
      private Organization defaultOrganization;
      private Organization costOrganization;


      /** Constructor */
      public Options()
      {
          // Defaults: a fixed option flag set, messages in dialogs, no collection, no users, no
          // organizations.
          this.optionFlags = 20096;
          this.showMessageDialog = true;
          this.collectMessages = false;
          this.saveUsers = false;
          this.defaultOrganization = null;
      }

      public Options(Sandbox sandbox, XMLOptionDlg dlg)
      {
        this.setSaveUsers(dlg.isCreateUsers());
        this.setOptionFlags(dlg.getResultOptions());
        this.setShowMessageDialog(dlg.isShowErrors());
        this.setCollectMessages(dlg.isLogErrorsAtEnd());
        this.setDefaultOrganization(resolveOrganization(sandbox,dlg.getUserOrgName()));
        this.setCostOrganization(resolveOrganization(sandbox,dlg.getCostOrgName()));
      }

      /**
       * A null name means the sandbox default organization; otherwise the organization is looked
       * up by name.
       */
      private Organization resolveOrganization(Sandbox sandbox, String orgName)
      {
        if (orgName==null) return sandbox.getDefaultOrganization();
        return sandbox.findOrganization(orgName);
      }
      public boolean getSaveUsers()
      {
        return saveUsers;
      }

      public void setSaveUsers(boolean saveUsers)
      {
        this.saveUsers = saveUsers;
      }

      public Organization getDefaultOrganization()
      {
        return defaultOrganization;
      }

      public void setDefaultOrganization(Organization defaultOrganization)
      {
        this.defaultOrganization = defaultOrganization;
      }

      public Organization getCostOrganization()
      {
        return costOrganization;
      }

      public void setCostOrganization(Organization costOrganization)
      {
        this.costOrganization = costOrganization;
      }

      public long getOptionFlags()
      {
        return optionFlags;
      }

      public void setOptionFlags(long optionFlags)
      {
        this.optionFlags = optionFlags;
      }

      public boolean getCollectMessages()
      {
        return collectMessages;
      }

      public void setCollectMessages(boolean collectMessages)
      {
        this.collectMessages = collectMessages;
      }

      public boolean getOverwriteExisting()
      {
          return overwriteExisting;
      }

      public boolean getShowMessageDialog()
      {
        return showMessageDialog;
      }

      public void setShowMessageDialog(boolean showMessageDialog)
      {
        this.showMessageDialog = showMessageDialog;
      }
    }

}

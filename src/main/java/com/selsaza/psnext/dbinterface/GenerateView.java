package com.selsaza.psnext.dbinterface;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.ForumFile;
import com.selsaza.psnext.collaboration.ForumFileTable;
import com.selsaza.psnext.collaboration.ForumFileVersionTable;
import com.selsaza.psnext.collaboration.ForumThreadTable;
import com.selsaza.psnext.collaboration.IssueObject;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.costmgr.CostTable;
import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.FieldUpdater;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.LoadInterruptedException;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.mywork.TimesheetObject;
import com.selsaza.psnext.mywork.TimesheetTableDef;
import com.selsaza.psnext.poolmansql.PoolManConnectionHandle;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskStep;
import com.selsaza.psnext.resourcemgr.BaseLaborResourceTable;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.ResourceProcessor;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.servlet.ServletJob;
import com.selsaza.psnext.servlet.ServletJobDefinition;
import com.selsaza.psnext.servlet.ServletJobResults;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HttpIOException;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.PlainTimeZone;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.ServletException;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.awt.Component;
import java.awt.Cursor;

import org.apache.log4j.Priority;

import unnamed.TriggerRegistry;

/**
 * Utility class for processing project, resource, timesheet, and other views.
 * This handles the parameters that are specified for views.
 */
public class GenerateView
        implements ServletJobDefinition.RequestParameterProcessor
{
    // = =============================================================================
    // = STATIC STATE DECLARATIONS
    // =

    /** Resource bundle declaration. */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("dbinterface.FieldDataProviderView");

    /**
     * Returns the shared view logger; SimpleViewOnClient falls back to it when a remote log call
     * fails, and generateViews starts with it until the job's own category is known.
     */
    public static Log getLog()
    {
        return log;
    }

    /** Logging. */
    private static final Log log = Log.getNamedLogger("com.selsaza.psnext.Views");

    // = =============================================================================
    // = PUBLIC METHODS
    // =

    /*
     * (non-Javadoc)
     *
     * @see
     * com.selsaza.psnext.servlet.ServletJobDefinition.RequestParameterProcessor
     * #getTypeName()
     */
    @Override
    public String getTypeName()
    {
        // Job type name reported to ServletJobDefinition for this processor; it is taken from that
        // class's constant, so both sides use the same text.
        return ServletJobDefinition.VIEWGENERATION_JOB_NAME;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.selsaza.psnext.servlet.ServletJobDefinition.
     * RequestParameterProcessor#getTypeId()
     */
    @Override
    public int getTypeId()
    {
        // Fixed numeric type id reported for this processor, returned as is.
        return 2;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.selsaza.psnext.servlet.ServletJobDefinition.
     * RequestParameterProcessor#getRequestName()
     */
    @Override
    public String getRequestName()
    {
        // Request name reported for this processor, as used for view generation requests.
        return "generateView";
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.selsaza.psnext.servlet.ServletJobDefinition.RequestParameterProcessor
     * #hasTriggers(java.lang.Object)
     */
    @Override
    public boolean hasTriggers(Object parameters)
    {

        // True only for a Params whose trigger bitset exists and has at least one bit set; any
        // other object, a null bitset or an empty bitset gives false.
        return parameters instanceof Params &&
                ((Params) parameters).triggers != null && (!((Params) parameters).triggers.isEmpty());
    }

    /*
     * (non-Javadoc)
     * @see com.selsaza.psnext.servlet.ServletJobDefinition.RequestParameterProcessor#hasTrigger(int, java.lang.Object)
     */
    @Override
    public boolean hasTrigger(int triggerid, Object param)
    {
        // Looks up the bit for the given trigger id; a non-Params argument gives false. Unlike
        // hasTriggers there is no null check, so a Params passed here must have its bitset set,
        // which the copy, typed and externalized forms all do.
        return param instanceof Params && ((Params) param).triggers.get(triggerid);
    }

    /** Arguments for logging. */
    public static Object[] triggerArgs(Object trigger, Object da, Sandbox sbox)
    {

        // Builds the four MessageFormat arguments for the span form of the fired message: {0} the
        // trigger, {1} the provider, {2} and {3} the global trigger start and finish as Dates.
        // TriggerUpdateHelper passes the same array to remote logging, so local and remote
        // messages line up.
        return new Object[]{
            trigger,
            da,
            new java.util.Date(sbox.getGlobal().getTriggerStart()),
            new java.util.Date(sbox.getGlobal().getTriggerFinish())
        };
    }

    /**
     * Logs at info level that a trigger fired for a provider. A null log or disabled info makes it
     * a no-op, which is how TriggerUpdateHelper silences local logging when it passes null to the
     * generate methods.
     */
    public static void logTriggerFired(Sandbox sbox, Log log,
                                       Object trigger, Object da)
    {

        if (log != null && log.isInfoEnabled())
        {

            String message;
            // slightly different message when start and end dates are not set.
            if (sbox.getGlobal().getTriggerStart() != -1)
            {
                // A start other than -1 counts as a set span, so the message with both span dates
                // is used; with -1 the shorter form below avoids printing a Date built from -1.
                message = MessageFormat.format(
                    PersistentObject.res.getString("TriggerFiredMsg"), triggerArgs(trigger, da, sbox));

            }
            else
            {

                message = MessageFormat.format(
                    PersistentObject.res.getString("TriggerFiredMsgNoSpan"),
                    trigger, da);
            }

            log.info(message);
        }
    }

    /**
     * Logs at info level that the filter rejected a provider; like logTriggerFired it does nothing
     * when the log is null or info is off.
     */
    public static void logTriggerBypassed(Log log,
                                          Object trigger,
                                          Object dp)
    {

        if (log != null && log.isInfoEnabled())
        {

            String message = MessageFormat.format(
                PersistentObject.res.getString("TriggerBypassedMsg"), trigger, dp);
            log.info(message);
        }
    }

    /**
     * Logs an error when a trigger's target is not the provider type the trigger expects. It does
     * not check the log for null, so callers must pass one; the trigger method always passes its
     * category logger.
     */
    public static void logTriggerBadType(Log log,
                                         Object trigger,
                                         Object target,
                                         int invalidType)
    {

        String typename;

        // The target's type name comes from providerNames at its own provider id when it is a
        // provider, from its class name for other objects, and is NULL for a null target; the
        // expected type is named from providerNames at invalidType.
        if (target instanceof FieldDataProvider)
        {
            typename = FieldListProvider.providerNames[((FieldDataProvider) target).getFieldDataProviderId()];
        }
        else if (target != null)
        {
            typename = target.getClass().getName();
        }
        else
        {
            typename = "NULL";
        }

        // this detail message describes the error.
        String detail = MessageFormat.format(
            PersistentObject.res.getString("TriggerBadTypeMsg"),
            FieldListProvider.providerNames[invalidType], typename);

        // complete message goes into log
        String completeMessage = MessageFormat.format(
            PersistentObject.res.getString("TriggerFailedMsg"),
            trigger, target, detail);
        // The detail text is nested as the third argument of the general failure message, after
        // the trigger and target, so a bad type reads as a failed trigger.
        log.error(completeMessage);

    }

    /**
     * Maps a trigger id to the logger category for that trigger's view messages. Ids 0, 1, 5, 6
     * and 7 share the Project category, 2 is Resource, 3 and 9 Timesheet and 8 CostItem; any other
     * id, including the negated provider ids used by job runs such as -1, gets the plain Views
     * category. The grouping follows the cases of the trigger switch, where the same ids pick the
     * same generate path.
     */
    public static String viewClassName(int triggerId)
    {
        String vc;
        switch (triggerId)
        {
            case 0:
            case 1:
            case 5:
            case 6:
            case 7:
                vc = "com.selsaza.psnext.Views.Project";
                break;
            case 2:
                vc = "com.selsaza.psnext.Views.Resource";
                break;
            case 3:
            case 9:
                vc = "com.selsaza.psnext.Views.Timesheet";
                break;
            case 8:
                vc = "com.selsaza.psnext.Views.CostItem";
                break;
            default:
                vc = "com.selsaza.psnext.Views";
        }
        return vc;
    }

    /**
     * Maps a provider type id, not a trigger id, to a category ending in .GV for batch jobs. For
     * example type 6 gives com.selsaza.psnext.Views.Resource.GV, and an unlisted type such as 17
     * or 22 gives com.selsaza.psnext.Views.GV.
     */
    public static String viewGvName(int type)
    {
        String vc;
        switch (type)
        {
            case 1:
                vc = "com.selsaza.psnext.Views.Project";
                break;
            case 6:
                vc = "com.selsaza.psnext.Views.Resource";
                break;
            case 14:
                vc = "com.selsaza.psnext.Views.Timesheet";
                break;
            case 11:
                vc = "com.selsaza.psnext.Views.CostItem";
                break;
            default:
                vc = "com.selsaza.psnext.Views";
                break;
        }
        return vc + ".GV";
    }

    /**
     * Runs the given view triggers for one data provider and sends the
     * results through remote save sessions.
     */
    public static void triggerUpdate(int triggerId,
                                     Sandbox sbox,
                                     FieldDataProvider da,
                                     Collection triggers)
        throws ExtException
    {
        // A null collection means there is nothing to run and no session is opened; an empty one
        // still builds the helper, which opens and then ends a remote save session.
        if (triggers == null)
        {
            return;
        }

        // Building the helper sets the global trigger id, saves the current trigger span and opens
        // the default remote save session, so it has to come before any provider is processed.
        TriggerUpdateHelper triggerHelper = new TriggerUpdateHelper(triggerId, sbox, triggers);
        try
        {
            triggerHelper.processProvider(da);
        }
        finally
        {
            // Flushing in finally ends every remote session even when processing throws.
            // flushRemoteLogs throws an ExtException when any session reported errors, and that
            // exception then replaces one thrown by processProvider.
            triggerHelper.flushRemoteLogs();
        }
    }

    /**
     * Runs a list of view generation jobs for one data provider right away (the view generation
     * of a workflow action): the jobs' views are generated for the provider as its triggers would,
     * under the trigger id of a job run on the provider's type (see
     * TriggerRegistry.getTriggerDescription), with a wait cursor over the owner window.
     */
    public static void runJobs(Component owner,
                               Sandbox sbox,
                               FieldDataProvider provider,
                               List<ServletJobDefinition> jobs)
        throws ExtException
    {
        // Nothing runs when there are no jobs or no provider. The owner window is optional;
        // without one the cursor is left alone.
        if (jobs == null || jobs.isEmpty() || provider == null)
        {
            return;
        }
        // The current cursor is kept so the finally can put it back whether triggerUpdate returns
        // or throws.
        Cursor oldCursor = owner != null ? owner.getCursor() : null;
        if (owner != null)
        {
            owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        try
        {
            // The trigger id is the negated provider id, the same convention generateViews uses
            // for its tokens, so a Project with provider id 1 runs under -1. The job list itself
            // serves as the trigger collection, so each job definition is checked for validity and
            // run as a trigger definition.
            triggerUpdate(-provider.getFieldDataProviderId(), sbox, provider, jobs);
        }
        finally
        {
            if (owner != null)
            {
                owner.setCursor(oldCursor);
            }
        }
    }

    /**
     * Runs one set of trigger definitions over many providers with a single helper, so all
     * providers share the remote save sessions opened per domain and are flushed together at the
     * end. Null or empty triggers or providers return before any session is opened.
     */
    public static void triggerUpdateAll(int triggerId,
                                        Sandbox sbox,
                                        Collection providers,
                                        Collection triggers) throws ExtException
    {
        if (triggers == null || providers == null)
        {
            return;
        }
        if (triggers.isEmpty() || providers.isEmpty())
        {
            return;
        }

        TriggerUpdateHelper triggerHelper = new TriggerUpdateHelper(triggerId, sbox, triggers);
        try
        {
            for (Object o : providers)
            {
                // Every element must be a FieldDataProvider; any other type fails with
                // ClassCastException, and the finally still ends the sessions.
                FieldDataProvider da = (FieldDataProvider) o;
                triggerHelper.processProvider(da);
            }
        }
        finally
        {
            triggerHelper.flushRemoteLogs();
        }
    }

    /**
     * Holds the effective date range of one view item and steps through it in time scale periods.
     * SimpleView creates one only when the Params has both a start and an end date field;
     * processRange sets currentSlot for each period and columnSlot reads it through clampedSlot
     * while rows are resolved.
     */
    public static class DateRangeProcessor
    {

        /**
         * Constructor.
         */
        public DateRangeProcessor(Sandbox sbox,
                                  Params params,
                                  ViewDefItem defItem)
        {

            // Both ends start unbounded, so a date field that fails to evaluate or yields
            // something other than a date leaves that end open at Long.MIN_VALUE or
            // Long.MAX_VALUE.
            long start = Long.MIN_VALUE;
            long end = Long.MAX_VALUE;
            // Periods are computed in the client's time zone when running on the client and in a
            // PlainTimeZone otherwise.
            if (Util.isClient())
            {
                timeZone = Client.getTimeZone();
            }
            else
            {
                timeZone = new PlainTimeZone();
            }

            // constructor sets an effective range
            if (params.startDate != null)
            {
                try
                {
                    // The start field is evaluated against the sandbox global; a
                    // FieldGetDataException is treated as an unset start rather than an error.
                    FieldData fd = params.startDate.getDataChecked(sbox, sbox.getGlobal(), null);
                    if (fd instanceof FieldDateData)
                    {
                        start = ((FieldDateData) fd).getLongValue();
                    }
                }
                catch (FieldGetDataException fe)
                {
                    // not set, leave as set initially
                }
            }

            if (params.endDate != null)
            {
                try
                {
                    FieldData fd = params.endDate.getDataChecked(sbox, sbox.getGlobal(), null);
                    if (fd instanceof FieldDateData)
                    {
                        end = ((FieldDateData) fd).getLongValue();
                    }
                }
                catch (FieldGetDataException fe)
                {
                    // not set, leave as set initially
                }
            }

            // Example: if only the end field yields a date, say E, the range is Long.MIN_VALUE to
            // E.
            this.range = new Slot(start, end);
            // The time scale is taken as stored on the item; processRange compares its ordinal
            // with none, so the item must carry one, which its constructors and readExternal set.
            this.timeScale = defItem.timeScale;

            // A missing work schedule is replaced with the default one, so processRange always has
            // a schedule to compute periods from.
            this.workSchedule = defItem.workSchedule;
            if (workSchedule == null)
            {
                workSchedule = WorkSchedule.createDefault();
            }
        }

        /** Return a clamped variant of the current Slot. */
        public Slot clampedSlot()
        {
            // Trims currentSlot to the range. A slot starting before the range gets the range
            // start and, if it also ends after, the range end; a slot only ending after gets the
            // range end. Trimmed results are copies, so currentSlot is not changed. Example with
            // range 10 to 50: current 5 to 60 gives 10 to 50, 20 to 60 gives 20 to 50, and 20 to
            // 30 is returned itself.
            if (currentSlot.getStart() < this.range.getStart())
            {
                Slot s = new Slot(currentSlot);
                s.setStart(this.range.getStart());
                if (s.getEnd() > this.range.getEnd())
                {
                    s.setEnd(this.range.getEnd());
                }
                return s;
            }
            if (currentSlot.getEnd() > this.range.getEnd())
            {
                Slot s = new Slot(currentSlot);
                s.setEnd(this.range.getEnd());
                return s;
            }
            // will only get here if it falls within the range.
            return currentSlot;
        }

        /** Applies the view once for each time scale period of the range. */
        public int processRange(FieldDataProvider dp,
                                SimpleView view)
            throws ExtException
        {
            // Running total of rows written over every period, returned to processData and summed
            // by SimpleViewList.
            int nrecs = 0;

            // The walk starts at the range start, expressed in the processor's time zone.
            PlainDate start = new PlainDate(timeZone, range.getStart());
            PlainDate end;

            // With a time scale other than none, the start is floored to a period boundary and the
            // first period comes from the work schedule for that scale; with none, the whole range
            // is one slot and the loop below runs once.
            if (timeScale.getOrdinal() != TimeScale.none.getOrdinal())
            {
                timeScale.floor(start);
                end = new PlainDate(timeZone, start.getMillis());
                currentSlot = workSchedule.rangeBetween(start, end, timeScale);
            }
            else
            {
                end = new PlainDate(timeZone, range.getEnd());
                currentSlot = new Slot(start.getTimeInMillis(), end.getTimeInMillis());
            }

            // Each pass applies the view to the provider for the current period and logs the
            // period only when rows were written; the loop ends once the current period reaches or
            // passes the range end.
            while (true)
            {
                int nr = view.applyView(dp);
                if (nr != 0)
                {
                    view.logMessageWithRange("TriggerDataUpdated", dp, currentSlot);
                }
                nrecs += nr;
                if (currentSlot.getEnd() >= range.getEnd())
                {
                    break;
                }
                currentSlot = this.workSchedule.rangeBetween(start, end, this.timeScale);
            }

            return nrecs;
        }

        // = =============================================================================
        // = INSTANCE STATE DECLARATIONS
        // =

        public TimeScale timeScale;
        public WorkSchedule workSchedule;
        /**
         * Effective bounds built from the Params dates; an end whose field did not yield a date
         * stays at Long.MIN_VALUE or Long.MAX_VALUE.
         */
        public Slot range;
        public TimeZone timeZone;
        /**
         * Period being written; set by processRange and read only through clampedSlot.
         */
        public Slot currentSlot;
    } // DateRangeProcess class

    /**
     * Base of one view being generated for one ViewDefItem: it keeps the columns, item filter,
     * updaters and optional date range, and turns each provider given to processData into rows
     * through writeData, which subclasses implement for a direct database or a remote session. It
     * extends PersistentObject, so rows are saved through that class's update, insert and
     * remote-save calls, which call back into processColumns of the subclass.
     */
    public static abstract class SimpleView extends PersistentObject
    {

        /**
         * Empty form used by the client subclass's no-arg constructor, which TriggerUpdateHelper
         * uses for a view that only logs and saves remotely.
         */
        public SimpleView()
        {
        }

        /**
         * Sets the view up from its item. Params may be null, as in the client copy used for
         * deletes, and then no date range is kept.
         */
        public SimpleView(Sandbox sbox,
                          List cols,
                          Params params,
                          ViewDefItem defItem)
        {

            this.sandbox = sbox;

            this.columns = cols;
            // A definition with a primary key can be updated in place, and one whose primary keys
            // are all bound can also take inserts. writeToDatabase and writeRow choose between
            // update, insert and plain write from these two flags.
            this.isUpdatable = defItem.definition.hasPrimaryKey();
            this.isInsertable = defItem.definition.allPrimaryKeysBound();

            // This is the item's own filter, checked per slot in applyView; the Params filter is
            // checked by the callers before any view runs.
            this.filter = defItem.getFilter();

            this.item = defItem;

            // setup updaters
            if (defItem.updaters == null || defItem.updaters.isEmpty())
            {
                // An empty updater list is stored as null, so applyView only tests for null and
                // the field is either null or non-empty.
                this.updaters = null;
            }
            else
            {
                this.updaters = defItem.updaters;
            }

            // if processing if range, stash current start/end date range.
            // copy the date range process for this data collection run
            if (params != null &&
                params.startDate != null && params.endDate != null)
            {
                // The date range is kept only when both ends are given; with either missing,
                // processData writes once for the whole provider and columnSlot has no window to
                // offer.
                this.dateRange = new DateRangeProcessor(sbox, params, defItem);
            }

        }

        /**
         * No concurrent columns in this view; the client subclass overrides with the same answer.
         */
        public boolean hasConcurColumns()
        {
            return false;
        }

        /**
         * Applies the definition.  Does it for each timescale unit that is specified, where
         * one unit of the timescale equals a timescale beat.  If no timescale is specified, it will
         * be done only once.
         */
        public final int processData(FieldDataProvider dp)
            throws ExtException
        {

            // if a timescale is specified, process it
            // otherwise, just do it for that.
            if (this.dateRange != null)
            {
                // With a date range, processRange calls applyView once per period and does its own
                // range logging, and its total is returned.
                return this.dateRange.processRange(dp, this);
            }
            else
            {
                // Without a date range the view is applied once, and a message is logged only when
                // at least one row was written.
                int nrecs = applyView(dp);
                if (nrecs != 0)
                {
                    logMessage("TriggerDataUpdated", dp);
                }
                return nrecs;
            }
        }

        /**
         * Deletes rows previously generated for the given provider. Implementations reset the
         * cleared flag first and set it only when a delete was issued; the server side then skips
         * the update attempt and goes straight to insert.
         */
        public abstract void clearData(FieldDataProvider scan)
            throws ExtException;

        /**
         * A column with its own slot uses that slot; otherwise the current period clamped to the
         * range is used, and null when there is no date range. Null lets columns and filters
         * resolve without a time window.
         */
        public Slot columnSlot(ViewColumn column)
        {
            if (column != null && column.slot != null)
            {
                return column.slot;
            }
            if (this.dateRange != null)
            {
                return this.dateRange.clampedSlot();
            }
            else
            {
                return null;
            }
        }

        /**
         * Logs a resource message for a provider and a date range; both subclasses fall back to
         * logMessage when the range is null or either end is -1.
         */
        public abstract void logMessageWithRange(String message,
                                                 Object da,
                                                 Slot range);

        /**
         * Logs a resource message by key for a provider, with the context, view name and provider
         * text as arguments {0} to {2}.
         */
        public abstract void logMessage(String message,
                                        Object da);

        /**
         * Processes one provider for the current period: the item filter is evaluated within the
         * slot, and when it passes the updaters run and one row is written.
         */
        public final int applyView(FieldDataProvider dp)
            throws ExtException
        {
            //checking whether data needs to be synched into the view
            Slot slot = columnSlot(null);
            // The filter sees the current slot, so a time-dependent filter can pass in one period
            // and fail in another; a null filter passes every provider.
            if (GenerateView.passesFilterInSlot(this.sandbox, this.filter, dp, slot))
            {
                if (updaters != null)
                {
                    // Updaters run before writeData so the values they set are seen when the row's
                    // columns are resolved; each updater gets the same context over the provider
                    // and the sandbox global, and the same slot.
                    FieldUpdater.SimpleContext scontext = new FieldUpdater.SimpleContext(dp, this.sandbox.getGlobal(), null);
                    for (Object o1 : updaters)
                    {
                        FieldUpdater updater = (FieldUpdater) o1;
                        updater.update(this.sandbox, scontext, slot);
                    }
                }

                return writeData(dp);
            }
            else
            {
                // A filtered-out provider counts as zero rows, so processData and processRange do
                // not log it as updated.
                return 0;
            }

        }

        /**
         * Writes the row for a provider and returns how many rows it counts as written; both
         * subclasses return 0 or 1.
         */
        public abstract int writeData(FieldDataProvider dp)
            throws ExtException;

        // = =============================================================================
        // = INSTANCE STATE DECLARATIONS
        // =

        public List columns;
        public boolean isUpdatable;
        public boolean isInsertable;
        /**
         * Set by clearData when the provider's rows were deleted; writeToDatabase then skips the
         * update attempt. Each clearData call resets it.
         */
        public boolean cleared;
        /**
         * Null when the Params lacked a start or end date, or when the view was built without
         * Params.
         */
        public DateRangeProcessor dateRange;
        /**
         * Either null or a non-empty list of FieldUpdater, taken from the item as is.
         */
        public Vector updaters;
        public ViewDefItem item;
        public Sandbox sandbox;
        public FilterField filter;
    } // SimpleView

    /** Works database end of the view generation. */
    public static class SimpleViewOnServer extends SimpleView
    {
        /** Constructor. */
        public SimpleViewOnServer(Sandbox s,
                                  List cols,
                                  Params params,
                                  ViewDefItem defItem,
                                  DirtyableDatabase db,
                                  Log log,
                                  Object context,
                                  SessionData session)
        {

            // init in the super...
            super(s, cols, params, defItem);

            // The database is shared by all views of the same domain through the DirtyableDBMap;
            // the log, context and session are kept for writes and debug messages.
            this.session = session;
            this.database = db;
            this.log = log;
            this.context = context;
        }

        /** Updates the server dataset. */
        public int writeData(FieldDataProvider dp)
            throws ExtException
        {
            // The provider is kept in a field because processColumns, called back from the
            // PersistentObject update or insert, resolves every column from it.
            this.provider = dp;
            return writeToDatabase();
        }

        /** Logs message. */
        public void logMessageWithRange(String message,
                                        Object da,
                                        Slot range)
        {

            // Server-side view messages are debug output only; with no log or debug off nothing is
            // formatted.
            if (this.log == null || (!this.log.isDebugEnabled()))
            {
                return;
            }

            // A null range or a -1 end means no real window, so the plain message without dates is
            // used.
            if (range == null || range.getStart() == -1 || range.getEnd() == -1)
            {

                logMessage(message, da);
                return;
            }

            // The WithRange pattern receives {0} context, {1} view name, {2} provider text, and
            // {3} and {4} the range ends as Dates.
            Object[] args = {
                context,
                this.item.definition.getName(),
                da.toString(),
                new java.util.Date(range.getStart()),
                new java.util.Date(range.getEnd())
            };
            this.log.debug(MessageFormat.format(
                PersistentObject.res.getString(message + "WithRange"), args));
        }

        /** Logs message. */
        public void logMessage(String message,
                               Object da)
        {

            if (this.log == null || (!this.log.isDebugEnabled()))
            {
                return;
            }

            Object[] args = {
                context, this.item.definition.getName(), da.toString()
            };

            this.log.debug(MessageFormat.format(
                PersistentObject.res.getString(message), args));
        }

        /** Writes data... */
        private int writeToDatabase()
            throws ExtException
        {
            // Marks the database dirty so the next commitAll commits this connection instead of
            // only touching it.
            this.database.dirty = true;

            // An update is tried first unless the provider's rows were just cleared; any updated
            // row makes this count as one row. When nothing was updated, warnings left by the
            // update are dropped so they do not carry into the insert.
            if (this.isUpdatable && (!this.cleared))
            {
                int nupdated = super.update(this.database, this.session, null);
                if (nupdated != 0)
                {
                    return 1;
                }
                if (this.database.getWarnings() != null)
                {
                    this.database.getWarnings().clear();
                }
            }

            // Non-insertable views that updated nothing write nothing and count as zero.
            return this.isInsertable ? super.insert(this.database, this.session, null) : 0;
        }

        /**
         * Deletes the provider's earlier rows through a SQL statement the definition builds for
         * the provider.
         */
        public void clearData(FieldDataProvider scan)
            throws ExtException
        {
            // Reset first, so a provider whose rows are not deleted here goes through the
            // update-then-insert path.
            this.cleared = false;
            // Only updatable views whose item mode is 1 or less are cleared, the same condition
            // fillViewLists uses to place workers in slot 0.
            if (!(this.isUpdatable && ((ViewDefItem) this.item).mode <= 1))
            {
                return;
            }

            // A null statement means there is nothing to delete for this provider, and cleared
            // stays false.
            String sql = this.item.definition.buildDeleteSql(database.getMetaData(), scan);
            if (sql != null)
            {
                executeStatement(this.database, sql);
                this.cleared = true;
                if (this.log != null && this.log.isDebugEnabled())
                {
                    logMessage("TriggerDataCleared", scan);
                }
            }
        }

        /**
         * Called by PersistentObject while it builds a statement. For each column, data is
         * resolved from the current provider in the column's slot, except with no provider or
         * control mode 4 or 5, where null is passed. In modes 3 and 5, columns not visible to the
         * sandbox are skipped.
         */
        public void processColumns(ProcessColControl control)
            throws DBInterfaceException
        {
            for (Object col : this.columns)
            {
                ViewColumn viewCol = (ViewColumn) col;
                FieldData fd = null;
                // field data is not required if only meta data is sought processing an object.
                if (this.provider != null && control.mode != 5 && control.mode != 4)
                {
                    fd = viewCol.resolveData(this.sandbox, this.provider, columnSlot(viewCol));
                }

                if (control.mode == 5 || control.mode == 3)
                {
                    if (!viewCol.isVisibleTo(this.sandbox))
                    {
                        continue;
                    }
                }

                processColumn(control, viewCol.getColDef(), viewCol, fd, this.provider);
            }
        }

        /**
         * Set by writeData before each write; null until then, in which case processColumns passes
         * null data for every column.
         */
        public FieldDataProvider provider;
        public SessionData session;
        public DirtyableDatabase database;
        public Log log;
        public Object context;
    } // SimpleViewOnServer

    /**
     * Runs trigger definitions for providers on the client. For each valid definition it sets the
     * trigger span, checks the Params filter, builds client views through addClientViews and calls
     * the generate method for the provider's type, with all rows and log lines going through
     * remote save sessions kept per domain. The sessions map is keyed by domain, with the empty
     * string for the default, and flushRemoteLogs must be called once after processing to end them
     * all.
     */
    static class TriggerUpdateHelper
    {
        /**
         * Sets up the helper for one trigger id; it opens a remote save session right away, so the
         * caller must follow with flushRemoteLogs.
         */
        public TriggerUpdateHelper(int triggerType, Sandbox sbox, Collection triggers)
            throws HttpIOException,
                   ExtException
        {
            this.definitions = triggers;
            this.sandbox = sbox;
            // The trigger id picks the log category and the token used in messages, and is also
            // stored as the global trigger id for the whole run.
            this.logCategory = GenerateView.viewClassName(triggerType);
            this.token = new Token(triggerType);
            this.sandbox.getGlobal().setTriggerId(triggerType);
            sessions = new HashMap();
            // A view with no item, used only for its remote save and remote log calls.
            logView = new SimpleViewOnClient();
            // The default session is opened here and stored under the empty key, so addClientViews
            // reuses it for every definition without a domain.
            session = logView.beginRemoteSave(Util.getSessionData(), Util.getDBReqHeader(), false, false, null);
            sessions.put("", session);
            // The span in effect when the helper was built is saved, so definitions without their
            // own dates, or whose dates fail, fall back to it.
            this.startSpan = sbox.getGlobal().getTriggerStart();
            this.endSpan = sbox.getGlobal().getTriggerFinish();
        }

        private void processProvider(FieldDataProvider dp)
            throws ExtException
        {
            // Kept for the failure message in flushRemoteLogs, which names the last provider
            // processed.
            this.provider = dp;
            for (ServletJobDefinition triggerDefinition : (Collection<ServletJobDefinition>) this.definitions)
            {
                // Definitions not marked valid are skipped without a message.
                if (triggerDefinition.isValid)
                {
                    Params params = (Params) triggerDefinition.parameters;
                    // set up trigger start date
                    if (params.startDate == null || params.endDate == null)
                    {
                        // fall back to the saved span
                        this.sandbox.getGlobal().setTriggerStart(this.startSpan);
                        this.sandbox.getGlobal().setTriggerFinish(this.endSpan);
                    }
                    else
                    {
                        // Each date field that yields a date replaces the matching global value; a
                        // field yielding something else leaves that global value as it currently
                        // is.
                        try
                        {
                            FieldData fd = params.startDate.getDataChecked(this.sandbox, this.sandbox.getGlobal(), null);
                            if (fd instanceof FieldDateData)
                            {
                                long start = ((FieldDateData) fd).getLongValue();
                                this.sandbox.getGlobal().setTriggerStart(start);
                            }
                            fd = params.endDate.getDataChecked(this.sandbox, this.sandbox.getGlobal(), null);
                            if (fd instanceof FieldDateData)
                            {
                                long finish = ((FieldDateData) fd).getLongValue();
                                this.sandbox.getGlobal().setTriggerFinish(finish);
                            }
                        }
                        catch (FieldGetDataException fe)
                        {
                            // If either field fails to evaluate, both ends go back to the saved
                            // span.
                            this.sandbox.getGlobal().setTriggerStart(this.startSpan);
                            this.sandbox.getGlobal().setTriggerFinish(this.endSpan);
                        }
                    }

                    // A provider rejected by the Params filter is logged remotely as bypassed and
                    // skipped for this definition only; later definitions still see it.
                    if (!GenerateView.passesFilter(this.sandbox, params.getFilter(), dp))
                    {
                        logView.remoteLog(this.session, logCategory, 20000,
                                          "TriggerBypassedMsg", new Object[]{token, dp});
                        continue;
                    }

                    // view lists indexed by provider type
                    SimpleViewList[] views = new SimpleViewList[34];
                    // A new array of lists is built for each definition, indexed by definition
                    // type; addClientViews fills it and replaces slot 0, while reusing the
                    // helper's sessions so each domain keeps one session across definitions and
                    // providers.
                    GenerateView.addClientViews(this.sandbox, params, sessions, this.logView, views, this.token, logCategory);
                    // The fired message includes the span dates only when a start is set; -1
                    // selects the form without dates.
                    if (this.sandbox.getGlobal().getTriggerStart() != -1)
                    {
                        Object[] triggerArgs = GenerateView.triggerArgs(this.token, dp.toString(), this.sandbox);
                        logView.remoteLog(this.session, logCategory, 20000,
                                          "TriggerFiredMsg", triggerArgs);
                    }
                    else
                    {
                        logView.remoteLog(this.session, logCategory, 20000,
                                          "TriggerFiredMsgNoSpan", new Object[]{token, dp.toString()});
                    }

                    // Provider id 1 is handled as a Project and 6 as a LaborResource, whose
                    // methods also walk their children; every other type goes through the
                    // single-provider path. The local log argument is null, so the generate
                    // methods write no local lines and the remote messages above take their place.
                    switch (dp.getFieldDataProviderId())
                    {
                        case 1:
                            generateProjectView(this.sandbox, (Project) dp, params,
                                                views, this.token, null);
                            break;
                        case 6:
                            generateResourceView(this.sandbox, (LaborResource) dp,
                                                 params, views, this.token, null);
                            break;
                        default:
                            generateProviderView(this.sandbox, dp,
                                                 dp.getFieldDataProviderId(),
                                                 params, views,
                                                 this.token, null);
                            break;
                    }
                }

            }
        }

        /**
         * Ends every remote save session and throws an ExtException listing the record errors when
         * any session reported some.
         */
        public void flushRemoteLogs()
            throws ServletException,
                   HttpIOException,
                   DBInterfaceException,
                   ExtException
        {
            // Nothing to end without a logging view.
            if (this.logView == null)
            {
                return;
            }

            StringBuffer errorBuff = new StringBuffer();
            // Each session is ended in turn; its errors are headed by its domain name, or by the
            // default domain for the empty key.
            for (Map.Entry entry : (Set<Map.Entry>) sessions.entrySet())
            {
                PersistentObject.RemoteSaveSession sess = (PersistentObject.RemoteSaveSession) entry.getValue();
                ArrayList recErrors = logView.endRemoteSave(sess);
                if (!recErrors.isEmpty())
                {
                    if (entry.getKey().toString().length() > 0)
                    {
                        errorBuff.append("Errors encountered with View triggers for domain:" + entry.getKey() + "\n");
                    }
                    else
                    {
                        errorBuff.append("Errors encountered with View triggers for default domain:\n");
                    }
                    errorBuff.append(ServletError.errListToString(recErrors, true, true));
                }
            }
            // With errors, a fresh session is opened only to log the failure at error level and is
            // ended at once; a problem there is only reported, and the ExtException with the
            // collected text is thrown either way.
            if (errorBuff.length() > 0)
            {
                try
                {
                    // log the failure in a fresh session
                    this.session = logView.beginRemoteSave(Util.getSessionData(),
                                                           Util.getDBReqHeader(), false, false,
                                                           null);
                    logView.remoteLog(this.session, logCategory, 40000, "TriggerFailedMsg",
                                      new Object[]{this.token, provider, errorBuff.toString()});

                    logView.endRemoteSave(this.session);
                }
                catch (Throwable t)
                {
                    Verify.report(t, "Problems doing remote logging");
                }
                throw new ExtException(errorBuff.toString());
            }
        }

        public Sandbox sandbox;
        public Object token;
        public Collection definitions;
        /**
         * Remote save sessions by domain name, with the empty string for the default;
         * addClientViews adds to it.
         */
        public HashMap sessions;
        public PersistentObject.RemoteSaveSession session;
        public SimpleViewOnClient logView;
        public String logCategory;
        /**
         * Global trigger span as it was when the helper was built, with startSpan the start and
         * endSpan the finish.
         */
        public long startSpan;
        public long endSpan;
        public FieldDataProvider provider;
    }

    /**
     * Generates the project, task, step, assignment and timesheet views of one project. The result
     * is true when any list was given an object to process, not when rows were written; false when
     * the project was filtered out or no matching list exists.
     */
    public static boolean generateProjectView(Sandbox sbox,
                                              Project project,
                                              Params params,
                                              SimpleViewList[] views,
                                              Object token,
                                              Log log)
        throws ExtException
    {
        boolean result = false;

        //protect the internal sandbox from changes by setting a new FieldIteratorProvider into the sandbox
        FieldIteratorProvider theFip = sbox.fieldIteratorProvider;
        try
        {
            // A new iterator provider replaces the sandbox's for the walk, and the finally puts
            // the original back on every return or exception, so the current objects set here do
            // not leak into the caller's sandbox.
            sbox.fieldIteratorProvider = new FieldIteratorProvider(sbox, 128L);
            Global gb = sbox.getGlobal();
            // The trigger span is set to the project's start and finish before filtering and
            // clearing, so the fired message and any span-dependent field see the project's own
            // dates.
            gb.setTriggerStart(project.getStartTimeValue());
            gb.setTriggerFinish(project.getFinishTimeValue());

            // A filtered-out project returns false before any of its rows are deleted.
            if (!GenerateView.passesFilter(sbox, params.getFilter(), project))
            {
                logTriggerBypassed(log, token, project);
                return false;
            }

            // After this, slot 0 deletes the project's earlier rows, so slot 0 must already exist;
            // the callers' fill methods create it before this runs.
            logTriggerFired(sbox, log, token, project);

            // don't put any filtered data providers in the list of ones being cleared
            views[0].clearProvider(project);

            // view lists by provider type
            SimpleViewList projectViews = views[1];
            // Lists are taken by provider type; each index matches the id set as current for the
            // object it processes below, e.g. 2 for tasks and 14 for timesheets. A null entry
            // means no view of that type.
            SimpleViewList taskViews = views[2];
            SimpleViewList assignmentViews = views[5];
            SimpleViewList secondaryAssignmentViews = views[12];
            SimpleViewList timesheetViews = views[14];
            SimpleViewList stepViews = views[4];

            // Field caching runs for the whole walk and is stopped after the timesheet views.
            project.startFieldCache();
            sbox.bindProject(project);

            // bind all the tasks so that processing the assignment won't
            // instantiate or load each of the task it is processed.
            ExtIterator ti = project.getTaskListIterator();
            ti.reset();
            while (ti.hasNext())
            {
                Task task = (Task) ti.next();
                sbox.bindTask(task);
            }

            // The iterator provider starts clean with the project current at id 1, and it stays
            // current while every task, step, assignment and timesheet is processed.
            sbox.fieldIteratorProvider.resetAll();
            sbox.fieldIteratorProvider.setCurrent(1, (Object) project);
            if (projectViews != null)
            {
                projectViews.processProvider(project);
                result = true;
            }

            // Tasks are walked only when a task, step or assignment list exists.
            if (taskViews != null || assignmentViews != null || secondaryAssignmentViews != null || stepViews != null)
            {
                ti = project.getTaskListIterator();
                ti.reset();
                while (ti.hasNext())
                {
                    Task task = (Task) ti.next();
                    // Each task is current at id 2 while its own, step and assignment views run;
                    // the slot is cleared once after the last task.
                    sbox.fieldIteratorProvider.setCurrent(2, (Object) task);
                    if (taskViews != null)
                    {
                        taskViews.processProvider(task);
                        result = true;
                    }
                    if (stepViews != null)
                    {
                        ExtListIterator stepI = task.getStepIterator();
                        stepI.reset();
                        stepI.reset();
                        while (stepI.hasNext())
                        {
                            stepViews.processProvider((TaskStep) stepI.next());
                            result = true;
                        }
                    }

                    if (assignmentViews != null || secondaryAssignmentViews != null)
                    {
                        ExtIterator assi;
                        // The iterator follows the lists present: secondary assignments only when
                        // there is no primary list, primary only when there is no secondary list,
                        // and all assignments when both exist.
                        if (assignmentViews == null)
                        {
                            assi = task.secondaryAssignmentIterator();
                        }
                        else if (secondaryAssignmentViews == null)
                        {
                            assi = task.primaryAssignmentIterator();
                        }
                        else
                        {
                            assi = task.assignmentIterator();
                        }
                        assi.reset();
                        while (assi.hasNext())
                        {
                            Assignment ai = (Assignment) assi.next();
                            // An assignment with provider id 5 goes to the primary list while
                            // current at id 5; any other goes to the secondary list while current
                            // at id 12. The slot is cleared after each so the next assignment
                            // starts without a stale current object.
                            if (ai.getFieldDataProviderId() == 5)
                            {
                                sbox.fieldIteratorProvider.setCurrent(5, (Object) ai);
                                assignmentViews.processProvider(ai);
                                result = true;
                                sbox.fieldIteratorProvider.setCurrent(5, (Object) null);
                            }
                            else
                            {
                                sbox.fieldIteratorProvider.setCurrent(12, (Object) ai);
                                secondaryAssignmentViews.processProvider(ai);
                                result = true;
                                sbox.fieldIteratorProvider.setCurrent(12, (Object) null);
                            }

                        }
                    }

                }
                sbox.fieldIteratorProvider.setCurrent(2, (Object) null);
            }

            // get the timesheet views (actuals) if they are present.
            // timesheet views can only be calculated for the working version
            if (timesheetViews != null && project.getVersion() == 0)
            {
                // Timesheets come from the sandbox's timesheet hash for this project without an
                // extra filter; each is attached to the sandbox and made current at id 14 around
                // its views.
                ExtIterator tsi = sbox.getTimesheetHash().iteratorForProjectFiltered(project, null);
                tsi.reset();
                while (tsi.hasNext())
                {
                    TimesheetObject tso = (TimesheetObject) tsi.next();
                    sbox.fieldIteratorProvider.setCurrent(14, (Object) tso);
                    tso.attachSandbox(sbox);
                    timesheetViews.processProvider(tso);
                    sbox.fieldIteratorProvider.setCurrent(14, (Object) null);
                    result = true;
                }
            }
            project.stopFieldCache();
        }
        finally
        {
            //restore the FieldIteratorProvider
            sbox.fieldIteratorProvider = theFip;
        }

        return result;
    }

    /**
     * Generates the resource and timesheet views of a resource for the trigger.
     */
    public static boolean generateResourceView(Sandbox sbox,
                                               LaborResource rsrc,
                                               Params params,
                                               SimpleViewList[] views,
                                               Object token,
                                               Log log)
        throws ExtException
    {
        boolean result = false;

        //protect the internal sandbox from changes by setting a new FieldIteratorProvider into the sandbox
        FieldIteratorProvider theFip = sbox.fieldIteratorProvider;
        try
        {
            sbox.fieldIteratorProvider = new FieldIteratorProvider(sbox, 128L);
            // The resource is made current under its own provider id before filtering, so filter
            // expressions over the current resource resolve.
            sbox.fieldIteratorProvider.setCurrent(rsrc.getFieldDataProviderId(), (Object) rsrc);
            // The person's start and end dates become the trigger span, with -1 for a missing
            // date; a missing start makes logTriggerFired use the message without dates.
            PlainDate date = rsrc.getPerson().getStartDate();
            long start = date == null ? -1 : date.getTimeInMillis();
            sbox.getGlobal().setTriggerStart(start);

            date = rsrc.getPerson().getEndDate();
            long end = date == null ? -1 : date.getTimeInMillis();
            sbox.getGlobal().setTriggerFinish(end);

            // A filtered-out resource returns false before its rows are cleared.
            if (!GenerateView.passesFilter(sbox, params.getFilter(), rsrc))
            {
                logTriggerBypassed(log, token, rsrc);
                return false;
            }

            logTriggerFired(sbox, log, token, rsrc);
            // don't put any filtered data providers in the list of ones being cleared
            views[0].clearProvider(rsrc);

            SimpleViewList resourceViews = views[6];
            SimpleViewList timesheetViews = views[14];
            // Resource views come from list 6 and timesheet views from list 14; result turns true
            // as soon as either is given an object.
            if (resourceViews != null)
            {
                resourceViews.processProvider(rsrc);
                result = true;
            }

            // get the timesheet views (actuals) if they are present.
            if (timesheetViews != null)
            {
                // Each of the resource's timesheets is attached to the sandbox and made current at
                // id 14 while its views run.
                ExtIterator tsi = sbox.getTimesheetHash().iteratorForResourceFiltered(rsrc, (String) null);
                tsi.reset();
                while (tsi.hasNext())
                {
                    TimesheetObject tso = (TimesheetObject) tsi.next();
                    tso.attachSandbox(sbox);
                    sbox.fieldIteratorProvider.setCurrent(14, (Object) tso);
                    timesheetViews.processProvider(tso);
                    sbox.fieldIteratorProvider.setCurrent(14, (Object) null);
                    result = true;
                }
            }// timesheet views

        }
        finally
        {
            sbox.fieldIteratorProvider = theFip;
        }

        return result;
    }

    /**
     * Generates the views of a single data provider of the given type for the trigger.
     */
    public static boolean generateProviderView(Sandbox sbox,
                                               FieldDataProvider dp,
                                               int typeId,
                                               Params params,
                                               SimpleViewList[] views,
                                               Object token,
                                               Log log)
        throws ExtException
    {
        boolean result = false;

        // Here the filter runs before the iterator provider is swapped and before the provider is
        // made current, and the trigger span is left as the caller set it.
        if (!GenerateView.passesFilter(sbox, params.getFilter(), dp))
        {
            logTriggerBypassed(log, token, dp);
            return false;
        }
        //protect the internal sandbox from changes by setting a new FieldIteratorProvider into the sandbox
        FieldIteratorProvider theFip = sbox.fieldIteratorProvider;
        try
        {
            sbox.fieldIteratorProvider = new FieldIteratorProvider(sbox, 128L);
            // The provider becomes current under typeId, which also picks its list; for example
            // typeId 11 uses views[11], and a null list gives false after clearing.
            sbox.fieldIteratorProvider.setCurrent(typeId, (Object) dp);
            logTriggerFired(sbox, log, token, dp);
            // don't put any filtered data providers in the list of ones being cleared
            views[0].clearProvider(dp);

            SimpleViewList Views = views[typeId];
            if (Views != null)
            {
                Views.processProvider(dp);
                result = true;
            }

        }
        finally
        {
            sbox.fieldIteratorProvider = theFip;
        }

        return result;
    }

    /**
     * Server-side trigger handler: builds server views on a new Database from the request header
     * and runs the generate method for the trigger id, committing every view database only when
     * that method reports work. Errors are logged, not thrown; the finally commits or rolls back
     * every view database, closes the trigger database and restores the sandbox's previous one.
     */
    public void trigger(Sandbox sbox,
                        int triggerId,
                        Object target,
                        Object parameters,
                        DBReqHeader header,
                        SessionData session)
    {

        // Non-Params parameters or a null target are only warned about.
        if (!(parameters instanceof Params) || target == null)
        {
            log.warn("Attempted to fire a trigger, but had a null target or null parameters.");
            return;
        }

        // A trigger whose bit is not set in the Params is ignored without a message.
        if (!((Params) parameters).triggers.get(triggerId))
        {
            return; // don't fire it if it's not valid for the trigger type to begin with
        }

        // lists of Views indexed by the provider type of views
        SimpleViewList[] views = new SimpleViewList[34];
        Params params = (Params) parameters;
        Token token = new Token(triggerId);
        Database db = null;
        boolean needsClosed = false;
        // View databases by domain, filled by fillViewLists and ended in finally.
        DirtyableDBMap viewDatabases = new DirtyableDBMap();
        // The sandbox's own database is saved so the finally can restore it.
        Database sbsave = sbox.getDatabase();

        // Logger category from the trigger id, e.g. the Project category for ids 0, 1, 5, 6 and 7.
        Log vlog = Log.getNamedLogger(GenerateView.viewClassName(triggerId));
        try
        {
            // The trigger's own database is put into the sandbox for the duration of the trigger.
            db = new Database(header.getConnParam(), header.getMetaData(), header.getTimeout());
            sbox.setDatabase(db);
            // With clearing false, workers are collected and slot 0 created, and no table is
            // emptied.
            fillViewLists(sbox, header, session, params, views, viewDatabases, vlog, token, false);
            // Each case checks the target's class and logs a bad-type error with the expected
            // provider id when it does not match; a trigger id without a case only builds the
            // views, which the finally then commits.
            switch (triggerId)
            {
                case 0:
                case 1:
                case 5:
                case 6:
                case 7:
                    if (target instanceof Project)
                    {
                        if (generateProjectView(sbox, (Project) target, (Params) parameters, views, token, vlog))
                        {
                            viewDatabases.commitAll();
                        }
                    }
                    else
                    {
                        logTriggerBadType(vlog, token, target, 1);
                    }
                    break;
                case 2:
                    if (target instanceof LaborResource)
                    {
                        if (generateResourceView(sbox, (LaborResource) target, (Params) parameters, views, token, vlog))
                        {
                            viewDatabases.commitAll();
                        }
                    }
                    else
                    {
                        logTriggerBadType(vlog, token, target, 6);
                    }
                    break;
                // This case, like case 8, does nothing unless a view list exists for its provider
                // type.
                case 42:
                    if (views[10] != null)
                    {
                        if (target instanceof User)
                        {
                            if (generateProviderView(sbox, (FieldDataProvider) target, 10, (Params) parameters, views, token, vlog))
                            {
                                viewDatabases.commitAll();
                            }

                        }
                        else
                        {
                            logTriggerBadType(vlog, token, target, 10);
                        }
                    }

                    break;

                case 3:
                    if (target instanceof TimesheetObject)
                    {
                        if (generateProviderView(sbox, (FieldDataProvider) target, 14, (Params) parameters, views, token, vlog))
                        {
                            viewDatabases.commitAll();
                        }

                    }
                    else
                    {
                        logTriggerBadType(vlog, token, target, 14);
                    }
                    break;

                case 8:
                    if (views[11] != null)
                    {
                        if (target instanceof Cost)
                        {
                            //set the span to clear
                            sbox.getGlobal().setTriggerStart(-1);
                            sbox.getGlobal().setTriggerFinish(-1);
                            // With the span at -1 on both ends, the fired message for the cost is
                            // the one without dates.
                            if (generateProviderView(sbox, (FieldDataProvider) target, 11, (Params) parameters, views, token, vlog))
                            {
                                viewDatabases.commitAll();
                            }

                        }
                        else
                        {
                            logTriggerBadType(vlog, token, target, 11);
                        }
                    }
                    break;
            }

        }
        catch (Throwable t)
        {
            // Any failure marks the view databases for rollback in finally. The message goes to
            // the trigger's category when it logs errors, otherwise to the shared logger.
            needsClosed = true;
            if (vlog.isEnabledFor(Priority.ERROR))
            {
                String triggerMessage;
                triggerMessage = MessageFormat.format(
                    PersistentObject.res.getString("TriggerFailedMsg"),
                    token, target, "Exception");
                vlog.error(triggerMessage, t);
            }
            else
            {
                log.error("Failed to execute trigger.", t);
            }

        }
        finally
        {

            // Rollback after a failure and commit otherwise, then every view connection is closed
            // and the map emptied.
            viewDatabases.endAll(needsClosed);

            if (db != null)
            {
                try
                {
                    // A failure to close the trigger database is ignored so the sandbox's database
                    // is still restored.
                    db.close2();
                }
                catch (DBInterfaceException de)
                {
                } // ignore
            }
            sbox.setDatabase(sbsave);
        }
    }

    /** Resolves the parameters against the sandbox. */
    public boolean validate(Sandbox sbox,
                            Object value)
    {
        // Resolving rewrites the Params' fields against the sandbox and reports false when any
        // part fails; anything other than a Params is invalid.
        if (value instanceof Params)
        {
            return ((Params) value).resolve(sbox);
        }
        return false;
    }

    /** Brings up dialog to edit the parameters for this trigger. */
    public Object editParams(Sandbox sbox,
                             Object param,
                             boolean readOnly)
    {
        Params old = null;

        // initialize parameters
        if (!(param instanceof Params))
        {
            // Without existing Params the dialog starts empty, which needs at least one view
            // definition in the client sandbox; with none a notice is shown and null returned.
            old = null;
            if (Util.getSandbox().getViewDefinitions().size() < 1)
            {
                MessageDialog.showNotice(
                    GenerateView.resourceBundle, "No_View_Definitions");
                return null;
            }
        }
        else
        {
            ((Params) param).resolve(sbox);
            // Existing Params are resolved before editing so the dialog works on the sandbox's
            // current definitions; the resolve result is not checked.
            old = (Params) param;
        }

        // Null is returned unless the dialog ends confirmed, in which case its new Params are
        // returned and the old object is left as passed.
        GenerateViewDlg gvd = new GenerateViewDlg(sbox,
                                                  old, 14, readOnly);
        if (!gvd.confirmed)
        {
            gvd.show();
            if (gvd.confirmed)
            {
                return gvd.params;
            }
        }
        return null;
    }

    /** Returns a human readable version of the parameters. */
    public String displayParams(Object exp)
    {
        // Builds the provider type name, a colon, then each item's table name, with
        // FieldListData.separator between names; for example items on tables A and B give the type
        // name, ": A", the separator and " B". A non-Params value gives an empty string.
        if (exp instanceof Params)
        {

            StringBuffer buff = new StringBuffer(FieldListProvider.providerNames[((Params) exp).typeId]);
            String delim = ":";
            for (Object o : ((Params) exp).items)
            {
                buff.append(delim).append(" ").append(((ViewDefItem) o).definition.getTableName());
                delim = FieldListData.separator;
            }
            return buff.toString();
        }
        else
        {
            return "";
        }
    }

    /**
     * Copies Params deep enough for editing: the copy constructor clones the trigger bitset and
     * the item list, and the steps below replace the filter and each item.
     */
    public Object copyParams(Object exp)
    {
        if (exp instanceof Params)
        {
            Params old = new Params((Params) exp);
            if (old.filter != null)
            {
                // if it is an expression, copy the field.
                if (old.filter.getFieldId() < 0)
                {
                    // Only an expression filter, one with a negative field id, is cloned; a filter
                    // that refers to a defined field stays shared with the original.
                    old.filter = (Field) old.filter.clone();
                }
            }
            if (old.items != null)
            {
                // Each item is replaced by a ViewDefItem copy, so the copy's items are separate
                // objects from the original's.
                for (int ii = 0; ii < old.items.size(); ii++)
                {
                    ViewDefItem def = (ViewDefItem) old.items.get(ii);
                    ViewDefItem copy = new ViewDefItem(def);
                    old.items.set(ii, copy);
                }
            }
            return old;
        }
        else
        {
            return null;
        }

    }

    public Object updateParams(Object oldParams,
                               Object newParams)
    {
        // The new parameters replace the old ones unchanged.
        return newParams;
    }

    /**
     * Writes the parameters to the stream.
     */
    public void writeParams(ObjectOutputStream os,
                            Object params)
        throws IOException
    {
        // A Params argument is written through its writeExternal.
        os.writeObject(params);
        return;
    }

    /** Reads the job response and fills in the results. */
    public void interpretResults(ObjectInputStream is,
                                 Object info,
                                 ServletJobResults results)
    {
        Object response = null;
        try
        {
            // The reply starts with a marker string: basicSuccess sets status 1 with empty text;
            // basicFailure is followed by an error object and sets status 2; any other value is
            // reported as an unknown status with status 2. A null reply leaves the results
            // untouched.
            response = is.readObject();
            if (response != null)
            {
                if (response.equals("basicSuccess"))
                {
                    results.status = 1;
                    results.plainTextResults = "";
                }
                else if (response.equals("basicFailure"))
                {
                    response = is.readObject();
                    // A Throwable is described through ErrorProcessing; a ServletError from an
                    // interrupted load becomes the restart message, and any other ServletError its
                    // text followed by its formatted message.
                    if (response instanceof Throwable)
                    {
                        response = ErrorProcessing.describeError((Throwable) response);
                    }
                    else if (response instanceof ServletError)
                    {
                        if (((ServletError) response).getExceptionName().indexOf("LoadInterruptedException") != -1)
                        {
                            response = resourceBundle.getString("Interrupted_when_restarted");
                        }
                        else
                        {
                            response = response.toString() + '\n' + ((ServletError) response).formatMessage();
                        }
                    }
                    results.plainTextResults = MessageFormat.format(
                        resourceBundle.getString("Job_Failed_with_status_0_"),
                        response);
                    results.status = 2;
                }
                else
                {
                    results.plainTextResults = MessageFormat.format(
                        resourceBundle.getString("Job_failed_withe_Unknown_status_"),
                        response);
                    results.status = 2;
                }
            }
            is.close();
        }
        catch (Throwable t)
        {
            // Any read failure reports status 2 with whatever reply had been read so far, which
            // may be null.
            results.plainTextResults = MessageFormat.format(
                resourceBundle.getString("Errors_while_trying_to_process"),
                response);
            results.status = 2;
            return;
        }
    }

    // = =============================================================================
    // = STATIC METHODS
    // =

    public static boolean passesFilter(Sandbox sbox, FilterField ff, FieldDataProvider dp)
    {
        // Filter check with no time slot, as used for whole-provider decisions before views run.
        return passesFilterInSlot(sbox, ff, dp, null);
    }

    /**
     * Evaluates the filter for a provider within an optional slot.
     */
    public static boolean passesFilterInSlot(Sandbox sbox, FilterField ff, FieldDataProvider dp, Slot slot)
    {
        // A missing filter passes every provider.
        if (ff != null)
        {
            return ff.evaluate(sbox, dp, slot, (ExtIterator) null);
        }
        else
        {
            return true;
        }
    }

    /**
     * Processes the above data into the collection of views.
     *
     * @param sbox        the sandbox.
     * @param params      - from the arguments of the message or task
     * @param views       - views filled in.
     * @param viewDBs     map - map of domain identity to database.  If it doesn't have one, entry created.
     * @param tokenOrInfo - the object that would be passed along as an argument for formatting messages.
     * @param clearing    - true if the view tables are to be cleared.
     */
    public static void fillViewLists(final Sandbox sbox,
                                     final DBReqHeader header,
                                     final SessionData session,
                                     Params params,
                                     final SimpleViewList[] views,
                                     final DirtyableDBMap viewDBs,
                                     final Log log,
                                     final Object tokenOrInfo,
                                     final boolean clearing)
        throws com.selsaza.psnext.util.ExtException,
               java.sql.SQLException
    {

        // this creates worker items for each of the views in the collection.
        for (ListIterator vi = params.items.listIterator(); vi.hasNext(); )
        {
            ViewDefItem vdi = (ViewDefItem) vi.next();
            ViewDefinition vd = vdi.definition;
            // for each view, get the database, or recycle one.
            String domain = vd.getComment();
            // The definition's comment names the domain whose database receives the view;
            // definitions without one share a database from the request header under the empty
            // key. Each database is opened once per map with auto-commit off, so commitAll and
            // endAll decide when rows become permanent.
            DirtyableDatabase db;
            if (domain != null)
            {
                db = (DirtyableDatabase) viewDBs.get(domain);
                if (db == null)
                {
                    DomainConfig config = PSServlet.getConfigData(domain);
                    if (config == null)
                    {
                        // An unknown domain aborts the whole fill with an ExtException.
                        throw new ExtException(resourceBundle.getString("InvalidDomainNotRun"));
                    }
                    db = new DirtyableDatabase(config.getDBReqHeader().getConnParam(),
                                               config.getDBReqHeader().getMetaData(),
                                               config.getDBReqHeader().getTimeout());
                    db.getConnection().setAutoCommit(false);
                    viewDBs.put(domain, db);
                }

            }
            else
            {
                db = (DirtyableDatabase) viewDBs.get("");
                if (db == null)
                {

                    db = new DirtyableDatabase(header.getConnParam(),
                                               header.getMetaData(),
                                               header.getTimeout());
                    db.getConnection().setAutoCommit(false);
                    viewDBs.put("", db);
                }
            }

            // has columns
            List cols = vd.getDataFields();
            SimpleViewOnServer svc = null;
            // A definition without data fields gets no worker, but its table can still be emptied
            // below.
            if (cols != null && !cols.isEmpty())
            {
                svc = new SimpleViewOnServer(sbox, cols, params, vdi, db, log, tokenOrInfo, session);
                // The list index is the definition's type, so the worker runs for providers of
                // that type.
                int type = vdi.getListIndex();
                if (views[type] == null)
                {
                    views[type] = new SimpleViewList();
                }
                views[type].add(svc);

            }

            // When not clearing, slot 0 is created on the first item even if no item ends up in
            // it.
            if ((!clearing) && views[0] == null)
            {
                views[0] = new SimpleViewList();
            }

            try
            {

                // Items of mode 1 or less are the cleared ones: in a job run their whole table is
                // emptied and committed once up front, while for a trigger the worker joins slot 0
                // to delete the provider's rows before writing.
                if (vdi.mode <= 1)
                {
                    if (clearing)
                    {

                        // delete the entire table in a single smash-bang
                        DBSchema.deleteTableRows(db, header.getMetaData().enquote(vd.getTableName()));

                        db.getConnection().commit();
                        log.info(MessageFormat.format(PersistentObject.res.getString("ViewTableCleared"),
                                                      vdi.definition.getName()));
                        continue;
                    }
                    else
                    {
                        // only add this to the list of views that need processing if it has fields
                        // the complete list must still be used for clearing the list.
                        if (svc != null)
                        {
                            views[0].add(svc);
                        }

                    }
                }

            }
            catch (Throwable t)
            {
                // don't declare this a fatality.
                db.getConnection().rollback();
                // A failed clear rolls back that database and is logged at debug level only, so
                // generation goes on with the old rows in place.
                if (GenerateView.log.isDebugEnabled())
                {
                    GenerateView.log.debug("Clear for view failed", t);
                }
            }
        } // next view def item
    }

    /**
     * Client counterpart of fillViewLists: builds SimpleViewOnClient workers that send rows
     * through remote save sessions, one per domain, reusing and adding to the sessions map shared
     * with TriggerUpdateHelper. Slot 0 is always replaced with a new list and gets each worker
     * whose item mode is 1 or less; items without data fields get no worker at all.
     */
    public static void addClientViews(final Sandbox sbox,
                                      Params params,
                                      HashMap sessions,
                                      SimpleViewOnClient logView,
                                      final SimpleViewList[] views,
                                      final Object tokenOrInfo,
                                      String viewLogCategory)
        throws ExtException
    {

        views[0] = new SimpleViewList();
        // this creates worker items for each of the views in the collection.
        for (ListIterator vi = params.items.listIterator(); vi.hasNext(); )
        {
            ViewDefItem vdi = (ViewDefItem) vi.next();
            ViewDefinition vd = vdi.definition;
            // for each view, get the session, or recycle one.
            String domain = vd.getComment();
            PersistentObject.RemoteSaveSession session;
            if (domain != null)
            {
                // A domain's session is opened on first use with the domain name and kept in the
                // map for later definitions and providers.
                session = (PersistentObject.RemoteSaveSession) sessions.get(domain);
                if (session == null)
                {
                    session = logView.beginRemoteSave(Util.getSessionData(), domain, false, false, null);
                    sessions.put(domain, session);
                }
            }
            else
            {
                // The default session is normally the one TriggerUpdateHelper opened in its
                // constructor.
                session = (PersistentObject.RemoteSaveSession) sessions.get("");
                if (session == null)
                {
                    session = logView.beginRemoteSave(Util.getSessionData(), Util.getDBReqHeader(), false, false, null);
                    sessions.put("", session);
                }
            }

            // has columns
            List cols = vd.getDataFields();
            SimpleViewOnClient svc = null;
            if (cols != null && !cols.isEmpty())
            {
                // The worker takes its columns from the definition itself.
                svc = new SimpleViewOnClient(sbox, session, params, vdi, tokenOrInfo, viewLogCategory);

                int type = vdi.getListIndex();
                if (views[type] == null)
                {
                    views[type] = new SimpleViewList();
                }
                views[type].add(svc);

                if (vdi.mode <= 1)
                {
                    views[0].add(svc);
                }
            }
        } // next view def item
    }

    /**
     * Server side of the view generation job: reads the request header and parameters,
     * clears and regenerates the views of the requested type and writes the status back.
     */
    public static void generateViews(ObjectInputStream is,
                                     ObjectOutputStream os,
                                     SessionData session,
                                     ServletJob job)
        throws Exception
    {
        boolean failed = false;
        Database db = null;
        ResultSet rs = null;
        SimpleViewList[] views = new SimpleViewList[34];
        DirtyableDBMap viewDatabases = new DirtyableDBMap();
        Log vlog = GenerateView.log;
        try
        {
            // The request holds a DBReqHeader followed by the Params; the input is closed once
            // both are read.
            DBReqHeader header = (DBReqHeader) is.readObject();
            Params params = (Params) is.readObject();
            // A type id of 0 is handled as type 1, which runs the project walk at the end.
            if (params.typeId == 0)
            {
                params.typeId = 1;
            }
            is.close();
            DBMetaData metaData = header.getMetaData();
            db = new Database(header.getConnParam(), metaData, header.getTimeout());
            // A server sandbox copy is built for this request, with its own insert id base and
            // iterator provider.
            Sandbox sbox = DomainConfig.getServerSandboxCopy(db, header, session);
            sbox.insertIdBase = 128L;
            sbox.fieldIteratorProvider = new FieldIteratorProvider(sbox, 128L);
            // The token and global trigger id use the negated type, e.g. -6 for a resource job,
            // and the logger category now comes from viewGvName.
            Token token = new Token(-params.typeId);
            vlog = Log.getNamedLogger(viewGvName(params.typeId));
            // Params that do not resolve stop the job before any table is touched.
            if (!params.resolve(sbox))
            {
                throw new ExtException(GenerateView.resourceBundle.getString("InvalidJobNotRun"));
            }
            sbox.getGlobal().setTriggerId(-params.typeId);
            if (params.startDate != null && params.endDate != null)
            {
                // With both date fields, the span is what they evaluate to, or -1 on both ends if
                // either fails.
                try
                {
                    FieldData fd = params.startDate.getDataChecked(sbox, sbox.getGlobal(), null);
                    if (fd instanceof FieldDateData)
                    {
                        sbox.getGlobal().setTriggerStart(((FieldDateData) fd).getLongValue());
                    }
                    FieldData endFd = params.endDate.getDataChecked(sbox, sbox.getGlobal(), null);
                    if (endFd instanceof FieldDateData)
                    {
                        sbox.getGlobal().setTriggerFinish(((FieldDateData) endFd).getLongValue());
                    }
                }
                catch (FieldGetDataException fe)
                {
                    sbox.getGlobal().setTriggerStart(-1L);
                    sbox.getGlobal().setTriggerFinish(-1L);
                }
            }
            else
            {
                // Without both date fields the span is the current day: the date is floored to the
                // day for the start and ceiled to the day for the finish.
                PlainDate date = new PlainDate();
                TimeScale.day.floor(date);
                sbox.getGlobal().setTriggerStart(date.getMillis());
                TimeScale.day.ceil(date);
                sbox.getGlobal().setTriggerFinish(date.getMillis());
            }
            // Clearing empties the tables of items of mode 1 or less up front and never creates
            // slot 0, since no per-provider delete is needed after a full clear.
            fillViewLists(sbox, header, session, params, views, viewDatabases, vlog, token, true);
            SimpleViewList projectViews = views[1];
            SimpleViewList taskViews = views[2];
            SimpleViewList assignmentViews = views[5];
            SimpleViewList secondaryAssignmentViews = views[12];
            SimpleViewList timesheetViews = views[14];
            SimpleViewList stepViews = views[4];
            SimpleViewList resourceViews = views[6];
            SimpleViewList userViews = views[10];
            SimpleViewList costViews = views[11];
            SimpleViewList otherViews = views[19];
            SimpleViewList issueViews = views[17];
            SimpleViewList fileViews = views[22];
            // The flags nest: any assignment list implies task work, and any task work implies a
            // project walk. timesheetViewsOnly lets the project query skip projects that have no
            // timesheets.
            boolean hasAssignmentViews = assignmentViews != null || secondaryAssignmentViews != null;
            boolean hasTaskViews = hasAssignmentViews || taskViews != null || stepViews != null;
            boolean hasProjectViews = projectViews != null || hasTaskViews;
            boolean timesheetViewsOnly = timesheetViews != null && !hasProjectViews;
            ValidateRequirements requirements = new ValidateRequirements();
            // Resources are loaded for resource jobs or when any resource list exists; otherwise
            // users are loaded only for a type 10 job with a user list.
            if (params.typeId != 6 && resourceViews == null)
            {
                if (params.typeId == 10 && userViews != null)
                {
                    sbox.loadUsers(db, (String) null);
                }
            }
            else
            {
                // Only resources whose status column equals 0 are loaded.
                String where = BaseLaborResourceTable.statusCol.getFullName(metaData) + " = " + 0;
                // the filter can also be expressed in SQL
                if (params.typeId == 6 && params.getFilter() != null && (params.getFilter().getFlags() & 0x40000) != 0)
                {
                    where = where + " AND (" + params.getFilter().toSqlClause(sbox, 6, (Slot) null) + " )";
                }
                // For a resource job whose filter has flag 0x40000 set, the filter is also added
                // as SQL to the where clause; the filter is still evaluated on each resource
                // later.
                ResourceProcessor.loadResources(db, sbox, where);
                sbox.loadUsers(db, (String) null);
            }
            if (costViews != null)
            {
                // Costs are loaded only when a cost list exists, restricted to version 0 and, when
                // flagged, to the filter's SQL.
                String where = "WHERE " + CostTable.versionCol.getFullName(metaData) + " = " + 0;
                if (params.getFilter() != null && (params.getFilter().getFlags() & 0x40000) != 0)
                {
                    where = where + " AND (" + params.getFilter().toSqlClause(sbox, 11, (Slot) null) + " )";
                }
                sbox.loadCosts(db, where);
            }
            // Requirements collected so far are loaded before any provider is processed.
            sbox.loadRequirements(db, requirements);
            if (params.typeId == 14)
            {
                if (timesheetViews != null)
                {
                    String where = null;
                    if (params.getFilter() != null && (params.getFilter().getFlags() & 0x40000) != 0)
                    {
                        where = params.getFilter().toSqlClause(sbox, 14, (Slot) null);
                        if (where != null && where.length() > 0)
                        {
                            where = "WHERE " + where;
                        }
                    }
                    // Timesheets are read one record at a time from the database, not from the
                    // sandbox hash.
                    PersistentObject.POSelect select = PersistentObject.beginSelect(db,
                        TimesheetObject.class.getName(), where, null);
                    try
                    {
                        while (true)
                        {
                            // The job is checked before each record; a disabled job ends the run
                            // with LoadInterruptedException, which the catch wraps so the finally
                            // rolls back.
                            if (job != null && !job.isEnabled())
                            {
                                String message = GenerateView.resourceBundle.getString("Job_was_interrupted_");
                                throw new LoadInterruptedException(message);
                            }
                            TimesheetObject tso = (TimesheetObject) select.nextRecord();
                            if (tso == null)
                            {
                                break;
                            }
                            // Each timesheet's missing resource and user data requirements are
                            // collected and loaded before it is attached again and filtered.
                            tso.loadReferences(sbox);
                            tso.attachSandbox(sbox);
                            if (sbox.getResources().findById(tso.resourceId) == null)
                            {
                                requirements.addIdTwo(tso.resourceId);
                            }
                            tso.getUserDataBlock().collectRequirements(sbox, requirements);
                            sbox.loadPendingRequirements(db, requirements, true);
                            tso.attachSandbox(sbox);
                            if (passesFilter(sbox, params.getFilter(), tso))
                            {
                                logTriggerFired(sbox, vlog, token, tso);
                                sbox.fieldIteratorProvider.setCurrent(tso.getFieldDataProviderId(), (Object) tso);
                                timesheetViews.processProvider(tso);
                                sbox.fieldIteratorProvider.setCurrent(tso.getFieldDataProviderId(), (Object) null);
                                continue;
                            }
                            logTriggerBypassed(vlog, token, tso);
                        }
                    }
                    finally
                    {
                        if (select != null)
                        {
                            // The select is always ended and its warnings reported.
                            PersistentObject.reportWarningsIfNecessary(select.endSelect(), "Timesheet View Processing");
                        }
                    }
                }
            }
            else if (params.typeId == 6)
            {
                if (resourceViews != null || timesheetViews != null)
                {
                    // Count sums the rows written; once it passes 300 every dirty database is
                    // committed and the count restarts, so long runs commit in batches.
                    int count = 0;
                    ExtIterator ri = sbox.getResources().iterator();
                    ri.reset();
                    while (ri.hasNext())
                    {
                        LaborResource rsrc = (LaborResource) ri.next();
                        if (passesFilter(sbox, params.getFilter(), rsrc))
                        {
                            logTriggerFired(sbox, vlog, token, rsrc);
                            sbox.fieldIteratorProvider.setCurrent(rsrc.getFieldDataProviderId(), (Object) rsrc);
                            if (resourceViews != null)
                            {
                                count += resourceViews.processProvider(rsrc);
                            }
                            if (timesheetViews != null)
                            {
                                // Timesheets of each passing resource run in the same loop, and
                                // their rows add to the same batch count.
                                ExtIterator tsi = sbox.getTimesheetHash().iteratorForResourceFiltered(rsrc, (String) null);
                                tsi.reset();
                                while (tsi.hasNext())
                                {
                                    TimesheetObject tso = (TimesheetObject) tsi.next();
                                    sbox.fieldIteratorProvider.setCurrent(tso.getFieldDataProviderId(), (Object) tso);
                                    tso.attachSandbox(sbox);
                                    count += timesheetViews.processProvider(tso);
                                    sbox.fieldIteratorProvider.setCurrent(tso.getFieldDataProviderId(), (Object) null);
                                }
                            }
                        }
                        else
                        {
                            logTriggerBypassed(vlog, token, rsrc);
                        }
                        // commit in batches
                        if (count > 300)
                        {
                            viewDatabases.commitAll();
                            count = 0;
                        }
                    }
                    // A final commit covers the last partial batch.
                    viewDatabases.commitAll();
                    sbox.fieldIteratorProvider.resetAll();
                }
            }
            else if (params.typeId == 10)
            {
                if (userViews != null)
                {
                    int count = 0;
                    // Users are walked from the sandbox list loaded earlier, with the same filter,
                    // logging and batch commit as resources.
                    ExtIterator ui = sbox.getUsers().iterator();
                    ui.reset();
                    while (ui.hasNext())
                    {
                        BasicUser user = (BasicUser) ui.next();
                        if (passesFilter(sbox, params.getFilter(), user))
                        {
                            logTriggerFired(sbox, vlog, token, user);
                            sbox.fieldIteratorProvider.setCurrent(user.getFieldDataProviderId(), (Object) user);
                            count += userViews.processProvider(user);
                        }
                        else
                        {
                            logTriggerBypassed(vlog, token, user);
                        }
                        if (count > 300)
                        {
                            viewDatabases.commitAll();
                            count = 0;
                        }
                    }
                    viewDatabases.commitAll();
                    sbox.fieldIteratorProvider.resetAll();
                }
            }
            else if (params.typeId == 11)
            {
                if (costViews != null)
                {
                    int count = 0;
                    // Costs are walked from the sandbox list loaded earlier, in the same way.
                    ExtIterator ci = sbox.getCosts().iterator();
                    ci.reset();
                    while (ci.hasNext())
                    {
                        FieldDataProvider dp = (FieldDataProvider) ci.next();
                        if (passesFilter(sbox, params.getFilter(), dp))
                        {
                            logTriggerFired(sbox, vlog, token, dp);
                            sbox.fieldIteratorProvider.setCurrent(dp.getFieldDataProviderId(), (Object) dp);
                            count += costViews.processProvider(dp);
                        }
                        else
                        {
                            logTriggerBypassed(vlog, token, dp);
                        }
                        if (count > 300)
                        {
                            viewDatabases.commitAll();
                            count = 0;
                        }
                    }
                    viewDatabases.commitAll();
                    sbox.fieldIteratorProvider.resetAll();
                }
            }
            else if (params.typeId == 19)
            {
                if (otherViews != null)
                {
                    int count = 0;
                    // Type 19 walks the subtree of the sandbox's portfolio folders.
                    ExtIterator pi = sbox.getPortfolioFolders().getSubtreeIterator();
                    pi.reset();
                    while (pi.hasNext())
                    {
                        FieldDataProvider dp = (FieldDataProvider) pi.next();
                        if (passesFilter(sbox, params.getFilter(), dp))
                        {
                            logTriggerFired(sbox, vlog, token, dp);
                            sbox.fieldIteratorProvider.setCurrent(dp.getFieldDataProviderId(), (Object) dp);
                            count += otherViews.processProvider(dp);
                        }
                        else
                        {
                            logTriggerBypassed(vlog, token, dp);
                        }
                        if (count > 300)
                        {
                            viewDatabases.commitAll();
                            count = 0;
                        }
                    }
                    viewDatabases.commitAll();
                    sbox.fieldIteratorProvider.resetAll();
                }
            }
            else if (params.typeId == 17)
            {
                if (issueViews != null)
                {
                    int count = 0;
                    PersistentObject.POSelect select = null;
                    try
                    {
                        // Issues are selected where the thread type column equals 2, plus the
                        // filter's SQL when flagged.
                        String where = "WHERE (" + ForumThreadTable.threadType.getFullName(metaData) + " = " + Integer.toString(2) + ")";
                        if (params.getFilter() != null && (params.getFilter().getFlags() & 0x40000) != 0)
                        {
                            where = where + " AND (" + params.getFilter().toSqlClause(sbox, 17, (Slot) null) + " )";
                        }
                        select = PersistentObject.beginSelect(db, IssueObject.class.getName(), where, null);
                        while (true)
                        {
                            FieldDataProvider dp = (FieldDataProvider) select.nextRecord();
                            if (dp == null)
                            {
                                break;
                            }
                            // Each issue has its field requirements loaded and is given the
                            // sandbox before filtering, so the filter can read its fields.
                            if (dp instanceof IssueObject)
                            {
                                IssueObject issue = (IssueObject) dp;
                                issue.validateFields(sbox, requirements);
                                sbox.loadPendingRequirements(db, requirements, true);
                                issue.setSandbox(sbox);
                            }
                            if (passesFilter(sbox, params.getFilter(), dp))
                            {
                                logTriggerFired(sbox, vlog, token, dp);
                                sbox.fieldIteratorProvider.setCurrent(dp.getFieldDataProviderId(), (Object) dp);
                                count += issueViews.processProvider(dp);
                            }
                            else
                            {
                                logTriggerBypassed(vlog, token, dp);
                            }
                            if (count > 300)
                            {
                                viewDatabases.commitAll();
                                count = 0;
                            }
                        }
                    }
                    finally
                    {
                        if (select != null)
                        {
                            // Errors while ending the select are dropped so that only its warnings
                            // are reported.
                            List warnings = null;
                            try
                            {
                                warnings = select.endSelect();
                            }
                            catch (Throwable t)
                            {
                            }
                            PersistentObject.reportWarningsIfNecessary(warnings, "Retrieving issue info");
                        }
                    }
                    viewDatabases.commitAll();
                    sbox.fieldIteratorProvider.resetAll();
                }
            }
            else if (params.typeId == 22)
            {
                if (fileViews != null)
                {
                    int count = 0;
                    PersistentObject.POSelect select = null;
                    try
                    {
                        // The file query joins each file to its poster's person row and to its
                        // current version row, with the filter's SQL added when flagged.
                        String where = " WHERE (" + ForumFileTable.posterId.getFullName(metaData) + " = "
                                       + PersonTable.internalIdCol.getFullName(metaData) + ")";
                        String versionWhere = where + " AND (" + ForumFileTable.currentVersion.getFullName(metaData) + " = "
                                              + ForumFileVersionTable.internalId.getFullName(metaData) + ")";
                        String fileWhere = versionWhere + " AND (" + ForumFileTable.internalId.getFullName(metaData) + " = "
                                           + ForumFileVersionTable.fileId.getFullName(metaData) + ")";
                        if (params.getFilter() != null && (params.getFilter().getFlags() & 0x40000) != 0)
                        {
                            fileWhere = fileWhere + " AND (" + params.getFilter().toSqlClause(sbox, 22, (Slot) null) + " )";
                        }
                        select = PersistentObject.beginSelect(db, ForumFile.class.getName(), fileWhere, null);
                        while (true)
                        {
                            FieldDataProvider dp = (FieldDataProvider) select.nextRecord();
                            if (dp == null)
                            {
                                break;
                            }
                            if (dp instanceof ForumFile)
                            {
                                ForumFile file = (ForumFile) dp;
                                file.validateFields(sbox, requirements);
                                sbox.loadPendingRequirements(db, requirements, true);
                                file.setSandbox(sbox);
                            }
                            if (passesFilter(sbox, params.getFilter(), dp))
                            {
                                logTriggerFired(sbox, vlog, token, dp);
                                sbox.fieldIteratorProvider.setCurrent(dp.getFieldDataProviderId(), (Object) dp);
                                count += fileViews.processProvider(dp);
                            }
                            else
                            {
                                logTriggerBypassed(vlog, token, dp);
                            }
                            if (count > 300)
                            {
                                viewDatabases.commitAll();
                                count = 0;
                            }
                        }
                    }
                    finally
                    {
                        if (select != null)
                        {
                            List warnings = null;
                            try
                            {
                                warnings = select.endSelect();
                            }
                            catch (Throwable t)
                            {
                            }
                            PersistentObject.reportWarningsIfNecessary(warnings, "Retrieving issue info");
                        }
                    }
                    viewDatabases.commitAll();
                    sbox.fieldIteratorProvider.resetAll();
                }
            }
            else if (params.typeId == 1 && (hasProjectViews || timesheetViews != null))
            {
                // Project rows are selected where the active column is '1', plus the filter's SQL
                // when flagged.
                String where = "WHERE " + ProjectTableDef.activeCol.getFullName(metaData) + " = '1' ";
                if (params.typeId == 1 && params.getFilter() != null && (params.getFilter().getFlags() & 0x40000) != 0)
                {
                    where = where + " AND (" + params.getFilter().toSqlClause(sbox, 1, (Slot) null) + " )";
                }
                // For timesheet-only jobs, only version 0 projects whose id appears in the
                // timesheet table are selected.
                if (timesheetViewsOnly)
                {
                    // only working versions of projects that have timesheets
                    String versionWhere = where + " AND (" + ProjectTableDef.versionCol.getFullName(metaData) + " = 0 ) ";
                    where = versionWhere + " AND (" + ProjectTableDef.internalIdCol.getFullName(metaData) + " in (SELECT DISTINCT "
                            + TimesheetTableDef.projectIdCol.getFullName(metaData) + " from "
                            + TimesheetTableDef.getQualifiedTableName(metaData, TimesheetTableDef.tableName()) + " ))";
                }
                // SimpleProject reads only the id and version of each row; the full project is
                // then loaded by its own query.
                SimpleProject simpleProject = new SimpleProject();
                rs = simpleProject.select(db, where, null);
                while (rs.next())
                {
                    // The job is checked before each project; a disabled job ends the run with
                    // LoadInterruptedException and the current batch is rolled back.
                    if (job != null && !job.isEnabled())
                    {
                        String message = GenerateView.resourceBundle.getString("Job_was_interrupted_");
                        throw new LoadInterruptedException(message);
                    }
                    simpleProject.loadFromResultSet(rs, metaData, null);
                    Project project = null;
                    String projectSql = Project.buildSelectSql(metaData, simpleProject.projectId, simpleProject.version, true);
                    Project.ServerProjLoader loader = new Project.ServerProjLoader(db, projectSql);
                    db.getWarnings().clear();
                    List loaded = Project.loadProjects(loader, true, true);
                    // Exactly one project is expected; Verify only reports otherwise, and an empty
                    // result skips the row.
                    Verify.check(loaded != null && loaded.size() == 1,
                                 "Should be exactly one project returned from selection.");
                    if (loaded != null && loaded.size() != 0)
                    {
                        project = (Project) loaded.get(0);
                    }
                    if (project != null)
                    {
                        sbox.fieldIteratorProvider.resetAll();
                        sbox.fieldIteratorProvider.setCurrent(1, (Object) project);
                        Object timer = Util.startTimer();
                        // Requirements are loaded and fields computed before filtering, so the
                        // filter sees computed values.
                        project.collectRequirements(sbox, requirements);
                        sbox.loadPendingRequirements(db, requirements, true);
                        project.attachSandbox(sbox);
                        project.computeFields();
                        if (passesFilter(sbox, params.getFilter(), project))
                        {
                            logTriggerFired(sbox, vlog, token, project);
                            // The walk below matches generateProjectView: tasks bound first, then
                            // project, task, step and assignment views with the same current ids.
                            project.startFieldCache();
                            sbox.bindProject(project);
                            ExtIterator ti = project.getTaskListIterator();
                            ti.reset();
                            while (ti.hasNext())
                            {
                                sbox.bindTask((Task) ti.next());
                            }
                            if (projectViews != null)
                            {
                                projectViews.processProvider(project);
                            }
                            if (hasTaskViews)
                            {
                                ExtIterator taskI = project.getTaskListIterator();
                                taskI.reset();
                                while (taskI.hasNext())
                                {
                                    Task task = (Task) taskI.next();
                                    sbox.fieldIteratorProvider.setCurrent(2, (Object) task);
                                    if (taskViews != null)
                                    {
                                        taskViews.processProvider(task);
                                    }
                                    if (stepViews != null)
                                    {
                                        ExtListIterator stepI = task.getStepIterator();
                                        stepI.reset();
                                        stepI.reset();
                                        while (stepI.hasNext())
                                        {
                                            stepViews.processProvider((TaskStep) stepI.next());
                                        }
                                    }
                                    if (hasAssignmentViews)
                                    {
                                        ExtIterator assi;
                                        if (assignmentViews == null)
                                        {
                                            assi = task.secondaryAssignmentIterator();
                                        }
                                        else if (secondaryAssignmentViews == null)
                                        {
                                            assi = task.primaryAssignmentIterator();
                                        }
                                        else
                                        {
                                            assi = task.assignmentIterator();
                                        }
                                        assi.reset();
                                        while (assi.hasNext())
                                        {
                                            Assignment ai = (Assignment) assi.next();
                                            if (ai.getFieldDataProviderId() == 5)
                                            {
                                                sbox.fieldIteratorProvider.setCurrent(5, (Object) ai);
                                                assignmentViews.processProvider(ai);
                                                sbox.fieldIteratorProvider.setCurrent(5, (Object) null);
                                                continue;
                                            }
                                            sbox.fieldIteratorProvider.setCurrent(12, (Object) ai);
                                            secondaryAssignmentViews.processProvider(ai);
                                            sbox.fieldIteratorProvider.setCurrent(12, (Object) null);
                                        }
                                    }
                                }
                                sbox.fieldIteratorProvider.setCurrent(2, (Object) null);
                            }
                            // Timesheets are handled in two passes: first the missing resource and
                            // user requirements of all of them are collected and loaded at once,
                            // then each is attached and processed.
                            if (timesheetViews != null && project.getVersion() == 0)
                            {
                                ExtIterator tsi = sbox.getTimesheetHash().iteratorForProjectFiltered(project, null);
                                tsi.reset();
                                while (tsi.hasNext())
                                {
                                    TimesheetObject tso = (TimesheetObject) tsi.next();
                                    if (params.typeId == 14 && !passesFilter(sbox, params.getFilter(), tso))
                                    {
                                        continue;
                                    }
                                    if (sbox.getResources().findById(tso.resourceId) == null)
                                    {
                                        requirements.addIdTwo(tso.resourceId);
                                    }
                                    tso.getUserDataBlock().collectRequirements(sbox, requirements);
                                }
                                sbox.loadPendingRequirements(db, requirements, true);
                                tsi.reset();
                                while (tsi.hasNext())
                                {
                                    TimesheetObject tso = (TimesheetObject) tsi.next();
                                    tso.attachSandbox(sbox);
                                    sbox.fieldIteratorProvider.setCurrent(14, (Object) tso);
                                    timesheetViews.processProvider(tso);
                                }
                                sbox.fieldIteratorProvider.setCurrent(14, (Object) null);
                            }
                            // After each project its field cache and the sandbox caches are
                            // released and the elapsed time is logged.
                            project.stopFieldCache();
                            sbox.releaseCaches();
                            Util.logElapsed("Project " + project.getName() + " ", timer);
                        }
                        else
                        {
                            logTriggerBypassed(vlog, token, project);
                        }
                    }
                    // Commit after every row of the project query, whether the project was
                    // processed or skipped.
                    viewDatabases.commitAll();
                }
                sbox.fieldIteratorProvider.resetAll();
            }
        }
        catch (Throwable t)
        {
            // Marks failure so endAll rolls back; the error is logged to the job's category unless
            // it is still the shared logger, and is rethrown wrapped.
            failed = true;
            if (vlog != GenerateView.log)
            {
                vlog.error(PersistentObject.res.getString("ViewGenerationFailed"), t);
            }
            throw ExtException.wrap(t, "Failed during View Generation.");
        }
        finally
        {
            // The result set and every view database are closed on both success and failure.
            PersistentObject.close(rs);
            viewDatabases.endAll(failed);
            if (db != null)
            {
                try
                {
                    db.close2();
                }
                catch (DBInterfaceException de)
                {
                } // ignore
            }
        }
        try
        {
            // Success is written only when nothing was thrown; a failure to write it is only
            // reported.
            os.writeObject("basicSuccess");
            os.flush();
        }
        catch (Throwable t)
        {
            ErrorProcessing.reportWithContext(t, "Error when writing response in generate view request.");
        }
    }

    /**
     * Client-side worker: each row is resolved into a map of column definition to data and sent
     * through a remote save session as a state update or a delete, and log lines go remotely too.
     * It is also a FieldDataProvider with fixed empty answers, and passes itself as the provider
     * when feeding stored data to processColumn.
     */
    public static class SimpleViewOnClient extends SimpleView implements FieldDataProvider
    {
        /**
         * Empty form used by TriggerUpdateHelper for a view that only saves and logs remotely.
         */
        public SimpleViewOnClient()
        {
        }

        /**
         * Builds a worker for one definition, with columns from the definition's data fields.
         */
        public SimpleViewOnClient(Sandbox sbox,
                                  PersistentObject.RemoteSaveSession session,
                                  GenerateView.Params params,
                                  ViewDefItem defItem,
                                  Object context,
                                  String viewLogCategory)
        {

            super(sbox, defItem.definition.getDataFields(), params, defItem);

            this.session = session;
            this.context = context;
            this.logCategory = viewLogCategory;
        }

        /**
         * Copy that keeps the item, session, context and log category but has only the given id
         * columns and no Params, so no date range; clearData uses it to send a delete keyed by the
         * id fields.
         */
        public SimpleViewOnClient(SimpleViewOnClient svoc,
                                  List projectIdColDefs)
        {
            super(svoc.sandbox, projectIdColDefs, null, svoc.item);
            this.session = svoc.session;
            this.context = svoc.context;
            this.logCategory = svoc.logCategory;
        }

        public boolean hasConcurColumns()
        {
            return false;
        }

        /**
         * These provider methods return fixed empty values: id 0, no field list, internal id 0, no
         * summary iterator, no user data and not undoable.
         */
        public int getFieldDataProviderId()
        {
            return 0;
        }

        public FieldListProvider getFieldListProvider(FieldSandbox sbox)
        {
            return null;
        }

        public long getInternalId()
        {
            return 0;
        }

        public ExtIterator getSummaryIterator()
        {
            return null;
        }

        public UserDataBlock getUserDataBlock()
        {
            return null;
        }

        public boolean isUndoable()
        {
            return false;
        }

        /** Deletes the rows of the provider remotely. */
        public void clearData(FieldDataProvider scan)
            throws ExtException
        {
            // Same gate as the server side; in addition nothing is deleted when the definition has
            // no id fields for the provider.
            this.cleared = false;
            if (!(this.isUpdatable && ((ViewDefItem) this.item).mode <= 1))
            {
                return;
            }

            List fields = item.definition.getIdFields(scan);
            if (fields == null || fields.isEmpty())
            {
                return;
            }

            // State 4 makes writeRow send a remote delete instead of a state update.
            new SimpleViewOnClient(this, fields).writeRow(4, scan);
            logMessage("TriggerDataCleared", scan);
            this.cleared = true;

        }

        /** Logs the message with its date range remotely. */
        public void logMessageWithRange(String message,
                                        Object data,
                                        Slot range)
        {
            // if it's not a range, or range includes full extent, use original message
            if (range == null || range.getStart() == -1 || range.getEnd() == -1)
            {
                logMessage(message, data);
                return;
            }
            Object[] args = {
                context,
                this.item.definition.getName(),
                data.toString(),
                new java.util.Date(range.getStart()),
                new java.util.Date(range.getEnd())
            };
            try
            {
                // Range messages are sent at debug level; a failure is only warned about locally,
                // with the formatted text.
                remoteLog(this.session, this.logCategory, Priority.DEBUG.toInt(),
                          message + "WithRange", args);
            }
            catch (Throwable t)
            {
                String msgStr = "Remote Logging failed for message:\n " +
                                MessageFormat.format(PersistentObject.res.getString(message + "WithRange"), args);
                getLog().warn(
                    msgStr, t);
            }
        }

        /** Logs the message remotely. */
        public void logMessage(String message,
                               Object data)
        {
            // Unlike the server side there is no debug check before formatting; the message is
            // sent remotely at debug level and a failure is only warned about locally.
            Object[] args = {
                context, this.item.definition.getName(), data.toString()
            };
            try
            {
                remoteLog(this.session, this.logCategory, Priority.DEBUG.toInt(),
                          message, args);
            }
            catch (Throwable t)
            {
                String msgStr = "Remote Logging failed for message:\n " +
                                MessageFormat.format(PersistentObject.res.getString(message), args);
                getLog().warn(
                    msgStr, t);
            }
        }

        public int writeData(FieldDataProvider dp)
            throws DBInterfaceException,
                   HttpIOException
        {
            // The state passed depends on isUpdatable, but writeRow sets the final state again for
            // anything other than 4.
            int state = this.isUpdatable ? 5 : 2;
            return writeRow(state, dp);
        }

        /**
         * Resolves the provider into the row map and sends it; returns 1 for every call.
         */
        public int writeRow(int state, FieldDataProvider scan)
            throws DBInterfaceException,
                   HttpIOException
        {
            // loading into memory
            this.rowData = new HashMap();
            // Only non-null values of columns visible to the sandbox enter the row map, each
            // resolved in its column's slot.
            for (Object column : this.columns)
            {
                ViewColumn viewCol = (ViewColumn) column;
                FieldData value = viewCol.resolveData(this.sandbox, scan, columnSlot(viewCol));
                if (value != null && viewCol.isVisibleTo(sandbox))
                {
                    this.rowData.put(viewCol.getColDef(), value);
                }
            }

            // The state is set first; for anything but 4 it is overwritten with 5 when updatable
            // and insertable, 6 when updatable only, 2 otherwise, and sent as a remote state
            // update. State 4 sends a remote delete.
            super.setDBstate(state);

            if (state != 4)
            {
                if (this.isUpdatable)
                {
                    if (this.isInsertable)
                    {
                        super.setDBstate(5);
                    }
                    else
                    {
                        super.setDBstate(6);
                    }
                }
                else
                {
                    super.setDBstate(2);
                }

                super.remoteStateUpdate(this.session, null);
            }
            else
            {
                super.remoteDelete(this.session, false);
            }
            return 1;
        }

        public void processColumns(ProcessColControl control)
            throws DBInterfaceException
        {
            // Modes 8 and 7 pass the raw row map through processRawData and keep what it returns;
            // other modes feed each stored entry to processColumn.
            if (control.mode == 8 || control.mode == 7)
            {
                this.rowData = (HashMap) processRawData(control, rowData);
            }
            else
            {
                for (Object aRowDatum : this.rowData.entrySet())
                {
                    Map.Entry entry = (Map.Entry) aRowDatum;
                    ColDef cd = (ColDef) entry.getKey();
                    FieldData data = (FieldData) entry.getValue();
                    processColumn(control, cd, null, data, this);

                }
            }

        }

        public HashMap rowData;
        /**
         * Transient, so the session is not serialized with the view.
         */
        public transient PersistentObject.RemoteSaveSession session;
        public Object context;
        public String logCategory;

    } // SimpleViewOnClient

    /**
     * Linked list of views that run for providers of one type.
     */
    static class SimpleViewList extends LinkedNodeList
    {
        public SimpleViewList()
        {
        }

        /** Processes view data. */
        public int processProvider(FieldDataProvider dp)
            throws ExtException
        {
            // Sums the rows written by each view for the provider; an empty list gives 0.
            int records = 0;
            if (!isEmpty())
            {
                for (final Object aFirst : this)
                {
                    SimpleView view = (SimpleView) aFirst;
                    records += view.processData(dp);
                }
            }
            return records;
        }

        /**
         * Lets each view in the list delete its earlier rows for the provider.
         */
        public void clearProvider(FieldDataProvider scan)
            throws ExtException
        {
            if (!isEmpty())
            {
                for (final Object aFirst : this)
                {
                    SimpleView view = (SimpleView) aFirst;
                    view.clearData(scan);
                }
            }
        }
    } // SimpleViewList

    /**
     * Database connection that also records whether it has been written since its last commit.
     */
    static class DirtyableDatabase extends Database
    {
        public DirtyableDatabase(DBConnParam param,
                                 DBMetaData metaData,
                                 int connectionTimeout)
            throws DBInterfaceException,
                   ExtException
        {
            super(param, metaData, connectionTimeout);
        }

        /**
         * Set by writeToDatabase whenever a server view writes, cleared by commitAll after
         * committing.
         */
        public boolean dirty;
    }

    static class DirtyableDBMap extends HashMap
    {
        public void commitAll()
            throws java.sql.SQLException
        {
            // commit all connections
            for (Object o : this.values())
            {
                // Dirty databases are committed and marked clean; clean ones are not committed,
                // and for a PoolManConnectionHandle the pooled connection is touched instead.
                DirtyableDatabase db = (DirtyableDatabase) o;
                if (db.dirty)
                {
                    db.getConnection().commit();
                    db.dirty = false;
                }
                else
                {
                    if (db.getConnection() instanceof PoolManConnectionHandle)
                    {
                        ((PoolManConnectionHandle) db.getConnection()).getPooledConnection().touch();
                    }
                }

            }
        }

        public void endAll(boolean needsRolledback)
        {
            // close all connections
            for (Object o : this.values())
            {
                DirtyableDatabase db = (DirtyableDatabase) o;
                try
                {
                    // Each database is rolled back or committed, then closed; if that step fails
                    // the connection is still closed and the loop goes on to the next. Close
                    // errors are ignored, and the map is emptied so later calls find no databases.
                    if (needsRolledback)
                    {
                        db.getConnection().rollback();
                    }
                    else
                    {
                        db.getConnection().commit();
                    }
                }
                catch (Throwable t)
                {
                    try
                    {
                        db.getConnection().close();
                    }
                    catch (SQLException ignored)
                    {
                    }
                    continue;
                }
                try
                {
                    db.getConnection().close();
                }
                catch (SQLException ignored)
                {
                }
            }
            this.clear();
        }

        public DirtyableDBMap()
        {
        }

    }

    /**
     * Trigger id used as a message argument; its text comes from the trigger registry's
     * description of the id.
     */
    static class Token implements Externalizable
    {
        public static final long serialVersionUID = -12345L;

        public int triggerId;

        public Token()
        {
        }

        public Token(int id)
        {
            this.triggerId = id;
        }

        /**
         * Gives the registry's description of the id, which is what appears where a token is
         * formatted into a message.
         */
        public String toString()
        {
            return TriggerRegistry.getTriggerDescription(this.triggerId);
        }

        public void readExternal(ObjectInput i)
            throws IOException,
                   ClassNotFoundException
        {
            // Only the id is stored, as one int.
            this.triggerId = i.readInt();

        }

        public void writeExternal(ObjectOutput o)
            throws IOException
        {
            o.writeInt(this.triggerId);
        }
    }

    // =============================================================================
    // =
    // =
    // = PUBLIC INNER CLASSES
    // =
    // =
    // =============================================================================

    public static class Params
            implements Externalizable, ItemReferencer
    {

        /** Used for serialization, but never updated */
        public static final long serialVersionUID = -586074357740921674L;

        /**
         * Empty form needed to read Params back through readExternal.
         */
        public Params()
        {
        }

        /**
         * Copy that shares the date and filter fields, clones the trigger bitset and copies the
         * item list into a new Vector of the same items; a null list becomes empty. The source
         * must have a bitset.
         */
        public Params(Params p)
        {
            this.typeId = p.typeId;
            this.startDate = p.startDate;
            this.endDate = p.endDate;
            this.filter = p.filter;
            this.triggers = (BitSet) p.triggers.clone();
            if (p.items != null)
            {
                this.items = new Vector(p.items);
            }
            else
            {
                this.items = new Vector();
            }
        }

        /**
         * Starts with no filter, no items, no dates and no triggers set.
         */
        public Params(int typeId, String name)
        {
            this.typeId = typeId;
            this.filter = null;
            this.items = new Vector();
            this.triggers = new BitSet();

        }

        /**
         * Every part is checked even after a failure, so all resolvable parts are updated. An
         * expression filter, with a negative field id, is validated in place; any other filter is
         * replaced by what resolveSelf returns, and fails when that is null.
         */
        public boolean resolve(Sandbox sbox)
        {
            boolean result = true;
            // resolve the filter
            if (this.filter != null)
            {
                if (this.filter.getFieldId() < 0)
                {
                    if (!this.filter.validate(sbox))
                    {
                        result = false;
                    }
                }
                else
                {

                    Field field = (Field) this.filter.resolveSelf(sbox);
                    if (field != null)
                    {
                        this.filter = field;
                    }
                    else
                    {
                        result = false;
                    }
                }
            }

            // resolve the optional start and finish.
            if (this.startDate != null)
            {
                if (!this.startDate.validate(sbox))
                {
                    result = false;
                }
            }

            if (this.endDate != null)
            {
                if (!this.endDate.validate(sbox))
                {
                    result = false;
                }
            }

            for (ListIterator di = this.items.listIterator(); di.hasNext(); )
            {
                if (!((ViewDefItem) di.next()).resolve(sbox))
                {
                    result = false;
                }
            }

            return result;
        }

        /* (non-Javadoc)
        * @see com.selsaza.psnext.util.ItemReferencer#referencesItem(java.lang.Object)
        */
        public boolean referencesItem(Object item)
        {
            // True when the filter, either date field or any item refers to the given item.
            if ((Field.refersTo(this.filter, item)) ||
                (Field.refersTo(this.startDate, item)) ||
                (Field.refersTo(this.endDate, item)))
            {
                return true;
            }

            for (ListIterator di = this.items.listIterator(); di.hasNext(); )
            {
                if (((ViewDefItem) di.next()).referencesItem(item))
                {
                    return true;
                }
            }

            return false;
        }

        /**
         * Sets the filter to the specified value.
         */
        public void setFilter(Field theFilter)
        {
            this.filter = theFilter;
        }

        /**
         * Gets the value of filter
         *
         * @return the filter field.
         */
        public FilterField getFilter()
        {
            // The stored filter is cast, so a filter that is not a FilterField throws
            // ClassCastException.
            return (FilterField) filter;
        }

        public ExpressionField getStartDate()
        {
            return (ExpressionField) startDate;
        }

        public ExpressionField getEndDate()
        {
            return (ExpressionField) endDate;
        }

        public void reset()
        {
        }

        public void writeExternal(ObjectOutput out)
            throws IOException
        {
            // Format version 5: type id, then start, end and filter in their DummyField forms, the
            // trigger bitset and the item list. readExternal reads any version of 3 or more with
            // this layout.
            out.writeInt(5); // version
            out.writeInt(this.typeId);
            out.writeObject(DummyField.forField(this.startDate));
            out.writeObject(DummyField.forField(this.endDate));
            out.writeObject(DummyField.forField(this.filter));
            out.writeObject(triggers);
            out.writeObject(this.items);
        }

        public void readExternal(ObjectInput in)
            throws IOException,
                   ClassNotFoundException
        {
            int version = in.readInt();
            // Versions below 3 held a single view: its field list, a type and name for the
            // definition, the item mode and, from version 1, the params filter then the item
            // filter. The definition's internal id is set to 0, and no triggers are set.
            if (version < 3)
            {
                ViewDefItem vdi;
                List fields = (List) in.readObject();
                ViewDefinition vd = ViewDefinition.create(in.readInt(), (String) in.readObject(), fields);
                // set the ids so that only the name will be used
                vd.setInternalId(0);
                vdi = new ViewDefItem(vd);

                vdi.mode = in.readInt();
                if (version > 0)
                {
                    this.filter = (Field) in.readObject();
                    vdi.filter = (Field) in.readObject();
                }
                this.items = new Vector();
                this.items.add(vdi);
                this.triggers = new BitSet();

            }
            else
            {
                this.typeId = in.readInt();
                this.startDate = (Field) in.readObject();
                this.endDate = (Field) in.readObject();
                this.filter = (Field) in.readObject();
                // A stored trigger set that is not a BitSet becomes an empty one.
                Object obj = in.readObject();
                if (obj instanceof BitSet)
                {
                    this.triggers = (BitSet) obj;
                }
                else
                {
                    this.triggers = new BitSet();
                }
                this.items = (List) in.readObject();
            }
        }

        public int typeId;
        public Field startDate;
        public Field endDate;
        public Field filter;
        public BitSet triggers;
        public List items;

    } // params

    /**
     * One view of a job: the view definition, its mode, an optional item filter, the time scale
     * and work schedule for date ranges, a sequence and field updaters.
     */
    public static class ViewDefItem
            implements Externalizable, ItemReferencer
    {
        /** Used for serialization, but never updated */
        public static final long serialVersionUID = -585555557740921674L;
        public int mode;
        public Field filter;
        public ViewDefinition definition;
        public TimeScale timeScale;
        public WorkSchedule workSchedule;
        public int sequence;
        public Vector updaters;

        /** Default constructor needed for externalization. */
        public ViewDefItem()
        {
        }

        /** Constructor. */
        public ViewDefItem(ViewDefItem copy)
        {
            this.mode = copy.mode;
            // Only expression filters, with a negative field id, are cloned; other filters stay
            // shared.
            if (copy.filter != null && copy.filter.getFieldId() < 0)
            {
                this.filter = (FilterField) copy.filter.clone();
            }
            else
            {
                this.filter = copy.filter;
            }

            // The definition is copied and each updater copied, while the time scale and work
            // schedule are shared.
            definition = new ViewDefinition(copy.definition);
            this.timeScale = copy.timeScale;
            this.sequence = copy.sequence;
            // metadata reference
            this.workSchedule = copy.workSchedule;

            // An empty or missing updater list in the source leaves this item's list null.
            if (copy.updaters != null && !copy.updaters.isEmpty())
            {
                this.updaters = new Vector();
                for (Object copyUpdater : copy.updaters)
                {
                    FieldUpdater updater = (FieldUpdater) copyUpdater;
                    this.updaters.add(new FieldUpdater(updater));
                }
            }

        }

        /** Constructor. */
        public ViewDefItem(int type, String name)
        {
            // Mode starts at 1 and the time scale at none; the definition is looked up by name in
            // the client sandbox when there is one, and left null otherwise.
            this.mode = 1;
            this.filter = null;
            if (Util.getSandbox() != null)
            {
                this.definition = (ViewDefinition) Util.getSandbox().getViewDefinitions().findByName(name);
            }
            this.timeScale = TimeScale.none;
        }

        /** Constructor. */
        public ViewDefItem(ViewDefinition vd)
        {
            this.mode = 1;
            this.filter = null;
            this.definition = vd;
            this.timeScale = TimeScale.none;
        }

        /**
         * The definition's type is the index of the SimpleViewList this item's worker joins.
         */
        public int getListIndex()
        {
            return this.definition.getType();
        }

        public ViewDefinition getDefinition()
        {
            return this.definition;
        }

        public FilterField getFilter()
        {
            return (FilterField) this.filter;
        }

        /**
         * Creates the list on demand, so callers always get a list they can add to.
         */
        public Vector getUpdaters()
        {
            if (this.updaters == null)
            {
                this.updaters = new Vector();
            }
            return this.updaters;
        }

        public void setUpdaters(Vector vector)
        {
            this.updaters = vector;
        }

        public boolean hasUpdaters()
        {
            return (this.updaters != null && (!this.updaters.isEmpty()));
        }

        /**
         * Filter handling matches Params.resolve. The definition is then replaced by the
         * sandbox's, by table name or by internal id as the resolve mode says; when none is found
         * Verify reports it and the stored definition resolves its own references. Updaters that
         * fail to resolve are removed, and the time scale is resolved against the sandbox.
         */
        public boolean resolve(Sandbox sbox)
        {
            boolean result = true;
            if (this.filter != null)
            {
                if (this.filter.getFieldId() < 0)
                {
                    if (!this.filter.validate(sbox))
                    {
                        result = false;
                    }
                }
                else
                {
                    final Field field = (Field) this.filter.resolveSelf(sbox);
                    if (field != null)
                    {
                        this.filter = field;
                    }
                    else
                    {
                        result = false;
                    }
                }
            }

            ResolveMode resolveMode = sbox.getResolveMode();
            ViewDefinition vd = null;
            if (resolveMode == ResolveMode.BY_NAME)
            {
                vd = sbox.findViewDefinitionByName(definition.getTableName());
            }
            else if (resolveMode == ResolveMode.BY_ID)
            {
                vd = sbox.findViewDefinitionById(definition.getInternalId());
            }
            if (vd != null)
            {
                this.definition = vd; // use the copy in the sandbox
            }
            else
            {
                Verify.check(false, "Data View definition not found in sandbox.  Using stored version.");
                // this is the old version
                if (!this.definition.resolveAllReferences(sbox))
                {
                    result = false;
                }
            }

            if (this.updaters != null)
            {
                for (final Iterator ui = updaters.iterator(); ui.hasNext(); )
                {
                    FieldUpdater updater = (FieldUpdater) ui.next();
                    if (!updater.resolve(sbox, null))
                    {
                        ui.remove();
                    }
                }
            }
            if (this.timeScale != null)
            {
                this.timeScale = this.timeScale.resolve(sbox);
            }
            return result;
        }

        /* (non-Javadoc)
        * @see com.selsaza.psnext.util.ItemReferencer#referencesItem(java.lang.Object)
        */
        public boolean referencesItem(Object item)
        {
            if ((Field.refersTo(this.filter, item)) ||
                (this.definition.referencesItem(item)))
            {
                return true;
            }
            if (this.updaters != null)
            {
                for (Object updater1 : this.updaters)
                {
                    FieldUpdater updater = (FieldUpdater) updater1;
                    if (updater.referencesItem(item))
                    {
                        return true;
                    }
                }
            }
            // A WorkSchedule counts as referenced only when it is the same object as this item's
            // schedule.
            if (item instanceof WorkSchedule)
            {
                if ((WorkSchedule) item == this.workSchedule)
                {
                    return true;
                }
            }

            return false;
        }

        /**
         * Returns the first problem as a bundle message, or null when valid. It resolves the
         * filter and definition as resolve does, replacing them on success, but looks the
         * definition up only by id and stops at the first updater that does not resolve instead of
         * removing it.
         */
        public String validateMessage(Sandbox sbox)
        {
            if (this.filter != null)
            {
                if (this.filter.getFieldId() < 0)
                {
                    if (!this.filter.validate(sbox))
                    {
                        return resourceBundle.getString("The_Filter_is_not_valid_");
                    }
                }
                else
                {
                    final Field field = (Field) this.filter.resolveSelf(sbox);
                    if (field != null)
                    {
                        this.filter = field;
                    }
                    else
                    {
                        return resourceBundle.getString("The_Filter_is_not_valid_");
                    }
                }
            }

            ViewDefinition resolve =
                sbox.findViewDefinitionById(definition.getInternalId());
            if (resolve != null)
            {
                this.definition = resolve;
                if (this.updaters != null)
                {
                    for (final Object update : updaters)
                    {
                        if (!((FieldUpdater) update).resolve(sbox, null))
                        {
                            return resourceBundle.getString("The_Preamble_does_not_validate_");
                        }
                    }
                }
            }
            else
            {
                return resourceBundle.getString("The_View_Definition_is_no");
            }

            return null;
        }

        public void writeExternal(ObjectOutput out)
            throws IOException
        {
            // Format 102: mode, filter in DummyField form, definition, time scale in dummy form,
            // sequence, updaters.
            int version = 102;
            out.writeInt(version // out
            );
            out.writeInt(this.mode);
            out.writeObject(DummyField.forField(this.filter));
            out.writeObject(this.definition);
            // read/write the timescale.
            out.writeObject(timeScale != null ? timeScale.toDummy() : null);
            out.writeInt(sequence);
            out.writeObject(this.updaters);
        }

        public void readExternal(ObjectInput in)
            throws IOException,
                   ClassNotFoundException
        {
            // Values below 100 are older formats whose first int is the mode itself; from 100 a
            // separate mode int follows. A mode of 0 is read as 1.
            int version = in.readInt();
            if (version < 100)
            {
                this.mode = version; // version is mode
            }
            else
            {
                this.mode = in.readInt();
            }
            if (this.mode == 0)
            {
                this.mode = 1;
            }

            this.filter = (Field) in.readObject();
            this.definition = (ViewDefinition) in.readObject();

            // Versions above 100 store the time scale as an object; version 100 and the older
            // formats store an int looked up through forOrdinalOrNone.
            if (version > 100)
            {
                this.timeScale = (TimeScale) in.readObject();
            }
            else
            {
                this.timeScale = TimeScale.forOrdinalOrNone(in.readInt());
            }
            this.sequence = in.readInt();
            // From version 100 the updaters follow; versions 100 and 101 have a boolean before
            // them that is read and dropped. Example: version 101 reads mode, filter, definition,
            // time scale object, sequence, boolean, updaters.
            if (version >= 100)
            {
                if (version < 102)
                {
                    in.readBoolean();
                }
                this.updaters = (Vector) in.readObject();
            }
        }
    }

    /**
     * Row holder used by generateViews to read only a project's internal id and version from the
     * project query before the full project is loaded.
     */
    public static class SimpleProject
            extends PersistentObject
            implements FieldDataProviderProvider
    {

        public SimpleProject()
        {
        }

        public int getFieldDataProviderId()
        {
            return 1;
        }

        public FieldDataProvider getFieldDataProvider()
        {
            return this.project;
        }

        public void processColumns(ProcessColControl control)
            throws DBInterfaceException
        {
            // Both columns go through processColumn, which returns the value for this control's
            // pass; the project field is not set here.
            this.projectId = processColumn(control, ProjectTableDef.internalIdCol, this.projectId, true);
            this.version = processColumn(control, ProjectTableDef.versionCol, this.version, true);
        }

        public long projectId;
        public int version;
        public Project project;
    }

}

package com.selsaza.psnext.servlet;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.BlobInputStream;
import com.selsaza.psnext.dbinterface.BlobOutputStream;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.GenerateView;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.framework.ACLList;
import com.selsaza.psnext.framework.LockException;
import com.selsaza.psnext.framework.POSaver;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.SetUpTableDef;
import com.selsaza.psnext.mail.BatchEmailJob;
import com.selsaza.psnext.projectplanner.GenerateProjectDataJob;
import com.selsaza.psnext.reports.CannedReportObject;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtObjectInputStream;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.SolutionItem;
import com.selsaza.psnext.util.Verify;

import java.io.ByteArrayInputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.zip.GZIPInputStream;

import unnamed.TriggerRegistry;

/**
 * @hidden
 * @nooverride This class is not intended to be subclassed by clients.
 * @noextend This class is not intended to be subclassed by clients.
 */
public class ServletJobDefinition extends PersistentObject implements Externalizable, SolutionItem
{
    /**
     * Standard UID
     */
    public static final long serialVersionUID = -8500542010518686433L;
    /**
     * String resources
     */
    public static ResourceBundle res = ExtResourceBundle.forBaseName("servlet.ServletJobDefinition");
    /**
     * Time intervals, measured in values that match calendar intervals. The first element is for "never" and
     * has no meaning. The others correspond to the real elements of {@link #intervalStrings}.
     */
    public final static int[] intervals = {
            -1, Calendar.HOUR, Calendar.DAY_OF_YEAR, Calendar.WEEK_OF_YEAR, Calendar.MONTH
    };
    /**
     * Human readable time intervals. The first element is for "never" and
     * has no meaning. The others correspond to the real elements of {@link #intervals}.
     */
    public final static String[] intervalStrings = {
            res.getString("Never"), res.getString("Hourly"), res.getString("Daily"), res.getString("Weekly"),
            res.getString("Monthly")
    };
    /**
     * Text Status values.
     */
    public final static String[] statusStrings = {
            res.getString("Running"), res.getString("Success"), res.getString("Failure"), res.getString("No_Results"),
            res.getString("Interrupted")
    };
    /**
     * Never execute again.
     */
    public final static int INTERVAL_NEVER = 0;
    /**
     * Hourly interval.
     */
    public final static int INTERVAL_HOURLY = 1;
    /**
     * Daily interval.
     */
    public final static int INTERVAL_DAILY = 2;
    /**
     * Weekly interval.
     */
    public final static int INTERVAL_WEEKLY = 3;
    /**
     * Monthly interval.
     */
    public final static int INTERVAL_MONTHLY = 4;
    /**
     * Running
     */

    public final static int RUNNING_STATUS = 0;
    /**
     * Success running job
     */
    public final static int SUCCESS_STATUS = 1;
    /**
     * Failure running job
     */
    public final static int FAILURE_STATUS = 2;
    /**
     * No Results running job
     */
    public final static int NORESULTS_STATUS = 3;
    /**
     * Job was running but was interrupted
     */
    public final static int INTERRUPTED_STATUS = 4;
    /**
     * Defines a canned report job.
     */
    public final static int CANNEDREPORT_JOB = 0;
    /**
     * Defines a project dataset job.
     */
    public final static int PROJECTDATASET_JOB = 1;
    /**
     * Defines a view generation job.
     */
    public final static int VIEWGENERATION_JOB = 2;
    /**
     * Defines a Batch Email job.
     */
    public final static int BATCHEMAIL_JOB = 3;
    /**
     * Defines a view generation job name
     */
    public static final String VIEWGENERATION_JOB_NAME = res.getString("Generate_View");
    /**
     * Defines a canned report job name
     **/
    public static final String CANNEDREPORT_JOB_NAME = res.getString("Generate_Reports");
    /**
     * Defines a project dataset job name
     **/
    public static final String PROJECTDATASET_JOB_NAME = res.getString("Generate_Project_Data");
    /**
     * Defines a bacth email Job name
     */
    public static final String BATCHEMAIL_JOB_NAME = res.getString("Batch_Email");

    /**
     * Sequential id number to identify the job. It is 0 when the id hasn't been assigned.
     */
    public long internalId;
    /**
     * Is it active?
     */
    public boolean active;

    /**
     * Localizable name of the job.
     */
    public LocalizableString description;

    /**
     * Indicates if this job should enable triggers
     */
    public boolean enableTriggers = true;

    /**
     * How is it run (which type of request)?
     */
    public int jobType;
    /**
     * Parameters
     */
    public Object parameters;
    /**
     * Next time this needs to be run.
     */
    public Date nextExecute; // non-final for readExternal

    /**
     * The interval between each run.
     */
    private int interval = INTERVAL_DAILY;
    /**
     * Number of intervals between each run.
     */
    public int numIntervals = 1;

    /**
     * Who's notified about the job's errors?
     */
    public ACLList notify; // non-final for readExternal

    /**
     * Who has access to the job?
     *
     */
    public ACLList access; // non-final for readExternal

    /**
     * Last time it ran.
     */
    public Date lastExecute; // non-final for readExternal

    /**
     * Last status.
     */
    public int lastStatus;

    /**
     * Who has a lock on the object.
     */
    public long internalLock;

    /**
     * The name of the owner of the job. Only the owner can write updates to the job.
     */
    public String owner;

    /**
     * Temporary storage for a description.
     */
    private String tempDescription;

    /**
     * Simple increasing counter to indicate whether the job is actually running. If heartbeat when the job is created is
     * the same as the heartbeat in the database, then the job is no longer running.
     */
    public long heartbeat;

    /**
     * Field generation since definition last validated.
     *
     * @hidden
     */
    public int savFieldGen = Integer.MIN_VALUE;
    /**
     * View generation since definition last validated.
     *
     * @hidden
     */
    public int savViewGen = Integer.MIN_VALUE;

    /**
     * Request processor used to do the work.
     */
    public RequestParameterProcessor requestProcessor;

    /**
     * Is true if definition has been validated.
     */
    public boolean isValid;

    /**
     * Create an object from the db.
     */
    public ServletJobDefinition()
    {
        // State 1 marks an object built to receive a database row. The other constructors use 2
        // for a new insert.
        setDBstate(1);
    }

    /**
     * Create a new job with no results
     */
    public ServletJobDefinition(int jobType, Object parameters, boolean active)
    {
        this(jobType);
        // A negative id marks a built-in singleton job of this type. queueImmediateServletJob
        // looks it up with the same -type id.
        internalId = -jobType;
        this.parameters = parameters;
        this.active = active;
    }

    /**
     * Produce a human readable version of this object for debugging purposes
     */
    @Override
    public String toString()
    {
        // An empty name falls back to the type name and id, or "JID" and the id when there is no
        // processor.
        if (getName().length() > 0)
            return getName();
        if (requestProcessor != null)
            return requestProcessor.getTypeName() + " " + Long.toString(internalId);
        else
            return res.getString("JID") + " " + Long.toString(internalId);
    }

    public boolean newerThan(ServletJobDefinition other)
    {
        // A null other always counts as older.
        return (other == null || getInternalVersion() > other.getInternalVersion());
    }

    /**
     * Get the name of the item. Name were previously singular in form and are now slightly compound. This returns only
     * the simple name of the item.
     */
    public String getName()
    {
        // The name object is created lazily, so getName never returns null; a missing localization
        // gives "".
        if (description == null)
            description = new LocalizableString();

        String name = description.getLocalized();
        if (name == null)
            return "";
        else
            return name;
    }

    /**
     * Compound tagged name
     */
    public String getCompoundName()
    {
        return description.buildTaggedString(true);
    }


    /**
     * Get the localizable string
     */
    public LocalizableString getLocalizableString()
    {
        return description;
    }


    /**
     * Set the localizable string (normally this is only called by the infrastructure.
     */
    public void setLocalizableString(LocalizableString str)
    {
        description = str;
    }

    /**
     * Set the name of the item. Name were previously singular in form and are now slightly compound. This sets only the
     * main name.
     */
    @Override
    public void setName(String name)
    {
        if (description == null)
            description = new LocalizableString();

        description.setValue(name);
    }

    /**
     * Set the parsed name for the item.
     */
    public void setCompoundName(String name)
    {
        description.parseTaggedString(name);
    }

    /**
     * Create a new job for re-executing results.
     *
     * @param requestProcessor The request to perform
     * @param description The name of the job
     */
    public ServletJobDefinition(RequestParameterProcessor requestProcessor, String description)
    {
        setName(description);
        internalId = 0;
        active = true;
        parameters = null;
        nextExecute = new Date();
        setInterval(INTERVAL_NEVER);
        numIntervals = 1;
        notify = null;
        access = null;
        lastExecute = null;
        lastStatus = -1;
        setDBstate(2);
        this.requestProcessor = requestProcessor;
        jobType = requestProcessor.getTypeId();
    }

    /**
     * Copy constructor. The copy gets no id, no last execution and copied parameters.
     */
    public ServletJobDefinition(ServletJobDefinition srcJob)
    {
        // Gets its own copy of the name, so renaming the copy does not rename the source. notify
        // and access are shared.
        description = new LocalizableString(srcJob.description);
        internalId = 0;
        active = srcJob.active;
        parameters = null;
        nextExecute = srcJob.nextExecute;
        interval = srcJob.interval;
        numIntervals = srcJob.numIntervals;
        notify = srcJob.notify;
        access = srcJob.access;
        jobType = srcJob.jobType;
        // The processor must exist before copyParams, which uses the source's processor to copy
        // the parameters.
        createRequestProcessor();
        parameters = srcJob.requestProcessor.copyParams(srcJob.parameters);
        lastExecute = null;
        lastStatus = -1;
        setDBstate(2);
    }

    /**
     * Create a new job with results
     */
    public ServletJobDefinition(int jobType)
    {
        this(jobType, res.getString("PSNext_Standard_Job"));
    }

    public ServletJobDefinition(int jobType, String description)
    {
        this.jobType = jobType;
        setName(description);
        internalId = 0;
        active = true;
        parameters = null;
        nextExecute = new Date();
        setInterval(INTERVAL_NEVER);
        numIntervals = 1;
        notify = null;
        access = null;
        lastExecute = null;
        lastStatus = -1;
        setDBstate(2);
        createRequestProcessor();
    }

    /**
     * Create an object that only contains minimal status information.
     */
    public ServletJobDefinition(int jobType, boolean active, Date nextExecute, int interval)
    {
        this.jobType = jobType;
        setName(res.getString("PSNext_Standard_Job"));
        internalId = -jobType;
        this.active = active;
        parameters = null;
        this.nextExecute = nextExecute;
        setInterval(interval);
        numIntervals = 1;
        notify = null;
        access = null;
        lastExecute = null;
        lastStatus = -1;
        setDBstate(2);
        createRequestProcessor();
    }

    public Object clone()
    {
        return new ServletJobDefinition(this);
    }


    /**
     * Create the request processor based on the job type.
     */
    public void createRequestProcessor()
    {
        switch (jobType)
        {
            case   PROJECTDATASET_JOB:
                requestProcessor = new GenerateProjectDataJob();
                break;
            case VIEWGENERATION_JOB:
                requestProcessor = new GenerateView();
                break;
            case BATCHEMAIL_JOB:
                requestProcessor = new BatchEmailJob();
                break;
            default:
                requestProcessor = new CannedReportObject.ServletRequestParameterProcessor();
                break;
        }
    }

    /**
     * Update the parameters through the request processor.
     */
    public void updateParams(Object newParams)
    {
        parameters = requestProcessor.updateParams(parameters, newParams);
    }


    /**
     * Return the internal id of the item
     */
    @Override
    public long getInternalId()
    {
        return internalId;
    }

    /**
     * Return the text of the last status
     *
     * @nooverride This method is not intended to be re-implemented or extended by clients.
     */
    public String getLastStatusText()
    {
        return getStatusText(lastStatus);
    }

    /**
     * Get the text appropriate for the status number
     */
    public static String getStatusText(int st)
    {
        // Unknown codes, including -1 for "not run yet", give an empty string instead of an
        // exception.
        if (st >= 0 && st < statusStrings.length)
            return statusStrings[st];
        else
            return "";
    }

    /**
     * Indicate that the item has been changed (and will need to be saved into the database)
     *
     * @nooverride This method is not intended to be re-implemented or extended by clients.
     */
    public void setUpdated()
    {
        // A job that is still pending insert (state 2) stays an insert. Otherwise it is marked for
        // update (state 3).
        if (getDBstate() != 2)
            setDBstate(3);
    }

    /**
     * Return the interval between each job's execution
     *
     * @nooverride This method is not intended to be re-implemented or extended by clients.
     */
    public String getIntervalText()
    {
        // Out-of-range values, including 0, show as "Never".
        if (getInterval() > 0 && getInterval() < intervalStrings.length)
            return intervalStrings[getInterval()];
        else
            return intervalStrings[INTERVAL_NEVER];
    }

    /**
     * determine if the job has triggers and that the triggers are ok to enable
     *
     * @param database
     */
    public boolean isTriggered(Database database)
    {
        if (jobType == VIEWGENERATION_JOB)
        {
            ServletJobDefinition job = null;
            try
            {
                // Reloads from the database to get the current parameters and enableTriggers. A
                // load failure just means no triggers.
                job = ServletJobDefinition.loadDefinition(database, database.getMetaData(), internalId);
            } catch (Throwable th)
            {
                // ignore ...just won't have triggers
            }
            if (null != job && job.enableTriggers)
            {
                if (job.requestProcessor.hasTriggers(job.parameters))
                {
                    // Adopts the reloaded processor, parameters and version so that later
                    // fireEvent calls use them.
                    this.requestProcessor = job.requestProcessor;
                    this.parameters = job.parameters;
                    this.setInternalVersion(job.getInternalVersion());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fire the specified event. Those with triggers will run there triggers, and all valid definitions will reload
     * their caches.
     *
     * @param eventId - The Id of the triggering event (AddEvent, DeleteEvent, etc.)
     * @param sb - A sandbox to run triggers under. If the job is invalid...
     * @param client - The current Database client
     * @param session - The current Session
     * @param eventParams - Any parameters to be passed with the trigger
     */
    public void fireEvent(int eventId, Sandbox sb, DBReqHeader client, SessionData session, Object eventParams)
    {
        // The definition is validated again only when the field or view generation has changed
        // since the last check, because validation reads the referenced items.
        int fieldGen = sb.getFieldGeneration().getInternalVersion();
        int viewGen = sb.getViewGeneration().getInternalVersion();
        if (fieldGen != savFieldGen || viewGen != savViewGen)
        {
            validate(sb);
            savFieldGen = fieldGen;
            savViewGen = viewGen;
        }
        if (isValid)
        {
            long oldDBFlags = sb.dbFlags;
            try
            {
                // Trigger work runs with dbFlags forced to 128. The finally block restores the
                // caller's flags even if the trigger throws.
                sb.dbFlags = 128L;
                requestProcessor.trigger(sb, eventId, eventParams, parameters, client, session);
            } finally
            {
                sb.dbFlags = oldDBFlags;
            }
        } else
        {
            String eventStr = TriggerRegistry.getTriggerDescription(eventId);
            ServletJobDefinition.log.error(MessageFormat.format("Trigger for {0} failed: The definition for the {1} scheduled job is not valid.",new Object[]{eventStr,this}));
        }
    }

    /**
     * Return whether the specified event has a trigger, provided triggers are enabled for this definition. This does
     * not check definition validity.
     *
     * @param eventId
     */
    public boolean hasTrigger(int eventId)
    {
        if (enableTriggers)
        {
            return requestProcessor.hasTrigger(eventId, parameters);
        } else
        {
            return false;
        }
    }

    /**
     * Return whether any event has a trigger. This does not check definition validity or whether definitions with
     * triggers are enabled.
     */
    public boolean hasTriggers()
    {
        return requestProcessor.hasTriggers(parameters);
    }


    /**
     * Get the number associated with the interval. This number is used in updating the calendar. Specifically, it can
     * always be plugged into {@link Calendar#add(int,int)} to increment the date by one of this time interval. If the
     * interval is {@link #INTERVAL_NEVER}, then this returns {@literal Calendar.WEEK_OF_YEAR} (but this oughtn't be
     * used to increment the date.
     */
    public int getIntervalForCalendar()
    {
        // Never and out-of-range values map to one week, as the Javadoc says.
        if (getInterval() > 0 && getInterval() < intervals.length)
            return intervals[getInterval()];
        else
            return Calendar.WEEK_OF_YEAR;
    }

    /**
     * Return the human readable values appearing in the interval menu. The index will correspond to the index of the
     * interval.
     *
     * @return array of possible intervals.
     * @nooverride This method is not intended to be re-implemented or extended by clients.
     */
    public static String[] getIntervalTextValues()
    {
        return intervalStrings;
    }

    /**
     * Process the columns. If the job is inactive, the owner is written as empty.
     */
    @Override
    public void processColumns(ProcessColControl pcc) throws DBInterfaceException
    {
        internalId = processColumn(pcc, ServletJobDefTableDef.internalId, internalId, true);
        jobType = processColumn(pcc, ServletJobDefTableDef.jobType, jobType, true);
        active = processColumn(pcc, ServletJobDefTableDef.active, active, false);
        nextExecute = processColumnWithDST(pcc, ServletJobDefTableDef.nextExecute, nextExecute, false);
        lastExecute = processColumnWithDST(pcc, ServletJobDefTableDef.lastExecute, lastExecute, false);
        lastStatus = processColumn(pcc, ServletJobDefTableDef.lastStatus, lastStatus, false);
        internalLock = processColumn(pcc, ServletJobDefTableDef.internalLock, internalLock, false);
        // Inactive jobs are always stored with an empty owner, so a disabled job never keeps
        // holding the lock.
        owner = processColumn(pcc, ServletJobDefTableDef.owner, active ? owner : "", false);
        heartbeat = processColumn(pcc, ServletJobDefTableDef.heartbeat, heartbeat, false);
        // The jobObject column holds this object in Externalizable form. When the column is read
        // back, a new instance is returned. When it is written, "this" comes back unchanged, which
        // is why the identity check skips the copy.
        Object paramsObject = processColumn(pcc, ServletJobDefTableDef.jobObject, this, false);
        if (paramsObject != this && paramsObject instanceof ServletJobDefinition)
        {
            parameters = ((ServletJobDefinition) paramsObject).parameters;
            access = ((ServletJobDefinition) paramsObject).access;
            notify = ((ServletJobDefinition) paramsObject).notify;
            interval = ((ServletJobDefinition) paramsObject).interval;
            numIntervals = ((ServletJobDefinition) paramsObject).numIntervals;
            enableTriggers = ((ServletJobDefinition) paramsObject).enableTriggers;
            description = ((ServletJobDefinition) paramsObject).description;
            // jobType is read before this point, so the processor is rebuilt to match the type
            // that was just loaded.
            createRequestProcessor();
        }

        // Keeps the plain name in its own column. If the name is empty, the last known text is
        // written instead of a blank.
        tempDescription = processColumn(pcc, ServletJobDefTableDef.description,
                (getName() != null && !getName().isEmpty()) ? getName() : tempDescription, false);
    }

    /**
     * Implementation of Externalizable interface. Endcode the object
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Stream format version. readExternal branches on it: 0 is the old flat layout, 2 and up
        // add interval fields, 3 and up add id, active, triggers, name and type, 5 and up store
        // the name as a LocalizableString. Bump it and extend readExternal whenever the field
        // order here changes.
        out.writeInt(5);
        // The order of these writes must match the version 5 branch of readExternal exactly.
        // nextExecute, lastExecute, lastStatus, owner and heartbeat are not written; they live in
        // their own columns.
        out.writeObject(parameters);
        out.writeObject(notify);
        out.writeObject(access);
        out.writeInt(interval);
        out.writeInt(numIntervals);
        out.writeLong(internalId);
        out.writeBoolean(active);
        out.writeBoolean(enableTriggers);
        out.writeObject(description);
        out.writeInt(jobType);
    }

    /**
     * Implementation of Externalizable interface. Restore the object
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // Version 0 is read field by field in its own order. Every later version shares one prefix
        // of parameters, notify and access, then adds blocks by version.
        int version = in.readInt();
        if (version == 0)
        {
            internalId = in.readLong();
            active = in.readBoolean();
            description = new LocalizableString((String) in.readObject());
            jobType = in.readInt();
            parameters = in.readObject();
            nextExecute = (Date) in.readObject();
            interval = in.readInt();
            numIntervals = in.readInt();
            notify = (ACLList) in.readObject();
            access = (ACLList) in.readObject();
            lastExecute = (Date) in.readObject();
            lastStatus = in.readInt();
        } else
        {
            parameters = in.readObject();
            notify = (ACLList) in.readObject();
            access = (ACLList) in.readObject();
            if (version > 1)
            {
                // Goes through setInterval, so a negative "one run" interval written by
                // writeExternal comes back as is.
                setInterval(in.readInt());
                numIntervals = in.readInt();
            }
            if (version > 2)
            {
                internalId = in.readLong();
                active = in.readBoolean();
                enableTriggers = in.readBoolean();
                // Versions 3 and 4 stored the name as a plain String, so it is wrapped in a
                // LocalizableString here.
                if (version > 4)
                    description = (LocalizableString) in.readObject();
                else
                    description = new LocalizableString((String) in.readObject());
                jobType = in.readInt();
                // nextExecute is not in the stream for versions 1 and up, so it defaults to now.
                // The real value comes from its own column in processColumns.
                nextExecute = new Date();
            }
        }
        // force the interval to be INTERVAL_NEVER for project data jobs.
        if (jobType == PROJECTDATASET_JOB)
            setInterval(INTERVAL_NEVER);
    }

    public void getLocalizableItems(Object solChild, long qualifier, String path, List<LocalizableItem> list)
    {
        list.add(new LocalizableItem(this, qualifier, path + ".Description", description, false));
    }

    /**
     * Timestamp format in JDBC escape syntax
     */
    public static final SimpleDateFormat sdf = new SimpleDateFormat("'{ts' ''yyyy-MM-dd HH:mm:ss'''}'");

    /**
     * Save the status of the definition. If the status is interrupted, only the status is saved, with the added
     * restriction that the stored version is at most one above ours. Otherwise the full status is saved.
     */
    public void doUpdate(Database db, SessionData tsd) throws DBInterfaceException
    {
        PersistentObject obj;
        String whereClause = null;
        // Chooses how much to write. An interrupted status saves only the id, last run and status.
        // Any other status also saves active, next run, owner and heartbeat.
        if (lastStatus == INTERRUPTED_STATUS)
        {
            obj = new JustStatusSaver();
            // Writes only if the stored version is at most ours plus one, so an interrupted status
            // cannot overwrite a definition that has been edited more than once since it was
            // loaded.
            whereClause =
                    TableDef.internalVersionColumn.getFullName(db.getMetaData(), ServletJobDefTableDef.getName()) + " <= "
                            + Integer.toString(getInternalVersion() + 1);
            // -100 and -99 are special version values handed to PersistentObject.update.
            // Interrupted and running saves use -100; finished saves use -99.
            obj.setInternalVersion(-100);
        } else
        {
            obj = new FullStatusSaver();
            if (lastStatus == ServletJobDefinition.RUNNING_STATUS)
            {
                obj.setInternalVersion(-100);
            } else
            {
                obj.setInternalVersion(-99);
            }
        }
        obj.update(db, tsd, whereClause);
    }

    public class JustStatusSaver extends PersistentObject
    {
        public void processColumns(ProcessColControl pcc) throws DBInterfaceException
        {
            internalId = processColumn(pcc, ServletJobDefTableDef.internalId, internalId, true);
            lastExecute = processColumnWithDST(pcc, ServletJobDefTableDef.lastExecute, lastExecute, false);
            lastStatus = processColumn(pcc, ServletJobDefTableDef.lastStatus, lastStatus, false);
        }
    }

    public class FullStatusSaver extends PersistentObject
    {
        public void processColumns(ProcessColControl pcc) throws DBInterfaceException
        {
            internalId = processColumn(pcc, ServletJobDefTableDef.internalId, internalId, true);
            lastExecute = processColumnWithDST(pcc, ServletJobDefTableDef.lastExecute, lastExecute, false);
            lastStatus = processColumn(pcc, ServletJobDefTableDef.lastStatus, lastStatus, false);
            active = processColumn(pcc, ServletJobDefTableDef.active, active, false);
            nextExecute = processColumnWithDST(pcc, ServletJobDefTableDef.nextExecute, nextExecute, false);
            owner = processColumn(pcc, ServletJobDefTableDef.owner, owner, false);
            heartbeat = processColumn(pcc, ServletJobDefTableDef.heartbeat, heartbeat, false);
        }
    }

    public class HeartbeatSaver extends PersistentObject
    {
        public void processColumns(ProcessColControl pcc) throws DBInterfaceException
        {
            internalId = processColumn(pcc, ServletJobDefTableDef.internalId, internalId, true);
            heartbeat = processColumn(pcc, ServletJobDefTableDef.heartbeat, heartbeat, false);
        }

        public int update(Database db, SessionData tsd) throws DBInterfaceException
        {
            // The heartbeat is written only where the row's owner is still ours. Zero rows means
            // another owner took the job.
            return super.update(db, tsd, ServletJobDefTableDef.owner.getFullName(db.getMetaData()) + " = " + jdbcQuote(owner));
        }
    }

    /**
     * A special class to save a complete status of a job definition
     */
    public static class FullStatus extends ServletJobDefinition
    {
        public void processColumns(ProcessColControl pcc) throws DBInterfaceException
        {
            internalId = processColumn(pcc, ServletJobDefTableDef.internalId, internalId, true);
            lastExecute = processColumnWithDST(pcc, ServletJobDefTableDef.lastExecute, lastExecute, false);
            lastStatus = processColumn(pcc, ServletJobDefTableDef.lastStatus, lastStatus, false);
            active = processColumn(pcc, ServletJobDefTableDef.active, active, false);
            nextExecute = processColumnWithDST(pcc, ServletJobDefTableDef.nextExecute, nextExecute, false);
            heartbeat = processColumn(pcc, ServletJobDefTableDef.heartbeat, heartbeat, false);
            jobType = processColumn(pcc, ServletJobDefTableDef.jobType, jobType, true);
        }
    }

    /**
     * A special class to get the heartbeat status of a job definition
     */
    public static class HeartbeatStatus extends ServletJobDefinition
    {
        public void processColumns(ProcessColControl pcc) throws DBInterfaceException
        {
            internalId = processColumn(pcc, ServletJobDefTableDef.internalId, internalId, true);
            lastStatus = processColumn(pcc, ServletJobDefTableDef.lastStatus, lastStatus, false);
            active = processColumn(pcc, ServletJobDefTableDef.active, active, false);
            heartbeat = processColumn(pcc, ServletJobDefTableDef.heartbeat, heartbeat, false);
            owner = processColumn(pcc, ServletJobDefTableDef.owner, owner, false);
            nextExecute = processColumnWithDST(pcc, ServletJobDefTableDef.nextExecute, nextExecute, false);
        }
    }

    /**
     * A special class to change the owner of a definition
     */
    static class Owner extends ServletJobDefinition
    {
        public Owner()
        {

        }

        public Owner(long jid, String newOwner)
        {
            this.internalId = jid;
            this.owner = newOwner;
            setInternalVersion(-100);
        }

        public void processColumns(ProcessColControl pcc) throws DBInterfaceException
        {
            internalId = processColumn(pcc, ServletJobDefTableDef.internalId, internalId, true);
            heartbeat = processColumn(pcc, ServletJobDefTableDef.heartbeat, heartbeat, false);
            owner = processColumn(pcc, ServletJobDefTableDef.owner, owner, false);
        }

        /**
         * Takes or releases the job lock with a conditional update. The row is changed only if it
         * has no owner (empty or null) or is already ours. The return value is the row count, so 1
         * means success.
         */
        public int update(Database db, SessionData tsd, long expectedHeartbeat) throws DBInterfaceException
        {
            // If the owner or heartbeat doesn't match what's expected, then we didn't acquire the lock.
            String whereClause = "(" + ServletJobDefTableDef.owner.getFullName(db.getMetaData()) + " = " + jdbcQuote("") + " OR "
                                 + ServletJobDefTableDef.owner.getFullName(db.getMetaData()) + " is null OR "
                                 + ServletJobDefTableDef.owner.getFullName(db.getMetaData()) + " = " + jdbcQuote(owner) + ")";
            // A real heartbeat means release. The owner is blanked and the heartbeat set to -1,
            // and the update applies only if the stored heartbeat still equals the expected one.
            // If another thread took the lock, nothing changes.
            if (expectedHeartbeat != -1)
            {
                this.heartbeat = -1;
                owner = "";
                setInternalVersion(-99);
                whereClause += " AND " + ServletJobDefTableDef.heartbeat.getFullName(db.getMetaData()) + " = " + Long.toString(expectedHeartbeat);
            } else
            {
                // Acquire, passed in as expectedHeartbeat -1: the heartbeat restarts at 0 for the
                // new owner.
                this.heartbeat = 0;
            }
            return super.update(db, tsd, whereClause);
        }
    }

    /**
     * Release any lock held on the object.
     */
    public void unlock()
    {
        try
        {
            PersistentObject.RemoteSaveSession sess = beginRemoteSave(Client.getSessionData(), Client.getDBReqHeader(), false, null);
            remoteUnlock(sess);
            endRemoteSave(sess);
        } catch (Throwable th)
        {
            ErrorProcessing.reportWithContext(th, "ServletJobDefinition.unlock()");
        }
    }

    /**
     * Save the object to the server database from a client.
     *
     * @nooverride This method is not intended to be re-implemented or extended by clients.
     */
    public boolean save()
    {
        // An id of 0 means the job was never stored. It gets a new id and is inserted (state 2). A
        // known positive id is updated (state 3) unless its state is 4. Negative ids keep their
        // state.
        if (internalId == 0)
        {
            setDBstate(2);
            internalId = Client.allocateId();
        } else if (internalId > 0 && getDBstate() != 4)
            setDBstate(3);

        POSaver saver = new POSaver(this);
        saver.save();
        return saver.isSucceeded();
    }


    public static ServletJobDefinition loadAndLockDefinition(DBReqHeader header, long jid, String newOwner)
    {
        Owner updateOwner = new Owner(jid, newOwner);
        Database db = null;
        ServletJobDefinition ret = null;
        boolean acquired = false;
        try
        {
            db = new Database(header.getConnParam(), header.getMetaData(), 1000);
            SessionData tsd = new SessionData(0L, 3);
            // Exactly one updated row means we now own the lock.
            if (updateOwner.update(db, tsd, -1) == 1)
            {
                acquired = true;
                ret = loadDefinition(db, db.getMetaData(), jid);
                if (ret == null)
                {
                    //Clear the owner field. We got the lock, but the ID was invalid
                    updateOwner.owner = "";
                    // The lock was won for an id that has no loadable definition, so the owner is
                    // cleared again and the row is not left locked.
                    updateOwner.update(db, tsd, null, false);
                } else
                {
                    ret.owner = updateOwner.owner;
                }
            } else
            {
                // The lock was not won. The current status is returned so the caller can see who
                // holds it. The caller checks the owner field to tell that the lock was not won.
                ret = loadHeartbeatStatus(header, jid);
                if (ret != null && newOwner.equals(ret.owner))
                {
                    // Failing to get a lock we already own is not expected.
                    Verify.check(false, "How come we couldn't get the lock if we already own it?");
                    ret = null;
                }
            }

        } catch (Throwable th)
        {
            // Any failure reports as null, just as if the lock was not won.
            Verify.report(th, "Could not load and lock job " + Long.toString(jid));
            if (acquired)
            {
                try
                {
                    updateOwner.owner = "";
                    updateOwner.update(db, new SessionData(0L, 3), null, false);
                } catch (Throwable th2)
                {
                    Verify.report(th2, "Could not release lock for job " + Long.toString(jid));
                }
            }
            ret = null;
        } finally
        {
            if (null != db)
            {
                try
                {
                    db.close2();
                } catch (DBInterfaceException e)
                {
                    Verify.logException(e);
                }

            }
        }
        return ret;
    }

    /**
     * Clear the owner of the job. This only updates the job if its owner and heartbeat are what we say they are.
     */
    public boolean clearOwner(DBReqHeader header)
    {
        Database db = null;
        try
        {
            db = new Database(header.getConnParam(), header.getMetaData(), 1000);
            SessionData tsd = new SessionData(0L, 3);
            Owner newOwner = new Owner(internalId, owner);
            // Succeeds only while the stored heartbeat still equals ours. A job whose lock was
            // taken meanwhile leaves the row alone and returns false.
            if (newOwner.update(db, tsd, heartbeat) == 1)
            {
                // Bump the job definition generation.
                PersistentObject jobGen = JobDefGeneration.serverGet(db);
                // Bumps the shared job definition generation so other readers notice that the job
                // set changed.
                jobGen.setInternalVersion(-99);
                jobGen.update(db, new SessionData(jobGen.getSessionID(), 3), null, false);
                return true;
            }
        } catch (Throwable th)
        {
            Verify.report(th, "Couldn't clear owner for job " + toString());
        } finally
        {
            if (null != db)
            {
                try
                {
                    db.close2();
                } catch (DBInterfaceException e)
                {
                    Verify.logException(e);
                }
            }
        }
        return false;
    }

    /**
     * Return whether the owner in the database is who we say it is. This is needed in case someone forcefully stole
     * the lock but the write thread didn't realize it.
     */
    public boolean verifyOwner(DBReqHeader header)
    {
        try
        {
            ServletJobDefinition def = loadHeartbeatStatus(header, internalId);
            // Compares against the database owner; a missing row or a load error counts as not
            // owning the job.
            return def != null && def.owner.equals(owner);
        } catch (Throwable th)
        {
            Verify.report(th, "Couldn't get owner for job " + toString());
            return false;
        }
    }

    /**
     * Update the heartbeat to indicate that the job is still running.
     *
     * @return true if the heartbeat of the job with our owner was updated, otherwise false.
     */
    public boolean updateHeartbeat(DBReqHeader header)
    {
        Database db = null;
        try
        {
            db = new Database(header.getConnParam(), header.getMetaData(), 1000);
            SessionData tsd = new SessionData(0L, 3);
            // Incremented before saving. A reader that compares its saved heartbeat with the
            // stored one sees the job is still alive only if this keeps advancing.
            heartbeat++;
            HeartbeatSaver updateHB = new HeartbeatSaver();
            // -100 is the special version value passed to update, the same one used for
            // status-only saves.
            updateHB.setInternalVersion(-100);
            int ret = updateHB.update(db, tsd);
            return ret == 1;
        } catch (Throwable th)
        {
            Verify.report(th, "Couldn't update heartbeat for job" + toString() + description);
        } finally
        {
            if (null != db)
            {
                try
                {
                    db.close2();
                } catch (DBInterfaceException e)
                {
                    Verify.logException(e);
                }

            }
        }
        return false;
    }

    /**
     * A static method to load only the heartbeat status of a job
     */
    public static ServletJobDefinition loadHeartbeatStatus(DBReqHeader header, long jid)
    {
        Database db = null;
        ServletJobDefinition ret = null;
        try
        {
            db = new Database(header.getConnParam(), header.getMetaData(), 1000);
            DBMetaData metaData = db.getMetaData();
            String whereClause = "WHERE " + ServletJobDefTableDef.internalId.getFullName(metaData) + " = " + Long.toString(jid);
            POSelect ssel = null;
            try
            {
                ssel = beginSelect(db, "com.selsaza.psnext.servlet.ServletJobDefinition$HeartbeatStatus", whereClause, null);
                ret = (ServletJobDefinition) ssel.nextRecord();
            } catch (Throwable th)
            {
                throw ExtException.wrap(th, "Failed during ServletJobDefinition.load");
            } finally
            {
                if (ssel != null)
                {
                    reportWarningsIfNecessary(ssel.endSelect(), "SELECT warning(s) during Servlet Job intialization:");
                }
            }
        } catch (Throwable th)
        {
            Verify.report(th, "Could not load heartbeat status for jid " + Long.toString(jid));
        } finally
        {
            if (null != db)
            {
                try
                {
                    db.close2();
                } catch (DBInterfaceException e)
                {
                    // no big deal, just won't return a definition
                }

            }
        }
        return ret;
    }

    private static Log log = Log.getLoggerFor(ServletJobDefinition.class);

    public static final String setupTypeName = "JobDefGeneration";

    /**
     * This job definition is out of date. Load value on servlet to reflect the current one.
     */
    public void refreshDefinitionIfNeeded(Database db)
    {
        DBMetaData metaData = db.getMetaData();
        // Loads the row only if its stored version is newer than ours. null means we are already
        // current.
        String whereClause = "WHERE " + ServletJobDefTableDef.internalId.getFullName(metaData) + " = " + Long.toString(internalId)
                             + " AND " + TableDef.internalVersionColumn.getFullName(metaData, ServletJobDefTableDef.getName()) + " > " + Integer.toString(getInternalVersion());
        try
        {
            ServletJobDefinition def = loadDefinition(db, metaData, whereClause);
            if (null != def)
            {
                this.parameters = def.parameters;
                // Resetting the saved generation makes the next fireEvent call validate again
                // against the new parameters.
                this.savViewGen = Integer.MIN_VALUE; // Force revalidation
                this.setInternalVersion(def.getInternalVersion());
            }
        } catch (Throwable th)
        {
            log.warn("Could not load servlet job definition. Keeping the old.", th);
        }
    }

    public static ServletJobDefinition loadDefinition(Database db, DBMetaData metaData, long jid) throws ExtException
    {
        String whereClause = "WHERE " + ServletJobDefTableDef.internalId.getFullName(metaData) + " = " + Long.toString(jid);
        return loadDefinition(db, metaData, whereClause);
    }

    public static ServletJobDefinition loadDefinition(Database db, DBMetaData metaData, String whereClause)
            throws ExtException
    {
        ServletJobDefinition ret = null;
        POSelect ssel = null;
        try
        {
            ssel = beginSelect(db, ServletJobDefinition.class.getName(), whereClause, null);
            ret = (ServletJobDefinition) ssel.nextRecord();
        } catch (Throwable th)
        {
            throw ExtException.wrap(th, "Failed during ServletJobDefinition.load");
        } finally
        {
            if (ssel != null)
            {
                reportWarningsIfNecessary(ssel.endSelect(), "SELECT warning(s) during Servlet Job intialization:");
            }
        }
        return ret;
    }

    /**
     * Get the current job definition generation.
     */
    public static int getJobDefGeneration(DBReqHeader header)
    {
        Database db = null;
        PersistentObject po = null;
        POSelect ssel = null;
        int ret = -1;
        try
        {
            db = new Database(header.getConnParam(), header.getMetaData(), 1000);
            // -1 means the job table does not exist yet, or the generation row could not be read.
            if (TableDef.tableExists(db, ServletJobDefTableDef.getName()))
            {
                String critera = "WHERE " + SetUpTableDef.typeColumn.getFullName(db.getMetaData()) + " = " + jdbcQuote(setupTypeName);
                ssel = beginSelect(db, JobDefGeneration.class.getName(), critera, null);
                po = ssel.nextRecord();
            } else
                return ret;
        } catch (Throwable th)
        {
            Verify.report(th, "Problems getting current Job Generation.");
        } finally
        {
            try
            {
                if (ssel != null)
                    reportWarningsIfNecessary(ssel.endSelect(), "SELECT warning(s) during getServlet job generation:");
                if (db != null)
                    db.close2();
            } catch (Throwable th2)
            {
                Verify.report(th2, "Problems closing getJobDefGeneration query or database connection.");
            }
        }
        if (po != null)
            ret = po.getInternalVersion();
        return ret;
    }

    /**
     * Return a stream with all the parameters for this servlet job. Basically, this combines the request name with the
     * current user's session object, the current header and whatever is returned from writeParams of the request
     * processor.
     */
    public final ExtObjectInputStream getParamStream(DBReqHeader oldHeader) throws IOException
    {
        // The order of writes is what the servlet expects: request name, session, header, then the
        // processor's own parameters. The bytes are read back through gunzip, so BlobOutputStream
        // output must be gzip-compressed.
        BlobOutputStream argumentStream = new BlobOutputStream(512);
        argumentStream.writeObject(getRequestName());
        argumentStream.writeObject(new SessionData(0L, 3));
        argumentStream.writeObject(oldHeader);
        writeParams(argumentStream);
        argumentStream.flush();
        argumentStream.close();
        ExtObjectInputStream outOfStream = new ExtObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(argumentStream.getBytes())));
        return outOfStream;
    }

    /**
     * Handle an error. Generates an appropriate failure message in the status object.
     *
     * @param th The error that we need to report.
     * @param status The status object that we need to update
     */
    public final void handleError(Throwable th, ServletJobResults status)
    {
        // 2 is FAILURE_STATUS.
        status.status = 2;
        status.plainTextResults = MessageFormat.format(res.getString("Job_0_failed_with_the_following"), description,
                ErrorProcessing.describeError(th));
    }

    /**
     * The name of the type of this job
     */
    public String getTypeName()
    {
        return requestProcessor.getTypeName();
    }

    /**
     * The name of the servlet request that can process this job type
     */

    public String getRequestName()
    {
        return requestProcessor.getRequestName();
    }

    /**
     * Edit the parameters assocatied with this object. (Pop up dialog if necessary.) Returns true if they were modified
     */
    public boolean editParams(Sandbox sb, boolean inSchedulerPanel)
    {
        Object newParams = requestProcessor.editParams(sb, parameters, inSchedulerPanel);
        if (null != newParams)
        {
            parameters = newParams;
            return true;
        } else
            return false;
    }

    /**
     * A string describing the parameters for this job def.
     */
    public String displayParams()
    {
        return requestProcessor.displayParams(parameters);
    }

    /**
     * Validate the objects that this job references. If any of them have been deleted, then the job is no longer valid.
     */
    public boolean validate(Sandbox sb)
    {
        // A definition loaded without a type switch may have no processor yet, so one is built
        // from jobType.
        if (null == requestProcessor)
            createRequestProcessor();
        isValid = requestProcessor.validate(sb, parameters);
        return isValid;
    }

    /**
     * Does this item reference an object that we are about to delete?
     */
    public boolean referencesItem(Object which)
    {
        // Only Field or ItemReferencer parameters can refer to items; any other kind reports no
        // reference.
        if (parameters instanceof Field)
        {
            return Field.refersTo((Field) parameters, which);
        } else if (parameters instanceof ItemReferencer)
            return ((ItemReferencer) parameters).referencesItem(which);
        else
            return false;
    }

    /**
     * Encode the parameters to the output stream
     */
    public void writeParams(ObjectOutputStream out) throws IOException
    {
        requestProcessor.writeParams(out, parameters);
    }

    /**
     * Interpret the results into the status object (which is marked as failed if there were problems).
     */
    public void interpretResults(BlobOutputStream rawResultsStream, ServletJobResults status)
    {
        if (null != rawResultsStream)
        {
            // The raw bytes are kept on the status even if interpretation then fails.
            status.rawResults = rawResultsStream.getBytes();
            try
            {
                BlobInputStream rawResultsInput = new BlobInputStream(status.rawResults);
                requestProcessor.interpretResults(rawResultsInput, parameters, status);
                try
                {
                    rawResultsInput.close();
                } catch (Throwable e)
                {
                    Verify.report(e, "Problems closing stream after results interpretted.");
                }
            } catch (IOException ioe)
            {
                // 2 is FAILURE_STATUS. A null stream and a read error both fail the job.
                status.status = 2;
                status.plainTextResults = res.getString("Failed_during_while_processing");
            }
        } else
        {
            status.status = 2;
            status.plainTextResults = res.getString("No_output_status_stream_generated_");
        }

    }

    /**
     * Quickly spawn off an event to be run. This checks to see if such a job exists and creates one if it does not.
     */
    public static void queueImmediateServletJob(Sandbox sb, int jobIntID, Object parm, boolean active)
    {
        ServletJobDefinition curJob = null;
        try
        {
            // Looks for the singleton by its negated type id. A load failure falls through to
            // creating a new one.
            curJob = loadDefinition(sb.getDatabase(), sb.getMetaData(), -jobIntID);
        } catch (Throwable th)
        {
            ErrorProcessing.reportWithContext(th, "Could not load Job Definition.  Will try to insert a new one.");
        }
        if (null != curJob)
        {
            curJob.updateParams(parm);
            if (active)
            {
                // if it is active now, then leave the interval alone
                if (curJob.active)
                {
                    //if it *being* run, then schedule it to run again after it finishes.
                    if (curJob.lastStatus == ServletJobDefinition.RUNNING_STATUS)
                        curJob.setInterval(ServletJobDefinition.INTERVAL_HOURLY);
                } else
                {
                    // otherwise, set next run to now
                    curJob.active = true;
                    curJob.setInterval(ServletJobDefinition.INTERVAL_NEVER);
                    curJob.nextExecute = new Date();
                }
            }
            curJob.setDBstate(3);
        } else
        {
            curJob = new ServletJobDefinition(jobIntID);
            // The id is the negated type, so at most one such job exists per type, and the next
            // call updates it instead of adding another.
            curJob.internalId = -jobIntID; // we only create one if there isn't one there already
            curJob.parameters = parm;
            curJob.nextExecute = new Date();
            curJob.setInterval(ServletJobDefinition.INTERVAL_NEVER);
            curJob.active = active;
            curJob.setDBstate(2);
        }
        if (curJob.save())
            rescanServletJobs(-jobIntID);
    }

    /**
     * Rescan a particular or all jobs. Client should call this whenever they think the database has been changed in a
     * way that may effect servlet jobs.
     */
    public static void rescanServletJobs(long jobid)
    {
        try
        {
            ServletConnection conn = new ServletConnection(Client.getSessionData(), "rescanServletJobs");
            conn.getRequestStream().writeObject(Client.getDBReqHeader().getConnParam().getDomainPath());
            conn.getRequestStream().writeLong(jobid);
            conn.closeRequest();
            conn.getResponseReader();
        } catch (Throwable th)
        {
            ErrorProcessing.reportWithContext(th, "rescan unsuccessful");
        }
    }

    /**
     * Set the interval between each job's execution
     *
     * @param interval The interval between executions.
     */
    public void setInterval(int interval)
    {
        this.interval = interval;
    }

    /**
     * Activate the job for a single run: the interval is stored negated so it gets restored after the job runs.
     */
    public void setActiveForOneRun()
    {
        // The interval is stored negated to mark a single run. resetActiveForOneRun restores it
        // and deactivates the job. Example: daily (2) becomes -2, then back to 2 with active
        // false.
        active = true;
        if (interval > 0)
            interval = -interval;
    }

    /**
     * If we are set up to run only once (i.e., the stored interval is negative), restore the interval, deactivate the
     * job and return true.
     */
    public boolean resetActiveForOneRun()
    {
        // A negative interval means setActiveForOneRun was used. Any other value leaves the job
        // untouched and returns false.
        if (interval < 0)
        {
            interval = -interval;
            active = false;
            return true;
        } else
            return false;
    }

    /**
     * Return the interval between each job's execution
     *
     * @return The interval between executions, never negative. (If you call setActiveForOneRun, then this
     * will negate the internal integer, but getInterval will just return the absolute value.)
     */
    public int getInterval()
    {
        // Always returns the magnitude. Example: -3 after setActiveForOneRun reads as 3 (weekly).
        if (interval < 0)
            return -interval;
        else
            return interval;
    }

    static public class JobDefGeneration extends PersistentObject
    {
        // Stored as a version number in the setup table; its purpose is to provide a lock.

        private static final long serialVersionUID = 1L;

        public long internalLock;

        public JobDefGeneration()
        {
            super();
            setDBstate(3);
        }

        public long getInternalLock()
        {
            return internalLock;
        }

        public void setInternalLock(long newLock)
        {
            internalLock = newLock;
        }

        public void processColumns(ProcessColControl pcc) throws DBInterfaceException
        {
            // The type column is the fixed key of this setup row; the row's version number serves
            // as the generation.
            processColumn(pcc, SetUpTableDef.typeColumn, setupTypeName, true);
            setInternalLock(processColumn(pcc, SetUpTableDef.internalLockColumn,
                    getInternalLock(), false));
        }

        public static String getCriteria(DBMetaData metaData)
        {
            return "WHERE " + SetUpTableDef.typeColumn.getFullName(metaData) + " = " + jdbcQuote(setupTypeName);
        }

        /**
         * On server get (but don't lock you)
         */
        public static PersistentObject serverGet(Database db)
        {
            PersistentObject jdg = new JobDefGeneration();
            ResultSet rs = null;
            try
            {
                rs = jdg.select(db, getCriteria(db.getMetaData()), null);
                if (rs.next())
                    jdg.loadFromResultSet(rs, db.getMetaData(), null);
                return jdg;
            } catch (Throwable th)
            {
                Verify.reportSevere(th, "Could not get job generation number.");
                return null;
            } finally
            {
                try
                {
                    PersistentObject.close(rs);
                } catch (Throwable th)
                {
                    Verify.report(th, "Could not close result set");
                }
            }
        }

        /**
         * Remote get (yes lock you)
         */
        public static JobDefGeneration remoteGet(boolean locked) throws Throwable
        {
            JobDefGeneration job = null;
            ServletConnection conn = PersistentObject.beginRemoteSelect(Client.getSessionData(), Client.getDBReqHeader(),
                    JobDefGeneration.class.getName(), getCriteria(Client.getDBReqHeader().getMetaData()), locked, null);
            job = (JobDefGeneration) getNextRemoteRecord(conn);
            // After the last record is retrieved, get the list of warnings.
            ArrayList wrns = endRemoteSelect(conn);
            if (!wrns.isEmpty())
                ErrorProcessing.reportMessage("Loading Job Generation number. Got warnings:\n"
                                              + ServletError.errListToString(wrns, true, true));
            // When a lock was requested, a missing row or one locked by someone else is reported
            // as a LockException.
            if (locked && (null == job || !job.isLockedByCurrentUser()))
                throw new LockException(job);
            else
                return job;
        }
    }

    /**
     * @return a reference
     * @hidden
     */
    public SerializableReferenceProvider getSerializableReference()
    {
        // A light reference holds only the id and name, enough to find the job again later.
        ServletJobDefinition ret = new ServletJobDefinition();
        ret.internalId = internalId;
        ret.description = description;
        return ret;
    }

    /**
     * This method allows overriding classes to resolve their references.
     *
     * @param sb The sandbox to get resolved in
     * @hidden
     */
    public SerializableReferenceProvider resolve(Sandbox sb)
    {
        return this;
    }


    public void setInternalId(long id)
    {
        this.internalId = id;
    }


    public interface RequestParameterProcessor
    {
        /**
         * The string description of this object (Canned Report, Project Data Set, Batch Email, etc.)
         */
        String getTypeName();

        /**
         * The servlet request name
         */
        String getRequestName();

        /**
         * Edit the paramaters associated with this object.
         */
        Object editParams(Sandbox sb, Object curParams, boolean inServer);


        /**
         * A string describing the parameters for this job def.
         */
        String displayParams(Object params);

        /**
         * Update the parameters associated with this object.
         */
        Object updateParams(Object params, Object newParams);

        /**
         * Copy the parameters associated with this object.
         */
        Object copyParams(Object params);

        /**
         * Write the parameters to the servlet called for execution.
         */
        void writeParams(ObjectOutputStream out, Object jobParams) throws IOException;

        /**
         * Interpret the returned results for display on the client.
         */
        void interpretResults(ObjectInputStream rawResultsInput, Object params, ServletJobResults status);

        /**
         * The type id (e.g., VIEWGENERATION_JOB)
         */
        int getTypeId();

        /**
         * Validate the parameters.
         */
        boolean validate(Sandbox sb, Object params);


        /**
         * Trigger any triggers associated with this implementation
         */
        void trigger(Sandbox sb, int eventId, Object eventParam, Object params, DBReqHeader client, SessionData session);

        /**
         * Check if any triggers have been defined
         */
        boolean hasTriggers(Object params);

        /**
         * Check if the specified trigger has a been defined
         *
         * @param eventId
         */
        boolean hasTrigger(int eventId, Object params);

    }

}

/*
 * Carries one resource's status change: its text and numeric ids, a start-to-stop date range and a
 * list of statuses of the project tasks involved. The nested ProjTaskStatus holds a task's project
 * id, code and percent complete, and its processColumns loads the row id, code and project id from
 * the database. addIDs wraps each ProjTaskStatus in a
 * TimesheetStatusChangedEvent.ProjectTaskStatus, so the list returned by getProjTaskIds holds
 * those event objects.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.api.event.TimesheetStatusChangedEvent;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.projectplanner.TaskTableDef;
import com.selsaza.psnext.util.PlainDate;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds the start and stop dates of one resource for a
 * status change, together with the statuses of the
 * project-tasks involved.
 */
public class StatusChangePerson implements Serializable
{
	private static final long serialVersionUID = 1L;
	private long intResID = 0;
    private String resID = null;
    private PlainDate start = null;
    private PlainDate stop = null;
    private ArrayList projTaskIds;

    public StatusChangePerson(String resourceID,
                              PlainDate startDate,
                              PlainDate stopDate,
                              long resourceIntID)
    {
        resID = resourceID;
        start = startDate;
        stop = stopDate;
        intResID = resourceIntID;
        projTaskIds = new ArrayList();
    }

    /**
     * This constructor leaves projTaskIds null, so addIDs works only on instances built with the
     * four-argument constructor.
     */
    public StatusChangePerson()
    {
        super();
    }

    /**
     * Status of one task of a project.
     */
    public static class ProjTaskStatus extends PersistentObject implements Serializable
    {
		private static final long serialVersionUID = 1L;
		private long taskRowId;
        private String taskCode;
        private String projectId;
        private int percentComplete;

        /**
         * An instance built with this constructor gets its fields from processColumns; taskRowId
         * stays 0 for instances made by the three-argument constructor.
         */
        public ProjTaskStatus()
        {
            super();
        }

        public ProjTaskStatus(String id,
                           String code,
                           int percent)
        {
            projectId = id;
            taskCode = code;
            percentComplete = percent;
        }


        public int getPercentComplete()
        {
            return percentComplete;
        }

        public String getProjectId()
        {
            return projectId;
        }

        public String getTaskCode()
        {
            return taskCode;
        }

        /**
         * Processes the persisted columns
         * @param pcc the control object
         */
        @Override
        public void processColumns(ProcessColControl pcc) throws DBInterfaceException
        {
            // percentComplete is not read here; it comes from the constructor or from
            // setPercentComplete.
            taskRowId = processColumn(pcc, TaskTableDef.internalIdCol, taskRowId, true);
            taskCode = processColumn(pcc,TaskTableDef.idCol,taskCode,true);
            projectId = processColumn(pcc,ProjectTableDef.idCol,projectId,true);
        }

        public long getTaskRowId()
        {
            return taskRowId;
        }

        public void setPercentComplete(int percentComplete)
        {
            this.percentComplete = percentComplete;
        }
    }

    public String getResID()
    {
        return resID;
    }

    public PlainDate getStart()
    {
        return start;
    }

    public void setStart(PlainDate start)
    {
        this.start = start;
    }

    public PlainDate getStop()
    {
        return stop;
    }

    public void setStop(PlainDate stop)
    {
        this.stop = stop;
    }


    public long getInternalResID()
    {
        return intResID;
    }

    public ArrayList getProjTaskIds()
    {
        return projTaskIds;
    }

    public void addIDs(ProjTaskStatus projTaskStatus)
    {
        projTaskIds.add(new TimesheetStatusChangedEvent.ProjectTaskStatus(
            projTaskStatus));
    }

    public void addIDs(String projectId, String taskCode, int percentComplete)
    {
        // The arguments go straight into ProjTaskStatus in the order project id, task code,
        // percent.
        addIDs(new ProjTaskStatus(projectId, taskCode, percentComplete));
    }

}

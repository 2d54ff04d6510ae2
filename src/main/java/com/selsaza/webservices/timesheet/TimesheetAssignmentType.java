/*
 * Holds one assignment row of a timesheet, as TimesheetType's assignment list carries it. Dates
 * are XMLGregorianCalendar; durations, efforts, percentages and the numeric IIDs are doubles;
 * names and IDs are text. It also holds lists of distributed values, daily notes, status entries
 * and four kinds of user defined field. Scalar fields have plain getters and setters. Each list
 * has only a getter, which creates the list empty on first call, so callers fill a list through
 * the list that getter returns.
 */
package com.selsaza.webservices.timesheet;

import com.selsaza.webservices.common.DatedStringType;
import com.selsaza.webservices.common.DatedUDFType;
import com.selsaza.webservices.common.DistrDoubleType;
import com.selsaza.webservices.common.DistrStringType;
import com.selsaza.webservices.common.DistrUDFType;
import com.selsaza.webservices.common.ListUDFType;
import com.selsaza.webservices.common.SimpleUDFType;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * One assignment row of a timesheet.
 */
public class TimesheetAssignmentType {

    /**
     * Like every date field here, this stays null until set, so null means no date was given.
     */
    protected XMLGregorianCalendar actualFinish;
    protected XMLGregorianCalendar actualStart;
    protected XMLGregorianCalendar completedDate;
    protected String description;
    /**
     * Primitive doubles such as this default to 0.0, so an unset value reads the same as a real
     * zero.
     */
    protected double duration;
    protected XMLGregorianCalendar finish;
    /**
     * The text ID of the row, kept apart from the numeric taskIID and projectIID; its accessors
     * are spelled getID and setID.
     */
    protected String id;
    protected XMLGregorianCalendar lastUpdate;
    protected String name;
    /**
     * Stored as given; nothing in this class checks its range.
     */
    protected double percentCompleted;
    /**
     * Defaults to false when unset.
     */
    protected boolean pin;
    protected String projectID;
    /**
     * A double held beside the text projectID; the two are set separately, and nothing here keeps
     * them consistent.
     */
    protected double projectIID;
    protected String projectName;
    protected double remainingEffort;
    protected double remainingEstimate;
    protected XMLGregorianCalendar start;
    /**
     * A double like projectIID, with no link in this class to the text workPackageTaskID.
     */
    protected double taskIID;
    protected double varianceActuals;
    protected double variancePlan;
    protected String wbs;
    /**
     * Held as one string rather than as numbers, so any totals in it must be read as text.
     */
    protected String weekTotals;
    protected String workPackageID;
    protected String workPackageName;
    protected String workPackageTaskID;
    /**
     * A single text value kept beside the status list; nothing here derives one from the other.
     */
    protected String summarizedStatus;
    /**
     * Each list field below stays null until its getter first runs, so code inside this class that
     * reads a list field directly must allow for null.
     */
    protected List<DistrDoubleType> actualEffort;
    protected List<DistrDoubleType> corrections;
    protected List<DistrDoubleType> plannedEffort;
    /**
     * DatedStringType entries, unlike the DistrDoubleType lists above.
     */
    protected List<DatedStringType> dailyNotes;
    protected List<DistrStringType> status;
    /**
     * SimpleUDFType holds one value as text with its XSD type, while ListUDFType holds a list of
     * values; dated and distributed UDFs each have their own list.
     */
    protected List<SimpleUDFType> simpleUDFList;
    protected List<DatedUDFType> datedUDFList;
    protected List<DistrUDFType> distrUDFList;
    protected List<ListUDFType> listUDFList;

    public XMLGregorianCalendar getActualFinish() {
        return actualFinish;
    }

    public void setActualFinish(XMLGregorianCalendar value) {
        this.actualFinish = value;
    }

    public XMLGregorianCalendar getActualStart() {
        return actualStart;
    }

    public void setActualStart(XMLGregorianCalendar value) {
        this.actualStart = value;
    }

    public XMLGregorianCalendar getCompletedDate() {
        return completedDate;
    }

    public void setCompletedDate(XMLGregorianCalendar value) {
        this.completedDate = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double value) {
        this.duration = value;
    }

    public XMLGregorianCalendar getFinish() {
        return finish;
    }

    public void setFinish(XMLGregorianCalendar value) {
        this.finish = value;
    }

    public String getID() {
        return id;
    }

    public void setID(String value) {
        this.id = value;
    }

    public XMLGregorianCalendar getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(XMLGregorianCalendar value) {
        this.lastUpdate = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public double getPercentCompleted() {
        return percentCompleted;
    }

    public void setPercentCompleted(double value) {
        this.percentCompleted = value;
    }

    public boolean isPin() {
        return pin;
    }

    public void setPin(boolean value) {
        this.pin = value;
    }

    public String getProjectID() {
        return projectID;
    }

    public void setProjectID(String value) {
        this.projectID = value;
    }

    public double getProjectIID() {
        return projectIID;
    }

    public void setProjectIID(double value) {
        this.projectIID = value;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String value) {
        this.projectName = value;
    }

    public double getRemainingEffort() {
        return remainingEffort;
    }

    public void setRemainingEffort(double value) {
        this.remainingEffort = value;
    }

    public double getRemainingEstimate() {
        return remainingEstimate;
    }

    public void setRemainingEstimate(double value) {
        this.remainingEstimate = value;
    }

    public XMLGregorianCalendar getStart() {
        return start;
    }

    public void setStart(XMLGregorianCalendar value) {
        this.start = value;
    }

    public double getTaskIID() {
        return taskIID;
    }

    public void setTaskIID(double value) {
        this.taskIID = value;
    }

    public double getVarianceActuals() {
        return varianceActuals;
    }

    public void setVarianceActuals(double value) {
        this.varianceActuals = value;
    }

    public double getVariancePlan() {
        return variancePlan;
    }

    public void setVariancePlan(double value) {
        this.variancePlan = value;
    }

    public String getWBS() {
        return wbs;
    }

    public void setWBS(String value) {
        this.wbs = value;
    }

    public String getWeekTotals() {
        return weekTotals;
    }

    public void setWeekTotals(String value) {
        this.weekTotals = value;
    }

    public String getWorkPackageID() {
        return workPackageID;
    }

    public void setWorkPackageID(String value) {
        this.workPackageID = value;
    }

    public String getWorkPackageName() {
        return workPackageName;
    }

    public void setWorkPackageName(String value) {
        this.workPackageName = value;
    }

    public String getWorkPackageTaskID() {
        return workPackageTaskID;
    }

    public void setWorkPackageTaskID(String value) {
        this.workPackageTaskID = value;
    }

    public String getSummarizedStatus() {
        return summarizedStatus;
    }

    public void setSummarizedStatus(String value) {
        this.summarizedStatus = value;
    }

    /** The live list: callers add to it and clear it. */
    @XmlElement
    public List<DistrDoubleType> getActualEffort() {
        // Creating the list on first call means this getter never returns null, and each later
        // call returns the same list, so additions persist. With no setter, this is the only way
        // to put values in.
        if (actualEffort == null) {
            actualEffort = new ArrayList<DistrDoubleType>();
        }
        return actualEffort;
    }

    /** The live list: callers add to it and clear it. */
    @XmlElement
    public List<DistrDoubleType> getCorrections() {
        // Same lazy creation as actualEffort; the corrections persist in the one list this
        // returns.
        if (corrections == null) {
            corrections = new ArrayList<DistrDoubleType>();
        }
        return corrections;
    }

    /** The live list: callers add to it and clear it. */
    @XmlElement
    public List<DistrDoubleType> getPlannedEffort() {
        // Same lazy creation; the planned values are separate from actualEffort and corrections,
        // and nothing here compares them.
        if (plannedEffort == null) {
            plannedEffort = new ArrayList<DistrDoubleType>();
        }
        return plannedEffort;
    }

    /** The live list: callers add to it and clear it. */
    @XmlElement
    public List<DatedStringType> getDailyNotes() {
        // Same lazy creation; this getter never returns null.
        if (dailyNotes == null) {
            dailyNotes = new ArrayList<DatedStringType>();
        }
        return dailyNotes;
    }

    /** The live list: callers add to it and clear it. */
    @XmlElement
    public List<DistrStringType> getStatus() {
        // Same lazy creation; these entries are separate from the summarizedStatus text.
        if (status == null) {
            status = new ArrayList<DistrStringType>();
        }
        return status;
    }

    /** The live list: callers add to it and clear it. */
    @XmlElement
    public List<SimpleUDFType> getSimpleUDFList() {
        // Same lazy creation; nothing stops two entries here from sharing a fieldName.
        if (simpleUDFList == null) {
            simpleUDFList = new ArrayList<SimpleUDFType>();
        }
        return simpleUDFList;
    }

    /** The live list: callers add to it and clear it. */
    @XmlElement
    public List<DatedUDFType> getDatedUDFList() {
        // Same lazy creation; this getter never returns null.
        if (datedUDFList == null) {
            datedUDFList = new ArrayList<DatedUDFType>();
        }
        return datedUDFList;
    }

    /** The live list: callers add to it and clear it. */
    @XmlElement
    public List<DistrUDFType> getDistrUDFList() {
        // Same lazy creation; this getter never returns null.
        if (distrUDFList == null) {
            distrUDFList = new ArrayList<DistrUDFType>();
        }
        return distrUDFList;
    }

    /** The live list: callers add to it and clear it. */
    @XmlElement
    public List<ListUDFType> getListUDFList() {
        // Same lazy creation; each ListUDFType in this list builds its own value list in the same
        // way.
        if (listUDFList == null) {
            listUDFList = new ArrayList<ListUDFType>();
        }
        return listUDFList;
    }
}

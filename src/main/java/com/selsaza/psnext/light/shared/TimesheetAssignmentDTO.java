/*
 * Extends AddTaskData with the per-period data of one timesheet row. It holds dates, effort
 * figures and variances. It also holds maps keyed by Date for planned effort, actual effort,
 * corrections, daily notes and status, with each day's value stored as a String. The getters for
 * these maps create an empty LinkedHashMap on first call, so callers can add entries without a
 * null check. Two effort getters replace null with -1.0. The identity fields for project, task and
 * work package are inherited from AddTaskData and read and written directly here.
 */
package com.selsaza.psnext.light.shared;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;

/*
 * This class represents assignment data sent to/from the UI
 */

public class TimesheetAssignmentDTO extends AddTaskData implements Serializable {
    private static final long serialVersionUID = 5076303824271881548L;
    private Date actualFinish;

    private Date completedDate;

    /**
     * LinkedHashMap keeps entries in insertion order, so iteration follows the order in which
     * dates were added, not date order, unless they were added sorted.
     */
    private LinkedHashMap<java.util.Date, java.lang.String> plannedEffort;
    private LinkedHashMap<java.util.Date, java.lang.String> actualEffort;
    private LinkedHashMap<java.util.Date, java.lang.String> corrections;

    private LinkedHashMap<java.util.Date, java.lang.String> dailyNotes;
    private String description;
    private Double duration;
    private Date finish;
    private Date actualStart;
    private Double percentComplete;
    private Double remainingEffort;
    private Double remainingEstimate;
    private Date lastUpdate;
    private Date start;
    private Double varianceActuals;
    private Double variancePlan;
    private String Wbs;
    private String weekTotals;
    /**
     * Per-date status, as opposed to the single summarizedStatus string below.
     */
    private LinkedHashMap<Date, String> status;

    private String summarizedStatus;

    private boolean pin;

    private boolean readOnly;
    private Long dummy;

    /**
     * Needed for Serializable use and GWT RPC; every field starts null or false.
     */
    public TimesheetAssignmentDTO() {
    }

    public Date getActualStart() {
        return actualStart;
    }

    public void setActualStart(Date actualStart) {
        this.actualStart = actualStart;
    }

    public Date getActualFinish() {
        return actualFinish;
    }

    public void setActualFinish(Date actualFinish) {
        this.actualFinish = actualFinish;
    }

    public Date getCompletedDate() {
        return completedDate;
    }

    public void setCompletedDate(Date completedDate) {
        this.completedDate = completedDate;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /**
     * Creates and stores the map on first call, so later calls return the same instance and
     * entries added by the caller persist.
     */
    public LinkedHashMap<Date, String> getStatus() {
        if (status == null) {
            status = new LinkedHashMap<Date, String>();
        }
        return status;
    }

    public void setStatus(LinkedHashMap<Date, String> status) {
        this.status = status;
    }

    public String getSummarizedStatus() {
        return summarizedStatus;
    }

    public void setSummarizedStatus(String summarizedStatus) {
        this.summarizedStatus = summarizedStatus;
    }

    /**
     * A null estimate is replaced with -1.0 and stored, so this getter never returns null. Callers
     * must treat -1.0 as "no value", not as a real negative estimate.
     */
    public Double getRemainingEstimate() {
        if (remainingEstimate == null)
            remainingEstimate = new Double(-1.0);
        return remainingEstimate;
    }

    public void setRemainingEstimate(Double remainingEstimate) {
        this.remainingEstimate = remainingEstimate;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    /**
     * Lazily created like status; setPlannedEffort(null) only resets it to a fresh empty map on
     * the next get.
     */
    public LinkedHashMap<java.util.Date, java.lang.String> getPlannedEffort() {
        if (plannedEffort == null)
            plannedEffort = new LinkedHashMap<Date, String>();
        return plannedEffort;
    }

    public void setPlannedEffort(LinkedHashMap<java.util.Date, java.lang.String> plannedEffort) {
        this.plannedEffort = plannedEffort;
    }

    public LinkedHashMap<java.util.Date, java.lang.String> getActualEffort() {
        if (actualEffort == null)
            actualEffort = new LinkedHashMap<Date, String>();
        return actualEffort;
    }

    public void setActualEffort(LinkedHashMap<java.util.Date, java.lang.String> actualEffort) {
        this.actualEffort = actualEffort;
    }

    /**
     * Notes are held per date, parallel to the effort maps, and keyed by the same Dates.
     */
    public LinkedHashMap<java.util.Date, java.lang.String> getDailyNotes() {
        if (dailyNotes == null)
            dailyNotes = new LinkedHashMap<Date, String>();
        return dailyNotes;
    }

    public void setDailyNotes(LinkedHashMap<java.util.Date, java.lang.String> dailyNotes) {
        this.dailyNotes = dailyNotes;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Double getDuration() {
        return duration;
    }

    public void setDuration(Double aDuration) {
        this.duration = aDuration;
    }

    public Date getFinish() {
        return finish;
    }

    public void setFinish(Date aFinish) {
        this.finish = aFinish;
    }

    public Double getPercentComplete() {
        return percentComplete;
    }

    public void setPercentComplete(Double percentComplete) {
        this.percentComplete = percentComplete;
    }

    /**
     * The Iid getters return what was stored, including null. Only the RPC serializer turns null
     * into 0.0.
     */
    public Double getProjectIid() {
        return projectIid;
    }

    public void setProjectIid(Double projectIid) {
        this.projectIid = projectIid;
    }

    /**
     * Like getRemainingEstimate, this stores -1.0 when the value is null, so after the first call
     * the field is no longer null.
     */
    public Double getRemainingEffort() {
        if (remainingEffort == null)
            remainingEffort = new Double(-1.0);
        return remainingEffort;
    }

    public void setRemainingEffort(Double aRemainingEffort) {
        this.remainingEffort = aRemainingEffort;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date aStart) {
        this.start = aStart;
    }

    public Double getTaskIid() {
        return taskIid;
    }

    public void setTaskIid(Double taskIid) {
        this.taskIid = taskIid;
    }

    public Double getVarianceActuals() {
        return varianceActuals;
    }

    public void setVarianceActuals(Double aVarianceActuals) {
        this.varianceActuals = aVarianceActuals;
    }

    public Double getVariancePlan() {
        return variancePlan;
    }

    public void setVariancePlan(Double aVariancePlan) {
        this.variancePlan = aVariancePlan;
    }

    public String getWbs() {
        return Wbs;
    }

    public void setWbs(String aWbs) {
        this.Wbs = aWbs;
    }

    public String getWeekTotals() {
        return weekTotals;
    }

    public void setWeekTotals(String aWeekTotals) {
        this.weekTotals = aWeekTotals;
    }

    public String getWorkPackageId() {
        return workPackageId;
    }

    public void setWorkPackageId(String workPackageId) {
        this.workPackageId = workPackageId;
    }

    public String getWorkPackageName() {
        return workPackageName;
    }

    public void setWorkPackageName(String workPackageName) {
        this.workPackageName = workPackageName;
    }

    public String getWorkPackageTaskId() {
        return workPackageTaskId;
    }

    public void setWorkPackageTaskId(String workPackageTaskId) {
        this.workPackageTaskId = workPackageTaskId;
    }

    /**
     * Corrections are kept apart from actualEffort in their own per-date map, created on demand
     * like the others.
     */
    public LinkedHashMap<java.util.Date, java.lang.String> getCorrections() {
        if (corrections == null)
            corrections = new LinkedHashMap<Date, String>();
        return corrections;
    }

    public void setCorrections(LinkedHashMap<java.util.Date, java.lang.String> corrections) {
        this.corrections = corrections;
    }

    public boolean isPin() {
        return pin;
    }

    public void setPin(boolean pin) {
        this.pin = pin;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Passes the given AddTaskData to the parent constructor. Every field declared in this class
     * keeps its default value.
     */
    public TimesheetAssignmentDTO(AddTaskData addTaskData) {
        super(addTaskData);
    }
}

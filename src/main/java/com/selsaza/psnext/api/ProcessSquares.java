package com.selsaza.psnext.api;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.AssignmentTableDef;
import com.selsaza.psnext.mywork.TimesheetBinaryContents;
import com.selsaza.psnext.mywork.TimesheetSlotList;
import com.selsaza.psnext.mywork.TimesheetTableDef;
import com.selsaza.psnext.projectplanner.AbsoluteDateSlot;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.projectplanner.NonLaborAssignment;
import com.selsaza.psnext.projectplanner.RateSlot;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/*
 * Reports assignment problems in all projects and, depending on the fix level, repairs them:
 * 1 removes out-of-sequence assignment slots, 2 rebuilds invalid actual values from timesheets,
 * 3 resets invalid timesheet slots, 4 deletes assignment table records with an invalid rate.
 */
public class ProcessSquares {

    /**
     * Fix levels are cumulative: each check compares the parsed level with >=, so a level of 3
     * also applies fixes 1 and 2.
     */
    private static final int FIX_SEQ = 1;

    private static final int FIX_ASGN_SQUARE = 2;

    private static final int FIX_TIMESHEET_SQUARE = 3;

    private static final int FIX_ASGN_TABLE = 4;

    public Session session;

    /**
     * Runs the whole job inside the constructor and always ends the JVM through System.exit, even
     * when login or processing throws.
     */
    public ProcessSquares(String args[], boolean unused) {
        if (args == null || args.length < 3) {
            System.out.println("Command line arguments are needed: "
                               + "<server URL> <login ID> <password> [<fix level>]");
            System.exit(1);
        }
        int fixLevel = 0;
        String serverURL = args[0];
        String id = args[1];
        String pwd = args[2];
        if (args.length > 3)
        {
            try
            {
                // A non-numeric fix level is ignored and the level stays 0, so the run only
                // reports and changes nothing.
                fixLevel = Integer.parseInt(args[3]);
            }
            catch (NumberFormatException nx) {
                // do nothing
            }
        }
        System.out.println("ProcessSquares");
        System.out.println("Fix Level: " + fixLevel);
        System.out.println(" - report assignment problems");
        if (fixLevel >= FIX_SEQ) {
            System.out.println(" - fix assignment out-of-sequence slots");
        }
        if (fixLevel >= FIX_ASGN_SQUARE) {
            System.out.println(" - fix assignment \"square\" slots");
        }
        if (fixLevel >= FIX_TIMESHEET_SQUARE) {
            System.out.println(" - fix timesheet \"square\" slots");
        }
        if (fixLevel >= FIX_ASGN_TABLE) {
            System.out.println(" - fix assignment table remaining effort");
        }
        System.out.println();
        System.out.println();
        session = null;
        try {
            session = new Session(serverURL);
            session.setDisplayInfoDialogs(true);
            session.setDisplayInputDialogs(false);
            session.login(id, pwd.toCharArray());
            // Project lists are read one type filter at a time. Filter 0 is left out here and only
            // used by processAssignTable, which reads with fix level -1.
            processProjects(1, null, fixLevel);
            processProjects(2, null, fixLevel);
            processProjects(3, null, fixLevel);
            processProjects(4, null, fixLevel);
            processProjects(5, null, fixLevel);
            processProjects(15, null, fixLevel);
            // Timesheet and assignment-table repairs collect problems in lists of their own and
            // print them once, after all projects have been reported.
            if (fixLevel >= FIX_TIMESHEET_SQUARE) {
                LinkedNodeList problems = new LinkedNodeList();
                processTimesheets(problems);
                System.out.println();
                reportProblems(problems, fixLevel);
            }
            if (fixLevel >= FIX_ASGN_TABLE) {
                LinkedNodeList problems = new LinkedNodeList();
                processAssignTable(problems);
                System.out.println();
                reportProblems(problems, fixLevel);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                if (session != null && session.isLoggedIn()) {
                    session.logout();
                } 
            }
            catch (Exception ex) {
                System.out.println("Problem logging out of system.");
                ex.printStackTrace();
            }
            finally {
                System.out.flush();
                // Reached after logout succeeds or fails, so the exit status is 0 even when an
                // exception was printed earlier.
                System.exit(0);
            }
        }


    }

    public static void main(String args[]) {
        new ProcessSquares(args, true);
    }

    /**
     * True for NaN and for either infinity. These are the "square" values the tool reports.
     */
    private static boolean isInvalid(double value) {
        return Double.isInfinite(value) || Double.isNaN(value);
    }

    /**
     * Adds the assignment to problems at most once, followed by each issue found on it. Returns
     * true only when something was changed, so the caller knows to save.
     */
    private boolean processProblems(Assignment asgn, LinkedNodeList problems, 
                                    int fixLevel) throws Exception {
        boolean result = false;
        boolean addedAsgn = false;
        ExtIterator i = asgn.slotIterator();
        // -1 means no slot has been kept yet, so a first slot with a start of 0 or more always
        // passes.
        long prevFinish = -1;
        i.reset();
        while (i.hasNext()) {
            AbsoluteDateSlot slot = (AbsoluteDateSlot) i.next();
            // A slot that starts before the end of the last kept slot is out of sequence. Its end
            // is not recorded, so later slots are still compared with the last kept one. Example:
            // kept slot 10-20, then slot 15-25 is flagged and 22-30 is compared with 20.
            if (prevFinish > slot.getStart()) {
                if (!addedAsgn) {
                    problems.add(asgn);
                    addedAsgn = true;
                }
                problems.add(slot);
                if (fixLevel >= FIX_SEQ) {
                    // Removes through the iterator so the slot walk keeps going without skipping
                    // slots.
                    i.remove();
                    result = true;
                }
            } else {
                prevFinish = slot.getEnd();
            }
        }

        if (isInvalid(asgn.getRate())) {
            if (!addedAsgn) {
                problems.add(asgn);
                addedAsgn = true;
            }
            // A bad rate is only reported here. It is repaired through processAssignTable at level
            // 4.
            problems.add("      Invalid rate");
        }

        if (isInvalid(asgn.getActualEffort())) {
            if (!addedAsgn) {
                problems.add(asgn);
                addedAsgn = true;
            }
            AssignmentWrapper aw = null;
            Resource resource = null;;
            String cumulativeFieldLabel;
            if (asgn instanceof LaborAssignment) {
                aw = new ResAssignment((LaborAssignment) asgn);
                cumulativeFieldLabel = "Actual Effort";
                // Only labor assignments with a resource get a Resource, and fixDatedData needs
                // one. Non-labor and unassigned entries are reported but never repaired.
                if (asgn.getResource() != null) {
                    resource = new Resource((LaborResource) asgn.getResource());
                }
            } else {
                aw = new CostAssignment((NonLaborAssignment) asgn);
                cumulativeFieldLabel = "Actual Units";
            }
            com.selsaza.psnext.projectplanner.Task task = asgn.getTask();
            com.selsaza.psnext.projectplanner.Project prj = task.getProject();
            Date start = aw.getDateField("Actual Start");
            Date finish = aw.getDateField("Completed Date");
            List cumulative = aw.getDatedData(cumulativeFieldLabel, 2,
                    start, finish);
            Iterator it = cumulative.iterator();
            DoubleDatedData dd = null;
            while (it.hasNext()) {
                dd = (DoubleDatedData) it.next();
                // Keeps only the bad periods in cumulative. Good ones are removed so that
                // setDatedData later writes back just the repaired periods.
                if (isInvalid(dd.getData())) {
                    problems.add(dd);
                    if (fixLevel >= FIX_ASGN_SQUARE && resource != null) {
                        fixDatedData(prj.getId(), task.getWorkPackageId(), task.getName15(), 
                                resource, dd);
                    }
                } else {
                    it.remove();
                }
            }
            // If the total is bad but no period was flagged, the whole span from Actual Start to
            // Completed Date is treated as one bad period. When periods existed, dd is the last
            // one seen and is reused.
            if (cumulative.size() == 0) {
                if (dd == null) {
                    dd = new DoubleDatedData(0.0, start, finish);
                }
                problems.add(dd);
                if (fixLevel >= FIX_ASGN_SQUARE && resource != null) {
                    fixDatedData(prj.getId(), task.getWorkPackageId(), task.getName15(), 
                            resource, dd);
                    // Only this synthesized entry is added back. Existing bad entries are already
                    // in the list and were changed in place by fixDatedData.
                    cumulative.add(dd);
                }
            }
            if (fixLevel >= FIX_ASGN_SQUARE && resource != null) {
                aw.setDatedData(cumulativeFieldLabel, cumulative);
                result = true;
            }
        }
        return result;
    }

    private boolean processProblems(Project prj, LinkedNodeList problems, 
                                    int fixLevel) throws Exception {
        boolean result = false;
        com.selsaza.psnext.projectplanner.Project coreProject =
            (com.selsaza.psnext.projectplanner.Project) prj.getWrappedObject();
        ExtIterator taskIt = coreProject.getTaskListIterator();
        taskIt.reset();
        while (taskIt.hasNext()) {
            ExtIterator asgnIt = ((com.selsaza.psnext.projectplanner.Task) taskIt.next()).assignmentIterator();
            asgnIt.reset();
            while (asgnIt.hasNext()) {
                Assignment asgn = (Assignment) asgnIt.next();
                if (processProblems(asgn, problems, fixLevel)) {
                    result = true;
                }
            }
        }
        // Marks the core project as modified only when a repair was made, so processProjects saves
        // just those projects.
        if (result) {
            coreProject.markModified();
        }
        return result;
    }

    private void processProjects(int typeFilter, LinkedNodeList savedProbList, int fixLevel) {
        // With no list passed in, each project gets a fresh list that is reported at once. With a
        // list passed in, problems build up across all projects for the caller and are not printed
        // here.
        boolean clearList = (savedProbList == null);
        try {
            List projs = session.getProjectList(typeFilter, 2);
            Iterator it = projs.iterator();
            while (it.hasNext()) {
                Project prj = (Project) it.next();
                try {
                    // Only filter 0 opens projects with true. That is the pass whose results feed
                    // the assignment-table deletes.
                    prj.open(typeFilter == 0);
                    try {
                        LinkedNodeList problems = savedProbList;
                        if (clearList) {
                            if (problems == null) {
                                problems = new LinkedNodeList();
                            } else {
                                problems.clear();
                            }
                        }
                        if (processProblems(prj, problems, fixLevel)) {
                            prj.save();
                        }
                        if (clearList) {
                            reportProblems(problems, fixLevel);
                        }
                    }
                    catch (Exception ex) {
                        System.out.println("Cannot successfully process project "
                                + prj.toString() + " version " + prj.getStringField("Version"));
                        ex.printStackTrace();
                    }
                }
                catch (Exception ex) {
                    System.out.println("Cannot successfully open project " + prj.toString()
                                       + " version " + prj.getStringField("Version"));
                    ex.printStackTrace();
                }
                finally {
                    // Always closes the project, even when opening or processing failed.
                    prj.close();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void processTimesheets(LinkedNodeList problems) {
        try {
            ServletConnection conn = PersistentObject.beginRemoteSelect(Client.getServerUrl(),
                    Client.getDBReqHeader(), new TimesheetAsgn().getClass().getName(), null, null);
            TimesheetAsgn ts = null;
            ArrayList changed = new ArrayList(20);
            // Streams every timesheet record from the server. Changed records are held in memory
            // and saved in one batch after the select has ended.
            while ((ts = (TimesheetAsgn) PersistentObject.getNextRemoteRecord(conn)) != null) {
                boolean changedRec = false;
                if (ts.getOriginalPlannedHours() != null) {
                    ExtIterator i = ts.getOriginalPlannedHours().slotIterator();
                    i.reset();
                    while (i.hasNext()) {
                        RateSlot slot = (RateSlot) i.next();
                        if (isInvalid(slot.getRate())) {
                            // Bad planned-hour rates are set to 0 whatever the fix level. This
                            // method is only called at level 3 or above.
                            slot.setRate(0);
                            changedRec = true;
                        }
                    }
                }
                if (changedRec) {
                    problems.add(ts);
                    changed.add(ts);
                }
            }
            ArrayList errors = PersistentObject.endRemoteSelect(conn);
            // Select errors are put into the problem list rather than thrown.
            if (!errors.isEmpty()) { 
                problems.add(ServletError.errListToString(errors, true, true));
            }
            if (changed.size() > 0) {
                TimesheetAsgn saveAsgn = new TimesheetAsgn();
                PersistentObject.RemoteSaveSession rss = saveAsgn.beginRemoteSave(Client.getServerUrl(),
                    Client.getSessionId(), true, false, null);
                Iterator it = changed.iterator();
                while (it.hasNext()) {
                    ts = (TimesheetAsgn) it.next();
                    ts.remoteUpdate(rss, null);
                }
                errors = saveAsgn.endRemoteSave(rss);
                if (!errors.isEmpty()) {
                    problems.add(ServletError.errListToString(errors, true, true));
                    return;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void processAssignTable(LinkedNodeList problems) {
        try {
            LinkedNodeList savedProbList = new LinkedNodeList();
            // Level -1 stops processProblems from changing anything, so this pass only collects
            // assignments with bad values from the filter-0 projects.
            processProjects(0, savedProbList, -1);
            if (savedProbList.size() > 0) {
                SimpleAsgn asgn = new SimpleAsgn();
                PersistentObject.RemoteSaveSession rss = asgn.beginRemoteSave(Client.getServerUrl(),
                        Client.getSessionId(), true, false, null);
                ExtIterator it = savedProbList.nodeIterator();
                it.reset();
                while (it.hasNext()) {
                    Object obj = it.next();
                    if (obj instanceof LaborAssignment) {
                        Assignment assignment = (Assignment) obj;
                        // Deletes only labor assignments that have a resource and a bad rate.
                        // Other problem entries in the list are skipped.
                        if (assignment.getResource() != null && isInvalid(assignment.getRate())) {
                            SimpleAsgn record = new SimpleAsgn(assignment);
                            problems.add(record);
                            record.remoteDelete(rss);
                        }
                    }
                }
                // Save errors are put into the problem list rather than thrown.
                ArrayList errors = asgn.endRemoteSave(rss);
                if (!errors.isEmpty()) {
                    problems.add(ServletError.errListToString(errors, true, true));
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Prints project and task headers only when they differ from the previous assignment. This
     * relies on problems being added grouped by task, as processProblems does.
     */
    private void reportProblems(LinkedNodeList problems, int fixLevel) {
        com.selsaza.psnext.projectplanner.Task prevTask = null;
        com.selsaza.psnext.projectplanner.Project prevProject = null;
        ExtIterator it = problems.nodeIterator();
        it.reset();
        while (it.hasNext()) {
            Object obj = it.next();
            if (obj instanceof Assignment) {
                Assignment asgn = (Assignment) obj;
                com.selsaza.psnext.projectplanner.Task task = asgn.getTask();
                com.selsaza.psnext.projectplanner.Project prj = task.getProject();
                if (prevProject != prj) {
                    System.out.println("Project: " + prj.getId() + "  " + prj.getName() 
                                       + "  " + prj.getVersionText());
                }
                if (prevTask != task) {
                    System.out.println("  Task: " + task.getName15() + "  " + task.getNotes());
                }
                if (asgn.getResource() != null) {
                    if (asgn instanceof LaborAssignment) {
                        LaborResource res = (LaborResource) asgn.getResource();
                        System.out.println("    Resource: " + res.getInternalId2() + "  "
                                + res.getName());
                    } else {
                        com.selsaza.psnext.costmgr.Cost cost = (Cost) asgn.getResource();
                        System.out.println("    Cost: " + cost.getDisplayName());
                    }
                } else {
                    // An assignment with no resource is printed as "Assignment: 0".
                    System.out.println("    Assignment: 0");
                }
                prevTask = task;
                prevProject = prj;
            } else if (obj instanceof AbsoluteDateSlot) {
                AbsoluteDateSlot slot = (AbsoluteDateSlot) obj;
                System.out.print("      slot out of sequence: " + new Date(slot.getStart()) 
                                 + " - " + new Date(slot.getEnd()));
                System.out.println((fixLevel >= FIX_SEQ) ? "...FIXED" : "");
            } else if (obj instanceof DoubleDatedData) {
                DoubleDatedData slot = (DoubleDatedData) obj;
                System.out.print("      bad value in time frame: " + slot.getStart() + " - "
                                 + slot.getFinish());
                System.out.println((fixLevel >= FIX_ASGN_SQUARE) ? "...FIXED" : "");
            } else if (obj instanceof TimesheetAsgn) {
                System.out.print("Timesheet slots: " + (TimesheetAsgn) obj);
                System.out.println((fixLevel >= FIX_TIMESHEET_SQUARE) ? "...FIXED" : "");
            } else if (obj instanceof SimpleAsgn) {
                System.out.print("Assignment record: " + (SimpleAsgn) obj);
                System.out.println((fixLevel >= FIX_ASGN_TABLE) ? "...DELETED" : "");
            } else {
                System.out.println(obj);
            }
        }
    }

    /**
     * Uses effort only from a timesheet assignment with status 3, and takes only the first dated
     * value in the range. Any other status gives 0.
     */
    private double getTimesheetEffort(TimesheetAssignment tsasgn, Date start, Date end) throws Exception {
        if (tsasgn.getStatus() == 3) {
            List tmp = tsasgn.getDatedData("Actual Effort", 2, start, end);
            Iterator it = tmp.iterator();
            if (it.hasNext()) {
                DoubleDatedData dd = (DoubleDatedData) it.next();
                if (it.hasNext()) { }
                return dd.getData();
            }
        }
        return 0.0;
    }

    /**
     * Matches a timesheet row by project ID, work package ID and task ID. If rows repeat, the last
     * match wins. With no match the value becomes 0.
     */
    private void fixDatedData(String projID, String wpID, String taskID, Resource res,
                              DoubleDatedData dd) throws Exception {
        Timesheet ts = session.getTimesheet(res, dd.getStart(), dd.getFinish());
        List tslist = ts.getTimesheetAssignmentList();
        Iterator it = tslist.iterator();
        boolean updated = false;
        while (it.hasNext()) {
            TimesheetAssignment ta = (TimesheetAssignment) it.next();
            if (projID.equals(ta.getStringField("Project ID")) &&
                    wpID.equals(ta.getStringField("Work Package ID")) &&
                    taskID.equals(ta.getStringField("ID"))) {
                dd.setData(getTimesheetEffort(ta, dd.getStart(), dd.getFinish()));
                updated = true;
            }
        }
        if (!updated) {
            dd.setData(0.0);
        }
    }

    /**
     * Thin persistent view of a timesheet row. It maps only the id columns and the binary
     * contents, which hold the planned-hour slots.
     */
    public static class TimesheetAsgn extends PersistentObject {
        public long projectInternalId;
        public long wpInternalId;
        public long taskInternalId;
        public long resourceInternalId;
        public TimesheetBinaryContents binaryContents;
        
        @Override
        public void processColumns(ProcessColControl ctrl) throws DBInterfaceException {
            projectInternalId = processColumn(ctrl, 
                    TimesheetTableDef.projectIdCol, projectInternalId, true);
            wpInternalId = processColumn(ctrl, 
                    TimesheetTableDef.workPackageIdCol, wpInternalId, true);
            taskInternalId = processColumn(ctrl, 
                    TimesheetTableDef.taskIdCol, taskInternalId, true);
            resourceInternalId = processColumn(ctrl, 
                    TimesheetTableDef.resourceIdCol, resourceInternalId, true);
            binaryContents = (TimesheetBinaryContents) processColumn(ctrl, 
                    TimesheetTableDef.binaryContentsCol, binaryContents, false);
        }

        /**
         * Returns null, after printing a warning, when the binary contents are missing. Callers
         * must check for null before reading slots.
         */
        public TimesheetSlotList getOriginalPlannedHours() {
            if (binaryContents == null) {
                System.out.println("[!!] Encountered Timesheet record with null binary contents." 
                                   + " You need to run create/update tables. Skipping...");
                return null;
            }
            return binaryContents.getAltSlots();
        }
        
        @Override
        public String toString() {
            return "project id: " + Long.toString(projectInternalId)
                   + " task id: " + Long.toString(taskInternalId)
                   + " resource id: " + Long.toString(resourceInternalId);
        }
    }

    /**
     * Key-only record of the assignment table. It holds just the columns needed to delete a row by
     * project, task and resource.
     */
    public static class SimpleAsgn extends PersistentObject {
        public long projId;
        public long taskId;
        public long resId;

        public SimpleAsgn() {}

        public SimpleAsgn(Assignment assignment) {
            com.selsaza.psnext.projectplanner.Task task = assignment.getTask();
            projId = task.getProject().getInternalId();
            taskId = task.getInternalId();
            // Needs an assignment that has a resource. processAssignTable checks this before
            // calling.
            resId = assignment.getResource().getInternalID();
        }

        @Override
        public void processColumns(ProcessColControl ctrl) throws DBInterfaceException {
            projId = processColumn(ctrl, AssignmentTableDef.projectId, projId, true);
            taskId = processColumn(ctrl, AssignmentTableDef.taskId, taskId, true);
            resId = processColumn(ctrl, AssignmentTableDef.resourceId, resId, true);
        }
        
        @Override
        public String toString() {
            return "project id: " + Long.toString(projId)
                    + " task id: " + Long.toString(taskId)
                    + " resource id: " + Long.toString(resId);
        }
    }
        
}

/*
 * Exercises the SOAP timesheet service on the domain that AssignedDomain.start builds once for the
 * class, through JAX-WS ports that all three tests share. The read helper asks for the resource's
 * timesheet, by its code, for exactly one day-distributed period that holds the Write task's
 * start, with or without a concurrency checkpoint. The main test logs in, compares the returned
 * assignments with the project's tasks, and posts hours on Write. It then checks the stored rows
 * directly over JDBC and reads the hours back in a second session. The other two tests post a
 * timesheet read without a checkpoint: one with a null status, which is refused, and one with
 * status WORKING, which succeeds.
 */
package com.selsaza.psnext.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selsaza.webservices.common.DistrDoubleType;
import com.selsaza.webservices.common.DistributionIntervalType;
import com.selsaza.webservices.common.ExceptionNameType;
import com.selsaza.webservices.common.RightsFilterType;
import com.selsaza.webservices.common.SelsazaExceptionType;
import com.selsaza.webservices.session.LoginResponseType;
import com.selsaza.webservices.session.LoginType;
import com.selsaza.webservices.session.SessionPortType;
import com.selsaza.webservices.timesheet.ReadTimesheetResponseType;
import com.selsaza.webservices.timesheet.ReadTimesheetType;
import com.selsaza.webservices.timesheet.TimesheetAssignmentType;
import com.selsaza.webservices.timesheet.TimesheetPortType;
import com.selsaza.webservices.timesheet.TimesheetStatusType;
import com.selsaza.webservices.timesheet.TimesheetType;
import com.selsaza.webservices.timesheet.UpdateTimesheetType;

import com.selsaza.psnext.dbinterface.DBConnParam;
import com.selsaza.psnext.mywork.TimesheetTableDef;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.servlet.PSServlet;

import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.TreeSet;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;
import javax.xml.ws.Service;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SOAP timesheet service on a domain with work (AssignedDomain: a resource assigned to two
 * tasks of a published project): a SOAP client logs in, reads the resource's timesheet for the
 * week the work starts (both assignments, with their tasks' names, IDs and durations from the
 * project) and posts hours on one of them: the timesheet is stored for both assignments, and a new
 * session reads the hours back.
 */
public class TimesheetJobsTest {

    /**
     * Set once in setup; it holds the resource, project and tasks whose internal IDs, names and
     * durations the assertions compare with.
     */
    static AssignedDomain domain;
    static SessionPortType sessionPort;
    static TimesheetPortType timesheetPort;

    @BeforeClass
    public static void startDomainWithWork() throws Throwable {
        domain = AssignedDomain.start("soaptimesheet");
        sessionPort = Service.create(new URL(domain.admin.url + "/WebServices/SessionService?wsdl"),
                new QName("http://session.webservices.psnext.selsaza.com/", "SessionServiceImplService"))
                .getPort(SessionPortType.class);
        timesheetPort = Service.create(new URL(domain.admin.url + "/WebServices/TimesheetService?wsdl"),
                new QName("http://timesheet.webservices.psnext.selsaza.com/", "TimesheetServiceImplService"))
                .getPort(TimesheetPortType.class);
    }

    /**
     * This form always asks for a concurrency checkpoint; only the main test uses it, and the
     * other two pass false.
     */
    static ReadTimesheetResponseType read(String sessionKey) throws Exception {
        return read(sessionKey, true);
    }

    static ReadTimesheetResponseType read(String sessionKey, boolean checkpoint) throws Exception {
        ReadTimesheetType read = new ReadTimesheetType();
        read.setSessionKey(sessionKey);
        // The resource is looked up by its code, not its name; the answer still names it, as
        // asserted in the main test.
        read.setResourceID(domain.resource.getCode());
        GregorianCalendar start = new GregorianCalendar();
        // Write is the first task inserted into the project, so the period read is the one holding
        // the start of the work and both of the resource's assignments.
        start.setTimeInMillis(domain.write.getStart());
        read.setStartDate(DatatypeFactory.newInstance().newXMLGregorianCalendar(start));
        read.setGetExactlyOnePeriod(true);
        // Whether this read creates a concurrency checkpoint; postsHoursWithoutACheckpoint reads
        // with false and its post still succeeds.
        read.setCreateConcurrencyCheckpoint(checkpoint);
        read.setDistributionInterval(DistributionIntervalType.DAY);
        return timesheetPort.readTimesheetOp(read);
    }

    /**
     * Returns null when there is no exception, which suits assertNull's message argument;
     * otherwise it joins the name and message, such as "INVALID_DATA: ...", so a failed assertion
     * shows both.
     */
    static String message(SelsazaExceptionType exception) {
        return exception == null ? null : exception.getName() + ": " + exception.getMessage();
    }

    @Test
    public void readsTheAssignmentsAndPostsHours() throws Exception {
        LoginType login = new LoginType();
        login.setLoginID("psnextadmin");
        login.setPassword("secret");
        login.setRightsFilter(RightsFilterType.NONE);
        LoginResponseType session = sessionPort.loginOp(login);
        assertNull(message(session.getException()), session.getException());

        ReadTimesheetResponseType response = read(session.getSessionKey());
        assertNull(message(response.getException()), response.getException());
        TimesheetType timesheet = response.getTimesheet();
        // The name comes back as "last, first", though the resource was given the name "Dana
        // Reed".
        assertEquals("Reed, Dana", timesheet.getResource());
        // both assignments, of the project's two tasks
        TreeSet tasks = new TreeSet();
        TimesheetAssignmentType write = null;
        // Plan is assigned to the administrator's own resource, so only Write and Review are
        // expected here.
        for (TimesheetAssignmentType assignment : timesheet.getTimesheetAssignmentList()) {
            assertEquals("Omega", assignment.getProjectName());
            // The project IID is a double on the wire; with a delta of 0 the match must be exact.
            assertEquals((double) domain.project.getInternalId(), assignment.getProjectIID(), 0);
            tasks.add(Long.valueOf((long) assignment.getTaskIID()));
            // the task's fields, from the published project
            Task task = (long) assignment.getTaskIID() == domain.write.getInternalId() ? domain.write : domain.review;
            assertEquals(task.getName(), assignment.getName());
            assertEquals(task.getId(), assignment.getID());
            // Durations are kept in milliseconds and reported in hours, so 7,200,000 ms is
            // expected as 2.0.
            assertEquals(task.getDuration() / 3600000.0, assignment.getDuration(), 0.001);
            if (task == domain.write)
                write = assignment;
        }
        // TreeSet equality compares contents, so the read must give exactly these two task IDs, in
        // any order.
        assertEquals(new TreeSet(Arrays.asList(Long.valueOf(domain.write.getInternalId()), Long.valueOf(domain.review.getInternalId()))), tasks);

        // three hours on the first day of the period on "Write"
        DistrDoubleType hours = new DistrDoubleType();
        hours.setStart(timesheet.getPeriodStart());
        // toGregorianCalendar returns a new calendar, so adding a day leaves the timesheet's
        // period start unchanged; the effort covers the span from the period start to the same
        // time the next day.
        GregorianCalendar nextDay = timesheet.getPeriodStart().toGregorianCalendar();
        nextDay.add(GregorianCalendar.DAY_OF_MONTH, 1);
        hours.setFinish(DatatypeFactory.newInstance().newXMLGregorianCalendar(nextDay));
        hours.setValue(3);
        // Clearing first drops any effort the read returned, so Write carries only the 3 hours;
        // the whole timesheet, Review included, is posted back with the status the read gave it.
        write.getActualEffort().clear();
        write.getActualEffort().add(hours);
        UpdateTimesheetType update = new UpdateTimesheetType();
        update.setSessionKey(session.getSessionKey());
        update.setTimesheet(timesheet);
        SelsazaExceptionType posted = timesheetPort.updateTimesheetOp(update).getException();
        assertNull(message(posted), posted);

        // the timesheet's rows: one for each assignment of the resource
        DBConnParam db = PSServlet.getConfigData(domain.domain).getDBReqHeader().getConnParam();
        TreeSet saved = new TreeSet();
        // The table lives in the "psnext" schema; the query keeps only rows for this resource and
        // this project, by internal ID.
        try (Connection c = DriverManager.getConnection(db.getJdbcUrl(), db.getDbUser(), "");
                PreparedStatement rows = c.prepareStatement("SELECT \"TaskID\" FROM \"psnext\".\"" + TimesheetTableDef.tableName()
                        + "\" WHERE \"ResourceID\" = ? AND \"ProjectID\" = ?")) {
            rows.setLong(1, domain.resource.getInternalId());
            rows.setLong(2, domain.project.getInternalId());
            try (ResultSet rs = rows.executeQuery()) {
                while (rs.next())
                    saved.add(Long.valueOf(rs.getLong(1)));
            }
        }
        // A row is stored for each assignment, including Review, which got no hours.
        assertEquals(tasks, saved);

        // the hours read back, in a new session
        LoginResponseType again = sessionPort.loginOp(login);
        ReadTimesheetResponseType reread = read(again.getSessionKey());
        assertNull(message(reread.getException()), reread.getException());
        double total = 0;
        // Only Write's effort is summed: one entry of 3 hours on the first day gives a total of 3.
        for (TimesheetAssignmentType assignment : reread.getTimesheet().getTimesheetAssignmentList())
            if ((long) assignment.getTaskIID() == domain.write.getInternalId())
                for (DistrDoubleType actual : assignment.getActualEffort())
                    total += actual.getValue();
        assertEquals(3, total, 0.001);
    }

    /**
     * A timesheet posted without its status (neither save nor submit asked for) is refused as
     * invalid data, as one without a period end is.
     */
    @Test
    public void aTimesheetWithoutAStatusIsRefusedAsInvalidData() throws Exception {
        LoginType login = new LoginType();
        login.setLoginID("psnextadmin");
        login.setPassword("secret");
        login.setRightsFilter(RightsFilterType.NONE);
        String key = sessionPort.loginOp(login).getSessionKey();
        // The read is made without a checkpoint, as in postsHoursWithoutACheckpoint, so the status
        // is the only difference between the two posts.
        TimesheetType timesheet = read(key, false).getTimesheet();
        timesheet.setStatus(null);
        UpdateTimesheetType update = new UpdateTimesheetType();
        update.setSessionKey(key);
        update.setTimesheet(timesheet);
        SelsazaExceptionType posted = timesheetPort.updateTimesheetOp(update).getException();
        assertEquals(ExceptionNameType.INVALID_DATA, posted.getName());
        // The exact message is compared, in the same form as the period-end message in
        // SessionTimesheetServiceTest.
        assertEquals("The status in this request can not be null.", posted.getMessage());
    }

    /**
     * A save (status Working) without a concurrency checkpoint reads the timesheet of the resource
     * the timesheet names (its resource's name, as the read gave it), then posts the hours.
     */
    @Test
    public void postsHoursWithoutACheckpoint() throws Exception {
        LoginType login = new LoginType();
        login.setLoginID("psnextadmin");
        login.setPassword("secret");
        login.setRightsFilter(RightsFilterType.NONE);
        String key = sessionPort.loginOp(login).getSessionKey();
        TimesheetType timesheet = read(key, false).getTimesheet();
        timesheet.setStatus(TimesheetStatusType.WORKING);
        TimesheetAssignmentType review = null;
        for (TimesheetAssignmentType assignment : timesheet.getTimesheetAssignmentList())
            if ((long) assignment.getTaskIID() == domain.review.getInternalId())
                review = assignment;
        DistrDoubleType hours = new DistrDoubleType();
        hours.setStart(timesheet.getPeriodStart());
        GregorianCalendar nextDay = timesheet.getPeriodStart().toGregorianCalendar();
        nextDay.add(GregorianCalendar.DAY_OF_MONTH, 1);
        hours.setFinish(DatatypeFactory.newInstance().newXMLGregorianCalendar(nextDay));
        // Two hours on the first day of the period, this time on Review rather than Write.
        hours.setValue(2);
        review.getActualEffort().clear();
        review.getActualEffort().add(hours);
        UpdateTimesheetType update = new UpdateTimesheetType();
        update.setSessionKey(key);
        update.setTimesheet(timesheet);
        SelsazaExceptionType posted = timesheetPort.updateTimesheetOp(update).getException();
        // Only the post's outcome is checked here; the hours are not read back.
        assertNull(message(posted), posted);
    }
}

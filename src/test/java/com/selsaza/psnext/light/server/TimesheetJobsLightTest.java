package com.selsaza.psnext.light.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.BasicAssignment;
import com.selsaza.psnext.framework.ProjectHierarchyManager;
import com.selsaza.psnext.light.shared.TimesheetAssignmentDTO;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.light.shared.TimesheetDTO;
import com.selsaza.psnext.webservices.AssignedDomain;
import com.selsaza.webservices.common.ExceptionNameType;
import com.selsaza.webservices.common.RightsFilterType;
import com.selsaza.webservices.common.SelsazaExceptionType;
import com.selsaza.webservices.session.LoginResponseType;
import com.selsaza.webservices.session.LoginType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The light client's timesheet on a domain with work (AssignedDomain): its user, a resource of the
 * domain, logs in through the RPC service and reads the timesheet of the week the work starts: the
 * user's own assignment, found through the light session's labor resources; hours typed on it are
 * saved and read back in hours.
 */
public class TimesheetJobsLightTest {

    static AssignedDomain domain;

    @BeforeClass
    public static void startDomainWithWork() throws Throwable {
        domain = AssignedDomain.start("lighttimesheet");
    }

    @Test
    public void readsTheUsersAssignments() throws Exception {
        LoginType login = new LoginType();
        login.setLoginID("psnextadmin");
        login.setPassword("secret");
        login.setClientLanguageCode("en");
        login.setRightsFilter(RightsFilterType.NONE);
        TimesheetServiceImpl service = new TimesheetServiceImpl();
        LoginResponseType session = service.loginOpForLightClient(login, domain.admin.url + "/");
        assertNull(session.getException());
        SimpleDateFormat day = new SimpleDateFormat("MM dd yyyy", Locale.ENGLISH);
        Date start = new Date(domain.write.getStart());
        TimesheetDTO timesheet = service.readTimesheet(day.format(start), day.format(new Date(start.getTime() + 6 * 86400000L)),
                session.getSessionKey(), "ADMIN", new HashSet<Long>());
        assertEquals(domain.self.getResourceName(), timesheet.getResource());
        assertEquals(1, timesheet.getTimesheetAssignments().size());
        TimesheetAssignmentDTO plan = timesheet.getTimesheetAssignments().get(0);
        assertEquals("Plan", plan.getTaskName());
        assertEquals("Omega", plan.getProjectName());
    }

    /** The Planned row holds the assignment's planned hours on the day of its one-day task. */
    @Test
    public void showsThePlannedHoursPerDay() throws Exception {
        TimesheetServiceImpl service = new TimesheetServiceImpl();
        SimpleDateFormat day = new SimpleDateFormat("MM dd yyyy", Locale.ENGLISH);
        Date monday = day.parse(day.format(new Date(domain.plan.getStart())));
        TimesheetAssignmentDTO plan = service.readTimesheet(day.format(monday), day.format(new Date(monday.getTime() + 6 * 86400000L)),
                logIn(service), "ADMIN", new HashSet<Long>()).getTimesheetAssignments().get(0);
        assertEquals(8, Double.parseDouble(plan.getPlannedEffort().get(monday)), 0);
    }

    /**
     * Hours typed on two days of the user's assignment are saved as the client sends them (the
     * whole line, with what the read gave), with no failed check, and read back in hours in a new
     * session.
     */
    @Test
    public void savesTheHoursAndReadsThemBack() throws Exception {
        TimesheetServiceImpl service = new TimesheetServiceImpl();
        SimpleDateFormat day = new SimpleDateFormat("MM dd yyyy", Locale.ENGLISH);
        Date monday = day.parse(day.format(new Date(domain.plan.getStart())));
        Date tuesday = new Date(monday.getTime() + 86400000L);
        String from = day.format(monday);
        String to = day.format(new Date(monday.getTime() + 6 * 86400000L));
        String key = logIn(service);
        TimesheetDTO timesheet = service.readTimesheet(from, to, key, "ADMIN", new HashSet<Long>());
        TimesheetAssignmentDTO plan = timesheet.getTimesheetAssignments().get(0);
        plan.getActualEffort().put(monday, "4");
        plan.getActualEffort().put(tuesday, "3.5");
        // the failed checks ErrorProcessing reports (the lock date is read for the resource's organization)
        final StringBuilder reported = new StringBuilder();
        Logger.getRootLogger().addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                if (event.getLoggerName().equals(ErrorProcessing.class.getName()))
                    reported.append(event.getThrowableInformation() == null ? event.getRenderedMessage() : event.getThrowableInformation().getThrowable());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        });
        service.saveTimesheet(timesheet, key);
        assertEquals("", reported.toString());

        TimesheetAssignmentDTO again = service.readTimesheet(from, to, logIn(service), "ADMIN", new HashSet<Long>())
                .getTimesheetAssignments().get(0);
        assertEquals(4, Double.parseDouble(again.getActualEffort().get(monday)), 0);
        assertEquals(3.5, Double.parseDouble(again.getActualEffort().get(tuesday)), 0);
    }

    /**
     * The assignments a timesheet is read from (ProjectHierarchyManager.loadAssignmentHierarchy)
     * carry their project, which the timesheet row made for one without hours takes.
     */
    @Test
    public void theAssignmentsReadCarryTheirProject() throws Exception {
        TimesheetServiceImpl service = new TimesheetServiceImpl();
        SimpleDateFormat day = new SimpleDateFormat("MM dd yyyy", Locale.ENGLISH);
        Date start = new Date(domain.plan.getStart());
        service.readTimesheet(day.format(start), day.format(new Date(start.getTime() + 6 * 86400000L)), logIn(service), "ADMIN",
                new HashSet<Long>());
        ProjectHierarchyManager.AssignmentHierarchy h = Client.getHierarchyManager().loadAssignmentHierarchy(new LinkedNodeList(),
                domain.self.getPersonInternalId(), null, null, false, true, false, false, null, null);
        assertEquals(1, h.assignmentsById.size());
        BasicAssignment plan = (BasicAssignment) h.assignmentsById.values().iterator().next();
        assertNotNull(plan.getProject());
        assertEquals("Omega", plan.getProject().getName());
    }

    /**
     * A wrong password is refused in the API session's own words, an external failure the light
     * client shows as it is; the server notifies the refusal while the log-in's database is open,
     * and nothing logs an error for it (start-up data, the client side's report); the right
     * password then logs in.
     */
    @Test
    public void aWrongPasswordIsRefusedWithoutAServerError() throws Exception {
        final StringBuilder errors = new StringBuilder();
        Logger.getRootLogger().addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                if (event.getLevel().isGreaterOrEqual(Level.ERROR))
                    errors.append(event.getLoggerName() + ": " + event.getRenderedMessage() + "\n");
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        });
        LoginType login = new LoginType();
        login.setLoginID("psnextadmin");
        login.setPassword("wrong");
        login.setClientLanguageCode("en");
        login.setRightsFilter(RightsFilterType.NONE);
        TimesheetServiceImpl service = new TimesheetServiceImpl();
        SelsazaExceptionType refusal = service.loginOpForLightClient(login, domain.admin.url + "/").getException();
        assertEquals("Failure occurred while attempting to log in", refusal.getMessage());
        assertEquals(ExceptionNameType.EXTERNAL_FAILURE, refusal.getName());
        assertEquals("", errors.toString());
        logIn(new TimesheetServiceImpl());
    }

    static String logIn(TimesheetServiceImpl service) throws Exception {
        LoginType login = new LoginType();
        login.setLoginID("psnextadmin");
        login.setPassword("secret");
        login.setClientLanguageCode("en");
        login.setRightsFilter(RightsFilterType.NONE);
        LoginResponseType session = service.loginOpForLightClient(login, domain.admin.url + "/");
        assertNull(session.getException());
        return session.getSessionKey();
    }
}

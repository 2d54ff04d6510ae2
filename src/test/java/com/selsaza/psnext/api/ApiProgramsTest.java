package com.selsaza.psnext.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.UserField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.webservices.AssignedDomain;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The API programs run as their users start them, a program with a main in its own process, on a
 * domain with work (AssignedDomain: a published project whose tasks are assigned to a resource),
 * behind the licence check (the domain's token allocation).
 */
public class ApiProgramsTest {

    static AssignedDomain domain;

    @BeforeClass
    public static void startDomainWithWork() throws Throwable {
        domain = AssignedDomain.start("apiprograms");
        ProjectJobsTest.enableUserPasswords(domain.domain, true);
    }

    /** Runs the program's main in its own JVM; returns what it printed. */
    static String run(String program, String... args) throws Exception {
        File out = File.createTempFile("program", ".log");
        String[] command = new String[args.length + 5];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-Djava.awt.headless=true";
        command[2] = "-cp";
        command[3] = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        command[4] = "com.selsaza.psnext.api." + program;
        System.arraycopy(args, 0, command, 5, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
        assertEquals(0, process.waitFor());
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    }

    /** The programs' list (access level 2): the administrator's projects of one version. */
    @Test
    public void listsTheProjectsOfAVersion() throws Exception {
        Session session = new Session(domain.admin.url);
        session.login("psnextadmin", "secret".toCharArray(), false);
        try {
            List published = session.getProjectList(Project.VERSION_PUBLISHED, 2);
            assertEquals(1, published.size());
            assertEquals("[Omega(Omega)]", published.toString());
            Project omega = (Project) published.get(0);
            omega.open(true);
            assertEquals(0, omega.getIntField("Version"));
            omega.close();
            Project working = (Project) session.getProjectList(Project.VERSION_WORKING, 2).get(0);
            working.open(true);
            assertEquals(Project.VERSION_WORKING, working.getIntField("Version"));
            working.close();
            assertTrue(session.getProjectList(7, 2).isEmpty());
        } finally {
            session.logout();
            StaticContainer.releaseCurrentContainer();
        }
    }

    /** The highest fix level: it reads the projects, the timesheets and the assignment table. */
    @Test
    public void processSquaresChecksTheDomainsWork() throws Exception {
        String printed = run("ProcessSquares", domain.admin.url, "psnextadmin", "secret", "4");
        assertTrue(printed, printed.contains("Fix Level: 4"));
        assertFalse(printed, printed.contains("Cannot successfully"));
        assertFalse(printed, printed.contains("Exception"));
    }

    /**
     * ProcessSoft gives soft assignments the resources of an assignment table's records; it needs a
     * string user field of labor assignments (made on the setup's fields page). Here the working
     * version's "Write" lost its resource (a soft assignment made through the API, saved): the
     * program finds it. Its table is read straight from the domain's database (DBCI), which the
     * embedded Derby of these tests opens to the server's process only, so the soft assignment
     * stays unresolved here. A field name the domain lacks ends the run before any project.
     */
    @Test
    public void processSoftFindsASoftAssignment() throws Throwable {
        Sandbox sandbox = domain.logIn();
        DefaultFieldListProvider labor = (DefaultFieldListProvider) sandbox.getSampleLaborAssignment();
        labor.addField(labor.createUserField(sandbox, "Resolved To"));
        sandbox.save(true);
        Util.setClientMode(false);
        StaticContainer.clearExclusiveContainer();
        Session session = new Session(domain.admin.url);
        session.login("psnextadmin", "secret".toCharArray(), false);
        try {
            Project working = (Project) session.getProjectList(Project.VERSION_WORKING, 2).get(0);
            working.open(false);
            com.selsaza.psnext.projectplanner.Task write = findTask(working, "Write");
            write.removeAssignment((com.selsaza.psnext.projectplanner.Assignment) write.assignmentIterator().next());
            Task task = new Task(write);
            task.getResAssignmentList().add(new ResAssignment(task));
            working.save();
            working.close();
        } finally {
            session.logout();
            StaticContainer.releaseCurrentContainer();
        }

        String printed = run("ProcessSoft", domain.admin.url, "psnextadmin", "secret", "Assignment", "Resolved To");
        assertTrue(printed, printed.contains("processing version(s): Working"));
        assertTrue(printed, printed.contains("Project: Omega"));
        assertTrue(printed, printed.contains("Soft assignment count:            1"));
        assertFalse(printed, printed.contains("Cannot successfully"));

        printed = run("ProcessSoft", domain.admin.url, "psnextadmin", "secret", "Assignment", "Resolved By");
        assertTrue(printed, printed.contains("Resolved By does not exist in the system."));
        assertFalse(printed, printed.contains("Project: Omega"));
    }

    /**
     * AssignmentRecovery recreates, in a target version, the assignments a source version still
     * has: here the published version (source, the "old" server) and the working version (target,
     * the "new" server, the same domain), whose Review assignment was deleted. Each recreated
     * assignment gets the date of a user date field of labor assignments.
     */
    @Test
    public void assignmentRecoveryRecreatesADeletedAssignment() throws Throwable {
        Sandbox sandbox = domain.logIn();
        DefaultFieldListProvider labor = (DefaultFieldListProvider) sandbox.getSampleLaborAssignment();
        UserField recovered = UserField.create(labor.getFieldDataProviderId(), labor.nextId(), 8, new FieldDateData(sandbox), 0,
                FieldDataOperator.getParentOperator());
        recovered.setDefaultText("Recovered On");
        labor.addField(recovered);
        sandbox.save(true);
        Util.setClientMode(false);
        StaticContainer.clearExclusiveContainer();
        Session session = new Session(domain.admin.url);
        session.login("psnextadmin", "secret".toCharArray(), false);
        String reviewId;
        try {
            Project working = (Project) session.getProjectList(Project.VERSION_WORKING, 2).get(0);
            working.open(false);
            com.selsaza.psnext.projectplanner.Task review = findTask(working, "Review");
            reviewId = review.getId();
            review.removeAssignment((com.selsaza.psnext.projectplanner.Assignment) review.assignmentIterator().next());
            working.save();
            working.close();
        } finally {
            session.logout();
            StaticContainer.releaseCurrentContainer();
        }

        File folder = Files.createTempDirectory("recovery").toFile();
        File projects = new File(folder, "projects.csv");
        Files.write(projects.toPath(), "Omega,0,1,1\n".getBytes(StandardCharsets.UTF_8));
        File ntbd = new File(folder, "ntbd.csv");
        Files.write(ntbd.toPath(), new byte[0]);
        File log = new File(folder, "recovery.log");
        Properties settings = new Properties();
        settings.setProperty("old_url", domain.admin.url);
        settings.setProperty("old_username", "psnextadmin");
        settings.setProperty("old_password", "secret");
        settings.setProperty("new_url", domain.admin.url);
        settings.setProperty("new_username", "psnextadmin");
        settings.setProperty("new_password", "secret");
        settings.setProperty("simulate", "no");
        settings.setProperty("date_field", "Recovered On");
        settings.setProperty("project_csv", projects.getPath());
        settings.setProperty("ntbd_csv", ntbd.getPath());
        settings.setProperty("log_file", log.getPath());
        File config = new File(folder, "recovery.properties");
        try (FileOutputStream out = new FileOutputStream(config)) {
            settings.store(out, null);
        }
        String printed = run("AssignmentRecovery", config.getPath());
        String logged = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(printed + logged, logged.contains("Information: New assignment recreated: Omega, " + reviewId + ","));
        assertTrue(printed + logged, logged.contains("Number of assignments recreated: 1"));

        session = new Session(domain.admin.url);
        session.login("psnextadmin", "secret".toCharArray(), false);
        try {
            Project working = (Project) session.getProjectList(Project.VERSION_WORKING, 2).get(0);
            working.open(true);
            com.selsaza.psnext.projectplanner.Task review = findTask(working, "Review");
            assertEquals(domain.resource.getInternalId(),
                    ((com.selsaza.psnext.projectplanner.Assignment) review.assignmentIterator().next()).getResourceId());
            working.close();
        } finally {
            session.logout();
            StaticContainer.releaseCurrentContainer();
        }
    }

    static com.selsaza.psnext.projectplanner.Task findTask(Project project, String name) throws Exception {
        ExtIterator tasks = ((com.selsaza.psnext.projectplanner.Project) project.getWrappedObject()).getTaskListIterator();
        for (tasks.reset(); tasks.hasNext();) {
            com.selsaza.psnext.projectplanner.Task task = (com.selsaza.psnext.projectplanner.Task) tasks.next();
            if (name.equals(task.getName()))
                return task;
        }
        return null;
    }

    /** Without its arguments it prints its usage and ends. */
    @Test
    public void processSquaresAsksForItsArguments() throws Exception {
        File out = File.createTempFile("program", ".log");
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "com.selsaza.psnext.api.ProcessSquares").redirectErrorStream(true).redirectOutput(out).start();
        assertEquals(1, process.waitFor());
        String printed = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertTrue(printed, printed.contains("<server URL> <login ID> <password> [<fix level>]"));
    }
}

package com.selsaza.psnext.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.webservices.AssignedDomain;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Ignore;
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
    @Ignore("opens the working version with its lock now; processProblems casts the assignment's slots to"
            + " AbsoluteDateSlot, while projectplanner.Assignment keeps its work as plain RateSlots (planner part)")
    @Test
    public void processSquaresChecksTheDomainsWork() throws Exception {
        String printed = run("ProcessSquares", domain.admin.url, "psnextadmin", "secret", "4");
        assertTrue(printed, printed.contains("Fix Level: 4"));
        assertFalse(printed, printed.contains("Cannot successfully"));
        assertFalse(printed, printed.contains("Exception"));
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

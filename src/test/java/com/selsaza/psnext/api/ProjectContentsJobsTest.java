package com.selsaza.psnext.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.DocumentType;
import com.selsaza.psnext.collaboration.ForumFile;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.Util;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Java API changes a project's contents behind the licence check (as ProjectJobsTest): a
 * resource made and saved through the API (its published copy saved with it), tasks added to the
 * outline list with their names and durations (hours), saved; in a new session a task renamed, a
 * task added and the published resource assigned, saved and published (opened again, the
 * assignment is on the session's resource); a document attached to the
 * published project (of a document type the setup's Types page keeps). Each change is read back
 * in a new session. A task whose ID the project already holds is refused.
 */
public class ProjectContentsJobsTest {

    static String url;

    @BeforeClass
    public static void startLicensedDomain() throws Exception {
        url = SessionLoginTest.startServerWithTables("apicontents");
        URL u = new URL(url);
        ProjectJobsTest.enableUserPasswords(u.getHost() + "." + u.getPort() + ".psnext", true);
    }

    @After
    public void releaseThread() {
        StaticContainer.releaseCurrentContainer();
    }

    static Project find(Session session, int accessLevel, String name) throws Exception {
        for (Object project : session.getProjectList(-1, accessLevel))
            if (project.toString().startsWith(name + "("))
                return (Project) project;
        return null;
    }

    /** The setup's Types page: a document type saved with the types' lock (as SetupJobsTest). */
    static void saveDocumentType(String name) throws Exception {
        Sandbox sandbox = Util.getSandbox();
        long typesFlag = sandbox.getPersistentTypeLists().getFlag();
        sandbox.loadObjects(typesFlag, typesFlag, 0, true);
        sandbox.getTypeList(22).add(new DocumentType(name, Client.nextInternalId()));
        sandbox.getLock().finish(true);
        sandbox.commitTypes(true);
        sandbox.getLock().update(sandbox);
        sandbox.getLock().setMyLock(false);
    }

    @Test
    public void changesTasksResourcesAndDocuments() throws Exception {
        Session session = new Session(url);
        session.login("psnextadmin", "secret".toCharArray(), false);
        Resource mason = new Resource(Util.getSandbox().getRootOrganization().getName());
        mason.setStringField("Name", "Mason");
        mason.save(true);
        Project pier = new Project("Pier", "P-7", Project.VERSION_WORKING);
        pier.saveAs("Pier", "P-7", Project.VERSION_WORKING);
        List tasks = pier.getTaskOutlineList();
        Task piles = new Task("Piles", "T-1", pier);
        tasks.add(piles);
        piles.setIntField("Duration", 40);
        tasks.add(new Task("Deck", "T-2", pier));
        try {
            tasks.add(new Task("Deck again", "T-2", pier));
            fail("the project holds a task T-2");
        } catch (InvalidParameterException e) {
            assertEquals(2, tasks.size());
        }
        pier.save();
        pier.close();
        saveDocumentType("Drawing");
        session.logout();

        session = new Session(url);
        session.login("psnextadmin", "secret".toCharArray(), false);
        Project opened = find(session, 1, "Pier");
        opened.open(false);
        assertEquals("Piles", opened.getTask("T-1").getStringField("Name"));
        assertEquals(40, opened.getTask("T-1").getIntField("Duration"));
        Task driven = opened.getTask("T-1");
        driven.setStringField("Name", "Piles driven");
        opened.getTaskOutlineList().add(new Task("Railing", "T-3", opened));
        Resource published = (Resource) session.getPublishedResourceList().get(0);
        driven.getResAssignmentList().add(new ResAssignment(driven, published));
        opened.save();
        opened.publish();
        opened.close();
        Project publishedPier = find(session, 0, "Pier");
        publishedPier.open(true);
        File plan = Files.createTempFile("plan", ".txt").toFile();
        try (FileWriter writer = new FileWriter(plan)) {
            writer.write("pier plan");
        }
        new Document(publishedPier, plan.getPath(), "Drawing").save(false);
        publishedPier.close();
        session.logout();

        session = new Session(url);
        session.login("psnextadmin", "secret".toCharArray(), false);
        opened = find(session, 1, "Pier");
        opened.open(true);
        assertEquals(3, opened.getTaskOutlineList().size());
        assertEquals("Railing", opened.getTask("T-3").getStringField("Name"));
        Task read = opened.getTask("T-1");
        assertEquals("Piles driven", read.getStringField("Name"));
        assertEquals(1, read.getResAssignmentList().size());
        LaborAssignment assignment = (LaborAssignment) ((ResAssignment) read.getResAssignmentList().get(0)).getWrappedObject();
        // the assignment is on the sandbox's published resource, as the planner shows it
        assertEquals("Mason", ((LaborResource) assignment.getResource()).getName());
        assertEquals(mason.getLaborResource().getInternalId(), assignment.getResourceId());
        // it works full time over its task's dates, as an assignment made in the planner's Assign dialog
        assertEquals(40.0, assignment.getTotalWork() / 3600000.0, 0.01);
        opened.close();
        List documents = find(session, 0, "Pier").getDocuments();
        assertEquals(1, documents.size());
        assertEquals(plan.getName(), ((ForumFile) ((Document) documents.get(0)).getWrappedObject()).getTitle());
        session.logout();
    }

    /** A cost assignment made for a task alone, with no cost item yet, is listed for its task. */
    @Test
    public void listsACostAssignmentWithoutACostItem() throws Exception {
        Session session = new Session(url);
        session.login("psnextadmin", "secret".toCharArray(), false);
        try {
            Project wharf = new Project("Wharf", "P-8", Project.VERSION_WORKING);
            wharf.saveAs("Wharf", "P-8", Project.VERSION_WORKING);
            Task fence = new Task("Fence", "T-1", wharf);
            wharf.getTaskOutlineList().add(fence);
            fence.getCostAssignmentList().add(new CostAssignment(fence));
            assertEquals(1, fence.getCostAssignmentList().size());
            assertEquals(null, ((CostAssignment) fence.getCostAssignmentList().get(0)).getID());
            wharf.close();
        } finally {
            session.logout();
        }
    }

    /** A template inserted into a project with tasks of its own adds its tasks beside them. */
    @Test
    public void insertsATemplateBesideTheProjectsOwnTasks() throws Exception {
        Session session = new Session(url);
        session.login("psnextadmin", "secret".toCharArray(), false);
        Project jetty = new Project("Jetty", "TPL-9", Project.VERSION_TEMPLATE);
        jetty.saveAs("Jetty", "TPL-9", Project.VERSION_TEMPLATE);
        jetty.getTaskOutlineList().add(new Task("Survey", "T-8", jetty));
        jetty.save();
        jetty.close();
        Project slip = new Project("Slipway", "P-9", Project.VERSION_WORKING);
        slip.saveAs("Slipway", "P-9", Project.VERSION_WORKING);
        slip.getTaskOutlineList().add(new Task("Moorings", "T-5", slip));
        slip.save();
        slip.insertTemplate("TPL-9", null);
        assertNotNull(slip.getTask("T-5"));
        assertEquals(2, slip.getTaskOutlineList().size());
        slip.close();
        session.logout();
    }
}

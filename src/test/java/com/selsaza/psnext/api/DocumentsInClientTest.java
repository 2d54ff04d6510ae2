/*
 * Drives one end-to-end test through two log-ins on the same in-process domain. The Java API
 * session registers a "Drawing" document type, then writes two temporary files and attaches each
 * one to the published Omega project. It also checks that a path with no file behind it is
 * refused. After the API session logs out and its thread container is released, a client log-in
 * loads the collaboration topic tree. The test finds Omega's project node breadth-first, then
 * gathers file names under it with the recursive collectFiles walk.
 */
package com.selsaza.psnext.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsaza.psnext.collaboration.CollaborationDataCache;
import com.selsaza.psnext.collaboration.ForumTreeNode;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.webservices.AssignedDomain;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Documents attached through the Java API to a published project (made and published in the
 * client, AssignedDomain's "Omega") are listed under the project's Documents folder in the
 * client's Documents workspace after a new log-in, as the topic tree loads them. A file that is
 * not there is refused.
 */
public class DocumentsInClientTest {

    @AfterClass
    public static void clientModeOff() {
        // Resets process-wide static state once the class is done, so test classes run later in
        // the same JVM do not start in client mode or with an exclusive container.
        Util.setClientMode(false);
        StaticContainer.clearExclusiveContainer();
    }

    /**
     * Walks depth-first: a node's own file name comes before its children's names, in child order.
     * Nodes without a file are still descended.
     */
    static void collectFiles(ForumTreeNode node, List names) {
        if (node.file != null)
            names.add(node.file.getFileName());
        for (Enumeration e = node.children(); e.hasMoreElements();)
            collectFiles((ForumTreeNode) e.nextElement(), names);
    }

    @Test
    public void apiDocumentsShowInTheClientsDocumentsTree() throws Throwable {
        AssignedDomain domain = AssignedDomain.start("apidocuments");
        ProjectJobsTest.enableUserPasswords(domain.domain, true);
        Session session = new Session(domain.admin.url);
        session.login("psnextadmin", "secret".toCharArray(), false);
        // Registers the type name that both documents below are given.
        ProjectContentsJobsTest.saveDocumentType("Drawing");
        Project omega = ProjectContentsJobsTest.find(session, 0, "Omega");
        omega.open(true);
        File folder = Files.createTempDirectory("apidocuments").toFile();
        for (String name : new String[] {"drawing.txt", "survey.txt"}) {
            File file = new File(folder, name);
            Files.write(file.toPath(), name.getBytes());
            new Document(omega, file.getPath(), "Drawing").save(false);
        }
        try {
            // No save call follows, so the refusal is raised by the constructor itself.
            new Document(omega, new File(folder, "missing.txt").getPath(), "Drawing");
            fail("a missing file is refused");
        } catch (PSException e) {
            // Comparing against the resource bundle's text keeps the assertion independent of the
            // message's wording.
            assertEquals(Document.res.getString("fileCheckError"), e.getMessage());
        }
        omega.close();
        session.logout();
        // Frees the thread so the client log-in below is not made inside the API session's
        // container.
        StaticContainer.releaseCurrentContainer();

        domain.logIn();
        CollaborationDataCache cache = domain.admin.sandbox.getCollaborationDataCache();
        cache.loadTreeNodes(true, null, null);
        ForumTreeNode project = null;
        // Every node of the tree is visited and the last matching node is kept. The project
        // variable stays null if no node is a project named Omega.
        for (Enumeration e = ((ForumTreeNode) cache.issueTree.getRoot()).breadthFirstEnumeration(); e.hasMoreElements();) {
            ForumTreeNode node = (ForumTreeNode) e.nextElement();
            if (node.isProject && "Omega".equals(node.toString()))
                project = node;
        }
        assertTrue(project.getAccessLevel(true) > 0);
        List names = new ArrayList();
        collectFiles(project, names);
        // The comparison depends on order: the walk must yield exactly these two names in this
        // order, with no other file under the project node.
        assertEquals("[drawing.txt, survey.txt]", names.toString());
    }
}

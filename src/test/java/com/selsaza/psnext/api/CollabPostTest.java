package com.selsaza.psnext.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.webservices.AssignedDomain;

import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Notes on a timesheet assignment through the API, behind the licence check (AssignedDomain: the
 * administrator's own resource is assigned to "Plan"): a notes topic is made for the assignment
 * and the user's posts are saved under it, each with the user as its author (who may edit it
 * again), and read back. A post without a subject is refused. In a new session the assignments
 * (the user's own and another resource's, "Write") hold their notes topics again, with the posts.
 */
public class CollabPostTest {

    static AssignedDomain domain;

    @BeforeClass
    public static void startDomainWithWork() throws Throwable {
        domain = AssignedDomain.start("collabpost");
        ProjectJobsTest.enableUserPasswords(domain.domain, true);
    }

    @After
    public void releaseThread() {
        StaticContainer.releaseCurrentContainer();
    }

    /** The first assignment on the timesheet of the resource of the person, in the week of the task. */
    static TimesheetAssignment findAssignment(Session session, long personId, long start) throws Exception {
        Resource found = null;
        for (Object resource : session.getPublishedResourceList())
            if (((Resource) resource).getLaborResource().getPersonInternalId() == personId)
                found = (Resource) resource;
        Timesheet timesheet = session.getTimesheet(found, new Date(start));
        return (TimesheetAssignment) timesheet.getTimesheetAssignmentList().get(0);
    }

    static TimesheetAssignment findPlan(Session session) throws Exception {
        return findAssignment(session, domain.self.getPersonInternalId(), domain.plan.getStart());
    }

    static TimesheetAssignment findWrite(Session session) throws Exception {
        return findAssignment(session, domain.resource.getPersonInternalId(), domain.write.getStart());
    }

    @Test
    public void postsNotesOnATimesheetAssignment() throws Exception {
        Session session = new Session(domain.admin.url);
        session.login("psnextadmin", "secret".toCharArray(), false);
        try {
            TimesheetAssignment plan = findPlan(session);
            CollabTopic topic = new CollabTopic(plan);
            try {
                new CollabPost(topic, "", "no subject");
                fail("a post needs a subject");
            } catch (PSException e) {
                assertEquals(CollabPost.res.getString("CollabPost_constructor_failed_"), e.getMessage());
            }
            new CollabPost(topic, "Scope", "Plan the scope first").save();
            new CollabPost(topic, "Dates", "Dates agreed").save();

            List posts = topic.getPosts();
            assertEquals(2, posts.size());
            CollabPost first = (CollabPost) posts.get(0);
            CollabPost second = (CollabPost) posts.get(1);
            assertEquals("Scope: Plan the scope first, Dates: Dates agreed", first.getSubject() + ": " + first.getPlaintext()
                    + ", " + second.getSubject() + ": " + second.getPlaintext());
            // stored with its author, the user edits his post again
            second.setPlaintext("Dates agreed with the client");
            second.save();
            assertEquals("Dates agreed with the client", ((CollabPost) topic.getPosts().get(1)).getPlaintext());
            // the administrator's notes on another resource's assignment
            new CollabPost(new CollabTopic(findWrite(session)), "Outline", "Outline first").save();
        } finally {
            session.logout();
        }
        StaticContainer.releaseCurrentContainer();
        session = new Session(domain.admin.url);
        session.login("psnextadmin", "secret".toCharArray(), false);
        try {
            CollabTopic kept = findPlan(session).getNotes();
            assertNotNull("the assignment's notes topic is kept", kept);
            assertEquals(2, kept.getPosts().size());
            CollabTopic other = findWrite(session).getNotes();
            assertNotNull("the notes topic of another resource's assignment is kept", other);
            assertEquals("Outline", ((CollabPost) other.getPosts().get(0)).getSubject());
        } finally {
            session.logout();
        }
    }
}

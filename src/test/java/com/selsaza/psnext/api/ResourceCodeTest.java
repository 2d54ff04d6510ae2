/*
 * Builds a labor resource directly in a logged-in client's sandbox, saves it, locks it and
 * publishes it, then exits that client. A separate Java API Session on the same server then reads
 * the resource back. The ID field is written before the name. Before the API log-in the domain is
 * given a token allocation; after it, both the working and the published resource lists must hold
 * exactly one resource whose code is that ID.
 */
package com.selsaza.psnext.api;

import static org.junit.Assert.*;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.ResourceMgr;
import com.selsaza.psnext.resourcemgr.ResourceProcessor;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Slot;

import java.net.URL;

import org.junit.After;
import org.junit.Test;

/**
 * The code of a labor resource in the API session (what ResAssignment, ProcessSoft and the
 * timesheet services key resources by): the ID typed into the Resources tab's grid before the
 * resource's name, saved and published there, is the code of the working and the published
 * resource the API lists.
 */
public class ResourceCodeTest {

    @After
    public void releaseThread() {
        StaticContainer.releaseCurrentContainer();
    }

    @Test
    public void theIdTypedInTheResourcesTabIsTheCodeInTheApi() throws Throwable {
        LoggedInClient admin = LoggedInClient.start("resourcecode");
        Sandbox sb = admin.sandbox;
        LaborResource rs = new LaborResource(sb.getRootOrganization(), sb.getRootJobClassification(), null, sb, 1);
        rs.setDBstate(2);
        rs.setVersion(1);
        sb.addResource(rs);
        // The nulls are cast so the call resolves to the putData overload that takes a Slot and a
        // FieldFormat.
        sb.getLaborResourceFields().idField.putData(sb, rs, "C-1", (Slot) null, (FieldFormat) null);
        sb.getLaborResourceFields().nameField.putData(sb, rs, "Carl Jones", (Slot) null, (FieldFormat) null);
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(rs, false));
        LinkedNodeList ids = new LinkedNodeList();
        // The lock list is keyed by the person's internal ID, boxed as a Long.
        ids.add(new Long(rs.getPersonInternalId()));
        // The resource is locked before it is published.
        ResourceProcessor.lockLaborResources(Client.getConnection(), Client.getSessionData(), ids, sb);
        assertEquals(1, ((Integer) ResourceMgr.publishResources(sb, rs)).intValue());
        admin.exit();
        // The client's container is released so the API Session can become the thread's active
        // one.
        StaticContainer.releaseCurrentContainer();

        URL u = new URL(admin.url);
        // The domain key is built from the URL: host localhost and port 8080 give
        // "localhost.8080.psnext". Tokens are set before the log-in so the licence check lets the
        // administrator in.
        PSServlet.getConfigData(u.getHost() + "." + u.getPort() + ".psnext").getLicenseAllocation().setTokens(100);
        Session session = new Session(admin.url);
        session.login("psnextadmin", "secret".toCharArray(), false);
        // The size is checked first so that get(0) below is the only resource in the list.
        assertEquals(1, session.getWorkingResourceList().size());
        assertEquals("C-1", ((Resource) session.getWorkingResourceList().get(0)).getLaborResource().getCode());
        assertEquals(1, session.getPublishedResourceList().size());
        assertEquals("C-1", ((Resource) session.getPublishedResourceList().get(0)).getLaborResource().getCode());
        session.logout();
    }
}

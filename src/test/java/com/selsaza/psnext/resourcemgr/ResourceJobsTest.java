package com.selsaza.psnext.resourcemgr;

import static org.junit.Assert.*;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.framework.Locker;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Slot;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Resources tab's jobs without its window (its grid needs a display), along the path its grid
 * model takes: a labor resource made as LaborResourceGridDataModel.createNewPO makes it (in the
 * organization, job classification and skill selected in the tree views), named through its name
 * column, saved as the model's save does and read back by a new log-in; then renamed and deleted.
 */
public class ResourceJobsTest {

    static LoggedInClient admin;

    @BeforeClass
    public static void logIn() throws Exception {
        admin = LoggedInClient.start("resourcejobs");
    }

    /** LaborResourceGridDataModel.createNewPO and the name typed into the new row. */
    static LaborResource addResource(Sandbox sb, Organization org, JobClassification jobClass, Skill skill, String name)
            throws Exception {
        LaborResource rs = new LaborResource(org, jobClass, skill, sb, 1);
        rs.setDBstate(2);
        rs.setVersion(1);
        sb.addResource(rs);
        sb.getLaborResourceFields().nameField.putData(sb, rs, name, (Slot) null, (FieldFormat) null);
        return rs;
    }

    static LaborResource findWorking(String name) {
        for (Object o : admin.sandbox.getWorkingResources().getAll())
            if (name.equals(((LaborResource) o).getName()))
                return (LaborResource) o;
        return null;
    }

    @Test
    public void laborResourceWithOrganizationSkillAndScheduleIsReadBack() throws Throwable {
        Sandbox sb = admin.sandbox;
        // a skill below the domain's skill root, as the skills setup saves it
        Skill java = (Skill) sb.getRootSkill().createAndAddChild(sb, Client.getNewIds(1));
        java.setName("Java");
        java.setDBstate(2);
        java.saveAndGetId();
        admin.logInAgain();
        sb = admin.sandbox;
        Skill skill = (Skill) sb.getRootSkill().getChildById(java.getInternalId(), false);
        assertNotNull(skill);

        LaborResource rs = addResource(sb, sb.getRootOrganization(), sb.getRootJobClassification(), skill, "Alice Smith");
        assertTrue(sb.getWorkingResources().getAll().contains(rs));
        assertEquals("default", rs.getWorkSchedule().getName());
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(rs, false));

        admin.logInAgain();
        LaborResource alice = findWorking("Smith, Alice");
        assertNotNull(alice);
        assertEquals(1L, alice.getOrganization().getInternalId());
        assertEquals("Employee", alice.getJobClassification().getName());
        assertEquals(1, alice.getSkills().size());
        assertEquals("Java", ((Skill) alice.getSkills().getFirst()).getName());
        assertEquals("default", alice.getWorkSchedule().getName());
        assertEquals(1.0, alice.getBaseResource().getAvailableRate(System.currentTimeMillis()), 0.0);
    }

    @Test
    public void laborResourceIsRenamedAndDeleted() throws Throwable {
        Sandbox sb = admin.sandbox;
        LaborResource rs = addResource(sb, sb.getRootOrganization(), sb.getRootJobClassification(), null, "Bob Jones");
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(rs, false));
        admin.logInAgain();

        // edit: the name column of the resource's row (the grid locks the resource first), saved again
        LaborResource bob = findWorking("Jones, Bob");
        assertNotNull(bob);
        assertTrue(Locker.Helper.tryLock(bob, true));
        admin.sandbox.getLaborResourceFields().nameField.putData(admin.sandbox, bob, "Robert Jones", (Slot) null, (FieldFormat) null);
        assertTrue(ResourceProcessor.saveLaborResourceWithRetry(bob, false));
        admin.logInAgain();
        assertNull(findWorking("Jones, Bob"));
        bob = findWorking("Jones, Robert");
        assertNotNull(bob);

        // delete: LaborResourceGridDataModel.deleteResource
        admin.sandbox.getWorkingResources().deleteResource(bob);
        LinkedNodeList ids = new LinkedNodeList();
        ids.add(new Long(bob.getPersonInternalId()));
        ResourceProcessor.purgeLaborResources(Client.getConnection(), Client.getSessionData(), ids);
        admin.logInAgain();
        assertNull(findWorking("Jones, Robert"));
    }

    /**
     * The rules the grid's save rests on: a new resource's records stay new when the grid marks
     * the resource changed (OrganizedPOGridDataModel.onDataChanged), a saved resource keeps its
     * person's ID when a save hands it the save's generation, and a new one is filed under its new
     * ID in the working list.
     */
    @Test
    public void newAndSavedResourcesKeepTheirRecordsAndIds() throws Exception {
        Sandbox sb = admin.sandbox;
        LaborResource rs = addResource(sb, sb.getRootOrganization(), sb.getRootJobClassification(), null, "Carol White");
        rs.setDBstate(3);
        assertEquals(2, rs.getPerson().getDBstate());
        assertEquals(2, rs.getPersonalResData().getDBstate());
        assertEquals(2, rs.getBaseResource().getDBstate());
        rs.setDBstate(1);
        assertEquals(1, rs.getPerson().getDBstate());

        // a new resource takes the ID of its first save; the working list finds it under it
        rs.setInternalId(4711L);
        assertEquals(4711L, rs.getPerson().getInternalId());
        assertSame(rs, sb.getWorkingResources().getByInternalId(4711L));
        // once saved it keeps its person's ID
        rs.setInternalId(4712L);
        assertEquals(4711L, rs.getInternalId());
        assertEquals(4711L, rs.getBaseResource().getPersonId());
        sb.getWorkingResources().remove5(rs);
    }
}

package com.selsaza.psnext.sysadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsaza.psnext.domainconfig.DomainConfigObject;
import com.selsaza.psnext.domainconfig.DomainConfigStatics;
import com.selsaza.psnext.domainconfig.LicenseObject;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.framework.ExtDBSchema;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.framework.UserComponentRights;
import com.selsaza.psnext.framework.UserRoleList;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.util.Slot;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.BitSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the Users and System jobs rest on: what rights cost in licence tokens, the domain's
 * count the licence check compares with its allocation (on the client and as the server counts a
 * role), the check's branches, the user roles a sandbox finds, the login ID a user must have, and
 * the check that refuses a licence the vendor did not issue.
 */
public class LicenseRulesTest {

    @Before
    public void setUp() {
        StaticContainer.createExclusiveContainer();
        StaticContainer.getInstance().sandbox = new Sandbox();
    }

    @After
    public void tearDown() {
        StaticContainer.clearExclusiveContainer();
    }

    static BitSet bits(BitSet... sets) {
        BitSet all = new BitSet();
        for (BitSet s : sets)
            all.or(s);
        return all;
    }

    @Test
    public void rightsCostTheTokensOfTheObjectsTheyTouch() {
        assertEquals(0, SysAdmin.countTokens(new BitSet()));
        // a document right (1) and a task right (4)
        assertEquals(5, SysAdmin.countTokens(bits(Rights.docObjectRightSet, Rights.taskObjectRightSet)));
        // each object counts once, however many of its rights are held
        assertEquals(2, SysAdmin.countTokens(Rights.costItemObjectRightSet));
        assertEquals(LicenseObject.getObjectTokenPerUse(LicenseObject.ObjId_Project),
                SysAdmin.countTokens(Rights.projectObjectRightSet));
    }

    @Test
    public void domainCountWeighsEachObjectsUsersByItsCost() {
        LicenseObject allocation = new LicenseObject();
        allocation.put(LicenseObject.ObjId_Task, "3");
        allocation.put(LicenseObject.ObjId_Doc, "2");
        allocation.put(LicenseObject.ObjId_Issue, "");
        StaticContainer.getInstance().trialLicense = allocation;
        assertEquals(3 * 4 + 2 * 1, SysAdmin.computeAllocatedTokens());
    }

    @Test
    public void serverCountsARoleAsTheClientCountsItsRights() {
        UserRoleList roles = new UserRoleList();
        roles.add(UserRoleObject.managerRole);
        UserComponentRights member = new UserComponentRights() {
            @Override
            public long getRoleId() {
                return UserRoleObject.managerRole.getInternalId();
            }
        };
        int tokens = 0;
        for (int i = 0; i < LicenseObject.objects.length; i++)
            if (member.hasRight(roles, i))
                tokens += LicenseObject.objects[i].getTokensPerUse();
        assertEquals(SysAdmin.countTokens(UserRoleObject.managerRole.getEffectiveRights().getTokenRights()), tokens);
    }

    /** The component rights read for a user take the subset rights from their own column, after the sub rights. */
    @Test
    public void componentRightsReadTheSubsetRightsFromTheirOwnColumn() throws Exception {
        // the table definitions, as the server registers them at start
        ExtDBSchema.registerTables();
        List columns = new UserComponentRights().makeFullColDefList(null);
        assertEquals(PersonTable.userRightsSub, columns.get(1));
        assertEquals(PersonTable.userRightsSub2, columns.get(2));
    }

    /** The licence check of a rights edit with the domain's allocation and count given. */
    static boolean violation(int allocation, int counted, BitSet before, BitSet after) {
        StaticContainer sc = StaticContainer.getInstance();
        sc.license = new LicenseObject();
        sc.license.setTokens(allocation);
        sc.trialLicense = new LicenseObject();
        sc.trialLicense.put(LicenseObject.ObjId_User, String.valueOf(counted));
        User user = new User();
        user.init();
        Rights rights = user.getRights();
        rights.removeTertiaryRights((BitSet) rights.getTertiaryBits().clone());
        rights.addTertiaryRights((BitSet) before.clone());
        SysAdmin.setCurrentUser(null);
        SysAdmin.setCurrentUser(user);
        rights.removeTertiaryRights((BitSet) rights.getTertiaryBits().clone());
        rights.addTertiaryRights((BitSet) after.clone());
        return SysAdmin.checkTokenViolation(true);
    }

    @Test
    public void licenceCheckRefusesRightsBeyondTheAllocation() {
        BitSet none = new BitSet();
        BitSet costs = Rights.costItemObjectRightSet;
        // 10 counted + 2 for the cost item right: over an allocation of 11, not over one of 12
        assertTrue(violation(11, 10, none, costs));
        assertEquals(12, StaticContainer.getInstance().pageCount);
        assertFalse(violation(12, 10, none, costs));
        // taking rights away never stops an edit, even over the allocation
        assertFalse(violation(5, 10, costs, none));
        assertEquals(8, StaticContainer.getInstance().pageCount);
    }

    @Test
    public void sandboxFindsItsUserRolesByIdAndName() {
        Sandbox sandbox = new Sandbox();
        sandbox.getUserRoleList().add(UserRoleObject.teamMemberRole);
        assertEquals(UserRoleObject.teamMemberRole, sandbox.findUserRole(UserRoleObject.teamMemberRole.getInternalId()));
        assertEquals(UserRoleObject.teamMemberRole, sandbox.findUserRole(UserRoleObject.teamMemberRole.getName()));
        assertNull(sandbox.findUserRole(-99L));
        assertNull(sandbox.findUserRole("No such role"));
    }

    @Test
    public void userMustHaveAUniqueLoginId() throws Exception {
        Sandbox sandbox = new Sandbox();
        User first = new User(sandbox, 101L);
        sandbox.getUserList().addUser(first);
        User second = new User(sandbox, 102L);
        User.LoginIDField field = new User.LoginIDField(sandbox);
        field.putData(sandbox, first, new FieldStringData(sandbox, "  gwhite "), (Slot) null, (FieldContext) null);
        assertEquals("gwhite", first.getLoginID());
        try {
            field.putData(sandbox, second, new FieldStringData(sandbox, " "), (Slot) null, (FieldContext) null);
            fail("an empty login ID is refused");
        } catch (FieldPutDataException e) {
            assertEquals("Login ID must not be blank", e.getMessage());
        }
        try {
            field.putData(sandbox, second, new FieldStringData(sandbox, "GWhite"), (Slot) null, (FieldContext) null);
            fail("a login ID another user holds is refused");
        } catch (FieldPutDataException e) {
            assertEquals("Login ID GWhite is not unique", e.getMessage());
        }
        assertEquals("user102", second.getLoginID());
    }

    @Test
    public void licenceNotIssuedByTheVendorIsRefused() throws Exception {
        String notIssued = "<PSNextLicense><CustomerName>Acme</CustomerName><Serial>1</Serial>"
                + "<Expires>NEVER</Expires><Tokens>500</Tokens><Signature>x</Signature></PSNextLicense>";
        assertNull(DomainConfigStatics.decodeLicense(notIssued));

        // a licence file put beside the server's settings (as LicInfoN) is not installed
        File config = new File(Files.createTempDirectory("licence").toFile(), "PSServer.properties");
        try (FileWriter out = new FileWriter(config)) {
            out.write("Domain.localhost.1.psnext=localhost.1.psnext\n");
            out.write("Instance.localhost.1.psnext=Main\n");
            out.write("LicInfo1=" + notIssued + "\n");
        }
        DomainConfigObject read = new DomainConfigObject();
        DomainConfigStatics.readDomainConfig(config.getPath(), null, read);
        assertTrue(read.getLicenseObjects().isEmpty());
        // the rest of the settings is read on
        assertTrue(read.getDomainObjects().findByDomain("localhost.1.psnext").getInstanceList().contains("Main"));
        assertEquals(0, read.getDomainObjects().totalTokens());
    }
}

package com.selsaza.psnext.importexport;

import static com.selsaza.psnext.importexport.XMLExportImportTest.PROJECT;
import static com.selsaza.psnext.importexport.XMLExportImportTest.USERS;
import static com.selsaza.psnext.importexport.XMLExportImportTest.findUser;
import static com.selsaza.psnext.importexport.XMLExportImportTest.logInToOther;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.api.XMLFatalException;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.util.Util;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ImportXML's token check: an import whose user role rights would take the domain past its token
 * allocation stops, and nothing of it is saved (the second new domain of XMLExportImportTest). Its JVM writes no
 * XML file, so an import here reads each field in its own XML format, as a client that has saved no XML file does.
 */
public class ImportTokenCheckTest {

    @BeforeClass
    public static void startDomains() throws Exception {
        XMLExportImportTest.startDomains();
    }

    /** An import file: its user roles (name, rights) and users (login, first and last name, role). */
    static File importFile(String[][] roles, String[][] users) throws Exception {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<PSNext><PSNextSchema>5.0n_0</PSNextSchema>\n<UserRoles>");
        for (String[] role : roles)
            xml.append("<UserRole><Label>").append(role[0]).append("</Label><Rights>").append(role[1]).append("</Rights></UserRole>");
        xml.append("</UserRoles>\n<Users>");
        for (String[] user : users)
            xml.append("<User><FirstName>").append(user[1]).append("</FirstName><LastName>").append(user[2])
                    .append("</LastName><LoginId>").append(user[0]).append("</LoginId><Role>").append(user[3]).append("</Role></User>");
        xml.append("</Users>\n</PSNext>\n");
        File file = File.createTempFile("import", ".xml");
        Files.write(file.toPath(), xml.toString().getBytes("UTF-8"));
        return file;
    }

    static UserRoleObject role(Sandbox sandbox, String name) {
        return UserRoleObject.findByName(sandbox.getUserRoleList(), name);
    }

    /** A project file with a cost item assignment (as File > Save As writes it) opens (File > Open) without a message:
        the assignment's work, in units, is read in the form the export writes it */
    @Test
    public void aCostItemAssignmentsWorkIsReadInTheFormTheExportWrites() throws Throwable {
        LoggedInClient admin = XMLExportImportTest.admin;
        admin.logInAgain();
        File file = File.createTempFile("costitem", ".xml");
        Files.write(file.toPath(), ("<?xml version=\"1.0\"?>\n<Project><Name>Lift Job</Name><PSNextSchema>5.0n_0</PSNextSchema>"
                + "<DurationFormat>7</DurationFormat><WorkFormat>2</WorkFormat><Name>Lift Job</Name>"
                + "<Tasks><Task><UID>1</UID><Name>Lift</Name><Duration>PT16H0M0S</Duration><OutlineLevel>1</OutlineLevel></Task></Tasks>"
                + "<Resources><Resource><UID>7</UID><ID>1</ID><Type>0</Type><PSType>0</PSType><UnitGroup>Generic</UnitGroup>"
                + "<DisplayUnit>ea</DisplayUnit><MaxUnits>1</MaxUnits></Resource></Resources>"
                + "<Assignments><Assignment><UID>1</UID><TaskUID>1</TaskUID><ResourceUID>7</ResourceUID><Units>0</Units>"
                + "<ActualWork>PT0H0M0S</ActualWork><RemainingWork>PT0H0M0S</RemainingWork><Work>PT0H0M0S</Work></Assignment></Assignments>"
                + "</Project>\n").getBytes("UTF-8"));
        XMLExportImportTest.startWorkspaces();
        Util.setClientMode(true);
        try {
            ImportXML importer = new ImportXML(admin.sandbox, PROJECT, false);
            assertEquals(importer.getLogText(), 0, importer.importFile(file.getPath(), PROJECT, admin.sandbox.getRootOrganization().getName(), null, false, null, false, true));
            importer.finishSandboxChanges(true, true);
            assertEquals("", importer.getLogText());
            assertEquals(1, ((Task) importer.getProject().getTaskList().get(0)).getAssignmentCount());
        } finally {
            Util.setClientMode(false);
        }
    }

    /** An import whose role change would take the domain past its allocation: nothing of it is saved. */
    @Test
    public void importPastTheTokenAllocationIsRefused() throws Throwable {
        LoggedInClient.AdminSession session = logInToOther();
        Sandbox other = session.getSandbox();
        Organization root = other.getRootOrganization();
        root.getResourceAcl().insertSorted(new AccessItem(3, Client.getUser().getPersonID()));
        String memberRights = role(other, "Team Member").getRights().toEncodedString();
        String managerRights = role(other, "Project Manager").getRights().toEncodedString();
        File members = importFile(new String[][] { { "Team Member", memberRights } },
                new String[][] { { "dlee", "Dora", "Lee", "Team Member" } });
        assertEquals(0, new ImportXML(other, USERS).importFile(members.getPath(), USERS, root.getName(), null, false, null, false, false));
        session.saveOnExit();

        // the domain's allocation is what its users hold now, as the log-in's token check leaves it
        session = logInToOther();
        StaticContainer.getInstance().pageIndex = StaticContainer.getInstance().pageCount;
        other = session.getSandbox();
        root = other.getRootOrganization();
        root.getResourceAcl().insertSorted(new AccessItem(3, Client.getUser().getPersonID()));
        File promotion = importFile(new String[][] { { "Team Member", managerRights } },
                new String[][] { { "cross", "Carl", "Ross", "Team Member" } });
        ImportXML importer = new ImportXML(other, USERS);
        String refusal = "not refused";
        try {
            importer.importFile(promotion.getPath(), USERS, root.getName(), null, false, null, false, false);
        } catch (XMLFatalException e) {
            refusal = e.getMessage();
        }
        assertTrue(refusal, refusal.contains("Token Allocation"));
        other = logInToOther().getSandbox();
        assertNull(findUser(other, "cross"));
        assertNotNull(findUser(other, "dlee"));
        assertEquals(memberRights, role(other, "Team Member").getRights().toEncodedString());
    }
}

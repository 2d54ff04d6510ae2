package com.selsaza.psnext.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.api.SessionLoginTest;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.OnlineClientSession;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SetUpTableDef;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.importexport.ExportScenario;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.util.Enigma;
import com.selsaza.psnext.util.Util;

import java.net.URL;

import org.junit.Test;

/**
 * The XML export scenario setup page's save (ExportScenarioPanel: onRemove locks the scenarios
 * as edit mode begins, onFinish writes them back): a server runs in-process on embedded Derby
 * with the domain tool's tables, which hold the scenarios' setup record; the client session is
 * logged in as the domain administrator up to where the licence check takes over (the state a
 * passed check leaves: the session's startup data).
 */
public class ExportScenarioCommitTest {

    @Test
    public void scenariosAreLockedSavedAndReadAgain() throws Exception {
        String url = SessionLoginTest.startServerWithTables("exportscenarios");
        // a new domain gets the setup records of the export scenarios (config item 40) and of the style sheets (127)
        DBReqHeader h = PSServlet.getConfigData("localhost." + new URL(url).getPort() + ".psnext").getDBReqHeader();
        Database db = new Database(h.getConnParam(), h.getMetaData(), h.getTimeout());
        assertFalse(new Sandbox.PersistentStyleSheetList().okToInsert(db));
        assertFalse(new Sandbox.PersistentExportScenarioList().okToInsert(db));

        StaticContainer.createExclusiveContainer();
        // as the client's frame starts it (Util.initFrame)
        Util.setClientMode(true);
        Client client = new Client(null, null, false);
        OnlineClientSession session = new OnlineClientSession(new Client.StatusUI(), null, new URL(url), false,
                "psnextadmin", Enigma.encryptString("secret").toCharArray(), null, false);
        assertNotNull(session.login());
        client.session = session;

        Sandbox sandbox = new Sandbox();
        Util.setCurrentSandbox(sandbox);
        sandbox.loadExportScenarios();
        assertTrue(sandbox.getExportScenarios().isEmpty());

        // edit mode: the lock
        assertTrue(sandbox.commit(true, true));
        assertTrue(sandbox.getExportScenarioSetup().isLockedByCurrentUser());
        sandbox.getExportScenarios().insertSorted(ExportScenario.createProjectScenario(sandbox, "Weekly"));
        sandbox.getExportScenarios().insertSorted(ExportScenario.createProjectScenario(sandbox, "Monthly"));
        // leaving edit mode with changes: written back, lock released
        assertTrue(sandbox.commit(false, true));
        assertFalse(sandbox.getExportScenarioSetup().isLockedByCurrentUser());

        Sandbox other = new Sandbox();
        other.loadExportScenarios();
        assertEquals(2, other.getExportScenarios().size());
        assertNotNull(other.getExportScenarios().getByName("Weekly"));
        assertNotNull(other.getExportScenarios().getByName("Monthly"));

        // a database without the record (made before it was inserted): the lock fails, the page marks the
        // record new (onRemove) and leaving edit mode writes it as a new record
        new Sandbox.PersistentExportScenarioList().deleteRecordsFromMyTable(db, null, "WHERE "
                + SetUpTableDef.typeColumn.getFullName(db.getMetaData()) + " = " + PersistentObject.jdbcQuote("ExportScenarios"));
        Sandbox older = new Sandbox();
        assertFalse(older.commit(true, true));
        older.getStatus().setDBstate(2);
        older.getExportScenarios().insertSorted(ExportScenario.createProjectScenario(older, "Daily"));
        assertTrue(older.commit(false, true));
        Sandbox last = new Sandbox();
        last.loadExportScenarios();
        assertEquals(1, last.getExportScenarios().size());
        assertNotNull(last.getExportScenarios().getByName("Daily"));
    }
}

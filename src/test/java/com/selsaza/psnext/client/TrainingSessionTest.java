package com.selsaza.psnext.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsaza.psnext.framework.StartupDataProcessor;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.util.Enigma;
import com.selsaza.psnext.util.ExtException;

import java.net.URL;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/**
 * Training sessions: the domain's settings name its training domains (NumberOfTrainingDomains,
 * TrainingInactivityTimeout), the domain tool's table update makes their records, and a client
 * started with a training label (a login ID of the domain) is given a training domain and logs in
 * to it. The server runs in its own process, as in OfflineSwitchTest.
 */
public class TrainingSessionTest {

    @After
    public void stopServer() {
        new OfflineSwitchTest().stopServer();
    }

    /**
     * The domain's settings for training domains: their number, three days of inactivity, and a
     * database per domain (the catalog in the JDBC URL: psnextdb, psnextdb1, psnextdb2 ...).
     */
    static Properties trainingSettings(int trainingDomains) {
        Properties settings = new Properties();
        settings.setProperty("NumberOfTrainingDomains", String.valueOf(trainingDomains));
        settings.setProperty("TrainingInactivityTimeout", "3");
        settings.setProperty("DBCatalog", "psnextdb");
        settings.setProperty("JDBCURL", "jdbc:derby:{dir}/%catalog%;create=true");
        return settings;
    }

    static TrainingClientSession trainingSession(URL url, String label) throws Exception {
        StaticContainer.createExclusiveContainer();
        Client client = new Client(null, null, false);
        TrainingClientSession session = new TrainingClientSession(new Client.StatusUI(), null, label, url, false,
                "psnextadmin", Enigma.encryptString("secret").toCharArray(), null, false);
        client.setSession(session);
        return session;
    }

    @Test
    public void trainingDomainAcceptsTrainingLogIn() throws Throwable {
        OfflineSwitchTest.useNewHome();
        URL url = OfflineSwitchTest.startServer("trainingdomain", trainingSettings(2));

        TrainingClientSession session = trainingSession(url, "psnextadmin");
        assertTrue(session.runLoginLoop());
        String domain = session.getDBReqHeader().getConnParam().getDomainPath();
        String master = "localhost." + url.getPort() + ".psnext";
        assertTrue(domain, domain.equals(master + ";1") || domain.equals(master + ";2"));
        assertEquals(3, session.domainId);
        assertEquals("psnextadmin", session.getUser().getLoginID());
        assertTrue(session.getSessionKey().startsWith("TRAINING"));

        // the same label comes back to the training domain it was given
        TrainingClientSession again = trainingSession(url, "psnextadmin");
        assertTrue(again.login() != null);
        assertEquals(domain, again.getDBReqHeader().getConnParam().getDomainPath());
    }

    @Test
    public void labelThatIsNoLoginOfTheDomainIsRefused() throws Throwable {
        OfflineSwitchTest.useNewHome();
        URL url = OfflineSwitchTest.startServer("trainingrefused", trainingSettings(1));
        try {
            trainingSession(url, "class1").login();
            fail("class1 is no login ID of the domain");
        } catch (StartupDataProcessor.StartupException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Bad training domain ID"));
        }
        stopServer();

        // a domain without training domains has none to give
        url = OfflineSwitchTest.startServer("trainingnone");
        try {
            trainingSession(url, "psnextadmin").login();
            fail("the domain has no training domains");
        } catch (ExtException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("There are no free training"));
        }
    }
}

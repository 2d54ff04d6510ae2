/*
 * Starts one server for the whole class, then checks the WSDL files it serves. The tests check
 * that the base-URL placeholder is filled in, that a JAX-WS client built from the served session
 * WSDL reaches the log-in operation, and that each served schema lists the same element
 * declarations, in the same order, as the schema the service publishes itself. The get helper
 * asserts the status and returns the body as UTF-8 only on 200, and elements turns a schema into
 * name:type pairs for that comparison.
 */
package com.selsaza.psnext.fileservlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.servlet.PSServer;
import com.selsaza.webservices.common.RightsFilterType;
import com.selsaza.webservices.session.LoginResponseType;
import com.selsaza.webservices.session.LoginType;
import com.selsaza.webservices.session.SessionPortType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The WSDL files of the SOAP services, asked of the server started in-process (PSServer):
 * WSDLFileRequest serves them with the server's base URL filled in, a SOAP client made from a
 * served WSDL reaches its service, and each served schema declares what the service's own schema
 * (the JAX-WS runtime's ?xsd=1) declares.
 */
public class WSDLFileRequestTest {

    /**
     * Set once by startServer and read by every test: scheme, host, port and the psnext context
     * path, with no trailing slash.
     */
    static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        File dir = Files.createTempDirectory("wsdlfiles").toFile();
        int port;
        // Port 0 asks the system for a free port, which is released when the block ends so the
        // server can take it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        PSServer.main(new String[] { "-port", String.valueOf(port), new File(dir, "PSServer.properties").getPath() });
        base = "http://localhost:" + port + "/psnext";
    }

    static String get(String url, int status) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, status, c.getResponseCode());
        // The body is read only on 200, so a caller expecting an error status gets null back.
        if (status != 200) {
            return null;
        }
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(text);
        }
        return text.toString("UTF-8");
    }

    /** The element declarations of a schema, in order: name and type of each. */
    static List<String> elements(String schema) {
        List<String> result = new ArrayList<String>();
        // Only declarations written with the xs prefix, double quotes and name directly before
        // type match, and other forms are skipped; for example name="a" type="b" yields the entry
        // a:b.
        Matcher m = Pattern.compile("<xs:element name=\"([^\"]+)\" type=\"([^\"]+)\"").matcher(schema);
        while (m.find()) {
            result.add(m.group(1) + ":" + m.group(2));
        }
        return result;
    }

    @Test
    public void servesTheSessionWsdlAClientCallsTheServiceWith() throws Exception {
        String wsdl = get(base + "/WebServices/wsdlFiles/SessionService.wsdl", 200);
        assertFalse(wsdl, wsdl.contains("%BASEURL%"));
        // The endpoint address in the served WSDL must be built from the same base URL the test
        // used to reach the server.
        assertTrue(wsdl, wsdl.contains("location=\"" + base + "/WebServices/SessionService\""));

        String ns = "http://www.selsaza.com/webservices/session";
        // The client takes its endpoint address from the served WSDL, so the call below reaches
        // the server only if the filled-in location is right.
        SessionPortType port = Service.create(new URL(base + "/WebServices/wsdlFiles/SessionService.wsdl"),
                new QName(ns, "SessionService")).getPort(new QName(ns, "SessionServicePort"), SessionPortType.class);
        LoginType login = new LoginType();
        login.setLoginID("admin");
        login.setPassword("secret");
        login.setRightsFilter(RightsFilterType.NONE);
        LoginResponseType response = port.loginOp(login);
        // the program's own answer: the new domain has no tables, so no log-in passes
        assertNotNull(response.getException());
    }

    @Test
    public void eachServedSchemaMatchesItsService() throws Exception {
        for (String service : new String[] { "SessionService", "TimesheetService" }) {
            String wsdl = get(base + "/WebServices/wsdlFiles/" + service + ".wsdl", 200);
            assertTrue(wsdl, wsdl.contains("schemaLocation=\"" + base + "/WebServices/wsdlFiles/" + service + ".xsd\""));
            String schema = get(base + "/WebServices/wsdlFiles/" + service + ".xsd", 200);
            // List equality depends on order, so the served schema must declare the same elements
            // in the same sequence as the one the runtime generates.
            assertEquals(service, elements(get(base + "/WebServices/" + service + "?xsd=1", 200)), elements(schema));
        }
        get(base + "/WebServices/wsdlFiles/NoSuchService.wsdl", 404);
    }
}

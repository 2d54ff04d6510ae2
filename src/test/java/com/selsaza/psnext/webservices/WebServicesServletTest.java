package com.selsaza.psnext.webservices;

import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.servlet.PSServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Test;

/**
 * The session service's log-in call, as a SOAP client sends it to the server started in-process
 * (PSServer, embedded Derby in a temporary folder): the call passes the JAX-WS runtime, reaches
 * the program's log-in and comes back as a log-in response carrying the program's own failure
 * (the new domain has no tables and no licence, so no log-in can pass).
 */
public class WebServicesServletTest {

    @Test
    public void loginAnswersWithTheProgramsOwnFailure() throws Exception {
        boolean runtime = true;
        try {
            Class.forName("com.sun.xml.ws.spi.ProviderImpl");
        } catch (ClassNotFoundException e) {
            runtime = false;
        }
        Assume.assumeTrue("no JAX-WS runtime on the class path", runtime);

        File dir = Files.createTempDirectory("webservices").toFile();
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        PSServer.main(new String[] { "-port", String.valueOf(port), new File(dir, "PSServer.properties").getPath() });

        String request = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:s=\"http://www.selsaza.com/webservices/session\">"
                + "<S:Body><s:loginOp><arg0><loginID>admin</loginID><password>secret</password><rightsFilter>NONE</rightsFilter></arg0></s:loginOp></S:Body></S:Envelope>";
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/psnext/WebServices/SessionService").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        c.setRequestProperty("SOAPAction", "\"\"");
        try (OutputStream out = c.getOutputStream()) {
            out.write(request.getBytes("UTF-8"));
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(answer);
        }
        String text = answer.toString("UTF-8");
        assertTrue(text, text.contains("loginOpResponse"));
        assertTrue(text, text.contains("<exception>") && text.contains("SessionServiceImpl.loginOp"));
    }
}

package com.selsaza.psnext.light.server;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.servlet.PSServer;
import com.selsaza.webservices.common.RightsFilterType;
import com.selsaza.webservices.session.LoginResponseType;
import com.selsaza.webservices.session.LoginType;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The light client's RPC log-in (authentificate hands its LoginType to loginOpForLightClient)
 * against the server started in-process: the program's log-in runs and its refusal comes back
 * as the response's exception, not as a thrown error; the log-in can be asked again on the same
 * thread (a refused log-in leaves no session container on it).
 */
public class TimesheetServiceImplTest {

    @Test
    public void refusedLoginComesBackAsTheResponsesException() throws Exception {
        File dir = Files.createTempDirectory("light").toFile();
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        PSServer.main(new String[] { "-port", String.valueOf(port), new File(dir, "PSServer.properties").getPath() });

        LoginType login = new LoginType();
        login.setLoginID("admin");
        login.setPassword("secret");
        login.setClientLanguageCode("en");
        login.setRightsFilter(RightsFilterType.NONE);
        String url = "http://localhost:" + port + "/psnext/";
        for (int i = 0; i < 2; i++) {
            LoginResponseType response = new TimesheetServiceImpl().loginOpForLightClient(login, url);
            assertNotNull(response.getException());
            assertNull(response.getSessionKey());
            assertTrue(response.getException().getMessage(), !response.getException().getMessage().contains("single Session"));
        }
    }
}

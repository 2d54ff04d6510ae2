package com.selsaza.psnext.light.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsaza.psnext.light.shared.LightException;
import com.selsaza.psnext.light.shared.TimesheetDTO;
import com.selsaza.psnext.servlet.PSServer;
import com.selsaza.webservices.common.RightsFilterType;
import com.selsaza.webservices.session.LoginResponseType;
import com.selsaza.webservices.session.LoginType;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashSet;

import org.junit.Test;

/**
 * The light client's RPC log-in (authentificate hands its LoginType to loginOpForLightClient)
 * against the server started in-process: the program's log-in runs and its refusal comes back
 * as the response's exception, not as a thrown error; the log-in can be asked again on the same
 * thread (a refused log-in leaves no session container on it). The calls made with a session key
 * the server does not know (never logged in, or expired) answer the light client's
 * SESSION_NOT_FOUND, on which the client reloads to its log-in screen.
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

    @Test
    public void callsOfAnUnknownSessionAskForANewLogIn() throws Exception {
        TimesheetServiceImpl service = new TimesheetServiceImpl();
        TimesheetDTO timesheet = new TimesheetDTO();
        timesheet.setResourceIid(Double.valueOf(2));
        timesheet.setPeriodStart(new Date());
        timesheet.setPeriodEnd(new Date());
        for (int call = 0; call < 3; call++) {
            try {
                if (call == 0)
                    service.readTimesheet("12 07 2026", "12 14 2026", "unknown", "ADMIN", new HashSet<Long>());
                else if (call == 1)
                    service.saveTimesheet(timesheet, "unknown");
                else
                    service.logout("unknown");
                fail("call " + call + " of an unknown session");
            } catch (LightException e) {
                assertEquals(e.getMessage(), LightException.SESSION_NOT_FOUND, e.getId());
            }
        }
    }
}

package com.selsaza.psnext.light.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.servlet.PSServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The light client's log-in call as its compiled code sends it: a GWT-RPC post of
 * authentificate(login, password, language) to /psnext/timesheet/timesheetService on the server
 * started in-process. The refusal must come back as the service's declared LightException (an
 * //EX answer the client shows), not as a failed call (HTTP 500).
 */
public class TimesheetServiceRpcTest {

    @Test
    public void refusedLoginComesBackAsLightException() throws Exception {
        File dir = Files.createTempDirectory("lightrpc").toFile();
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        PSServer.main(new String[] { "-port", String.valueOf(port), new File(dir, "PSServer.properties").getPath() });

        String base = "http://localhost:" + port + "/psnext/timesheet/";
        String call = "7|0|8|" + base + "|NoPolicy|com.selsaza.psnext.light.client.TimesheetService|authentificate"
                + "|java.lang.String/2004016611|nobody|secret|en|1|2|3|4|3|5|5|5|6|7|8|";
        HttpURLConnection con = (HttpURLConnection) new URL(base + "timesheetService").openConnection();
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "text/x-gwt-rpc; charset=utf-8");
        con.setRequestProperty("X-GWT-Permutation", "NoPolicy");
        try (OutputStream out = con.getOutputStream()) {
            out.write(call.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, con.getResponseCode());
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = con.getInputStream()) {
            in.transferTo(answer);
        }
        String text = answer.toString("UTF-8");
        assertTrue(text, text.startsWith("//EX"));
        assertTrue(text, text.contains("com.selsaza.psnext.light.shared.LightException"));
    }
}

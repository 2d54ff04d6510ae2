package com.selsaza.psnext.fileservlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.actions.HelpPlannerAction;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.servlet.PSServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Help > General Help and Help > Tech Support ask the server for help/en/index.html and
 * help/en/General/glSelsazaSupport.html (HelpUtil.openHelpPage): without a help jar in its web
 * application folder the server answers with the help pages shipped with the program; a page it
 * has not is not found. Planner > Help > Planner Help asks for the page its topic names.
 */
public class HelpPagesTest {

    static HttpURLConnection get(int port, String page) throws Exception {
        return (HttpURLConnection) new URL("http://localhost:" + port + "/psnext/help/en/" + page).openConnection();
    }

    @Test
    public void theShippedHelpPagesAreServed() throws Exception {
        File dir = Files.createTempDirectory("helppages").toFile();
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        PSServer.main(new String[] { "-port", String.valueOf(port), new File(dir, "PSServer.properties").getPath() });

        HttpURLConnection c = get(port, "index.html");
        assertEquals(200, c.getResponseCode());
        assertEquals("text/html", c.getContentType());
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(page);
        }
        assertTrue(page.toString("UTF-8"), page.toString("UTF-8").contains("General/glSelsazaSupport.html"));
        assertEquals(200, get(port, "General/glSelsazaSupport.html").getResponseCode());
        assertEquals(404, get(port, "General/noSuchPage.html").getResponseCode());
        // Planner > Help > Planner Help asks for the page of its topic
        StaticContainer.createExclusiveContainer();
        try {
            assertEquals(200, get(port, new HelpPlannerAction().helpTopic + ".html").getResponseCode());
        } finally {
            StaticContainer.clearExclusiveContainer();
        }
    }
}

/*
 * Builds a help jar holding one page in a temporary folder, starts the server on a free port with
 * a settings file in that folder, then fetches the page over HTTP and checks the status, the
 * content type and the exact text returned.
 */
package com.selsaza.psnext.fileservlet;

import static org.junit.Assert.assertEquals;

import com.selsaza.psnext.servlet.PSServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;

/**
 * A help page asked of the server started in-process (PSServer): FileServlet finds the English
 * help jar in the web application folder (the settings folder) and serves the page from it.
 */
public class FileServletTest {

    @Test
    public void servesAHelpPageFromTheHelpJar() throws Exception {
        File dir = Files.createTempDirectory("fileservlet").toFile();
        // The jar goes in an en subfolder beside the settings file, and mkdirs creates that
        // subfolder before the jar stream opens the file.
        File jar = new File(dir, "en/SelsazaHelp_en.jar");
        jar.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // The entry path after help_en/ is the same path the request below puts after
            // help/en/.
            out.putNextEntry(new ZipEntry("help_en/General/glSelsazaSupport.html"));
            out.write("<html>support</html>".getBytes("UTF-8"));
        }
        int port;
        // Port 0 lets the system pick a free port, and the socket closes at the end of the block
        // so the server can bind that same port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        PSServer.main(new String[] { "-port", String.valueOf(port), new File(dir, "PSServer.properties").getPath() });

        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/psnext/help/en/General/glSelsazaSupport.html").openConnection();
        assertEquals(200, c.getResponseCode());
        assertEquals("text/html", c.getContentType());
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(page);
        }
        assertEquals("<html>support</html>", page.toString("UTF-8"));
    }
}

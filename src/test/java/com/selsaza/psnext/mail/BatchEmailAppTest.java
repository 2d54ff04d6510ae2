package com.selsaza.psnext.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.servlet.PSServer;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The batch e-mail utility's job (BatchEmailFrame.initiateEmail in silent mode): ask the server
 * of a domain to send its batch e-mails. The server runs in-process on embedded Derby; its
 * domain has no mail server set up, so the server answers that the batch was not run. A URL
 * where nothing listens gives the utility's own error text.
 */
public class BatchEmailAppTest {

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void initiatesBatchEmailOnTheServer() throws Exception {
        File dir = Files.createTempDirectory("batchmail").toFile();
        int port = freePort();
        PSServer.main(new String[] { "-port", Integer.toString(port),
                new File(dir, "PSServer.properties").getPath() });

        String answer = MailClientProcessor.initiateBatchEmail("localhost:" + port + "/psnext");
        assertEquals(ExtResourceBundle.forBaseName("mail.MailServerProcessor").getString("Batch_not_run"), answer);

        String failed = MailClientProcessor.initiateBatchEmail("localhost:" + freePort() + "/psnext");
        assertTrue(failed, failed.startsWith(MailClientProcessor.resourceBundle.getString("Email_Initiation_was_NOT_")));
    }
}

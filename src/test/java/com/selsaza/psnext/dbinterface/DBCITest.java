/*
 * Runs DBCI's command line on a sample password with standard output captured, and checks that the
 * printed value is not the plain text. It then places that value as DBPassword in in-memory
 * properties text and reads it with DomainConfigStatics.readDomainConfigData. The domain found
 * there must return the original password, which ties the printed form to what the reader decodes.
 */
package com.selsaza.psnext.dbinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.selsaza.psnext.domainconfig.DomainConfigObject;
import com.selsaza.psnext.domainconfig.DomainConfigStatics;
import com.selsaza.psnext.domainconfig.DomainObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

/**
 * DBCI's command line encrypts a data source password; the value it prints is what goes into
 * PSServer.properties as DBPassword, where the domain configuration reads it back.
 */
public class DBCITest {

    @Test
    public void printedPasswordIsReadBackFromServerProperties() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer at once.
        System.setOut(new PrintStream(printed, true));
        try {
            DBCI.main(new String[] { "s3cret!" });
        } finally {
            // Restored in finally, so System.out is back even if main throws.
            System.setOut(out);
        }
        // Trimming drops surrounding whitespace such as a trailing line break, which would
        // otherwise end up inside the property value.
        String encrypted = printed.toString().trim();
        assertFalse(encrypted.contains("s3cret"));

        // All three keys share the suffix localhost.9999.psnext, the domain name looked up below.
        String props = "Domain.localhost.9999.psnext=localhost.9999.psnext\n"
                + "JDBCDriver.localhost.9999.psnext=org.apache.derby.jdbc.EmbeddedDriver\n"
                + "DBPassword.localhost.9999.psnext=" + encrypted + "\n";
        DomainConfigObject config = new DomainConfigObject();
        // Gives the reader an existing path alongside the stream; deleteOnExit removes the file
        // when the JVM ends.
        File file = File.createTempFile("PSServer", ".properties");
        file.deleteOnExit();
        // ISO-8859-1 is the encoding java.util.Properties assumes for byte streams.
        DomainConfigStatics.readDomainConfigData(new ByteArrayInputStream(props.getBytes("ISO-8859-1")),
                file.getPath(), "", config);
        DomainObject domain = config.getDomainObjects().findByDomain("localhost.9999.psnext");
        assertEquals("s3cret!", domain.getDBPassword());
    }
}

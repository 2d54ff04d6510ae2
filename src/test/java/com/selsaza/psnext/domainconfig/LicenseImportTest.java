package com.selsaza.psnext.domainconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The configuration utility's File > Import License: a licence file goes through the program's
 * own check of its signature, which refuses a file the vendor did not issue.
 */
public class LicenseImportTest {

    @Test
    public void importRefusesALicenceFileTheVendorDidNotIssue() throws Exception {
        File dir = Files.createTempDirectory("licimport").toFile();
        File file = new File(dir, "license.xml");
        try (FileWriter out = new FileWriter(file)) {
            out.write("<?xml version=\"1.0\"?><PSNextLicense><Version>3.0</Version><CustomerName>Harbour Works</CustomerName>"
                    + "<CustomerNumber>C-1042</CustomerNumber><Serial>HW-0001</Serial><Expires>NEVER</Expires>"
                    + "<Tokens>250</Tokens><Signature>ABCDEFGHJKMNPQRSTVWXYZ23456789</Signature></PSNextLicense>");
        }
        DomainConfigPanel panel = new DomainConfigPanel(new File(dir, "PSServer.properties").getPath(), false);

        assertEquals(1, panel.importLicense(file.getPath()));
        assertEquals(1, panel.importLicense(new File(dir, "missing.xml").getPath()));
        assertTrue(panel.getConfigObject().getLicenseObjects().isEmpty());
    }
}

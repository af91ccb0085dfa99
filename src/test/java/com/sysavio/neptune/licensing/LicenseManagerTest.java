/*
 * Checks that the licence manager refuses to read a property both when the licence file is missing
 * and when a file exists but does not verify. The InvalidLicenseException message tells the two
 * cases apart.
 */
package com.sysavio.neptune.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import standin.TestServer;

/** Reading the licence, which is refused without a file and when it can not be verified. */
public class LicenseManagerTest {

    @Test
    public void noLicenceFileAndAnUnverifiableOneAreRefused() throws Throwable {
        ILicenseManager licence = TestServer.lookup("cms/LicenseManager/local", ILicenseManager.class);
        try {
            licence.getProperty("IsRCSOnly");
            fail();
        } catch (InvalidLicenseException expected) {
            assertEquals("ELIM license file does not exist", expected.getMessage());
        }
        File file = new File(TestServer.product, "conf/neptune/license.xml");
        // A minimal well-formed XML file gets past parsing, so this refusal comes from
        // verification. The finally block deletes the file so later tests again find no licence.
        Files.writeString(file.toPath(), "<license/>");
        try {
            licence.getProperty("IsRCSOnly");
            fail();
        } catch (InvalidLicenseException expected) {
            assertEquals("License file not valid", expected.getMessage());
        } finally {
            file.delete();
        }
    }
}

/*
 * Checks that FileGenerator.copyFile writes only to the expired-licence file under the server
 * home, and that other destinations, one climbing out through '..', and a null one are skipped
 * without an exception.
 */
package com.adventnet.servicedesk.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.servicedesk.ServerTest;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class FileGeneratorTest extends ServerTest {
    private final String home = ServiceDeskUtil.getInstance().getServerHomeDir();
    private final File licence = new File(home, "lib/AdventNetLicense.xml");

    @Test
    void copiesTheLicenceToTheExpiredLicenceSlot() throws Exception {
        Files.writeString(licence.toPath(), "<License/>");
        File expired = new File(home, "licenses/expiredlicense/ExpiredLicense.xml");
        // Deleting first means the read below can only pass if copyFile wrote the file itself.
        expired.delete();
        FileGenerator.getInstance().copyFile(licence.getPath(), expired.getPath());
        assertEquals("<License/>", Files.readString(expired.toPath()));
    }

    @Test
    void refusesAnyOtherPathAndClimbingOut() throws Exception {
        Files.writeString(licence.toPath(), "<License/>");
        File outside = new File(home, "copied.xml");
        FileGenerator.getInstance().copyFile(licence.getPath(), outside.getPath());
        // This path normalises to the same copied.xml, so the one exists check below covers both
        // refusals.
        FileGenerator.getInstance().copyFile(licence.getPath(), home + "/licenses/expiredlicense/../../copied.xml");
        assertFalse(outside.exists());
        // A destination that cannot be checked is refused too.
        FileGenerator.getInstance().copyFile(licence.getPath(), null);
    }
}

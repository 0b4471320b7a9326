package vpn.license;

import static org.junit.Assert.*;

import com.elviro.common.WorkingDirectory;

import features.FeatureFlags;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;

/**
 * Installing a licence file through the licence tab: no code validates one, so the program stays
 * unlicensed and its gates stay shut.
 */
public class LicensePanelTest {

    @Rule
    public WorkingDirectory workDir = new WorkingDirectory();

    @Test
    public void aLicenceFileThatIsNotValidChangesNothing() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // the tab writes license_key.lic in the folder the program started in
        File installed = new File(FeatureFlags.LICENSE_FILE).getAbsoluteFile();
        Assume.assumeFalse(installed.exists());
        File made = workDir.newFile("made-up.lic");
        Files.write(made.toPath(), "type=BUSINESS\nusers=1000\n".getBytes("UTF-8"));

        try {
            LicensePanel.getInstance().installLicenseFile(made);
            assertArrayEquals(Files.readAllBytes(made.toPath()), Files.readAllBytes(installed.toPath()));
        } finally {
            installed.delete();
        }
        FeatureFlags flags = FeatureFlags.getInstance();
        assertFalse(flags.isLicenseValid());
        assertEquals("", flags.getLicenseInfo().getLicenseType());
        assertFalse(flags.hasFeature("proxyCenter"));
        assertFalse(flags.isTcpEnabled());
        assertFalse(flags.isL2tpEnabled());
    }
}

package app.core;

import static org.junit.Assert.*;

import com.elviro.update.type.UpdateInfo;
import com.elviro.update.type.Version;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LauncherTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void installsAPackageAndTakesItBack() throws Exception {
        File dir = temp.newFolder("program");
        write(new File(dir, "version.txt"), "version=1.0.0\n");
        write(new File(dir, "readme.txt"), "old readme");
        write(new File(dir, "old.txt"), "old file");

        File pkg = temp.newFile("update.up");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(pkg));
        out.putNextEntry(new ZipEntry("readme.txt"));
        out.write("new readme".getBytes("UTF-8"));
        out.putNextEntry(new ZipEntry("lib/plugin.txt"));
        out.write("plugin".getBytes("UTF-8"));
        UpdateInfo info = new UpdateInfo(new Version("1.0.0"), new Version("1.1.0"));
        info.deleteFiles.add("old.txt");
        info.writeTo(out);

        Launcher.restartPending = false;
        try {
            Launcher.launch(new String[] {dir.getPath(), pkg.getPath()});
            assertEquals("1.1.0", new Version(dir).version);
            assertEquals("new readme", read(new File(dir, "readme.txt")));
            assertEquals("plugin", read(new File(dir, "lib/plugin.txt")));
            assertFalse(new File(dir, "old.txt").exists());
            assertTrue(new File(dir, "autooutdate/1_1_0_to_1_0_0.jar").exists());

            Launcher.launch(new String[] {"-u", dir.getPath()});
            assertEquals("1.0.0", new Version(dir).version);
            assertEquals("old readme", read(new File(dir, "readme.txt")));
            assertEquals("old file", read(new File(dir, "old.txt")));
            assertFalse(new File(dir, "lib/plugin.txt").exists());
            assertFalse(new File(dir, "autooutdate/1_1_0_to_1_0_0.jar").exists());
        } finally {
            Launcher.restartPending = true;
        }
    }

    @Test
    public void aPackageWithAFileOutsideTheProgramFolderInstallsNothing() throws Exception {
        File dir = temp.newFolder("program");
        write(new File(dir, "version.txt"), "version=1.0.0\n");
        File pkg = temp.newFile("update.up");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(pkg));
        out.putNextEntry(new ZipEntry("../outside.txt"));
        out.write("outside".getBytes("UTF-8"));
        new UpdateInfo(new Version("1.0.0"), new Version("1.1.0")).writeTo(out);

        Launcher.restartPending = false;
        try {
            Launcher.launch(new String[] {dir.getPath(), pkg.getPath()});
        } finally {
            Launcher.restartPending = true;
        }
        assertFalse(new File(temp.getRoot(), "outside.txt").exists());
        assertEquals("1.0.0", new Version(dir).version);
    }
}

package app.file;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Copying a directory.
 */
public class CopyDirectoryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aDirectoryIsCopiedIntoTheDestination() throws Exception {
        File source = folder.newFolder("source");
        new File(source, "sub").mkdir();
        FileWriter writer = new FileWriter(new File(source, "sub/a.txt"));
        writer.write("a");
        writer.close();
        File dest = new File(folder.getRoot(), "dest");
        assertTrue(FileUtils.copyDirectory(source.getPath(), dest.getPath()));
        assertTrue(new File(dest, "sub/a.txt").isFile());
    }

    @Test
    public void aSubdirectoryThatFailsToCopyFailsTheCopy() throws Exception {
        File source = folder.newFolder("source");
        new File(source, "sub").mkdir();
        new File(source, "sub/a.txt").createNewFile();
        File dest = folder.newFolder("dest");
        // a file where the copy needs its directory
        new File(dest, "sub").createNewFile();
        assertFalse(FileUtils.copyDirectory(source.getPath(), dest.getPath()));
    }
}

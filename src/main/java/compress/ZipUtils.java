/*
 * Writes files and directory trees into a zip archive and extracts an archive into a directory.
 * addToArchive opens a ZipOutputStream on first use, and the recursive writeZipEntry adds entries
 * under the source's own name; with keepStreamOpen set, later calls append to that same stream
 * until finishZip closes it, otherwise each call closes the archive at once. Errors are logged
 * rather than thrown, so callers cannot tell from a return whether an entry was written.
 */
package compress;

import app.logging.LogConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class ZipUtils {    
    private static Logger logger = LogConfig.getLogger(ZipUtils.class);

    private ZipOutputStream zipStream = null;
    /**
     * When true, finishZip must be called explicitly before the archive is complete.
     */
    private boolean keepStreamOpen = false;
    /**
     * Only writeZipEntry consults this; it silences per-file warnings.
     */
    private boolean quietErrors = false;

    public ZipUtils() {
    }

    public ZipUtils(boolean kso) {
        keepStreamOpen = kso;
    }
    
    public ZipUtils(boolean kso, boolean quiet) {
        keepStreamOpen = kso;
        quietErrors = quiet;
    }

    public void zipFile(String zipFileName, String inputFileName) {
        File source = new File(inputFileName);
        addToArchive(zipFileName, source);
    }

    /**
     * While a stream is open, zipFileName is ignored and the source goes into the already open
     * archive; once closed, the next call recreates the file, truncating any earlier archive of
     * that name.
     */
    public void addToArchive(String zipFileName, File source) {
        try {
            if (zipStream == null) {
                zipStream = new ZipOutputStream(new FileOutputStream(zipFileName));
            }
            writeZipEntry(zipStream, source, source.getName());
            if (!keepStreamOpen) {
                finishZip();
            }
        } catch (FileNotFoundException e) {
            logger.warn(e);
        }
    }

    /**
     * Requires an open stream: with zipStream null, close() throws NullPointerException, which the
     * IOException catch does not handle.
     */
    public void finishZip() {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("zip done");
            }
            zipStream.close();
            zipStream = null;
        } catch (IOException e) {
            logger.error(e, e);
        }
    }

    /**
     * Each recursive call has its own try, so a file that cannot be read is logged and skipped
     * while its siblings are still written. Entry names are built from base, so a tree rooted at
     * "db" yields "db/", "db/a.txt" and so on.
     */
    public void writeZipEntry(ZipOutputStream zout, File source, String base) {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Zipping " + source.getName());
            }
            if (source.isDirectory()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Read Directory !");
                }
                // listFiles() returns null for an unreadable directory; the loop below then
                // throws, and the catch logs it.
                File[] files = source.listFiles();
                zout.putNextEntry(new ZipEntry(base + "/"));
                if (logger.isDebugEnabled()) {
                    logger.debug("create zip dir entry:" + base + "/");
                }

                // Avoids a leading slash when base is empty.
                String srvBase = (base.length() == 0) ? "" : base + "/";
                for (int i = 0; i < files.length; i++) {
                    writeZipEntry(zout, files[i], srvBase + files[i].getName());
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Read File !");
                }
                zout.putNextEntry(new ZipEntry(base));
                FileInputStream in = new FileInputStream(source);
                if (logger.isDebugEnabled()) {
                    logger.debug("base " + base);
                }
                byte[] buffer = new byte[1024];
                int count = 0;
                // Copies in 1 KiB chunks until end of file; each chunk goes into the current
                // entry.
                while ((count = in.read(buffer)) != -1) {
                    zout.write(buffer, 0, count);
                }
                in.close();
            }
        } catch (Exception e) {
            if (!quietErrors) {
                logger.warn("Process file error! The file is " + source.getAbsolutePath());
                logger.warn(e);
            }
        }
    }

    /**
     * Extracts every entry under outputDirectory, overwriting existing files. An I/O error stops
     * extraction of the remaining entries and is only logged.
     */
    public void unzip(String zipFileName, String outputDirectory) {
        try {
            ZipInputStream in = new ZipInputStream(new FileInputStream(zipFileName));
            ZipEntry entry = in.getNextEntry();
            while (entry != null) {
                File dir = new File(outputDirectory);
                if (logger.isDebugEnabled()) {
                    logger.debug("unziping " + entry.getName());
                    logger.debug("create top dir:" + dir.getAbsolutePath());
                }
                dir.mkdirs();
                File target = new File(outputDirectory + File.separator + entry.getName());
                // Canonical paths resolve "..", so an entry named "../x" maps outside
                // outputDirectory and is skipped; the trailing separator keeps a sibling such as
                // "out2" from passing as a prefix match for "out".
                if (!target.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    // entry would be written outside the output directory
                    logger.warn("Skipping zip entry outside output directory: " + entry.getName());
                } else if (entry.isDirectory()) {
                    String name = entry.getName();
                    // Directory entry names end in "/", which is dropped before creating the
                    // directory.
                    String str = name.substring(0, name.length() - 1);
                    File f = new File(outputDirectory + File.separator + str);
                    if (logger.isDebugEnabled()) {
                        logger.debug("create dir:" + f.getAbsolutePath());
                    }
                    // mkdir() creates one level only, so a directory whose parent is missing is
                    // not created here; file entries create their own parents below.
                    f.mkdir();
                } else {
                    File f = new File(outputDirectory + File.separator + entry.getName());
                    // Parent directories are created here, since archives may omit directory entries.
                    f.getParentFile().mkdirs();
                    f.createNewFile();
                    FileOutputStream out = new FileOutputStream(f);
                    byte[] by = new byte[1024];
                    int c;
                    // ZipInputStream.read returns -1 at the end of the current entry, not of the
                    // archive, so this copies exactly one entry.
                    while ((c = in.read(by)) != -1) {
                        out.write(by, 0, c);
                    }
                    out.close();
                }
                // Moving to the next entry also closes the current one inside the stream.
                entry = in.getNextEntry();
            }
            in.close();
        } catch (FileNotFoundException e) {
            logger.error(e, e);
        } catch (IOException e) {
            logger.error("zipFileName:" + zipFileName);
            logger.error("outputDirectory:" + outputDirectory);
            logger.error(e, e);
        }
    }

    
    /**
     * Without "z", both sources go into one archive, xtest11.zip, because keepStreamOpen keeps the
     * stream between calls, and finishZip then closes it; with "z", only "db" is added to
     * test11.zip.
     */
    public static void runDemo(String[] args)
    {
        ZipUtils zu = new ZipUtils(true);

        if ( args.length > 0 && args[0].equals("z"))
        {
            zu.zipFile("test11.zip", "db");
        }
        else
        {
            zu.zipFile("xtest11.zip", "db");
            zu.zipFile("xtest11.zip", "default");
            zu.finishZip();
        }
    }





}

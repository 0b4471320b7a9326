/*
 * Packs the working directory's "db" and "usbstore" folders into zip archives and restores them
 * from a supplied archive. The two create methods zip into a fresh temp file and return its path,
 * or an empty string if the temp file could not be made. The two restore methods run the same
 * steps in order. First checkArchiveEntries validates the incoming archive, then the current
 * folders are saved to a timestamped zip under "backup", then they are deleted, and last the
 * archive is unzipped into the working directory. Failures are logged, not thrown, and the final
 * step (marking the cluster node ready, or reloading key bindings) runs even when the restore
 * failed.
 */
package app.cluster;

import app.dradevio.KeyBindingStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import compress.ZipUtils;

import org.apache.log4j.Logger;

import app.file.FileUtils;
import app.logging.LogConfig;

public class BackupUtil
{
	private static Logger logger = LogConfig.getLogger(BackupUtil.class);

	/**
	 * Throws if any entry would resolve outside targetDir, then reads every entry to its end so a
	 * damaged archive fails here; callers must run it before deleting anything.
	 */
	private static void checkArchiveEntries(String archive, File targetDir) throws IOException
	{
		// The trailing separator stops a sibling such as "/app2" from passing a prefix test
		// against "/app". Each target gets the same suffix, so an entry resolving to targetDir
		// itself still passes.
		String base = targetDir.getCanonicalPath() + File.separator;
		// ISO_8859_1 maps every byte to a character, so decoding entry names never fails here.
		try (ZipFile zipFile = new ZipFile(new File(archive), StandardCharsets.ISO_8859_1))
		{
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				// Example: with base "/app/", the entry "../etc/x" resolves to "/etc/x/", fails
				// startsWith and throws.
				String target = new File(targetDir, entry.getName()).getCanonicalPath() + File.separator;
				if (!target.startsWith(base))
				{
					throw new IOException("Archive entry outside target directory: " + entry.getName());
				}
			}
		}
		// unzip logs and skips a damaged archive, so it is read through here, before "db" and
		// "usbstore" are deleted
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(archive)))
		{
			byte[] buffer = new byte[8192];
			while (in.getNextEntry() != null)
			{
				// Reading each entry to its end makes ZipInputStream check the entry's CRC,
				// throwing on a mismatch.
				while (in.read(buffer) != -1)
				{
				}
			}
		}
	}

	public static String createDbAndUsbDataZip()
	{
		ZipUtils zip= new ZipUtils(true, true);
		String result="";
		try
		{
			// If createTempFile throws, the empty string is returned; if zipping fails later, the
			// temp path is still returned.
			result= File.createTempFile("DbAndUSBData_", ".zip").getAbsolutePath();
			zip.zipFile(result, "db");
			zip.zipFile(result, "usbstore");
		
			zip.finishZip();
		}
		catch (IOException e)
		{
			logger.error(e, e);
		}
		return result;
	}
	
	public static String createUsbDataZip()
	{
		ZipUtils zip= new ZipUtils(true, true);
		String result="";
		try
		{
			result= File.createTempFile("USBData_", ".zip").getAbsolutePath();
			zip.zipFile(result, "usbstore");		
			zip.finishZip();
			if(logger.isDebugEnabled()) logger.debug("zip usb store");
		}
		catch (IOException e)
		{
			logger.error(e, e);
		}
		return result;
	}
	
	public static void backupDbAndUsbData(String backupFile)
	{
		ZipUtils zip= new ZipUtils(true, true);
		String result="";
		try
		{
			File file = new File("backup");

			if (!file.exists())
			{
				file.mkdir();
			}
			
			// Validation comes before the backup zip and the deletes, so a rejected archive leaves
			// "db" and "usbstore" untouched.
			checkArchiveEntries(backupFile, new File(System.getProperty("user.dir")));
			
			// The millisecond timestamp keeps successive backups from overwriting each other.
			result= file.getAbsolutePath()+File.separator+"DbAndUSBData_backup_"+System.currentTimeMillis()+".zip";
			
			// first, the current "db" and "usbstore" directories are saved to a zip in the "backup" directory
			zip.zipFile(result, "db");
			zip.zipFile(result, "usbstore");
			zip.finishZip();
			
			// then delete old "db" and "usbstore" directory
			FileUtils.deleteFile("db", false);
			FileUtils.deleteFile("usbstore", false);
			
			// then unzip the given archive into the working directory
			new ZipUtils(false).unzip(backupFile, System.getProperty("user.dir"));
		}catch(Exception ex)
		{
			logger.error(ex, ex);
		}
		
		// Reached whether the restore succeeded or was logged as failed.
		ClusterNode.getInstance().setReady(true);
	}
	
	public static void backupUsbData(String backupFile)
	{
		ZipUtils zip= new ZipUtils(true, true);
		String result="";
		try
		{
			File file = new File("backup");

			if (!file.exists())
			{
				file.mkdir();
			}
			
			checkArchiveEntries(backupFile, new File(System.getProperty("user.dir")));
			
			result= file.getAbsolutePath()+File.separator+"USBData_backup_"+System.currentTimeMillis()+".zip";
			zip.zipFile(result, "usbstore");
			zip.finishZip();
			FileUtils.deleteFile("usbstore", false);
			new ZipUtils(false).unzip(backupFile, System.getProperty("user.dir"));
		}catch(Exception ex)
		{
			logger.error(ex, ex);
		}
		
		// Runs after success or failure, so the in-memory bindings follow whatever "usbstore" now
		// holds.
		KeyBindingStore.reload();
	}
}

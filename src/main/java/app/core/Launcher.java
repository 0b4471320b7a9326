package app.core;

import app.logging.LogConfig;

import com.elviro.update.type.UpdateInfo;
import com.elviro.update.type.Version;

import compress.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * Installs update packages and restarts the program.
 *
 * launch({folder, package}) installs an update package (.up: a zip of program files, paths
 * relative to the program folder, with the UpdateInfo entry VersionInfo.xml) into the program
 * folder: UpdateInfo.verifyVersion checks it, the files it replaces or deletes are kept in
 * autooutdate/&lt;new&gt;_to_&lt;old&gt;.jar, itself a package that takes the update back, and version.txt
 * gets the new version. launch({"-u", folder}) installs that kept package and drops it.
 */
public class Launcher
{
	private static Logger logger = LogConfig.getLogger(Launcher.class);
	public static final String BACKUP_DIR = "autooutdate";
	/** launch returns only once the installation has ended. */
	public static boolean waitForExit = true;
	/** After a successful installation the program starts again, so that it runs the new files. */
	public static boolean restartPending = true;

	public static void launch(final String[] args)
	{
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					if (args[0].equals("-u"))
						uninstall(new File(args[1]));
					else
						install(new File(args[0]), new File(args[1]), true);
					if (restartPending)
						restart();
				} catch (Exception e)
				{
					logger.error("Installation failed: " + e, e);
				}
			}
		};
		t.start();
		if (waitForExit)
		{
			try
			{
				t.join();
			} catch (InterruptedException e)
			{
			}
		}
	}

	static void uninstall(File dir) throws Exception
	{
		String prefix = new Version(dir).getCleanName() + "_to_";
		File[] kept = new File(dir, BACKUP_DIR).listFiles();
		for (int i = 0; kept != null && i < kept.length; i++)
		{
			String name = kept[i].getName();
			if (name.startsWith(prefix) && name.endsWith(".jar"))
			{
				install(dir, kept[i], false);
				kept[i].delete();
				return;
			}
		}
		throw new Exception("No installed update to take back in " + dir);
	}

	static void install(File dir, File pkg, boolean keepBackup) throws Exception
	{
		UpdateInfo info = UpdateInfo.verifyVersion(pkg, dir);
		Version current = new Version(dir);
		for (Object name : info.deleteFiles)
			checkInside(dir, (String) name);
		ZipFile zip = new ZipFile(pkg);
		try
		{
			List<String> names = new ArrayList<String>();
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
			{
				ZipEntry entry = e.nextElement();
				if (!entry.isDirectory() && !entry.getName().equals(UpdateInfo.VHEADER))
					names.add(checkInside(dir, entry.getName()));
			}
			if (keepBackup)
			{
				File backupDir = new File(dir, BACKUP_DIR);
				backupDir.mkdirs();
				UpdateInfo undo = new UpdateInfo(info.to, current);
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(backupDir,
						info.to.getCleanName() + "_to_" + current.getCleanName() + ".jar")));
				ZipUtils zipUtils = new ZipUtils();
				List<String> touched = new ArrayList<String>(names);
				touched.addAll(info.deleteFiles);
				for (String name : touched)
				{
					File f = new File(dir, name);
					if (f.isFile())
						zipUtils.writeZipEntry(out, f, name);
					else
						undo.deleteFiles.add(name);
				}
				undo.writeTo(out);
			}
			for (String name : names)
			{
				File f = new File(dir, name);
				f.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(zip.getEntry(name));
				OutputStream out = new FileOutputStream(f);
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
				out.close();
				in.close();
			}
		} finally
		{
			zip.close();
		}
		for (Object name : info.deleteFiles)
			new File(dir, (String) name).delete();
		Properties p = new Properties();
		p.put("version", info.to.version);
		FileOutputStream out = new FileOutputStream(new File(dir, Version.versionFileName));
		p.store(out, "");
		out.close();
		logger.info("Installed " + pkg + ": version " + info.to + " in " + dir);
	}

	/** The name of a file of the package, which must lie inside the program folder. */
	private static String checkInside(File dir, String name) throws Exception
	{
		if (!new File(dir, name).getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
			throw new Exception("Package entry outside " + dir + ": " + name);
		return name;
	}

	/**
	 * Starts the program again with the same Java options, class path and arguments, and ends
	 * this one.
	 */
	static void restart() throws Exception
	{
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin" + File.separator + "java").getPath());
		command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.addAll(Arrays.asList(System.getProperty("sun.java.command").split(" ")));
		new ProcessBuilder(command).inheritIO().start();
		System.exit(0);
	}
}

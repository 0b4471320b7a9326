/*
 * Runs one download on its own thread. start records the instance in the static field current. run
 * copies the URL's content to a file named after the last segment of the URL path, reporting
 * percent progress to the listener, and at the end clears current and sets done. setListener must
 * be called before start, since the first thing run does is call the listener.
 */
package app.core;

import app.logging.LogConfig;
import app.store.ServerEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

import org.apache.log4j.Logger;

/**
 * Downloads the file of one download site into the data directory (AppPaths.getDataDir), under
 * the file name of its URL, in its own thread, and reports to its ProgressListener. One download
 * runs at a time: isAvailable is false while one runs, and getCurrent returns it.
 */
public class Downloader extends Thread
{
	private static Logger logger = LogConfig.getLogger(Downloader.class);
	/**
	 * Shared by all instances: set in start, and reset when run ends, whether the download
	 * succeeded or failed.
	 */
	private static Downloader current = null;
	private ServerEntry entry;
	private ProgressListener listener;
	private int percent = 0;
	private File file = null;
	private volatile boolean done = false;

	public Downloader(ServerEntry entry)
	{
		this.entry = entry;
	}

	public static boolean isAvailable()
	{
		return current == null;
	}

	public static Downloader getCurrent()
	{
		return current;
	}

	public void setListener(ProgressListener listener)
	{
		this.listener = listener;
	}

	@Override
	public synchronized void start()
	{
		current = this;
		super.start();
	}

	@Override
	public void run()
	{
		File target = new File(AppPaths.getDataDir(), new File(entry.url.getPath()).getName());
		listener.onStart("Downloading " + entry.url + " to " + target.getAbsolutePath());
		try
		{
			URLConnection connection = entry.url.openConnection();
			// getContentLength returns -1 when the length is unknown, and then no progress is
			// reported.
			long length = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(target);
			try
			{
				byte[] buffer = new byte[8192];
				long total = 0;
				int n;
				while ((n = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, n);
					total += n;
					if (length > 0)
					{
						// total is a long, so total * 100 cannot overflow an int; for example,
						// 4096 bytes of 8192 gives 50.
						percent = (int) (total * 100 / length);
						listener.onProgress(percent, null);
					}
				}
			} finally
			{
				out.close();
				in.close();
			}
			file = target;
			listener.onComplete("Downloaded " + target.getName());
		} catch (Exception e)
		{
			logger.error(e, e);
			// A failed download removes the partial file, and file stays null.
			target.delete();
			listener.onFailure("Download failed: " + e);
		} finally
		{
			current = null;
			done = true;
		}
	}

	/**
	 * True once the download has ended, whether it succeeded or not.
	 */
	public boolean isDone()
	{
		return done;
	}

	/**
	 * The downloaded file; null when the download failed.
	 */
	public File getFile()
	{
		return file;
	}

	public void showMessage(String message)
	{
		// Reports the last percent again, this time with a message.
		listener.onProgress(percent, message);
	}
}

/*
 * Four callbacks cover a task's life: onStart once, onProgress any number of times, then either
 * onComplete or onFailure.
 */
package app.core;

/**
 * Receives the progress of a long task, such as a Downloader, on the thread that runs it.
 */
public interface ProgressListener
{
	public void onStart(String message);

	/**
	 * percent runs from 0 to 100; message is null when there is nothing to tell beside the percent.
	 */
	public void onProgress(int percent, String message);

	public void onComplete(String message);

	public void onFailure(String message);
}

/*
 * Fits UrlProcessFactory's process-returning methods to a launch that keeps no process; every URL
 * path ends in BrowserLauncher.openInBrowser.
 */
package com.elviro.common.ui.viewer;

import java.net.URL;

/**
 * Opens links in the system's web browser through BrowserLauncher. It starts the browser without
 * keeping its process, so the create methods return null.
 */
public class BrowserLauncher2 extends UrlProcessFactory {

	public Process createProcess(URL url) {
		openUrl(url);
		// Callers must accept a null Process.
		return null;
	}

	public Process createBrowserProcess(URL url) {
		return createProcess(url);
	}

	public void openUrl(URL url) {
		openUrl(url.toExternalForm());
	}

	public void openUrl(String url) {
		BrowserLauncher.openInBrowser(url);
	}
}

/*
 * Declares how to start a process for a URL, either generally or in a browser.
 */
package com.elviro.common.ui.viewer;

import java.net.URL;

public abstract class UrlProcessFactory {

	public abstract Process createProcess(URL url);	
	public abstract Process createBrowserProcess(URL url);
	
}

/*
 * Opens a URL in the desktop's handler by starting an external process chosen from the operating
 * system name. All failures are logged and never thrown to the caller. openWithScheme and
 * openOnMac act only on macOS, where they pass the escaped URL to osascript. openInBrowser also
 * covers Windows through rundll32, and other systems by probing for a known browser. The launched
 * processes are not waited on, apart from the which probes.
 */
package com.elviro.common.ui.viewer;

import app.logging.LogConfig;

import com.elviro.common.OsDetector;

import java.io.IOException;

import org.apache.log4j.Logger;

public class BrowserLauncher {
    private static Logger logger = LogConfig.getLogger(BrowserLauncher.class);
    
    // escapes text for use inside an AppleScript string literal
    private static String quoteForAppleScript(String text) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again. For example, a"b\c becomes a\"b\\c.
        return text == null ? null : text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
    
    public static void openWithScheme(String url, String scheme) {
    	String cmds[] = null;
        try {
	        if (!OsDetector.isMac())
	            return;
	        
            cmds = new String[]{
	           "/usr/bin/osascript",
	           "-e", "tell application \"Finder\"",
	           "-e", "open location \""+ quoteForAppleScript(scheme +"://" + url) + "\"",
	           "-e", "end tell"	
            };
            
	        // exec starts the command and returns without waiting, so a failure inside osascript
	        // is not seen here. Only a failure to start the process reaches the catch.
	        Runtime.getRuntime().exec(cmds); 
	        
	        if (logger.isDebugEnabled()) {
	            logger.debug("run command :");
	        	for(int i=0;i<cmds.length; i++) {
                    logger.debug(cmds[i]+"");
	        	}
	        }
        } catch (Exception ex) {
            logger.error(ex, ex);
        }
    }
    
    public static void openOnMac(String url) {
        if (! System.getProperty("os.name").startsWith("Mac OS"))
        	return;
        try {
        	String cmds[] = new String[]{
               "/usr/bin/osascript",
               "-e", "open location \""+ quoteForAppleScript(url) +"\""
            };
	        Runtime.getRuntime().exec(cmds); 
	        if (logger.isDebugEnabled()) {
	            logger.debug("run command :");
	        	for(int i=0;i<cmds.length; i++) {
                    logger.debug(cmds[i]+"");
	        	}
	        }
        } catch (IOException e) {
            logger.error(e);
        }
    }

    public static void openInBrowser(String url) {
        String osName = System.getProperty("os.name");
        try {
            if (osName.startsWith("Mac OS")) {
                    try {
	                	String cmds[] = new String[]{
	                       "/usr/bin/osascript",
	                       "-e", "open location \""+ quoteForAppleScript(url) +"\""
	                    };
        	        Runtime.getRuntime().exec(cmds); 
        	        if (logger.isDebugEnabled()) {
                        logger.debug("run command :");
        	        	for(int i=0;i<cmds.length; i++) {
                            logger.debug(cmds[i]+"");
        	        	}
        	        }
                    } catch (IOException e) {
                        logger.error(e);
                    }
            } else if (osName.startsWith("Windows")) {
            	
                // Only http and https addresses, matched case-insensitively, are passed to
                // rundll32. Anything else throws, and the outer catch logs it.
                if (!url.regionMatches(true, 0, "http://", 0, 7)
                        && !url.regionMatches(true, 0, "https://", 0, 8))
                    throw new Exception("Not a web URL: " + url);
                Runtime.getRuntime().exec(
                        "rundll32 url.dll,FileProtocolHandler " + url);
            }
            else { //assume Unix or Linux
                String[] browsers = {
                    "firefox", "opera", "konqueror", "epiphany", "mozilla",
                    "netscape" };
                String browser = null;
                // Tries the listed browsers in order and stops at the first one for which which
                // exits with 0, waiting for each probe to finish.
                for (int count = 0; count < browsers.length && browser == null; count++)
                    if (Runtime.getRuntime().exec(
                            new String[] { "which", browsers[count] })
                            .waitFor() == 0)
                        browser = browsers[count];
                if (browser == null)
                    throw new Exception("Could not find web browser");
                else
                    Runtime.getRuntime().exec(new String[] { browser, url });
            }
        }
        catch (Exception e) {
        	logger.error(e, e);
        }
    }
}

/*
 * Installs handlers on java.awt.Desktop for the macOS Quit, About and dock reopen events. Each
 * handler calls a no-argument method on the given object by reflection through call.
 */
package startup;

import app.logging.LogConfig;

import java.awt.Desktop;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.AboutHandler;
import java.awt.desktop.AppReopenedEvent;
import java.awt.desktop.AppReopenedListener;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

/**
 * Ties the macOS application menu and dock to methods of the program: Quit, About, and a click on
 * the dock icon (open). Each handler calls the given method on the given object.
 */
public class MacAppHandlers {
	private static Logger logger = LogConfig.getLogger(MacAppHandlers.class);

	/**
	 * The method is invoked with no arguments. Any exception is logged and becomes null, so a
	 * failing handler never breaks the event thread.
	 */
	private static Object call(Object target, Method method) {
		try {
			return method.invoke(target);
		} catch (Exception e) {
			logger.error(e, e);
			return null;
		}
	}

	/**
	 * The quit goes on only when the method returns true; false (the user cancelled) keeps the
	 * program running.
	 */
	public static void setQuitHandler(final Object target, final Method method) {
		Desktop.getDesktop().setQuitHandler(new QuitHandler() {
			public void handleQuitRequestWith(QuitEvent e, QuitResponse response) {
				// Only Boolean.TRUE quits; false, null or a failed call cancels the quit.
				if (Boolean.TRUE.equals(call(target, method)))
					response.performQuit();
				else
					response.cancelQuit();
			}
		});
	}

	public static void setAboutHandler(final Object target, final Method method) {
		Desktop.getDesktop().setAboutHandler(new AboutHandler() {
			public void handleAbout(AboutEvent e) {
				call(target, method);
			}
		});
	}

	public static void setOpenHandler(final Object target, final Method method) {
		// The reopen listener is added to the desktop's listeners, not set in place of an earlier
		// one, so repeated calls stack listeners.
		Desktop.getDesktop().addAppEventListener(new AppReopenedListener() {
			public void appReopened(AppReopenedEvent e) {
				call(target, method);
			}
		});
	}
}

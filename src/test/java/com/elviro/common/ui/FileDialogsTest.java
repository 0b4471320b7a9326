/*
 * Checks FileDialogs.showDialog by answering its chooser from a background watcher started before
 * each call; the watcher polls the open windows for a JFileChooser and cancels or approves it on
 * the event thread, and each call of answer handles exactly one dialog.
 */
package com.elviro.common.ui;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Needs a display (the CI script runs the tests under Xvfb); skipped without one.
 */
public class FileDialogsTest {

    /**
     * Depth-first search of the component tree; returns the first chooser met, or null.
     */
    private static JFileChooser find(Component c) {
        if (c instanceof JFileChooser) return (JFileChooser) c;
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) {
                JFileChooser found = find(child);
                if (found != null) return found;
            }
        return null;
    }

    /** Answers the next file dialog that shows, from another thread. */
    private static void answer(final boolean approve) {
        new Thread() {
            public void run() {
                while (true) {
                    for (Window w : Window.getWindows()) {
                        // Only showing windows count, so a hidden window left from an earlier
                        // dialog is skipped.
                        final JFileChooser chooser = w.isShowing() ? find(w) : null;
                        if (chooser != null) {
                            // The chooser is answered on the event thread, where Swing components
                            // must be touched; the watcher then returns and ends.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    if (approve) chooser.approveSelection(); else chooser.cancelSelection();
                                }
                            });
                            return;
                        }
                    }
                    // Polls every 50 ms; an interrupt ends the watcher without answering.
                    try { Thread.sleep(50); } catch (InterruptedException e) { return; }
                }
            }
        }.start();
    }

    /**
     * The timeout ends the test if no dialog ever shows and showDialog keeps waiting.
     */
    @Test(timeout = 30000)
    public void cancelGivesNullAndSaveGivesTheProposedPath() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        // The watcher must run before showDialog, which returns only once its dialog is answered.
        answer(false);
        assertNull(FileDialogs.showDialog(1, ".cfg", "backup", "Export"));
        answer(true);
        String path = FileDialogs.showDialog(1, ".cfg", "backup", "Export");
        // Approving with no file chosen returns the proposed name; only the file name is checked,
        // not the directory.
        assertEquals("backup", new File(path).getName());
    }
}

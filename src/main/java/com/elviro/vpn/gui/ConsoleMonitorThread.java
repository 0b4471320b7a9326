/*
 * Captures everything written to System.out and System.err and shows it line by line in the debug
 * panel. The constructor calls initStreams, which sets the log4j appender named Console to follow
 * the redirected streams and then routes both streams into one PipeBridge whose read end feeds a
 * BufferedReader. run() must be started afterwards to drain that reader.
 */
package com.elviro.vpn.gui;

import app.logging.LogConfig;
import app.pipe.PipeBridge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;

class ConsoleMonitorThread extends Thread {
    private static Logger log = LogConfig.getLogger(ConsoleMonitorThread.class);

    private PipeBridge pipe;

    private BufferedReader consoleReader;

    private PrintStream consoleStream;

    private boolean redirectConsole = true;

    public ConsoleMonitorThread() {
        initStreams();
    }

    /**
     * Redirects System.out and System.err into a pipe that is read by this thread.
     */
    public void initStreams() {
        // If no appender named Console exists, initStreams returns before the pipe is built, so
        // consoleReader stays null and run() ends at its first read with the exception logged.
        ConsoleAppender appender = (ConsoleAppender) Logger.getRootLogger()
                                                            .getAppender("Console");

        if (appender == null) {
            log.error("Can't get Console Appender from log4j config file!");

            return;
        }

        if (redirectConsole) {
            // With follow on, the appender writes to whatever System.out currently is, so log4j
            // output also reaches the pipe after the swap below.
            appender.setFollow(true);
            appender.activateOptions();
        }

        try {
            pipe = new PipeBridge();
            consoleStream = new PrintStream(pipe.getOutputStream());

            if (redirectConsole) {
                System.setOut(consoleStream);
                System.setErr(consoleStream);
            }

            consoleReader = new BufferedReader(new InputStreamReader(
                        pipe.getInputStream()));
        } catch (IOException ioe) {
            log.error(ioe, ioe);
        }
    }

    /**
     * Runs
     */
    @Override
    public void run() {
        try {
            String line;

            // Loops until the pipe's read side reports end of stream, and each complete line is
            // appended to the DebugPanel singleton.
            while ((line = consoleReader.readLine()) != null) {
                DebugPanel.getInstance().appendLog(line);
            }

            log.warn("Console Monitor Thread exited!");
        } catch (Throwable e) {
            log.warn("Console Monitor Thread thrown exception!");
            log.error(e, e);
        }
    }
}

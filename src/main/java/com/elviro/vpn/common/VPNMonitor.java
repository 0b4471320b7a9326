/*
 * Connects the client process and a separate monitor process through a shared-memory file. The
 * client side calls runVPNXMonitorInNewProcess to launch the monitor, then startHeartBeat to write
 * a timestamp every 3 seconds; sendExit and sendRestart write commands. The monitor side, main,
 * polls the file every 2 seconds and restarts vpn-x when heartbeats stop. All of this is active
 * only on Windows with useClientMonitor enabled.
 */
package com.elviro.vpn.common;

import app.file.SharedMemoryFile;
import app.logging.LogConfig;

import com.elviro.common.CommonUtils;
import com.elviro.common.OsDetector;

import java.io.IOException;

import org.apache.log4j.Logger;

public class VPNMonitor {
	private static Logger LOG = LogConfig.getLogger(VPNMonitor.class);
	/**
	 * Each process has its own copy of these statics; the two sides share only this file.
	 */
	private static SharedMemoryFile monitorChannel = new SharedMemoryFile("swap");
	/**
	 * Reads are limited to 1024 bytes per poll.
	 */
	private static byte[] buffer = new byte[1024];
	private static long lastHeartBeat = 0;
	private static boolean exitRequested = false;
	private static boolean restartRequested = false;
	/**
	 * Counts consecutive polls with a stale heartbeat; it is reset once a fresh heartbeat arrives.
	 */
	private static int failCount = 0;

	public static boolean isEnabled() {
		return OsDetector.isWindows() && ConfigManager.getBoolean("useClientMonitor", false); 
	}

	/**
	 * Sets both flags before writing, so the heartbeat loop stops and writes the restart command
	 * once more when it ends.
	 */
	public synchronized static void sendRestart() {
		if (!isEnabled()) {
			return;
		}
		VPNMonitor.LOG.warn("send restart command.");
		try {
			VPNMonitor.restartRequested = true;
			VPNMonitor.exitRequested = true;
			VPNMonitor.monitorChannel.write("restart".getBytes(), false);
		} catch (Exception e) {
			VPNMonitor.LOG.error(e, e);
		}
	}

	public synchronized static void sendExit() {
		if (!isEnabled()) {
			return;
		}
		VPNMonitor.LOG.warn("send exit command.");
		try {
			VPNMonitor.exitRequested = true;
			VPNMonitor.monitorChannel.write("exit".getBytes(), false);
		} catch (Exception e) {
			VPNMonitor.LOG.error(e, e);
		}
	}

	/**
	 * Writes "heartbeat" followed by the current time in milliseconds, which processCommand parses
	 * as a long.
	 */
	public synchronized static void sendHeartBeat() {
		if (!isEnabled()) {
			return;
		}
		try {
			String command = "heartbeat " + System.currentTimeMillis();
			VPNMonitor.monitorChannel.write(command.getBytes(), false);
		} catch (Exception e) {
			VPNMonitor.LOG.error(e, e);
		}
	}

	/**
	 * Launches vpn-x.exe from the working directory on Windows. It sets exitRequested whether or
	 * not the launch succeeds, so the monitor loop then ends.
	 */
	private static void restartVpnX() {
		try {
			if (OsDetector.isWindows()) {
				LOG.warn("restarting vpn-x");
				Runtime.getRuntime().exec(".\\vpn-x.exe");
			}
			VPNMonitor.exitRequested = true;
		} catch (IOException e) {
			VPNMonitor.LOG.warn(e, e);
		}
	}

	private static void processCommand() {
		try {
			int len = VPNMonitor.monitorChannel.read(buffer);
			// A zero-length read means no new command; the heartbeat age is still checked below.
			if (len != 0) {
				String cmd = new String(buffer, 0, len);
				// A restart waits 10 seconds before relaunching vpn-x and then ends the monitor.
				if (cmd.equalsIgnoreCase("restart")) {
					CommonUtils.sleep(10000);
					restartVpnX();
					VPNMonitor.exitRequested = true;
					return;
				} else if (cmd.equalsIgnoreCase("exit")) {
					VPNMonitor.exitRequested = true;
					return;
				} else if (cmd.startsWith("heartbeat")) {
					// For "heartbeat 5000", split(" ")[1] is "5000". A message without a second
					// part throws, and the catch below logs it.
					VPNMonitor.lastHeartBeat = Long.parseLong(cmd.split(" ")[1]);
				} else {
					VPNMonitor.LOG.warn("Can't support this command:" + cmd);
				}
			}

			// No check happens until the first heartbeat arrives. For example, with now 30000 and
			// last 5000 the gap is 25000, above 20000, so failCount goes up.
			if (VPNMonitor.lastHeartBeat != 0) {
				if (Math.abs(System.currentTimeMillis()
						- VPNMonitor.lastHeartBeat) > 20000) {
					VPNMonitor.failCount++;

					// A restart happens on the fourth consecutive stale poll, about 8 seconds of
					// polling after the 20-second limit was first passed.
					if (VPNMonitor.failCount > 3) {
						VPNMonitor.LOG
						.warn("The vpn-x was not stopped normally, monitor will restart vpn-x");
						restartVpnX();
					}
				} else if (VPNMonitor.failCount > 0) {
					VPNMonitor.LOG.warn("Reset monitor failscounter.");
					VPNMonitor.failCount = 0;
				}
			}
		} catch (Exception e) {
			VPNMonitor.LOG.warn(e, e);
		}
	}

	/**
	 * Monitor entry point: polls until a command or a restart sets exitRequested, then exits the
	 * JVM.
	 */
	public static void main(String[] args) {
		VPNMonitor.LOG.info("start monitor!");
		while (!VPNMonitor.exitRequested) {
			processCommand();
			CommonUtils.sleep(2000);
		}

		VPNMonitor.LOG.info("stop monitor!");
		System.exit(0);
	}

	/**
	 * Starts the monitor as a separate JVM running this class's main, with the two jars on the
	 * class path. The separator is ";" on Windows and ":" elsewhere.
	 */
	public static void runVPNXMonitorInNewProcess() {
		if (!isEnabled()) {
			return;
		}
		String classPathPad = OsDetector.isWindows() ? ";" : ":";
		String cmd = "java -cp lib/vpnx.jar" + classPathPad + "lib/log4j.jar "
		+ VPNMonitor.class.getName();
		if (!classPathPad.equals(":")) {
			cmd = cmd.replace(":", classPathPad);
		}
		try {
			VPNMonitor.LOG.info("run vpn client monitor.");
			Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {
			VPNMonitor.LOG.error(e, e);
		}
	}

	/**
	 * The thread keeps sending heartbeats until sendExit or sendRestart sets exitRequested.
	 */
	public static void startHeartBeat() {
		if (!isEnabled()) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				while (!VPNMonitor.exitRequested) {
					VPNMonitor.sendHeartBeat();
					CommonUtils.sleep(3000);
				}

				// The final command written matches the flags: restart if requested, otherwise
				// exit, and it comes after this thread's last heartbeat.
				if (VPNMonitor.restartRequested) {
					VPNMonitor.sendRestart();
				} else if (VPNMonitor.exitRequested) {
					VPNMonitor.sendExit();
				}
			}
		}.start();
	}
}

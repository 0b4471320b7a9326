/*
 * Keeps one shared instance that records which "device" setting and tap provider init prepared the
 * system for, so that needsReinit can tell when either has changed; stop forgets that record.
 * openDevice asks TunTap to open a device, passing a zero-filled name buffer, and stores the name
 * that comes back. start then configures that stored device with shell commands chosen per
 * operating system. start, startQuick and open all take the same path, so the order the code needs
 * is init, then openDevice, then start.
 */
package com.elviro.vpn.common;

import app.logging.LogConfig;
import app.net3.NetUtils;
import i18n.Messages;

import com.elviro.common.OsDetector;
import com.elviro.vpn.common.type.PeerInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

import org.apache.log4j.Logger;

import shell.CommandRunner;

/**
 * Opens the virtual Ethernet device through TunTap and gives it the local peer's virtual address,
 * netmask and the MTU: the server at start, a client once it has logged in.
 */
public class TunDeviceFactory {
	private static Logger logger = LogConfig.getLogger(TunDeviceFactory.class);

	private static TunDeviceFactory instance = new TunDeviceFactory();

	/**
	 * The device setting and tap provider that init prepared for; null until init runs.
	 */
	private String preparedFor = null;

	public static TunDeviceFactory getInstance() {
		return instance;
	}

	/**
	 * A missing "device" property still yields a string, because the null is concatenated as
	 * "null".
	 */
	private static String deviceSetting(Properties props) {
		return props.getProperty("device") + "/" + TunTap.selectTapProvider();
	}

	public boolean needsReinit(Properties props) {
		// Always true before init has run: preparedFor is null then, while the joined string never
		// is.
		return !deviceSetting(props).equals(preparedFor);
	}

	/**
	 * Makes sure the system offers TAP devices (on Linux the tun module gives /dev/net/tun).
	 */
	public void init() {
		if (OsDetector.isLinux() && !new File("/dev/net/tun").exists()) {
			CommandRunner.run("modprobe tun", false);
		}
		preparedFor = deviceSetting(ConfigManager.getProperties());
	}

	/**
	 * Opens the device; the name may come back completed ("tap" gives the next free "tapN").
	 */
	public String resolveDeviceName(String name, boolean verbose) throws IOException {
		return openDevice(name, verbose);
	}

	public String openDevice(String name, boolean verbose) throws IOException {
		TunTap tunTap = TunTap.getInstance();
		// At most 255 name bytes are copied, so at least the last byte stays zero and ends the
		// requested name. A null or empty name sends an all-zero buffer.
		byte[] devName = new byte[256];
		byte[] requested = (name == null ? "" : name).getBytes("UTF-8");
		System.arraycopy(requested, 0, devName, 0, Math.min(requested.length, 255));
		InetAddress address = PeerInfo.getLocalInfo().getBoundAddress();
		// Without a bound address, four zero bytes are passed as the IP.
		byte[] ip = address == null ? new byte[4] : address.getAddress();
		if (tunTap.openDevice(ip, tunTap.getMtu(), 0, devName, verbose ? 1 : 0) < 0) {
			EventMessage.postEventWithDetail(0, -1, Messages.lookup("vpn", "openDeviceError"), null);
			throw new IOException("Can't open the virtual device " + name);
		}
		int length = 0;
		// The returned name ends at the first zero byte, and the scan is also bounded by the
		// buffer length.
		while (length < devName.length && devName[length] != 0) {
			length++;
		}
		String device = new String(devName, 0, length, "UTF-8");
		tunTap.setDeviceName(device);
		logger.info("Opened the virtual device " + device);
		return device;
	}

	/**
	 * Gives the device the local peer's address, netmask and MTU and brings it up.
	 */
	public void start() {
		PeerInfo localPeer = PeerInfo.getLocalInfo();
		TunTap tunTap = TunTap.getInstance();
		String device = tunTap.getDeviceName();
		String address = localPeer.getBoundHostAddress();
		boolean hasAddress = !address.equals("") && !address.equals("0.0.0.0");
		String netmask = localPeer.getNetmask();
		if (OsDetector.isLinux()) {
			run("ip link set dev " + device + " mtu " + tunTap.getMtu());
			if (hasAddress) {
				// 24 stays as the prefix when resolving or converting the netmask throws.
				int prefix = 24;
				try {
					prefix = NetUtils.netmaskPrefixLength(InetAddress.getByName(netmask));
				} catch (Exception e) {
					logger.warn("Bad netmask " + netmask + ", /24 is used.");
				}
				// Flushing first removes addresses left from an earlier start, so the device ends
				// up with just the current one.
				run("ip addr flush dev " + device);
				run("ip addr add " + address + "/" + prefix + " dev " + device);
			}
			run("ip link set dev " + device + " up");
		} else if (OsDetector.isWindows()) {
			// On Windows only the address is set, by the adapter's connection name; the MTU and
			// link state are left unchanged.
			if (hasAddress) {
				CommandRunner.runCommand("netsh interface ip set address name=\"" + tunTap.getConnectionName()
						+ "\" static " + address + " " + netmask, true);
			}
		} else {
			run("ifconfig " + device + (hasAddress ? " " + address + " netmask " + netmask : "") + " mtu "
					+ tunTap.getMtu() + " up");
		}
		logger.info("The virtual device " + device + " is up: " + address + "/" + netmask);
	}

	/**
	 * The same as start; on Windows the server may use it to skip waiting for the adapter.
	 */
	public void startQuick() {
		start();
	}

	/**
	 * Brings up the device that startVpn opened (used when the VPN does not start by itself).
	 */
	public void open() {
		start();
	}

	/**
	 * After the device is closed: the next start prepares the system again.
	 */
	public void stop() {
		preparedFor = null;
	}

	private static void run(String command) {
		// Non-blank output is logged as a warning, and otherwise the result is not checked, so
		// start goes on after a failing step.
		String output = CommandRunner.run(command, false);
		if (output != null && output.trim().length() > 0) {
			logger.warn(command + ": " + output.trim());
		}
	}
}

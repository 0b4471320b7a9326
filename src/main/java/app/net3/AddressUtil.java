/*
 * Decides whether a host name or IP address belongs to this machine, and lists the machine's
 * interface addresses that are missing from a caller's list. The string check takes a shortcut for
 * loopback text. Otherwise it resolves the name and passes it to the InetAddress check, which
 * compares it with the addresses the local host name resolves to.
 */
package app.net3;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

import app.logging.LogConfig;

public class AddressUtil {
	private static Logger logger = LogConfig
			.getLogger(AddressUtil.class);
	/**
	 * 判断给定的包含名字或IP地址的字符串是否为本机地址。
	 *
	 * @param localeAddress
	 *            给定的地址字符串
	 * @return 如果给定的地址字符串是本机地址返回true;否则返回false
	 */
	public static boolean isLocalAddress(String localeAddress) {
		if (localeAddress.startsWith("127.")
				|| localeAddress.equalsIgnoreCase("localhost")) {
			return true;
		}
		InetAddress address = null;
		try {
			// A name that cannot be resolved is logged and reported as not local.
			address = InetAddress.getByName(localeAddress);
			return isLocalAddress(address);
		} catch (UnknownHostException e) {
			logger.error(e,e);
			return false;
		}
	}

	/**
	 * 判断给定的包含名字或IP的以java.net.InetAddress对象的表示方式传递的地址是否表示本机地址。
	 *
	 * @param localeAddress
	 *            给定的包含地址信息的java.net.InetAddress对象
	 * @return 如果localeAddress代表本机地址时返回true;否则或当localeAddress无法识别时返回false。
	 */
	public static boolean isLocalAddress(InetAddress localeAddress) {
		InetAddress[] localAddresses = null;
		try {
			Vector localAddressVector = new Vector();
			// An interface address that the local host name does not resolve to is never matched.
			localAddresses = InetAddress.getAllByName(InetAddress.getLocalHost()
					.getHostName());
			for (int i = 0; i < localAddresses.length; i++) {
				if (localAddresses[i].equals(localeAddress)) {
					return true;
				}
			}
			return false;
		} catch (UnknownHostException e) {
			logger.error(e, e);
			return false;
		}
	}

	public static List listNonLocalAddresses(List localAddresses) {
		try {
			Enumeration enumeration = NetworkInterface.getNetworkInterfaces();
			NetworkInterface netinterface = null;
			Vector remoteAddresses = new Vector();
			while (enumeration.hasMoreElements()) {
				NetworkInterface iface = (NetworkInterface) enumeration.nextElement();
				Enumeration ifaceAddrs = iface.getInetAddresses();
				while (ifaceAddrs.hasMoreElements()) {
					InetAddress address = (InetAddress) ifaceAddrs.nextElement();
					String addressString = address.getHostAddress();
					int localCount = localAddresses.size();
					boolean exists = false;
					for (int i = 0; i < localCount; i++) {
						if (addressString.equals((String) localAddresses.get(i))) {
							exists = true;
							break;
						}
					}
					if (!exists)
						remoteAddresses.addElement(addressString);

				}
			}
			return remoteAddresses;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	public static void testAddress(String adr_s) {
		System.out.println("ready to test address: " + adr_s);
		InetAddress address;
		try {
			address = InetAddress.getByName(adr_s);
			System.out.println("isLocalAddress:" + AddressUtil.isLocalAddress(adr_s));
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}
}

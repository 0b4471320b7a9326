/*
 * Lists consecutive host addresses of a subnet for test peers, using Commons Net SubnetUtils.
 */
package peer;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.net.util.SubnetUtils;

/**
 * Addresses for test peers.
 */
public class PeerInfoFactory {

	/**
	 * Up to count host addresses of the subnet (by mask) that holds start, from start on.
	 */
	public static List<String> generatePeers(String mask, String start, int count) {
		List<String> hosts = Arrays.asList(new SubnetUtils(start, mask).getInfo().getAllAddresses());
		int from = hosts.indexOf(start);
		return hosts.subList(from, Math.min(from + count, hosts.size()));
	}
}

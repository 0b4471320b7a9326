/*
 * Checks the NAT rule that RouteManager.writeNatRules writes to nat/nat-rules under the working
 * directory, for an interface and a subnet in prefix form.
 */
package net.soltezo;

import static org.junit.Assert.*;

import app.net3.NetUtils;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.Test;

public class RouteManagerTest {

	@Test
	public void theNatRuleHidesTheInternalSubnetBehindTheExternalInterface() throws Exception {
		File dir = new File("nat");
		// Remembers whether the nat directory already existed, so cleanup removes only what this
		// test created.
		boolean made = !dir.exists();
		File rules = new File(dir, "nat-rules");
		try {
			// the internal subnet as the NAT settings take it from the internal interface's address
			String subnet = NetUtils.networkAddress("192.168.50.7", "255.255.255.0") + "/"
					+ NetUtils.netmaskPrefixLength(InetAddress.getByName("255.255.255.0"));
			RouteManager.writeNatRules("en1", subnet);
			assertEquals("nat on en1 from 192.168.50.0/24 to any -> (en1)\n", new String(Files.readAllBytes(rules.toPath()), "UTF-8"));
		} finally {
			if (made) {
				rules.delete();
				dir.delete();
			}
		}
	}
}

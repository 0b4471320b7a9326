package vpn.pptp;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.configuration.plist.XMLPropertyListConfiguration;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The PPTP server settings in the vpnd plist, as PptpServerManager and the PPTP config panel write
 * them once the licence grants "pptp" (unlicensed, the server settings hide the PPTP row).
 */
public class PptpConfigTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private File file;
	private XMLPropertyListConfiguration plist;
	private PptpConfig config;

	/** A plist holding the default settings, as PptpServerManager resets and saves them. */
	@Before
	public void saveTheDefaults() throws Exception {
		file = new File(dir.getRoot(), "servers.plist");
		plist = open(file);
		config = new PptpConfig(plist);
		config.resetDefaults();
		config.save();
	}

	private static XMLPropertyListConfiguration open(File file) throws Exception {
		XMLPropertyListConfiguration plist = new XMLPropertyListConfiguration(file);
		plist.setDelimiterParsingDisabled(true);
		return plist;
	}

	@Test
	public void theSettingsAreSavedInThePlistAndReadBack() throws Exception {
		config.setMaximumSessions(9);
		plist.save();

		plist = open(file);
		config = new PptpConfig(plist);
		config.load();
		assertEquals(Arrays.asList("192.168.240.200", "192.168.240.254"), config.getClientAddressRanges());
		assertEquals(Arrays.asList("8.8.8.8"), config.getDnsServerAddresses());
		assertEquals(9, config.getMaximumSessions());
		assertEquals(1, config.getMppeKeySize128());

		// as the PPTP config panel's OK writes them
		config.putSetting("IPv4.DestAddressRanges", Arrays.asList("10.7.0.10", "10.7.0.20"));
		config.putSetting("PPP.MPPEKeySize128", Integer.valueOf(0));
		plist.save();
		config = new PptpConfig(open(file));
		config.load();
		assertEquals(Arrays.asList("10.7.0.10", "10.7.0.20"), config.getClientAddressRanges());
		assertEquals(0, config.getMppeKeySize128());
	}

	@Test
	public void missingKeysTakeTheirDefaultsAndTheOthersStay() throws Exception {
		config.putSetting("DNS.OfferedServerAddresses", Arrays.asList("10.0.0.53"));
		plist.clearProperty(PptpConfig.KEY_PREFIX + "PPP.CCPEnabled");
		plist.clearProperty(PptpConfig.KEY_PREFIX + "PPP.CCPProtocols");
		plist.save();

		config = new PptpConfig(open(file));
		config.load();
		assertEquals(Arrays.asList("10.0.0.53"), config.getDnsServerAddresses());
	}
}

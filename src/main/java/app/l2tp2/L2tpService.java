/*
 * Starts the L2TP/IPsec service. startService waits the given delay on a background thread and
 * then calls initialize. initialize starts ARP processing and loads the local address, MAC, server
 * address, preshared key and DNS settings into NetworkSettings. It then installs L2tpLoginHandler
 * on the adapter and starts the service. Once a call has finished, started makes repeated calls
 * return at once.
 */
package app.l2tp2;

import app.ike.ServiceStarter;
import app.logging.LogConfig;
import com.elviro.common.ByteUtils;

import com.elviro.common.CommonUtils;
import com.elviro.common.NetworkSettings;
import com.elviro.vpn.common.ConfigManager;
import com.elviro.vpn.common.type.PeerInfo;

import net.milenex.ArpProcessor;
import net.milenex.L2tpAdapter;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public class L2tpService {
	private static Logger log = LogConfig.getLogger(L2tpService.class);

	private static boolean started=false;
	
	public static boolean isL2tpEnabled()
	{

		// Enabled unless enableL2TP is configured false.
		return ConfigManager.getBoolean("enableL2TP",true);
	}
	public static void initialize()
	{
		if(started)
		{
			return;
		}
		
		ArpProcessor.getInstance().startThread();
		
		// NetworkSettings takes the local peer's bound address and MAC before any configuration is
		// read.
		NetworkSettings.getInstance().setLocalAddress(PeerInfo.getLocalInfo().getBoundAddress());
		NetworkSettings.getInstance().setMacBytes(PeerInfo.getLocalInfo().getMacAddress());
		if(log.isDebugEnabled())
		{
			log.debug("local mac address:"+ByteUtils.toHex(PeerInfo.getLocalInfo().getMacAddress(),":"));
		}
		try{
			String serverBindIP=ConfigManager.getValue("l2tp.serverBindIP");
			// A missing or blank l2tp.serverBindIP is thrown as UnknownHostException to share the
			// catch below; initialize then returns with started still false.
			if(serverBindIP==null || serverBindIP.trim().isEmpty())
			{
				throw new UnknownHostException("Please configure local real IP in configuration file first.");
			}
			NetworkSettings.getInstance().setRemoteAddress(InetAddress.getByName(serverBindIP));
			NetworkSettings.getInstance().setCode(ConfigManager.getEncryptedValue("l2tp.PresharedKey", "12345678"));
			NetworkSettings.getInstance().setDnsServer(ConfigManager.getValueOrDefault("l2tp.dns1","8.8.8.8"));
			NetworkSettings.getInstance().setRouter(ConfigManager.getValueOrDefault("l2tp.dns2","4.4.4.4"));
		}
		catch(UnknownHostException uhe)
		{
			log.error(uhe,uhe);
			return;
		}
		// The handler is installed before ServiceStarter.start so that every session is checked by
		// L2tpLoginHandler.
		L2tpAdapter.getInstance().setHandler(new L2tpLoginHandler());
		ServiceStarter.start();
		
		started=true;
	}

	public static void startService(final long sleepMillis)
	{
		log.info("Start L2TP(IPsec) service.");
		NetworkSettings.setDebugMode(true);
		// initialize in the background after the given delay
		new Thread(){
			public void run()
			{
				CommonUtils.sleep(sleepMillis);
				L2tpService.initialize();
			}
		}.start();
		
	}
	public static void stopService()
	{
		log.info("Stop L2TP(IPsec) service.");
	}
}

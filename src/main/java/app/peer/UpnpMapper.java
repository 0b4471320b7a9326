/*
 * Asks the router, through PortMappingManager, to forward each configured listener port, and does
 * so on a background thread when the enableUPNP setting is on.
 */
package app.peer;

import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.ConfigManager;

import app.logging.LogConfig;
import app.net3.Endpoint;
import app.portmap.PortMappingEntry;
import app.portmap.PortMappingManager;
import app.portmap.TransportProtocol;

import java.util.Iterator;
import java.util.List;

import net.mirenex.RouterException;

import org.apache.log4j.Logger;

public class UpnpMapper
{

	private static Logger log = LogConfig.getLogger(UpnpMapper.class);

	public static void mapPorts()
	{
		List allListeners = ClientSettings.getInstance().getListeners();
		PortMappingEntry[] entries = new PortMappingEntry[allListeners.size()];
		int index = 0;
		for (Iterator i = allListeners.iterator(); i.hasNext();)
		{
			Endpoint ep = (Endpoint) i.next();
			PortMappingEntry pme = new PortMappingEntry();
			// External and internal port are the same, so the router forwards each listener's own
			// port number.
			pme.setExternalPort(ep.getPort());
			pme.setInternalPort(ep.getPort());
			// Any protocol name containing "tcp" in any case maps to TCP, e.g. "TCP" or "tcp6";
			// anything else, e.g. "udp", maps to UDP.
			if (ep.getProtocol().toLowerCase().indexOf("tcp") >= 0)
			{
				pme.setProtocol(TransportProtocol.TCP);
			}
			else
			{
				pme.setProtocol(TransportProtocol.UDP);
			}
			pme.setEnabled(true);
			entries[index] = pme;
			index++;
		}
		try
		{
			PortMappingManager.getInstance().addPortMappings(null, entries);
		}
		catch (RouterException e)
		{
			// The failure is only logged and not passed on to the caller.
			log.error(e, e);
		}
	}

	public static void startIfEnabled()
	{
		if (ConfigManager.getBoolean("enableUPNP", false))
		{
			// Mapping runs on its own thread so the router exchange does not hold up the caller;
			// the setting defaults to off.
			new Thread()
			{
				@Override
				public void run()
				{
					mapPorts();
				}
			}.start();
		}
	}
}

/*
 * Configures host IP forwarding, NAT and static routes, picking per platform through OsDetector
 * between shell commands (sysctl, /proc, ndd, route, netsh, pfctl, natd, ipfw) and the Windows
 * registry. installClientRoutes swaps the route set held in ClientSettings: clearRoutes removes
 * the installed routes and empties the list, parseClientRoutes loads the new ones, and
 * restoreRoutes installs them. Each route field is checked against a character pattern before it
 * goes into a command string. registryOperator is shared static state, opened on first Windows use
 * and reused.
 */
package net.soltezo;

import shell.CommandRunner;

import com.elviro.common.CommonUtils;
import com.elviro.common.OsDetector;
import com.elviro.common.nativetool.windows.RegistryException;
import com.elviro.common.nativetool.windows.RegistryOperator;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.ConfigManager;
import com.elviro.vpn.common.TunTap;
import com.elviro.vpn.common.type.PeerInfo;

import i18n.Messages;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import app.logging.LogConfig;

import org.apache.log4j.Logger;

public class RouteManager {
	private static Logger logger = LogConfig.getLogger(RouteManager.class);
	private static final String windowsRouterKey = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\Tcpip\\Parameters";
	/**
	 * Opened on first use by either forwarding method on Windows and kept for later calls.
	 */
	public static RegistryOperator registryOperator = null;
	
	
	/**
	 * Any output containing the character 0 counts as disabled, so "net.inet.ip.forwarding: 1"
	 * yields true and "net.inet.ip.forwarding: 0" yields false; null output also yields false.
	 */
	public static boolean isIpForwardingEnabled() throws Exception{
		if( OsDetector.isMac() || OsDetector.isFreeBsd()){
			String ret = CommandRunner.runCommand("sysctl net.inet.ip.forwarding",true,true);
			if(ret==null||ret.trim().indexOf("0")>=0)
				return false;
			else
				return true;
		}else if(OsDetector.isLinux()){
			String ret = CommandRunner.run("cat /proc/sys/net/ipv4/ip_forward",true);
			if(ret==null||ret.trim().indexOf("0")>=0)
				return false;
			else
				return true;
		}else if(OsDetector.isWindows()){
			
			try{
				if(registryOperator==null)
					registryOperator = new RegistryOperator(windowsRouterKey,true);
			}catch(RegistryException ex){
				logger.error("Open windows register error!"+ex.getLocalizedMessage());
			}
			// Any nonzero IPEnableRouter value counts as enabled.
			int ipEnable = registryOperator.load("IPEnableRouter",0);
			if(ipEnable==0)
				return false;
			else
				return true;
		}else{
			// Solaris and unknown platforms report forwarding as off here, although
			// setIpForwarding can change it on Solaris.
			return false;
		}
	}
	
	/**
	 * Unsupported platforms only log a warning; on Windows the registry value is written as 1 or
	 * 0.
	 */
	public static void setIpForwarding(boolean enable)throws Exception{
		if( OsDetector.isMac() || OsDetector.isFreeBsd()){
			if(enable)
				CommandRunner.run("sysctl -w net.inet.ip.forwarding=1",false);
			else
				CommandRunner.run("sysctl -w net.inet.ip.forwarding=0",false);
					
		}else if(OsDetector.isLinux()){
			if(enable)
				CommandRunner.run("echo \"1\" > /proc/sys/net/ipv4/ip_forward ",true);
			else
				CommandRunner.run("echo \"0\" > /proc/sys/net/ipv4/ip_forward ",true);
		}else if(OsDetector.isSolaris()){
			if(enable)
				CommandRunner.run("ndd -set /dev/ip ip_forwarding 1 ",true);
			else
				CommandRunner.run("ndd -set /dev/ip ip_forwarding 0 ",true);
		}else if(OsDetector.isWindows()){
			try{
				if(registryOperator==null)
					registryOperator = new RegistryOperator(windowsRouterKey,true);
			}catch(RegistryException ex){
				logger.error("Open windows register error!"+ex.getLocalizedMessage());
			}
			registryOperator.save("IPEnableRouter",enable?1:0);
		}else{
			logger.warn("Cann't support this platform's route configuration");
		}
	}

	public static void writeNatRules(String interfaceName,String subnet){
		String f = "nat on %s from %s to any -> (%s)";
		String ruleFile="./nat/nat-rules";
		try{
			new File("./nat").mkdirs();
			FileWriter writer = new FileWriter(ruleFile,false);
			writer.write(String.format(f,interfaceName,subnet,interfaceName));
			writer.write("\n");
			writer.close();
			
		}catch(IOException ex){
			logger.error(ex,ex);
		}
	}
	
	public static void configureNat(String interfaceName,boolean enable) {
		
		// Checked before the plain isMac branch, because newer macOS also satisfies isMac; this pf
		// path takes the interface from the rule file, not from interfaceName.
		if(OsDetector.isMacOsAtLeast("10.10")){
			if(enable){
				// pf is disabled and fully flushed before the rule file is loaded and enabled, so
				// earlier pf rules do not remain.
				CommandRunner.run("pfctl -d",true);
				CommonUtils.sleep(10);
				CommandRunner.run("pfctl -F all",true);
				CommonUtils.sleep(10);
				CommandRunner.run("pfctl -f ./nat/nat-rules -e",true);
			}else{
				CommandRunner.run("pfctl -d",true);
			}
		}else if(OsDetector.isMac() || OsDetector.isFreeBsd()){
			// Older macOS and FreeBSD start natd on the interface, flush ipfw, then divert all
			// traffic through that interface; disabling just kills natd.
			if(enable){
				CommandRunner.runCommand("natd -interface " + interfaceName,
						true, true);
				CommandRunner.runCommand("ipfw -f flush", true, true);
				CommandRunner.runCommand("ipfw add divert natd all from any to any via "
						+ interfaceName, true, true);
			}else{
				CommandRunner.runCommand("killall natd ", true, true);
			}
		}else {
			logger.warn("Cann't support this platform's NAT configuration");
		}
	}
	
	public static void addRoute(RouteEntry e) {
		applyRoute(e, false);
	}
	public static void setDefaultRoute(RouteEntry e){
		if(!isRouteArgument(e.getGateway())){
			logger.warn("Invalid route entry:"+e);
			return;
		}
		String cmd = "netsh interface ip set route 0.0.0.0/0 \""+TunTap.getInstance().getDefaultGatewayAdapterIndex()
				+"\" "+e.getGateway()+"  metric="+e.getMetric();
		logger.info("vista/7 set default route:"+e);
		CommandRunner.runCommand(cmd,false,false);
	}
	public static void applyRoute(RouteEntry e, boolean changeOnly) {
		if(!isRouteEntryValid(e)){
			logger.warn("Invalid route entry:"+e);
			return;
		}
		String flag=" -net ";
		boolean isHost=false;
		if(e.getNetmask().equals("255.255.255.255")){
			isHost=true;
			flag=" -host ";
		}
			
		String cmd="";
		if(OsDetector.isMac() || OsDetector.isFreeBsd()){

			if(e.getDestination().equals("0.0.0.0")){
				if(changeOnly)
					cmd = "route -n "+(changeOnly?" change ":" add ")+" default "+e.getGateway();
				else
					cmd = "route -n "+" add "+" default "+e.getGateway();
			}else{
				cmd = "route -n add "+flag+e.getDestination()+" "+e.getGateway()
						+(isHost?"":(e.getDestination().equals("0/1")?"":" "+e.getNetmask()));
			}
			
			if(OsDetector.isMac()){
				CommandRunner.runCommand(cmd,false,false);
			}else{
				CommandRunner.runCommand(cmd,false,false);
			}
		}else if(OsDetector.isLinux()){
			cmd = "route -n add "+flag+e.getDestination()+" gw "+e.getGateway()+(isHost?"":" netmask "+e.getNetmask());
			if(e.getMetric()!=0)
				cmd = cmd + " metric "+e.getMetric();
			CommandRunner.run(cmd,false);
		}else if(OsDetector.isSolaris()){
			cmd = "route -n add "+flag+e.getDestination()+" "+e.getGateway()+(isHost?"":" netmask "+e.getNetmask());
			if(e.getMetric()!=0)
				cmd = cmd + "  "+e.getMetric();
			CommandRunner.run(cmd,false);
		}else if(OsDetector.isWindows()){
			// changeOnly uses a persistent change, otherwise an add.
			cmd = "route "+(changeOnly?" -p change ":" add ")+e.getDestination()+" MASK "+e.getNetmask()+" "+e.getGateway();
			if(e.getMetric()!=0)
				cmd = cmd + " metric "+e.getMetric();
			// Default-adapter entries pin IF to the default gateway adapter when its index is 0 to
			// 99; other entries pin the tunnel adapter when its index is 1 to 99; outside those
			// ranges no IF is added.
			if(e.isDefaultAdapter()){
				if(TunTap.getInstance().getDefaultGatewayAdapterIndex()>=0&&TunTap.getInstance().getDefaultGatewayAdapterIndex()<100){
					cmd = cmd +" IF "+TunTap.getInstance().getDefaultGatewayAdapterIndex();
				}
			}else{
				if(TunTap.getInstance().getAdapterIndex()>0&&TunTap.getInstance().getAdapterIndex()<100)
					cmd = cmd +" IF "+TunTap.getInstance().getAdapterIndex();
			}
			CommandRunner.run(cmd,false);
		}else{
			logger.warn("Cann't support this platform's route configuration");
		}
		
		// On an unsupported platform the logged command is empty.
		if(logger.isDebugEnabled()){
			logger.debug("run route add command:"+cmd);
		}
		
		
	}

	/**
	 * Mirrors applyRoute's validation and host/net choice; on Windows a host route is deleted
	 * without naming its gateway.
	 */
	public static void deleteRoute(RouteEntry e) {
		if(!isRouteEntryValid(e)){
			logger.warn("Invalid route entry:"+e);
			return;
		}
		String flag=" -net ";
		boolean isHost=false;
		if(e.getNetmask().equals("255.255.255.255")){
			isHost=true;
			flag=" -host ";
		}
			
		String cmd="";
		if(OsDetector.isMac() || OsDetector.isFreeBsd()){
			cmd = "route -n delete "+flag+e.getDestination()+" "+e.getGateway()+(isHost?"":" "+e.getNetmask());
			CommandRunner.runCommand(cmd,false,true);
		}else if(OsDetector.isLinux()){
			cmd = "route -n del "+flag+e.getDestination()+" gw "+e.getGateway()+(isHost?"":" netmask "+e.getNetmask());
			CommandRunner.run(cmd,false);
		}else if(OsDetector.isSolaris()){
			cmd = "route -n delete "+flag+e.getDestination()+" "+e.getGateway()+(isHost?"":" netmask "+e.getNetmask());
			CommandRunner.run(cmd,false);
		}else if(OsDetector.isWindows()){
			if(e.getNetmask()!=null&&e.getNetmask().equals("255.255.255.255"))
				cmd = "route delete "+e.getDestination()+" MASK "+e.getNetmask()+" ";
			else
				cmd = "route delete "+e.getDestination()+" MASK "+e.getNetmask()+" "+e.getGateway();
			
			CommandRunner.run(cmd,false);
		}else{
			logger.warn("Cann't support this platform's route configuration");
		}
		
		if(logger.isDebugEnabled()){
			logger.debug("run route delete command:"+cmd);
		}
		
		
		logger.info("delete route:"+e);
	}

	/**
	 * Reinstalls every ClientSettings route. Default entries are held back on all platforms but
	 * macOS, where the existing default is first changed and then also added. When several default
	 * entries exist, the last one supplies defaultEntry and metric.
	 */
	public static void restoreRoutes(){
		List<RouteEntry> routes = ClientSettings.getInstance().getClientRoutes();
		int len = routes.size();
		boolean hasDefaultRoute=false;
		RouteEntry defaultEntry = null;
		int metric = 0;
		for(int i= 0;i<len;i++){
			RouteEntry e = routes.get(i);
			if(e.getDestination().equals("0.0.0.0")){
				hasDefaultRoute=true;
				defaultEntry = e;
				metric = e.getMetric();
				// only the Mac adds the default route here
				if(!OsDetector.isMac()){
					continue;
				}
				//route change default
				applyRoute(e, true);
			}
			addRoute(e);
		}
		
		// Pins a host route for the local peer's gateway address through TunTap's defaultGateway
		// at metric 20; a null gateway address returns early and skips the Windows default step
		// too.
		if(hasDefaultRoute&&(OsDetector.isWindows()||OsDetector.isMac())){
			PeerInfo localInfo = PeerInfo.getLocalInfo();
			if(localInfo.getGatewayAddress()==null)
				return;
			RouteEntry routeEntry = new RouteEntry(localInfo.getGatewayAddress().getHostAddress(),"255.255.255.255",TunTap.getInstance().defaultGateway,20);
			routeEntry.setOnLink(true);
			addRoute(routeEntry);
			if(OsDetector.isMac()){
			}
			if(OsDetector.isWindows()){
				// push the existing default route back by 5000 metric, then add the configured default route
				RouteEntry tmp = new RouteEntry("0.0.0.0","0.0.0.0",TunTap.getInstance().defaultGateway,metric+5000);
				tmp.setOnLink(true);
				applyRoute(tmp, true);
				addRoute(defaultEntry);
			}
		}
		
	}
	/**
	 * Installs the client routes that the server hands out at login (the value of
	 * ProtocolConstants.CLIENT_ROUTE_LIST, in RouteEntry's config form) in place of those of an
	 * earlier login.
	 */
	synchronized public static void installClientRoutes(String routeList){
		// Runs under the class lock together with clearRoutes, so two logins cannot interleave;
		// clearing must come first, because it reads the old list before it is replaced.
		clearRoutes();
		ClientSettings.getInstance().parseClientRoutes(routeList);
		restoreRoutes();
	}

	/**
	 * On macOS a default entry is pointed back at TunTap's defaultGateway and applied as add and
	 * then change instead of being deleted; only Windows deletes default entries. The entry's
	 * gateway is overwritten in place.
	 */
	synchronized public static void clearRoutes(){
		List<RouteEntry> routes = ClientSettings.getInstance().getClientRoutes();
		int len = routes.size();
		for(int i= 0;i<len;i++){
			boolean isDefault = false;
			RouteEntry e = routes.get(i);
			
			if(e.getDestination().equals("0.0.0.0")){
				isDefault=true;
				if(OsDetector.isMac()){
					e.setGateway(TunTap.getInstance().defaultGateway);
					applyRoute(e, false);
					applyRoute(e, true);
				}
			}
			if(OsDetector.isWindows()||!isDefault)
				deleteRoute(e);
		}
		routes.clear();
		ClientSettings.getInstance().parseClientRoutes("");
	}

	/**
	 * Forwarding follows enableIPRouter, and failures there are logged without stopping the NAT
	 * step. NAT is handled only on macOS and FreeBSD, and enabling it needs a non-blank
	 * natInterface, otherwise a warning is logged and nothing changes.
	 */
	public static void applySettings() {
		boolean applyNAT = ConfigManager.getBoolean("enableNAT", false);
		boolean isServer = ConfigManager.getBoolean("enableIPRouter", false);
		
		try{
			if(isServer){
				RouteManager.setIpForwarding(true);
			}else{
				RouteManager.setIpForwarding(false);
			}
		}catch(Exception ex){
			logger.error(ex,ex);
		}
		
		if(OsDetector.isMac() || OsDetector.isFreeBsd()){
			if(applyNAT){
				String device =  ConfigManager.getValueOrDefault("natInterface", "").trim();
				if(device.equals("")){
					logger.warn(Messages.lookup("vpn", "setNATInterfaceFirst"));
					return;
				}
				RouteManager.configureNat(device,true);
			}else{
				RouteManager.configureNat("",false);
			}
		}
		
	}
	
	/**
	 * All three fields must pass; null fields pass the pattern.
	 */
	private static boolean isRouteEntryValid(RouteEntry e){
		return isRouteArgument(e.getDestination())
				&& isRouteArgument(e.getNetmask())
				&& isRouteArgument(e.getGateway());
	}
	
	private static boolean isRouteArgument(String value){
		return value==null || value.matches("([A-Za-z0-9.:/%_#][A-Za-z0-9.:/%_#-]*)?");
	}
	
	/**
	 * Failures are printed to standard error instead of the logger.
	 */
	public static void enableForwarding(String[] args){
		try{
			setIpForwarding(true);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	
}

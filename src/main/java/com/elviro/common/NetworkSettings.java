/*
 * Keeps one shared, eagerly created set of network parameters: local and remote address, MAC,
 * gateway, DNS server, router and a code. They start at fixed literal defaults and change only
 * through setters. A separate static helper returns the "configure.properties" SettingStore, and a
 * static flag holds debug mode.
 */
package com.elviro.common;

import app.peer.MacAddress;

import app.logging.LogConfig;
import app.settings.SettingStore;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public class NetworkSettings {
	private static Logger logger = LogConfig.getLogger(NetworkSettings.class);
	
	public static SettingStore loadConfiguration(){
		return SettingStore.getInstance("configure.properties");
	}
	
	private InetAddress remoteAddress;
	private InetAddress localAddress;
	private String macAddress;
	private MacAddress mac;
	private String gatewayMac = "02:00:00:00:00:01";
	private String gateway = "192.168.0.1";
	private String dnsServer = "114.114.114.114";
	private String router = "192.168.1.1";
	private String code = "12345678";
	private static NetworkSettings instance = new NetworkSettings();
	private static boolean debugMode = false;
	
	public static boolean isDebugMode() {
		return debugMode;
	}
	public static void setDebugMode(boolean debugMode) {
		NetworkSettings.debugMode = debugMode;
	}

	/**
	 * The IP literals are parsed without a name lookup. If UnknownHostException is thrown anyway,
	 * the remaining assignments are skipped: mac stays null, and gatewayMac and gateway keep their
	 * field defaults.
	 */
	private NetworkSettings() {
		try {
			localAddress = InetAddress.getByName("192.168.1.88");
			
			remoteAddress = InetAddress.getByName("192.168.1.88");
			
			macAddress = "02-00-00-00-00-02";
			mac = MacAddress.parse(macAddress);
			
			gatewayMac = "02:00:00:00:00:01";
			gateway = "192.168.0.1";
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}
	
	public static NetworkSettings getInstance() {
		return instance;
	}
	
	public InetAddress getLocalAddress() {
		return localAddress;
	}
	
	public void setLocalAddress(InetAddress localAddress) {
		this.localAddress = localAddress;
	}

	public String getLocalHostAddress() {
		return localAddress.getHostAddress();
	}
	
	public MacAddress getMac() {
		return mac;
	}
	
	/**
	 * Updates the text and the parsed form together, so getMac matches the new string.
	 */
	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
		this.mac = MacAddress.parse(this.macAddress);
	}
	
	/**
	 * Only the parsed form changes; the macAddress string keeps its earlier value.
	 */
	public void setMacBytes(byte [] mac){ 
		this.mac = MacAddress.parse(mac);
	}
	
	
    public String getGatewayMac() {
		return gatewayMac;
	}
	public void setGatewayMac(String gatewayMac) {
		this.gatewayMac = gatewayMac;
	}
	public String getGateway() {
		return gateway;
	}
	public void setGateway(String gateway) {
		this.gateway = gateway;
	}
	public String getDnsServer() {
		return dnsServer;
	}
	public void setDnsServer(String dnsServer) {
		this.dnsServer = dnsServer;
	}
	public String getRouter() {
		return router;
	}
	public void setRouter(String router) {
		this.router = router;
	}
	public InetAddress getRemoteAddress() {
		return remoteAddress;
	}
	public void setRemoteAddress(InetAddress remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}

/*
 * Forwards DDNS updates to JalreroClient and looks the hostname up through it. update remembers
 * the hostname before calling out, so a later fetchIp resolves the most recently requested name,
 * even if that update failed.
 */
package app.ddns;

import app.logging.LogConfig;

import org.apache.log4j.Logger;

import app.jalrero.JalreroClient;

/**
 * Proxy class that delegates DDNS updates and lookups to the JALRERO client.
 */
@SuppressWarnings("restriction")
public class ProxyDdnsClient implements DdnsUpdater{

	private static Logger log=LogConfig.getLogger(ProxyDdnsClient.class);
	private static ProxyDdnsClient instance=null;
	private String lastHostname="";
	public static ProxyDdnsClient getInstance()
	{
		if(instance==null)
			instance=new ProxyDdnsClient();
		return instance;
	}
	private ProxyDdnsClient(){
		
	}
	
	/**
	 * serverHost and port are ignored; any exception becomes NOT_SET.
	 */
	public int update(String serverHost, int port, String ddnsName,String username, String password) {
		int result=0;
		try {			
			lastHostname=ddnsName;
			result=JalreroClient.getInstance().updateRecord(ddnsName, username, password);			
		} catch (Exception e2) {			
			result=DdnsUpdater.NOT_SET;			
		}		
		return result;
	}
	
	public String fetchIp(){
		try {
			// Before any update, the name looked up is the empty string; failures return an empty
			// string, not null.
			return JalreroClient.getInstance().resolve(this.lastHostname, true);
		} catch (Exception e) {
			log.error(e);
			return "";
		}
	}
	

	public static void main(String[] args){
		
	}


}

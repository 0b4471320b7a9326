/*
 * Runs the same detect-compare-send DynDNS cycle as DynDnsClient with a narrower setup: one fixed
 * address-check URL, a page that must contain the text "Current IP Address: ", and an up-to-date
 * test based only on the history file, with no DNS lookup. The history file dyndnshistory.dat has
 * the same name as DynDnsClient's, so both classes read and overwrite the same record when run
 * from the same working directory. update copies its arguments into fields, runs the cycle and
 * always returns 0.
 */
package app.ddns;

import app.logging.LogConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

   public class LegacyDynDnsClient implements DdnsUpdater{

	/**
	 * Logs under DynDnsClient's logger category, so output from the two classes is not told apart
	 * by logger name.
	 */
	private static Logger log=LogConfig.getLogger(DynDnsClient.class);
  private String detectedIp;	
	private String serverHost="members.dyndns.org";
	private int serverPort=443;
	private String credentials="test:test";
	private String hostname="test.dyndns.org";
	
	private String wildcard="ON";
	private String mx="NOCHG";
	private String userAgent="JavaDynClientv1.0 ";
	private String ipCheckUrl="http://checkip.dyndns.com";
	
	private static DynDnsClient instance=null;
	
	/**
	 * Creates and caches a DynDnsClient, kept in this class's own static field and separate from
	 * the object DynDnsClient.getInstance() returns.
	 */
	public static DynDnsClient getInstance()
	{
		if(instance==null)
			instance=new DynDnsClient();
		return instance;
	}
	
	private void sendUpdate(String getLine,String hostLine,String authLine,String userAgent){
		  Socket          s=null;
		  BufferedReader  in=null;
		  PrintWriter     out=null;
		  try{
		  	if(serverPort==443)
		  	{
		  		 // A default TLS factory is fetched on every call rather than cached.
		  		 SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
			  	 SSLSocket ssl = (SSLSocket) factory.createSocket(serverHost,  serverPort);
			  	 ssl.startHandshake();
			  	 s=ssl;
		  	}
		  	else
		  		s=new Socket(serverHost,  serverPort);
			
		    out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(s.getOutputStream())));
		    in = new BufferedReader(new InputStreamReader(s.getInputStream()));
		    // Request lines end with println; the empty line terminates the header block.
		    out.println(getLine);
		    out.println(hostLine);
		    out.println(authLine);		    
		    out.println(userAgent);
		    out.println();
		    out.flush();		    
		    String str;
		    StringBuffer sb=new StringBuffer();
		    // Reads to end of stream, appending CRLF after each line.
		    while((str=in.readLine())!=null) {sb.append(str+"\r\n");}
		    if(log.isDebugEnabled()) log.debug(sb.toString());
		    /**
		     * !donator   the user is not a dyndns.com credited user
				notfqdn   The hostname specified is not a fully-qualified domain name (not in the form hostname.dyndns.org or domain.com).
				nohost   The hostname specified does not exist in this user account (or is not in the service specified in the system parameter)
				numhost   Too many hosts (more than 20) specified in an update. Also returned if trying to update a round robin (which is not allowed)
				abuse   The hostname specified is blocked for update abuse.
				badagent   The user agent was not sent or HTTP method is not permitted (we recommend use of GET request method). 
				dnserr   Dyndns.com DNS error encounteredr
				911   There is a problem or scheduled maintenance on our side.
		     */
		    if(sb.indexOf("good")<0&&sb.indexOf("nochg")<0)
		    {
		    	// A reply without good or nochg is written to history, so the next comparison
		    	// mismatches and the update is retried; the keyword checks below only choose the
		    	// log message, and the first match wins.
		    	saveHistory(sb.toString());
		    	if(sb.indexOf("badauth") >= 0)
		   		log.error("DDNS user name or password error!Please check.");
		    	else
			  if(sb.indexOf("!donator") >= 0)
				  	   {
			    			log.error("the user is not a dyndns.com credited user");
			    		}else
			    if(sb.indexOf("notfqdn") >= 0)
			    	 {
			    		log.error("The hostname specified is not a fully-qualified domain name (not in the form hostname.dyndns.org or domain.com).");
			    	}else
				  if(sb.indexOf("nohost") >= 0){
					  log.error("The hostname specified does not exist in this user account (or is not in the service specified in the system parameter)");
				  }else
				  if(sb.indexOf("numhost") >= 0){
					  log.error("Too many hosts (more than 20) specified in an update. Also returned if trying to update a round robin (which is not allowed)");
				  }else
				  if(sb.indexOf("abuse") >= 0){
					  log.error("The hostname specified is blocked for update abuse.");
				  }else
				  if(sb.indexOf("badagent") >= 0){
					  log.error("The user agent was not sent or HTTP method is not permitted (we recommend use of GET request method). ");
				  }else
				  if(sb.indexOf("dnserr") >= 0){
					  log.error("Dyndns.com DNS error encounteredr");
				  }else
				  if(sb.indexOf("911") >= 0){
					  log.error("There is a problem or scheduled maintenance on our side.");
				  }
		    }
			// An exception anywhere above skips these closes and is only printed to standard
			// error; the finally block still closes the socket, and history is left unchanged.
			in.close();
			out.close();
		  }catch(Exception ex){ex.printStackTrace();}
		  finally{ try{ if(s!=null) s.close(); }catch(IOException e){} }
	}
	 
		/**
		 * We obtain the ip of the modem from an external url. Then we use the response
		 * body to extract the ip using a regexp.
		 * @return the ip of the modem, or null if none was found
		 */
		public String fetchIp()
		{
			BufferedReader  in=null;
			
			try{
				URL whatismyip=new URL(ipCheckUrl);
				in=new BufferedReader(new InputStreamReader(whatismyip.openStream()));
				StringBuffer sb=new StringBuffer(2048);
				String str;
				while((str=in.readLine())!=null) sb.append(str);
				in.close();
				if(log.isDebugEnabled()) log.debug(sb.toString());
				// Requires the literal prefix, so a page showing a bare address or another layout
				// yields no match and null.
				Matcher ip= Pattern.compile("Current IP Address: (\\d+\\.\\d+\\.\\d+\\.\\d+)").matcher(sb.toString());
				if(ip.find()) return ip.group(1);
				else {log.warn("No webip match found");return null;}
			}catch(Exception e){
				log.warn(e);
				saveHistory("127.0.0.1");
				return null;
			}
		}
		
		private static void exitWithError(String message){
			System.err.println(message);
			System.exit(1);
		}
		
	
		private static final String HISTORY_FILE="dyndnshistory.dat";
		/**
		 * Overwrites the file with a single line; errors are only logged.
		 */
		public void saveHistory(String ip)
		{
			try
			{
				File f=new File(HISTORY_FILE);
				PrintWriter out=new PrintWriter(new BufferedWriter(new FileWriter(f)));
				out.println(ip);
				out.close();
			}catch(Exception e)
			{
				log.warn(e);
			}
		}
		
		
		/**
		 * Tells if the ip is unchanged since the last dyndns update
		 */
		boolean isUpToDate(String ip)
		{
			// A null address resets history and reports stale, so the request goes out without
			// myip.
			if(ip==null){
				saveHistory("127.0.0.1");
				return false;
			}
			// Only IOException is caught here; it is printed and counted as stale.
			try{
				File f=new File(HISTORY_FILE);
				if(f.exists())
				{
					BufferedReader reader=new BufferedReader(new FileReader(f));
					String historyIp=null;
					historyIp=reader.readLine();
					reader.close();
					// An empty file is seeded and reported stale; a case-insensitive match means
					// no update; a different address is written first and reported stale.
					if(historyIp==null){
						saveHistory(ip);
						return false;
					}
					else if(historyIp.equalsIgnoreCase(ip)) return true;
					else{
						PrintWriter out=new PrintWriter(new BufferedWriter(new FileWriter(f)));
						out.println(ip);
						out.close();
						return false;
					} 
				}else 
			 {
					saveHistory(ip);
					return false;
			 }
			}catch(IOException e){e.printStackTrace();return false;}
		}
		
		private void updateDns()
		{
			detectedIp=fetchIp();
			// The myip parameter is added only when an address was detected.
			String getLine="";
		  if(detectedIp==null)
			 getLine = "GET /nic/update?system=dyndns&hostname=" + hostname
					+ "&wildcard=" + wildcard + "&mx=" + mx
					+ "&backmx=NO&offline=NO HTTP/1.0";
		  else
			getLine = "GET /nic/update?system=dyndns&hostname=" + hostname
					+ "&myip=" + detectedIp + "&wildcard=" + wildcard + "&mx=" + mx
					+ "&backmx=NO&offline=NO HTTP/1.0";
			String hostLine = "Host: " + serverHost;
			String authLine = "Authorization: Basic "+com.elviro.common.encrypt.Base64Util.getDefaultInstance().encodeString(credentials);
			String userAgentLine = "User-Agent: "+userAgent;
			// isUpToDate also records the new address in history, so it runs once per cycle before
			// any send.
			if(!this.isUpToDate(detectedIp)){
			     sendUpdate(getLine,hostLine,authLine,userAgentLine);
			}
			else 
				if(log.isDebugEnabled()) log.debug("No Changes needed");
		}
		
		/**
		 * The arguments persist in fields for later calls; the result is 0 regardless of what the
		 * server replied.
		 */
		public int update(String serverHost, int port, String ddnsName,String username, String password) throws IOException{
			this.serverHost=serverHost;
			this.serverPort=port;
			this.hostname=ddnsName;
			this.credentials=username+":"+password;
			updateDns();
			return 0;
		}
		
	  /**
	   * Builds a DynDnsClient and performs no update.
	   */
	  public static void main(String[] args) {
		 
		  new DynDnsClient();
		  
		}


}

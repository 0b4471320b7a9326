/*
 * Sends one hand-built HTTP/1.0 update request over a raw socket with Basic credentials, then
 * classifies the reply text. update stores the raw reply and a status code in instance fields, and
 * fetchIp and getResponseBody read only those fields, so they reflect the most recent update call.
 * A reply mentioning "unauthorized" yields -1, one with good or nochg yields 0, and anything else
 * throws. A single shared instance is created lazily by getInstance.
 */
package app.ddns;

import app.logging.LogConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

import sun.net.www.protocol.http.HttpURLConnection;

@SuppressWarnings({ "restriction", "restriction" })
public class Dyn3322Client implements DdnsUpdater{

	private static Logger log=LogConfig.getLogger(Dyn3322Client.class);
	private int counter=0;
	private String lastResponse="";
	// Starts at the NOT_SET value; an update that throws leaves the previous code in place.
	private int resultCode=-999;
	private String lastIp="";
	
	private static Dyn3322Client instance=null;
	public static Dyn3322Client getInstance()
	{
		if(instance==null)
			instance=new Dyn3322Client();
		return instance;
	}
	private Dyn3322Client(){
		
	}
	
	public int update(String serverHost, int port, String ddnsName,String username, String password) throws IOException{
		Socket s=new Socket();
		try{
		s.connect(new InetSocketAddress(InetAddress.getByName(serverHost), port), 10000);
		String authString=username+":"+password;
		String encodedAuthString=com.elviro.common.encrypt.Base64Util.getDefaultInstance()
				.encodeBytes(authString.getBytes());
		OutputStream output=s.getOutputStream();
		String getString="GET /dyndns/update?system=dyndns&hostname="+ddnsName+" HTTP/1.0\r\n"+
		"Host: "+serverHost+"\r\n"+
		"Authorization: Basic "+encodedAuthString+"\r\n"+
		"User-Agent: "+HttpURLConnection.userAgent+"\r\n\r\n";
		byte[] outbuf;
		try
		{
			// If this charset name is unsupported, the platform default encoding is used instead.
			outbuf=getString.getBytes("ASCII7");
		}
		catch(UnsupportedEncodingException e){
			outbuf=getString.getBytes();
		}
		output.write(outbuf);
		output.flush();
		byte[] inbuf=new byte[2048];
		InputStream input=s.getInputStream();
		int pos=0;
		try{
			// Reads until the 2048-byte buffer is full or the server closes the stream; a read
			// error just ends the loop, keeping whatever bytes arrived.
			while(pos<inbuf.length)
			{
				int len=input.read(inbuf,pos,2048-pos);
				if(len==-1) break;
				pos+=len;
			}
		}catch(IOException e)
		{}
		try{
			lastResponse=new String(inbuf,0,pos,"ASCII7");
		}catch(UnsupportedEncodingException e){
			lastResponse=new String(inbuf,0,pos);
		}
		if(lastResponse.toLowerCase().indexOf("unauthorized")>0)
		{
			resultCode=-1;
			log.error("DDNS user name or password error!Please check.");
		}
		else if(lastResponse.toLowerCase().indexOf("good")==-1&&lastResponse.toLowerCase().indexOf("nochg")==-1) 
			throw new IOException("Unable to update your ddns "+ddnsName+".  Server returns body\""+this.getResponseBody()+"\"");
		else {
			resultCode=0;
			String newIp=fetchIp();			
			// Logs only when the parsed address differs from the one seen on the previous success.
			if(!newIp.equals(lastIp)) //the ip has changed
			{
				log.info("Update ddns on 3322.org successfully! The ip is:"+newIp);
				lastIp=newIp;
			}
		}
		return resultCode;
		}finally{
			s.close();
		}
	}
	
	public String fetchIp(){
		// Only meaningful after an update that set resultCode to 0.
		if(resultCode!=0) return "Not successed!";
		String body=getResponseBody();
		
		// Expects exactly two space-separated tokens, a status word and the address: "good X"
		// yields "X", while any other shape is logged and returned whole.
		String[] elements=body.split(" ");
		if(elements.length!=2) 
		{
			log.error("The server return unknown ip");
			return body;
		}
		return elements[1];
	}
	
	public String getResponseBody(){
		// The body is the trimmed text after the first blank line; with no separator the result is
		// an empty string.
		int idx=lastResponse.indexOf("\r\n\r\n");
		if(idx>0) 
		{
			String substr=lastResponse.substring(idx+4).trim();
			return substr;
		}
		return "";
	}
	
	public static void main(String[] args){
		
	}

}

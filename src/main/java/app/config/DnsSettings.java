/*
 * Holds one DNS account's hostname, address, user name and password as mutable strings, each
 * starting non-null so getters never return null until a setter passes one.
 */
package app.config;

public class DnsSettings {

	private String hostname="";
	/**
	 * Defaults to the loopback address until set.
	 */
	private String ip="127.0.0.1";
	private String username = "";
	private String password = "";
	public String getHostname() {
		return hostname;
	}
	public void setHostname(String hostname) {
		this.hostname = hostname;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	
	
}

/*
 * Contract for DDNS clients: update pushes a record and returns a status code built from these
 * constants, and fetchIp reports the current address.
 */
package app.ddns;

import java.io.IOException;

public interface DdnsUpdater {

	static final int NOT_SET=-999;
	static final int AUTH_FAILED=-1;
	static final int SUCCESS=0;
	
	public int update(String serverHost, int port, String ddnsName,String username, String password) throws IOException;
	
	public String fetchIp();
	
}

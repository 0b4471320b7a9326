/*
 * Carries a client's username and preferred server name from a parsed query to selectServer, and
 * renders them as "username=..,prefer=..".
 */
package cluster.lb;

public class LoadBalanceRequest {

	
    private String username = "";
	private String prefer = "";
	
	public LoadBalanceRequest(String username, String prefer) {
		super();
		this.username = username;
		this.prefer = prefer;
	}
	@Override
	public String toString() {
		return "username="+username+",prefer="+prefer;
	}
	
	
	
	
	
	
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPrefer() {
		return prefer;
	}
	public void setPrefer(String prefer) {
		this.prefer = prefer;
	}

	
}

/*
 * Holds the shared constants for the load-balancer protocol and configuration: message type bytes
 * sent as a datagram's first byte, level numbers, and strategy codes. policyName turns a strategy
 * code into a name for log output.
 */
package cluster.lb;

public class LoadBalancePolicy {
	
	/**
	 * Each reply type is its request type plus one: 10/11 for update, 12/13 for query.
	 */
	public static final byte MSG_UPDATE_HOST = 10; 
	public static final byte MSG_UPDATE_HOST_REPLY = 11; 
	public static final byte MSG_QUERY_HOST = 12; 
	public static final byte MSG_QUERY_HOST_REPLY = 13; 
		
	public static final int DEFAULT_LEVEL = 0;
	public static final int LEVEL_1 = 1;
	public static final int LEVEL_2 = 2;
	public static final int LEVEL_3 = 3;
	public static final int LEVEL_4 = 4;
	
	public static final int STRATEGY_LOAD = 0;
	public static final int STRATEGY_ONE_BY_ONE = 1;
	public static final int STRATEGY_CLIENT_PREFER = 2;
	
	
	/**
	 * Codes outside 0..2 map to "unknown" instead of failing, so logging a bad configured policy
	 * still works.
	 */
	public static final String policyName(int policy) {
		if(policy == STRATEGY_LOAD) {
			return "load";
		}
		else if(policy == STRATEGY_ONE_BY_ONE) {
			return "onebyone";
		}
		else if(policy == STRATEGY_CLIENT_PREFER) {
			return "clientprefer";
		}
		else {
			return "unknown";
		}
	}

}

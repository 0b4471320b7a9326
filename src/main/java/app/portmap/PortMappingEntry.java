/*
 * Holds one router port mapping as a mutable bean: the protocol, an optional remote host, the
 * external port, the internal client and port it forwards to, an enabled flag, a description and a
 * lease duration. Equality and hashing use only the internal client, internal port and protocol.
 * Entries that differ only in external port, remote host or description therefore compare equal.
 * describe builds a readable one-line form, while toString returns only the description.
 */
package app.portmap;

/**
 * Port mapping entry.
 */
public class PortMappingEntry implements Cloneable{

	private TransportProtocol protocol;

	private String remoteHost;
	private int externalPort;

	private String internalClient;
	private int internalPort;

	private boolean enabled;
	private String description;

	/**
	 * Lease duration; -1 when not set.
	 */
	private long leaseDuration;

	public PortMappingEntry(){}
	
	public PortMappingEntry(TransportProtocol protocol,
			String remoteHost, int externalPort, String internalClient,
			int internalPort, String description) {
		// Public entries always start enabled.
		this(protocol, remoteHost, externalPort, internalClient, internalPort, description, true);
	}

	private PortMappingEntry(TransportProtocol protocol, String remoteHost,
			int externalPort, String internalClient, int internalPort,
			String description, boolean enabled) {
		super();
		this.protocol = protocol;
		this.remoteHost = remoteHost;
		this.externalPort = externalPort;
		this.internalClient = internalClient;
		this.internalPort = internalPort;
		this.description = description;
		this.enabled = enabled;
		
		// Marks the lease as unset. clone also goes through this constructor, so a copy gets -1
		// whatever the source's lease was.
		this.leaseDuration = -1;
	}

	public long getLeaseDuration(){
		return this.leaseDuration ;
	}

	public int getExternalPort() {
		return externalPort;
	}

	public TransportProtocol getProtocol() {
		return protocol;
	}

	public int getInternalPort() {
		return internalPort;
	}

	public String getDescription() {
		return description;
	}


	public String getInternalClient() {
		return internalClient;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String describe(){
		StringBuilder sb = new StringBuilder();
		sb.append(protocol);
		
		sb.append(" ");
		
		if(this.remoteHost != null){
			sb.append(this.remoteHost);
		}
		sb.append(":");
		sb.append(this.externalPort);

		sb.append(" -> ");
		sb.append(internalClient);
		sb.append(":");
		sb.append(this.internalPort);

		
		sb.append(" ");
		sb.append(enabled?"(enabled)":"(not enabled)");

		sb.append(" ");
		sb.append(this.description == null?"":this.description);

		return sb.toString();
	}
	
	/**
	 * Hashes the same three fields that equals compares, so equal entries share a bucket. Changing
	 * any of them through the setters while the entry sits in a hash collection strands it there.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((internalClient == null) ? 0 : internalClient.hashCode());
		result = prime * result + internalPort;
		result = prime * result
				+ ((protocol == null) ? 0 : protocol.hashCode());
		return result;
	}

	/**
	 * We assume a port mapping entry can be uniquely identified by "internal client", 
	 * "internal port" and "protocol".
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final PortMappingEntry other = (PortMappingEntry) obj;

		if (internalClient == null) {
			if (other.internalClient != null)
				return false;
		} else if (!internalClient.equals(other.internalClient))
			return false;

		if (internalPort != other.internalPort)
			return false;
		
		// Identity comparison is enough because each enum constant exists once.
		if (protocol != other.protocol)
			return false;

		return true;
	}
	
	/**
	 * @return the description of this port mapping.
	 */
	public String toString(){
		// Returns null when no description was set.
		return this.description;
	}
	
	/**
	 * Builds a fresh entry through the private constructor instead of calling super.clone. It
	 * copies the seven other fields but not the lease.
	 */
	public Object clone(){
		return new PortMappingEntry(this.protocol, this.remoteHost, this.externalPort, 
				this.internalClient,this.internalPort, this.description, this.enabled);
	}

	public void setExternalPort(int externalPort) {
		this.externalPort = externalPort;
	}

	public void setProtocol(TransportProtocol protocol) {
		this.protocol = protocol;
	}

	public void setInternalPort(int internalPort) {
		this.internalPort = internalPort;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setInternalClient(String internalClient) {
		this.internalClient = internalClient;
	}

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setLeaseDuration(long leaseDuration) {
		this.leaseDuration = leaseDuration;
	}
	

}

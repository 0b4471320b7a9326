/*
 * Value object for a watched host. equals and hashCode depend on host and timeout only, so the
 * detected flag can change while the entry sits in a hash set or map.
 */
package app.host;

/**
 * A host that HostDetector watches: its name, the timeout to detect it in, and whether it has
 * been detected. Entries with the same host and timeout are equal.
 */
public class HostEntry {

	private String host;

	private int timeout;

	private boolean allowExceptions;

	private boolean detected = false;

	public HostEntry(String host, int timeout) {
		this(host, timeout, false);
	}

	public HostEntry(String host, int timeout, boolean allowExceptions) {
		this.host = host;
		this.timeout = timeout;
		this.allowExceptions = allowExceptions;
	}

	public boolean isDetected() {
		return detected;
	}

	public void setDetected(boolean detected) {
		this.detected = detected;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof HostEntry)) {
			return false;
		}
		HostEntry other = (HostEntry) obj;
		return timeout == other.timeout && (host == null ? other.host == null : host.equals(other.host));
	}

	@Override
	public int hashCode() {
		// A null host hashes as 0, which matches equals treating two null hosts as equal.
		return (host == null ? 0 : host.hashCode()) * 31 + timeout;
	}

	@Override
	public String toString() {
		return host;
	}
}

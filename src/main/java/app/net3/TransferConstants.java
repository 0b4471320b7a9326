/*
 * Shared int codes for transfers: default packet size and window, transfer states, retry limit,
 * modes and priorities; states and modes both number from 0, so a value means something only
 * within its group.
 */
package app.net3;

/**
 * Constants used during transfer and communication
 */
public interface TransferConstants {
	/* Transfer parameters */
	public static final int DEFAULT_PACKET_SIZE = 1600;
	public static final int DEFAULT_WINDOW = 50;

	public static final int STATE_IDLE = 0;
	public static final int STATE_RUNNING = 1;
	public static final int STATE_DONE = 2;

	// Retry Limit
	public static final int RETRY_LIMIT = 10;

	// TRANSFER MODES
	public static final int MODE_NONE = 0;
	public static final int MODE_SEND = 1;
	public static final int MODE_RECEIVE = 2;
	public static final int MODE_RELAY = 3;
	public static final int MODE_PROXY = 4;

	public static final int PRIORITY_NORMAL = 100;
	public static final int PRIORITY_HIGH = 101;
}

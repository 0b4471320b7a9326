/*
 * Two integer constants that tell plain socket mode from secure mode.
 */
package app.net3;

public class SocketMode {
	public static final int MODE_PLAIN = 0;
	public static final int MODE_SECURE = 1;
}

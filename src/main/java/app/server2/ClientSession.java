/*
 * Holds one handle's id and the number of keep-alive packets seen since the last idle check.
 */
package app.server2;

public class ClientSession {
	int callCount = 0;
	long id = -1;
}

/*
 * Checked exception that carries only a message string.
 */
package app.net3;

public class TunnelException extends Exception
{
	public TunnelException(String error)
	{
		super(error);
	}
}

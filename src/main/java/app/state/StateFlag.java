/*
 * Holds one process-wide boolean, false until setEnabled changes it.
 */
package app.state;

public class StateFlag
{    
	private static boolean enabled=false;
	
	public static boolean getEnabled()
	{
		return enabled;
	}
	
	public static void setEnabled(boolean e)
	{
		enabled=e;
	}
}

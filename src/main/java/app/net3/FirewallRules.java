/*
 * Builds netsh firewall command lines that add or delete a port opening and passes each one to
 * CommandRunner.runCommand. A non-empty interfaceName appends an interface clause to the command.
 */
package app.net3;

import shell.CommandRunner;

public class FirewallRules {
	public static void openFirewallPort( int port, String protocol, String name, String interfaceName )
	{
		// For example, port 80, protocol TCP and name web give: netsh firewall set portopening
		// protocol = TCP port = 80 name = "web".
		String exec = "netsh firewall set portopening protocol = " + protocol + " port = " + port + " name = \"" + name + "\"" ;
		if ( interfaceName != null && interfaceName.length() > 0 ) 
		{
			exec += " interface = \"" + interfaceName + "\"" ;
		}
		CommandRunner.runCommand( exec, false );
	}
	
	public static void closeFirewallPort( int port, String protocol, String interfaceName )
	{
		String exec = "netsh firewall delete portopening protocol = " + protocol + " port = " + port ;
		if ( interfaceName != null && interfaceName.length() > 0 ) 
		{
			exec += " interface = \"" + interfaceName + "\"" ;
		}
		CommandRunner.runCommand( exec, false );
	}
	
	public static void openTestPort(String[] args)
	{
		// An empty interface name skips the interface clause, so the opening is not tied to one
		// interface.
		openFirewallPort( 3000, "ALL" , "vpntest" , "" ) ;
	}
}

/*
 * Static helpers shared by the CLI handlers: finding a help flag among split arguments, and
 * cleaning raw input before dispatch and login.
 */
package app.cli;

public class CliUtils {

	public static boolean containsHelpFlag(String[] args) {
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("") || args[i].equals("--help"))
				return true;
		}
		return false;
	}

	public static String sanitize(String data) {
		String rc = data;
		// Each DEL is turned into a backspace so that both are handled the same way. The loop then
		// repeats until nothing more matches, because one removal can expose another.
		rc = rc.replace('\u007f', '\b');
		while (rc.contains("")) {
			rc = rc.replaceAll("", "");
		}
		return rc;
	}

	public static void printGreeting(String[] args) {
		System.out.println(sanitize("\bHellow\b world!!!\b\b\b."));
	}
}

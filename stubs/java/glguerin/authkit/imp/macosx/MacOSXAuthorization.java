package glguerin.authkit.imp.macosx;

import glguerin.authkit.Authorization;
import glguerin.authkit.Privilege;

import java.io.IOException;

/**
 * Stand-in for the library's macOS implementation. Without the system's authorisation service, a
 * privilege is held exactly when the program runs as root; no prompt can grant one.
 */
public class MacOSXAuthorization implements Authorization {

	public boolean isAvailable(Privilege privilege) {
		return "root".equals(System.getProperty("user.name"));
	}

	public void authorize(Privilege privilege, boolean interactive) {
		if (!isAvailable(privilege)) {
			throw new SecurityException("No authorisation service: " + privilege + " needs root");
		}
	}

	public Process execPrivileged(String[] command) {
		authorize(new Privilege("system.privilege.admin"), false);
		try {
			return Runtime.getRuntime().exec(command);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}

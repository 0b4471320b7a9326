package glguerin.authkit;

/**
 * Stand-in for the library's named privilege, such as "system.privilege.admin".
 */
public class Privilege {
	private final String name;

	public Privilege(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}

package proposal;

/**
 * One row of a property table: a name and its value.
 */
public class Proposal2 {

	private String name;
	private String value;

	public Proposal2(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}

/*
 * Holds one registry item's name and numeric type code; RegistryOperator.enumKeys builds these
 * from the type its native enumeration call returns.
 */
package com.elviro.common.nativetool.windows;

public class RegistryEntry {
	private int type;

	private String name;
	
	public static int TYPE_STRING = 1;

	public static int TYPE_INT = 2;
	
	public static int TYPE_BINARY = 3;

	public static int TYPE_UNKNOWN = 100;


	public RegistryEntry(String name, int type) {
		this.name = name;
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

}

/*
 * Checked exception that RegistryOperator throws when opening a registry path fails or a native
 * call leaves an error message behind.
 */
package com.elviro.common.nativetool.windows;

public class RegistryException extends Exception {

	public RegistryException() {
		super();
	}

	public RegistryException(String arg0) {
		super(arg0);
	}

	public RegistryException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}

	public RegistryException(Throwable arg0) {
		super(arg0);
	}

}

/*
 * Check that reports its outcome as a boolean.
 */
package com.elviro.common;

public interface Validator {
	boolean check();
}

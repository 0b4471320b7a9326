/*
 * Callback with no arguments and no result, run through execute.
 */
package com.elviro.common;

public interface ActionCallback {
	void execute();
}

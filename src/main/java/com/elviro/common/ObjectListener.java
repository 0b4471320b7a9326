package com.elviro.common;

/**
 * Callback receiving a single object of any type.
 */
public interface ObjectListener {
	void accept(Object obj);
}

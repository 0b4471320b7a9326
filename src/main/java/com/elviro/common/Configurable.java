/*
 * Three accessors: the type can only be read, and the name can be read and set.
 */
package com.elviro.common;

/**
 * A named piece of configuration of some type.
 */
public interface Configurable {
	String getType();

	String getName();

	void setName(String name);
}

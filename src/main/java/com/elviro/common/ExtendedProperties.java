/*
 * Both typed getters go through getProperty, so a value held only in the constructor's defaults is
 * parsed the same as one set directly.
 */
package com.elviro.common;

import java.util.Properties;

/**
 * Properties with typed getters. Built on other properties, it reads through to them for every
 * key it does not hold itself.
 */
public class ExtendedProperties extends Properties {
	private static final long serialVersionUID = 1L;

	public ExtendedProperties() {
	}

	public ExtendedProperties(Properties defaults) {
		super(defaults);
	}

	/**
	 * A missing or non-numeric value gives defaultValue.
	 */
	public int getInt(String key, int defaultValue) {
		try {
			// The default goes in as text and is parsed again when the key is missing. " 12 "
			// gives 12, and "12x" gives defaultValue.
			return Integer.parseInt(getProperty(key, "" + defaultValue).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Only "true", ignoring case and surrounding spaces, is true; a missing value gives
	 * defaultValue.
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
		String value = getProperty(key);
		// A value present but other than "true", such as "yes" or "1", gives false, not
		// defaultValue.
		return value == null ? defaultValue : value.trim().equalsIgnoreCase("true");
	}
}

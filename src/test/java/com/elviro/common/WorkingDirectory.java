/*
 * A JUnit rule that points user.dir at a fresh temporary folder and reloads ConfigManager from it
 * before each use, then restores user.dir and reloads again after.
 */
package com.elviro.common;

import org.junit.rules.TemporaryFolder;

import com.elviro.vpn.common.ConfigManager;

/**
 * Runs a test in a temporary working directory (user.dir), where the programs keep their settings
 * and data files, and reads the settings from there; the repository's directory and settings come
 * back afterwards.
 */
public class WorkingDirectory extends TemporaryFolder {

	private String saved;

	@Override
	protected void before() throws Throwable {
		super.before();
		saved = System.getProperty("user.dir");
		System.setProperty("user.dir", getRoot().getPath());
		ConfigManager.reloadConfig();
	}

	@Override
	protected void after() {
		// The old user.dir goes back and the settings are reloaded before super.after() deletes
		// the folder, so nothing is read from a folder being removed.
		System.setProperty("user.dir", saved);
		ConfigManager.reloadConfig();
		super.after();
	}
}

/*
 * Interface fields are implicitly public static final, so both names refer to one logger, created
 * when the interface is initialised.
 */
package com.elviro.common;

import org.apache.log4j.Logger;

import app.logging.LogConfig;

/**
 * Marks the long-running parts of the servers and gives them a shared logger under both names
 * they use.
 */
public interface Lifecycle {
	Logger log = LogConfig.getLogger(Lifecycle.class);
	Logger logger = log;
}

package app.logging;

import org.apache.log4j.Logger;

/**
 * Holds a logger obtained from LogConfig.
 */
public class LoggerHolder
{
  /**
   * Loading this class triggers LogConfig setup through getLogger.
   */
  private static Logger log = LogConfig.getLogger(LoggerHolder.class);
}

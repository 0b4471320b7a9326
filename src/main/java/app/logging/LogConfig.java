/*
 * Sets up log4j once per process, on the first logger request, and hands out loggers whose level
 * is forced from system properties. configureLogging loads the configured properties file if it
 * exists; otherwise it copies a bundled default into the working directory and loads that, or
 * falls back to console-only basic configuration. The static fields are shared state, so
 * setConfigFile and setDefaultConfigEnabled only take effect if called before the first getLogger
 * or followed by reconfigure.
 */
package app.logging;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Configures log4j and hands out loggers.
 */
public class LogConfig
{
  private static String configFile = "logconfig.properties";
  /**
   * Set after the first configuration attempt, whether it loaded a file or fell back, so later
   * getLogger calls skip setup.
   */
  private static boolean configured = false;
  private static boolean defaultConfigEnabled = true;
  private static boolean usingDefaultConfig = false;

  private static void configureLogging()
  {
    // Locking on the class makes concurrent first calls run one at a time, so only one thread
    // copies and loads the file.
    synchronized (LogConfig.class)
    {
      if (configured == false)
      {
        if((new File(configFile)).exists())
        {
          // use the specified config file
          PropertyConfigurator.configure(configFile);
        }
        else
        {
          // if we are using the default config file
          // copy the default config file to the working folder
          usingDefaultConfig = true;
          System.out.println("Use default log config");
          // A custom path that does not exist is replaced by the default name, so the copy lands
          // in the working directory as logconfig.properties and the next start finds it there.
          configFile = "logconfig.properties";
          if (defaultConfigEnabled)
          {
            // The relative name resolves beside this class on the classpath; if no such resource
            // exists this is null, the reader constructor throws, and the catch falls back to
            // basic configuration.
            InputStream in = LogConfig.class.getResourceAsStream(configFile);
            FileOutputStream out = null;
            BufferedWriter writer = null;
            try
            {
              // ISO-8859-1 on both sides is the encoding java.util.Properties reads, so bytes pass
              // through unchanged; only line endings change to the platform's through newLine.
              BufferedReader reader = new BufferedReader(new InputStreamReader(in, "8859_1"));
              out = new FileOutputStream(configFile);
              writer = new BufferedWriter(new OutputStreamWriter(out, "8859_1"));
              while (true)
              {
                String line = reader.readLine();
                if (line == null)
                  break;

                writer.write(line);
                writer.newLine();
              }

              // Closed before configure so the copied file is fully flushed when log4j reads it.
              writer.close();
              PropertyConfigurator.configure(configFile);
            }
            catch (Exception e)
            {
              // Any read, write or parse failure is printed to standard error and ends in
              // console-only basic configuration.
              e.printStackTrace();
              // Default configuration
              BasicConfigurator.configure();
            }
            finally
            {
              try
              {
                if (writer != null)
                  writer.close();

                if (in != null)
                  in.close();
              }
              catch (IOException e)
              {
                e.printStackTrace();
              }
            }

          }
          else
          {
            // Default configuration just spit all the logs to console
            BasicConfigurator.configure();
          }
        }

        configured = true;
      }
    }
  }

  /**
   * Clearing the flag makes configureLogging rerun the whole file selection, for example after
   * setConfigFile.
   */
  public static void reconfigure()
  {
    configured = false;
    configureLogging();
  }

  public static Logger getLogger(Class _class)
  {
    Logger l = Logger.getLogger(_class);
    // Configuration runs before setLevel, so the level forced below is applied after the file has
    // set its own levels.
    configureLogging();
    // Without the debug property the level is forced whatever the file says: defaultLogLevel WARN
    // in any case gives WARN, and anything else, including unset or DEBUG, gives INFO. With the
    // property set, the file's level stands.
    if (System.getProperty("birdssoftaproxy.debug",null)==null)
    {
         if (System.getProperty("defaultLogLevel", "INFO").equalsIgnoreCase("WARN"))
            l.setLevel(Level.WARN);
         else
            l.setLevel(Level.INFO);
    }
    return l;
  }

  /**
   * Same steps as the Class variant, keyed by logger name.
   */
  public static Logger getLogger(String _className)
  {
    Logger l = Logger.getLogger(_className);
    configureLogging();
    if (System.getProperty("birdssoftaproxy.debug",null)==null)
    {
        if (System.getProperty("defaultLogLevel", "INFO").equalsIgnoreCase("WARN"))
           l.setLevel(Level.WARN);
        else
           l.setLevel(Level.INFO);
    }
    return l;
  }

  public static boolean isDebugMode()
  {
    return false;
  }

  public static String getConfigFile()
  {
    return configFile;
  }

  public static void setConfigFile(String _configFile)
  {
    configFile = _configFile;
  }

  public static boolean isDefaultConfigEnabled()
  {
    return defaultConfigEnabled;
  }


  public static void setDefaultConfigEnabled(boolean defaultConfigEnabled)
  {
    LogConfig.defaultConfigEnabled = defaultConfigEnabled;
  }
}

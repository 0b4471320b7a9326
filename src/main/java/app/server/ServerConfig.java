/*
 * Holds a server's settings in a Properties object whose keys are normally prefixed with the
 * object name and '.', for example "proxy.port" for object "proxy". Settings come from init(),
 * loadFile() or setProperties(). The typed getters all go through getString(section, key,
 * default), which trims values and turns blank, missing or "?S?:"-prefixed values into the
 * caller's default. The typed getters then parse the text and fall back to the default on parse
 * errors. setProperty() writes with the same prefix and sets the modified flag. A second family of
 * getters reads plain Hashtable values without any prefix.
 */
package app.server;

import com.elviro.common.Configurable;
import com.elviro.common.Validator;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

import app.logging.LogConfig;
import org.apache.log4j.Logger;

public class ServerConfig implements Configurable
{
  /**
   * properties starts null, so every getter returns its default until properties are supplied.
   */
  public ServerConfig()
  {
    config = null;
    modified = false;
    serverName = "Unknown Server Name";
    properties = null;
    objectName = "";
    serverType = null;
  }

  @Override
  public String getType()
  {
    return "UNKNOWN";
  }

  public Validator getConfig()
  {
    return config;
  }

  public void setConfig(Validator validator)
  {
    config =  validator;
  }

  /**
   * Without a validator security is off; otherwise the validator's check() decides.
   */
  public boolean isSecurityEnabled()
  {
    if (config == null)
      return false;
    else
      return config.check();
  }

  @Override
  public String getName()
  {
    return serverName;
  }

  /**
   * A null name is ignored and the previous name kept.
   */
  @Override
  public void setName(String s)
  {
    if (s == null)
      return;
    else
      serverName = s;
  }

  public String getObjectName()
  {
    return objectName;
  }

  /**
   * Null and empty names are ignored, so this setter cannot switch the object to unprefixed keys;
   * only init() with an empty name can.
   */
  public void setObjectName(String s)
  {
      if(s != null && !s.equals("")) objectName = s;
  }

  public Properties getProperties()
  {
    return properties;
  }

  /**
   * A null argument leaves the current properties in place.
   */
  public void setProperties(Properties p) {
      if(p!=null) properties = p;
    }


  /**
   * Both arguments are required. The properties and name are stored before anything is read,
   * because every getter depends on them.
   */
  public void init(Properties props, String name)
      throws ConfigException {
      if (props == null || name == null) {
          throw new ConfigException("Incorrect Properties storage or object name");
      }
      properties = props;
      objectName = name;

      // serverType falls back to the value of "ServerType" when "serverType" is absent, and it
      // ends up null if both are missing.
      serverType = getString("serverType", getString("ServerType"));
      modified = false;

      // With a non-empty object name this reads "main.productName", ignoring the object prefix;
      // with an empty name it reads plain "productName".
      productName = getString("main", "productName", "Unknow server name");
      // modified is reset before the subclass hook runs, so setProperty() calls made inside
      // initialize() still leave it true.
      initialize();
    }


  /**
   * Returns false and logs on any I/O error. If the file cannot be opened, the existing properties
   * stay unchanged.
   */
  public boolean loadFile(String propertiesFileName)
  {
    try
    {
      FileInputStream is = new FileInputStream(propertiesFileName);
      // The old properties are replaced before loading, so a read that fails part way leaves a
      // new, partly filled set.
      properties = new Properties();
      properties.load(is);
      is.close();
      return true;
    }
    catch (IOException e)
    {
      logger.error(e, e);
      return false;
    }
  }

  /**
   * Returns null for a missing file, for a read error, and also for a file with no entries, so
   * callers cannot tell an empty file from a failure.
   */
  public static Properties readProperties(String propertiesFileName)
  {
    FileInputStream is;
    Properties props = new Properties();
    try
    {
      is = new FileInputStream(propertiesFileName);
      props.load(is);
      is.close();
    }
    catch (FileNotFoundException e)
    {
      logger.error(e.getMessage());
      return null;
    }
    catch (Exception e)
    {
      logger.error(e);
      return null;
    }
    if (props.isEmpty())
    {
      return null;
    }
    return props;
  }

  /**
   * Write the current configuration values back into the properties
   */
  public void storeProperties()
  {
    // An entry keyed by the bare object name marks the object's presence. A null serverType is
    // stored as an empty string by setProperty().
    properties.put(objectName, objectName);
    setProperty("serverType", serverType);
    setProperty("serverName", serverName);
  }

  public void applyHashtable(Hashtable hashtable)
  {

  }


  /**
   * Only serverName is taken from the table, and it keeps its current value when the key is
   * absent. The properties must already be set.
   */
  public void readHashtable(Hashtable hashtable)
  {
    properties.put(objectName, objectName);

    serverName = getString(hashtable, "serverName", serverName);
  }

  /**
     * Check whether the configuration is modified
     *
     * @return boolean true if modified
     */
    public boolean isModified()
    {
      return modified;
    }

  /**
     * Initialize the configuration.
     *
     * @exception ConfigException if the configuration is invalid
     */
    public void initialize() throws ConfigException
    {
    }

   /**
    * "1", "true" and "yes" (case-insensitive for the words) give true, and "0", "false" and "no"
    * give false. Anything else, such as "on", returns the default.
    */
   public static boolean toBoolean(String value, boolean defaultBoolean)
   {
     if (value == null)
     {
       return defaultBoolean;
     }

     if ((value.equals("1")) || (value.toUpperCase().equals("TRUE")) || (value.toUpperCase().equals("YES")))
     {
       return true;
     }

     else if ( (value.equals("0")) ||
              (value.toUpperCase().equals("FALSE"))  ||
              (value.toUpperCase().equals("NO")) )
     {
       return false;
     }
     else
     {
       return defaultBoolean;
     }
   }

   /**
    * A missing or unrecognized value reads as true here.
    */
   public boolean getBoolean(String key)
   {
     return getBoolean( key, true);
   }

  /**
   * 得到一个布尔类型的关键字对应的值
   * @param key String
   * @param defaultBoolean boolean
   * @return boolean
   */
  public boolean getBoolean(String key, boolean defaultBoolean)
  {
   String str = getString(key);
   if (str == null)
   {
     return defaultBoolean;
   }

   return toBoolean(str, defaultBoolean);
 }

   /**
     * 得到一个双精类型的关键字对应的值
     * @param key String 关键字
     * @return double
     */
    public double getDouble(String key)
    {
      return getDouble(key, 0);
    }

    /**
     * Missing, blank and unparseable values all return the default; only the parse failure is
     * logged. For example "2.5" gives 2.5 and "abc" gives the default.
     */
    public double getDouble(String key, double defaultValue)
    {
      String str = getString(key);
      double ret;

      if (str == null) return defaultValue;
      if (str.equals("")) return defaultValue;
      try
      {
        ret = Double.valueOf(str).doubleValue();
      }
      catch (NumberFormatException e)
      {
        logger.error("load double error:" + str, e);
        ret = defaultValue;
      }
      return ret;
    }

    /**
     * 得到一个浮点数类型的关键字对应的值
     * @param key String 关键字
     * @return float
     */
    public float getFloat(String key)
    {
      return getFloat(key, 0);
    }

    public float getFloat(String key, float defaultValue)
    {
      String str = getString(key);
      float ret;

      if (str == null) return defaultValue;
      if (str.equals("")) return defaultValue;
      try
      {
        ret = Float.valueOf(str).floatValue();
      }
      catch (NumberFormatException e)
      {
        logger.error("load float error:" + str, e);
        ret = defaultValue;
      }

      return ret;
    }

    public long getLong(String key)
    {
      return getLong(key, 0);
    }

    public long getLong(String key, long defaultValue)
    {
      String str = getString(key);
      long ret;

      if (str == null) return defaultValue;
      if (str.equals("")) return defaultValue;

      try
      {
        ret = Long.valueOf(str).longValue();
      }
      catch (NumberFormatException e)
      {
        logger.error("load long error:" + str, e);

        ret = defaultValue;
      }

      return ret;
    }

    /**
     * 得到一个整数型的关键字对应的值
     * @param key String 关键字
     * @return int
     */
    public int getInt(String key)
    {
      return getInt(key, 0);
    }

    /**
     * The text arrives already trimmed, so " 42 " reads as 42, while "4.2" fails to parse and
     * returns the default.
     */
    public int getInt(String key, int defaultValue)
    {
      String str = getString(key);
      int ret=defaultValue;

      if (str == null) return defaultValue;
      if (str.equals("")) return defaultValue;
      try
      {
        ret = Integer.valueOf(str).intValue();
      }
      catch (NumberFormatException e)
      {
        logger.error("load integer error:" + str, e);
        ret = defaultValue;
      }
      return ret;
    }


    /**
     * 得到一个字符串类型的关键字对应的值
     * @param key String 关键字
     * @return String
     */
    public String getString(String key)
    {
      return getString(key, null);
    }

    public String getString(String key, String defaultValue)
    {
      return getString((String) null, key, defaultValue);
    }

    /**
     * The section replaces the object-name prefix only when the object name is non-empty. With an
     * empty object name the key is looked up bare and the section is ignored.
     */
    public String getString(String section, String key, String defaultValue)
    {
      String ret = null;
      if (properties == null)
      {
        return defaultValue;
      }
      else if (objectName == null)
        objectName = "";

      String str = null;

      if (!objectName.equals(""))
      {
        if (section == null)
        {
          str = properties.getProperty(objectName + keySeparator + key);
        }
        else {
          str = properties.getProperty(section+keySeparator+key);
        }
      }
      else
        str = (String) properties.getProperty(key);
      if (str != null)
      {
        // A value of only whitespace is treated as absent; any other value is returned without
        // surrounding whitespace.
        if (str.trim().equals("")) return defaultValue;
          ret = str.trim();
      }

      if (ret == null)
      {
        return defaultValue;
      }

      // Values with this prefix are not returned. Two errors are logged with the value masked, and
      // the caller gets the default.
      if (ret.startsWith("?S?:"))
      {
        // the secured value itself is not written to the log
        logger.error(serverName +
                         ": Property:" + objectName + keySeparator + key + " value:" + "/***/");

        logger.error(serverName + ": SecurityProperty is Not implemented!");
        return defaultValue;
      }
      else
      {
        return ret;
      }

    }

    /**
     * Set/Update a property value
     * If the provided value is NULL then the value is set to an empty string
     *
     * @param name String Property name
     * @param val String New property value
     */
    public void setProperty(String name, String val)
    {
      // Silently does nothing without properties or a name. The key gets the same object-name
      // prefix that getString() uses without a section, so a value written here reads back through
      // getString(name).
      if (properties == null) return;
      if (name == null) return;
      if (val == null) val = "";
      if (objectName == null) objectName = "";
      // Set the new property value
       if (!objectName.equals(""))
        properties.put(objectName + keySeparator + name, val);
      else
        properties.put(name, val);
      modified = true;
    }


    /**
   * 设置一个长整数类型的关键字对应的值
   * @param key String 关键字
   * @param value long
   */
    public void setLong(String key, long value)
    {
      setProperty(key, String.valueOf(value));
    }

    public void setLongProperty(String key, long value)
    {
      setProperty(key, String.valueOf(value));
    }

   /**
    * Stored as "1" or "0", which toBoolean() reads back as true or false.
    */
   public void setBoolean(String key, boolean value)
    {
      if (value)
        setProperty(key, "1");
      else
        setProperty(key, "0");
    }

   /*
    *  ===============以下为读取Hashtable所用方法===================
    */

   public boolean getBoolean(Hashtable hashtable, String key, boolean defaultBoolean)
   {
     // A missing key becomes "0", so the result is false whatever default was passed. The default
     // only matters for unrecognized text.
     String str = getString(hashtable, key, null);
     if (str == null)
     {
       str = "0";
     }
     return toBoolean(str, defaultBoolean);
   }

   /**
     * 得到一个整数型的关键字对应的值
     * @param key String 关键字
     * @return int
     */
    public int getInt(Hashtable hashtable, String key, int defaultValue)
    {
    // A fractional value is logged and cut at the first dot: "12.7" gives 12 and "-0.5" gives
    // "-0", which parses as 0. A missing key parses the default's own text.
    String str = getString(hashtable, key, String.valueOf(defaultValue));
    int ret = defaultValue;

    int pos = str.indexOf(".");
    if (pos != -1)
    {
      logger.error("load hash error:" + str);
      str = str.substring(0, pos);
    }
    try
    {
      ret = Integer.valueOf(str).intValue();
    }
    catch (NumberFormatException e)
    {
      logger.error("load int error:" + str, e);
      ret = defaultValue;
    }
    return ret;
  }

  /**
   * Applies the same dot truncation and fallback as the Hashtable getInt(), but parses to a long.
   */
  public long getLong(Hashtable hashtable, String key, long defaultValue)
  {
    String str = getString(hashtable, key, String.valueOf(defaultValue));
    long ret = defaultValue;
    int pos = str.indexOf(".");
    if (pos != -1)
    {
      logger.error("load hash error:" + str);
      str = str.substring(0, pos);
    }

    try
    {
       ret = Long.valueOf(str).longValue();
    }
    catch (NumberFormatException e)
    {
      logger.error("load long error:" + str, e);
      ret = defaultValue;
    }
    return ret;
  }

  /**
   * Unlike the properties lookup, the value is neither trimmed nor checked for blanks, and no key
   * prefix is applied.
   */
  public String getString(Hashtable hashtable, String key, String defaultValue)
  {
  if (hashtable == null) return defaultValue;
  String ret = null;

  String str = (String) hashtable.get(key);
  if (str != null)
  {
    ret = str;
  }

  if (ret == null)
  {
    return defaultValue;
  }

  {
    return ret;
  }
}

   /**
    * Set by init() from the "main" section.
    */
   public String productName = "";
   public String objectName; // Configuration object name
   /**
    * Joins the object name or section to a key in every prefixed lookup and write.
    */
   public char keySeparator = '.';
   public String serverType, serverName; // Server name
   protected static Logger logger = LogConfig.getLogger(ServerConfig.class);
   public static final String LINE_SEPARATOR = "\r\n";
   public Properties properties;
   /**
    * Set by every successful setProperty() and cleared only by init().
    */
   private boolean modified;
   /**
    * Consulted by isSecurityEnabled(); null means security is off.
    */
   public Validator config;
}

/*
 * Wraps a native TUN/TAP library behind one shared instance. The constructor reads the MTU from
 * the configuration, loads the library file chosen for the platform and sets the native log level
 * from the logVPNCore logger. openDevice closes any open device and, on Windows, waits until eight
 * seconds have passed since the last close. It then calls the native openTun and records the
 * state, the Windows adapter index and the connection name. closeDevice calls the native closeTun
 * and on Linux brings the interface down with ifconfig.
 */
package com.elviro.vpn.common;

import app.logging.LogConfig;
import i18n.Messages;
import com.elviro.common.CommonUtils;
import com.elviro.common.OsDetector;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

/**
 * <p>Talks to the native TUN/TAP library.</p>
 */
public class TunTap
{

  private static Logger logger = LogConfig.getLogger(TunTap.class);
  public static final int STATE_INIT = 0;
  public static final int STATE_CONNECTING = 1;
  public static final int STATE_DISCONNECTING = 2;
  public static final int STATE_ERROR = 3;
  /**
   * Used when the configuration has no mtu entry.
   */
  public static final int DEFAULT_MTU = 1400;
  //singleton instance
  private static TunTap  instance = null;

  //tun/tap state
  public static int STATE_CONNECTED = 1;
  public static int STATE_DISCONNECTED = 0;

  private int    state       = STATE_DISCONNECTED;

  public String        tapProvider = "vpn-x";
  /**
   * Read only while loading the library in the constructor, so setLibraryName must run before the
   * first getInstance call to take effect.
   */
  public static String libraryName = "vpnxcore";

  public String        defaultGateway = "";
  /**
   * After a successful open on Windows or Mac, the bytes up to the first zero are decoded into
   * connectionName.
   */
  public byte[]          defaultConnectionNameBytes = new byte[256];
  private String       connectionName = "";
  public int           defaultGatewayAdaperIndex = 0;
  /**
   * Stays -1 until an openDevice on Windows succeeds; it then holds openTun's result.
   */
  private int          adapterIndex   = -1; //device  object index for WINDOWS
  private String       deviceName     = "";

  private int          mtu = DEFAULT_MTU;

  //set when the device is closed on Windows
  private long         lastOpenTime = 0;

  //reference counter
  private int          refCount = 0;

  public int getRefCount() {
      return refCount;
  }

  /**
   * Any positive count drops straight to 0 rather than by one.
   */
  public void releaseRef() {
      if (refCount > 0) {
          refCount = 0;
      }
  }

  public void acquireRef() {
      refCount++;
  }

  public void setRefCount(int refCount) {
      this.refCount = refCount;
  }

  /**
   * Pick the most appropriate tap provider in platform by config entry
   * 
   * @return String
   */
  public static String selectTapProvider()
  {
    // The configured tapProvider, default tap0901, is used except on Windows, where tap0901 is
    // forced unless disableAutoTapProvider is true.
    String tap = ConfigManager.getValueOrDefault("tapProvider", "tap0901");

    //we will use tap0901 if it is in windows
    if (OsDetector.isWindows()
        && !ConfigManager.getBoolean("disableAutoTapProvider", false))
    {
      tap = "tap0901";
    }

    return tap;
  }

  /**
    *
    * Loads the native library for the current platform.
    *
    */
  private void loadNativeLibrary()
  {

    // File names are built from libraryName and the working directory. With user.dir /opt/app on a
    // 64-bit Linux JVM, the default name gives /opt/app/libvpnxcore_x64.so. Load failures are
    // Errors such as UnsatisfiedLinkError, hence the Throwable catch, which logs and posts event
    // 13 instead of stopping construction.
    try
    {
      if (OsDetector.isWindows())
      {
        System.loadLibrary(libraryName);
      }
      else if (OsDetector.isLinux())
      {
        String basename = "lib" + libraryName;
        // MIPS is checked before the 64-bit test, and the Android branch runs only for a JVM that
        // is neither.
        if (OsDetector.isMips())
        {
          System.load(System.getProperty("user.dir") + "/" + basename + "_mips.so");
        }
        else if (OsDetector.is64BitJvm() == true)
        {
          System.load(System.getProperty("user.dir") + "/" + basename + "_x64.so");
        }
        else if(OsDetector.isAndroid())
        {
          System.loadLibrary(libraryName); 
        }
        else
        {
          System.load(System.getProperty("user.dir") + "/" + basename + ".so");
        }
         
      }
      else if (OsDetector.isFreeBsd())
      {
        //load the tap kernel module
        Runtime.getRuntime().exec("kldload  if_tap.ko");
        // The kldload command is started but not waited for; the 100 ms pause comes before the
        // library load.
        CommonUtils.sleep(100);
        System.load(System.getProperty("user.dir") + "/lib" + libraryName +
                    ".so");
      }
      else if (OsDetector.isMac())
      {
        System.load(System.getProperty("user.dir") + "/lib" + libraryName +
                    ".jnilib");
      }
      else if (OsDetector.isSolaris())
      {
        System.load(System.getProperty("user.dir") + "/lib" + libraryName +
                    ".so");
      }
      else
      {
        // An unknown platform leaves the library unloaded, so later native calls such as
        // setLogLevel in the constructor fail.
        logger.fatal(Messages.lookup("vpn", "canntSupportThisPlatformNow"));
        EventMessage.postEventWithDetail(14,
                                         -1, Messages.lookup("vpn", "canntSupportThisPlatformNow"), null);

        logger.fatal("Current platform name :" + OsDetector.getOsName() +
                     "\nOS version:" + OsDetector.getOsVersion()+
                     "\nOS arch:" + OsDetector.getOsArch() +
                     "\nJava version:"+OsDetector.getJavaVersion());
      }
    }
    catch (Throwable ex)
    {

      logger.error(ex,ex);
      EventMessage.postEventWithDetail(13,
                                       -1, Messages.lookup("vpn", "openJNILibfailed"), null);
    }
  }

  /**
   *
   * Get singleton instance of TunTap
   *
   * @return TunTap
   */
  public static TunTap getInstance()
  {
    if (instance == null)
    {
      instance = new TunTap ();
    }
    return instance;
  }


  /**
   * Private constructor, use getInstance().
   */
  private TunTap()
  {
    // The library must be loaded before setLogLevel runs, because setLogLevel is a native method.
    mtu = ConfigManager.getInt("mtu", DEFAULT_MTU);
    loadNativeLibrary();

    Logger log = LogConfig.getLogger("logVPNCore");
    if (log.isDebugEnabled()) {
        // 10000, 20000 and 30000 are the log4j integer values of DEBUG, INFO and WARN, so the
        // native side gets the same threshold as the logVPNCore logger.
        setLogLevel(10000);
    }
    else if (log.isInfoEnabled()) {
        setLogLevel(20000);
    }
    else {
        setLogLevel(30000);
    }
  }

  public int getMtu()
  {
    return mtu;
  }

  /**
   * Sets the MTU and stores it in the configuration.
   * @param mtu int
   */
  public void setMtu(int mtu)
  {
    // The value is kept in memory and saved to the configuration under mtu, which the constructor
    // reads on the next start.
    this.mtu = mtu;
    ConfigManager.setValue("mtu",""+mtu);
  }

  /**
   * Reopens the current device name through TunDeviceFactory, posts event 0 and keeps the name it
   * returns; failures are only logged.
   */
  public void reopenDevice(){
      try{
            String device = TunDeviceFactory.getInstance().openDevice(
                                      getDeviceName(), false);
            EventMessage.postEvent(0);
            
        //update local tap device name if it is renamed.
            getInstance().setDeviceName(device);
        }catch(Exception ex){
            logger.error("Reopen tap device error!");
        }
        
    }

  /**
   * Open tuntap device
   *
   * @return int, >=0 as successfully, negative as error
   */
  public int openDevice(byte[] ip, int mask, int maxipflows,
                        byte[] devName, int verbose)
  {

    if (state == STATE_CONNECTED)
    {
      // An already open device is closed first, which also starts the Windows wait below.
      closeDevice();
    }

    //on Windows, wait until 8 seconds have passed since the last close
    if (OsDetector.isWindows())
    {
      // Example: a close 3000 ms ago gives dur 3000 and a 5000 ms sleep. With no earlier close,
      // lastOpenTime is 0 and no wait happens.
      long dur = System.currentTimeMillis() - lastOpenTime;
      if (dur < 8000)
      {
        CommonUtils.sleep(8000 - dur);
      }
    }

    if (logger.isDebugEnabled())
    {
      logger.debug("tapProvider："+tapProvider);
    }
    int result = openTun(ip,
                         mask,
                         maxipflows,
                         devName,
                         verbose);
    // Non-negative results mean success; on failure the state goes back to disconnected.
    if (result >= 0)
    {
      state = STATE_CONNECTED;

      if (OsDetector.isWindows()||OsDetector.isMac())
      {
        if (OsDetector.isWindows())
        {
          adapterIndex = result;
        }
        try
        {

          int len = 0;
          while (len < defaultConnectionNameBytes.length &&
                 defaultConnectionNameBytes[len] != 0)
          {
            len++;
          }
          // Decoded with the JVM's sun.jnu.encoding property, or UTF-8 when that property is
          // absent.
          connectionName = new String(defaultConnectionNameBytes, 0, len,
                                      System.getProperty("sun.jnu.encoding",
              "UTF-8"));
        }
        catch (UnsupportedEncodingException ex1)
        {
          connectionName = "";
          logger.error(ex1, ex1);
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("adapter index:" + result);  //virtual adapter index
          
          if(OsDetector.isWindows())
          logger.debug("real adapter index:" + defaultGatewayAdaperIndex);//real adapter index
          
          logger.debug("gateway:" + defaultGateway);
          logger.debug("connectionName:" + connectionName);
        }
      }
    }
    else
    {
      state = STATE_DISCONNECTED;

    }

    return result;
  }

  public void closeDevice()
  {
    // lastOpenTime holds the close time, which openDevice uses for the eight-second wait.
    if (OsDetector.isWindows())
    {
      lastOpenTime = System.currentTimeMillis();
    }
    closeTun(0);

    //on Linux, bring the device down
    if (OsDetector.isLinux() && state == STATE_CONNECTED)
    {
      try
      {
        // The state test above still sees the state from before this close, since the state is
        // reset only at the end; the ifconfig process is not waited for.
        Runtime.getRuntime().exec("ifconfig " + deviceName + " down");
      }
      catch (IOException ex)
      {
        logger.warn(ex, ex);
      }
    }

    state = STATE_DISCONNECTED;
  }

  /**
     * set log level
     */
    public native int setLogLevel(int level);
    
    /**
     * Close the device
     */
    public native void closeTun(int index);

    /**
     * get mac address
     *
     * @param macaddr byte[]
     * @param maxlen int
     */
    public native int getMacAddress(byte[] macaddr, int maxlen);

    
    /**
    * Open the device
    *
    * @param vpnip byte[]
    * @param maxipflows int
    * @param verbose int
    * @param devName byte[] device name buffer
    * @return int
    */
   public native int openTun(byte[] vpnip, int mtu, int maxipflows, byte[] devName, int verbose);
   
   /**
    * write data into device
    */
   public native int writeTun(int adaperIndex, byte[]packet, int offset, int len);

   /**
    * read data from device
    */
   public native int readTun(int adaperIndex, byte[] packet, int offset, int len);
   
   /**
    * Send data
    */
   public native int sendCore(byte[] packet, int len, int type);

  public int getAdapterIndex()
  {
    
      // A negative index is logged but still returned to the caller.
      if (adapterIndex < 0)
      {
          logger.error("Windows adaper index is error!");
      }

      return adapterIndex;
  
  }

  public int getDefaultGatewayAdapterIndex()
  {
    return defaultGatewayAdaperIndex;
  }


  public String getConnectionName()
  {
    return connectionName;
  }

  public String getDeviceName()
  {
    return deviceName;
  }

  public void setDeviceName(String deviceName)
  {
    this.deviceName = deviceName;
  }

  public static String getLibraryName() {
      return libraryName;
  }

  public static void setLibraryName(String libraryName) {
      TunTap.libraryName = libraryName;
  }

}

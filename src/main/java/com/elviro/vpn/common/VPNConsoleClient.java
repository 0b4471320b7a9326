/*
 * Starts the VPN client from the command line. main sets up logging, checks admin rights on Mac OS
 * X, sets the client or server mode, and registers a restart listener and a shutdown hook. init
 * then puts the saved user name and decrypted password into the local PeerInfo and starts the VPN.
 */
package com.elviro.vpn.common;

import app.logging.LogConfig;
import com.elviro.common.OsDetector;
import com.elviro.common.encrypt.PasswordEncryptor;
import com.elviro.vpn.common.type.PeerInfo;

import events.EventBase;
import events.StatusListener;

import glguerin.authkit.Authorization;
import glguerin.authkit.Privilege;
import glguerin.authkit.imp.macosx.MacOSXAuthorization;

import java.security.Security;

import org.apache.log4j.Logger;

public class VPNConsoleClient {
  /**
   * Set only in main, so init's error logging needs main to have run first.
   */
  private static Logger logger = null;
  private static VPNConsoleClient instance = null;

  /**
   * Singleton
   */
  public static VPNConsoleClient getInstance() {
    if (instance == null) {
      instance = new VPNConsoleClient();
    }
    return instance;
  }

  protected VPNConsoleClient() {

  }

  public void init() {
    try {
      PeerInfo info=PeerInfo.getLocalInfo();
      String userName=ConfigManager.getValue("userName");
      String encryptedPassword=ConfigManager.getValue("password");
      String password="";
      if(encryptedPassword!=null){
        // The password is stored encrypted in the configuration; without a stored value an empty
        // password is used.
        password=PasswordEncryptor.getInstance().decrypt(encryptedPassword);
      }
      info.setUserName(userName);
      info.setExtraInfo(password);
      VpnController.getInstance().startVpn();
    }
    catch (Exception ex) {
      logger.error(ex, ex);
    }

  }

  public static void main(String[] args) {
    LogConfig.setConfigFile("logconfig_client.properties");
    logger = LogConfig.getLogger(VPNConsoleClient.class);

    // do not cache resolved addresses
    Security.setProperty("networkaddress.cache.ttl", "0");

    //on Mac OS X, check for admin privileges
    if (OsDetector.isMac()) {
      System.setProperty("authkit.imp",
                         "glguerin.authkit.imp.macosx.MacOSXAuthorization");
      Authorization auth = new MacOSXAuthorization();
      // The check only logs; the program continues without admin rights.
      if (auth.isAvailable(new Privilege("system.privilege.admin"))) {
        logger.info("You are super user.");
      }
      else {
        logger.error("You are restricted user.");
        logger.error("You should use 'sudo' to launch this program.");
      }
    }

    // the "mode" setting: 1 runs the client, 0 the server
    ClientSettings.getInstance().setMode(ConfigManager.getInt(ProtocolConstants.MODE, 1));
    // a client that lost its server starts again, which logs in again
    EventDispatcher.getInstance().addListener(new StatusListener() {
      public void onVpnEvent(EventBase event) {
        if (event.getType() == 1 && event.getSubtype() == 18) {
          // The restart runs on its own thread so the listener returns to the dispatcher at once.
          new Thread() {
            public void run() {
              VpnController.getInstance().restart();
            }
          }.start();
        }
      }
    });
    // stopping the program logs off and closes the device
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        VpnController.getInstance().stopVpn();
      }
    });
    // init runs last, so the listener and hook are in place before the VPN starts.
    VPNConsoleClient.getInstance().init();
  }

}

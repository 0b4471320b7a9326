/*
 * Drives a USB token through the ET299 JNI wrapper. connect finds and opens the token, verifies
 * the PIN and can start a watcher thread. readKeyData reads the token's 1000-byte user area in
 * 50-byte blocks and parses length-prefixed key/value records into dataMap, and flushData writes
 * dataMap back in the same format. getUserName and hmac load that data lazily before using it.
 * Failures are published as UsbKeyEvent through EventDispatcher with codes 1 (token missing), 2
 * (PIN) and 4 (new PIN).
 */
package app.dradevio;

import ET299jni.CET299;
import ET299jni.IET299;
import ET299jni.RTException;

import app.logging.LogConfig;

import com.elviro.common.ByteUtils;
import com.elviro.common.CommonUtils;
import com.elviro.common.OsDetector;
import com.elviro.common.encrypt.Base64Util;
import com.elviro.common.encrypt.HexUtil;
import com.elviro.common.encrypt.Md5Hasher;
import com.elviro.vpn.common.ConfigManager;
import com.elviro.vpn.common.EventDispatcher;
import com.elviro.vpn.gui.usb.UsbKeyEventHandler;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.log4j.Logger;

public class UsbKeyManager {
  private static Logger LOG = LogConfig.getLogger(UsbKeyManager.class);

  private static final int BLOCK_SIZE = 50;
  /**
   * The user area is 1000 bytes, read and written as 20 blocks of 50 bytes.
   */
  private static final int DATA_SIZE = 1000;
  private IET299 token = new CET299();
  private byte[] userPin = null;
  private String pid = "";
  /**
   * Key/value records from the token's user area; putData and clearData change only this map until
   * flushData runs.
   */
  private Map<String, byte[]> dataMap = new HashMap();
  private boolean connected = false;
  /**
   * Set only after a full successful parse, so a failed read leaves it false and the next call
   * tries again.
   */
  private boolean initialized = false;
  private boolean watching = false;
  public long pollIntervalMs = 10000L;
  public UsbBindInfo keyInfo = new UsbBindInfo();

  /**
   * Time of the last token-missing event, used to send at most one such event every 10 seconds.
   */
  public long lastNotifyTime = 0L;
  /**
   * Records which Verify call ran last, so a Verify failure can be reported as code 2 for index 0
   * or code 4 for index 1.
   */
  public long verifyIndex = -1L;

  private static UsbKeyManager instance = null;
  private static UsbKeyManager altInstance = null;

  public static synchronized UsbKeyManager getInstance() {
    if (instance == null) {
      instance = new UsbKeyManager();
    }
    return instance;
  }

  /**
   * A second, independent manager with its own token object, data and flags.
   */
  public static synchronized UsbKeyManager getAltInstance() {
    if (altInstance == null) {
      altInstance = new UsbKeyManager();
    }
    return altInstance;
  }

  private void initIfNeeded()
  {
    readKeyData(false);
  }

  /**
   * When force is true, the data is read again even if it was already loaded.
   */
  private void readKeyData(boolean force) {
    try {
      if ((this.initialized) && (!force)) {
        return;
      }
      // This connect overload logs and swallows token errors and starts the watcher, so the read
      // below still runs after a failed connect.
      connect(ConfigManager.getValueOrDefault("usbPid", "FFFFFFFF"), ConfigManager.getEncryptedValue("usbUserPin", "ffffffffffffffff"));

      if (LOG.isDebugEnabled()) {
        LOG.debug("init usb key data");
      }
      this.dataMap.clear();

      byte[] data = new byte[1000];
      int off = 0;
      int dataRow = 20;
      // i runs up to 20, but the offset check below stops at 1000, so blocks 0 to 19 (offsets 0 to
      // 950) are read, 20 × 50 = 1000 bytes.
      for (int i = 0; i <= dataRow; i++) {
        byte[] buf = new byte[50];
        int len = 50;
        if (i == dataRow) {
          len = 0;
          if (len == 0) {
            len = 50;
          }
        }
        if (i * 50 >= 1000) {
          break;
        }
        this.token.Read(i * 50, len, buf);
        System.arraycopy(buf, 0, data, i * 50, len);
      }

      // entries are stored as length-prefixed key/value pairs, terminated by a zero length
      off = 0;
      while (true) {
        // Example: a record username=bob is 00 00 00 08 "username" 00 00 00 03 "bob", so off moves
        // 0 → 4 → 12 → 16 → 19.
        int size = ByteUtils.bytesToIntBEAt(data, off);
        if (size == 0) {
          break;
        }
        // 996 is 1000 minus the 4-byte length prefix, the largest key that could fit.
        if (size > 996) {
          LOG.warn("The USB user data structure is wrong! The data length must be less than 996, but the actual length:" + size);

          break;
        }

        off += 4;

        byte[] keyBuf = ByteUtils.copyRange(data, off, size);
        off += size;

        int len = ByteUtils.bytesToIntBEAt(data, off);
        off += 4;

        String key = new String(keyBuf);
        // A value length of zero is stored as an empty array rather than left out.
        if (len == 0) {
          this.dataMap.put(key, "".getBytes());
        } else {
          byte[] value = ByteUtils.copyRange(data, off, len);
          off += len;

          this.dataMap.put(key, value);
        }

        if (LOG.isDebugEnabled()) {
          LOG.debug("key:" + key + "  /" + new String((byte[])this.dataMap.get(key)) + "/");
        }
      }

      this.initialized = true;
    } catch (RTException rte) {
      LOG.error("Initialize usb key error:" + rte, rte);

      // The failing native call is found from its name in the message: FindToken gives event code
      // 1, Verify gives code 2.
      if (rte.getMessage().indexOf("FindToken") >= 0) {
        EventDispatcher.getInstance().fireEvent(new UsbKeyEvent(1, -1, null, null));
      }

      if (rte.getMessage().indexOf("Verify") >= 0)
        EventDispatcher.getInstance().fireEvent(new UsbKeyEvent(2, -1, null, null));
    }
  }

  /**
   * Serializes entries in the map's iteration order into a zeroed 1000-byte buffer, so the zero
   * bytes after the last record end the parse in readKeyData. Records that need more than 1000
   * bytes cause an index exception from arraycopy.
   */
  public void flushData()
  {
    byte[] data = new byte[1000];

    Arrays.fill(data, (byte)0);
    int off = 0;
    int dataRow = 20;

    Set keySet = this.dataMap.keySet();
    for (Iterator iter = keySet.iterator(); iter.hasNext(); ) {
      String key = (String)iter.next();

      byte[] keyValue = (byte[])this.dataMap.get(key);
      byte[] keySize = ByteUtils.intToBytesBE(key.getBytes().length);

      System.arraycopy(keySize, 0, data, off, 4);
      off += 4;

      byte[] keyBuf = key.getBytes();
      System.arraycopy(keyBuf, 0, data, off, keyBuf.length);
      off += keyBuf.length;

      byte[] valueSize = ByteUtils.intToBytesBE(keyValue.length);
      System.arraycopy(valueSize, 0, data, off, valueSize.length);
      off += 4;

      if (keyValue.length > 0) {
        System.arraycopy(keyValue, 0, data, off, keyValue.length);
        off += keyValue.length;
      }
    }
    for (int i = 0; i <= dataRow; i++) {
      int len = 50;
      if (i == dataRow) {
        len = 0;
        if (len == 0) {
          len = 50;
        }
      }
      // past the new data, stop once a block on the token is already empty
      if (i * 50 > off) {
        byte[] buf = new byte[4];
        byte[] empty = new byte[4];
        Arrays.fill(empty, (byte)0);
        if (i * 50 >= 1000)
          break;
        this.token.Read(i * 50, 4, buf);
        if (ByteUtils.arrayEquals(buf, empty)) break;
      }
      try
      {
        this.token.Write(i * 50, len, ByteUtils.copyRange(data, i * 50, len));
      }
      catch (RuntimeException ex)
      {
        throw ex;
      }
    }
  }

  /**
   * Uses no new PIN, watches automatically, has no port name, and logs errors instead of
   * rethrowing them.
   */
  public void connect(String pid, String pin) {
    connect(pid, pin, null, true, null, false);
  }

  public void connect(String pid, String pin, String newPin, boolean autoWatch) {
    connect(pid, pin, newPin, autoWatch, null, false);
  }

  public void connect(String pid, String pin, String newPin, boolean autoWatch, String portName, boolean showSuccessMsg)
  {
    // The event handler is added on every call, before any event below can be fired.
    EventDispatcher.getInstance().addListener(UsbKeyEventHandler.getInstance());
    try
    {
      if (pid == null) {
        LOG.info("You need to input the USB VPN PID first.");
      }
      if (!UsbKeyStatusRegistry.isOpened(pid)) {
        UsbKeyStatusRegistry.setOpened(pid, true);
      }
      int[] nPresented = new int[1];
      int nIndSO = 1;

      this.pid = pid;
      byte[] bpid = pid.getBytes();
      this.token.FindToken(bpid, nPresented);
      // A token that is not found is only logged here; OpenToken then runs and raises the error
      // that the catch block handles.
      if (nPresented[0] != 0)
        LOG.info("Found USB VPN Key.");
      else {
        LOG.warn("Can't get any USB VPN Key.");
      }
      this.token.OpenToken(bpid, nIndSO);

      this.userPin = pin.getBytes();
      if (pin != null) {
        // verifyIndex is set before each Verify so the catch block knows which PIN failed.
        this.verifyIndex = 0L;
        this.token.Verify(0, this.userPin);
      }
      if (newPin != null) {
        this.verifyIndex = 1L;
        this.token.Verify(1, newPin.getBytes());
      }
      // Reached only if every token call succeeded; the watcher thread keeps polling for as long
      // as this flag stays true.
      this.connected = true;
      if (autoWatch)
        startWatcher(pid);
    }
    catch (RTException rte)
    {
      if (rte.getMessage().indexOf("FindToken") >= 0) {
        long current = System.currentTimeMillis();
        // Example: with showSuccessMsg false, a second FindToken failure 4 s after the first
        // returns here without an event and without a log entry.
        if ((!showSuccessMsg) && (current - this.lastNotifyTime < 10000L)) {
          return;
        }
        this.lastNotifyTime = current;
        EventDispatcher.getInstance().fireEvent(new UsbKeyEvent(1, -1, portName, null));
      }
      if (rte.getMessage().indexOf("Verify") >= 0) {
        if (this.verifyIndex == 0L)
          EventDispatcher.getInstance().fireEvent(new UsbKeyEvent(2, -1, portName, null));
        else
          EventDispatcher.getInstance().fireEvent(new UsbKeyEvent(4, -1, portName, null));
      }
      // With showSuccessMsg true the error is rethrown to the caller; otherwise it is only logged.
      if (showSuccessMsg)
        throw rte;
      LOG.warn(rte, rte);
    }
  }

  public boolean isConnected() {
    return this.connected;
  }

  public void softHmac(byte[] data, int dataLen, byte[] key, int keyLen, byte[] buffer, byte[] result) {
    this.token.SoftMD5HMAC(data, dataLen, key, keyLen, buffer, result);
  }

  public void disconnect() {
    // Clearing both flags stops the watcher loop and makes the next readKeyData read the token
    // again.
    this.connected = false;
    this.initialized = false;
    UsbKeyStatusRegistry.setOpened(this.pid, false);
    UsbKeyStatusRegistry.setWatching(this.pid, false);
    try {
      this.token.CloseToken();
    } catch (Exception ex) {
      // On platforms other than Mac a close failure is logged as a warning; on Mac it is not.
      if (OsDetector.isMac()) {
        if ((ex.getMessage().indexOf("CloseToken(0x2)") > 0) && (this.connected))
          LOG.info("Can't close the usb key in another thread on mac platform.");
      }
      else
        LOG.warn(ex, ex);
    }
  }

  public void hmac(int keyId, byte[] data, int dataLen, byte[] buffer) {
    // On Mac the key data, and with it the connection, is reloaded before every HMAC; elsewhere
    // this happens only on first use.
    boolean forceReload = OsDetector.isMac();
    readKeyData(forceReload);
    if (LOG.isDebugEnabled()) {
      LOG.debug("keyid:" + keyId);
      LOG.debug("data:" + Base64Util.getDefaultInstance().encodeBytes(data));
      LOG.debug("dataLen:" + dataLen);
    }
    this.token.MD5HMAC(keyId, data, dataLen, buffer);
  }

  public String getUserName()
  {
    initIfNeeded();
    byte[] b = (byte[])this.dataMap.get("username");

    // A failed or empty read leaves no username entry, and that case throws.
    if (b == null) {
      throw new RuntimeException("Can't find the user name from USB key.");
    }
    return new String(b);
  }

  public void putData(String key, String value)
  {
    this.dataMap.put(key, value.getBytes());
  }

  public void clearData()
  {
    this.dataMap.clear();
  }

  /**
   * Returns 16 bytes from a new SecureRandom instance.
   */
  public byte[] randomBytes() {
    byte[] random = new byte[16];
    Random rnd = new SecureRandom();
    rnd.nextBytes(random);
    return random;
  }

  public byte[] generatePid(String seed) {
    if (seed == null) {
      throw new RuntimeException("Please input correct seed first.");
    }

    byte[] newPid = new byte[8];
    this.token.GenPid(seed.getBytes(), seed.length(), newPid);
    LOG.info("new pid:" + new String(newPid));

    return newPid;
  }

  public void setupToken(int size, int soRi, int userRi)
  {
    this.token.SetupToken(size, soRi, userRi, 0);
  }

  public byte[] generateSoPin(String seed) {
    if (seed == null) {
      throw new RuntimeException("Please input correct seed first.");
    }

    byte[] soPin = new byte[16];
    this.token.GenSoPIN(seed.getBytes(), seed.length(), soPin);
    LOG.info("new sopin generated");

    return soPin;
  }

  public String changeUserPin(String oldPin, String newPin) {
    // The old PIN becomes the first 16 hex characters of its MD5 digest (8 bytes); this string,
    // not the raw old PIN, is passed to the token and returned.
    String str = HexUtil.toHex(Md5Hasher.getDefaultInstance().hashToBytes(oldPin)).substring(0, 16);
    this.token.ChangeUserPIN(newPin.getBytes(), str.getBytes());
    LOG.info("new userpin generated");
    return str;
  }

  public String getUserPin() {
    // Before any connect, userPin is null and this throws NullPointerException.
    return new String(this.userPin);
  }

  public void setKey(String seed) {
    if (seed == null) {
      throw new RuntimeException("Please input correct seed first.");
    }
    byte[] result = new byte[32];
    byte[] temp = new byte[16];
    // HMAC of 16 zero bytes keyed by the seed; the 32-byte buffer is what SetKey stores in key
    // slot 1, and the last 16-byte output is not kept.
    this.token.SoftMD5HMAC(temp, 16, seed.getBytes(), seed.length(), result, new byte[16]);
    this.token.SetKey(1, result);
  }

  public synchronized void startWatcher(String pid)
  {
    // Only one watcher per pid is started, as tracked by UsbKeyStatusRegistry.
    if (UsbKeyStatusRegistry.isWatching(pid)) {
      return;
    }

    UsbKeyStatusRegistry.setWatching(pid, true);
    // polls the token and disconnects once it has been removed
    new Thread()
    {
      public void run() {
        UsbKeyManager.this.watching = true;
        // The first poll waits 3 s after the thread starts.
        CommonUtils.sleep(3000L);
        System.currentTimeMillis();
        try {
          int pollTimes = 0;
          while (UsbKeyManager.this.connected) {
            int[] nPresented = new int[1];
            try {
              UsbKeyManager.this.token.FindToken(pid.getBytes(), nPresented);
              pollTimes++;
              if (pollTimes > 1000000) {
                pollTimes = 0;
              }
              CommonUtils.sleep(UsbKeyManager.this.pollIntervalMs);
            } catch (Exception ex) {
              if (ex.getMessage().indexOf("FindToken") >= 0) {
                // On Mac, FindToken error 0x7 is treated as a passing failure and polling
                // continues.
                if ((OsDetector.isMac()) && (ex.getMessage().indexOf("FindToken(0x7)") >= 0))
                {
                  CommonUtils.sleep(UsbKeyManager.this.pollIntervalMs);
                  continue;
                }
                else {
                  if (UsbKeyManager.this.connected) {
                    // Any other FindToken failure while connected disconnects and fires code 1
                    // with message "removed"; any exception then ends the thread.
                    UsbKeyManager.this.disconnect();
                    EventDispatcher.getInstance().fireEvent(new UsbKeyEvent(1, -1, "removed", null));
                  }
                }
              }

              LOG.error(ex, ex);
              return;
            }
          }
        } catch (Exception ex) {
          LOG.error(ex, ex);
        } finally {
          UsbKeyManager.this.watching = false;
          // Clearing the registry entry lets a later startWatcher for this pid start a new thread.
          UsbKeyStatusRegistry.setWatching(pid, false);
        }
      }
    }
    .start();
  }

  /**
   * Computes an HMAC of a fixed challenge on the token with key slot 1 and again in software with
   * a 6-byte key, and prints both in Base64 so they can be compared.
   */
  public static void testChallenge(String[] args) {
    ConfigManager.setValue("usbPid", "8EC407A7");
    ConfigManager.setValue("usbUserPin", "<USB_USER_PIN>");
    byte[] resultKey = new byte[32];
    byte[] keyInfo = new byte[16];

    String challange = "PMVVaOE0ag3rJCWmEOrX+A==";
    try {
      byte[] testData = Base64Util.getDefaultInstance().hashToString(challange);

      getAltInstance().hmac(1, testData, 16, keyInfo);
      String ki = Base64Util.getDefaultInstance().encodeBytes(keyInfo).trim();

      System.out.println(ki);

      System.out.println("testdata length:" + testData.length);

      getAltInstance().softHmac(testData, 16, "<HMAC_KEY>".getBytes(), 6, resultKey, keyInfo);

      ki = Base64Util.getDefaultInstance().encodeBytes(keyInfo).trim();
      System.out.println(ki);
    } catch (IOException e) {
      LOG.error(e, e);
    }
  }

  /**
   * Prints the software HMAC of "test" with key "test" in hex, first the 32-byte buffer and then
   * the 16-byte result.
   */
  public static void testHmac(String[] args) {
    byte[] resultKey = new byte[32];
    byte[] keyInfo = new byte[16];

    getAltInstance().softHmac("test".getBytes(), 4, "test".getBytes(), 4, resultKey, keyInfo);
    System.out.println(HexUtil.toHex(resultKey));
    System.out.println("result:");
    System.out.println(HexUtil.toHex(keyInfo));
  }
}

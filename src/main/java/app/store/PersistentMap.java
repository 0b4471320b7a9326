/*
 * Implements a string-keyed Map that keeps values on disk in the JVM temp directory. Each named
 * map has a .idx file holding a serialized TreeMap from key to CacheEntry, and a .ctt data file to
 * which each serialized value is appended. Every public operation first calls ensureOpen(), which
 * works out the path and loads the index and data file when needed. store() appends the value,
 * records its offset and rewrites the whole index. loadObject() checks a weak in-memory cache,
 * then seeks to the recorded offset and deserializes the value. getInstance() hands out one shared
 * instance per name through a static registry.
 */
package app.store;

import app.logging.LogConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.zip.CRC32;

import org.apache.log4j.Logger;

/**
 * A Map whose contents are stored on disk.
 *
 * Each PersistentMap is stored in two files in the temporary directory:
 *
 *   - An index file containing a map where the keys are the provided keys and the values are
 *     entries holding the position in the data file of the stored value.
 *   - A data file containing the values.
 *
 * Operations:
 *
 *   put: Read, modify, and write the index file, and append the value to the data file
 *
 *   get: Read the map from the index file, seek to the correct position in the data file, and read
 *     the value.
 */
@SuppressWarnings({"unchecked", "serial"})
public class PersistentMap implements Map, Serializable {

  // Used only for debug output; logError() prints stack traces directly instead of going through
  // this logger.
  private static Logger logger = LogConfig.getLogger(PersistentMap.class);

  private static final String INDEX_SUFFIX = ".idx";
  private static final String DATA_SUFFIX = ".ctt";


  /**
   * Name of the MAP
   */
  String name = null;

  /**
   * the base file path
   */
  transient String basePath = "";

  /**
   * Random access data file holding the serialized values.
   */
  transient RandomAccessFile dataFile = null;

  /**
   * Index MAP: key to the entry holding the value's position in the data file.
   */
  transient Map index = null;

  /**
   * Weakly held values already loaded or stored
   */
  transient WeakHashMap memory = new WeakHashMap();



  // Maps each map name to its single instance, so two getInstance calls with the same name share
  // one index and one data file.
  public static Map registry = new TreeMap();

  // Shared by every checksum() call and reset at the start of each one.
  static CRC32 crc = new CRC32();

  // The default of Integer.MAX_VALUE means no entry is ever rejected as too old.
  private int maxAgeDays = Integer.MAX_VALUE;

  private PersistentMap() {}

  private PersistentMap(String name) {

    this();

    this.name = name;

    debug("Creating " + this.name);

  }



  public static PersistentMap getInstance(String name) {

    PersistentMap map = null;



    // Looks up the registry first, so an existing instance is reused instead of being created
    // again.
    map = (PersistentMap) registry.get(name);

    if (map != null) {
      map.debug("Reusing " + name);
      return map;
    }

    map = new PersistentMap(name);

    registry.put(name, map);

    return map;

  }



  /*
   * (non-Javadoc)
   * 
   * @see java.util.Map#containsKey(java.lang.Object)
   */
  public boolean containsKey(Object key) {

    // Every Map query first makes sure the index is loaded. Any failure is printed and turned into
    // a default result (false, null, 0 or true) rather than thrown.
    try {

      ensureOpen();

      return index.containsKey(key);

    } catch (Exception ex) {
      logError(ex);

    }

    return false;

  }



  /*
   * (non-Javadoc)
   * 
   * @see java.util.Map#keySet()
   */
  public Set keySet() {

    try {

      ensureOpen();

      // Returns the index's own key set view, not a copy. Removing a key through it changes the
      // in-memory index without rewriting the .idx file.
      return index.keySet();

    } catch (Exception ex) {
      logError(ex);

    }

    return null;

  }



  // The data file is append-only. Replacing a key writes the new value at the end of the file and
  // points the entry there. The old bytes stay in the file, so the file only grows until clear().
  public synchronized Object store(String key, Object object) {

    try {

      ensureOpen();

      CacheEntry ce = (CacheEntry) index.get(key);



      if (ce == null) {

        ce = new CacheEntry();

        // The offset of the new value is the data file's length before the write. For example, if
        // the file is 500 bytes long, the value is written from byte 500 and dataPosition becomes
        // 500.
        ce.dataPosition = dataFile.length();

        index.put(key, ce);

        debug("Adding " + key);

      }

      else {

        // touch() resets createdTime, so a replaced value counts as new for the maxAgeDays check.
        debug("Repleacing " + key + ", aged " + ce.getAgeDays() + " days");

        ce.touch();

        ce.dataPosition = dataFile.length();

      }



      /*
       * Append the serialized value at the end of the data file.
       */
      dataFile.seek(dataFile.length());



      // Each value is written with a fresh ObjectOutputStream, which puts its own stream header
      // first. That is why loadObject() can open a new ObjectInputStream at any recorded offset.
      ObjectOutputStream oos = new ObjectOutputStream(new RafOutputStream(dataFile));

      oos.writeObject(object);

      // The whole index is rewritten after every store, so the .idx file on disk matches the
      // entries written so far.
      flushIndex();

    } catch (IOException ex) {
      ex.printStackTrace();

      // Only an IOException whose message contains "Bad file" wipes the map. Any other failure is
      // just printed.
      if (ex.getMessage() != null && ex.getMessage().indexOf("Bad file") >= 0)

        this.clear();

    } catch (Exception ex) {
      this.debug("PROBLEM: Cannot put " + key);
      logError(ex);

    }

    // Runs after both catch blocks, so the value is cached in memory and returned even when the
    // disk write failed.
    memory.put(key, object);

    return object;

  }



  // Overwrites the .idx file with the complete current index each time, through an 8000-byte
  // buffer.
  private void flushIndex() throws Exception {

    /* Write the index map to the index file */



    ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(basePath + INDEX_SUFFIX), 8000));



    oos.writeObject(index);

    oos.flush();

    oos.close();



  }



  // Returns null when the key is absent, the entry is older than maxAgeDays, the class is
  // incompatible, or reading fails. It also returns null when the value is an empty array or an
  // empty collection. Values read from disk are not put into memory.
  public synchronized Object loadObject(String key) {

    /**
     * Get the content of a property.
     * Note thatValues are locally and lazyloaded.
     */

    ObjectInputStream ois;
    Object object = null;
    CacheEntry ce = null; // To avoid the compyler worry.
    long startPosition = -17;
    long dataPosition = -17;

    // The weak cache holds values written by store(). When one is still reachable, the disk is not
    // touched.
    object = memory.get(key);

    if (object != null) {
      return object;
    }



    try {



      ensureOpen();



      ce = (CacheEntry) index.get(key);



      if (ce == null) {

        return null;

      }

      // getAgeDays() truncates to whole days, so with maxAgeDays 3 an entry 3.9 days old is still
      // returned.
      if (ce.getAgeDays() > maxAgeDays) {



        debug(key + " in " + name + " at " + basePath + " has age " + ce.getAgeDays() + " days. Too old, ignored.");

        return null;



      }



      // The offset is measured from the current file pointer, which may lie past the last value
      // because the buffered reader reads ahead. For example, with the pointer at 100 and
      // dataPosition 250 it skips 150 bytes. A zero offset means no move, and a negative or very
      // large offset falls back to an absolute seek.
      startPosition = dataFile.getFilePointer();

      dataPosition = ce.dataPosition;

      long offset = dataPosition - startPosition;





      /* Do not iterate unless necessary */

      if (offset == 0)

        ;
      else if (offset > 0 && offset < Integer.MAX_VALUE)

        dataFile.skipBytes((int) offset);

      else

        dataFile.seek(ce.dataPosition);



      // The 1000-byte buffer may read past the end of this value, leaving the file pointer further
      // on. The next call corrects for that with the offset logic above.
      ois = new ObjectInputStream(new BufferedRafInputStream(dataFile));



      object = ois.readObject();



      this.debug(key + " aged " + ce.getAgeDays() + " loaded");



    } catch (InvalidClassException ex) {

      debug("Local class not compatible for " + key);

      String errorMessage = ex.getMessage();

      if (errorMessage != null)

        debug(errorMessage);

      return null;

    } catch (Exception ex) {

      if (ce != null)

        this.debug("PROBLEM: Cannot get " + key + " pos " + ce.dataPosition);

      else

        this.debug("R=null");



      logError(ex);

      return null;

    }



    if (object != null)

      debug(object.getClass().getName());

    else

      debug("NULL!!!");



    try {

      // Array.getLength throws for anything that is not an array. The catch below then handles
      // collections and every other type.
      int length = Array.getLength(object);



      if (length == 0) {

        debug("Zero size array ignored for " + key);

        object = null;

      }



      return object;

    } catch (Exception e) {

      // Empty collections are dropped the same way as empty arrays; any other object is returned
      // unchanged.
      if (object instanceof Collection) {

        try {

          int length2 = ((Collection) object).size();



          if (length2 == 0) {

            debug("Zero size collection ignored for " + key);

            object = null;

          }



          return object;



        } catch (Exception exc2) {

        }

      }



      return object;

    }



  }



  // Works out the directory each time by creating and deleting a temporary file and taking its
  // parent. It appends a separator unless the path already ends with "/", "\\" or File.separator,
  // then appends name. For example, the map "Test" in /tmp gives /tmp/Test.idx and /tmp/Test.ctt.
  void ensureOpen() throws Exception {

    File f = null;

    File parentDir = null;

    String basePathS = null;



    f = File.createTempFile("aupTemporaryFile", "b12345");

    parentDir = f.getParentFile();



    f.delete();



    basePathS = parentDir.getAbsolutePath();



    if (basePathS.endsWith("/"))
    ;
    else if (basePathS.endsWith("\\"))
    ;
    else if (basePathS.endsWith(File.separator))
    ;
    else
      basePathS += File.separator;



    basePathS += name;



    // Returns early only when the index is already loaded for the same path. After clear() sets
    // index to null and basePath to "", the files are opened again.
    if (index != null && basePathS.equals(basePath))

      return;



    f = new File(basePathS + INDEX_SUFFIX);



    // A missing .idx file starts an empty TreeMap, whether or not an old .ctt file exists.
    if (!f.exists()) {

      index = new TreeMap();

      debug(" creating ");

    }

    else {

      try {

        FileInputStream fs = new FileInputStream(f);



        ObjectInputStream ois = new ObjectInputStream(fs);



        index = (Map) ois.readObject();



        ois.close();

        fs.close();

      } catch (Exception ex) {

        System.out.println("Cant read " + f.getAbsolutePath());

        ex.printStackTrace();

        FileInputStream fs = new FileInputStream(f);



        // An .idx file that cannot be read is replaced by an empty index in memory. The file
        // itself is left alone until the next flushIndex().
        index = new TreeMap();



        fs.close();



        logError(ex);

      }



    }



    File dataFileName = new File(basePathS + DATA_SUFFIX);

    // Mode "rw" creates the data file if it is missing and keeps any existing content.
    dataFile = new RandomAccessFile(dataFileName, "rw");



    basePath = basePathS;

  }



  public int size() {

    try {

      ensureOpen();

      return index.size();

    } catch (Exception ex) {
      logError(ex);

    }



    return 0;

  }



  public boolean isEmpty() {

    try {

      ensureOpen();

      return index.size() == 0;

    } catch (Exception ex) {
      logError(ex);

    }



    return true;

  }



  public boolean containsValue(Object value) {

    throw new UnsupportedOperationException("Method containsValue() not yet implemented for " + this.getClass().getName());

  }



  // Drops only the key from the index and the cache; the value's bytes stay in the data file. It
  // always returns null, never the removed value.
  public Object remove(Object key) {

    memory.remove(key);

    try {

      ensureOpen();

      index.remove(key);



      flushIndex();



    } catch (Exception ex) {

      logError(ex);



    }



    this.debug("Removed " + key);



    return null;

  }



  public void putAll(Map t) {

    for (Iterator iter = t.keySet().iterator(); iter.hasNext();) {

      Object k = iter.next();

      Object v = t.get(k);

      this.store(k.toString(), v);



    }

  }



  // Closes and deletes both files and nulls the index and data file. The next operation then
  // rebuilds empty files through ensureOpen().
  public void clear() {

    try {

      ensureOpen();

      index.clear();

      memory.clear();



      dataFile.close();



      index = null;

      dataFile = null;



      File f = new File(basePath + INDEX_SUFFIX);

      File f2 = new File(basePath + DATA_SUFFIX);



      if (f.exists() || f2.exists()) {

        f.delete();

        f2.delete();

        debug(this.name + " at " + basePath + " DELETED.");

      }

    } catch (Exception ex) {
      logError(ex);

    }



    basePath = "";



  }



  public Collection values() {

    throw new UnsupportedOperationException("Method values() not yet implemented for " + this.getClass().getName());

  }



  public Set entrySet() {

    throw new UnsupportedOperationException("Method entrySet() not yet implemented for " + this.getClass().getName());

  }



  // Two maps are equal when their names match. A null argument or one of another type causes an
  // exception inside the try block, and the method returns false.
  public boolean equals(Object o) {

    PersistentMap oo = null;

    try {

      oo = (PersistentMap) o;

      return this.name.equals(oo.name);

    } catch (Exception ex) {
      logError(ex);

    }

    return false;

  }



  // Keys are turned into strings with toString(), so a null key throws NullPointerException here,
  // before any try block.
  public Object get(Object arg0) {

    return loadObject(arg0.toString());

  }



  public Object put(Object key, Object value) {

    return store(key.toString(), value);

  }



  public Object fetch(String key) {

    return loadObject(key);

  }



  public void set(String key, Object content) {

    store(key, content);

  }



  public void debug(String s) {

    if (logger.isDebugEnabled())

      logger.debug(s);

  }



  // Serialized as the value of each index entry. dataPosition is the byte offset of the value in
  // the .ctt file, and it stays -1 until store() sets it.
  class CacheEntry implements Serializable {

    /**
     * Time the entry was created or last replaced
     */

    long createdTime;

    long dataPosition;



    CacheEntry() {

      touch();

      this.dataPosition = -1;

    }



    /**
     * Integer division by 86400000 ms (one day) truncates. For example, 36 hours gives 1.
     */
    int getAgeDays() {

      long millis = System.currentTimeMillis() - createdTime;

      return (int) (millis / 86400000);

    }



    void touch() {

      createdTime = System.currentTimeMillis();

    }

  }



  // Lets an ObjectInputStream read directly from the RandomAccessFile at its current pointer.
  class RafInputStream extends InputStream {

    RandomAccessFile file = null;



    public RafInputStream(RandomAccessFile file) {

      this.file = file;

    }



    public int read() throws IOException {

      return file.read();

    }



    public int read(byte b[]) throws IOException {

      return read(b, 0, b.length);

    }



    /**
     * It first tries to read exactly len bytes. If that fails, for example near the end of the
     * file, it moves the pointer back and uses InputStream's default read, which reads one byte at
     * a time and stops early at end of file.
     */
    public int read(byte b[], int off, int len) throws IOException {

      long position = file.getFilePointer();



      try {

        file.readFully(b, off, len);



        return len;

      } catch (Exception ex) {

        // try standard read.

        file.seek(position);

        return super.read(b, off, len);

      }

    }

  }



  // Only the single-byte read() is overridden, so bulk reads go through InputStream's default loop
  // over read() and are served from the inner buffer.
  class BufferedRafInputStream extends InputStream {

    InputStream in = null;



    public BufferedRafInputStream(RandomAccessFile file) {

      this.in = new BufferedInputStream(new RafInputStream(file), 1000);

    }



    public int read() throws IOException {

      return in.read();

    }



  }



  // Writes byte by byte at the file's current pointer, which store() has already moved to the end.
  class RafOutputStream extends OutputStream {

    RandomAccessFile file = null;



    public RafOutputStream(RandomAccessFile file) {

      this.file = file;

    }



    public void write(int b) throws IOException {

      file.write(b);

    }

  }



  Object resolveReplacement() throws ObjectStreamException {

    return null;

  }



  // Computes the CRC32 of the string's bytes in the platform default charset.
  public static long checksum(String s) {

    crc.reset();

    crc.update(s.getBytes());

    return crc.getValue();

  }



  // Reads three keys before storing them. On a first run they print null, and on a later run they
  // print the values stored before. Storing "I2" twice appends a second value and points the index
  // at it.
  public static void main(String argv[]) {

    PersistentMap pc = PersistentMap.getInstance("Test");



    System.out.println("I1=" + pc.loadObject("I1"));

    System.out.println("I2=" + pc.loadObject("I2"));

    System.out.println("I3=" + pc.loadObject("I3"));

    System.out.println("must not fine " + pc.loadObject("not present"));



    pc.store("I1", "III1 content");

    pc.store("I2", "III2 content");

    pc.store("I3", "III3 content");

    pc.store("I2", "III2Replaced content");



  }



  // Prints the stack trace only; errors do not go through the log4j logger.
  private void logError(Exception ex) {

    ex.printStackTrace();

  }



  /**
   * @param days
   *            The maxAgeDays to set.
   */

  public void setMaxAgeDays(int days) {

    // Entries whose age in whole days is above this value are treated as missing by loadObject();
    // it has no effect on store().
    this.maxAgeDays = days;

  }



  /**
   * @return Returns the maxAgeDays.
   */

  public int getMaxAgeDays() {

    return maxAgeDays;

  }

}

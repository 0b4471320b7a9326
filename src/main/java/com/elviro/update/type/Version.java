/*
 * Holds a version string and orders versions by splitting them at dots and comparing each piece by
 * its leading number, then by its text suffix. Instances come either from a plain string or from
 * the version.txt properties file in a directory. The directory constructor may rewrite
 * version.txt in the working directory to match the version number from Messages.
 * equalsWithAsterisk adds prefix matching for versions holding an asterisk.
 */
package com.elviro.update.type;

import app.logging.LogConfig;
import i18n.Messages;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class Version implements Comparable
{
  private static Logger logger = LogConfig.getLogger(Version.class);
  public static final String versionFileName = "version.txt";
  // transient: see UpdateInfo.from
  public transient String version;

  public Version()
  {
    this.version = null;
  }

  public Version(String version)
  {
    this.version = version;
  }

  public Version(File appHome) throws Exception
  {
    this(appHome, false);
  }

  /**
   * Throws unless appHome is an existing directory. The version is taken from Messages and written
   * to the working directory's version.txt in two cases: when appHome has no version.txt, or when
   * its file is the working directory's own version.txt and holds a lower version than Messages.
   */
  public Version(File appHome, boolean verify) throws Exception
  {
    this.version = null;
    if (!appHome.exists() || !appHome.isDirectory())
    {
      throw new Exception("The directory is not an update package directory: " +
                          appHome);
    }
    File vf = new File(appHome, versionFileName);
    if (vf.exists())
    {
      Properties p = com.elviro.common.CommonUtils.loadProperties(vf.getAbsolutePath());
      version = p.getProperty("version");
      File cf = new File(versionFileName);
      if (vf.getAbsolutePath().equals(cf.getAbsolutePath()))
      {
        String gversion = Messages.lookup("about", "versionNumber");
        if (!version.equals(Messages.
                            lookup("about", "versionNumber")))
        {
          if (compareVersion(version, gversion) < 0)
          {
            createVersionFile();
            return;
          }
        }
      }
    }
    else
    {
      createVersionFile();
    }

  }

  /**
   * Always writes version.txt relative to the working directory, whatever directory the
   * constructor was given.
   */
  private void createVersionFile() throws Exception
  {
    File cf = new File(versionFileName);
    logger.info("Update version file");
    version = Messages.lookup("about",
                              "versionNumber");
    Properties p = new Properties();
    p.put("version", version);
    FileOutputStream fos = new FileOutputStream(cf);
    p.store(fos, "");
    fos.close();

  }

  public static void _main(String args[])
  {
    try
    {
      Version v = new Version(new
                              File("."));
      System.out.println("Version " + v.version);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

  }

  public String getVersion()
  {
    return version;
  }

  public void setVersion(String version)
  {
    this.version = version;
  }

  public int compareTo(Object o)
  {
    String v2 = ( (Version)o).getVersion();
    StringTokenizer st1 = new StringTokenizer(version, ".");
    StringTokenizer st2 = new StringTokenizer(v2, ".");
    int mint = Math.min(st1.countTokens(), st2.countTokens());
    for (int i = 0; i < mint; ++i)
    {
      int c = compareTokens(st1.nextToken(), st2.nextToken());
      if (c != 0)
      {
        return c;
      }
    }
    // the common tokens are equal: the version with more tokens left
    // is the larger one
    if (st1.countTokens() < st2.countTokens())
    {
      return -1;
    }
    if (st1.countTokens() > st2.countTokens())
    {
      return 1;
    }
    return version.compareTo(( (Version)o).getVersion());
  }

  /**
   * Example: "0 alpha" against "0" gives leading numbers 0 and 0 and suffixes "alpha" and "", so
   * the result is -5 and "3.1.0 alpha" sorts below "3.1.0".
   */
  int compareTokens(String s1, String s2)
  {
    // easy case: they're equal.
    if (s1.equalsIgnoreCase(s2))
    {
      return 0;
    }
    // pull off the numbers at the beginning of the token
    int n1 = parseLeadingNumber(s1);
    int n2 = parseLeadingNumber(s2);
    // pull off the suffixes
    String suf1 = extractSuffix(s1);
    String suf2 = extractSuffix(s2);
    // if the numbers aren't equal we're done
    if (n1 != n2)
    {
      // The difference is returned, so "11" against "1" gives 10.
      return n1 - n2;
    }
    // the numbers are equal: compare the suffixes, a token without
    // a suffix ranks above one with a suffix
    if (suf1.equalsIgnoreCase(suf2))
    {
      return 0;
    }
    if (suf1.equals("") && suf2.length() > 0)
    {
      return suf2.length();
    }
    if (suf2.equals("") && suf1.length() > 0)
    {
      return 0 - suf1.length();
    }
    // Both suffixes present: plain String order, so "alpha" against "beta" gives -1.
    return suf1.compareTo(suf2);
  }

  /**
   * Returns the digits before the first non-digit as an int. Integer.parseInt throws
   * NumberFormatException when the token starts with a non-digit or the digits exceed the int
   * range.
   */
  int parseLeadingNumber(String s)
  {
    for (int i = 0; i < s.length(); i++)
    {
      if (!Character.isDigit(s.charAt(i)))
      {
        return Integer.parseInt(s.substring(0, i));
      }
    }
    return Integer.parseInt(s);
  }

  /**
   * Returns the rest of the token from the first non-digit, trimmed and with spaces removed, so "8
   * Beta 3" gives "Beta3"; an all-digit token gives an empty suffix.
   */
  String extractSuffix(String s)
  {
    for (int i = 0; i < s.length(); i++)
    {
      if (!Character.isDigit(s.charAt(i)))
      {
        return s.substring(i).trim().replaceAll(" ", "");
      }
    }
    return "";
  }

  public boolean equals(Object obj)
  {
    if (this.compareTo(obj) == 0)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Whichever version contains an asterisk is the pattern, and this one is checked first. The
   * pattern's text before its first asterisk must be a prefix of the other version. Returns false
   * when neither version contains an asterisk.
   */
  public boolean equalsWithAsterisk(Version other)
  {
    Version pattern;
    Version source;
    int index = getVersion().indexOf("*");
    if (index >= 0)
    {
      pattern = this;
      source = other;
    }
    else
    {
      index = other.getVersion().indexOf("*");
      if (index < 0)
      {
        return false;
      }
      pattern = other;
      source = this;
    }
    String s = pattern.getVersion().substring(0, index);
    if (source.getVersion().startsWith(s))
    {
      return true;
    }
    return false;
  }

  public String getCleanName()
  {
    // Replaces each non-word character with an underscore, so "3.1.0 alpha" becomes "3_1_0_alpha".
    return version.replaceAll("\\W", "_");
  }

  public static int compareVersion(String v1, String v2){
    Version version1=new Version(v1);
    Version version2=new Version(v2);
    return version1.compareTo(version2);
  }
  public static void main(String[] s)
  {
    checkComparison("1.0.0", "1.0.1");
    checkComparison("1.0.0.1", "1.0.0");
    checkComparison("1.0a", "1.0");
    checkComparison("1.0a", "1.0g");
    checkComparison("11.9", "1.99");
    checkComparison("1", "2");
    checkComparison("3.1.0 alpha", "3.1.0");
    checkComparison("3.1.0 alpha", "3.1.0 beta");
    checkComparison("3.1.0", "3.1.1");
    checkComparison("2.2 RC6", "2.2.1.7");
    checkComparison("2.2.1", "2.2.1.7");
    checkComparison("2.2.1.7", "2.2.1.8");
    checkComparison("2.2.1.7 Beta5", "2.2.1.9");
    checkComparison("2.2.1.8 Beta1", "2.2.1.8 Beta3");
    checkComparison("2.2.1.8", "2.2.1.18");
    checkComparison("2.2.1.8", "2.2.1.8 beta");
    checkComparison("2.2 RC6", "2.2.1.29 beat");
    System.out.println(compareVersion("2.2 RC6","2.2.1.29 beat"));
    System.out.println(compareVersion("2.2 RC8","2.2 RC6"));

  }

  /**
   * Prints the comparison, and writes error 1, 2 or 3 to standard error when v2.compareTo(v1)
   * lacks the opposite sign of v1.compareTo(v2).
   */
  static void checkComparison(String s1, String s2)
  {
    Version v1 = new Version();
    v1.setVersion(s1);
    Version v2 = new Version();
    v2.setVersion(s2);
    System.out.println(s1 + ".compareTo(" + s2 + ") = " + v1.compareTo(v2));
    if (v1.compareTo(v2) < 0 && v2.compareTo(v1) <= 0)
    {
      System.err.println("error 1");
    }
    if (v1.compareTo(v2) > 0 && v2.compareTo(v1) >= 0)
    {
      System.err.println("error 2");
    }
    if (v1.compareTo(v2) == 0 && v2.compareTo(v1) != 0)
    {
      System.err.println("error 3");
    }

  }

  public String toString()
  {
    return version;
  }

}

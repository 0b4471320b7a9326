package app.model;

import java.io.Serializable;
import java.util.Vector;

/**
 * Implements a simple string internment service, which returns cached
 * InternedString instances with the given value.
 */
public class InternedString implements Serializable
{
  /**
   * The cache only grows, and each lookup scans it linearly.
   */
  private static transient Vector cache = new Vector();
  private String value = "";
  private String label = "";

  /**
   * Deserialization creates instances outside the cache, so equal values may then be different
   * objects.
   */
  private InternedString(String _value)
  {
    value = _value;
  }

  /**
   * Returns an internalized string for the provided raw value.
   */
  public static InternedString intern(String _value)
  {
    InternedString s = null;
    int i = 0;

    int cacheSize = cache.size();
    while (i < cacheSize)
    {
      s = (InternedString)cache.elementAt(i);
      if (s.getValue().equals(_value))
        return s;

      i++;
    }

    s = new InternedString(_value);
    cache.addElement(s);

    return s;
  }

  public String getValue()
  {
    return value;
  }
}

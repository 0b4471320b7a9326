/*
 * Serializable holder for a transform's name, mode and version, with getters, setters and a
 * slash-joined text form.
 */
package app.model;

import java.io.Serializable;

/**
 * Name, mode and version of a transform.
 */
public class TransformSpec implements Serializable
{
  private int version;
  private String name;       // transform name.
  private String mode;       // transform mode.

  /**
   * Transient, so it is not written on serialisation and is null after deserialisation.
   */
  private transient InternedString tag;

  public TransformSpec(String name, String mode, int version)
  {
    this.name = name;
    this.mode = mode;
    this.version = version;
  }

  @Override
  public String toString()
  {
    // For example name resize, mode fast and version 2 give resize/fast/2; a null name or mode
    // prints as null.
    return name + "/" + mode + "/" + version;
  }

  public int getVersion()
  {
    return version;
  }

  public void setVersion(int version)
  {
    this.version = version;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getMode()
  {
    return mode;
  }

  public void setMode(String mode)
  {
    this.mode = mode;
  }
}

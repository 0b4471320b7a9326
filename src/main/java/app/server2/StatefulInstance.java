/*
 * Holds one handle's server objects, inheriting its table and invoke from HandlerBase. clear
 * empties the table and then sets it to null, so the instance must not be used afterwards.
 */
package app.server2;

import java.util.Enumeration;

public class StatefulInstance extends HandlerBase {
  public StatefulInstance() {
    super();
  }

  /**
   * Removes the cached handles and releases the table.
   */
  public void clear() {
    Enumeration handles = table.elements();
    Object objHandle;
    objHandle = null;

    // Iterate over all handles we have cached
    while (handles.hasMoreElements()) {
      objHandle = handles.nextElement();
      table.remove(objHandle);
    }
    table = null;

  }
}

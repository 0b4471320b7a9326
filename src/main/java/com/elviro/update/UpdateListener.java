/*
 * Callback that receives the update text messages sent by UpdateNotifier.notifyListeners.
 */
package com.elviro.update;

public interface UpdateListener
{
  public void onMessage(String msg);
}

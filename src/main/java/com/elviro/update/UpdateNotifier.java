/*
 * Keeps one shared list of UpdateListener objects and sends a text message to each of them. A
 * listener added twice is stored only once.
 */
package com.elviro.update;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UpdateNotifier{

  private List<UpdateListener> listeners = Collections.synchronizedList(new
      ArrayList<UpdateListener> ());
  private static UpdateNotifier instance = null;

  public static UpdateNotifier getInstance() {
      if (instance == null) {
          instance = new UpdateNotifier();
      }
      return instance;
  }

  public void removeListener(UpdateListener listener) {
      listeners.remove(listener);
  }

  public void addListener(UpdateListener listener) {
      if (!listeners.contains(listener)) {
          listeners.add(listener);
      }
  }

  public void notifyListeners(String msg) {
      // The list is copied to an array first, so a listener that adds or removes listeners inside
      // onMessage changes only later notifications.
      UpdateListener[] listens = (UpdateListener[]) listeners.toArray(new
          UpdateListener[listeners.size()]);
      for (int i = 0; i < listens.length; i++) {
          UpdateListener listener = listens[i];
          if (listener != null) {
              listener.onMessage(msg);
          }
      }
  }

}

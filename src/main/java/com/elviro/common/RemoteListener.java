/*
 * An RMI callback: onEvent runs on the listener's side, and each event must be serializable to be
 * sent.
 */
package com.elviro.common;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Receives the events that a RemoteService sends to the clients that submitted it.
 */
public interface RemoteListener extends Remote {
	void onEvent(Object event) throws RemoteException;
}

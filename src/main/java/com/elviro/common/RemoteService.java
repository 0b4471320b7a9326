/*
 * RMI remote interface, so each method declares RemoteException; submit returns a long, and
 * invoke2, invokeAsync and releaseHandle each take a long handle.
 */
package com.elviro.common;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteService extends Remote {

   public long getRevision() throws RemoteException;
   
   public long submit(RemoteListener listener) throws RemoteException;
   
   public Object invoke2(String serializedTaskBean, String className, Object[] params, String method, long handle) throws RemoteException;
   
   public Object invokeAsync(String serializedTaskBean, String className, Object[] params, long handle) throws RemoteException;
   
   public void releaseHandle(long handle) throws RemoteException; 
   
}

/*
 * An RMI service that hands out numeric handles and runs calls on server classes chosen by name.
 * Each call is checked against the range of allocated handles, then dispatched by the interfaces
 * the class declares. Stateful classes get a per-handle StatefulInstance, and Stateless classes
 * share one handler. A ClientSession is recorded with each StatefulInstance. UDP keep-alives raise
 * its count through touchSession, and a once-a-minute checker calls expireIdleSessions to release
 * handles that got none. All tables are static and keyed by the handle's decimal string.
 */
package app.server2;

import app.logging.LogConfig;

import com.elviro.common.Lifecycle;
import com.elviro.common.RemoteListener;
import com.elviro.common.RemoteService;
import com.elviro.common.ServerConstants;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class ProxyServer extends UnicastRemoteObject implements RemoteService,
        Lifecycle, ServerConstants {
    private transient boolean debugMode = false;

    /** Logger */
    private static transient Logger log = LogConfig.getLogger("com.elviro.server.proxy.ProxyAPIImpl");

    /** The next id to allocate */
    private static long nextId = 0;

    /** The keys are ids as strings and values are the RemoteListeners */
    private static Hashtable registrations = new Hashtable();

    /** The keys are ids as strings and values are the StatefulInstance objects */
    private static Hashtable statefulInstances = new Hashtable();
    
    /**
     * Public and static. touchSession and expireIdleSessions read and change it from the listener
     * and checker threads, and its keys are handle strings as in the other tables.
     */
    public static Hashtable sessions = new Hashtable();

    /** Shared handler for all Stateless classes */
    private static StatelessHandler statelessHandler = new StatelessHandler();

    public ProxyServer() throws RemoteException {
    	
    	// Constructing a server binds the keep-alive UDP port and starts the listener and checker
    	// threads. If the port cannot be bound, UdpListener ends the process.
    	UdpListener dummy = new UdpListener(this);
    	
    	dummy.start();
       
    }

	/**
     * @see com.elviro.common.RemoteService#submit(RemoteListener)
     */
    @Override
    public synchronized long submit(RemoteListener listener) throws RemoteException {
        // The counter wraps to 0 once it reaches Long.MAX_VALUE. After that, isValidId rejects
        // every older handle at or above the new nextId.
        if (nextId >= Long.MAX_VALUE) {
            nextId = 0;
        }

        // submit and getRevision share this counter, so a revision number and a handle are never
        // equal before the counter wraps.
        long retVal = nextId++;

        // Stored under the decimal string, so handle 7 becomes key "7".
        registrations.put("" + retVal, listener);
        
        if(log.isDebugEnabled()){
        	log.debug("register from client:"+nextId);
        }

        return retVal;
    }

    /**
     * @see com.elviro.common.RemoteService#getRevision()
     */
    @Override
    public synchronized long getRevision() throws RemoteException {
        if (nextId >= Long.MAX_VALUE) {
            nextId = 0;
        }

        return nextId++;
    }

    /**
     * @see com.elviro.common.RemoteService#releaseHandle(long)
     */
    @Override
    public synchronized void releaseHandle(long handle) throws RemoteException {
        // Only the range is checked. A number below nextId that was never registered passes, and
        // releasing it does nothing.
        if (!isValidId(handle)) {
            throw new RemoteException("ID is invalid");
        }

        // We will be using the handle as the hashtable key
        if (statefulInstances.containsKey("" + handle)) {
            ((StatefulInstance) statefulInstances.get("" + handle)).clear();
            // The instance is cleared before it is removed, so its cached objects are dropped even
            // if another reference to the StatefulInstance remains.
            statefulInstances.remove("" + handle);
        }

        if (registrations.containsKey("" + handle)) {
            registrations.remove("" + handle);
        }

        if (log.isDebugEnabled()) {
            log.debug("Destroyed " + handle);
        }
    }

    /**
     * Invokes the method locally, or forwards it to the server at clientHost
     * when the call is not local.
     */
    @Override
    public Object invoke2(String className, String method, Object[] params,String clientHost, long handle) throws RemoteException {
    	
    	if (debugMode && log.isDebugEnabled()) {
    	     log.debug("call invoke(server)!");
    	}
        if (className == null) {
            throw new RemoteException("className is null");
        }

        if (method == null) {
            throw new RemoteException("methodName is null");
        }

        // Only the class name is trimmed; the method name is used exactly as given.
        String strClassName = className.trim();

        if (!isValidId(handle)) {
        	
            throw new RemoteException("ID is invalid");
            
        }

        // isLocalCall returns true for every host, including invokeAsync's null host, so calls
        // take the local path.
        if (this.isLocalCall(clientHost)) {
        	
            try {
            	
                return invokeLocal(strClassName, method, params, handle);
                
            } catch (ProxyException e) {
            	
                // Only the message is carried into the RemoteException; the original exception is
                // not attached as its cause.
                throw new RemoteException(e.getMessage());
                
            }
        } else {

            try {
                return invokeRemote(strClassName, method, params, clientHost, handle);
            } catch (ProxyException e) {
                throw new RemoteException(e.getMessage());
            }
        }
    }

    @Override
    public Object invokeAsync(String className, String method, Object[] params, long handle)

    throws RemoteException {

        try {

            // Passes a null client host and returns the result of invoke2 on the caller's thread.
            return invoke2(className, method, params, null, handle);

        } catch (RemoteException e) {

            throw (RemoteException) e;

        }

    }

    /**
     * Synchronized so that two calls for the same new handle cannot each create an instance. The
     * new session starts at count 0, so it is released at the next check unless a keep-alive
     * arrives first.
     */
    private synchronized StatefulInstance getOrCreateStateful(long handle) {
        StatefulInstance retVal = null;

        if (statefulInstances.containsKey("" + handle)) {
            // Stateful handles get cached with handle as key
            retVal = (StatefulInstance) statefulInstances.get("" + handle);
        } else {
            // No existing instance for this handle, so build one and track its session
            retVal = new StatefulInstance();
            statefulInstances.put("" + handle, retVal);
            ClientSession s = new ClientSession();
            s.id = handle;
            s.callCount = 0;
            sessions.put("" + handle, s);
        }

        return retVal;
    }

    /**
     * Dispatches the call according to whether the class is Stateful or Stateless
     */
    private Object invokeLocal(String className, String method,
            Object[] params, long handle) throws ProxyException {
        if (debugMode && log.isDebugEnabled()) {
            log.debug("call localInvoke(server)");
        }

        // The class name is resolved under a fixed package prefix, so callers pass a name relative
        // to it, such as "proxy.Foo".
        String classFullName = "com.elviro.server." + className;
        Class cl = null;
        try {
            if (debugMode && log.isDebugEnabled()) {
                log.debug("classFullName: /" + classFullName + "/");
                log.debug("statefulFullStr: /com.elviro.server.proxy.Stateful/");
                log.debug("statelessFullStr: /com.elviro.server.proxy.Stateless/");
            }

            cl = Class.forName(classFullName);
        } catch (Exception ce) {
            throw new ProxyException("localinvoke: class not found("
                    + classFullName + ")");
        }

        // getInterfaces lists only interfaces the class declares itself, in declaration order. The
        // first Stateful or Stateless match decides the path, and a class that inherits them from
        // a superclass ends in the type error below.
        Class[] cs = cl.getInterfaces();
        for (int i = 0; i < cs.length; i++) {
            String str = cs[i].getName().trim();

            if (str.equals("com.elviro.server.proxy.Stateful")) {
                StatefulInstance retVal = getOrCreateStateful(handle);

                try {
                    return retVal.invoke(className, method, params, handle);
                } catch (ProxyException e) {
                    throw new ProxyException(
                            "Proxy(Instance of com.elviro.server.proxy.Stateful) invoke error:"
                                    + e.getMessage());
                }
            } else if (str.equals("com.elviro.server.proxy.Stateless")) {
                try {
                    return statelessHandler.invoke(className, method, params,
                            handle);
                } catch (ProxyException e) {
                    throw new ProxyException(
                            "Proxy(Instance of com.elviro.server.proxy.Stateless) invoke error:"
                                    + e.getMessage());
                }
            }
        }
        throw new ProxyException("localinvoke:c lass type error!");
    }

    private boolean isLocalCall(String strClientHost) {
        return true;
    }

    private Object invokeRemote(String strClassName, String strMethod, Object[] objParams, String clientHost, long handle) throws ProxyException {
        // Uses the same fixed port and service name as the launcher. The listener registered for
        // this handle is submitted to the other server, the call runs there under the new handle,
        // and that handle is released.
        String url = "rmi://" + clientHost + ":" + 5858 + "/ProxyAPI";
        try {
            RemoteService server = (RemoteService) Naming.lookup(url);
            long serverHandle = server.submit((RemoteListener) registrations.get("" + handle));
            Object res = server.invoke2(strClassName, strMethod, objParams, clientHost, serverHandle);
            server.releaseHandle(serverHandle);
            return res;
        } catch (Exception e) {
            throw new ProxyException(e.getMessage());
        }
    }

	public synchronized void touchSession(long id) {
		// Unknown ids are ignored, so packets for expired handles or handles with no session have
		// no effect.
		if(sessions.containsKey(""+id)){
			ClientSession session = (ClientSession)sessions.get(""+id);
			session.callCount++;
		}
	}

	/* releases sessions that had no activity since the last check */
	public synchronized void expireIdleSessions() {

        // Each pass releases and drops sessions that had no keep-alive since the previous pass,
        // ignoring release errors, and resets the rest to 0. For example, a session with 3 packets
        // survives and restarts at 0; if no packet arrives in the next interval, it is released.
        Enumeration e = sessions.elements();

        while(e.hasMoreElements()){

			ClientSession session = (ClientSession)e.nextElement();			

			if(session.callCount == 0){
				try {
					
					// releaseHandle synchronizes on the same object, which Java allows this thread
					// to re-enter.
					this.releaseHandle(session.id);
					
				} catch (Exception exception) {}
				
				sessions.remove("" + session.id);
				
			} else {
				
				session.callCount = 0;
				
			}
		}

	}
	
    /**
     * Does crude validation to ensure that the handle is within range for what we have allocated
     */
    private boolean isValidId(long id) {
        boolean retVal = true;

        // With nextId at 5, ids 0 to 4 pass, and 5 or -1 fail.
        if ((id >= nextId) || (id < 0)) {
            // id is greater then what we have allocated OR
            // the id is less then 0
            retVal = false;
        }

        return retVal;
    }
}

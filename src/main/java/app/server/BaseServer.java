/*
 * Shares lifecycle state among servers and their sessions. socketMap is one static table for the
 * whole program: subclasses add entries through register and remove themselves through
 * releaseResources. running is volatile so isActive sees changes made by other threads.
 */
package app.server;

import java.util.Hashtable;

/**
 * Base of the proxy servers and their sessions: configuration through ServerConfig, and a shared
 * table of the live ones.
 */
public abstract class BaseServer extends ServerConfig implements Runnable {

    /** The live servers and sessions, each under itself. */
    public static Hashtable<BaseServer, BaseServer> socketMap = new Hashtable<BaseServer, BaseServer>();

    /** Milliseconds allowed for an outgoing connection. */
    protected int connectTimeout = 10000;

    protected volatile boolean running = false;

    public int getTimeout() {
        return connectTimeout;
    }

    public boolean isActive() {
        return running;
    }

    public boolean hasBlacklist() {
        return false;
    }

    /** Hook run when a connection ends. */
    public void onClose() {
    }

    /**
     * Keyed by the object itself, so registering the same object twice keeps one entry.
     */
    protected void register(BaseServer server) {
        socketMap.put(server, server);
    }

    /**
     * Removes only this object's entry, whichever object registered it.
     */
    protected void releaseResources() {
        socketMap.remove(this);
    }
}

/*
 * Base thread for DNS listeners: run() repeats the subclass's receiveOnce() until shutdown()
 * clears the running flag, and all listeners share one static thread pool built when the class
 * loads.
 */
package app.dns;

import threads.ThreadPool;
import threads.ThreadPoolFactory;
import dns.server.ZoneManager;

public abstract class ListenerThread extends Thread {

    protected final ZoneManager config;
    protected static ThreadPool threadPool;

    static {
        threadPool = ThreadPoolFactory.create("DNS thread pool");
    }

    protected boolean running = true;

    public ListenerThread(ZoneManager config) {
        this.config = config;
    }

    @Override
    public void run(){
        // Reset on each start, so a listener shut down before run() begins still enters the loop.
        running = true;
        while (running) {
            receiveOnce();
        }
    }

    public void shutdown() {
        setRunning(false);
    }

    public abstract void receiveOnce();

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }
}

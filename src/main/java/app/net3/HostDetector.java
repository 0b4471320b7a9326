/*
 * Runs a background thread that walks a shared list of host entries as a ring, marks each
 * undetected entry as detected and then calls every registered ActionCallback, pausing three
 * seconds after each such attempt. Other threads add and remove hosts and listeners through
 * Vectors, whose per-call locking lets run() read the lists while they change. If any listener
 * throws, the entry is flagged undetected again so a later pass repeats the attempt. When the
 * inner loop finds the list empty, the outer loop sleeps five seconds before looking again.
 */
package app.net3;

import app.host.HostEntry;

import com.elviro.common.ActionCallback;

import java.util.Vector;

// Marks registered hosts as detected and notifies the listeners.
public class HostDetector extends Thread {
    private Vector hostList = new Vector();

    private Vector listenerList = new Vector();

    private boolean verbose = true;

    /**
     * args is not read, and the new detector starts with empty host and listener lists; this
     * method keeps no reference to it.
     */
    public static void startDetector(String[] args) {
        HostDetector detector = new HostDetector();
        detector.start();
    }

    /**
     * Listeners are compared by identity (==), not equals, so the same instance is registered once
     * while two distinct but equal callbacks are both kept.
     */
    public void addListener(ActionCallback l) {
        int max = listenerList.size();
        for (int i = 0; i < max; i++) {
            if (listenerList.elementAt(i) == l) {
                return;
            }
        }
        listenerList.addElement(l);
    }

    public void removeAllListeners() {
        listenerList.removeAllElements();
    }

    /**
     * Duplicates are judged by HostEntry.equals; when one already exists the new entry is dropped,
     * so the timeout and allowExceptions of the first registration stay in force.
     */
    public void addHost(String host, int timeout, boolean allowExceptions) {
        HostEntry entry = new HostEntry(host, timeout, allowExceptions);
        int max = hostList.size();
        for (int i = 0; i < max; i++) {
            if (hostList.elementAt(i).equals(entry)) {
                return;
            }
        }

        hostList.add(entry);
    }

    public void removeHost(String host, int timeout) {
        // The probe uses the two-argument constructor and matching relies on HostEntry.equals;
        // only the first match is removed, and nothing changes when none matches.
        HostEntry entry = new HostEntry(host, timeout);
        int max = hostList.size();
        int index = -1;
        for (int i = 0; i < max; i++) {
            if (hostList.elementAt(i).equals(entry)) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            hostList.removeElementAt(index);
        }
    }

 

    @Override
    public void run() {
        int hostCount = hostList.size();
        HostEntry host = null;
        int i = 0;
        while (true) {
            if (hostCount == 0) {
                try {
                    if (verbose) {
                        System.out.println("wait for adding host to detect");
                    }
                    sleep(5 * 1000);
                } catch (Exception e) {

                }
            }
            i = 0;
            while (true) {
                hostCount = hostList.size();
                if (hostCount == 0) {
                    break;
                }
                // Wrapping the index back to 0 makes the loop cycle through the list for as long
                // as it is non-empty.
                if (i == hostCount) {
                    i = 0;
                }
                // A host removed by another thread between size() and elementAt() makes
                // elementAt() throw; the catch leaves the inner loop so the outer loop restarts at
                // index 0.
                try {
                    host = (HostEntry) hostList.elementAt(i);
                    if (host == null) {
                        break;
                    }
                } catch (Exception ex) {
                    break;
                }
                if (!host.isDetected()) {
                    try {
                        // The flag is set before the listeners run, so a listener that reads the
                        // entry already sees it as detected.
                        host.setDetected(true);
                        if (verbose) {
                            System.out.println("Detected host:" + host);
                            System.out.println("Call listener");
                        }
                        int listenerCount=listenerList.size();
                        for (int k = 0; k < listenerCount; k++) {
                            ((ActionCallback) listenerList.elementAt(k)).execute();
                        }
                    } catch (Exception e) {
                        // Resetting the flag means the next pass over this index calls every
                        // listener again, including any that already succeeded.
                        host.setDetected(false);
                        if (verbose) {
                            System.out.println("Detected host:" + host);
                        }
                    } 
                    try {
                        sleep(3 * 1000);
                    } catch (Exception e) {

                    }
                }
                i++;
            }
        }
    }
}

/*
 * Keeps the settings of the proxy instances in one Properties object loaded on first use, and the
 * running services in a table keyed by instance id. The settings calls change that object in
 * memory only, and save writes it to the file. start builds a service from the id's type and
 * configures it from the same settings; startProxy starts the auto-start list on a background
 * thread. reset stops everything and drops the loaded settings.
 */
package config;

import app.logging.LogConfig;
import app.net.HttpProxy;
import app.net.Pop3Client;
import app.server.AccessControlServer;
import app.util.IntParser;

import com.elviro.common.CommonUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

import server.Service;
import socks.SocksProxy;

/**
 * The proxy instances of this machine. Their settings live in CONFIG_FILE, each under its id
 * "type(index)" (as "http_proxy(0).listenPort"); "autoStart" lists the ids that start with the
 * VPN. The instances that run are kept here under their ids.
 */
public class AppLifecycle {

    /** The settings file, relative to the working directory. */
    public static final String CONFIG_FILE = "config/proxyserver.properties";

    private static final String AUTO_START = "autoStart";

    private static Logger logger = LogConfig.getLogger(AppLifecycle.class);

    private static Properties properties = null;

    /**
     * Holds only the instances that start has configured and started; stop removes them.
     */
    private static final Hashtable<String, Service> servers = new Hashtable<String, Service>();

    /** The settings, read from CONFIG_FILE on first use; a missing file gives none. */
    public static synchronized Properties getProperties() {
        if (properties == null) {
            properties = new Properties();
            try (InputStream in = new FileInputStream(IntParser.resolvePath(CONFIG_FILE))) {
                properties.load(in);
            } catch (IOException e) {
                logger.info("No proxy settings read: " + e.getMessage());
            }
        }
        return properties;
    }

    public static void save() throws IOException {
        try (OutputStream out = new FileOutputStream(IntParser.resolvePath(CONFIG_FILE))) {
            getProperties().store(out, "Proxy instances");
        }
    }

    public static String getAttribute(String instanceId, String key) {
        return getProperties().getProperty(instanceId + "." + key);
    }

    public static void setAttribute(String instanceId, String key, String value) {
        // Properties cannot hold a null value, so null is stored as an empty string.
        getProperties().setProperty(instanceId + "." + key, value == null ? "" : value);
    }

    public static void removeAttribute(String instanceId, String key) {
        getProperties().remove(instanceId + "." + key);
    }

    /** Stops the instance and drops all its settings. */
    public static void removeInstance(String instanceId) {
        stop(instanceId);
        // Loops over a copy of the keys, because removing from the live key set while iterating
        // over it would fail.
        for (Object key : new ArrayList<Object>(getProperties().keySet())) {
            // The dot after the id keeps "socks(1)" from also matching the keys of "socks(10)".
            if (((String) key).startsWith(instanceId + ".")) {
                getProperties().remove(key);
            }
        }
    }

    /** The ids of all instances, sorted. */
    public static List<String> getInstanceIds() {
        return getInstanceIds(getProperties());
    }

    /** The ids of all instances in the settings, sorted. */
    public static List<String> getInstanceIds(Properties settings) {
        List<String> ids = new ArrayList<String>();
        for (Object key : settings.keySet()) {
            String name = (String) key;
            // The id is everything up to the first ")."; for example, "http_proxy(0).listenPort"
            // gives "http_proxy(0)". Keys without "(" and ")." in them, such as autoStart, are
            // skipped.
            int end = name.indexOf(").");
            if (end > 0 && name.indexOf('(') > 0 && !ids.contains(name.substring(0, end + 1))) {
                ids.add(name.substring(0, end + 1));
            }
        }
        // The ids are sorted as strings, so "socks(10)" comes before "socks(2)".
        Collections.sort(ids);
        return ids;
    }

    /** The lowest index above all indexes of the type. */
    public static int nextIndex(String type) {
        int next = 0;
        for (String id : getInstanceIds()) {
            if (id.startsWith(type + "(")) {
                // For example, the ids socks(0) and socks(2) give 3, and with no ids of the type
                // the result is 0; gaps are never reused.
                next = Math.max(next, IntParser.parseInt(id.substring(type.length() + 1, id.length() - 1), -1) + 1);
            }
        }
        return next;
    }

    private static List<String> getAutoStart() {
        List<String> ids = new ArrayList<String>();
        // Blank entries, such as those from a missing key or ";;", are skipped, and the rest are
        // trimmed.
        for (String id : getProperties().getProperty(AUTO_START, "").split(";")) {
            if (id.trim().length() > 0) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    private static void setAutoStart(List<String> ids) {
        StringBuilder text = new StringBuilder();
        for (String id : ids) {
            // Puts ";" only between entries, so [a, b] becomes "a;b".
            text.append(text.length() > 0 ? ";" : "").append(id);
        }
        getProperties().setProperty(AUTO_START, text.toString());
    }

    public static boolean isAutoStart(String instanceId) {
        return getAutoStart().contains(instanceId);
    }

    public static void addAutoStart(String instanceId) {
        List<String> ids = getAutoStart();
        // A duplicate is not added, and the list is written back only when it changes.
        if (!ids.contains(instanceId)) {
            ids.add(instanceId);
            setAutoStart(ids);
        }
    }

    public static void removeAutoStart(String instanceId) {
        List<String> ids = getAutoStart();
        if (ids.remove(instanceId)) {
            setAutoStart(ids);
        }
    }

    /** The running server of the instance, or null. */
    public static AccessControlServer getServer(String instanceId) {
        return servers.get(instanceId);
    }

    /**
     * Starts the instance's server: HTTP (http_proxy), SOCKS (socks) and POP3 (pop3) have one.
     * Returns false for another type or a configuration error.
     */
    public static synchronized boolean start(String instanceId) {
        Service running = servers.get(instanceId);
        // An instance that is already running is left alone and counts as started.
        if (running != null && running.isRunning()) {
            return true;
        }
        // The type is the text before "(": "socks(1)" gives "socks", and an id without "(" gives
        // an empty type, which falls through to the error branch.
        String type = instanceId.substring(0, Math.max(0, instanceId.indexOf('(')));
        Service server;
        if (type.equals("http_proxy")) {
            server = new HttpProxy();
        } else if (type.equals("socks")) {
            server = new SocksProxy();
        } else if (type.equals("pop3")) {
            server = new Pop3Client();
        } else {
            logger.error(instanceId + ": no proxy service of type " + type);
            return false;
        }
        try {
            // A configuration failure returns false before the server is started or recorded.
            server.configure(getProperties(), instanceId);
        } catch (Exception e) {
            logger.error(instanceId + ": " + e.getMessage());
            return false;
        }
        server.setServer(true);
        server.start();
        // The server is recorded only after start, so getServer and stop see only started servers.
        servers.put(instanceId, server);
        return true;
    }

    public static synchronized void stop(String instanceId) {
        // Because the entry is removed first, a second stop for the same id finds nothing and does
        // nothing.
        Service server = servers.remove(instanceId);
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the auto-start instances after delay milliseconds, in the background. */
    public static void startProxy(final int delay) {
        // The caller returns at once; each start takes the class lock in turn, and an instance
        // that returns false does not stop the rest.
        new Thread("proxy-start") {
            public void run() {
                CommonUtils.sleep(delay);
                for (String id : getAutoStart()) {
                    AppLifecycle.start(id);
                }
            }
        }.start();
    }

    public static synchronized void stopProxy() {
        // Copies the ids first, because stop removes entries from the same table.
        for (String id : new ArrayList<String>(servers.keySet())) {
            stop(id);
        }
    }

    /** Stops every instance and reads the settings again on next use. */
    public static synchronized void reset() {
        stopProxy();
        // Cleared after stopping, so the next getProperties reads the file again and any unsaved
        // changes are lost.
        properties = null;
    }
}

/*
 * Updates a dynamic DNS record on a schedule run by its Scheduler base class. Each run whose
 * interval has passed starts a new DdnsUpdateThread, which reads the ddns settings, picks a
 * provider client from the provider name and sends it the host name and account details. In server
 * mode the same run also asks VpnController to fetch the public IP. The interval comes from
 * ddnsUpdateInterval in minutes and is read again on the first run.
 */
package com.elviro.vpn.common;

import java.io.IOException;

import app.ddns.Dyn3322Client;
import app.ddns.DynDnsClient;
import app.ddns.ProxyDdnsClient;
import app.jalrero.JalreroUpdateServer;
import scheduling.Scheduler;

/**
 * DDNS Updater
 */
public class DdnsUpdater extends Scheduler {

    private static DdnsUpdater instance = null;

    /**
     * While true, the next updateDdns call runs at once without checking the interval;
     * setFirstRun(true) forces that again.
     */
    private boolean firstRun = true;

    public static DdnsUpdater getInstance() {
        if (DdnsUpdater.instance == null) {
            DdnsUpdater.instance = new DdnsUpdater();
        }
        return DdnsUpdater.instance;
    }

    private class DdnsUpdateThread extends Thread {
        @Override
        public void run() {
            // The enable flag is checked inside the thread on every run, so turning it off stops
            // updates without stopping the schedule.
            if (ConfigManager.getBoolean("ddnsEnable", false)) {

                String ddnsProvider = ConfigManager.getValueOrDefault(
                        "ddnsProvider", "3322.org");

                String host = ConfigManager.getValueOrDefault("ddnsHostname", "");
                String username = ConfigManager.getValueOrDefault("ddnsUsername",
                        "");
                String password = ConfigManager.getEncryptedValue("ddnspassword",
                        "");
                ConfigManager.setEncryptedValue("ddnspassword", password);
                // Each of host, username and password must be non-empty; if any is missing, the
                // run only logs a warning and sends nothing.
                if (host.equals("") || username.equals("") || password.equals("")) {
                    LOG.warn("Please check you ddns setting.Soem information is not correct or missed.");
                    return;
                }

                // ddnsServer and ddnsServerPort, when set, stand for the provider's site.
                int port = ConfigManager.getInt("ddnsServerPort", 80);
                try {
                    app.ddns.DdnsUpdater ddnsExecutor = null;
                    // The first two provider names must match exactly, ignoring case. The third
                    // branch matches when either substring appears anywhere in the lower-cased
                    // name, and it sends "all" and port 0 in place of the configured server and
                    // port.
                    if (ddnsProvider.equalsIgnoreCase("3322.org")) {
                        ddnsExecutor = Dyn3322Client.getInstance();
                        ddnsExecutor.update(ConfigManager.getValueOrDefault("ddnsServer", "www.3322.org"), port, host, username,
                                password);
                    } else if (ddnsProvider.equalsIgnoreCase("dyndns.com")) {
                        ddnsExecutor = DynDnsClient.getInstance();
                        ddnsExecutor.update(ConfigManager.getValueOrDefault("ddnsServer", "members.dyndns.org"), port, host,
                                username, password);
                    } else if (ddnsProvider.toLowerCase().indexOf("vpnvendor.example") >= 0
                            || ddnsProvider.toLowerCase().indexOf("jalrero") >= 0) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Ready to do jalrero update");
                        }
                        ddnsExecutor = ProxyDdnsClient.getInstance();
                        ddnsExecutor
                                .update("all", 0, host, username, password);
                    } else {
                        LOG.warn("Can't support the ddns provider:"
                                + ddnsProvider);
                        return;
                    }
                    // The public IP is fetched only when debug logging is on, and only to log it.
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("public ip:" + ddnsExecutor.fetchIp());
                    }
                } catch (IOException e1) {
                    LOG.warn(e1);
                }
            }
        }
    }

    /**
     * The interval is in seconds: a ddnsUpdateInterval of 10 gives 60 * 10 = 600.
     */
    private DdnsUpdater() {
        setIntervalSeconds(60 * ConfigManager.getInt("ddnsUpdateInterval", 10));
        lastRunTime = 0;
        // The JALRERO server is started at most once, when the singleton is constructed.
        if (ConfigManager.getBoolean("enableJalreroServer", false)) {
            JalreroUpdateServer.main(null);
        }
    }

    public void updateDdns() {
        // The interval is read again on the first run, so a setting changed after construction
        // applies before the first update.
        if (firstRun) {
            setIntervalSeconds(60 * ConfigManager.getInt("ddnsUpdateInterval",
                    10));
        }
        // firstRun is cleared before the thread starts, so only this call skips the interval
        // check.
        if (firstRun || isIntervalElapsed()) {
            firstRun = false;
            new DdnsUpdateThread().start();
            // Runs in every mode other than client mode, on the calling thread rather than the
            // update thread.
            if (!ClientSettings.getInstance().isClientMode()) {
                VpnController.getInstance().fetchPublicIp();
            }
        }
    }

    /**
     * The periodic call of the task runner.
     */
    public void run() {
        updateDdns();
    }

    public boolean isFirstRun() {
        return firstRun;
    }

    public void setFirstRun(boolean firstRun) {
        this.firstRun = firstRun;
    }
}

/*
 * One shared throttle per key string: getInstance returns the existing instance or creates and
 * registers it. throttle adds each packet's bytes to a time window and, once the measured rate
 * exceeds maxRate, sleeps the calling thread until the average falls back to maxRate. With maxRate
 * zero it only counts bytes, and only while active. refreshRate samples the window's rate into
 * currentRate at most once per updateInterval, and setMaxRate scales the limit and sizes the
 * window from it.
 */
package app.net3;

import com.elviro.common.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.logging.LogConfig;
import org.apache.log4j.Logger;

/**
 * take bandwidth into account
 * */
public class RateThrottle {
    private String key = "";
    private long maxRate = 0;
    private long byteCount;
    private long windowStart;
    private long windowMillis = 50;
    private boolean active = false;
    private long lastUpdate = 0;
    private long updateInterval = 3 * 1000;// ms
    private long currentRate = 0;
    private static Logger log = LogConfig.getLogger(RateThrottle.class);

    private static List<RateThrottle> instances = Collections
            .synchronizedList(new ArrayList<RateThrottle>());

    /**
     * Linear scan by key; instances are only ever added, so each key keeps its throttle for the
     * life of the class.
     */
    public static synchronized RateThrottle getInstance(String key) {
        RateThrottle rv = null;
        int size = instances.size();
        for (int i = 0; i < size; i++) {
            RateThrottle item = (RateThrottle) instances.get(i);
            if (item.getKey().equals(key)) {
                rv = item;
                break;
            }
        }
        if (rv == null) {
            rv = new RateThrottle(key);
            ((List) instances).add(rv);
        }
        return rv;
    }

    public String getKey() {
        return key;
    }

    private RateThrottle(String key) {
        this.key = key;
        byteCount = 0;
        windowStart = System.currentTimeMillis();
    }

    private void resetWindow() {
        long now = System.currentTimeMillis();
        // once windowMillis has elapsed, start counting a new window
        if (now - windowStart >= windowMillis) {
            byteCount = 0;
            windowStart = now;
        }
    }

    /* flow control */
    public void throttle(int packetSize) {
        // No limit set: bytes are counted only when active, and without taking the key lock.
        if (maxRate <= 0) {
            if (active) {
                byteCount += packetSize;
                refreshRate();
            }
            return;
        }
        synchronized (key) {
            byteCount += packetSize; // sum the packet size
            long duration = System.currentTimeMillis() - windowStart;

            // if less than one window of traffic has been measured,
            // don't bother with the throttle mechanism yet
            if (duration < windowMillis) {
                // Bytes keep accumulating until the window is long enough to measure.
                return;
            }
            // bytes per second measured since the window started
            long curRate = (1000 * byteCount / duration);
            // With byteCount 100000 after 50 ms, curRate is 2000000 B/s; against maxRate 131072
            // the sleep is 1000*100000/131072 = 762 minus 50, i.e. 712 ms.
            if (log.isDebugEnabled()) {
                log.debug("before throttling:" + curRate);
            }
            // if we are beyond the max allowable rate, throttle
            if (curRate > maxRate) {
                // time the counted bytes would take at maxRate, minus the time already spent
                long millisToSleep = (1000 * byteCount / maxRate) - duration;
                if (log.isDebugEnabled()) {
                    log.debug("needToSleep:" + millisToSleep);
                }
                // don't sleep if needToSleep is less than 1 millisecond
                if (millisToSleep >= 1) {
                    // block the caller so the rate falls back to maxRate
                    CommonUtils.sleep(millisToSleep);
                } else {
                    // Over the limit but needing under 1 ms of sleep; unlike the sleeping branch,
                    // this one starts a new window, while after a sleep the next call measures
                    // over the combined time.
                    if (log.isDebugEnabled()) {
                        log.debug("after throttling:" + this.getCurrentRate());
                    }
                    if (active) {
                        refreshRate();
                    }
                    resetWindow();
                }
            } else {
                // if it has accumulated over 6 seconds, reset the byteCount
                // to prevent overflow
                if (duration > 6000) {
                    // Duration here exceeds windowMillis, so resetWindow does clear the count.
                    resetWindow();
                }
                if (active) {
                    refreshRate();
                }
            }
        }
    }

    public long getCurrentRate() {
        return currentRate;
    }

    public String getCurrentRateText() {
        refreshRate();
        return CommonUtils.formatBytes((double) currentRate) + "Bps";
    }

    public long refreshRate() {
        long now = System.currentTimeMillis();
        // Calls within updateInterval of the last sample return -1 and leave currentRate
        // unchanged.
        if (now - lastUpdate > updateInterval) {
            long duration = now - windowStart;
            lastUpdate = now;
            // Guards the division below when the window began this same millisecond.
            if (duration == 0) {
                currentRate = 0;
                return 0;
            }
            long bytesPerSecond = (1000 * byteCount / duration);
            currentRate = bytesPerSecond;
            // Without a limit nothing else resets the window, so each sample starts a fresh one.
            if (maxRate == 0) {
                resetWindow();
            }
            return bytesPerSecond;
        }
        return -1;
    }

    private int sleepCounter = 0;

    @SuppressWarnings("unused")
    private int nextDelay() {
        if (sleepCounter > 10000) {
            sleepCounter = 0;
        }
        sleepCounter++;

        // Multiples of 3 are tested first, so a counter of 30 gives 300, while 10 or 20 give 100
        // after a 1 ms sleep, and everything else 1500.
        int delay = 0;
        if (sleepCounter % 3 == 0) {
            delay = 300;
        } else if (sleepCounter % 10 == 0) {
            delay = 100;
            CommonUtils.sleep(1);
        } else {
            delay = 1500;
        }
        return delay;
    }

    public long getMaxRate() {
        return maxRate;
    }

    public String getMaxRateText() {
        // Shows the limit both in bytes and in bits per second.
        return CommonUtils.formatBytes((float) maxRate) + "Bps/"
                + CommonUtils.formatBytes(maxRate * 8.0F) + "bps";
    }

    public void setMaxRate(long maxRate) {
        synchronized (key) {
            // The argument counts units of 128 KiB/s: setMaxRate(1) gives 131072 B/s, and 0 turns
            // throttling off.
            this.maxRate = 128 * 1024 * maxRate;
            // regulate the length of time per resource window
            windowMillis = this.maxRate / 10000;

            // setMaxRate(1) gives 131072/10000 = 13 ms, raised to 16; setMaxRate(10) gives 131 ms.
            if (windowMillis < 16) {
                windowMillis = 16;
            }
        }
    }

    public long getUpdateInterval() {
        return updateInterval;
    }

    public void setUpdateInterval(long interval) {
        this.updateInterval = interval;
    }

    public boolean getActive() {
        return this.active;
    }

    public void setActive(boolean v) {
        this.active = v;
    }

    public static void printExampleRates(String[] args) {
        // rate + 1 and rate + rate wrap in long arithmetic before the cast, to Long.MIN_VALUE and
        // -2.
        long rate = Long.MAX_VALUE;
        System.out.println(CommonUtils.formatBytes((double) rate));
        System.out.println(CommonUtils.formatBytes((double) (rate + 1)));
        System.out.println(CommonUtils.formatBytes((double) (rate + rate)));
    }
}

/*
 * Sets the throttle to its lowest rate and lets a large first chunk pass. After sleeping past the
 * first window it checks that a one-byte call blocks for at least 400 ms.
 */
package app.net3;

import static org.junit.Assert.*;

import org.junit.Test;

public class RateThrottleTest {

    @Test(timeout = 10000)
    public void aSenderOverTheMaximumRateIsHeldBack() throws Exception {
        RateThrottle throttle = RateThrottle.getInstance("throttle test");
        // 1 is 128 KiB a second, so 65536 bytes take half a second
        throttle.setMaxRate(1);
        throttle.throttle(65535);
        // past the first measuring window (16 ms at this rate)
        Thread.sleep(20);
        long start = System.currentTimeMillis();
        throttle.throttle(1);
        assertTrue(System.currentTimeMillis() - start >= 400);
    }
}

/*
 * Loading home32 gives a 32-pixel-wide icon, and asking for it scaled to 16 gives a 16-pixel-wide
 * one.
 */
package com.elviro.common.ui;

import static org.junit.Assert.*;

import org.junit.Test;

public class IconCacheTest {

    @Test
    public void loadsTheHomeIconOnFirstUse() {
        assertEquals(32, IconCache.getIcon("home32").getIconWidth());
        assertEquals(16, IconCache.getScaledIcon("home32", 16).getIconWidth());
    }
}

/*
 * Runs a repeating tick from one lazily built instance. Each tick refreshes the lifetime and
 * compression widgets, even ticks on Windows refresh the TAP adapter, and a long counter cycle may
 * reset the UDP port.
 */
package com.elviro.vpn.gui;

import com.elviro.common.OsDetector;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.VpnController;
import features.FeatureFlags;
import statusbar.CompressionIndicator;
import statusbar.LifeProgressPanel;
import tap.TapAdapter;
import tap.TapAdapterManager;

import timer.TickTimer;

/**
 * General Heartbeat Timer
 */
public class HeartbeatTimer extends TickTimer {
	/**
	 * Counts from 0 up to 1084 and then wraps to 0; 1084 is even, so the every-other-tick adapter
	 * refresh keeps alternating across the wrap.
	 */
	int tickCount = 0;
	
	private static HeartbeatTimer instance = null;
	
	public static HeartbeatTimer getInstance() {
		if (null == instance) {
			instance = new HeartbeatTimer();
		}
		
		return instance;
	}
	
	private HeartbeatTimer() {
		super();
		
		initialDelay = 1;
		
		setDelay(10);
		
	}
	
	public void onTick() {
		// Ticks that arrive after the timer stops change nothing, not even the counter.
		if (!isRunning()) {
			return;
		}
		
		if (OsDetector.isWindows() && tickCount % 2 == 0) {
			TapAdapter tapAdapter = TapAdapterManager.getAdapter();
			if (null != tapAdapter) {
				tapAdapter.refresh(true);
			}
			
		}

		tickCount ++;
		// The test follows the increment, so the wrap and the possible port reset happen when the
		// count reaches 1084, once every 1084 ticks.
		if (tickCount > 1083) {
			tickCount = 0;
			
			// periodically reset the UDP port when not running in client mode
			if (!ClientSettings.getInstance().isClientMode()) {
				if (!FeatureFlags.getInstance().isUdpPortFixed()) {
					VpnController.setUdpPort(1024);
				}
			}
		}
		
		LifeProgressPanel.getInstance().refreshLife();
		CompressionIndicator.getInstance().refresh();
	}
	
	
}

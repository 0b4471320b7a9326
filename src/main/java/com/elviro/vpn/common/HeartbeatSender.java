/*
 * A scheduled client task built around one timestamp, lastAnswer, which MessageSender refreshes on
 * every heartbeat reply and on every login. Each run sends a heartbeat, marks the local peer
 * logged out, or posts a relogin request; reloginInProgress limits those requests to one per
 * timeout.
 */
package com.elviro.vpn.common;

import com.elviro.vpn.common.type.PeerInfo;

import scheduling.Scheduler;

/**
 * Client task: sends a heartbeat to the server every heartbeat interval while logged in. When the
 * server has not answered for the heartbeat timeout, the client counts as logged out and asks for
 * a new login (event 18), again after every timeout until a login succeeds.
 */
public class HeartbeatSender extends Scheduler {
	private static HeartbeatSender instance = new HeartbeatSender();

	private volatile long lastAnswer = System.currentTimeMillis();

	private volatile boolean reloginInProgress = false;

	public static HeartbeatSender getInstance() {
		return instance;
	}

	public boolean isReloginInProgress() {
		return reloginInProgress;
	}

	void onAnswer() {
		lastAnswer = System.currentTimeMillis();
	}

	void onLogin() {
		lastAnswer = System.currentTimeMillis();
		reloginInProgress = false;
	}

	public void run() {
		// Read again on every run because a login reply can change heartbeatInterval; the default
		// 30000 ms gives 30 s.
		setIntervalSeconds(MessageSender.heartbeatInterval / 1000);
		if (!isIntervalElapsed()) {
			return;
		}
		PeerInfo localPeer = PeerInfo.getLocalInfo();
		long silence = System.currentTimeMillis() - lastAnswer;
		if (localPeer.isActive()) {
			if (silence <= MessageSender.heartbeatTimeout) {
				MessageSender.sendHeartbeat();
				return;
			}
			// Past the timeout the local peer becomes inactive with state -1, and the same run
			// goes on to the relogin request below.
			LOG.warn("The VPN server has not answered for " + silence / 1000 + " s. Log in again.");
			localPeer.setActive(false);
			localPeer.setState(-1);
		} else if (!reloginInProgress || silence <= MessageSender.heartbeatTimeout) {
			return;
		}
		reloginInProgress = true;
		// Resetting lastAnswer starts a new timeout for this attempt.
		lastAnswer = System.currentTimeMillis();
		EventMessage.postEvent(18);
	}
}

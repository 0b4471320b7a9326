/*
 * One shared scheduler task with a 60-second interval; each run does nothing unless the interval
 * has passed and the program is in service mode, and then it broadcasts the local peer.
 */
package com.elviro.vpn.server;

import app.cluster.ClusterNode;

import com.elviro.vpn.common.ClientSettings;

import scheduling.Scheduler;

/**
 * Server task: in service (cluster) mode this node announces itself to the cluster again every
 * minute, so that members which joined later know it.
 */
public class ServerStatusPoller extends Scheduler {
	private static ServerStatusPoller pollTask = new ServerStatusPoller();

	public static Scheduler getPollTask() {
		return pollTask;
	}

	private ServerStatusPoller() {
		setIntervalSeconds(60);
	}

	public void run() {
		if (isIntervalElapsed() && ClientSettings.getInstance().isServiceMode()) {
			ClusterNode.getInstance().broadcastLocalPeer();
		}
	}
}

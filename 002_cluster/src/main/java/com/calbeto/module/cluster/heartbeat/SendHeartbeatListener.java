package com.calbeto.module.cluster.heartbeat;

/**
 * This listener notifies other objects when heartbeats are sent.  This is only used for code that
 * relies on a multicast heartbeat mechanism because all nodes in the cluster get the message and
 * can then spot check their other peers, as well as prevent consensus/election time-outs by
 * updating their heartbeat flag.
 */
public interface SendHeartbeatListener {
	/**
	 * Called when a heartbeat has been sent.
	 * @param message the message that was sent.
	 */
	public void heartbeatSent(String message);
}

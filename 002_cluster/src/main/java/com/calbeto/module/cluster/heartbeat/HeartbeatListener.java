package com.calbeto.module.cluster.heartbeat;

/**
 * This interface allows any class that implements a HeartbeatReceiver to POST messages to an
 * implementation of this class.
 */
public interface HeartbeatListener {
	/**
	 * Called when a heartbeat has been received.
	 * @param message this is the info that was given to the HeartbeatSender and subsequently by the
	 * HeartbeatReceiver.
	 */
	public void heartbeat(String message);
}

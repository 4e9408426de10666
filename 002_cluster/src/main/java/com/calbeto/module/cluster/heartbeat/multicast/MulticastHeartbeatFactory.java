package com.calbeto.module.cluster.heartbeat.multicast;

import com.calbeto.module.cluster.heartbeat.HeartbeatFactory;
import com.calbeto.module.cluster.heartbeat.HeartbeatReceiver;
import com.calbeto.module.cluster.heartbeat.HeartbeatSender;

/**
 * This is an implementation of HeartbeatFactory that manufactures a multicast heartbeat client
 * (sender and receiver).
 */
public class MulticastHeartbeatFactory implements HeartbeatFactory {
	/**
	 * Each call builds a new, independent instance. Nothing is cached, so callers start and stop
	 * each one themselves.
	 */
	@Override
	public HeartbeatReceiver createHeartbeatReceiver() {
		return new MulticastHeartbeatReceiver();
	}

	@Override
	public HeartbeatSender createHeartbeatSender() {
		return new MulticastHeartbeatSender();
	}
}

package com.calbeto.module.cluster.heartbeat;

/**
 * This interface defines a class that is used to create a heartbeat sender and heartbeat receiver
 * for use in an application or service.  It allows maximum flexibility in "wiring" up cluster
 * members so that different transport mechanisms that satisfy both the HeartbeatSender and
 * HeartbeatReceiver interfaces may be used together.  A simple cluster might use a client-server
 * heartbeat while a more resilient cluster might use a multicast heartbeat.<br/>
 * <br/>
 * Each implementation of a HeartbeatReceiver can (should) manufacture its own type of matching
 * HeartbeatFactory implementation.
 */
public interface HeartbeatFactory {
	/**
	 * Creates an instance of a HeartbeatSender interface.
	 * @return an instance of a HeartbeatSender interface.
	 */
	public HeartbeatSender createHeartbeatSender();
	/**
	 * Creates an instance of a HeartbeatReceiver interface.
	 * @return an instance of a HeartbeatReceiver interface.
	 */
	public HeartbeatReceiver createHeartbeatReceiver();
}

package com.calbeto.module.cluster.heartbeat;

/**
 * Thrown when a heartbeat sender or receiver cannot be started.
 */
public class HeartbeatException extends Exception {
	public HeartbeatException(String message) {
		super(message);
	}

	public HeartbeatException(String message, Throwable cause) {
		super(message, cause);
	}
}

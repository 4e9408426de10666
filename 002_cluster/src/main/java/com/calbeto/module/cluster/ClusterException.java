package com.calbeto.module.cluster;

/**
 * Thrown when a cluster node or one of its parts cannot be started.
 */
public class ClusterException extends Exception {
    public ClusterException(String message, Throwable cause) {
        super(message, cause);
    }
}

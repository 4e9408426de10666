package com.calbeto.module.cluster.peer;

/**
 * Thrown when a peer client or server cannot be created or started.
 */
public class PeerException extends Exception {
  public PeerException(String message, Throwable cause) {
    super(message, cause);
  }
}

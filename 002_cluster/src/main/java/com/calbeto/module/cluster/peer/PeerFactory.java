package com.calbeto.module.cluster.peer;

/**
 * The responsibility of the peer factory is to create clients and servers that work together over some transport.
 */
public interface PeerFactory {
  /**
   * Implementations decide what port zero means; the RMI server uses the registry port.
   */
  public PeerServer createPeerServer(int port) throws PeerException;

  public PeerClient createPeerClient() throws PeerException;
}

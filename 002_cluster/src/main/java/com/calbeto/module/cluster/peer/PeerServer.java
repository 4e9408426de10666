/*
 * Defines a startable, stoppable server that reports received objects to registered listeners.
 */
package com.calbeto.module.cluster.peer;

import com.calbeto.module.cluster.peer.mbean.PeerMBean;

public interface PeerServer {
  public void start(PeerMBean mBean) throws PeerException;

  public void stop();

  public void addListener(PeerServerListener listener);
}

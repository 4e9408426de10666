/*
 * Defines a client that, once started with an MBean, sends batches of serializable objects to a
 * remote host and tracks a last-update time.
 */
package com.calbeto.module.cluster.peer;

import com.calbeto.module.cluster.peer.mbean.PeerMBean;

import java.io.Serializable;

public interface PeerClient {
  public void start(PeerMBean mBean) throws PeerException;

  public void stop();

  public String getRemoteHost();

  public void setRemoteHost(String remoteHost);

  public void send(Serializable[] objects);

  public long getLastUpdate();

  public void setLastUpdate(long lastUpdate);
}

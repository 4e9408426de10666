/*
 * Management bean for a peer, which takes a PeerConfiguration through a setter.
 */
package com.calbeto.module.cluster.peer.mbean;

import com.calbeto.module.cluster.peer.configuration.PeerConfiguration;

public interface PeerMBean {
  public void setConfiguration(PeerConfiguration configuration);
}

/*
 * Creates a PeerMBean, which in turn accepts a PeerConfiguration.
 */
package com.calbeto.module.cluster.peer.configuration;

import com.calbeto.module.cluster.peer.mbean.PeerMBean;

public interface PeerConfiguration {
  public PeerMBean createMBean();
}

/*
 * Creates a new RMIPeerMBean on each createMBean() call, as the management bean for RMI peers.
 */
package com.calbeto.module.cluster.peer.rmi.configuration;

import com.calbeto.module.cluster.peer.configuration.PeerConfiguration;
import com.calbeto.module.cluster.peer.mbean.PeerMBean;
import com.calbeto.module.cluster.peer.rmi.mbean.RMIPeerMBean;

public class RMIPeerConfiguration implements PeerConfiguration {
  public PeerMBean createMBean() {
    return new RMIPeerMBean();
  }
}

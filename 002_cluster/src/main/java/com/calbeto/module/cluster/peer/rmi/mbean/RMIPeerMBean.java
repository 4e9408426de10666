/*
 * Implements the PeerMBean contract with a class that holds no fields, so its instances keep no
 * peer configuration.
 */
package com.calbeto.module.cluster.peer.rmi.mbean;

import com.calbeto.module.cluster.peer.configuration.PeerConfiguration;
import com.calbeto.module.cluster.peer.mbean.PeerMBean;

public class RMIPeerMBean implements PeerMBean {

    @Override
    public void setConfiguration(PeerConfiguration configuration) {

    }
}

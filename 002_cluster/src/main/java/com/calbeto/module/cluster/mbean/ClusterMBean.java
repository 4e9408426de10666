/*
 * Holds the cluster settings as a mutable bean: the class names of the heartbeat and peer
 * factories, a nested bean for each of those two parts, a heartbeat timeout, a port and a
 * receive-local flag. Every field starts from a built-in default. setConfiguration replaces them
 * all at once from a ClusterConfiguration, while the setters change them one at a time. The nested
 * beans come from the configuration's own createMBean calls, so after setConfiguration the earlier
 * nested instances are no longer referenced here.
 */
package com.calbeto.module.cluster.mbean;

import com.calbeto.module.cluster.configuration.ClusterConfiguration;
import com.calbeto.module.cluster.heartbeat.mbean.HeartbeatMBean;
import com.calbeto.module.cluster.heartbeat.multicast.mbean.MulticastHeartbeatMBean;
import com.calbeto.module.cluster.peer.mbean.PeerMBean;
import com.calbeto.module.cluster.peer.rmi.mbean.RMIPeerMBean;

public class ClusterMBean {
    /**
     * Factories are kept as fully qualified class name strings; by default the multicast heartbeat
     * factory name is paired with a multicast heartbeat bean, and the RMI peer factory name with
     * an RMI peer bean.
     */
    private String heartbeatFactory = "com.calbeto.module.cluster.heartbeat.multicast.MulticastHeartbeatFactory";
    private HeartbeatMBean heartbeatMBean = new MulticastHeartbeatMBean();
    private String peerFactory = "com.calbeto.module.cluster.peer.rmi.RMIPeerFactory";
    private PeerMBean peerMBean = new RMIPeerMBean();

    /**
     * Written as 1000 * 12, so the default value is 12000.
     */
    private int heartbeatTimeout = 1000 * 12;
    private int port = 0;
    private boolean receiveLocal = false;

    /**
     * Overwrites every field, including both factory names and both nested beans, so values set
     * earlier through the setters are lost. The configuration and its heartbeat and peer
     * sub-configurations must be non-null, or the chained calls throw NullPointerException.
     */
    public void setConfiguration(ClusterConfiguration configuration) {
        heartbeatFactory = configuration.getHeartbeatFactory();
        heartbeatMBean = configuration.getHeartbeatConfiguration().createMBean();

        peerFactory = configuration.getPeerFactory();
        peerMBean = configuration.getPeerConfiguration().createMBean();

        heartbeatTimeout = configuration.getHeartbeatTimeout();
        port = configuration.getPort();
        receiveLocal = configuration.receiveLocal();
    }

    public String getHeartbeatFactory() {
        return heartbeatFactory;
    }

    public void setHeartbeatFactory(String heartbeatFactory) {
        this.heartbeatFactory = heartbeatFactory;
    }

    public HeartbeatMBean getHeartbeatMBean() {
        return heartbeatMBean;
    }

    public void setHeartbeatMBean(HeartbeatMBean heartbeatMBean) {
        this.heartbeatMBean = heartbeatMBean;
    }

    public String getPeerFactory() {
        return peerFactory;
    }

    public void setPeerFactory(String peerFactory) {
        this.peerFactory = peerFactory;
    }

    public PeerMBean getPeerMBean() {
        return peerMBean;
    }

    public void setPeerMBean(PeerMBean peerMBean) {
        this.peerMBean = peerMBean;
    }

    public int getHeartbeatTimeout() {
        return heartbeatTimeout;
    }

    public void setHeartbeatTimeout(int heartbeatTimeout) {
        this.heartbeatTimeout = heartbeatTimeout;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean receiveLocal() {
        return receiveLocal;
    }

    public void setReceiveLocal(boolean receiveLocal) {
        this.receiveLocal = receiveLocal;
    }
}

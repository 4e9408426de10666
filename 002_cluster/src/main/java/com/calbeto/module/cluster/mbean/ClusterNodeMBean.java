/*
 * Holds per-node settings: how many heartbeats to wait for, and an optional nested ClusterMBean
 * filled from the cluster part of a ClusterNodeConfiguration.
 */
package com.calbeto.module.cluster.mbean;

import com.calbeto.module.cluster.configuration.ClusterConfiguration;
import com.calbeto.module.cluster.configuration.ClusterNodeConfiguration;

public class ClusterNodeMBean {
    private int waitHeartbeats = 5;
    private ClusterMBean clusterMBean;

    public int getWaitHeartbeats() {
        return waitHeartbeats;
    }

    public void setWaitHeartbeats(int waitHeartbeats) {
        this.waitHeartbeats = waitHeartbeats;
    }

    public ClusterMBean getClusterMBean() {
        return clusterMBean;
    }

    public void setClusterMBean(ClusterMBean clusterMBean) {
        this.clusterMBean = clusterMBean;
    }

    /**
     * waitHeartbeats is always copied. The cluster bean is only touched when a cluster part
     * exists, and an existing instance is updated in place, so other holders of it see the new
     * values.
     */
    public void setConfiguration(ClusterNodeConfiguration configuration) {
        waitHeartbeats = configuration.getWaitHeartbeats();

        ClusterConfiguration clusterConfig = configuration.getClusterConfiguration();
        if(clusterConfig != null) {
            if(clusterMBean == null) {
                clusterMBean = new ClusterMBean();
            }
            clusterMBean.setConfiguration(clusterConfig);
        }
    }
}

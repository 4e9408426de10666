/*
 * Exposes read-only JMX attributes through Spring annotations, querying the wrapped ClusterNode on
 * every read, so values are live rather than cached.
 */
package com.calbeto.module.cluster.mbean;

import com.calbeto.module.cluster.ClusterNode;

import java.util.Collection;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(description = "Exposes ClusterNode statistics")
public class ClusterNodeStatisticsMBean {
    /**
     * A shared zero-length array is returned when there is no node, so each such read avoids a new
     * allocation.
     */
    private static final String[] emptyStringArray = new String[0];

    private final ClusterNode clusterNode;

    public ClusterNodeStatisticsMBean(ClusterNode clusterNode) {
        this.clusterNode = clusterNode;
    }

    @ManagedAttribute(description = "True if this node is the cluster-master, otherwise false.")
    public boolean isMaster() {
        // A null node reports false rather than failing.
        return clusterNode != null && clusterNode.isMaster();
    }

    @ManagedAttribute(description = "The list of peers in the cluster, not including the local peer")
    public String[] getPeers() {
        if(clusterNode==null) {
            return emptyStringArray;
        }
        Collection<String> peerList = clusterNode.getPeerList();
        // Sizing the array to the collection lets toArray fill it directly and return it.
        return peerList.toArray(new String[peerList.size()]);
    }
}

/*
 * Builds one slice whose sent and received counts are the sums over a collection of slices; a null
 * collection adds nothing.
 */
package com.calbeto.module.cluster.mbean;

import java.util.Collection;

public class ClusterStatisticsSliceSnapshot extends ClusterStatisticsSlice {
    public ClusterStatisticsSliceSnapshot() {
    }

    public ClusterStatisticsSliceSnapshot(Collection<ClusterStatisticsSlice> slices) {
        if (slices != null) {
            for(ClusterStatisticsSlice slice : slices) {
                this.messagesSent += slice.messagesSent;
                this.messagesReceived += slice.messagesReceived;
            }
        }
    }
}

/*
 * Splits time into fixed-length slices keyed by their start time in a TreeMap, adds each recorded
 * count to the slice containing the current clock time, and sums any range of slices on request.
 * Slices are created only when something is recorded, and the oldest one is dropped once the count
 * exceeds maxSlices. Access to the map is synchronized on the map itself.
 */
package com.calbeto.module.cluster.mbean;

import java.util.TreeMap;

public class ClusterStatisticsSliceQueue {
    private final long maxSlices;
    private final long sliceInterval;

    private final TreeMap<Long, ClusterStatisticsSlice> sliceTree = new TreeMap<Long, ClusterStatisticsSlice>();

    public ClusterStatisticsSliceQueue(long maxSlices, long sliceInterval) {
        this.maxSlices = maxSlices;
        this.sliceInterval = sliceInterval;
    }

    public void recordSend(long messagesSent) {
        getSliceForRequestTime(System.currentTimeMillis()).recordSend(messagesSent);
    }

    public void recordReceive(long messagesReceived) {
        getSliceForRequestTime(System.currentTimeMillis()).recordReceive(messagesReceived);
    }

    /**
     * Difference between the first and last slice start times, so both a single slice and an empty
     * queue give 0.
     */
    public long getTimespanCovered() {
        long oldest, newest;
        synchronized (sliceTree) {
            if (sliceTree.size() == 0) return 0;
            oldest = sliceTree.firstKey();
            newest = sliceTree.lastKey();
        }
        return newest-oldest;
    }

    /**
     * Start is inclusive and end exclusive, as with TreeMap.subMap. The summing constructor runs
     * inside the lock because the sub-map is a live view of the tree.
     */
    public ClusterStatisticsSliceSnapshot getSnapshot(long startSliceTime, long endSliceTime) {
        synchronized (sliceTree) {
            if (sliceTree.size() == 0) return new ClusterStatisticsSliceSnapshot(null);
            return new ClusterStatisticsSliceSnapshot(sliceTree.subMap(startSliceTime, endSliceTime).values());
        }
    }

    private ClusterStatisticsSlice getSliceForRequestTime(long startTime) {
        long containingSliceStartTime = getContainingSliceStartTime(startTime);

        ClusterStatisticsSlice containingSlice;
        synchronized(sliceTree) {
            containingSlice = sliceTree.get(containingSliceStartTime);
            if(containingSlice == null) {
                containingSlice = new ClusterStatisticsSlice();
                sliceTree.put(containingSliceStartTime, containingSlice);

                // Eviction goes by count, not age, so after an idle period slices older than
                // maxSlices intervals can remain.
                if(sliceTree.size() > maxSlices) {
                    sliceTree.remove(sliceTree.firstKey());
                }
            }
        }
        return containingSlice;
    }

    private long getContainingSliceStartTime(long startTime) {
        // Rounds down to a multiple of sliceInterval; for example, 123456 with an interval of
        // 10000 gives 120000.
        return (startTime / sliceInterval) * sliceInterval;
    }
}

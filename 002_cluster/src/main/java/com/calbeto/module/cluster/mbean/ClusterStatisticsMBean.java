/*
 * Counts messages sent and received and exposes the totals, plus rolling 10-second, 1-minute,
 * 1-hour and 1-day figures, as JMX attributes. recordSend and recordReceive add to a running total
 * and to a queue of time slices. The windowed getters sum the slices that fall inside the window
 * and cache each window's result for five seconds. setSliceInterval and setMaxSlices only take
 * effect once initialize() rebuilds the queue, so it has to run after them.
 */
package com.calbeto.module.cluster.mbean;

import java.util.HashMap;
import java.util.Map;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(description = "Exposes cluster statistics")
public class ClusterStatisticsMBean {
    private static final long SECOND = 1000;
    private static final long MINUTE = SECOND * 60;
    private static final long HOUR = MINUTE * 60;
    private static final long DAY = HOUR * 24;
    private static final long DEFAULT_SLICE_INTERVAL = SECOND * 10;
    /**
     * 86400000 / 10000 gives 8640 slices of 10 seconds, which is enough to cover one day.
     */
    private static final long DEFAULT_MAX_SLICES = DAY / DEFAULT_SLICE_INTERVAL;

    private long sliceInterval = DEFAULT_SLICE_INTERVAL;
    private long maxSlices = DEFAULT_MAX_SLICES;

    /**
     * A running total since creation. Nothing is ever evicted from it, so it can exceed the 1-day
     * figure.
     */
    private ClusterStatisticsSliceSnapshot totalSnapshot = new ClusterStatisticsSliceSnapshot();
    private ClusterStatisticsSliceQueue sliceQueue = new ClusterStatisticsSliceQueue(DEFAULT_MAX_SLICES, DEFAULT_SLICE_INTERVAL);
    /**
     * Keyed by window length in milliseconds, each entry holds the last computed sum for that
     * window and the time it was taken.
     */
    private Map<Long, CachedSnapshot> recentSnapshots = new HashMap<Long, CachedSnapshot>();

    private String[] peers = new String[0];

    /**
     * Replaces the queue built from the defaults, which drops any slices recorded so far; the
     * running totals are kept.
     */
    public void initialize() {
        sliceQueue = new ClusterStatisticsSliceQueue(maxSlices, sliceInterval);
    }

    public void setSliceInterval(long sliceInterval) {
        this.sliceInterval = sliceInterval;
    }

    public void setMaxSlices(long maxSlices) {
        this.maxSlices = maxSlices;
    }

    @ManagedAttribute(description = "The list of peers in the cluster, not including the local peer")
    public String[] getPeers() {
        return peers;
    }

    @ManagedAttribute(description = "The total number of messages sent")
    public long getMessagesSent() {
        return totalSnapshot.getMessagesSent();
    }

    @ManagedAttribute(description = "The total number of messages sent for the last ten seconds")
    public long getMessagesSent10Seconds() {
        return getSnapshotForInterval(SECOND * 10).getMessagesSent();
    }

    @ManagedAttribute(description = "The total number of messages sent for the last minute")
    public long getMessagesSent1Minute() {
        return getSnapshotForInterval(MINUTE).getMessagesSent();
    }

    @ManagedAttribute(description = "The total number of messages sent for the last ten minutes for the last hour")
    public long getMessagesSent1Hour() {
        return getSnapshotForInterval(HOUR).getMessagesSent();
    }

    @ManagedAttribute(description = "The total number of messages sent for the last ten minutes for the day")
    public long getMessagesSent1Day() {
        return getSnapshotForInterval(DAY).getMessagesSent();
    }

    @ManagedAttribute(description = "The total number of messages received")
    public long getMessagesReceived() {
        return totalSnapshot.getMessagesReceived();
    }

    @ManagedAttribute(description = "The total number of messages sent for the last ten seconds")
    public long getMessagesReceived10Seconds() {
        return getSnapshotForInterval(SECOND * 10).getMessagesReceived();
    }

    @ManagedAttribute(description = "The total number of messages sent for the last minute")
    public long getMessagesReceived1Minute() {
        return getSnapshotForInterval(MINUTE).getMessagesReceived();
    }

    @ManagedAttribute(description = "The total number of messages sent for the last ten minutes for the last hour")
    public long getMessagesReceived1Hour() {
        return getSnapshotForInterval(HOUR).getMessagesReceived();
    }

    @ManagedAttribute(description = "The total number of messages sent for the last ten minutes for the day")
    public long getMessagesReceived1Day() {
        return getSnapshotForInterval(DAY).getMessagesReceived();
    }

    /**
     * Updates both the total and the current slice under this object's lock, the same lock that is
     * held while a window is computed.
     */
    public synchronized void recordSend(long messagesSent) {
        totalSnapshot.recordSend(messagesSent);
        sliceQueue.recordSend(messagesSent);
    }

    public synchronized void recordReceive(long messagesReceived) {
        totalSnapshot.recordReceive(messagesReceived);
        sliceQueue.recordReceive(messagesReceived);
    }

    /**
     * Stores the given array without copying, and getPeers returns that same array to callers.
     */
    public void setPeers(String[] peers) {
        this.peers = peers;
    }

    /**
     * Recomputes a window only if it has no cached value or the cached value is more than 5000 ms
     * old. Example: a 1-minute read at now = 1,000,000 sums the slices whose start times lie in
     * [940,000, 1,000,000) and caches the result. A read at 1,004,000 returns that cached value,
     * and a read at 1,006,000 recomputes. A slice that started before the window start is left out
     * even if it overlaps it.
     */
    private synchronized ClusterStatisticsSliceSnapshot getSnapshotForInterval(Long interval) {
        long now = System.currentTimeMillis();
        CachedSnapshot snapshot = recentSnapshots.get(interval);

        if(snapshot == null || now - snapshot.time > 5000L) {
            snapshot = new CachedSnapshot(now, sliceQueue.getSnapshot(now-interval, now));
            recentSnapshots.put(interval, snapshot);
        }
        return snapshot.snapshot;
    }

    /**
     * Immutable pair of a computed window sum and the clock time at which it was computed.
     */
    private class CachedSnapshot {
        public final long time;
        public final ClusterStatisticsSliceSnapshot snapshot;

        public CachedSnapshot(long time, ClusterStatisticsSliceSnapshot snapshot) {
            this.time = time;
            this.snapshot = snapshot;
        }
    }
}

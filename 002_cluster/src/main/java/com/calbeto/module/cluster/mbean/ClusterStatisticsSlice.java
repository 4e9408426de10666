package com.calbeto.module.cluster.mbean;

/**
 * The counts of messages sent and received over one slice of time.
 */
public class ClusterStatisticsSlice {
    protected long messagesSent;
    protected long messagesReceived;

    public synchronized long getMessagesSent() {
        return messagesSent;
    }

    public synchronized long getMessagesReceived() {
        return messagesReceived;
    }

    /**
     * This adds to the count and does not replace it. Being synchronized keeps concurrent updates
     * from losing counts.
     */
    public synchronized void recordSend(long messagesSent) {
        this.messagesSent += messagesSent;
    }

    public synchronized void recordReceive(long messagesReceived) {
        this.messagesReceived += messagesReceived;
    }
}

/*
 * Makes one cluster member out of a Distributor and a Receiver and elects a master by start time.
 * start stamps the node, starts both halves with that stamp appended to the outgoing heartbeat,
 * then attaches MasterNodeManager to heartbeats sent and received. After enough sends the node
 * claims master unless a known peer carries an earlier stamp, and it releases master when an
 * earlier peer's heartbeat arrives; equal stamps from another node force a re-stamp.
 * MasterChangeListeners are told of each claim or release made by MasterNodeManager.
 */
package com.calbeto.module.cluster;

import com.calbeto.module.cluster.heartbeat.HeartbeatListener;
import com.calbeto.module.cluster.heartbeat.HeartbeatSender;
import com.calbeto.module.cluster.heartbeat.SendHeartbeatListener;
import com.calbeto.module.cluster.mbean.ClusterMBean;
import com.calbeto.module.cluster.mbean.ClusterNodeMBean;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class ClusterNode {
    private static final Logger logger = Logger.getLogger(ClusterNode.class);

    protected final Distributor distributor;
    protected final Receiver receiver;
    /**
     * Registered as a heartbeat listener only in start, because the heartbeat receiver and sender
     * it attaches to are created inside the distributor and receiver start calls.
     */
    protected final MasterNodeManager masterNodeManager = new MasterNodeManager();
    /**
     * Copy-on-write so listeners can be added or removed while a heartbeat callback is iterating
     * over them to notify.
     */
    protected final List<MasterChangeListener> masterChangeListeners =
            new CopyOnWriteArrayList<MasterChangeListener>();
    /**
     * Number of heartbeats this node must send before it may judge master status; copied from the
     * mbean on each start.
     */
    protected int waitHeartbeats;
    /**
     * Election stamp in milliseconds, where a lower value means an older node that wins. Volatile
     * because heartbeat handlers read it and may replace it on a tie.
     */
    protected volatile Long nodeStartTimestamp;

    /**
     * Creates a cluster node with default distributor and receiver.
     */
    public ClusterNode() {
        distributor = new Distributor();
        receiver = new Receiver();
    }

    /**
     * Creates a cluster node.
     *
     * @param distributor
     * @param receiver
     */
    public ClusterNode(final Distributor distributor, final Receiver receiver) {
        this.distributor = distributor;
        this.receiver = receiver;
    }

    public void start(ClusterNodeMBean mbean)
            throws ClusterException {
        nodeStartTimestamp = System.currentTimeMillis();
        waitHeartbeats = mbean.getWaitHeartbeats();

        // Gives the distributor the receiver's id so it can drop this node's own heartbeats when
        // receiving local heartbeats is enabled.
        distributor.setSelfId(receiver.getSelfId());
        ClusterMBean clusterMBean = mbean.getClusterMBean();

        distributor.start(clusterMBean);
        // The stamp becomes the fourth space-separated heartbeat part, after host, address with
        // port, and self id, which is where parseTimestamp reads it.
        receiver.start(clusterMBean, nodeStartTimestamp.toString());

        // Must follow both start calls, since the receiver and sender objects returned here are
        // created inside them.
        distributor.getHeartbeatReceiver().addListener(masterNodeManager);
        receiver.getHeartbeatSender().addListener(masterNodeManager);
    }

    public void stop() throws ClusterException {
        // Clears master state first; listeners are not notified of this drop.
        masterNodeManager.reset();

        // Each half is stopped in its own try so a failure in the receiver still lets the
        // distributor shut down.
        try {
            receiver.stop();
        } catch (Exception e) {
            logger.warn("Failed to shut down receiver.", e);
        }

        try {
            distributor.stop();
        } catch (Exception e) {
            logger.warn("Failed to shut down distributor.", e);
        }
    }

    /**
     * Tells whether this node was designated as master.
     *
     * @return true if is master
     */
    public boolean isMaster() {
        return masterNodeManager.isMaster();
    }

    /**
     * Sends a single object to all current peers.
     *
     * @param object object to send
     */
    public void send(Serializable object) {
        // Reaches only peers whose heartbeats have not timed out; the distributor drops stale
        // peers while sending.
        distributor.send(new Serializable[] { object });
    }

    /**
     * Adds a receive listener to client to server connection.
     *
     * @param listener listener to add
     */
    public void addReceiveListener(ReceiveListener listener) {
        receiver.addListener(listener);
    }

    /**
     * Adds a listener for master change.
     *
     * @param listener listener to add
     */
    public void addMasterChangeListener(MasterChangeListener listener) {
        masterChangeListeners.add(listener);
    }

    /**
     * Removes a listener for master change.
     *
     * @param listener listener to remove
     */
    public void removeMasterChangeListener(MasterChangeListener listener) {
        masterChangeListeners.remove(listener);
    }

    /**
     * Returns the list of peer heartbeats.
     *
     * @return list of peer heartbeats
     */
    public Collection<String> getPeerList() {
        // The two-argument constructor stores whatever it is given, so a null distributor yields
        // an empty list instead of an exception.
        if (distributor == null) {
            return Collections.emptyList();
        }

        return distributor.getPeerList();
    }

    /**
     * Handles the duties of tracking whether a node is a master.
     */
    protected class MasterNodeManager implements SendHeartbeatListener, HeartbeatListener {
        private volatile boolean isMaster = false;
        /**
         * Counts heartbeats sent since start or since master was last released; held at
         * waitHeartbeats once reached.
         */
        private volatile long heartbeatSendCounter = 0;

        public boolean isMaster() {
            return isMaster;
        }

        public void heartbeatSent(String message) {
            heartbeatSendCounter++;
            // With waitHeartbeats 3, sends one and two return here; the third passes, and later
            // sends keep the counter at 3.
            if (heartbeatSendCounter < waitHeartbeats) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Not enough heartbeats sent yet to " +
                            "determine master status: " + heartbeatSendCounter);
                }
                isMaster = false;
                return;
            }

            // Cap counter
            heartbeatSendCounter = waitHeartbeats;

            // A node that already holds master does not re-scan peers; it can lose master only in
            // heartbeat.
            if (!isMaster) {
                determineMasterStatus(message);
            }
        }

        private void determineMasterStatus(String message) {
            if (logger.isDebugEnabled()) {
                logger.debug("Non-master node examining status.  Our heartbeat is: " + message);
            }

            boolean otherMaster = false;
            for (String peerMessage : distributor.getPeerList()) {
                // Peer entries are full heartbeat messages; a strictly lower stamp means that peer
                // started earlier and takes precedence. Entries without a parsable stamp read as
                // Long.MAX_VALUE and never block this node, and an equal stamp does not block it
                // either.
                if (parseTimestamp(peerMessage.split(Cluster.MESSAGE_PART_SEPARATOR)) < nodeStartTimestamp) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Non-master node found newer node, so master " +
                                "not taken.  Our heartbeat is: " + message);
                    }
                    otherMaster = true;
                    break;
                }
            }

            if (!otherMaster) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Non-master node taking master status.  Our heartbeat is: " + message);
                }
                isMaster = true;
                // Listeners hear true only on this transition from non-master to master.
                for (MasterChangeListener listener : masterChangeListeners) {
                    listener.masterChanged(isMaster);
                }
            }
        }

        /**
         * Returns a timestamp from message parts.  If a timestamp cannot be parsed out,
         * will return Long.MAX_VALUE such that nodes without a timestamp will not take
         * priority.
         *
         * @param messageParts
         * @return
         */
        private long parseTimestamp(String[] messageParts) {
            // Fewer than four parts means the sender added no stamp, as when Receiver.start gets
            // no addendum.
            if (messageParts.length < 4) {
                return Long.MAX_VALUE;
            }

            try {
                return Long.parseLong(messageParts[3]);
            } catch (NumberFormatException e) {
                return Long.MAX_VALUE;
            }
        }

        public void heartbeat(String message) {
            if (logger.isDebugEnabled()) {
                logger.debug("Heartbeat received: " + message);
            }

            // Ignore this node's own heartbeat
            String[] messageParts = message.split(Cluster.MESSAGE_PART_SEPARATOR);
            // Part 2 holds the sender's random self id; a match means this node's own heartbeat
            // came back.
            if (receiver.getSelfId().equals(Cluster.parseSelfId(messageParts))) {
                return;
            }

            long timeStamp = parseTimestamp(messageParts);

            // If our timestamp is newer, relinquish master status
            if (isMaster && timeStamp < nodeStartTimestamp) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Master node releasing master status because of received message from: " +
                            message + " local:" + nodeStartTimestamp + " peer:" + timeStamp);
                }
                isMaster = false;
                // After a release the node must send waitHeartbeats more heartbeats before it may
                // claim master again.
                heartbeatSendCounter = 0;
                for (MasterChangeListener listener : masterChangeListeners) {
                    listener.masterChanged(isMaster);
                }
            }

            // If timestamps are equal and it's not this node, change timestamp
            else {
                HeartbeatSender heartbeatSender = receiver.getHeartbeatSender();
                // Equal stamps from another node would let both claim master; comparing with the
                // current outgoing message skips a copy of this node's own heartbeat.
                if (timeStamp == nodeStartTimestamp &&
                        heartbeatSender != null && !heartbeatSender.getMessage().equals(message)) {
                    logger.warn("Changing timestamp to avoid deadlock.  Other node's heartbeat is: " + message);
                    if (isMaster) {
                        isMaster = false;
                        for (MasterChangeListener listener : masterChangeListeners) {
                            listener.masterChanged(isMaster);
                        }
                    }
                    // The offset lies between -999 and 999, because nextInt may be negative and
                    // Java's remainder keeps the sign. The Random is reseeded with this manager's
                    // hashCode each time, so the offset is the same on every tie.
                    nodeStartTimestamp = System.currentTimeMillis() +
                            (new Random(hashCode()).nextInt()) % 1000;

                    try {
                        // Rebuilds the message in the form start produced, host, address with
                        // port, and self id, then the new stamp, so peers still find it at part 3.
                        heartbeatSender.setMessage(receiver.createHeartbeatMessage() + Cluster.MESSAGE_PART_SEPARATOR + nodeStartTimestamp);
                    } catch (ClusterException e) {
                        logger.warn("Problem attempting to update heartbeat timestamp.", e);
                    }
                }
            }
        }

        /**
         * Resets state.  Use when stopping system.
         */
        public void reset() {
            // Called from ClusterNode.stop so that a later start begins not master and counts
            // heartbeats from zero.
            isMaster = false;
            heartbeatSendCounter = 0;
        }
    }
}

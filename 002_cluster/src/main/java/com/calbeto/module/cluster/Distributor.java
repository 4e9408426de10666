package com.calbeto.module.cluster;

import com.calbeto.module.cluster.heartbeat.HeartbeatException;
import com.calbeto.module.cluster.heartbeat.HeartbeatFactory;
import com.calbeto.module.cluster.heartbeat.HeartbeatListener;
import com.calbeto.module.cluster.heartbeat.HeartbeatReceiver;
import com.calbeto.module.cluster.mbean.ClusterMBean;
import com.calbeto.module.cluster.mbean.ClusterStatisticsMBean;
import com.calbeto.module.cluster.peer.PeerClient;
import com.calbeto.module.cluster.peer.PeerException;
import com.calbeto.module.cluster.peer.PeerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Keeps one PeerClient per remote address (message part 1) and drops it once no heartbeat arrives
 * within the heartbeat timeout. peerClients and peerNames share keys and are both guarded by the
 * peerClients lock.
 */
public class Distributor extends Cluster {
    private static final Logger logger = Logger.getLogger(Distributor.class);

    private HeartbeatReceiver heartbeatReceiver;
    private PeerFactory peerFactory;
    private final Map<String, PeerClient> peerClients = new HashMap<String, PeerClient>();
    private final Map<String, String> peerNames = new HashMap<String, String>();
    private static final String[] emptyStringArray = new String[]{};
    private ClusterMBean mbean;
    private String heartbeatMessage;
    private boolean started = false;
    private String selfId = "";
    private ClusterStatisticsMBean statistics;

    /**
     * Starts the peer client connection.
     *
     * @param mbean sets parameters for connection
     */
    public void start(ClusterMBean mbean) throws ClusterException {
        // A repeated start is ignored until stop(). Starting after stop builds a new heartbeat
        // receiver and peer factory.
        if (started) {
            return;
        }

        this.mbean = mbean;

        HeartbeatFactory heartbeatFactory = (HeartbeatFactory) createNewInstance(mbean.getHeartbeatFactory());
        heartbeatReceiver = heartbeatFactory.createHeartbeatReceiver();
        heartbeatReceiver.addListener(new OurHeartbeatListener());

        peerFactory = (PeerFactory) createNewInstance(mbean.getPeerFactory());

        // Base-class form "hostName hostAddress", without port or self id. Incoming messages are
        // compared to it to spot this host.
        heartbeatMessage = createHeartbeatMessage();

        try {
            heartbeatReceiver.start(mbean.getHeartbeatMBean());
        } catch (HeartbeatException e) {
            throw new ClusterException("Could start heartbeat receiver.", e);
        }

        // Set only after every step succeeded. After a failed start, stop() does nothing.
        started = true;
    }

    /**
     * Stops all communication, sending, and receiving.
     */
    public void stop() {
        if (!started) {
            return;
        }

        heartbeatReceiver.stop();
        heartbeatReceiver = null;

        synchronized (peerClients) {
            for (PeerClient peerClient : peerClients.values()) {
                peerClient.stop();
            }
            peerClients.clear();
            peerNames.clear();
            if (statistics != null) {
                // peerNames was just cleared, so statistics receive an empty peer list.
                statistics.setPeers(peerNames.values().toArray(emptyStringArray));
            }
        }

        started = false;
    }

    /**
     * Sets self identification string.  This will be used to ignore this
     * node's own heartbeats when local messages are received.
     *
     * @param selfId self identification string
     */
    public void setSelfId(String selfId) {
        this.selfId = selfId;
    }

    /**
     * Sets a statistics holder.  If set, will update midway through sends and
     * receives.
     *
     * @param statistics
     */
    public void setStatistics(ClusterStatisticsMBean statistics) {
        this.statistics = statistics;

        // Sync with already running peers
        synchronized (peerClients) {
            if (statistics != null) {
                statistics.setPeers(peerNames.values().toArray(emptyStringArray));
            }
        }
    }

    /**
     * Sends objects to all current peers.
     *
     * @param objects objects to send
     */
    public void send(Serializable[] objects) {
        synchronized (peerClients) {
            // Watch for peer timeouts
            long currentTime = System.currentTimeMillis();
            // Iterates a copy because hasTimedOut removes entries from peerClients during the
            // loop.
            for (PeerClient peerClient : new ArrayList<PeerClient>(peerClients.values())) {
                // Only send to peers that are within timeout
                if (!hasTimedOut(peerClient, currentTime)) {
                    // Send
                    peerClient.send(objects);

                    // Statistics
                    if (statistics != null) {
                        // Recorded per peer: 2 objects sent to 3 live peers records 2 three times.
                        statistics.recordSend(objects.length);
                    }

                    // Debug retrieving peer info
                    for (Serializable object : objects) {
                        if (logger.isDebugEnabled()) {
                            String remoteIpAddress = peerClient.getRemoteHost();
                            String name = peerNames.get(remoteIpAddress);
                            logger.debug("Sent message [" + object + "] to host: " + remoteIpAddress +
                                    " with heartbeat: " + name);
                        }
                    }
                }
            }
        }
    }

    public Collection<String> getPeerList() {
        synchronized (peerClients) {
            // Watch for peer timeouts
            long currentTime = System.currentTimeMillis();
            // Called only for its side effect of removing timed-out peers before the names are
            // copied.
            for (PeerClient peerClient : new ArrayList<PeerClient>(peerClients.values())) {
                // Ignore the response to ensure we've dropped everyone with timeouts
                hasTimedOut(peerClient, currentTime);
            }
            return new ArrayList<String>(peerNames.values());
        }
    }

    /**
     * Checks for timeout, and if exceeded will remove the peer client.  Runs
     * synchronized on peerClients.
     *
     * @param peerClient  peer client to check for timeout
     * @param currentTime the current time to compare against (for granularity)
     * @return true if timeout exceeded
     */
    private boolean hasTimedOut(PeerClient peerClient, long currentTime) {
        // Caller must hold the peerClients lock, and mbean must be set by start. With last update
        // 10000, now 16000 and timeout 5000, the peer is removed.
        if (currentTime - peerClient.getLastUpdate() > mbean.getHeartbeatTimeout()) {
            String remoteIpAddress = peerClient.getRemoteHost();
            peerClient.stop();
            peerClients.remove(remoteIpAddress);
            peerNames.remove(remoteIpAddress);
            if (statistics != null) {
                statistics.setPeers(peerNames.values().toArray(emptyStringArray));
            }
            logger.warn("Timeout exceeded for " + remoteIpAddress + ".  Removing from peer list.");
            return true;
        }
        return false;
    }

    /**
     * Returns the heartbeat receiver.
     *
     * @return heartbeat receiver
     */
    public HeartbeatReceiver getHeartbeatReceiver() {
        return heartbeatReceiver;
    }

    // Create peer clients for every viable heartbeat
    private class OurHeartbeatListener implements HeartbeatListener {
        public void heartbeat(String message) {
            logger.debug("Received heartbeat message from " + message + ".");

            String[] messageParts = parseMessage(message);
            if (messageParts == null) {
                return;
            }
            String remoteIpAddress = messageParts[1];

            synchronized (peerClients) {
                // A known address only refreshes its last update. The message stored in peerNames
                // is not replaced.
                if (peerClients.containsKey(remoteIpAddress)) {
                    peerClients.get(remoteIpAddress).setLastUpdate(System.currentTimeMillis());
                } else {
                    // Ignore if local host, depending on configuration
                    if (heartbeatMessage.equals(message.split(":")[0])) {
                        // Not your host filter
                        if (mbean.receiveLocal()) {
                            // If receiving local, filter out self
                            if (selfId.equals(parseSelfId(message.split(MESSAGE_PART_SEPARATOR)))) {
                                // Same host with local receiving on: only this node's own
                                // heartbeat is dropped, matched by self id. Other nodes on this
                                // host become peers.
                                return;
                            }
                        } else {
                            // Same host with local receiving off: every heartbeat from this host
                            // is ignored.
                            return;
                        }
                    }

                    // Create new peer client
                    try {
                        // The client is stored only after it starts. On PeerException nothing is
                        // kept, so the next heartbeat from that address tries again.
                        PeerClient peerClient = peerFactory.createPeerClient();
                        peerClient.setRemoteHost(remoteIpAddress);
                        peerClient.start(mbean.getPeerMBean());
                        peerClient.setLastUpdate(System.currentTimeMillis());
                        peerClients.put(remoteIpAddress, peerClient);
                        peerNames.put(remoteIpAddress, message);
                        if (statistics != null) {
                            statistics.setPeers(peerNames.values().toArray(emptyStringArray));
                        }
                        logger.debug("Created new peer client for " + message + ".");
                    } catch (PeerException e) {
                        logger.error("Unable to create a peer client for " + message + ".", e);
                    }
                }
            }
        }

        private String[] parseMessage(String message) {
            String[] messageParts = message.split(MESSAGE_PART_SEPARATOR);
            // Needs at least name and address. Index 1 is the peer key and includes ":port" when
            // present, so each port is a separate peer.
            if (messageParts.length < 2) {
                logger.error("Heartbeat message was the wrong format:  " + message);
                return null;
            }
            return messageParts;
        }
    }
}

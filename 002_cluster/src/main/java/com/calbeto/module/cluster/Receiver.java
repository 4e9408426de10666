package com.calbeto.module.cluster;

import com.calbeto.module.cluster.heartbeat.HeartbeatException;
import com.calbeto.module.cluster.heartbeat.HeartbeatFactory;
import com.calbeto.module.cluster.heartbeat.HeartbeatSender;
import com.calbeto.module.cluster.mbean.ClusterMBean;
import com.calbeto.module.cluster.mbean.ClusterStatisticsMBean;
import com.calbeto.module.cluster.peer.PeerException;
import com.calbeto.module.cluster.peer.PeerFactory;
import com.calbeto.module.cluster.peer.PeerServer;

import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Runs this node's peer server and heartbeat sender. Its message is "hostName hostAddress[:port]
 * selfId[ addendum]".
 */
public class Receiver extends Cluster {
    private final Set<ReceiveListener> listeners = new HashSet<ReceiveListener>();
    /**
     * Value lies in -9999..9999, since nextInt() may be negative and % keeps the sign.
     */
    private final String selfId = Integer.toString((new Random(hashCode() + System.currentTimeMillis())).nextInt() % 10000);

    private HeartbeatSender heartbeatSender;
    private PeerServer peerServer;
    private int port;
    private boolean started = false;
    private ClusterStatisticsMBean statistics;

    /**
     * Starts the peer server.
     *
     * @param mbean sets parameters for the server
     */
    public void start(ClusterMBean mbean) throws ClusterException {
        start(mbean, null);
    }

    /**
     * Starts the peer server.
     *
     * @param mbean                    sets parameters for the server
     * @param heartbeatMessageAddendum addendum to heartbeat message
     */
    public void start(ClusterMBean mbean, String heartbeatMessageAddendum)
            throws ClusterException {
        if (started) {
            return;
        }

        HeartbeatFactory heartbeatFactory = (HeartbeatFactory) createNewInstance(mbean.getHeartbeatFactory());
        heartbeatSender = heartbeatFactory.createHeartbeatSender();

        PeerFactory peerFactory = (PeerFactory) createNewInstance(mbean.getPeerFactory());

        port = mbean.getPort();
        // Port 0 means pick a free port. The chosen port is written back to the mbean, and it must
        // be set before the heartbeat message is built.
        if (port == 0) {
            port = getAvailablePort();
            mbean.setPort(port);
        }
        try {
            peerServer = peerFactory.createPeerServer(port);
            peerServer.addListener(new StatisticsListener());
            // Listeners added before start are attached here. Later ones are attached by
            // addListener.
            for (ReceiveListener listener : listeners) {
                peerServer.addListener(listener);
            }
        } catch (PeerException e) {
            throw new ClusterException("Could not create peer server.", e);
        }

        try {
            peerServer.start(mbean.getPeerMBean());
        } catch (PeerException e) {
            throw new ClusterException("Could start peer server.", e);
        }

        // Built after the port is known, so the address part carries ":port".
        String heartbeatMessage = createHeartbeatMessage();
        if (heartbeatMessageAddendum != null && heartbeatMessageAddendum.length() > 0) {
            heartbeatMessage += MESSAGE_PART_SEPARATOR + heartbeatMessageAddendum;
        }

        try {
            heartbeatSender.start(mbean.getHeartbeatMBean(), heartbeatMessage);
        } catch (HeartbeatException e) {
            // The server already started, so it is stopped here. started stays false.
            peerServer.stop();
            throw new ClusterException("Could start heartbeat sender.", e);
        }

        started = true;
    }

    @Override
    public String createHeartbeatMessage()
            throws ClusterException {
        return super.createHeartbeatMessage() +
                (port == 0 ? "" : ":" + port) +
                MESSAGE_PART_SEPARATOR + selfId;
    }

    /**
     * Stops all communication, sending, and receiving.
     */
    public void stop() {
        if (!started) {
            return;
        }

        heartbeatSender.stop();
        heartbeatSender = null;

        peerServer.stop();
        peerServer = null;

        started = false;
    }

    /**
     * Adds a receive listener to server(s).
     *
     * @param listener listener to add
     */
    public void addListener(ReceiveListener listener) {
        listeners.add(listener);
        if (peerServer != null) {
            peerServer.addListener(listener);
        }
    }

    /**
     * Returns the port the receiver is running on.
     *
     * @return port id
     */
    public int getPort() {
        return port;
    }

    /**
     * Returns unique id for this instance.
     *
     * @return unique id
     */
    public String getSelfId() {
        return selfId;
    }

    /**
     * Returns an available port so that server connections will not
     * collide.
     *
     * @return available port
     */
    public static int getAvailablePort() throws ClusterException {
        ServerSocket socket = null;
        try {
            // Port 0 lets the OS pick a free port. The socket is closed before returning so the
            // peer server can bind that port.
            socket = new ServerSocket(0);
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new ClusterException("Unable to get an available port.", e);
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Returns the heartbeat sender.  Use to add listeners, and send heartbeats.
     *
     * @return heartbeat sender
     */
    public HeartbeatSender getHeartbeatSender() {
        return heartbeatSender;
    }

    /**
     * Sets a statistics holder.  If set, will update midway through sends and
     * receives.
     *
     * @param statistics
     */
    public void setStatistics(ClusterStatisticsMBean statistics) {
        this.statistics = statistics;
    }

    private class StatisticsListener implements ReceiveListener {
        /**
         * One receive is recorded per object the server delivers.
         */
        public void received(Serializable object) {
            if (statistics != null) {
                statistics.recordReceive(1L);
            }
        }
    }
}

/*
 * Starts real cluster nodes in this JVM that find each other through multicast heartbeats kept on
 * this machine, then checks peer lists, delivery of a sent object, statistics and master choice.
 * Each node is built by node() and registered in nodes so the @After method stops it, and
 * configuration() gives every node the same short heartbeat timings so discovery and timeouts
 * happen within seconds. Conditions that depend on heartbeats arriving are polled with await
 * rather than checked once. Start order matters: the node started first has the earlier start
 * stamp and is expected to become master.
 */
package com.calbeto.module.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calbeto.module.cluster.configuration.ClusterConfiguration;
import com.calbeto.module.cluster.configuration.ClusterNodeConfiguration;
import com.calbeto.module.cluster.heartbeat.multicast.configuration.MulticastHeartbeatConfiguration;
import com.calbeto.module.cluster.mbean.ClusterNodeMBean;
import com.calbeto.module.cluster.mbean.ClusterNodeStatisticsMBean;
import com.calbeto.module.cluster.mbean.ClusterStatisticsMBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Test;
import org.springframework.jmx.export.annotation.AnnotationMBeanExporter;

/**
 * Two nodes in one JVM, finding each other by multicast heartbeats on this machine.
 */
public class ClusterNodeTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own cluster name built from
     * the clock.
     */
    private final String clusterName = "test-" + System.nanoTime();
    private final List<ClusterNode> nodes = new ArrayList<ClusterNode>();

    @After
    public void stopNodes() throws ClusterException {
        for (ClusterNode node : nodes) {
            node.stop();
        }
    }

    private ClusterNodeMBean configuration(boolean receiveLocal) {
        MulticastHeartbeatConfiguration heartbeat = new MulticastHeartbeatConfiguration();
        heartbeat.setClusterName(clusterName);
        // A multicast time to live of 0 keeps heartbeats on this host, and loopback lets the nodes
        // here receive them.
        heartbeat.setSendTimeToLive(0);
        heartbeat.setAllowLoopback(true);
        // Heartbeats every 100 ms with an 800 ms timeout, so a silent node drops out after about
        // eight intervals.
        heartbeat.setInterval(100);
        ClusterConfiguration cluster = new ClusterConfiguration();
        cluster.setHeartbeatConfiguration(heartbeat);
        cluster.setHeartbeatTimeout(800);
        // receiveLocal decides whether heartbeats from this same host count;
        // nodesOnTheSameHostIgnoreEachOtherWithoutReceiveLocal runs with it off.
        cluster.setReceiveLocal(receiveLocal);
        ClusterNodeConfiguration node = new ClusterNodeConfiguration();
        node.setWaitHeartbeats(5);
        node.setClusterConfiguration(cluster);
        ClusterNodeMBean mbean = new ClusterNodeMBean();
        mbean.setConfiguration(node);
        return mbean;
    }

    /**
     * Distributor and Receiver share one statistics bean, which is null when a test does not read
     * figures.
     */
    private ClusterNode node(ClusterStatisticsMBean statistics) {
        Distributor distributor = new Distributor();
        distributor.setStatistics(statistics);
        Receiver receiver = new Receiver();
        receiver.setStatistics(statistics);
        ClusterNode node = new ClusterNode(distributor, receiver);
        nodes.add(node);
        return node;
    }

    /**
     * Polls the condition every 50 ms for up to 8 seconds and fails with the given description
     * when it never holds.
     */
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting until " + what);
            }
            Thread.sleep(50);
        }
    }

    private static Callable<Boolean> hasPeer(final ClusterNode node, final ClusterNode peer) {
        return new Callable<Boolean>() {
            public Boolean call() {
                for (String heartbeat : node.getPeerList()) {
                    // A peer list entry is a heartbeat string; its space-separated fields give the
                    // sender's self id to compare with the peer's receiver.
                    if (peer.receiver.getSelfId().equals(Cluster.parseSelfId(heartbeat.split(" ")))) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    private static Callable<Boolean> isMaster(final ClusterNode node) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return node.isMaster();
            }
        };
    }

    private ClusterNode[] startPair(boolean receiveLocal) throws Exception {
        ClusterNode older = node(null);
        older.start(configuration(receiveLocal));
        // The pause gives the first node a strictly earlier start stamp, which the master tests
        // rely on.
        Thread.sleep(50);
        ClusterNode newer = node(null);
        newer.start(configuration(receiveLocal));
        return new ClusterNode[] {older, newer};
    }

    @Test
    public void nodesFindEachOther() throws Exception {
        ClusterNode[] pair = startPair(true);
        await("the first node lists the second", hasPeer(pair[0], pair[1]));
        await("the second node lists the first", hasPeer(pair[1], pair[0]));
        // With loopback on, a node also hears its own heartbeats, yet its list holds only the
        // other node.
        assertEquals(1, pair[0].getPeerList().size());
    }

    @Test
    public void nodesOnTheSameHostIgnoreEachOtherWithoutReceiveLocal() throws Exception {
        ClusterNode[] pair = startPair(false);
        // One second covers ten heartbeat intervals, long enough for the nodes to have heard each
        // other if heartbeats from this host counted.
        Thread.sleep(1000);
        assertTrue(pair[0].getPeerList().isEmpty());
        assertTrue(pair[1].getPeerList().isEmpty());
    }

    @Test
    public void sentObjectReachesPeerAndIsCounted() throws Exception {
        ClusterStatisticsMBean senderStatistics = new ClusterStatisticsMBean();
        ClusterStatisticsMBean receiverStatistics = new ClusterStatisticsMBean();
        ClusterNode sender = node(senderStatistics);
        ClusterNode receiver = node(receiverStatistics);
        final BlockingQueue<Serializable> received = new LinkedBlockingQueue<Serializable>();
        receiver.addReceiveListener(new ReceiveListener() {
            public void received(Serializable object) {
                received.add(object);
            }
        });
        sender.start(configuration(true));
        receiver.start(configuration(true));
        // Sending is only tried once the sender lists the receiver as a peer.
        await("the sender lists the receiver", hasPeer(sender, receiver));

        sender.send("hello");
        assertEquals("hello", received.poll(5, TimeUnit.SECONDS));
        assertEquals(1, senderStatistics.getMessagesSent());
        // The received count is polled rather than asserted at once, so the test does not depend
        // on it being recorded before the listener runs.
        await("the receive is counted", new Callable<Boolean>() {
            public Boolean call() {
                return receiverStatistics.getMessagesReceived() == 1;
            }
        });
        assertEquals(1, senderStatistics.getPeers().length);
    }

    @Test
    public void oldestNodeBecomesMaster() throws Exception {
        final List<Boolean> changes = new ArrayList<Boolean>();
        ClusterNode older = node(null);
        // The listener is added before start so it hears the first change.
        older.addMasterChangeListener(new MasterChangeListener() {
            public void masterChanged(boolean isMaster) {
                changes.add(isMaster);
            }
        });
        older.start(configuration(true));
        Thread.sleep(50);
        ClusterNode newer = node(null);
        newer.start(configuration(true));

        await("the older node is master", isMaster(older));
        // The extra wait checks that master status does not flip once the newer node's heartbeats
        // have been seen: exactly one change, to true.
        Thread.sleep(500);
        assertTrue(older.isMaster());
        assertFalse(newer.isMaster());
        assertEquals(1, changes.size());
        assertTrue(changes.get(0));

        // Exporting ClusterNodeStatisticsMBean through Spring's annotation exporter exposes the
        // node's state as the JMX attributes Master and Peers; the one peer entry holds the newer
        // node's self id between spaces.
        MBeanServer server = MBeanServerFactory.newMBeanServer();
        AnnotationMBeanExporter exporter = new AnnotationMBeanExporter();
        exporter.setServer(server);
        ObjectName name = new ObjectName("test:type=ClusterNodeStatistics");
        exporter.registerManagedResource(new ClusterNodeStatisticsMBean(older), name);
        assertEquals(Boolean.TRUE, server.getAttribute(name, "Master"));
        String[] peers = (String[]) server.getAttribute(name, "Peers");
        assertEquals(1, peers.length);
        assertTrue(peers[0].contains(" " + newer.receiver.getSelfId() + " "));
        exporter.destroy();

        // A heartbeat from an even older node takes the master status away, and the listeners hear it
        older.masterNodeManager.heartbeat("host 127.0.0.1:1 x " + (older.nodeStartTimestamp - 1));
        assertFalse(older.isMaster());
        assertEquals(Boolean.FALSE, changes.get(changes.size() - 1));
    }

    @Test
    public void survivorTakesOverWhenMasterStops() throws Exception {
        ClusterNode[] pair = startPair(true);
        await("the older node is master", isMaster(pair[0]));
        await("the newer node lists the master", hasPeer(pair[1], pair[0]));
        assertFalse(pair[1].isMaster());

        // Once the older node stops, the newer node times it out, empties its peer list and takes
        // over as master.
        pair[0].stop();
        await("the survivor is master", isMaster(pair[1]));
        assertTrue(pair[1].getPeerList().isEmpty());
    }
}

/*
 * Starts one cluster node and reads standard input until it ends. The settings are nested from the
 * inside out: the heartbeat configuration goes into the cluster configuration, that goes into the
 * node configuration, and that goes into the node MBean passed to start. One statistics object is
 * shared by the distributor and the receiver, and the same object is exported over JMX and read
 * for the final summary. The listeners are added and the MBeans are registered before the node
 * starts. When input ends, the node stops before the exporter is destroyed.
 */
package com.calbeto.module.example;

import com.calbeto.module.cluster.ClusterNode;
import com.calbeto.module.cluster.Distributor;
import com.calbeto.module.cluster.MasterChangeListener;
import com.calbeto.module.cluster.ReceiveListener;
import com.calbeto.module.cluster.Receiver;
import com.calbeto.module.cluster.configuration.ClusterConfiguration;
import com.calbeto.module.cluster.configuration.ClusterNodeConfiguration;
import com.calbeto.module.cluster.heartbeat.multicast.configuration.MulticastHeartbeatConfiguration;
import com.calbeto.module.cluster.mbean.ClusterNodeMBean;
import com.calbeto.module.cluster.mbean.ClusterNodeStatisticsMBean;
import com.calbeto.module.cluster.mbean.ClusterStatisticsMBean;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

import org.springframework.jmx.export.annotation.AnnotationMBeanExporter;

/**
 * Starts a cluster node on this machine, prints what the other nodes send and each master change,
 * sends each line typed to the other nodes, and stops at the end of input.  Its statistics are
 * exported to the platform MBean server.
 */
public class ClusterExample {
    /**
     * Any failure during setup or start propagates out of main.
     */
    public static void main(String[] args) throws Exception {
        // The cluster name is also part of both JMX object names, so two copies of this example in
        // one JVM need different names.
        String clusterName = args.length > 0 ? args[0] : "example";

        MulticastHeartbeatConfiguration heartbeatConfiguration = new MulticastHeartbeatConfiguration();
        heartbeatConfiguration.setClusterName(clusterName);
        heartbeatConfiguration.setSendTimeToLive(0);
        heartbeatConfiguration.setAllowLoopback(true);
        // This halves the 2000 ms default. The 5000 ms heartbeat timeout set below then covers
        // five of these intervals.
        heartbeatConfiguration.setInterval(1000);

        ClusterConfiguration clusterConfiguration = new ClusterConfiguration();
        clusterConfiguration.setHeartbeatConfiguration(heartbeatConfiguration);
        clusterConfiguration.setHeartbeatTimeout(5000);
        clusterConfiguration.setReceiveLocal(true);

        ClusterNodeConfiguration nodeConfiguration = new ClusterNodeConfiguration();
        // At the 1000 ms interval set above, three heartbeats span about three seconds.
        nodeConfiguration.setWaitHeartbeats(3);
        nodeConfiguration.setClusterConfiguration(clusterConfiguration);

        ClusterNodeMBean nodeMBean = new ClusterNodeMBean();
        // The node configuration is stored here and only takes effect when start is called with
        // this MBean.
        nodeMBean.setConfiguration(nodeConfiguration);

        // The distributor and the receiver share this one object, so the sent and received counts
        // printed at the end both come from it.
        ClusterStatisticsMBean statistics = new ClusterStatisticsMBean();
        Distributor distributor = new Distributor();
        distributor.setStatistics(statistics);
        Receiver receiver = new Receiver();
        receiver.setStatistics(statistics);
        ClusterNode node = new ClusterNode(distributor, receiver);

        // Exporting to the platform MBean server makes the statistics visible to any JMX console
        // attached to this JVM.
        AnnotationMBeanExporter exporter = new AnnotationMBeanExporter();
        exporter.setServer(ManagementFactory.getPlatformMBeanServer());
        exporter.registerManagedResource(statistics,
                new ObjectName("com.calbeto.module.cluster:type=ClusterStatistics,name=" + clusterName));
        exporter.registerManagedResource(new ClusterNodeStatisticsMBean(node),
                new ObjectName("com.calbeto.module.cluster:type=ClusterNodeStatistics,name=" + clusterName));

        // Both listeners are in place before start is called.
        node.addReceiveListener(new ReceiveListener() {
            public void received(Serializable object) {
                System.out.println("Received: " + object);
            }
        });
        node.addMasterChangeListener(new MasterChangeListener() {
            public void masterChanged(boolean isMaster) {
                System.out.println(isMaster ? "This node is now the master." : "This node is no longer the master.");
            }
        });

        node.start(nodeMBean);
        System.out.println("Node " + receiver.getSelfId() + " started in cluster " + clusterName
                + ". Type lines to send them to the peers; end the input to stop.");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // readLine returns null only when the input ends. Until then every line is sent, including
        // an empty one.
        while ((line = in.readLine()) != null) {
            // The peer count is read again for each line, so nodes that join or leave are
            // reflected in it.
            System.out.println("Sending to " + node.getPeerList().size() + " peer(s).");
            node.send(line);
        }

        node.stop();
        // Destroying the exporter unregisters both MBeans. The statistics object stays readable
        // afterwards for the summary line.
        exporter.destroy();
        System.out.println("Node stopped after sending " + statistics.getMessagesSent()
                + " and receiving " + statistics.getMessagesReceived() + " message(s).");
        // The RMI registry that the node created keeps the JVM alive.
        System.exit(0);
    }
}

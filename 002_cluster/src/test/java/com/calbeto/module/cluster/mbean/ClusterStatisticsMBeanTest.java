/*
 * Records sends and receives in a ClusterStatisticsMBean and checks that totals, the 10-second and
 * 1-minute figures and the peer list agree, both through the getters and as JMX attributes
 * exported by Spring.
 */
package com.calbeto.module.cluster.mbean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.Test;
import org.springframework.jmx.export.annotation.AnnotationMBeanExporter;

public class ClusterStatisticsMBeanTest {
    @Test
    public void recordedMessagesShowInTotalsAndRecentFigures() throws Exception {
        ClusterStatisticsMBean statistics = new ClusterStatisticsMBean();
        // Sends of 3 and 2 add up to 5 in every figure, since all were recorded well within the
        // last 10 seconds; the 4 receives likewise show in all three receive figures.
        statistics.recordSend(3);
        statistics.recordSend(2);
        statistics.recordReceive(4);
        statistics.setPeers(new String[] {"peer"});
        Thread.sleep(5);

        assertEquals(5, statistics.getMessagesSent());
        assertEquals(5, statistics.getMessagesSent10Seconds());
        assertEquals(5, statistics.getMessagesSent1Minute());
        assertEquals(4, statistics.getMessagesReceived());
        assertEquals(4, statistics.getMessagesReceived10Seconds());
        assertEquals(4, statistics.getMessagesReceived1Minute());

        MBeanServer server = MBeanServerFactory.newMBeanServer();
        AnnotationMBeanExporter exporter = new AnnotationMBeanExporter();
        exporter.setServer(server);
        ObjectName name = new ObjectName("test:type=ClusterStatistics");
        exporter.registerManagedResource(statistics, name);
        // Over JMX the counts come back as Long, hence 5L and 4L.
        assertEquals(5L, server.getAttribute(name, "MessagesSent"));
        assertEquals(4L, server.getAttribute(name, "MessagesReceived1Minute"));
        assertArrayEquals(new String[] {"peer"}, (String[]) server.getAttribute(name, "Peers"));
        exporter.destroy();
    }
}

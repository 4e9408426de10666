package com.calbeto.module.cluster.heartbeat.multicast.mbean;

import com.calbeto.module.cluster.heartbeat.configuration.HeartbeatConfiguration;
import com.calbeto.module.cluster.heartbeat.mbean.HeartbeatMBean;
import com.calbeto.module.cluster.heartbeat.multicast.configuration.MulticastHeartbeatConfiguration;

/**
 * Holds the settings of a multicast heartbeat sender and receiver.  A bare instance holds the
 * defaults of MulticastHeartbeatConfiguration.
 */
public class MulticastHeartbeatMBean implements HeartbeatMBean {
	private String clusterName;
	private String address;
	private int port;
	private int interval;
	private int sendTimeToLive;
	private boolean allowLoopback;


	/**
	 * Creates an MBean that holds the defaults of a bare MulticastHeartbeatConfiguration.
	 */
	public MulticastHeartbeatMBean() {
		setConfiguration(new MulticastHeartbeatConfiguration());
	}

	@Override
	public void setConfiguration(HeartbeatConfiguration configuration) {
		MulticastHeartbeatConfiguration multicastConfiguration = (MulticastHeartbeatConfiguration)configuration;
		clusterName = multicastConfiguration.getClusterName();
		address = multicastConfiguration.getAddress();
		port = multicastConfiguration.getPort();
		interval = multicastConfiguration.getInterval();
		sendTimeToLive = multicastConfiguration.getSendTimeToLive();
		allowLoopback = multicastConfiguration.allowLoopback();
	}

	public String getClusterName() {
		return clusterName;
	}

	public String getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	/**
	 * @return the pause between two heartbeats, in milliseconds.
	 */
	public int getInterval() {
		return interval;
	}

	public int getSendTimeToLive() {
		return sendTimeToLive;
	}

	public boolean allowLoopback() {
		return allowLoopback;
	}
}

package com.calbeto.module.cluster.heartbeat.multicast.mbean;

import com.calbeto.module.cluster.heartbeat.configuration.HeartbeatConfiguration;
import com.calbeto.module.cluster.heartbeat.mbean.HeartbeatMBean;
import com.calbeto.module.cluster.heartbeat.multicast.configuration.MulticastHeartbeatConfiguration;

/**
 * Holds the settings of a multicast heartbeat sender and receiver.  A bare instance holds working
 * defaults.
 */
public class MulticastHeartbeatMBean implements HeartbeatMBean {
	private String clusterName = "cluster";
	private String address = "230.0.0.1";
	private int port = 4446;
	private int interval = 2000;
	private int sendTimeToLive = 1;
	private boolean allowLoopback = true;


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

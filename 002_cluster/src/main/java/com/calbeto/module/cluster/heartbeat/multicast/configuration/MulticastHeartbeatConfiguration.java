/*
 * Holds the settings of a multicast heartbeat, with the defaults given below, and turns them into
 * a MulticastHeartbeatMBean through createMBean. The MBean copies each value when it is made, so
 * later setter calls on this object do not reach an MBean that already exists.
 */
package com.calbeto.module.cluster.heartbeat.multicast.configuration;

import com.calbeto.module.cluster.heartbeat.configuration.HeartbeatConfiguration;
import com.calbeto.module.cluster.heartbeat.mbean.HeartbeatMBean;
import com.calbeto.module.cluster.heartbeat.multicast.mbean.MulticastHeartbeatMBean;

/**
 * This class is used as a convenience container for multicast heartbeat configuration information.
 */
public class MulticastHeartbeatConfiguration implements HeartbeatConfiguration {
	/**
	 * A bare MulticastHeartbeatMBean also holds these defaults, because its constructor copies
	 * them from a new instance of this class.
	 */
	private String clusterName = "cluster";
	private String address = "230.0.0.1";
	private int port = 4446;
	/**
	 * The pause between heartbeats, in milliseconds.
	 */
	private int interval = 2000;
	private int sendTimeToLive = 1;
	private boolean allowLoopback = true;


	@Override
	public HeartbeatMBean createMBean() {
		final MulticastHeartbeatMBean mbean = new MulticastHeartbeatMBean();
		// The values are copied at this point, so set every field before calling createMBean.
		mbean.setConfiguration(this);
		return mbean;
	}

	public String getClusterName() {
		return clusterName;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public int getSendTimeToLive() {
		return sendTimeToLive;
	}

	public void setSendTimeToLive(int sendTimeToLive) {
		this.sendTimeToLive = sendTimeToLive;
	}

	public boolean allowLoopback() {
		return allowLoopback;
	}

	public void setAllowLoopback(boolean allowLoopback) {
		this.allowLoopback = allowLoopback;
	}
}

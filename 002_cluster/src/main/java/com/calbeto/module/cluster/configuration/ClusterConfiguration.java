/*
 * Holds cluster settings as a mutable bean whose defaults select a multicast heartbeat and an RMI
 * peer. The factories are named by class-name strings, while their configuration objects are built
 * eagerly when the bean is constructed. No setter checks its argument, so nulls and any int values
 * are stored as given.
 */
package com.calbeto.module.cluster.configuration;

import com.calbeto.module.cluster.heartbeat.configuration.HeartbeatConfiguration;
import com.calbeto.module.cluster.heartbeat.multicast.configuration.MulticastHeartbeatConfiguration;
import com.calbeto.module.cluster.peer.configuration.PeerConfiguration;
import com.calbeto.module.cluster.peer.rmi.configuration.RMIPeerConfiguration;

/**
 * This class is used as convenience container for cluster configuration information.
 */
public class ClusterConfiguration {
	/**
	 * The default factory name and the configuration object on the next line are both multicast
	 * types.
	 */
	private String heartbeatFactory = "com.calbeto.module.cluster.heartbeat.multicast.MulticastHeartbeatFactory";
	private HeartbeatConfiguration heartbeatConfiguration = new MulticastHeartbeatConfiguration();
	private String peerFactory = "com.calbeto.module.cluster.peer.rmi.RMIPeerFactory";
	private PeerConfiguration peerConfiguration = new RMIPeerConfiguration();
	/**
	 * Default is 12 * 1000 = 12000.
	 */
	private int heartbeatTimeout = 12 * 1000;
	/**
	 * Defaults to 0. Any int is accepted, including negative values.
	 */
	private int port = 0;
	private boolean receiveLocal = false;


	public String getHeartbeatFactory() {
		return heartbeatFactory;
	}

	public void setHeartbeatFactory(String heartbeatFactory) {
		this.heartbeatFactory = heartbeatFactory;
	}

	public HeartbeatConfiguration getHeartbeatConfiguration() {
		return heartbeatConfiguration;
	}

	public void setHeartbeatConfiguration(HeartbeatConfiguration heartbeatConfiguration) {
		this.heartbeatConfiguration = heartbeatConfiguration;
	}

	public String getPeerFactory() {
		return peerFactory;
	}

	public void setPeerFactory(String peerFactory) {
		this.peerFactory = peerFactory;
	}

	public PeerConfiguration getPeerConfiguration() {
		return peerConfiguration;
	}

	public void setPeerConfiguration(PeerConfiguration peerConfiguration) {
		this.peerConfiguration = peerConfiguration;
	}

	public int getHeartbeatTimeout() {
		return heartbeatTimeout;
	}

	public void setHeartbeatTimeout(int heartbeatTimeout) {
		this.heartbeatTimeout = heartbeatTimeout;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Returns the flag stored by setReceiveLocal, which defaults to false.
	 */
	public boolean receiveLocal() {
		return receiveLocal;
	}

	public void setReceiveLocal(boolean receiveLocal) {
		this.receiveLocal = receiveLocal;
	}
}

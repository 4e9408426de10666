package com.calbeto.module.cluster.configuration;

/**
 * This class is used as a conveinence container for cluster node configuration information.
 */
public class ClusterNodeConfiguration {
	private int waitHeartbeats = 5;
	/**
	 * Has no default and stays null until setClusterConfiguration() is called, unlike
	 * waitHeartbeats, which starts at 5.
	 */
	private ClusterConfiguration clusterConfiguration;


	public int getWaitHeartbeats() {
		return waitHeartbeats;
	}

	public void setWaitHeartbeats(int waitHeartbeats) {
		this.waitHeartbeats = waitHeartbeats;
	}

	public ClusterConfiguration getClusterConfiguration() {
		return clusterConfiguration;
	}

	public void setClusterConfiguration(ClusterConfiguration clusterConfiguration) {
		this.clusterConfiguration = clusterConfiguration;
	}
}

package com.calbeto.module.cluster.heartbeat.configuration;

import com.calbeto.module.cluster.heartbeat.mbean.HeartbeatMBean;

/**
 * This interface is used to create a matching HeartbeatMBean for itself as it contains the same
 * configuration information that was used to config the running heartbeat-based systems.
 */
public interface HeartbeatConfiguration {
	/**
	 * Creates an instance of the MBean associated with this type of implementation.
	 * @return an instance of the MBean associated with this type of implementation.
	 */
	public HeartbeatMBean createMBean();
}

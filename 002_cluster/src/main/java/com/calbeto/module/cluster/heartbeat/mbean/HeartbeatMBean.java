package com.calbeto.module.cluster.heartbeat.mbean;

import com.calbeto.module.cluster.heartbeat.configuration.HeartbeatConfiguration;

/**
 * Different transport mechanisms might need a wider array of configuration and information
 * keep-alive data.  Instead of specifying all possible data values in one class, this interface is
 * used to ensure that, at the very least, appropriate data is shared.  Other implementations should
 * extend this class when additional information needs to be preserved.
 */
public interface HeartbeatMBean {
	/**
	 * Assigns the configuration that produced this structure.
	 * @param configuration the configuration to assign.
	 */
	public void setConfiguration(HeartbeatConfiguration configuration);
}

package com.calbeto.module.cluster.heartbeat;

import com.calbeto.module.cluster.heartbeat.mbean.HeartbeatMBean;

/**
 * This interface allows for client (cluster node or application) code to record activity in a
 * nifty little MBean.  The actual method of transport (heartbeat transmission) is irrelevant.<br/>
 * <br/>
 * Please note that it is likely that instances of this class will want to use the parent class for
 * their HeartbeatMBean implementation as the heartbeat-specific information is in the parent class.
 */
public interface HeartbeatReceiver {
	/**
	 * Start the receiving process.
	 * @param mbean used to record status information for this client.
	 */
	public void start(HeartbeatMBean mbean) throws HeartbeatException;
	/**
	 * Terminate the receiving process.
	 */
	public void stop();
	/**
	 * Indicates that the given listener is to be notified of received heartbeats.
	 * @param listener the listener to notify.
	 */
	public void addListener(HeartbeatListener listener);
}

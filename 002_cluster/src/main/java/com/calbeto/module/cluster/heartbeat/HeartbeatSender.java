package com.calbeto.module.cluster.heartbeat;

import com.calbeto.module.cluster.heartbeat.mbean.HeartbeatMBean;

/**
 * This interface allows for client (cluster node or application) code to record activity in a
 * nifty little MBean.  The actual method of transport (heartbeat transmission) is irrelevant.<br/>
 * <br/>
 * Please note that it is likely that instances of this class will want to use the parent class for
 * their HeartbeatMBean implementation as the heartbeat-specific information is in the parent class.
 */
public interface HeartbeatSender {
	/**
	 * Start the sending process.
	 * @param mbean used to record status information for this client.
	 * @param message the message to send to servers.
	 */
	public void start(HeartbeatMBean mbean, String message) throws HeartbeatException;
	/**
	 * Terminate the sending process.
	 */
	public void stop();
	/**
	 * Set the message for this instance.
	 * @param message the message to set.
	 */
	public void setMessage(String message);
	/**
	 * Get this instance's current message.
	 * @return this instance's current message.
	 */
	public String getMessage();
	/**
	 * Add the listener.
	 * @param listener the listener to add for this instance.
	 */
	public void addListener(SendHeartbeatListener listener);
}

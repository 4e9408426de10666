package com.calbeto.module.cluster.heartbeat.multicast;

import com.calbeto.module.cluster.heartbeat.HeartbeatException;
import com.calbeto.module.cluster.heartbeat.HeartbeatSender;
import com.calbeto.module.cluster.heartbeat.SendHeartbeatListener;
import com.calbeto.module.cluster.heartbeat.mbean.HeartbeatMBean;
import com.calbeto.module.cluster.heartbeat.multicast.mbean.MulticastHeartbeatMBean;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * This class is used to send notification of keep-alive messages within a multicast network.
 */
public class MulticastHeartbeatSender implements HeartbeatSender {
	private static final Logger logger = Logger.getLogger(MulticastHeartbeatSender.class);
	private InetAddress address;
	private int port;
	private int ttl;
	private int interval;
	private boolean allowLoopback;
	private byte[] clusterName;
	private HeartbeatSenderThread senderThread;
	private volatile boolean run;
	/**
	 * Rebuilt by setMessage() under lock. The send loop holds the same lock, so it never sends a
	 * packet that is half replaced.
	 */
	private DatagramPacket packet;
	private String message;
	private final List<SendHeartbeatListener> listeners = new ArrayList<SendHeartbeatListener>();
	private final Object lock = new Object();
	private CountDownLatch latch;


	@Override
	public void start(HeartbeatMBean mbean, String message) throws HeartbeatException {
		logger.warn("start() called.");
		MulticastHeartbeatMBean multicastMBean = (MulticastHeartbeatMBean)mbean;

		// Prepend the cluster name so we can verify our messages when they come in.  Add a single
		// character to denote the boundary because, for example, if we have cluster names foo and
		// foobar, it's possible they'd appear to be the same if we only compared the bytes in foo
		// with the bytes in foobar.
		clusterName = (multicastMBean.getClusterName() + "\0").getBytes();
		try {
			address = InetAddress.getByName(multicastMBean.getAddress());
		} catch (UnknownHostException exception) {
			throw new HeartbeatException("Could not create address "+multicastMBean.getAddress()+".", exception);
		}
		port = multicastMBean.getPort();
		interval = multicastMBean.getInterval();
		// Remember:  The TTL is concerned with how many multicast domains the packets can be sent
		// to.  A value of 0 limits it to local interfaces.
		ttl = multicastMBean.getSendTimeToLive();
		allowLoopback = multicastMBean.allowLoopback();

		// Must follow the assignments above, since the packet is built from clusterName, address
		// and port. Before the first start(), clusterName is still null.
		setMessage(message);

		if (senderThread == null) {
			latch = new CountDownLatch(1);
			run = true;
			senderThread = new HeartbeatSenderThread();
			senderThread.start();
			// Wait until the thread has made its initial connection attempt, so that
			// configuration problems are thrown back to the caller of start().
			try {
				latch.await();
			} catch (InterruptedException interrupted) {
				senderThread.interrupt();
			}

			// Check if everything worked as planned.
			if (senderThread.isInterrupted())
				throw new HeartbeatException("Could not start the heartbeat sender.  The cause has been logged by the sender thread.");

			logger.warn("start() successfully completed.");
		}
	}

	@Override
	public void stop() {
		logger.warn("stop() called.");
		if (senderThread != null) {
			latch = new CountDownLatch(1);
			run = false;
			senderThread.interrupt();
			try {
				// Eventually give up on the await method and just allow the current thread to
				// continue, regardless if the latch handshaking fails to work.
				latch.await(5000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException ignore) {}
		}
		// Cleared even when no thread was running, so a later start() always creates a new thread.
		senderThread = null;
	}

	@Override
	public void setMessage(String message) {
		synchronized (lock) {
			this.message = message;
			// Append the message to the cluster name for an outbound general message.
			byte[] messageData = message.getBytes();
			byte[] messageBytes = new byte[clusterName.length + messageData.length];
			System.arraycopy(clusterName, 0, messageBytes, 0, clusterName.length);
			System.arraycopy(messageData, 0, messageBytes, clusterName.length, messageData.length);
			// Address and port are captured in the packet when it is built. A later start() with
			// new values takes effect through the setMessage() call it makes.
			packet = new DatagramPacket(messageBytes, messageBytes.length, address, port);
		}
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public void addListener(SendHeartbeatListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	private class HeartbeatSenderThread extends Thread {
		private MulticastSocket socket;

		public HeartbeatSenderThread() {
			super("Multicast Heartbeat Sender:  "+new String(clusterName, 0, clusterName.length-1));
			setDaemon(true);
		}

		@Override
		public final void run() {
			logger.info("Heartbeat sender thread is starting.");
			try {
				joinGroup();
			} catch (IOException exception) {
				logger.fatal("Heartbeat sender unable to make an initial connection, so shutting down.", exception);
				interrupt();
				run = false;
			}
			latch.countDown();

			while (run) {
				logger.info("Heartbeat sender at top of while-run loop.");
				try {
					if (socket == null)
						joinGroup();

					while (run) {
						synchronized (lock) {
							// Sending and notifying share the lock, so listeners see exactly the
							// packet that went out, and setMessage() waits for both.
							socket.send(packet);
							notifyListeners(packet);
						}

						// Pause for the configured interval before the next send.
						try {
							synchronized (this) {
								// Waits on this thread object for interval milliseconds. An
								// interval of 0 waits until notified or interrupted. The interrupt
								// from stop() lands here and is swallowed, and the loop then
								// rechecks run.
								wait(interval);
							}
						} catch (InterruptedException ignore) {}
					}
				} catch (Throwable throwable) {
					logger.error("Heartbeat sender unable to send message.", throwable);
				} finally {
					// After an error the socket is discarded, and the outer loop rejoins on its
					// next pass.
					leaveGroup();
				}
			}

			logger.warn("Heartbeat sender thread is ending.");
			latch.countDown();
		}

		@Override
		public final void interrupt() {
			leaveGroup();
			super.interrupt();
		}

		/**
		 * Join the multicast network for sending.
		 * @throws IOException if we cannot join the network.
		 */
		private void joinGroup() throws IOException {
			// The sending socket is bound to any free local port.
			socket = new MulticastSocket();
			// Outgoing datagrams leave through the interface of the local host address.
			socket.setInterface(InetAddress.getLocalHost());
			// Remember:  The TTL is concerned with how many multicast domains the packets can be
			// sent to.  A value of 0 limits it to local interfaces.
			socket.setTimeToLive(ttl);
			// Disable loopback unless it is allowed by the configuration.
			socket.setLoopbackMode(!allowLoopback);
			// getLoopbackMode() returns true when loopback is disabled, so a value equal to
			// allowLoopback means the request was ignored.
			if (socket.getLoopbackMode() == allowLoopback)
				logger.warn("Loopback mode is not settable for the current multicast network implementation.");

			socket.joinGroup(address);
		}

		/**
		 * Leave the multicast network.
		 */
		private synchronized void leaveGroup() {
			if (socket == null)
				return;

			if (!socket.isClosed()) {
				try {
					socket.leaveGroup(address);
				} catch (IOException exception) {
					// There is very little you can do once this exception occurs.
					logger.error("Unable to leave multicast group.", exception);
				} finally {
					socket.close();
					socket = null;
				}
			} else
				socket = null;
		}
	}

	/**
	 * Notify all listeners of a sent heartbeat.
	 * @param packet the packet that was sent to the multicast network.
	 */
	private void notifyListeners(DatagramPacket packet)
	{
		synchronized (listeners) {
			if (listeners.size() == 0)
				return;

			// Decoded from the packet rather than the message field, so listeners receive the text
			// of the bytes actually sent.
			String message = new String(packet.getData(), packet.getOffset()+clusterName.length, packet.getLength()-clusterName.length);
			for (SendHeartbeatListener listener : listeners)
				listener.heartbeatSent(message);
		}
	}
}

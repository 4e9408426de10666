package com.calbeto.module.cluster.heartbeat.multicast;

import com.calbeto.module.cluster.heartbeat.HeartbeatException;
import com.calbeto.module.cluster.heartbeat.HeartbeatListener;
import com.calbeto.module.cluster.heartbeat.HeartbeatReceiver;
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
 * This class is used to receive notification of keep-alive messages within a multicast network.
 */
public class MulticastHeartbeatReceiver implements HeartbeatReceiver {
	private static final Logger logger = Logger.getLogger(MulticastHeartbeatReceiver.class);
	/** The maximum size (in bytes) of messages received by heartbeat receivers. */
	private static final int RECEIVE_BUFFER_SIZE = 1500;
	/**
	 * Set by start(). The thread name, the packet filter and the payload offset all rely on it
	 * ending in the one-byte delimiter. getBytes() uses the default charset, so sender and
	 * receiver must share it for the bytes to match.
	 */
	private byte[] clusterName;
	private InetAddress address;
	private int port;
	private boolean allowLoopback;
	private final List<HeartbeatListener> listeners = new ArrayList<HeartbeatListener>();
	private HeartbeatReceiverThread receiverThread;
	private volatile boolean run;
	private CountDownLatch latch;


	@Override
	public void start(HeartbeatMBean mbean) throws HeartbeatException {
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
		allowLoopback = multicastMBean.allowLoopback();

		// A second start() while running only updates the fields. The running socket keeps its old
		// group and port until it next rejoins.
		if (receiverThread == null) {
			latch = new CountDownLatch(1);
			run = true;
			receiverThread = new HeartbeatReceiverThread();
			receiverThread.start();
			try {
				// Blocks until the thread has made its first join attempt. The thread counts down
				// on success and failure alike.
				latch.await();
			} catch (InterruptedException interrupted) {
				receiverThread.interrupt();
			}

			// On a failed first join the thread interrupts itself, and that interrupt flag is the
			// only signal of failure seen here.
			if (receiverThread.isInterrupted())
				throw new HeartbeatException("Could not start the heartbeat listener.  The cause has been logged by the sender thread.");

			logger.warn("start() successfully completed.");
		}
	}

	@Override
	public void stop() {
		logger.warn("stop() called.");
		if (receiverThread != null) {
			// A fresh latch so that the thread's final countDown() reports its exit rather than
			// its start.
			latch = new CountDownLatch(1);
			run = false;
			// The overridden interrupt() closes the socket, which makes the blocked receive()
			// throw. The loop then sees run is false and ends.
			receiverThread.interrupt();
			try {
				// Eventually give up on the await method and just allow the current thread to
				// continue, regardless if the latch handshaking fails to work.
				latch.await(5000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException ignore) {}
			receiverThread = null;
		}
	}

	@Override
	public void addListener(HeartbeatListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	private class HeartbeatReceiverThread extends Thread {
		private MulticastSocket socket;

		public HeartbeatReceiverThread() {
			super("Multicast Heartbeat Receiver:  "+new String(clusterName, 0, clusterName.length-1));
			setDaemon(true);
		}

		@Override
		public final void run() {
			logger.info("Heartbeat receiver thread is starting.");
			byte[] buffer = new byte[RECEIVE_BUFFER_SIZE];

			try {
				joinGroup();
			} catch (IOException exception) {
				logger.fatal("Heartbeat receiver unable to make an initial connection, so shutting down.", exception);
				interrupt();
				run = false;
			}
			latch.countDown();

			// After any error the finally block drops the socket, and the next pass rejoins the
			// group.
			while (run)
				try {
					if (socket == null)
						joinGroup();

					while (run) {
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						// Datagrams longer than the 1500-byte buffer are truncated to fit.
						socket.receive(packet);
						// Do not process the packet if it did not originate from this cluster.
						if (isOurMessage(packet)) {
							notifyListeners(packet);
						}
					}
				} catch (Throwable throwable) {
					logger.error("Heartbeat receiver unable to receive message.", throwable);
				} finally {
					leaveGroup();
				}

			logger.warn("Heartbeat receiver thread is ending.");
			latch.countDown();
		}

		/**
		 * Checks a packet to determine if it is intended for us.
		 * @param packet the packet to check.
		 * @return true or false if it is indeed a message for this thread.
		 */
		private boolean isOurMessage(DatagramPacket packet) {
			int packetLength = packet.getLength();
			// A packet shorter than the prefix cannot match. For example, cluster name "foo" gives
			// a 4-byte prefix.
			if (packetLength < clusterName.length)
				return false;
			int packetOffset = packet.getOffset();
			byte[] packetData = packet.getData();
			for (int i = 0; i < clusterName.length; i++)
				if (packetData[i + packetOffset] != clusterName[i])
					return false;

			return true;
		}

		/**
		 * Notify all listeners of a heartbeat.
		 * @param packet the packet that we got from the multicast network.
		 */
		private void notifyListeners(DatagramPacket packet)
		{
			// Listeners run on the receiver thread while holding the list lock, so addListener()
			// waits until notification finishes.
			synchronized (listeners) {
				if (listeners.size() == 0)
					return;

				// The message is whatever follows the prefix. For example, a 10-byte packet with
				// the 4-byte "foo\0" prefix leaves a 6-byte message.
				String message = new String(packet.getData(), packet.getOffset()+clusterName.length, packet.getLength()-clusterName.length);
				for (HeartbeatListener listener : listeners)
					listener.heartbeat(message);
			}
		}

		@Override
		public final void interrupt() {
			leaveGroup();
			super.interrupt();
		}

		/**
		 * Join the multicast network for listening.
		 * @throws IOException if we cannot join the network.
		 */
		private void joinGroup() throws IOException {
			socket = new MulticastSocket(port);
			socket.setInterface(InetAddress.getLocalHost());
			socket.setLoopbackMode(!allowLoopback);
			// getLoopbackMode() returns true when loopback is disabled, so a value equal to
			// allowLoopback means the request did not take effect.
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
					logger.debug("Leaving multicast group "+address+".");
					socket.leaveGroup(address);
				} catch (IOException exception) {
					// There is very little you can do once this exception occurs.
					logger.error("Unable to leave multicast group "+address+".", exception);
				} finally {
					socket.close();
					socket = null;
				}
			} else
				socket = null;
		}
	}
}

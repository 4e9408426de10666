/*
 * Batches objects handed to send() and ships them over RMI to one remote peer, found by name on
 * remoteHost. start() launches a daemon worker thread and blocks until that thread's registry
 * lookup succeeds or fails. send() only appends to sendQueue and wakes the worker, which drains
 * the queue and makes the remote call outside the lock. stop() clears run, wakes the worker and
 * waits up to five seconds for it to end.
 */
package com.calbeto.module.cluster.peer.rmi;

import com.calbeto.module.cluster.peer.PeerClient;
import com.calbeto.module.cluster.peer.PeerException;
import com.calbeto.module.cluster.peer.mbean.PeerMBean;

import java.io.Serializable;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class RMIPeerClient implements PeerClient, RMIPeer {
  private final static Logger logger = Logger.getLogger(RMIPeerClient.class);

  private static final Serializable[] EMPTY_OBJ_ARRAY = new Serializable[0];

  private String remoteHost;
  private long lastUpdate;
  /**
   * Every access is synchronized on the list itself, which is also the monitor the idle worker
   * waits on.
   */
  private List<Serializable> sendQueue = new ArrayList<Serializable>();
  private PeerClientThread peerClientThread;
  private boolean run;

  public void start(PeerMBean mbean) throws PeerException {
    if (remoteHost == null) {
      throw new IllegalStateException("remoteHost must be set before starting.");
    }

    if (peerClientThread == null) {
      run = true;
      peerClientThread = new PeerClientThread();

      // Locking before start() means the worker's notifyAll after the lookup must wait until this
      // wait releases the lock, so the signal is not lost.
      synchronized (peerClientThread) {
        peerClientThread.start();

        try {
          peerClientThread.wait();
        }
        catch (InterruptedException ignore) {
        }
      }

      // The worker cleared run because the lookup failed, and that thread has already ended.
      if (!run) {
        String url = peerClientThread.url;
        peerClientThread = null;
        throw new PeerException("Could not lookup remote peer " + url +
                                ".  The cause has been logged by the peer client thread.", null);
      }
    }
  }

  public void stop() {
    if (peerClientThread != null) {
      synchronized (peerClientThread) {
        run = false;

        synchronized (sendQueue) {
          sendQueue.notify();
        }

        try {
          peerClientThread.wait(5000L);
        }
        catch (InterruptedException ignore) {
        }
      }

      peerClientThread = null;
    }
  }

  public String getRemoteHost() {
    return remoteHost;
  }

  public void setRemoteHost(String remoteHost) {
    if (remoteHost == null || remoteHost.length() == 0) {
      throw new IllegalArgumentException("remoteHost cannot be a null or empty string.");
    }

    this.remoteHost = remoteHost;
  }

  public void send(Serializable[] objects) {
    synchronized (sendQueue) {
      // Objects from several calls made before the worker wakes go out together; for example,
      // send([a,b]) then send([c]) gives one remote call with [a,b,c].
      for (Serializable object : objects) {
        sendQueue.add(object);
      }

      sendQueue.notify();
    }
  }

  public long getLastUpdate() {
    return lastUpdate;
  }

  public void setLastUpdate(long lastUpdate) {
    this.lastUpdate = lastUpdate;
  }

  private class PeerClientThread extends Thread {
    /**
     * Built from remoteHost when the thread is created, so a later setRemoteHost does not affect a
     * running worker.
     */
    private String url = "//" + remoteHost + "/" + RMIPeer.NAME;

    public PeerClientThread() {
      super("Peer Client //" + RMIPeerClient.this.remoteHost + "/" + RMIPeer.NAME);
      setPriority(getPriority() - 1);
      setDaemon(true);
    }

    public final void run() {
      RMIPeer peer;

      try {
        peer = (RMIPeer) Naming.lookup(url);
      }
      catch (Exception e) {
        logger.warn("Could not lookup remote peer " + url + ".", e);
        run = false;
        return;
      }
      finally {
        // Let start() go on once the lookup has been tried
        synchronized (this) {
          notifyAll();
        }
      }

      Serializable[] objects = EMPTY_OBJ_ARRAY;

      while (run) {
        synchronized (sendQueue) {
          if (sendQueue.size() > 0) {
            objects = sendQueue.toArray(EMPTY_OBJ_ARRAY);
            sendQueue.clear();
          }
        }

        if (objects.length > 0) {
          try {
            // The remote call runs outside the queue lock so senders are not blocked; a failed
            // batch is logged and dropped.
            peer.send(objects);
          }
          catch (RemoteException e) {
            logger.warn("Unable to send to peer.", e);
          }
          finally {
            objects = EMPTY_OBJ_ARRAY;
          }
        }

        synchronized (sendQueue) {
          // Rechecking under the lock catches a send() or stop() whose notify came while the
          // worker was busy, so the worker does not sleep on a non-empty queue or after stop.
          if (run && sendQueue.size() == 0) {
            try {
              sendQueue.wait();
            }
            catch (InterruptedException ignore) {
            }
          }
        }
      }

      synchronized (this) {
        notifyAll();
      }
    }
  }

  public boolean equals(Object o) {
    if (this == o) {
      return true;
    } else if (o == null || getClass() != o.getClass()) {
      return false;
    }

    RMIPeerClient that = (RMIPeerClient) o;

    if (!remoteHost.equals(that.remoteHost)) {
      return false;
    }

    return true;
  }

  public int hashCode() {
    return remoteHost.hashCode();
  }
}

/*
 * Receives batches from remote peers over RMI and hands each object to every registered listener
 * on pool threads. The constructor exports the object on the given port, with 0 meaning the
 * default registry port 1099. start() builds the thread pool, creates or reuses an RMI registry on
 * that port and binds the object under this host's IP address. stop() shuts the pool down, unbinds
 * and unexports. send() is the remote entry point and needs start() to have created the pool.
 */
package com.calbeto.module.cluster.peer.rmi;

import com.calbeto.module.cluster.peer.PeerException;
import com.calbeto.module.cluster.peer.PeerServer;
import com.calbeto.module.cluster.peer.PeerServerListener;
import com.calbeto.module.cluster.peer.mbean.PeerMBean;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class RMIPeerServer extends UnicastRemoteObject implements PeerServer, RMIPeer {
  private final static Logger logger = Logger.getLogger(RMIPeerServer.class);

  private final List<PeerServerListener> listeners = new ArrayList<PeerServerListener>();
  private final int port;
  private ExecutorService threadPool;
  private String boundURL;
  private boolean started = false;
  /**
   * Shared by all servers in the JVM to number pool threads.
   */
  private static int threadNumber = 0;

  public RMIPeerServer(int port) throws RemoteException {
    // The parameter is reassigned inside the super call so that the export and the field both use
    // the substituted port; for example, 0 becomes 1099.
    super(port = port == 0 ? Registry.REGISTRY_PORT : port);
    this.port = port;
  }

  public void start(PeerMBean mbean) throws PeerException {
    if (started) {
      return;
    }

    // With a SynchronousQueue each task goes straight to a thread. Idle threads are reused and at
    // most 100 run at once, so a task arriving while 100 are busy is rejected. Threads beyond the
    // first are dropped after sixty idle seconds.
    threadPool = new ThreadPoolExecutor(1, 100, 60L, TimeUnit.SECONDS,
                                        new SynchronousQueue<Runnable>(),
                                        new ThreadFactory() {
                                          public Thread newThread(Runnable r) {
                                            Thread t = new Thread(r);
                                            t.setName("Peer Client " + (++threadNumber));
                                            t.setPriority(t.getPriority() - 1);
                                            return t;
                                          }
                                        });

    try {
      LocateRegistry.createRegistry(port);
    }
    catch (RemoteException e) {
      // An ExportException saying the ObjID is in use means a registry is already exported on this
      // port, so that registry is reused; any other failure aborts start().
      if (!(e instanceof ExportException) || e.getMessage().indexOf("ObjID already in use") < 0) {
        throw new PeerException("Unable to create registry for port " + port + ".", e);
      }
    }

    String ourIPAddress;

    try {
      ourIPAddress = InetAddress.getLocalHost().getHostAddress();
    }
    catch (UnknownHostException e) {
      throw new PeerException("Could not get local host address.", e);
    }

    boundURL = "//" + ourIPAddress + ":" + port + "/" + RMIPeer.NAME;

    try {
      Naming.rebind(boundURL, this);
    }
    catch (Exception e) {
      throw new PeerException("Unable to bind " + boundURL + ".", e);
    }

    started = true;
  }

  public void stop() {
    if (threadPool != null) {
      threadPool.shutdown();

      try {
        threadPool.awaitTermination(5, TimeUnit.SECONDS);
      }
      catch (InterruptedException ignore) {
      }

      threadPool = null;
    }

    if (started) {
      try {
        Naming.unbind(boundURL);

        // A false result means calls are still in progress; after a one-second pause the object is
        // unexported forcibly.
        if (!unexportObject(this, false)) {
          Thread.sleep(1000L);
          logger.warn("Had to forcefully unexport RMI object.");
          unexportObject(this, true);
        }
      }
      catch (Exception e) {
        logger.warn("Unable to bind " + boundURL + ".", e);
      }

      started = false;
    }
  }

  public void addListener(PeerServerListener listener) {
    synchronized (listeners) {
      listeners.add(listener);
    }
  }

  public void send(Serializable[] objects) {
    synchronized (listeners) {
      for (PeerServerListener listener : listeners) {
        // Each listener gets its own Notifier, so it sees the batch in order while different
        // listeners run in parallel.
        threadPool.execute(new Notifier(listener, objects));
      }
    }
  }

  private class Notifier implements Runnable {
    private final PeerServerListener listener;
    private final Serializable[] objects;

    public Notifier(PeerServerListener listener, Serializable[] objects) {
      this.listener = listener;
      this.objects = objects;
    }

    public void run() {
      for (Serializable object : objects) {
        listener.received(object);
        logger.debug("Received message: " + object + ".");
      }
    }
  }

  public boolean equals(Object o) {
    if (this == o) {
      return true;
    } else if (o == null || getClass() != o.getClass()) {
      return false;
    }

    if (!super.equals(o)) {
      return false;
    }

    RMIPeerServer that = (RMIPeerServer) o;

    // Relies on boundURL, which only start() sets.
    if (!boundURL.equals(that.boundURL)) {
      return false;
    }

    return true;
  }

  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + boundURL.hashCode();
    return result;
  }
}

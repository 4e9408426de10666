/*
 * Runs RMIPeerClient against RMI registries on free local ports. One test looks up a peer where no
 * registry listens and expects start to fail; the other binds a peer whose send blocks on a latch
 * and checks that stop, called while that send is in progress, returns once the send ends.
 */
package com.calbeto.module.cluster.peer.rmi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calbeto.module.cluster.Receiver;
import com.calbeto.module.cluster.peer.PeerException;

import java.io.Serializable;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The peer client against a registry on this machine.
 */
public class RMIPeerClientTest {
  @Test
  public void startFailsWhenNoPeerCanBeLookedUp() throws Exception {
    RMIPeerClient client = new RMIPeerClient();
    // Nothing is bound on this free port, so the lookup in start fails with a PeerException.
    client.setRemoteHost("127.0.0.1:" + Receiver.getAvailablePort());
    try {
      client.start(null);
      fail("start should fail without a peer to look up");
    }
    catch (PeerException expected) {
    }
  }

  @Test
  public void stopDuringARemoteSendEndsTheClient() throws Exception {
    final CountDownLatch sending = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    RMIPeer slowPeer = new RMIPeer() {
      public void send(Serializable[] objects) {
        sending.countDown();
        try {
          release.await();
        }
        catch (InterruptedException ignore) {
        }
      }
    };
    int port = Receiver.getAvailablePort();
    Registry registry = LocateRegistry.createRegistry(port);
    // The slow peer is exported on an anonymous port and bound under RMIPeer.NAME, where the
    // client looks it up.
    registry.rebind(RMIPeer.NAME, UnicastRemoteObject.exportObject(slowPeer, 0));
    try {
      final RMIPeerClient client = new RMIPeerClient();
      client.setRemoteHost("127.0.0.1:" + port);
      client.start(null);
      // send returns before the remote call ends, which then blocks in the slow peer until release
      // is counted down.
      client.send(new Serializable[] {"hello"});
      assertTrue(sending.await(5, TimeUnit.SECONDS));

      Thread stopper = new Thread() {
        public void run() {
          client.stop();
        }
      };
      stopper.start();
      // stop() has asked the client thread to end and waits for it
      while (stopper.getState() != Thread.State.TIMED_WAITING) {
        Thread.sleep(10);
      }
      // Ending the blocked send lets the client thread finish, so stop should return well within
      // the 2 seconds.
      release.countDown();
      stopper.join(2000);
      assertFalse("stop() waited out its timeout", stopper.isAlive());
    }
    finally {
      // Forced unexport removes the peer and the registry from the RMI runtime even if calls are
      // still pending.
      UnicastRemoteObject.unexportObject(slowPeer, true);
      UnicastRemoteObject.unexportObject(registry, true);
    }
  }
}

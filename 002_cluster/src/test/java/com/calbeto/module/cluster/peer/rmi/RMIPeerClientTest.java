package com.calbeto.module.cluster.peer.rmi;

import static org.junit.Assert.fail;

import com.calbeto.module.cluster.Receiver;
import com.calbeto.module.cluster.peer.PeerException;

import org.junit.Test;

/**
 * The peer client against a registry on this machine.
 */
public class RMIPeerClientTest {
  @Test
  public void startFailsWhenNoPeerCanBeLookedUp() throws Exception {
    RMIPeerClient client = new RMIPeerClient();
    client.setRemoteHost("127.0.0.1:" + Receiver.getAvailablePort());
    try {
      client.start(null);
      fail("start should fail without a peer to look up");
    }
    catch (PeerException expected) {
    }
  }
}

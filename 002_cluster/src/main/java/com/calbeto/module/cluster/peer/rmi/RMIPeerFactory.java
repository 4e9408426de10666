/*
 * Creates RMI-based peers. The server constructor can throw RemoteException while exporting on its
 * port, and that is wrapped in a PeerException; the client is built without any network work until
 * it is started.
 */
package com.calbeto.module.cluster.peer.rmi;

import com.calbeto.module.cluster.peer.PeerClient;
import com.calbeto.module.cluster.peer.PeerException;
import com.calbeto.module.cluster.peer.PeerFactory;
import com.calbeto.module.cluster.peer.PeerServer;

import java.rmi.RemoteException;

public class RMIPeerFactory implements PeerFactory {
  public PeerServer createPeerServer(int port) throws PeerException {
    try {
      return new RMIPeerServer(port);
    }
    catch (RemoteException e) {
      throw new PeerException("Unable to create RMI peer server.", e);
    }
  }

  public PeerClient createPeerClient() {
    return new RMIPeerClient();
  }
}

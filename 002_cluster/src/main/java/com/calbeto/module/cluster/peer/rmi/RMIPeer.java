/*
 * Remote interface through which object batches reach a peer; NAME, the interface's class name, is
 * the name it is bound under in the RMI registry.
 */
package com.calbeto.module.cluster.peer.rmi;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RMIPeer extends Remote, Serializable {
  public final static String NAME = RMIPeer.class.getName();

  public void send(Serializable[] objects) throws RemoteException;
}

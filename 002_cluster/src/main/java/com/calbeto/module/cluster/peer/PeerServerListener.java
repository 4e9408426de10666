/*
 * Callback for each object a peer server receives; it is itself serializable.
 */
package com.calbeto.module.cluster.peer;

import java.io.Serializable;

public interface PeerServerListener extends Serializable {
  public void received(Serializable object);
}

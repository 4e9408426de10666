package com.calbeto.module.cluster;

import com.calbeto.module.cluster.peer.PeerServerListener;

/**
 * Listens for server data.
 */
public interface ReceiveListener extends PeerServerListener {
}

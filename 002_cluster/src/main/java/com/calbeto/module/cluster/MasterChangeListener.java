package com.calbeto.module.cluster;

/**
 * Called only on a change, with the new state. stop() never calls it.
 */
public interface MasterChangeListener {
    /**
     * Indicates that the master status of this node has changed.
     *
     * @param isMaster true if is master
     */
    void masterChanged(boolean isMaster);
}

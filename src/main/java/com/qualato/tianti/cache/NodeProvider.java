package com.qualato.tianti.cache;

import com.calrilix.core.net.CompactNode;
import com.calrilix.core.net.SocketThread;
import com.qualato.tianti.task.DhtSearchTask;

/**
 * Source of DHT nodes and of the socket that serves a given sender id.
 */
public interface NodeProvider {
    SocketThread getSocketThread(byte[] senderId);
    void addNode(CompactNode address);
    /**
     * Starts a search for the given infohash that reports its results to the listener.
     */
    DhtSearchTask createDhtSearchTask(PeerSearchListener listener, byte[] infohash);
    CompactNode getNode();
}

package com.qualato.tianti.cache;

import com.calrilix.core.net.CompactNode;
import com.calrilix.core.net.SocketThread;
import com.qualato.tianti.dht.DhtSearchTask;

/**
 * Source of DHT nodes and of the socket that serves a given sender id.
 */
public interface NodeProvider {
    SocketThread newPeerTable(byte[] nodeId);
    void onNodeFound(CompactNode node);
    /**
     * Starts a search under the given node id that reports its results to the listener.
     */
    DhtSearchTask newSearchTask(PeerSearchListener listener, byte[] nodeId);
    CompactNode randomNode();
}

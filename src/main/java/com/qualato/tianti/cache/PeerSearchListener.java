package com.qualato.tianti.cache;

import com.qualato.tianti.bean.PeerBean;

/**
 * Dht分享搜索监听器
 */
public interface PeerSearchListener {
    /**
     * Running counters of the search: nodes queried, replies received, nodes queued, and nodes matched.
     */
    void onStatusUpdate(int queriedNodes, int replies, int queuedNodes, int matchedNodes);
    void onPeerFound(PeerBean peerBean);
}

package com.qualato.tianti.cache;

import com.qualato.tianti.bean.PeerBean;

/**
 * Dht分享搜索监听器
 */
public interface PeerSearchListener {
    /**
     * Running counters of the search: nodes queried, nodes replied, replies, and terminated.
     */
    void onStatusUpdate(int queriedNodes, int repliedNodes, int replies, int termed);
    void onPeerFound(PeerBean peerBean);
}

package com.qualato.tianti.cache;

import com.a.a.torrent.TorrentInfo;
import com.qualato.tianti.task.DhtSearchTask;

/**
 * Entry point for DHT search, announce and peer queries.
 */
public interface DhtService {

    void stop();
    /**
     * Returns the running task so the caller can follow or stop it.
     */
    DhtSearchTask startSearch(boolean income, PeerSearchListener searchListener, SearchEndCallback endCallback);
    void announce(long blockHash, TorrentInfo torrentInfo, String userId, int port, ResultCallback resultCallback);
    void queryPeers(int port, ResultCallback resultCallback);

}

/*
 * Starts DHT work: a daily search, a peer search that reports through a listener and an end
 * callback and returns a task handle, the submission of a torrent task, and a block update. Task
 * submission and block update report through ResultCallback.
 */
package com.qualato.tianti.cache;

import com.a.a.torrent.TorrentInfo;
import com.qualato.tianti.dht.DhtSearchTask;

public interface DhtService {

    void searchDaily();
    DhtSearchTask searchPeers(boolean force, PeerSearchListener searchListener, SearchEndCallback endCallback);
    void submitTask(long taskIndex, TorrentInfo torrentInfo, String publicIp, int port, ResultCallback resultCallback);
    void runBlockUpdate(int endIndex, ResultCallback resultCallback);

}

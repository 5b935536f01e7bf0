/*
 * Runs DHT peer searches, keeps the peers it finds in ServerConfig, then asks those peers one at a
 * time for server lists and saves one server; it also drives chained block updates and task
 * submission through network requests. searchPeers starts a task whose listener gathers peers
 * unique by IP and forwards them to the caller. When 10 s have passed since the first peer, the
 * listener stops the task and hands the list to chooseBestPeer. chooseBestPeer chains
 * VpnServerRequest calls through the fields currentPeer, defaultServer and serverCallback, so a
 * second call made while a chain is running replaces them. searchDaily runs its own 45 s search
 * that only saves peers.
 */
package com.qualato.tianti.core;

import android.text.TextUtils;
import android.util.Log;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.a.a.torrent.TorrentInfo;
import com.calrilix.util.ByteUtil;
import com.calrilix.util.Sha1Util;
import com.daltavo.transaction.DepositEntry;
import com.daltavo.core.transaction.api.Chain;
import com.daltavo.core.wallet.WalletManager;
import com.daltavo.core.wallet.Address;
import com.qualato.tianti.bean.PeerBean;
import com.qualato.tianti.bean.ServerBean;
import com.qualato.tianti.cache.DhtService;
import com.qualato.tianti.cache.PeerSearchListener;
import com.qualato.tianti.cache.ResultCallback;
import com.qualato.tianti.cache.SearchEndCallback;
import com.qualato.tianti.network.BlockUpdateRequest;
import com.qualato.tianti.network.RequestError;
import com.qualato.tianti.network.SubmitTaskRequest;
import com.qualato.tianti.network.VpnServerRequest;
import com.qualato.tianti.prefs.ServerConfig;
import com.qualato.tianti.dht.DhtSearchTask;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class DhtPeerSearcher implements DhtService {
    private static Logger logger = LogManager.getLogger(DhtPeerSearcher.class);

    /**
     * Created lazily by getInstance and shared by all callers.
     */
    private static DhtPeerSearcher instance;
    /**
     * Most recent task from searchPeers; its own listener stops it through this field.
     */
    private DhtSearchTask searchTask;
    private ServerConfig serverConfig;
    private int peerIndex = 0;
    private int serverIndex = 0;
    private int lastIndex = -1;
    /*
     *  每日搜索的任务
     */
    private DhtSearchTask dailySearchTask = null;

    /**
     * Reads ServerConfig from DHTApplication, so the application object must exist before the
     * first getInstance call.
     */
    private DhtPeerSearcher() {
        this.serverConfig = DHTApplication.getApp().getServerConfig();
    }

    /**
     * 获取单例
     */
    public static DhtPeerSearcher getInstance() {
        // The outer check skips locking once the instance exists, and the inner check stops two
        // threads that both passed the outer check from each building an instance.
        if (instance == null) {
            synchronized (DhtPeerSearcher.class) {
                if (instance == null) {
                    instance = new DhtPeerSearcher();
                }
            }
        }
        return instance;
    }

    /**
     * 搜索Peers
     *
     * @param listener 后台搜索Peers的listener
     */
    @Override
    public DhtSearchTask searchPeers(boolean force, final PeerSearchListener listener, final SearchEndCallback
            callback) {
        logger.debug("SearchTime:{} force:{}", serverConfig.getSearchTime(), force);
        // Placeholder for the 20-byte node ID; it is replaced by the account address, or filled
        // with random bytes when there is no account.
        byte[] dhtId = new byte[20];

        // A search is skipped when the last one started within 600000 ms (10 minutes), unless
        // force is set; skipping returns null, so callers must handle a null task.
        if (System.currentTimeMillis() - serverConfig.getSearchTime() <= 600000 && !force) {
            logger.debug("10分钟之前搜索过");
            return null;
        }

        // The time is saved before the search starts, so a second unforced call within 10 minutes
        // returns null even if this search finds nothing.
        serverConfig.setSearchTime(System.currentTimeMillis());


        Address account = WalletManager.getInstance().getCurrentAccount();
        if (account == null) {
            Random random = new Random();
            random.nextBytes(dhtId);
        } else {
            dhtId = account.getKeyPair().getAddress();
        }

        final long startTime = System.currentTimeMillis();
        // The wrapping listener filters and records peers before passing them on, so the caller's
        // listener only sees peers with new IPs.
        searchTask = PersistentDhtServer.getInstance().newSearchTask(new PeerSearchListener() {
            // Per-search state: peers are de-duplicated by IP, and firstPeerTime marks when the
            // first peer arrived.
            private boolean hasPeer = false;
            private Set<String> peerIps = new HashSet<>();
            private List<PeerBean> peerList = new ArrayList<>();
            private long firstPeerTime;

            @Override
            public void onPeerFound(PeerBean peerBean) {
                // Set.add returns false for an IP already seen, so duplicates are dropped before
                // they reach the list or the caller.
                if (peerBean != null && peerIps.add(peerBean.getIp())) {
                    if (!hasPeer) {
                        // firstPeerTime stays 0 until a peer arrives, and hasPeer guards the 10 s
                        // check below so that this 0 is never used.
                        firstPeerTime = System.currentTimeMillis();
                        hasPeer = true;
                    }
                    peerList.add(peerBean);
                    // The full list is saved after each new peer, so the stored peers are kept
                    // even if the search ends before the 10 s mark.
                    serverConfig.savePeers(peerList);
                    listener.onPeerFound(peerBean);
                }
            }

            @Override
            public void onStatusUpdate(int requestNum, int responseNum, int queueSize, int matchNum) {
                // 300000 ms is 5 minutes; a search that has found no peer by then is stopped.
                if (System.currentTimeMillis() - startTime > 300000 && !hasPeer) {
                    searchTask.stop();
                }

                // For example, a first peer at t=4000 ms means the first status update after
                // t=14000 ms stops the search and starts server selection.
                if (System.currentTimeMillis() - firstPeerTime > 10000 && hasPeer) {
                    searchTask.stop();
                    serverConfig.savePeers(peerList);
                    serverConfig.setKeepTime(System.currentTimeMillis());
                    // chooseBestPeer removes entries from peerList as it works through it.
                    chooseBestPeer(peerList);
                }

                // Status is always forwarded, including on the update that stopped the task.
                listener.onStatusUpdate(requestNum, responseNum, queueSize, matchNum);
            }
        }, dhtId);

        return searchTask;
    }

    @Override
    public void runBlockUpdate(final int endIndex, final ResultCallback callback) {
        // Walks the chain forward one block per request: each success calls runBlockUpdate again,
        // which reads the chain height again and asks for the block after it. With a chain height
        // of 100 the request is for 101. If the chain is not loaded, nothing is sent and the
        // callback is never called. endIndex is only logged.
        final Chain chain = WalletManager.getInstance().getChain();
        if (chain.isLoaded()) {
            final int currentIndex = chain.getHeight();
            final int nextIndex = currentIndex + 1;
            new BlockUpdateRequest(nextIndex).send(new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    logger.debug("update block success next index is {} end index is {}", nextIndex, endIndex);
                    runBlockUpdate(endIndex, callback);
                }

                @Override
                public void onError(RequestError error, String message) {
                    if (callback != null) {
                        // The server's "index_error" message ends the walk as a success and
                        // reports the height read before this request. Any other error goes to the
                        // callback unchanged. With a null callback, both cases are silent.
                        if (message.equals("index_error")) {
                            callback.onSuccess(currentIndex);
                        } else {
                            callback.onError(error, message);
                        }
                    }
                }
            });
        }
    }

    /**
     * 提交任务
     */
    @Override
    public void submitTask(long blockIndex, TorrentInfo torrentInfo, String publicIp, int port, ResultCallback callback) {
        // Builds a deposit entry from the torrent, checks it against the metadata and sends it.
        // Any exception along the way, including the hash check failure, is passed to
        // callback.onError as CLIENT_ERROR, so callback must not be null.
        Address account = WalletManager.getInstance().getCurrentAccount();
        try {
            logger.debug("submitTask:{} hash:{} ip:{} port:{}", blockIndex, torrentInfo.getInfoHashHex(), publicIp, port);
            byte[] metadata = torrentInfo.getMetadata();


            // The info hash is read from its hex form and used as the meta bytes.
            byte[] meta = ByteUtil.hexToBytes(torrentInfo.getInfoHashHex());
            // The piece hashes are hashed once more with SHA-1, so the entry holds a single
            // 20-byte digest instead of the whole pieces field.
            byte[] pieces = Sha1Util.sha1(torrentInfo.getPieces());

            byte[] passKey = DHTApplication.getApp().getKeyStore().getPassKey();
            DepositEntry depositEntry = WalletManager.getInstance().createDeposit(account, passKey, meta, pieces);

            String metadataSha1 = Sha1Util.sha1Hex(metadata);
            String metaHash = ByteUtil.toHex(depositEntry.getMetaHash());
            // The SHA-1 of the metadata must equal the entry's meta hash before anything is sent.
            if (!metadataSha1.equals(metaHash)) {
                throw new RuntimeException("hash_check_error");
            }

            // The entry is serialized into an in-memory buffer, and those bytes are sent next to
            // the raw metadata.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            depositEntry.writeTo(dos, false);
            byte[] content = baos.toByteArray();

            new SubmitTaskRequest(blockIndex, metadata, content, publicIp, port, torrentInfo.getInfoHashHex())
                    .send(callback);
        } catch (Exception e) {
            logger.debug("", e);
            callback.onError(RequestError.CLIENT_ERROR, e.toString());
        }
    }


    /**
     * Sends the server list request straight to the given peer and passes the parsed list, or the
     * error, to callback.
     */
    public void requestServers(PeerBean peer, ResultCallback<List<ServerBean>> callback) {
        new VpnServerRequest(peer).sendToPeer(peer, callback);
    }

    /**
     * State shared by the request chain that chooseBestPeer starts. The callback reads and updates
     * these fields, so they must not be changed while a chain is running.
     */
    private PeerBean currentPeer;
    private ServerBean defaultServer;
    private ResultCallback<List<ServerBean>> serverCallback;


    /**
     * Nothing is done when a VPN server IP is already stored or the list is empty. The list passed
     * in is changed in place, since a peer is removed from it on each step.
     */
    public void chooseBestPeer(final List<PeerBean> peers) {
        if (!TextUtils.isEmpty(serverConfig.getVpnServerIp())) {
            return;
        }

        if (peers.size() <= 0) {
            return;
        }

        // The first peer is taken before sorting, so it keeps its arrival position. The remaining
        // peers are then tried in ascending getTime order, for example times 300, 120, 450 become
        // 120, 300, 450.
        currentPeer = peers.remove(0);

        defaultServer = null;

        Collections.sort(peers, new Comparator<PeerBean>() {
            @Override
            public int compare(PeerBean o1, PeerBean o2) {
                return (int) (o1.getTime() - o2.getTime());
            }
        });

        serverCallback = new ResultCallback<List<ServerBean>>() {
            @Override
            public void onSuccess(List<ServerBean> servers) {
                // Each server is stamped with the peer that listed it, so a saved server records
                // where it came from.
                for (ServerBean server : servers) {
                    server.setPeerIp(currentPeer.getIp());
                    server.setPeerPort(currentPeer.getPort());
                    server.setPeerTime(currentPeer.getTime());
                    server.setPeerName(currentPeer.getName());
                    // The first free server (price 0) is saved and ends the search. getPrice must
                    // parse as a float.
                    if (Float.valueOf(server.getPrice()) == 0 && TextUtils.isEmpty(serverConfig.getVpnServerIp())) {
                        serverConfig.saveServer(server);
                        break;
                    }
                    // Only the first server seen across the whole chain becomes the fallback,
                    // because defaultServer is reset only when chooseBestPeer starts.
                    if (defaultServer == null) {
                        defaultServer = server;
                    }
                }

                // If no free server was saved, the next peer is asked. Once no peers are left, the
                // fallback is saved. For example, peer A lists a server at price 5, which becomes
                // the fallback; peer B lists one at price 0, which is saved, and the chain ends.
                if (TextUtils.isEmpty(serverConfig.getVpnServerIp())) {
                    if (peers.size() > 0) {
                        currentPeer = peers.remove(0);
                        requestServers(currentPeer, serverCallback);
                    } else if (defaultServer != null) {
                        serverConfig.saveServer(defaultServer);
                    }
                }
            }

            @Override
            public void onError(RequestError error, String message) {
                // A failed peer is skipped in the same way, and the fallback is saved when no
                // peers remain.
                if (peers.size() > 0) {
                    currentPeer = peers.remove(0);
                    requestServers(currentPeer, serverCallback);
                } else if (defaultServer != null) {
                    serverConfig.saveServer(defaultServer);
                    logger.debug("haoran_default_peer:{}", defaultServer.getPeerName());
                }
            }
        };

        // Requests are sent one after another: each next request is sent only from inside the
        // previous one's callback.
        requestServers(currentPeer, serverCallback);

    }

    @Override
    public void searchDaily() {
        // Unlike searchPeers, this has no 10-minute check. It still overwrites the search time,
        // which delays the next unforced searchPeers call.
        logger.debug("search node daily time is " + serverConfig.getSearchTime(), new Object[0]);
        byte[] dhtId = new byte[20];

        serverConfig.setSearchTime(System.currentTimeMillis());

        Address account = WalletManager.getInstance().getCurrentAccount();
        if (account != null) {
            dhtId = account.getKeyPair().getAddress();
        } else {
            Random random = new Random();
            random.nextBytes(dhtId);
        }

        final long startTime = System.currentTimeMillis();
        // Kept in its own field so that it does not replace the task searchPeers tracks. Its
        // listener forwards nothing and only collects peers unique by IP.
        dailySearchTask = PersistentDhtServer.getInstance().newSearchTask(new PeerSearchListener() {
            private Set<String> peerIps = new HashSet<>();
            private List<PeerBean> peerList = new ArrayList<>();

            @Override
            public void onPeerFound(PeerBean peerBean) {
                if (peerBean != null && peerIps.add(peerBean.getIp())) {
                    peerList.add(peerBean);
                }
            }

            @Override
            public void onStatusUpdate(int requestNum, int responseNum, int queueSize, int matchNum) {
                Log.e("mingyu", "update: " + requestNum + " " + responseNum + " " + queueSize + " " + matchNum);
                // 45秒后强行终止
                if (System.currentTimeMillis() - startTime > 45000) {
                    if (dailySearchTask != null)
                        dailySearchTask.stop();
                    // savePeers also ignores empty lists, so an earlier saved peer list survives a
                    // daily search that found nothing.
                    if (peerList.size() != 0) {
                        serverConfig.savePeers(peerList);
                    }
                }
            }
        }, dhtId);
    }
}

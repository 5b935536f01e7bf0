/*
 * Hands out torrent info hashes from each new block to DHT peer searches and turns the peers they
 * find into metadata downloads. onIndexUpdate ranks a newer block's hashes by a 24-bit XOR
 * distance to the current account address. createTask builds a PeerTask that pulls hashes, nearest
 * first, through pollTarget, and each batch of peers it finds becomes a DigTask on the thread
 * pool. A DigTask fetches metadata with PeerClient, stores it, submits it through DhtPeerSearcher
 * and moves its PeerTask to the next hash; deadlines count from the block's creation time.
 */
package com.qualato.tianti.core;

import android.app.Service;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.widget.Toast;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.calrilix.core.net.CompactNode;
import com.calrilix.core.net.Packet;
import com.calrilix.core.net.SocketThread;
import com.a.a.torrent.PeerClient;
import com.a.a.torrent.TorrentInfo;
import com.calrilix.util.ByteUtil;
import com.daltavo.core.wallet.WalletManager;
import com.daltavo.core.transaction.api.Block;
import com.qualato.tianti.cache.DailyStatsRepository;
import com.qualato.tianti.cache.ResultCallback;
import com.qualato.tianti.dht.PeerTask;
import com.qualato.tianti.network.RequestError;
import com.qualato.tianti.prefs.DigPrefs;
import com.qualato.tianti.prefs.SettingPrefs;
import com.qualato.tianti.storage.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class DigTaskScheduler {
    private NetworkListener listener;
    private long lastNetworkCheck;
    /**
     * Set when a task is created and after each successful submission; the gap between these is
     * reported to analytics in seconds.
     */
    private long lastDigTime;
    private final Logger logger = LogManager.getLogger(DigTaskScheduler.class);
    private DigPrefs digPrefs;
    private final List<DigTarget> targets = new ArrayList<>();
    /**
     * Creation time of the newest block. The hand-out, search and submission deadlines of 580 s,
     * 590 s and 595 s are measured from it.
     */
    private long indexTime;
    /**
     * Hex info hashes whose metadata was already fetched; DigTask checks this set before and after
     * contacting a peer.
     */
    private final HashSet<String> submittedHashes = new HashSet<>();
    /**
     * Index of the block that filled targets; a block replaces them only when its index is
     * greater.
     */
    private int lastIndex;
    private DailyStatsRepository torrentDao;
    private AtomicInteger taskCount = new AtomicInteger(0);
    private AtomicInteger successCount = new AtomicInteger(0);
    /**
     * Reset to 0 on each new block by clearQueue, and saved together with successCount after each
     * successful submission.
     */
    private AtomicInteger digCount = new AtomicInteger(0);
    private boolean networkOk = false;
    /**
     * Limits the network-error toast to one showing; a DigTask clears the flag again once it sees
     * the network available.
     */
    private AtomicBoolean errorShown = new AtomicBoolean(false);
    /**
     * Set on a failed check so that onNetworkRestored fires only once after a loss, while
     * onNetworkLost fires on every failed uncached check.
     */
    private AtomicBoolean networkDown = new AtomicBoolean(false);
    private ConnectivityManager connectivity;
    private SettingPrefs settings;
    public Context context;
    /**
     * Runs 3 core threads and up to 256 in total; extra threads end after 10 s idle, and at most
     * 256 DigTasks can wait in the queue.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 256, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(256));

    public DigTaskScheduler(Context context, int successCount, int digCount) {
        // When both the queue and the pool are full, the submitting thread sleeps 1 s and the
        // rejected task is not run.
        executor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                logger.info("TaskExecutor is full" + r);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        this.torrentDao = com.qualato.tianti.database.TorrentDatabase.getInstance().getTorrentDao();
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.settings = DHTApplication.getApp().getPrefs();
        digPrefs = DHTApplication.getApp().getDataStore();
        this.context = context;
        this.successCount.set(successCount);
        this.digCount.set(digCount);
    }



    /**
     * Within 1000 ms of the previous check, the cached result is returned and the listener is not
     * notified. Otherwise Wi-Fi always counts, mobile counts only when the non-Wi-Fi setting
     * allows it, and no active network gives type -1 and so false.
     */
    private boolean isNetworkAvailable() {
        long current = System.currentTimeMillis();
        boolean available = false;
        if (current - lastNetworkCheck < 1000) {
            return networkOk;
        }
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        int type = -1;
        if (info != null) {
            type = info.getType();
        }
        networkOk = (settings.getAllowNonWifi() && type == ConnectivityManager.TYPE_MOBILE) || type == ConnectivityManager.TYPE_WIFI;
        available = networkOk;
        lastNetworkCheck = System.currentTimeMillis();
        if (listener != null) {
            if (networkOk) {
                if (networkDown.get()) {
                    listener.onNetworkRestored();
                    networkDown.set(false);
                }
            } else {
                listener.onNetworkLost();
                networkDown.set(true);
            }
        }

        return available;
    }

    /**
     * The flag is read and set on the main thread, so several posts made before the first toast
     * runs still show only one toast.
     */
    private void showNetworkError() {
        DHTApplication.getApp().postToMain(new Runnable() {
            @Override
            public void run() {
                if (!errorShown.get()) {
                    ToastUtil.showToast(context, context.getString(com.qualato.tianti.AppResources.StringRes.dig_network_error), Toast.LENGTH_SHORT);
                    errorShown.set(true);
                }
            }
        });
    }

    public ThreadPoolExecutor getExecutor() {
        return executor;
    }

    public void setCoreSize(int size) {
        executor.setCorePoolSize(size);
    }

    /**
     * Synchronized with pollTarget so that a hash is not handed out while targets is being
     * rebuilt; last is only logged.
     */
    public synchronized void onIndexUpdate(Block block, boolean last) {
        logger.debug("index:{} update block:{} last:{}", lastIndex, block.getHeader().getBlockIndex(), last);
        if (block.getHeader().getBlockIndex() > lastIndex) {
            targets.clear();
            Set<String> hashes = block.getBody().getTasks();
            // Both the hash and the address need at least four bytes, since the loop below reads
            // four of each.
            byte[] accountAddress = WalletManager.getInstance().getCurrentAccount().getKeyPair().getAddress();
            for (String hash : hashes) {
                byte[] hashBytes = ByteUtil.hexToBytes(hash);
                // distance from the first three bytes of the XOR with the account key
                byte[] dis = new byte[4];
                for (int i = 0; i < dis.length; i++) {
                    dis[i] = (byte) (0xff & (hashBytes[i] ^ accountAddress[i]));
                }
                // Example: hash bytes 12 34 56 against address bytes 10 30 50 (hex) XOR to 02 04
                // 06, giving distance 0x020406 = 132102.
                int distance = (dis[0] & 0xff) << 16 | (dis[1] & 0xff) << 8 | (dis[2] & 0xff);
                DigTarget target = new DigTarget(hash, distance);
                this.targets.add(target);
            }
            Collections.sort(this.targets, new Comparator<DigTarget>() {
                @Override
                public int compare(DigTarget t0, DigTarget t1) {
                    // Sorted from farthest to nearest. The subtraction cannot overflow for 24-bit
                    // values. pollTarget takes from the end, so the nearest hash is dug first.
                    return t1.distance - t0.distance;
                }
            });
            lastIndex = block.getHeader().getBlockIndex();
            indexTime = block.getHeader().getCreationTime();
            // Drops DigTasks still queued for the previous block's hashes and resets digCount.
            clearQueue();
        }
    }

    public void setListener(NetworkListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null when no hashes are pending. Otherwise the task starts on the nearest hash and
     * is later switched by pollOutgoing and by DigTask.onResponse.
     */
    public PeerTask createTask(final int slot) {
        if (targets.size() == 0) {
            return null;
        }
        lastDigTime = System.currentTimeMillis();
        PeerTask task = new PeerTask() {

            @Override
            public Packet pollOutgoing(SocketThread peerTable) {
                // Once getElapsedTime passes 60000 ms, the search moves to the next hash, which is
                // null after the 580 s hand-out window.
                if (getElapsedTime() > 60000) {
                      String next = pollTarget();
                      setInfoHash(next);
                }
                if (System.currentTimeMillis() > indexTime + 590000) {
                      stop();
                }
                // With no usable network, nothing is sent and the error toast is requested.
                if (isNetworkAvailable()) {
                      return super.pollOutgoing(peerTable);
                } else if (!errorShown.get()) {
                    showNetworkError();
                }
                return null;
            }

            @Override
            protected void onPeersFound(CompactNode[] peers) {

                // The hash is read when the peers arrive, so the DigTask targets whatever hash the
                // task holds at that moment.
                DigTask digTask = new DigTask(getInfoHash(), indexTime, peers, this);
                executor.execute(digTask);
            }
        };
        String next = pollTarget();
        task.setInfoHash(next);
        return task;
    }

    private class DigTarget {
        private String hash;
        private int distance;

        DigTarget(String hash, int distance) {
            this.hash = hash;
            this.distance = distance;
        }
    }

    private class DigTask implements Runnable {
        private String hash;
        private long blockTime;
        private CompactNode[] nodeList;
        private PeerTask peerTask;

        public DigTask(String hash, long blockTime, CompactNode[] nodeList, PeerTask peerTask) {
            this.hash = hash;
            this.blockTime = blockTime;
            this.nodeList = nodeList;
            this.peerTask = peerTask;
        }

        /**
         * A null info changes nothing, so the PeerTask keeps its current hash.
         */
        public void onResponse(TorrentInfo info, CompactNode node) {
            if (info != null ) {
                submittedHashes.add(info.getInfoHashHex());
                taskCount.getAndIncrement();

                try {
                    torrentDao.insertRecord(hash, info.getTorrentName(), WalletManager.getInstance().getChain().getHeight(), System.currentTimeMillis(),0, -100 , info.getTotalSize(),info.getFileCount());
                } catch (Exception e) {
                    logger.debug("", e);
                }
                String next = null;
                // Submission is attempted only within 595 s of the block's creation; later results
                // are given state -11 instead.
                if (System.currentTimeMillis() < blockTime + 595000) {
                    final SettingPrefs prefs = DHTApplication.getApp().getPrefs();
                    DhtPeerSearcher.getInstance().submitTask(lastIndex, info, node.getIp(), node.getPort(), new ResultCallback() {
                        @Override
                        public void onError(RequestError error, String message) {
                            logger.debug("task submit errorResponse: " + message);
                            // message is dereferenced, so a null message would throw here.
                            if (error == RequestError.NET_ERROR || error == RequestError.ALL_NODE_ERROR || message.equals("request_error") || message.equals("index_old")) {
                                torrentDao.updateState(hash,-1);
                            }
                        }

                        @Override
                        public void onSuccess(Object object) {
                            // Vibrates if allowed, increments both counters, saves them, and
                            // reports the seconds since lastDigTime; for example, 45000 ms elapsed
                            // is reported as 45.
                            if (prefs.getAllowVibrate()) {
                                Vibrator vib = (Vibrator) DHTApplication.getApp().getSystemService(
                                        Service.VIBRATOR_SERVICE);
                                vib.vibrate(200);
                            }
                            successCount.incrementAndGet();
                            digCount.incrementAndGet();
                            digPrefs.saveDigCount(digCount.get(),
                                    successCount.get());
                            Map<String, String> map = new HashMap<>();
                            map.put("hash", info.getInfoHashHex());
                            MobclickAgent.onEventValue(DHTApplication.getAppContext(), "dig_time_consuming", map, (int) ((System.currentTimeMillis() - lastDigTime) / 1000));
                            lastDigTime = System.currentTimeMillis();
                        }
                    });
                } else {
                  torrentDao.updateState(hash,-11);
                }
                // Reached whether or not submission was attempted, so the PeerTask moves on after
                // any fetched metadata.
                next = pollTarget();
                peerTask.setInfoHash(next);
            }
        }

        @Override
        public void run() {
            // Peers found for a stale block or for an already fetched hash are not contacted.
            if (System.currentTimeMillis() > blockTime + 590000) {
                return;
            }
            if (submittedHashes.contains(hash)) {
                return;
            }
            PeerClient peerClient;
            for (CompactNode node : nodeList) {
                if (isNetworkAvailable()) {
                    // A successful check re-arms the toast for the next outage.
                    if (errorShown.get()) {
                        errorShown.set(false);
                    }
                    peerClient = new PeerClient(hash);
                    Set step = peerClient.checkPeer(node.getIp(), node.getPort());
                    if (step.contains(PeerClient.PeerStep.finish)) {
                        // Checked again because another DigTask for the same hash may have
                        // finished while this peer was being queried.
                        if (!submittedHashes.contains(hash)) {
                            onResponse(peerClient.buildTorrentInfo(), node);
                        }
                        break;
                    }
                } else {
                    // Without a network, the loop keeps moving to the next node to request the
                    // toast, and breaks once the toast flag is set.
                    if (errorShown.get()) {
                        break;
                    } else {
                        showNetworkError();
                    }
                }
            }
        }
    }

    /**
     * Takes from the end of the list, which holds the nearest remaining hash. Returns null once
     * targets is empty or 580 s have passed since the block was created.
     */
    protected synchronized String pollTarget() {
        long curtime = System.currentTimeMillis();
        if (curtime < indexTime + 580000 && targets.size() > 0) {
            DigTarget target = targets.remove(targets.size() - 1);
            return target.hash;
        } else {
            return null;
        }
    }

    /**
     * Clears only waiting DigTasks; those already running continue.
     */
    public void clearQueue() {
        digCount.set(0);
        executor.getQueue().clear();
    }

    public void resetCounters() {
        taskCount.set(0);
        successCount.set(0);
    }

    /**
     * Both this and pendingNodes return the number of hashes not yet handed out.
     */
    public int nodeCount() {
        return targets.size();
    }

    public int pendingNodes() {
        return targets.size();
    }

    public int getTaskCount() {
        return taskCount.get();
    }

    public int getSuccessCount() {
        return successCount.get();
    }

    public int getDigCount() {
        return digCount.get();
    }

    public interface NetworkListener {
        public void onNetworkLost();

        public void onNetworkRestored();
    }
}

/*
 * Keeps a lazily created, process-wide table of known DHT nodes and gives out random nodes and new
 * search tasks. Construction loads ChinaIpTable, fills the routing table from a saved JSON list,
 * or from the bundled asset of the same file name when none is saved, and starts a background
 * thread that writes the list back. Nodes are deduplicated by IP alone: the first node seen for an
 * address enters the routing table, and later ones are only counted. Search tasks report progress
 * counts and verified peers to the caller's listener.
 */
package com.qualato.tianti.core;

import com.calrilix.core.codec.Bencode;
import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.calrilix.core.net.CompactNode;
import com.calrilix.core.net.Packet;
import com.calrilix.core.net.SocketThread;
import com.calrilix.util.ByteUtil;
import com.calrilix.util.IoUtil;
import com.daltavo.core.transaction.api.ChainConstants;
import com.qualato.tianti.abs.AbstractApplication;
import com.qualato.tianti.bean.PeerBean;
import com.qualato.tianti.cache.NodeProvider;
import com.qualato.tianti.cache.PeerSearchListener;
import com.qualato.tianti.dht.DhtSearchTask;
import com.qualato.tianti.storage.PersistPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersistentDhtServer implements NodeProvider, Runnable {

    private Logger logger = LogManager.getLogger(PersistentDhtServer.class);
    private static PersistentDhtServer instance;
    private final EntryTree routingTable;
    /**
     * Counts of nodes accepted and of nodes refused for an already seen IP, both updated by
     * onNodeFound.
     */
    int addedCount;
    int duplicateCount;

    /**
     * Wrapped in a synchronized set; add returns false for an IP already present, which is how
     * duplicates are detected.
     */
    private Set<String> seenIps = Collections.synchronizedSet(new HashSet<String>());

    private PersistentDhtServer() {
        long startTime = System.currentTimeMillis();
        ChinaIpTable.loadChinaIps();
        // Must exist before loadPersist, which feeds each stored node through onNodeFound into it.
        routingTable = new EntryTree(0);
        loadPersist();
        new Thread(this).start();
        logger.debug("dht-boot dht server persist use:{}s", (System.currentTimeMillis() - startTime) / 1000);
    }

    /**
     * Double-checked creation; the first caller pays for loading the IP table and parsing the
     * saved nodes.
     */
    public static PersistentDhtServer getInstance() {
        if (instance == null) {
            synchronized (PersistentDhtServer.class) {
                if (instance == null) {
                    instance = new PersistentDhtServer();
                }
            }
        }
        return instance;
    }

    private void loadPersist() {
        logger.debug("dht-boot load persist start");
        String path = PersistPaths.persistPath("bucket");
        try {
            File file = new File(path);
            InputStream is;
            // A saved file takes priority; otherwise the asset with the saved file's name supplies
            // the initial list.
            if (file.exists()) {
                is = new FileInputStream(file);
            } else {
                is = AbstractApplication.getInstance().getAssets().open(file.getName());
            }
            byte[] jsonData = IoUtil.readFully(is);
            JSONArray json = new JSONArray(new String(jsonData));
            int length = json.length();
            logger.debug("json length:" + length);
            // Each entry needs ip, port and id, and last_seen defaults to 0 when absent. Any
            // exception ends the loop, keeping the nodes already added.
            for (int i = 0; i < length; i++) {
                JSONObject entry = (JSONObject) json.get(i);
                CompactNode node = new CompactNode(entry.getString("ip"), entry.getInt("port"), ByteUtil.hexToBytes(entry.getString("id")));
                node.setTimestamp(entry.optLong("last_seen"));
                onNodeFound(node);
                logger.debug("jsonObject:" + entry);
            }
        } catch (Exception e) {
            logger.debug("", e);
        }
       logger.debug("dht-boot load persist end");
    }

    private void savePersist() {
        long startTime = System.currentTimeMillis();
        logger.debug("persist start");
        try {
            List<CompactNode> nodes = new ArrayList<CompactNode>();
            routingTable.collectSince(nodes, 0);
            logger.debug("nodes size is {}",nodes.size());
            // With 128 nodes or fewer, nothing is written, so a small table never overwrites the
            // saved list.
            if (nodes.size() > 128) {
                JSONArray json = new JSONArray();
                for (CompactNode node : nodes) {
                    JSONObject entry = new JSONObject();
                    entry.put("ip", node.getIp());
                    entry.put("port", node.getPort());
                    entry.put("id", ByteUtil.toHex(node.getNodeId()));
                    entry.put("last_seen", node.getTimestamp());
                    json.put(entry);
                }
                byte[] data = json.toString().getBytes();
                String persistPath = PersistPaths.persistPath("bucket");
                IoUtil.writeFile(data, persistPath);
            }
            logger.debug("persist success use time:" + (System.currentTimeMillis() - startTime) + "ms");
        } catch (Exception e) {
            logger.debug("", e);
        }
    }

    @Override
    public SocketThread newPeerTable(byte[] nodeId) {
        return new SocketThread(nodeId, 0);
    }


    @Override
    public DhtSearchTask newSearchTask(final PeerSearchListener listener, byte[] nodeId) {
        // The listener receives all-zero counts before the task starts.
        listener.onStatusUpdate(0, 0, 0, 0);
        final SocketThread peerTable = PersistentDhtServer.getInstance().newPeerTable(nodeId);
        // Searches toward the genesis hash, given in hex.
        DhtSearchTask task = new DhtSearchTask(ByteUtil.toHex(ChainConstants.GENESIS_HASH)) {

            private int nodeCount = 0;
            private int resultCount = 0;
            private int matchCount = 0;
            private long lastReportTime = 0;

            @Override
            protected void sendFindNode(Packet p, CompactNode node, byte[] source) {
                // Counts every find_node sent and reports totals at most once per 200 ms; a send
                // within 200 ms of the last report is counted but only reported later.
                nodeCount++;
                long curTime = System.currentTimeMillis();
                if (curTime - lastReportTime > 200) {
                    listener.onStatusUpdate(nodeCount, resultCount, queueSize(), matchCount);
                    lastReportTime = curTime;
                }
                if (matchesTarget(node)) {
                    matchCount++;
                }
                super.sendFindNode(p, node, source);
            }

            @Override
            protected void handleResponse(Bencode.BencodeMap response, SocketThread peerTable, String nodeIp, int port, String transactionId) {
                super.handleResponse(response, peerTable, nodeIp, port, transactionId);
                // Counted after the base handler, so a response whose handling throws is not
                // counted.
                resultCount++;
            }

            @Override
            protected void onPeerVerified(PeerBean peer) {
                // Peers verified after the task has stopped are dropped.
                if (isRunning()) {
                    listener.onPeerFound(peer);
                }
            }
        };
        // The task runs on its own new SocketThread rather than a shared one.
        peerTable.launch(task);
        return task;
    }

    @Override
    public void onNodeFound(CompactNode node) {
        boolean success = seenIps.add(node.getIp());
        if (success) {
            addedCount ++;
            routingTable.add(node);
        } else {
            duplicateCount ++;
            if (duplicateCount % 100 == 0) {
                logger.debug("jump ip:{} a:{} b:{}", node.getIp(), addedCount, duplicateCount);
            }
        }
    }

    @Override
    public CompactNode randomNode() {
        return routingTable.pickRandom();
    }

    @Override
    public void run() {
        // Loops for the life of the process. Every 30 s it saves if more than 60 s have passed
        // since the last save, so saves are at least 60 s apart. Exceptions, including
        // interruption of the sleep, are logged and the loop continues.
        Thread.currentThread().setName("dht_monitor");
        long lastPersist =System.currentTimeMillis() ;
        while (true){
            try {
                Thread.sleep(30000);
                long current = System.currentTimeMillis();
                if (current - lastPersist > 60000) {
                    savePersist();
                    lastPersist = current;
                }
            }catch (Exception e){
                logger.debug("",e);
            }
        }

    }
}

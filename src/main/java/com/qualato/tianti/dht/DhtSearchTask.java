/*
 * Crawls a DHT with find_node queries, looking for nodes whose id matches the local id in bytes
 * 10..15 and that answer with a signed block_chain dictionary. pollOutgoing takes a candidate from
 * nodeQueue, or a random node from PersistentDhtServer when the queue is empty, and sendFindNode
 * bencodes the query into the packet. handleResponse registers each responder. It then either
 * verifies the block_chain signature and hands a PeerBean to onPeerVerified, or parses the compact
 * node list and pushes candidates back onto nodeQueue. nodeQueue, seenIps and verifiedIps are
 * shared by the outgoing and incoming paths, and getSleepMillis shortens the send pause as the
 * queue fills.
 */
package com.qualato.tianti.dht;

import com.calrilix.core.codec.Bencode;
import com.calrilix.core.codec.Bencode.BencodeMap;
import com.calrilix.core.handler.MessageHandler;
import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.calrilix.core.net.CompactNode;
import com.calrilix.core.net.Packet;
import com.calrilix.core.net.SocketThread;
import com.calrilix.util.ByteUtil;
import com.calrilix.util.ObjectStack;
import com.calrilix.util.ReducingHashSet;
import com.daltavo.core.transaction.util.LedgerException;
import com.daltavo.core.wallet.WalletManager;
import com.qualato.tianti.bean.PeerBean;
import com.qualato.tianti.core.PersistentDhtServer;

import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public abstract class DhtSearchTask extends MessageHandler {
    private Logger logger = LogManager.getLogger(DhtSearchTask.class);
    /**
     * Decoded from hex in the constructor. It is compared at index 0 and indices 10..15, so it
     * must hold at least 16 bytes. It is also sent as the find_node target.
     */
    private byte[] localNodeId;
    /**
     * IPs whose block_chain signature verified. pollOutgoing sends no further queries to them.
     */
    private Set<String> verifiedIps = new HashSet<>();
    /**
     * Integer forms of IPs already queued through non-priority pushes. Priority pushes neither
     * consult nor fill this set.
     */
    private final ReducingHashSet<Integer> seenIps = new ReducingHashSet<>(51200);
    private final ObjectStack<CompactNode> nodeQueue = new ObjectStack<CompactNode>(5120);

    public DhtSearchTask(String nodeIdHex) {
        localNodeId = ByteUtil.hexToBytes(nodeIdHex);
    }

    /**
     * A looser filter than matchesTarget. It checks only the first id byte and admits such nodes
     * once each as ordinary candidates.
     */
    private boolean matchesLeadingByte(byte[] id) {
        return id[0] == localNodeId[0];
    }


    /**
     * Returns null when there is nothing to send: no queued node and no random node, or a
     * destination that is already verified. sentQueryCount grows only when a packet is actually
     * returned.
     */
    @Override
    public Packet pollOutgoing(SocketThread socketThread) {
        long startNanos = System.nanoTime();
        CompactNode found = nodeQueue.pop();
        if (found == null) {
            found = PersistentDhtServer.getInstance().randomNode();
        }
        if (found == null) {
            logger.debug("find node is null");
            return null;
        }
        // The popped node is dropped rather than replaced, so this round sends nothing and the
        // next poll takes the next candidate.
        if (verifiedIps.contains(found.getIp())) {
            logger.debug("cache jump", new Object[0]);
            return null;
        }
        InetSocketAddress destination = new InetSocketAddress(found.getIp(), found.getPort());
        Packet p = new Packet();
        p.address = destination;
        byte[] source = socketThread.getNodeId();
        sendFindNode(p, found, source);
        socketThread.sentQueryCount++;
        if (LogManager.enabled) {
            long useTime = System.nanoTime() - startNanos;
            // Converts nanoseconds to milliseconds. For example, 150,000,000 ns becomes 150 ms,
            // which passes the 100 ms threshold and is logged.
            useTime = useTime / 1000000L;
            if (useTime > 100L) {
                logger.debug("find once use time:{}", useTime);
            }
        }
        return p;
    }

    protected void sendFindNode(Packet p, CompactNode destination, byte[] source) {
        // A TreeMap keeps keys sorted, as bencoded dictionaries require sorted keys.
        Map<String, Object> requestData = new TreeMap<String, Object>();
        requestData.put("t", "QA");
        requestData.put("y", "q");
        requestData.put("q", "find_node");

        byte[] target = destination.getNodeId();
        byte[] targetID = Arrays.copyOf(target, target.length);

        System.arraycopy(localNodeId, 10, targetID, 10, 10);
        Map<String, Object> subData = new TreeMap<>();
        subData.put("id", source);
        subData.put("target", localNodeId);
        // Only matching destinations get the extra block_chain dictionary with host name and send
        // time. handleResponse then expects a block_chain reply from such nodes. getHostName may
        // trigger a reverse DNS lookup.
        if (matchesTarget(destination)) {
            logger.debug("bingo request {}:{}", destination.getIp(), destination.getPort());
            Map<String, Object> stats = new TreeMap<>();
            stats.put("server_host", p.address.getHostName());
            stats.put("local_time", System.currentTimeMillis());
            subData.put("block_chain", stats);
        }
        requestData.put("a", subData);
        ((Buffer) p.buffer).clear();
        Bencode.encode(p.buffer, requestData);
    }

    /**
     * Incoming queries from other nodes are deliberately ignored; this task only acts on
     * responses.
     */
    @Override
    protected void handleQuery(Packet p, BencodeMap data, SocketThread socketThread, String messageType, String transactionId) {
    }


    @Override
    protected void handleResponse(BencodeMap data, SocketThread socketThread, String remoteIp, int remotePort, String transactionId) {
        byte[] id = data.getBytes("id");
        // A reply without a 20-byte id is dropped before the responder is registered or any nodes
        // are read.
        if (id == null || id.length != 20) {
            logger.debug("invalid node id from:" + remoteIp);
            return;
        }
        CompactNode responder = new CompactNode(remoteIp, remotePort, id);
        // Every well-formed responder is reported, whether or not it carried block_chain.
        PersistentDhtServer.getInstance().onNodeFound(responder);
        BencodeMap blockChain = data.getDict("block_chain");
        if (blockChain != null) {
            logger.debug("bingo response ip:" + remoteIp);
            Integer blockIndexValue = blockChain.getInteger("block_index");
            Integer portValue = blockChain.getInteger("port");
            Long serverTimeValue = blockChain.getLong("local_time");
            Integer serverVersionValue = blockChain.getInteger("local_version");
            // All four numeric fields are required. If any is missing, the reply is discarded, and
            // because of the else branch its nodes list is never read.
            if (blockIndexValue == null || portValue == null || serverTimeValue == null || serverVersionValue == null) {
                logger.debug("incomplete block_chain from:" + remoteIp);
                return;
            }
            int blockIndex = blockIndexValue;
            int port = portValue;
            String serverName = blockChain.getString("local_name");
            long serverTime = serverTimeValue;
            int serverVersion = serverVersionValue;
            byte[] serverSign = blockChain.getBytes("server_sign");
            String serverAccount = blockChain.getString("server_account");
            // Without both a signature and an account, nothing is verified or reported.
            if (serverSign != null && serverAccount != null) {
                String signContent = serverAccount + "_" + remoteIp + "_" +
                        blockIndex;
                try {
                    logger.debug("verify sign:{}", ByteUtil.toHex(serverSign));
                    logger.debug("verify check:{}", signContent);
                    boolean verified = WalletManager.getInstance().getGenesisAddress().verifySignature(signContent.getBytes(), serverSign);
                    if (verified) {
                        //验签成功
                        verifiedIps.add(remoteIp);
                        logger.debug("verify success ip:{}", remoteIp);
                        // The fourth argument is local receive time minus the peer's local_time,
                        // so it mixes network delay with clock offset.
                        PeerBean bean = new PeerBean(remoteIp, port, serverName, System.currentTimeMillis() - serverTime
                                , serverVersion, blockIndex, serverAccount);
                        onPeerVerified(bean);
                    } else {
                        logger.debug("verify error:" + remoteIp);
                    }
                } catch (LedgerException e) {
                    logger.debug("", e);
                }
            }
        } else {
            byte[] nodes = data.getBytes("nodes");
            if (nodes != null) {
                ByteBuffer buffer = ByteBuffer.wrap(nodes);
                // Each compact entry is 26 bytes: a 20-byte id, a 4-byte IPv4 address and a 2-byte
                // port. A trailing fragment shorter than that is only logged.
                while (buffer.remaining() >= 26) {
                    byte[] entry = new byte[26];
                    buffer.get(entry);
                    CompactNode node = new CompactNode(entry);
                    // Entries that advertise the responder's own IP are skipped.
                    if (!remoteIp.equals(node.getIp())) {
                        if (matchesTarget(node)) {
                            // A matching node is pushed three times as priority, bypassing
                            // seenIps. It can therefore be polled up to three times, until its IP
                            // becomes verified.
                            pushNode(node, true);
                            pushNode(node, true);
                            pushNode(node, true);
                        } else if (matchesLeadingByte(node.getNodeId())) {
                            pushNode(node, false);
                        }
                    } else {
                        logger.debug("耍流氓节点:" + remoteIp);
                    }
                }
                if (buffer.remaining() != 0) {
                    logger.debug("nodes remaining:" + buffer.remaining());
                }
            }
        }
    }

    /**
     * Called each time a block_chain signature verifies, including repeat verifications from the
     * same IP.
     */
    protected abstract void onPeerVerified(PeerBean bean);

    @Override
    public void trace(String message) {
    }

    // a node matches when bytes 10..15 of its id equal those of the local id
    protected boolean matchesTarget(CompactNode node) {
        byte[] nodeId = node.getNodeId();
        // Null ids, or ids shorter than 16 bytes, never match.
        if (nodeId == null || nodeId.length < 16) {
            return false;
        }
        for (int i = 10; i < 16; i++) {
            if (nodeId[i] != localNodeId[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when the node was queued. ipToInt runs even for priority pushes, and the
     * finally block logs slow calls on every return path.
     */
    public boolean pushNode(CompactNode node, boolean priority) {
        long time = System.nanoTime();
        int ip = 0;
        try {
            ip = node.ipToInt();
            if (priority) {
                nodeQueue.push(node);
                return true;
            }
            // Only the first non-priority push per IP is queued. Later ones from any responder
            // return false.
            if (!seenIps.contains(ip)) {
                seenIps.add(ip);
                nodeQueue.push(node);
                return true;
            }
            return false;
        } finally {
            if (LogManager.enabled) {
                time = (System.nanoTime() - time) / 1000000L;
                if (time > 50L) logger.debug("pushNode use time:" + time + "ms");
            }
        }
    }

    @Override
    public int getSleepMillis() {
        // For example, with 10 queued nodes the wait is 40 ms, with an empty queue 50 ms, and with
        // 60 queued nodes it is clamped to 1 ms.
        int sleepMillis = 50 - nodeQueue.getSize();
        if (sleepMillis < 1) sleepMillis = 1;
        return sleepMillis;
    }

    protected int queueSize() {
        return nodeQueue.getSize();
    }
}

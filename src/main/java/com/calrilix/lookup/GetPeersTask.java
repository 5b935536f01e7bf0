/*
 * Runs a DHT get_peers lookup for one info hash. pollOutgoing takes the next node from a
 * DistanceNodeQueue ordered by closeness to the hash, falls back to the subclass's bootstrap node,
 * and encodes a get_peers query to it. handleResponse reports each responder through onNodeFound,
 * turns compact peer entries from "values" into onPeersFound calls, and puts compact node entries
 * from "nodes" back into the queue, so later queries reach closer nodes. setInfoHash must run
 * before polling or reading queue statistics, since it creates the queue and resets the dedupe set
 * and counters.
 */
package com.calrilix.lookup;

import com.calrilix.core.codec.Bencode;
import com.calrilix.core.codec.Bencode.BencodeMap;
import com.a.a.bencode.BencodeValue;
import com.calrilix.core.NodeQueue;
import com.calrilix.core.handler.MessageHandler;
import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.calrilix.core.net.CompactNode;
import com.calrilix.core.net.Packet;
import com.calrilix.core.net.SocketThread;
import com.calrilix.util.ByteUtil;
import com.calrilix.util.DistanceNodeQueue;

import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public abstract class GetPeersTask extends MessageHandler {
	private int queryCount;
	private int responseCount;
	private int valueResponseCount;
	private long startTime = System.currentTimeMillis();
	private CompactNode lastNode;
	private String infoHash;
	private NodeQueue nodeQueue;
	private Logger log = LogManager.getLogger(GetPeersTask.class);
	private Set<String> seenAddresses = new HashSet<String>();

	@Override
	protected void handleQuery(Packet packet, BencodeMap arguments, SocketThread thread, String queryType, String transactionId) {

	}

	@Override
	public void trace(String message) {

	}

	@Override
	public Packet pollOutgoing(SocketThread thread) {
		// Timing is logged only when logging is on and building the packet took over 100 ms.
		long time = System.nanoTime();
		CompactNode node = nodeQueue.poll();
		if (node == null) {
			node = getBootstrapNode();
		}
		if (node == null) {
			log.debug("get peers node is null");
			return null;
		}
		// A port-0 node yields no packet, and it has already been removed from the queue, so it is
		// simply dropped this round.
		if (node.getPort() == 0){
			return  null;
		}
		InetSocketAddress address = new InetSocketAddress(node.getIp(), node.getPort());
		Packet outgoingPacket = new Packet();
		outgoingPacket.address = address;
		encodeGetPeers(outgoingPacket, node, thread.getNodeId());
		thread.sentQueryCount++;
		if (LogManager.enabled) {
			time = (System.nanoTime() - time) / 1000000;
			if (time > 100)
				log.debug("find once use time:{}", time);
		}
		return outgoingPacket;
	}

	protected void encodeGetPeers(Packet outgoingPacket, CompactNode node, byte[] myNodeId) {
		// TreeMap keeps dictionary keys sorted, which bencode requires for dictionaries, so "a" is
		// written before "q", "t" and "y".
		Map<String, Object> command = new TreeMap<>();
		command.put("t", "QA");
		command.put("y", "q");
		command.put("q", "get_peers");
		Map<String, Object> args = new TreeMap<>();
		args.put("id", myNodeId);
		// info_hash goes out as 20 raw bytes decoded from the hex string; an odd-length hex string
		// throws here.
		args.put("info_hash", ByteUtil.hexToBytes(infoHash));
		command.put("a", args);
		((Buffer) outgoingPacket.buffer).clear();
		// The buffer was cleared just before, so encoding starts at position 0 and overwrites the
		// previous packet's bytes.
		Bencode.encode(outgoingPacket.buffer, command);
		queryCount++;
		lastNode = node;
	}

	@Override
	protected void handleResponse(BencodeMap dict, SocketThread thread, String ip, int port, String transactionId) {
		byte[] nodeId = dict.getBytes("id");
		CompactNode newNode = new CompactNode(ip, port, nodeId);
		onNodeFound(newNode);
		responseCount++;
		List<String> values = (List<String>) dict.getList("values");
		if (values != null) {
			ArrayList<CompactNode> nodes = new ArrayList<CompactNode>(8);
			for (String val : values) {
				// Converts each string back to its bytes with BencodeValue.CHARSET before reading
				// the compact fields.
				byte[] data = val.getBytes(BencodeValue.CHARSET);
				// each compact peer entry is 6 bytes
				if (data.length < 6) {
					continue;
				}
				String peerIp = "" + (data[0] & 0xFF) + "." + (data[1] & 0xFF) + "." + (data[2] & 0xFF) + "." + (data[3] & 0xFF);
				int peerPort = ((data[4] & 0xFF) << 8) | (data[5] & 0xFF);
				// Peers at the responder's own IP are skipped.
				if (peerIp.equals(ip)) {
					continue;
				}
				byte[] peerNodeId = dict.getBytes("id");
				CompactNode node = new CompactNode(peerIp, peerPort, peerNodeId);
				// seenAddresses spans the whole lookup, so a peer reported by several nodes
				// reaches onPeersFound only once; valueResponseCount counts only responses that
				// added at least one new peer.
				if (seenAddresses.add(node.getIp() + ":" + node.getPort())) {
					nodes.add(node);
				}
			}
			if (nodes.size() > 0) {
				valueResponseCount++;
				onPeersFound(nodes.toArray(new CompactNode[0]));
			}
		}
		// "nodes" is a run of 26-byte compact entries (20-byte id, 4-byte IPv4, 2-byte port); a
		// trailing partial entry is left unread and only logged, and put with visited=false lets
		// the queue drop ip:port pairs it has seen.
		byte[] nodeBytes = dict.getBytes("nodes");
		if (nodeBytes != null) {

			ByteBuffer buf = ByteBuffer.wrap(nodeBytes);
			// each compact node entry is 26 bytes
			while (buf.remaining() >= 26) {
				byte[] entry = new byte[26];
				buf.get(entry);
				CompactNode node = new CompactNode(entry);
				if (node.getPort() != 0) {
					nodeQueue.put(node, false);
				}
			}
			if (0 != buf.remaining()) {
				log.debug("nodes remaining:" + buf.remaining());
			}
		}
	}

	public GetPeersTask() {
	}

	protected abstract void onNodeFound(CompactNode node);

	protected abstract void onPeersFound(CompactNode[] nodes);

	public void setInfoHash(String infoHash) {
		// A null hash stops the task and returns, leaving the previous hash, queue and counters in
		// place.
		if (infoHash == null) {
			stop();
			return;
		}
		this.infoHash = infoHash;
		nodeQueue = new DistanceNodeQueue(infoHash);
		seenAddresses.clear();
		// 重置开始时间
		startTime = System.currentTimeMillis();
		// 重制查询记录
		queryCount = 0;
		// 重制查询响应记录
		responseCount = 0;
		valueResponseCount = 0;
		lastNode = null;
	}

	@Override
	public int getSleepMillis() {
		// Sleep grows with lookup depth: depth -1 (nothing queued yet) gives 4 ms, depth 12 gives
		// 17 ms.
		return 5 + nodeQueue.getDepth();
	}

	/**
	 * Called only when the queue is empty; returning null or a port-0 node means no query goes
	 * out.
	 */
	protected abstract CompactNode getBootstrapNode();

	public String getInfoHash() {
		return infoHash;
	}

	public long getElapsedTime() {
		// Measured from construction or from the last non-null setInfoHash.
		return System.currentTimeMillis() - startTime;
	}

	public int getValueResponseCount() {
		return valueResponseCount;
	}

	public CompactNode getLastNode() {
		return lastNode;
	}

	public int getQueryCount() {
		return queryCount;
	}

	public int getQueuedNodeCount() {
		return nodeQueue.getQueuedNodeCount();
	}

	public int getCurrentDepth() {
		return nodeQueue.getDepth();
	}

	public int getResponseCount() {
		return responseCount;
	}
}

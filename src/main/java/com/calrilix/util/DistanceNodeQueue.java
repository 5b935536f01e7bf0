/*
 * Orders DHT nodes by how many leading bits their id shares with a target id, so the lookup always
 * polls the closest known node first. put dedupes by ip:port and files each node in the bucket
 * indexed by that shared-prefix length. poll scans down from the highest non-empty bucket and
 * takes the most recently added node there. highestBucket tracks the current depth and is -1 until
 * the first insert.
 */
package com.calrilix.util;

import com.calrilix.core.NodeQueue;
import com.calrilix.core.net.CompactNode;

import java.util.ArrayList;
import java.util.HashSet;

public class DistanceNodeQueue implements NodeQueue {
	private final byte[] targetId;
	private final ArrayList<CompactNode>[] buckets;
	private int maxBucketSize = 2000;
	private int highestBucket = -1;
	private HashSet<String> seenKeys = new HashSet<String>();

	public DistanceNodeQueue(String infoHash) {
		this.targetId = ByteUtil.hexToBytes(infoHash);
		// 40 buckets, one per prefix length 0 to 39; nodes sharing 40 or more leading bits are not
		// stored.
		buckets = new ArrayList[40];
	}

	// 共同最长前缀
	private int commonPrefixLength(final CompactNode node) {
		byte[] nodeId = node.getNodeId();
		// Ids of another length count as prefix 0 and land in the farthest bucket.
		if (nodeId.length != targetId.length) {
			return 0;
		}
		int prefixLength = 0;
		byte xor, shifted;
		for (int i = 0; i < targetId.length; i++) {
			xor = (byte) (targetId[i] ^ nodeId[i]);
			for (byte j = 7; j >= 0; j--) {
				// Shifts the XOR byte right from bit 7 down. The first non-zero result marks the
				// first differing bit. For example, xor = 0x20 stops after two increments, so the
				// prefix is 2 more.
				shifted = (byte) ((0xFF & xor) >>> j);
				if (shifted != 0) {
					return prefixLength;
				} else {
					prefixLength++;
				}
			}
		}
		return prefixLength;
	}

	private void insertIntoBucket(int bucket, CompactNode node) {
		if (bucket >= 40 || bucket < 0) {
			return;
		}
		ArrayList<CompactNode> bucketList = buckets[bucket];
		if (bucketList == null) {
			bucketList = new ArrayList<CompactNode>();
			buckets[bucket] = bucketList;
		}
		// A full bucket silently drops new nodes, which bounds memory per distance.
		if (bucketList.size() > maxBucketSize) {
			return;
		}
		bucketList.add(node);
		if (bucket > highestBucket) {
			highestBucket = bucket;
		}
	}

	@Override
	public CompactNode poll() {
		ArrayList<CompactNode> bucketList;
		for (int i = highestBucket; i >= 0; i--) {
			bucketList = buckets[i];
			if (bucketList != null && bucketList.size() != 0) {
				// Removing from the end makes each bucket last-in, first-out.
				CompactNode node = bucketList.remove(bucketList.size() - 1);
				// Lowering highestBucket to the bucket just used lets later polls skip emptied
				// higher buckets; put raises it again when a closer node arrives.
				highestBucket = i;
				return node;
			}

		}
		return null;
	}

	@Override
	public void put(CompactNode node, boolean visited) {
		if (node == null) {
			throw new IllegalArgumentException("insertNode : node is null");
		}
		// visited=true bypasses the dedupe check, so the node is queued even if its ip:port was
		// seen before.
		if (seenKeys.add(node.getIp() + ":" + node.getPort()) || visited) {
			int prefix = commonPrefixLength(node);
			insertIntoBucket(prefix, node);
		}
	}

	@Override
	public int getQueuedNodeCount() {
		int size = 0;
		ArrayList<CompactNode> bucketList;
		for (int i = 0; i < highestBucket; i++) {
			bucketList = buckets[i];
			if (bucketList != null) {
				size += bucketList.size();
			}
		}
		return size;
	}

	@Override
	public int getDepth() {
		return highestBucket;
	}
}

package com.calrilix.util;

import com.calrilix.core.NodeQueue;
import com.calrilix.core.net.CompactNode;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Queue of nodes bucketed by how many leading bits their id shares with the target hash. The
 * bucket with the longest shared prefix is served first.
 */
public class DistanceNodeQueue implements NodeQueue {
	private final byte[] targetId;
	private final ArrayList<CompactNode>[] buckets;
	private int maxBucketSize = 2000;
	private int highestBucket = -1;
	private HashSet<String> seenKeys = new HashSet<String>();

	public DistanceNodeQueue(String infoHash) {
		this.targetId = ByteUtil.hexToBytes(infoHash);
		buckets = new ArrayList[40];
	}

	// 共同最长前缀
	private int commonPrefixLength(final CompactNode mnode) {
		byte[] nodeId = mnode.getNodeId();
		if (nodeId.length != targetId.length) {
			return 0;
		}
		int buckIndex = 0;
		byte x, cb;
		for (int i = 0; i < targetId.length; i++) {
			x = (byte) (targetId[i] ^ nodeId[i]);
			for (byte j = 7; j >= 0; j--) {
				// Shifts the XOR byte right from bit 7 down. The first non-zero result marks the
				// first differing bit. For example, x = 0x20 stops after two increments, so the
				// prefix is 2 more.
				cb = (byte) ((0xFF & x) >>> j);
				if (cb != (byte) 0) {
					return buckIndex;
				} else {
					buckIndex++;
				}
			}
		}
		return buckIndex;
	}

	private void insertIntoBucket(int bucket, CompactNode mnode) {
		// 40 buckets cover prefixes 0 to 39. Nodes sharing 40 or more bits are dropped.
		if (bucket >= 40 || bucket < 0) {
			return;
		}
		ArrayList<CompactNode> bucketList = buckets[bucket];
		if (bucketList == null) {
			bucketList = new ArrayList<CompactNode>();
			buckets[bucket] = bucketList;
		}
		// The check is strict, so a bucket can hold maxBucketSize plus 1 nodes.
		if (bucketList.size() > maxBucketSize) {
			return;
		}
		bucketList.add(mnode);
		if (bucket > highestBucket) {
			highestBucket = bucket;
		}
	}

	@Override
	public CompactNode getDict() {
		ArrayList<CompactNode> bucketList;
		for (int i = highestBucket; i >= 0; i--) {
			bucketList = buckets[i];
			if (bucketList != null && bucketList.size() != 0) {
				CompactNode mnode = bucketList.remove(bucketList.size() - 1);
				// highestBucket moves down to the first non-empty bucket, so the depth can shrink.
				highestBucket = i;
				return mnode;
			}

		}
		return null;
	}

	@Override
	public void put(CompactNode mnode, boolean visited) {
		if (mnode == null) {
			throw new IllegalArgumentException("insertNode : node is null");
		}
		// Duplicates are skipped unless visited is true.
		if (seenKeys.add(mnode.getIp() + ":" + mnode.getPort()) || visited) {
			int prefix = commonPrefixLength(mnode);
			insertIntoBucket(prefix, mnode);
		}
	}

	@Override
	public int getStart() {
		int size = 0;
		ArrayList<CompactNode> bkst;
		// Buckets below highestBucket are counted. The highest bucket itself is left out.
		for (int i = 0; i < highestBucket; i++) {
			bkst = buckets[i];
			if (bkst != null) {
				size += bkst.size();
			}
		}
		return size;
	}

	@Override
	public int getEnd() {
		return highestBucket;
	}
}

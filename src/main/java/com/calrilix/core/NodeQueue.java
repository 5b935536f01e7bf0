package com.calrilix.core;

import com.calrilix.core.net.CompactNode;

/**
 * Queue of DHT nodes for one lookup, served closest to the target first. It also reports how many
 * nodes it holds and how deep the search has got.
 */
public interface NodeQueue {
	public CompactNode poll();
	public void put(CompactNode node, boolean visited);
	public int getQueuedNodeCount();
	public int getDepth();
}

package com.calrilix.core;

import com.calrilix.core.net.CompactNode;

/**
 * Element of a parsed bencode structure that records its start and end offsets.
 */
public interface NodeQueue {
	public CompactNode getDict();
	public void put(CompactNode bencodeString, boolean b);
	public int getStart();
	public int getEnd();
}

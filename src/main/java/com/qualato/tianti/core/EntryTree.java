package com.qualato.tianti.core;

import com.calrilix.core.net.CompactNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * DHT routing table: a binary tree over the bits of the node id. A leaf keeps up to
 * BUCKET_SIZE nodes and splits on its next bit when it is full, so no node is dropped.
 */
public class EntryTree {
    private static final int BUCKET_SIZE = 64;
    private static final int MAX_DEPTH = 160;

    private final int depth;
    private List<CompactNode> nodes = new ArrayList<>();
    private EntryTree zero;
    private EntryTree one;
    private int size;
    private final Random random = new Random();

    /**
     * @param depth the id bit this subtree splits on
     */
    public EntryTree(int depth) {
        this.depth = depth;
    }

    public synchronized void add(CompactNode node) {
        // size counts every node in this subtree, including those held by the children; pickRandom
        // and pick rely on it.
        size++;
        // nodes is null exactly for split inner trees; their nodes live in zero and one.
        if (nodes == null) {
            (bit(node) ? one : zero).add(node);
            return;
        }
        nodes.add(node);
        // Splits when the 65th node arrives; at MAX_DEPTH every id bit is used and the leaf just
        // grows.
        if (nodes.size() > BUCKET_SIZE && depth < MAX_DEPTH) {
            zero = new EntryTree(depth + 1);
            one = new EntryTree(depth + 1);
            // Re-adding counts each node again in its child's size, so the children's sizes add up
            // to this size.
            for (CompactNode n : nodes) {
                (bit(n) ? one : zero).add(n);
            }
            nodes = null;
        }
    }

    /**
     * Adds every node last seen at or after timestamp to out.
     */
    public synchronized void collectSince(List<CompactNode> out, long timestamp) {
        if (nodes == null) {
            zero.collectSince(out, timestamp);
            one.collectSince(out, timestamp);
            return;
        }
        for (CompactNode n : nodes) {
            if (n.getTimestamp() >= timestamp) {
                out.add(n);
            }
        }
    }

    /**
     * Returns a node chosen evenly over the whole table, or null when it is empty.
     */
    public synchronized CompactNode pickRandom() {
        if (size == 0) {
            return null;
        }
        return pick(random.nextInt(size));
    }

    private CompactNode pick(int index) {
        if (nodes != null) {
            return nodes.get(index);
        }
        // The first zero.size indices fall in zero, the rest in one shifted down: zero.size 40
        // sends index 55 to one's index 15.
        return index < zero.size ? zero.pick(index) : one.pick(index - zero.size);
    }

    private boolean bit(CompactNode node) {
        byte[] id = node.getNodeId();
        // Bit number depth of the id, high bit of byte 0 first: depth 10 reads byte 1 with mask
        // 0x20. Only inner trees call this, and their depth is below 160, so at most byte 19 is
        // read.
        return ((id[depth / 8] >> (7 - depth % 8)) & 1) == 1;
    }
}

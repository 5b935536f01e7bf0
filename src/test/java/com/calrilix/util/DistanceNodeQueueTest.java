/*
 * Checks two containers. DistanceNodeQueue returns the nodes whose ids are nearest a target hex id
 * first. ObjectStack has a fixed capacity, returns the last value pushed first, and drops its
 * oldest value when a push finds it full.
 */
package com.calrilix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calrilix.core.net.CompactNode;

import org.junit.Test;

public class DistanceNodeQueueTest {

    private static CompactNode node(String hexId, int port) {
        return new CompactNode("127.0.0.1", port, ByteUtil.hexToBytes(hexId));
    }

    @Test
    public void servesNodesClosestToTheTargetFirst() {
        String target = "f000000000000000000000000000000000000000";
        DistanceNodeQueue queue = new DistanceNodeQueue(target);
        // Against target first byte f0, the node with f1 is nearest, then ff, then 00, whether
        // measured by XOR (01, 0f, f0) or by difference.
        queue.put(node("0000000000000000000000000000000000000000", 1), false);
        queue.put(node("ff00000000000000000000000000000000000000", 2), false);
        queue.put(node("f100000000000000000000000000000000000000", 3), false);
        // The same node put twice comes out once: the fourth poll returns null.
        queue.put(node("f100000000000000000000000000000000000000", 3), false);

        assertEquals(3, queue.poll().getPort());
        assertEquals(2, queue.poll().getPort());
        assertEquals(1, queue.poll().getPort());
        assertNull(queue.poll());
    }

    @Test
    public void fullStackDropsItsOldestNode() {
        // a capacity whose 30 % is below one node
        ObjectStack<Integer> stack = new ObjectStack<>(3);
        for (int i = 1; i <= 4; i++) {
            stack.push(i);
        }
        assertEquals(Integer.valueOf(4), stack.pop());
        assertEquals(Integer.valueOf(3), stack.pop());
        assertEquals(Integer.valueOf(2), stack.pop());
        assertNull(stack.pop());
    }
}

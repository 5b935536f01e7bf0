/*
 * Runs a GetPeersTask against a local stub DHT node. The anonymous subclass gives the stub as the
 * bootstrap node, records each responding node through onNodeFound, and collects peers through
 * onPeersFound, which also releases the latch. SocketThread.launch starts the task. The test waits
 * up to ten seconds and stops the task in finally, so a failed wait does not leave it running.
 */
package com.calrilix.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrilix.core.net.CompactNode;
import com.calrilix.core.net.SocketThread;
import com.qualato.stub.DhtNode;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class GetPeersTaskTest {

    @Test
    public void findsPeersOfAnInfoHashThroughKrpc() throws Exception {
        String hash = "0123456789abcdef0123456789abcdef01234567";
        try (DhtNode dht = new DhtNode("127.0.0.1")) {
            dht.addPeer(hash, new InetSocketAddress("127.0.0.2", 6881));
            // a peer at the responder's own address is skipped
            dht.addPeer(hash, new InetSocketAddress("127.0.0.1", 7000));
            // The bootstrap node is made from the stub's own port and id.
            CompactNode bootstrap = new CompactNode("127.0.0.1", dht.getPort(), dht.getId());
            List<CompactNode> found = new CopyOnWriteArrayList<>();
            List<CompactNode> responders = new CopyOnWriteArrayList<>();
            // A count of one means the first onPeersFound call ends the wait.
            CountDownLatch latch = new CountDownLatch(1);
            GetPeersTask task = new GetPeersTask() {
                @Override
                protected void onNodeFound(CompactNode node) {
                    responders.add(node);
                }

                @Override
                protected void onPeersFound(CompactNode[] nodes) {
                    found.addAll(List.of(nodes));
                    latch.countDown();
                }

                @Override
                protected CompactNode getBootstrapNode() {
                    return bootstrap;
                }
            };
            task.setInfoHash(hash);
            new SocketThread(new byte[20], 0).launch(task);
            try {
                assertTrue(latch.await(10, TimeUnit.SECONDS));
            } finally {
                task.stop();
            }
            assertEquals(1, found.size());
            assertEquals("127.0.0.2", found.get(0).getIp());
            assertEquals(6881, found.get(0).getPort());
            assertEquals(1, task.getValueResponseCount());
            assertEquals(dht.getPort(), responders.get(0).getPort());
            // The first query the stub received is get_peers, sent to the bootstrap node.
            assertEquals("get_peers", dht.getQueries().get(0));
        }
    }
}

/*
 * Stand-in for the public BitTorrent DHT (not part of the app): one KRPC node over UDP on a
 * loopback address. It answers ping, find_node and get_peers from the nodes and peers it has been
 * told about (and find_node with block_chain from the announcement it is given); any other query
 * gets a KRPC error 204.
 */
package com.qualato.stub;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs one KRPC responder on a background daemon thread. The thread decodes each datagram with
 * Bencoding, records the query name, and answers from the nodes, peers and announcement set
 * through the public methods. The node never adds the senders of the queries it receives to what
 * it knows.
 */
public class DhtNode implements Closeable {
    private final byte[] id = new byte[20];
    private final DatagramSocket socket;
    private final List<Object[]> nodes = new CopyOnWriteArrayList<>();
    private final Map<String, List<InetSocketAddress>> peers = new ConcurrentHashMap<>();
    private final List<String> queries = new CopyOnWriteArrayList<>();
    private volatile Map<String, Object> announcement;

    public DhtNode(String host) throws SocketException {
        new Random().nextBytes(id);
        socket = new DatagramSocket(new InetSocketAddress(host, 0));
        Thread t = new Thread(this::serve, "stub-dht-" + socket.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    public byte[] getId() {
        return id;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Names of the queries received so far, in order. */
    public List<String> getQueries() {
        return queries;
    }

    public void addNode(byte[] nodeId, InetSocketAddress address) {
        nodes.add(new Object[]{nodeId, address});
    }

    public void addPeer(String infoHashHex, InetSocketAddress address) {
        peers.computeIfAbsent(infoHashHex.toLowerCase(), k -> new CopyOnWriteArrayList<>()).add(address);
    }

    /** A block_chain dictionary sent back to find_node queries that carry a block_chain argument. */
    public void setAnnouncement(Map<String, Object> blockChain) {
        announcement = blockChain;
    }

    @Override
    public void close() {
        socket.close();
    }

    private void serve() {
        byte[] buf = new byte[4096];
        while (!socket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                byte[] reply = answer(Arrays.copyOf(in.getData(), in.getLength()));
                socket.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
            } catch (Exception e) {
                // a closed socket ends the loop; a malformed packet is dropped
            }
        }
    }

    @SuppressWarnings("unchecked")
    private byte[] answer(byte[] packet) {
        Map<String, Object> msg = (Map<String, Object>) Bencoding.decode(packet);
        String q = new String((byte[]) msg.get("q"), StandardCharsets.ISO_8859_1);
        Map<String, Object> args = (Map<String, Object>) msg.get("a");
        queries.add(q);
        Map<String, Object> reply = new HashMap<>();
        reply.put("t", msg.get("t"));
        Map<String, Object> r = new HashMap<>();
        r.put("id", id);
        if ("ping".equals(q)) {
            reply.put("y", "r");
        } else if ("find_node".equals(q)) {
            reply.put("y", "r");
            r.put("nodes", closestNodes((byte[]) args.get("target")));
            if (announcement != null && args.containsKey("block_chain")) {
                r.put("block_chain", announcement);
            }
        } else if ("get_peers".equals(q)) {
            reply.put("y", "r");
            byte[] hash = (byte[]) args.get("info_hash");
            List<InetSocketAddress> known = peers.get(String.format("%040x", new BigInteger(1, hash)));
            // The token is the fixed string tk for every requester, where real DHT nodes hand out
            // tokens tied to the asking address.
            r.put("token", "tk");
            if (known != null) {
                List<Object> values = new ArrayList<>();
                for (InetSocketAddress a : known) values.add(compact(a));
                r.put("values", values);
            } else {
                r.put("nodes", closestNodes(hash));
            }
        } else {
            reply.put("y", "e");
            reply.put("e", Arrays.asList(204, "Method Unknown"));
            return Bencoding.encode(reply);
        }
        reply.put("r", r);
        return Bencoding.encode(reply);
    }

    private byte[] closestNodes(byte[] target) {
        List<Object[]> sorted = new ArrayList<>(nodes);
        sorted.sort(Comparator.comparing(n -> new BigInteger(1, xor((byte[]) n[0], target))));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object[] n : sorted.subList(0, Math.min(8, sorted.size()))) {
            out.writeBytes((byte[]) n[0]);
            out.writeBytes(compact((InetSocketAddress) n[1]));
        }
        return out.toByteArray();
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] x = new byte[20];
        for (int i = 0; i < 20; i++) x[i] = (byte) (a[i] ^ b[i]);
        return x;
    }

    static byte[] compact(InetSocketAddress a) {
        InetAddress ip = a.getAddress();
        byte[] c = Arrays.copyOf(ip.getAddress(), 6);
        c[4] = (byte) (a.getPort() >> 8);
        c[5] = (byte) a.getPort();
        return c;
    }
}

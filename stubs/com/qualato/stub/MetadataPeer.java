/*
 * Stand-in BitTorrent peer (not part of the app): it is given a .torrent file and serves that
 * torrent's metadata (the bencoded info dictionary) over TCP on a loopback address, through the
 * BitTorrent handshake, the extension protocol handshake and ut_metadata requests. Like a real peer
 * it sends a keep-alive, and a peer exchange message when the client advertises ut_pex. For error
 * paths it can be told to close mid-transfer or to serve altered metadata, and it can leave peer
 * exchange out.
 */
package com.qualato.stub;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MetadataPeer implements Closeable {
    private static final int PIECE = 16384;
    private static final int OUR_METADATA_ID = 3;
    private final byte[] info;
    private final byte[] infoHash;
    private final ServerSocket server;
    private volatile int closingPiece = Integer.MAX_VALUE;
    private volatile boolean pex = true;

    public MetadataPeer(String host, byte[] torrentFile) throws Exception {
        int at = indexOf(torrentFile, "4:info".getBytes(StandardCharsets.US_ASCII)) + 6;
        int[] span = Bencoding.span(torrentFile, at);
        info = Arrays.copyOfRange(torrentFile, span[0], span[1]);
        infoHash = MessageDigest.getInstance("SHA-1").digest(info);
        server = new ServerSocket();
        server.bind(new InetSocketAddress(host, 0));
        Thread t = new Thread(this::accept, "stub-peer-" + server.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    public String getInfoHashHex() {
        return String.format("%040x", new BigInteger(1, infoHash));
    }

    public InetSocketAddress getAddress() {
        return (InetSocketAddress) server.getLocalSocketAddress();
    }

    /** Later sessions close the connection when asked for piece n or beyond. */
    public void closeAtPiece(int n) {
        closingPiece = n;
    }

    /** Later sessions advertise no ut_pex and send no peer exchange message. */
    public void withoutPex() {
        pex = false;
    }

    /** Flips one byte of the served metadata, so it no longer hashes to the info hash. */
    public void corrupt() {
        info[info.length / 2] ^= 1;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                new Thread(() -> serve(s)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            byte[] handshake = new byte[68];
            in.readFully(handshake);
            // Only the info hash is compared. The protocol string, reserved bits and peer id of
            // the handshake are not checked, unlike a real peer.
            if (!Arrays.equals(Arrays.copyOfRange(handshake, 28, 48), infoHash)) {
                return;
            }
            byte[] reserved = new byte[8];
            reserved[5] = 0x10;
            out.write(19);
            out.write("BitTorrent protocol".getBytes(StandardCharsets.US_ASCII));
            out.write(reserved);
            out.write(infoHash);
            out.write("-ST0001-stubpeer0000".getBytes(StandardCharsets.US_ASCII));
            out.writeInt(0); // keep-alive
            int theirMetadataId = 0;
            while (true) {
                int len = in.readInt();
                if (len == 0) continue;
                byte[] msg = new byte[len];
                in.readFully(msg);
                if (msg[0] != 20) continue;
                Map<String, Object> dict = (Map<String, Object>) Bencoding.decode(Arrays.copyOfRange(msg, 2, len));
                if (msg[1] == 0) {
                    Map<String, Object> theirs = (Map<String, Object>) dict.get("m");
                    theirMetadataId = ((Long) theirs.get("ut_metadata")).intValue();
                    Map<String, Object> m = new HashMap<>();
                    m.put("ut_metadata", OUR_METADATA_ID);
                    if (pex) m.put("ut_pex", 1);
                    Map<String, Object> ext = new HashMap<>();
                    ext.put("m", m);
                    ext.put("metadata_size", info.length);
                    send(out, 0, Bencoding.encode(ext), new byte[0]);
                    Object theirPexId = theirs.get("ut_pex");
                    if (pex && theirPexId != null) {
                        // the id may come as an integer or as a string of digits
                        String id = theirPexId instanceof byte[] ? new String((byte[]) theirPexId, StandardCharsets.US_ASCII) : theirPexId.toString();
                        send(out, Integer.parseInt(id), Bencoding.encode(Map.of("added", new byte[0])), new byte[0]);
                    }
                } else if (msg[1] == OUR_METADATA_ID) {
                    // msg_type is never read, so every message on this id is answered as a piece
                    // request. In ut_metadata only msg_type 0 asks for a piece. A real peer
                    // answers a piece it will not give with msg_type 2 (reject), where this one
                    // closes the connection.
                    int piece = ((Long) dict.get("piece")).intValue();
                    if (piece >= closingPiece) {
                        return;
                    }
                    Map<String, Object> reply = new HashMap<>();
                    reply.put("msg_type", 1);
                    reply.put("piece", piece);
                    reply.put("total_size", info.length);
                    int from = piece * PIECE;
                    send(out, theirMetadataId, Bencoding.encode(reply),
                            Arrays.copyOfRange(info, from, Math.min(info.length, from + PIECE)));
                }
            }
        } catch (IOException e) {
            // the client closed the connection
        }
    }

    private static void send(DataOutputStream out, int extId, byte[] dict, byte[] data) throws IOException {
        out.writeInt(2 + dict.length + data.length);
        out.write(20);
        out.write(extId);
        out.write(dict);
        out.write(data);
        out.flush();
    }

    private static int indexOf(byte[] data, byte[] needle) {
        outer:
        for (int i = 0; i + needle.length <= data.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        throw new IllegalArgumentException("no info dictionary");
    }
}

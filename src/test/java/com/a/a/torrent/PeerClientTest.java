/*
 * Tests fetching torrent metadata from a local stub peer. A PeerClient built from the stub's info
 * hash runs checkPeer against the stub's port and returns the set of PeerStep values it reached.
 * After a finished run, buildTorrentInfo parses the fetched metadata. Between runs the stub is
 * reconfigured: no peer exchange, closing at a metadata piece, or corrupted metadata. Each run
 * uses a new PeerClient, and failed runs are judged by which steps are missing and by the static
 * connectFailCount counter.
 */
package com.a.a.torrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calrilix.util.MetadataUtil;
import com.qualato.stub.Bencoding;
import com.qualato.stub.MetadataPeer;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class PeerClientTest {

    /** A two-file torrent whose metadata spans two 16 KiB pieces. */
    public static byte[] torrentFile() {
        // 1000 hashes of 20 bytes make the pieces field alone 20000 bytes, more than the 16384 of
        // one metadata piece, so the encoded info dictionary needs a second piece.
        byte[] pieces = new byte[20 * 1000];
        Arrays.fill(pieces, (byte) 7);
        Map<String, Object> info = Map.of(
                "name", "album",
                "piece length", 262144,
                "pieces", pieces,
                "files", List.of(
                        Map.of("length", 1000, "path", List.of("cd1", "a.mp3")),
                        Map.of("length", 24, "path", List.of("cover.jpg"))));
        return Bencoding.encode(Map.of("announce", "udp://tracker.invalid:80", "info", info));
    }

    @Test
    public void fetchesMetadataFromAPeerAndParsesIt() throws Exception {
        try (MetadataPeer peer = new MetadataPeer("127.0.0.2", torrentFile())) {
            PeerClient client = new PeerClient(peer.getInfoHashHex());
            // checkPeer reports every step reached, so the set's text is used as the failure
            // message to show where a run stopped.
            Set<PeerClient.PeerStep> steps = client.checkPeer("127.0.0.2", peer.getAddress().getPort());
            assertTrue(steps.toString(), steps.contains(PeerClient.PeerStep.finish));

            TorrentInfo info = client.buildTorrentInfo();
            assertEquals(peer.getInfoHashHex(), info.getInfoHashHex());
            assertEquals("album", info.getTorrentName());
            // The total is the sum of the two file lengths, 1000 + 24, and the count is the number
            // of entries in the files list.
            assertEquals(1024, info.getTotalSize());
            assertEquals(2, info.getFileCount());
            assertEquals(20 * 1000, info.getPieces().length);

            // the peer above sent a keep-alive and a peer exchange message; this one has no ut_pex
            peer.withoutPex();
            // A new client is built for the second run rather than reusing the first one after it
            // finished.
            steps = new PeerClient(peer.getInfoHashHex()).checkPeer("127.0.0.2", peer.getAddress().getPort());
            assertTrue(steps.toString(), steps.contains(PeerClient.PeerStep.finish));
        }
    }

    @Test
    public void failuresEndWithoutFinish() throws Exception {
        int closedPort;
        // Binding an ephemeral port and closing it at once gives a local port with nothing
        // listening, so the connect attempt is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // connectFailCount is static and shared by every client, so the test checks that it rose
        // by one instead of checking a fixed value.
        int failures = PeerClient.connectFailCount;
        Set<PeerClient.PeerStep> steps = new PeerClient("00000000000000000000000000000000000000aa")
                .checkPeer("127.0.0.1", closedPort);
        assertFalse(steps.contains(PeerClient.PeerStep.connect));
        assertEquals(failures + 1, PeerClient.connectFailCount);

        try (MetadataPeer peer = new MetadataPeer("127.0.0.2", torrentFile())) {
            // a peer that closes after the first of two metadata pieces
            peer.closeAtPiece(1);
            steps = new PeerClient(peer.getInfoHashHex()).checkPeer("127.0.0.2", peer.getAddress().getPort());
            // read_piece without finish shows that at least one metadata piece arrived but the run
            // still did not complete.
            assertTrue(steps.contains(PeerClient.PeerStep.read_piece));
            assertFalse(steps.contains(PeerClient.PeerStep.finish));
            // a peer whose metadata does not hash to the info hash
            peer.closeAtPiece(Integer.MAX_VALUE);
            peer.corrupt();
            steps = new PeerClient(peer.getInfoHashHex()).checkPeer("127.0.0.2", peer.getAddress().getPort());
            assertTrue(steps.contains(PeerClient.PeerStep.read_piece));
            assertFalse(steps.contains(PeerClient.PeerStep.finish));
        }

        // metadata that does not hash to the requested info hash is refused
        byte[] metadata = "d4:name1:a6:lengthi1e6:pieces20:aaaaaaaaaaaaaaaaaaaae".getBytes();
        // parseMetadata returns null when the metadata's hash differs from the given hex info
        // hash.
        assertNull(MetadataUtil.parseMetadata(metadata, "00000000000000000000000000000000000000aa"));
    }
}

/*
 * Exercises the DHT code against local DHT-node, metadata-peer and backend servers on loopback:
 * loading and re-saving the node store, refusing an announcement signed by a non-genesis key, a
 * dig run that fetches, submits and records a torrent, a submit that fails its hash check, choice
 * of the free VPN server, and a block too old to yield a target. Helpers write the saved-nodes
 * file and clear the PersistentDhtServer singleton by reflection so getInstance() reloads it,
 * create wallet accounts under the genesis inviter in a temporary folder, and build Block objects
 * as dynamic proxies. Each test starts from WalletFixture.newApplication().
 */
package com.qualato.tianti.core;

import com.qualato.tianti.WalletFixture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.a.a.torrent.PeerClientTest;
import com.a.a.torrent.TorrentInfo;
import com.calrilix.core.net.CompactNode;
import com.calrilix.util.ByteUtil;
import com.daltavo.core.transaction.api.Block;
import com.daltavo.core.transaction.api.BlockBody;
import com.daltavo.core.transaction.api.BlockHeader;
import com.daltavo.core.transaction.api.ChainConstants;
import com.daltavo.core.wallet.Address;
import com.daltavo.core.wallet.WalletAddress;
import com.daltavo.core.wallet.WalletManager;
import com.qualato.stub.BackendServer;
import com.qualato.stub.DhtNode;
import com.qualato.stub.MetadataPeer;
import com.qualato.tianti.bean.PeerBean;
import com.qualato.tianti.bean.RecordBean;
import com.qualato.tianti.cache.PeerSearchListener;
import com.qualato.tianti.database.TorrentDatabase;
import com.qualato.tianti.dht.DhtSearchTask;
import com.qualato.tianti.dht.PeerTask;
import com.qualato.tianti.network.Backend;
import com.qualato.tianti.network.RequestError;
import com.qualato.tianti.prefs.ServerConfig;
import com.qualato.tianti.storage.PersistPaths;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dig engine against the stand-in DHT node, peer and backend on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DhtEngineTest {
    /**
     * A fresh folder per test, used as the wallet root by account().
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void freshPrefs() throws Exception {
        WalletFixture.newApplication();
    }

    static JSONObject node(String ip, int port, byte[] id) throws Exception {
        // One saved-node entry: ip, port, hex id and a last_seen of 1.
        return new JSONObject().put("ip", ip).put("port", port).put("id", ByteUtil.toHex(id)).put("last_seen", 1);
    }

    /** Writes the saved-nodes file and starts the node store afresh from it. */
    static PersistentDhtServer startNodeStore(JSONArray nodes) throws Exception {
        // The file is written first and the singleton cleared after, so the getInstance() below
        // builds a new store that reads this file.
        File saved = new File(PersistPaths.persistPath("bucket"));
        saved.getParentFile().mkdirs();
        Files.write(saved.toPath(), nodes.toString().getBytes());
        Field instance = PersistentDhtServer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return PersistentDhtServer.getInstance();
    }

    Address account(String password, boolean current) throws Exception {
        WalletManager wm = WalletManager.getInstance();
        String root = tmp.getRoot().getPath() + "/";
        assertTrue(wm.openWallet(root));
        // The inviter is the address imported from the genesis hash, the same key the announcement
        // test contrasts with.
        byte[] inviter = wm.importAccount(Address.encodeAddress(ChainConstants.GENESIS_HASH)).getKeyPair().getAddress();
        Address account = wm.createAccount(password, inviter, 7);
        // Only a current account is unlocked and has its pass key saved; the announcement test's
        // account stays locked.
        if (current) {
            assertTrue(wm.unlockAccount(root, account.getAddress(), WalletAddress.deriveKey(password)));
            DHTApplication.getApp().getKeyStore().savePassKey(WalletAddress.deriveKey(password));
        }
        return account;
    }

    static Block block(int index, long time, Set<String> hashes) {
        // getBlockIndex returns the index and every other header method returns the time, so any
        // other getter the code calls sees that long.
        BlockHeader header = (BlockHeader) Proxy.newProxyInstance(BlockHeader.class.getClassLoader(),
                new Class[]{BlockHeader.class}, (p, m, a) -> m.getName().equals("getBlockIndex") ? (Object) index : time);
        // Every body method returns the hash set, and the block returns the header for getHeader
        // and the body for anything else.
        BlockBody body = (BlockBody) Proxy.newProxyInstance(BlockBody.class.getClassLoader(),
                new Class[]{BlockBody.class}, (p, m, a) -> hashes);
        return (Block) Proxy.newProxyInstance(Block.class.getClassLoader(), new Class[]{Block.class},
                (p, m, a) -> m.getName().equals("getHeader") ? header : body);
    }

    @Test
    public void savedNodesAreLoadedAndSavedAgain() throws Exception {
        JSONArray saved = new JSONArray();
        for (int i = 0; i < 129; i++) {
            saved.put(node("10.0." + i / 100 + "." + i % 100, 6881, id(i)));
        }
        // a second node on a known IP is dropped
        saved.put(node("10.0.0.0", 7000, id(500)));
        PersistentDhtServer store = startNodeStore(saved);
        // One newly found node on top of the 129 loaded, which is where the expected 130 comes
        // from.
        store.onNodeFound(new CompactNode("10.1.0.1", 6881, id(600)));
        assertNotNull(store.randomNode());

        File file = new File(PersistPaths.persistPath("bucket"));
        // Deleting the file first means whatever is read back was written by savePersist alone.
        assertTrue(file.delete());
        Method save = PersistentDhtServer.class.getDeclaredMethod("savePersist");
        save.setAccessible(true);
        save.invoke(store);
        JSONArray again = new JSONArray(new String(Files.readAllBytes(file.toPath())));
        Set<String> nodes = new HashSet<>();
        for (int i = 0; i < again.length(); i++) {
            JSONObject n = again.getJSONObject(i);
            // search threads left by earlier tests may add their loopback stand-in node
            if (n.getString("ip").startsWith("10.")) {
                nodes.add(n.getString("ip") + ":" + n.getInt("port") + ":" + n.getString("id"));
            }
        }
        assertEquals(130, nodes.size());
        assertTrue(nodes.contains("10.0.0.0:6881:" + ByteUtil.toHex(id(0))));
        assertTrue(nodes.contains("10.1.0.1:6881:" + ByteUtil.toHex(id(600))));
    }

    static byte[] id(int i) {
        // A 20-byte SHA-1 of i's low two bytes, low byte first; for id(500) the input is {0xF4,
        // 0x01}, since 500 = 0x1F4.
        return com.calrilix.util.Sha1Util.sha1(new byte[]{(byte) i, (byte) (i >> 8)});
    }

    @Test
    public void anAnnouncementSignedByAnotherKeyIsRefused() throws Exception {
        Address other = account("other", false);
        try (DhtNode dht = new DhtNode("127.0.0.1")) {
            // bytes 10..15 of the node id match the genesis hash, so it is asked for block_chain
            System.arraycopy(ChainConstants.GENESIS_HASH, 10, dht.getId(), 10, 6);
            // The signed text is the account address, the IP and the block index joined by
            // underscores, signed with the other account's key.
            byte[] sign = other.getKeyPair().sign(WalletAddress.deriveKey("other"),
                    (other.getAddress() + "_127.0.0.1_5").getBytes());
            dht.setAnnouncement(Map.of("block_index", 5, "port", 9999, "local_time", System.currentTimeMillis(),
                    "local_version", 1, "local_name", "stub", "server_sign", sign, "server_account", other.getAddress()));
            // The store holds only this node, so every query in the search goes to it.
            startNodeStore(new JSONArray().put(node("127.0.0.1", dht.getPort(), dht.getId())));

            List<PeerBean> found = new CopyOnWriteArrayList<>();
            CountDownLatch answered = new CountDownLatch(1);
            DhtSearchTask task = DhtPeerSearcher.getInstance().searchPeers(true, new PeerSearchListener() {
                @Override
                public void onStatusUpdate(int queried, int replied, int queued, int matched) {
                    // The latch opens once at least one reply has come in and matched, so the
                    // announcement has been read before found is checked.
                    if (replied > 0 && matched > 0) {
                        answered.countDown();
                    }
                }

                @Override
                public void onPeerFound(PeerBean peerBean) {
                    found.add(peerBean);
                }
            }, null);
            try {
                assertTrue(answered.await(10, TimeUnit.SECONDS));
            } finally {
                // Stopped in finally, so the search thread ends even if the wait fails.
                task.stop();
            }
            assertTrue(found.isEmpty());
            // The first query sent is find_node; the announcement is only fetched after that.
            assertEquals("find_node", dht.getQueries().get(0));
        }
    }

    @Test
    public void aDigRunFetchesTheNearestHashSubmitsAndRecordsIt() throws Exception {
        Address me = account("mine", true);
        DHTApplication app = DHTApplication.getApp();
        app.getPrefs().setAllowNonWifi(true);
        try (BackendServer backend = new BackendServer(0); DhtNode dht = new DhtNode("127.0.0.1");
             MetadataPeer peer = new MetadataPeer("127.0.0.2", PeerClientTest.torrentFile())) {
            // commit() writes the protocol server synchronously, before the dig code reads it.
            app.getSharedPreferences("server_config", Context.MODE_PRIVATE).edit()
                    .putString("protocol_server_host", "127.0.0.1").putInt("protocol_server_port", backend.getPort()).commit();
            // requests go out once a search has saved a server (one signed by the genesis key can't be made here)
            app.getServerConfig().savePeers(List.of(new PeerBean("127.0.0.1", backend.getPort(), "stub", 0L)));
            // The DHT node answers for the peer's info hash with the peer's address.
            dht.addPeer(peer.getInfoHashHex(), peer.getAddress());
            startNodeStore(new JSONArray().put(node("127.0.0.1", dht.getPort(), dht.getId())));
            // a hash as far as can be from the account key, which has no peers: dug last
            byte[] far = me.getKeyPair().getAddress();
            // XOR with 0xff inverts the first three bytes, e.g. 0x12 becomes 0xED, so this hash is
            // far from the account key.
            for (int i = 0; i < 3; i++) {
                far[i] ^= (byte) 0xff;
            }

            // Both numeric arguments are 0, as in aBlockPastItsWindowGivesNoTarget.
            DigTaskScheduler scheduler = new DigTaskScheduler(app, 0, 0);
            scheduler.onIndexUpdate(block(5, System.currentTimeMillis(), Set.of(ByteUtil.toHex(far), peer.getInfoHashHex())), true);
            PeerTask task = scheduler.createTask(0);
            PersistentDhtServer.getInstance().newPeerTable(me.getKeyPair().getAddress()).launch(task);
            // Polls for up to 15 seconds until today's dig count moves off zero.
            long end = System.currentTimeMillis() + 15000;
            while (app.getDataStore().getTodayDigCount() == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            task.stop();

            assertEquals(1, backend.getTasks().size());
            assertEquals(1, app.getDataStore().getTodayDigCount());
            assertEquals(1, scheduler.getSuccessCount());
            RecordBean record = null;
            // java.sql.Date.toString gives the yyyy-mm-dd day key, and the loop keeps the last
            // record whose hash matches the peer's.
            for (RecordBean r : TorrentDatabase.getInstance().getTorrentDao()
                    .getRecordsByDay(new java.sql.Date(System.currentTimeMillis()).toString())) {
                record = peer.getInfoHashHex().equals(r.getTorrentHash()) ? r : record;
            }
            // Name, size and file count come from the torrent file the peer serves.
            assertEquals("album", record.getTorrentName());
            assertEquals(1024, record.getTorrentFileSize());
            assertEquals(2, record.getTorrentFileCount());
            assertEquals(0, record.getTorrentState());
        }
    }

    @Test
    public void aSubmitWhoseHashCheckFailsIsReported() throws Exception {
        account("check", true);
        TorrentInfo info = new TorrentInfo();
        // The metadata and the info hash are set separately, as id(1) and the hex of id(2).
        info.setMetadata(id(1));
        info.setInfoHashHex(ByteUtil.toHex(id(2)));
        info.setPieces(new byte[20]);
        Backend.Result<Object> submitted = new Backend.Result<>();
        DhtPeerSearcher.getInstance().submitTask(5, info, "127.0.0.2", 6881, submitted);
        // await() blocks until the submit finishes and returns the result carrying its error.
        assertEquals(RequestError.CLIENT_ERROR, submitted.await().error);
        assertTrue(submitted.message.contains("hash_check_error"));
    }

    @Test
    public void theFreeServerOfAFoundPeerIsChosen() throws Exception {
        account("vpn", true);
        try (BackendServer backend = new BackendServer(0)) {
            // Two servers differing in name, address and the price string, "5" against "0".
            backend.addVpnServer("10.0.0.1", "paid", 1194, "r", "r", "5", 1);
            backend.addVpnServer("10.0.0.2", "free", 1194, "r", "r", "0", 1);
            // The singleton is cleared so getInstance() builds a searcher for the current
            // application.
            Field instance = DhtPeerSearcher.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            // A mutable copy of the one-peer list is passed in.
            DhtPeerSearcher.getInstance().chooseBestPeer(new ArrayList<>(List.of(new PeerBean("127.0.0.1", backend.getPort(), "stub", 0L))));
            ServerConfig config = DHTApplication.getApp().getServerConfig();
            // Polls for up to 100 × 50 ms, 5 seconds, for a VPN server to be saved.
            for (int i = 0; i < 100 && config.getVpnServerIp() == null; i++) {
                Thread.sleep(50);
            }
            assertEquals("10.0.0.2", config.getVpnServerIp());
        }
    }

    @Test
    public void aBlockPastItsWindowGivesNoTarget() throws Exception {
        account("late", true);
        DigTaskScheduler scheduler = new DigTaskScheduler(DHTApplication.getApp(), 0, 0);
        // 581000 ms is 9 minutes 41 seconds before now.
        scheduler.onIndexUpdate(block(6, System.currentTimeMillis() - 581000, Set.of(ByteUtil.toHex(id(1)))), true);
        PeerTask task = scheduler.createTask(0);
        assertNull(task.getInfoHash());
        assertFalse(task.isRunning());
    }
}

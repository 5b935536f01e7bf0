/*
 * Exercises the network request classes against a local BackendServer that Backend.start sets as
 * protocol server and only peer. setUp gives each test a fresh application, the server and an
 * unlocked account; tearDown closes the server and resets the application so static singletons do
 * not carry over. Results arrive on other threads and are gathered in Backend.Result, whose await
 * fails after 20 s without an answer. The blocks served are signed by the test account, not the
 * genesis key, so several tests expect the chain to refuse them.
 */
package com.qualato.tianti.network;

import static org.junit.Assert.*;

import com.daltavo.core.transaction.api.Chain;
import com.daltavo.core.transaction.util.LedgerException;
import com.daltavo.core.wallet.Address;
import com.daltavo.core.wallet.WalletManager;
import com.google.gson.JsonObject;
import com.qualato.stub.BackendServer;
import com.qualato.tianti.bean.PeerBean;
import com.qualato.tianti.bean.ServerBean;
import com.qualato.tianti.bean.ServerCacheBean;
import com.qualato.tianti.cache.ServerCacheStore;
import com.qualato.tianti.core.DHTApplication;
import com.qualato.tianti.core.DhtPeerSearcher;
import com.qualato.tianti.database.TorrentDatabase;
import com.qualato.tianti.database.TorrentStatsDao;
import com.qualato.tianti.prefs.ServerConfig;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The backend requests of com.qualato.tianti.network against the stand-in server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class BackendRequestsTest {
    /**
     * Created in each setUp and closed in tearDown.
     */
    private BackendServer server;
    private Address account;

    @Before
    public void setUp() throws Exception {
        // Backend.start resets the application first, so the account is opened after it.
        server = Backend.start();
        account = Backend.account();
    }

    @After
    public void tearDown() throws Exception {
        // @After runs even when the test fails, so the server port is always released.
        server.close();
        Backend.reset();
    }

    @Test
    public void latestBlockFallsOverFromDeadDefaultPeerToNextPeer() throws Exception {
        ServerConfig config = DHTApplication.getApp().getServerConfig();
        // Binding and closing a socket on port 0 yields a port nothing listens on, making the
        // saved protocol server unreachable.
        try (ServerSocket dead = new ServerSocket(0)) {
            config.saveProtocolServer("127.0.0.1", dead.getLocalPort());
        }
        server.addBlocks(Backend.block(account, 7));
        Backend.Result<Map<String, String>> latest = new Backend.Result<>();
        new LatestBlockRequest().send(latest);
        // The answer came from the working peer, and the saved protocol server port was switched
        // to that peer's port.
        assertEquals("7", latest.await().value.get("index"));
        assertEquals(server.getPort(), config.getProtocolServerPort());
    }

    @Test
    public void blockUpdateRefusesForeignBlockAndEndsOnIndexError() throws Exception {
        Backend.Result<Object> upToDate = new Backend.Result<>();
        // With no blocks on the server, the sync ends without an error.
        new BlockDownloader(0, -1).startSync(upToDate);
        assertNull(upToDate.await().error);

        server.addBlocks(Backend.block(account, 0));
        Backend.Result<Object> refused = new Backend.Result<>();
        new BlockDownloader(0, -1).startSync(refused);
        // A block 0 signed by the account is refused as CLIENT_ERROR, and the chain height stays
        // at -1 as before.
        assertEquals(RequestError.CLIENT_ERROR, refused.await().error);
        assertEquals(-1, WalletManager.getInstance().getChain().getHeight());
    }

    @Test
    public void blockFileDownloadedAndItsForeignBlocksRefused() throws Exception {
        // The file for index 0 must be the two served blocks concatenated in order, b0 then b1.
        byte[] b0 = Backend.block(account, 0), b1 = Backend.block(account, 1);
        server.addBlocks(b0);
        server.addBlocks(b1);
        Backend.Result<byte[]> file = new Backend.Result<>();
        new BlockFileDownloader(0).fetchBlock(file);
        ByteArrayOutputStream both = new ByteArrayOutputStream();
        both.write(b0);
        both.write(b1);
        assertArrayEquals(both.toByteArray(), file.await().value);
        // importBlockFile must throw LedgerException; reaching fail means a block not signed by
        // the genesis key was accepted.
        try {
            WalletManager.getInstance().getChain().importBlockFile(file.value);
            fail("block signed by another key accepted");
        } catch (LedgerException expected) {
        }
        // the same file through the sync is refused too, and said so
        Backend.Result<Object> sync = new Backend.Result<>();
        new BlockDownloader(100, -1).startSync(sync);
        assertEquals(RequestError.CLIENT_ERROR, sync.await().error);
        // a file the peers don't have (404) is no block data
        Backend.Result<byte[]> missing = new Backend.Result<>();
        new BlockFileDownloader(1).fetchBlock(missing);
        // ALL_NODE_ERROR, not CLIENT_ERROR, tells a missing file apart from a refused one.
        assertEquals(RequestError.ALL_NODE_ERROR, missing.await().error);
    }

    @Test
    public void blockUpdateAtAnotherIndexThanTheServersIsAnError() throws Exception {
        // behind the genesis check: a chain that takes the block but stays at -1
        Chain chain = (Chain) Proxy.newProxyInstance(Chain.class.getClassLoader(), new Class[]{Chain.class},
                (p, m, a) -> m.getName().equals("getHeight") ? (Object) (-1) : null);
        // The proxy answers getHeight with -1 and every other call with null, and replaces
        // WalletManager's private chain by reflection for the rest of this test.
        ReflectionHelpers.setField(WalletManager.getInstance(), "chain", chain);
        server.addBlocks(Backend.block(account, 0));
        Backend.Result<Object> update = new Backend.Result<>();
        new BlockUpdateRequest(0).send(update);
        // The block was handed over but the height still reads -1 instead of 0, so the update
        // reports CLIENT_ERROR.
        assertEquals(RequestError.CLIENT_ERROR, update.await().error);
    }

    @Test
    public void submitTaskSignedAndResultStored() throws Exception {
        TorrentStatsDao tasks = (TorrentStatsDao) TorrentDatabase.getInstance().getTorrentDao();
        // The task row for ab12 is stored first so the submit has a record to update; the assert
        // below expects its state to become 0.
        tasks.insertRecord("ab12", "name", 7, System.currentTimeMillis(), 0, -100, 10, 1);
        Backend.Result<Object> first = new Backend.Result<>();
        new SubmitTaskRequest(7, new byte[20], new byte[]{1, 2}, "127.0.0.2", 6881, "ab12").send(first);
        assertNull(first.await().error);
        assertEquals(0, tasks.getRecordsByDay(new java.sql.Date(System.currentTimeMillis()).toString()).get(0).getTorrentState());
        Backend.Result<Object> late = new Backend.Result<>();
        // The same task sent again is refused as SERVER_ERROR, with the server's message passed
        // through.
        new SubmitTaskRequest(7, new byte[20], new byte[]{1, 2}, "127.0.0.2", 6881, "ab12").send(late);
        assertEquals(RequestError.SERVER_ERROR, late.await().error);
        assertTrue(late.message.startsWith("被人捷足先登"));

        JsonObject sent = server.getTasks().get(0);
        assertEquals(account.getAddress(), sent.get("account").getAsString());
        // The server received the account, a sign field of exactly 234 characters and the task's
        // ip inside data.
        assertEquals(117 * 2, sent.get("sign").getAsString().length());
        assertEquals("127.0.0.2", sent.getAsJsonObject("data").get("ip").getAsString());
    }

    @Test
    public void transferAndFeedbackAccepted() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // onSuccess is overridden and send gets null, so completion is seen only through the
        // latch.
        new TransferRequest("AQID") {
            @Override
            public void onSuccess() {
                done.countDown();
            }
        }.send(null);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // The byteArray string reaches the server unchanged inside data.
        assertEquals("AQID", server.getTransfers().get(0).getAsJsonObject("data").get("byteArray").getAsString());

        Backend.Result<Object> feedback = new Backend.Result<>();
        new FeedbackRequest("uncaught_exception", "java.lang.IllegalStateException").send(feedback);
        assertNull(feedback.await().error);
        JsonObject report = server.getErrorReports().get(0).getAsJsonObject("data");
        assertEquals("java.lang.IllegalStateException", report.get("error").getAsString());
        // The report carries a 40-character address alongside the error text.
        assertEquals(40, report.get("address").getAsString().length());
    }

    @Test
    public void transferToAnAccountThatCannotBeFoundIsNotSent() throws Exception {
        Backend.Result<Object> sent = new Backend.Result<>();
        // A null argument must fail as CLIENT_ERROR instead of producing a request the server
        // records.
        new TransferRequest(null).send(sent);
        assertEquals(RequestError.CLIENT_ERROR, sent.await().error);
    }

    @Test
    public void serverErrorReplyReported() throws Exception {
        Backend.Result<Object> noVersion = new Backend.Result<>();
        // The server answers with an error reply, and its message no_version reaches the callback
        // as SERVER_ERROR.
        new AppUpdateRequest<Void>(DHTApplication.getApp()).send(noVersion);
        assertEquals(RequestError.SERVER_ERROR, noVersion.await().error);
        assertEquals("no_version", noVersion.message);
    }

    @Test
    public void vpnServerListChosenAndCached() throws Exception {
        server.addVpnServer("0.0.0.0", "free", 1080, "区域", "Region", "0", 3);
        server.addVpnServer("127.0.0.3", "paid", 1081, "区域", "Region", "5", 1);
        ServerConfig config = DHTApplication.getApp().getServerConfig();
        DhtPeerSearcher.getInstance().chooseBestPeer(new ArrayList<>(Arrays.asList(new PeerBean("127.0.0.1", server.getPort(), "stand-in", 0L))));
        // Choosing runs in the background; this polls up to 200 × 50 ms = 10 s until a VPN server
        // ip is saved.
        for (int i = 0; i < 200 && config.getVpnServerIp() == null; i++) {
            Thread.sleep(50);
        }
        ServerBean chosen = config.loadServer();
        assertEquals("127.0.0.1", chosen.getIp());
        assertEquals(1080, chosen.getPort());
        ServerCacheStore cache = TorrentDatabase.getInstance().getServerCacheDao();
        // The first insert returns a row id other than -1; inserting the same server again returns
        // -1, so it is not stored twice.
        assertNotEquals(-1, cache.insertServer(new ServerCacheBean(chosen, System.currentTimeMillis(), 0L, 0, 0)));
        assertEquals(-1, cache.insertServer(new ServerCacheBean(chosen, System.currentTimeMillis(), 0L, 0, 0)));
    }
}

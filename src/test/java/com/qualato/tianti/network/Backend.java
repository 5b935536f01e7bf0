package com.qualato.tianti.network;

import static org.junit.Assert.assertTrue;

import com.daltavo.core.transaction.api.ChainConstants;
import com.daltavo.core.wallet.Address;
import com.daltavo.core.wallet.WalletAddress;
import com.daltavo.core.wallet.WalletManager;
import com.qualato.stub.BackendServer;
import com.qualato.tianti.WalletFixture;
import com.qualato.tianti.bean.PeerBean;
import com.qualato.tianti.cache.ResultCallback;
import com.qualato.tianti.core.DHTApplication;
import com.qualato.tianti.prefs.ServerConfig;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: the stand-in backend on 127.0.0.1 with the app's settings pointed at it, an unlocked
 * account, and a blocking ResultCallback. Robolectric makes a new application per test but keeps
 * static fields, so the one-per-process guards and singletons that hold the last application are
 * cleared before and after each test that uses them.
 */
public class Backend {
    public static BackendServer start() throws Exception {
        // Reset comes first, so the address and peers are saved into the fresh application that
        // the test goes on to use.
        reset();
        BackendServer server = new BackendServer(0);
        ServerConfig config = DHTApplication.getApp().getServerConfig();
        config.saveProtocolServer("127.0.0.1", server.getPort());
        config.savePeers(Arrays.asList(new PeerBean("127.0.0.1", server.getPort(), "stand-in", 0L)));
        return server;
    }

    public static void reset() throws Exception {
        WalletFixture.newApplication();
    }

    /** A new account (invited by the genesis account), unlocked, its pass key saved as the app does. */
    public static Address account() throws Exception {
        WalletManager wm = WalletManager.getInstance();
        // The wallet root is passed with a trailing "/".
        String root = Files.createTempDirectory("wallet").toString() + "/";
        assertTrue(wm.openWallet(root));
        byte[] inviter = wm.importAccount(Address.encodeAddress(ChainConstants.GENESIS_HASH)).getKeyPair().getAddress();
        Address account = wm.createAccount("secret1", inviter, 7);
        assertTrue(wm.unlockAccount(root, account.getAddress(), WalletAddress.deriveKey("secret1")));
        // Without the saved pass key, the app would not see the account as unlocked.
        DHTApplication.getApp().getKeyStore().saveAccount(account.getAddress(), WalletAddress.deriveKey("secret1"));
        return account;
    }

    /** One block record (empty body) signed by the given account, not by the genesis key. */
    public static byte[] block(Address signer, int index) throws Exception {
        // The fixed fields take 2 + 4 + 32 + 32 + 8 = 78 bytes, leaving 117 for the signature. A
        // longer signature throws BufferOverflowException.
        ByteBuffer head = ByteBuffer.allocate(195);
        head.putShort((short) 1).putInt(index).put(new byte[32])
                .put(java.security.MessageDigest.getInstance("SHA-256").digest()).putLong(System.currentTimeMillis());
        // The whole 195-byte array is signed, the 78 filled bytes followed by zeros.
        head.put(signer.getKeyPair().sign(WalletAddress.deriveKey("secret1"), head.array()));
        // The result is 8 + 195 + 8 = 211 bytes. The second int, 203, counts the header plus the
        // two trailing zero ints.
        return ByteBuffer.allocate(8 + 195 + 8).putInt(2014112218).putInt(195 + 8).put(head.array()).putInt(0).putInt(0).array();
    }

    /**
     * One answer, success or error, releases await. The fields are set before countDown, so
     * await's caller sees them.
     */
    public static class Result<T> implements ResultCallback<T> {
        private final CountDownLatch done = new CountDownLatch(1);
        public T value;
        public RequestError error;
        public String message;

        @Override
        public void onSuccess(T t) {
            value = t;
            done.countDown();
        }

        @Override
        public void onError(RequestError e, String m) {
            error = e;
            message = m;
            done.countDown();
        }

        public Result<T> await() throws InterruptedException {
            // The test fails with "no answer" if neither callback comes within 20 s.
            assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }
}

package com.qualato.tianti;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.daltavo.core.transaction.api.LedgerTransaction;
import com.daltavo.core.transaction.api.Block;
import com.daltavo.core.transaction.api.BlockBody;
import com.daltavo.core.transaction.api.BlockHeader;
import com.daltavo.core.transaction.util.LedgerException;
import com.daltavo.core.wallet.Address;
import com.daltavo.core.wallet.WalletAddress;
import com.daltavo.core.wallet.WalletManager;
import com.daltavo.transaction.SpendEntry;
import com.daltavo.transaction.Transaction;
import com.daltavo.transaction.TransactionOutput;
import com.qualato.stub.BackendServer;
import com.qualato.tianti.core.DHTApplication;
import com.qualato.tianti.core.NodeCallback;
import com.qualato.tianti.database.TorrentDatabase;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Test set-up shared by the screen tests: a wallet resumed at checkpoint 100 (height 99) with the
 * app's own callback, one unlocked account (password "secret1"), and outputs given to it behind
 * the genesis check, as WalletManagerTest does.
 */
public class WalletFixture {

    /**
     * Robolectric makes a new application for each test but keeps static fields: the prefs classes'
     * one-instance-per-process guards and the singletons that hold the last application are cleared.
     */
    public static void newApplication() throws Exception {
        com.qualato.tianti.storage.ToastUtil.showEnabled = true; // a paused BaseActivity of an earlier test leaves it off
        // Classes are named as strings, so a renamed class fails at Class.forName. Only static
        // fields named exactly "initialized" or "instance" are reset: booleans to false,
        // everything else to null.
        for (String c : new String[]{"com.qualato.tianti.prefs.ServerConfig", "com.qualato.tianti.prefs.AccountPrefs",
                "com.qualato.tianti.prefs.SettingPrefs", "com.qualato.tianti.prefs.DigPrefs", "com.qualato.tianti.prefs.VpnPrefs",
                "com.qualato.tianti.database.TorrentDatabase", "com.qualato.tianti.core.DhtPeerSearcher",
                "com.daltavo.core.wallet.WalletManager", "com.daltavo.transaction.ReadBlockStore"}) {
            for (java.lang.reflect.Field f : Class.forName(c).getDeclaredFields()) {
                if (f.getName().equals("initialized") || f.getName().equals("instance")) {
                    f.setAccessible(true);
                    f.set(null, f.getType() == boolean.class ? (Object) false : null);
                }
            }
        }
    }

    public static Address openAccount() throws Exception {
        // Reset first, so the wallet singletons are made against this test's application.
        newApplication();
        WalletManager wm = WalletManager.getInstance();
        // A new folder on every call, because the lock on the previous folder is never released.
        String root = java.nio.file.Files.createTempDirectory("wallet") + "/"; // blocks.lock stays held for the JVM
        assertTrue(wm.openWallet(root));
        // Only a chain that isn't loaded yet is loaded, resuming from saved block 100.
        if (!wm.getChain().isLoaded()) {
            TorrentDatabase.getInstance().getBlockInfoDao().saveBlock(100, null);
            wm.loadWallet(root, new NodeCallback());
        }
        // The imported initial account's address is passed to createAccount as the inviter.
        byte[] inviter = wm.importAccount(DHTApplication.DHT_INITIAL_ACCOUNT).getKeyPair().getAddress();
        Address account = wm.createAccount("secret1", inviter, 7);
        // The same derived key unlocks the account and is saved in the key store, so screens can
        // unlock it again.
        assertTrue(wm.unlockAccount(root, account.getAddress(), WalletAddress.deriveKey("secret1")));
        DHTApplication.getApp().getKeyStore().saveAccount(account.getAddress(), WalletAddress.deriveKey("secret1"));
        return account;
    }

    /** Sets the chain's head to a block made now, as an accepted block would; null sets it back. */
    public static void setHead(Block head) throws Exception {
        // Set through reflection on BlockStore's field; the chain must be a BlockStore.
        java.lang.reflect.Field last = com.daltavo.transaction.BlockStore.class.getDeclaredField("lastBlock");
        last.setAccessible(true);
        last.set(WalletManager.getInstance().getChain(), head);
    }

    public static void pointAt(BackendServer server) {
        RuntimeEnvironment.getApplication().getSharedPreferences("server_config", Context.MODE_PRIVATE).edit()
                .putString("protocol_server_host", "127.0.0.1").putInt("protocol_server_port", server.getPort())
                .putString("search_server_host", "127.0.0.1").putInt("search_server_port", server.getPort()).commit();
    }

    /** Puts the activity on top, where ToastUtil looks before it shows a toast. */
    public static void onTop(android.app.Activity activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    public static String lastToast() {
        // Lets a toast that has been posted but not yet shown appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Null when no toast has been shown or the toast has no custom view.
        View view = ShadowToast.getLatestToast() == null ? null : ShadowToast.getLatestToast().getView();
        return view == null ? null : ((TextView) view.findViewById(AppResources.IdRes.toast_universal_message_text)).getText().toString();
    }

    /** A block at blockIndex whose header and body answer through the given handler. */
    public static Block block(int blockIndex, long time, BlockBody body) {
        // The header answers only getBlockIndex and getCreationTime; every other method returns
        // null.
        BlockHeader header = (BlockHeader) Proxy.newProxyInstance(BlockHeader.class.getClassLoader(),
                new Class[]{BlockHeader.class}, (p, m, a) -> m.getName().equals("getBlockIndex") ? (Object) blockIndex
                        : m.getName().equals("getCreationTime") ? (Object) time : null);
        // getHeader returns the header; every other method of the block returns the body.
        return (Block) Proxy.newProxyInstance(Block.class.getClassLoader(), new Class[]{Block.class},
                (p, m, a) -> m.getName().equals("getHeader") ? header : body);
    }

    /**
     * Next block index for replay(). It starts at 50 and only increases, so each replayed
     * transaction gets its own block.
     */
    static int paidBlock = 50;

    /** Replays one transaction paying the amounts to the account, as the only one of a block below 99. */
    public static void pay(Address to, long... amounts) throws Exception {
        TransactionOutput[] outs = new TransactionOutput[amounts.length];
        for (int i = 0; i < amounts.length; i++) {
            outs[i] = new TransactionOutput(amounts[i], to.getKeyPair().getAddress());
        }
        // No inputs and a fee of 0: the outputs appear from nothing, and the amounts can be any
        // values.
        replay(Transaction.create(new SpendEntry[0], outs, 0, (short) 3, null));
    }

    /** Replays the transaction, as the only one of a block below 99. */
    public static void replay(Transaction transaction) throws Exception {
        int blockIndex = paidBlock++;
        java.io.ByteArrayOutputStream buff = new java.io.ByteArrayOutputStream();
        // Written out and parsed back, so the transaction carries its block index and position 0
        // as one read from a block would.
        transaction.writeTo(new java.io.DataOutputStream(buff), false);
        Transaction parsed = new Transaction(new java.io.DataInputStream(new java.io.ByteArrayInputStream(buff.toByteArray())), blockIndex, 0);
        BlockBody body = (BlockBody) Proxy.newProxyInstance(BlockBody.class.getClassLoader(),
                new Class[]{BlockBody.class}, (p, m, a) -> new LedgerTransaction[]{parsed});
        WalletManager.getInstance().onBlockAdded(block(blockIndex, 0, body), false);
    }
}

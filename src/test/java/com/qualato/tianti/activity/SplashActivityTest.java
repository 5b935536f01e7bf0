/*
 * Drives SplashActivity under Robolectric through its startup branches: launch and layout, a fresh
 * install that asks for permissions and hands off to login, a VPN already running, a saved account
 * that unlocks and goes home, and a backend that can't be reached. Shared helpers point the app at
 * a local BackendServer, create and unlock a wallet account, mark an activity as top of the task
 * list, and pump the main looper while real network and search threads work. Each test starts from
 * reset(), and one calls it again mid-test to start a new application over data it has just
 * written.
 */
package com.qualato.tianti.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calrilix.core.net.CompactNode;
import com.daltavo.core.transaction.api.ChainConstants;
import com.daltavo.core.wallet.Address;
import com.daltavo.core.wallet.WalletAddress;
import com.daltavo.core.wallet.WalletManager;
import com.qualato.stub.BackendServer;
import com.qualato.tianti.AppResources;
import com.qualato.tianti.WalletFixture;
import com.qualato.tianti.bean.PeerBean;
import com.qualato.tianti.core.DHTApplication;
import com.qualato.tianti.core.PersistentDhtServer;
import com.qualato.tianti.database.TorrentDatabase;
import com.qualato.tianti.network.RequestError;
import com.qualato.tianti.cache.ResultCallback;
import com.qualato.tianti.storage.ToastUtil;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Robolectric makes a new application per test but keeps static fields: the one-per-process
     * guards and the singletons that hold the last application or wallet are cleared.
     */
    @Before
    public void freshProcess() throws Exception {
        reset();
    }

    /**
     * Static so a test can call it part-way through, as savedAccountIsUnlockedAtStartAndGoesHome
     * does after saving an account and a block; that test relies on the saved account surviving
     * the new application.
     */
    static void reset() throws Exception {
        WalletFixture.newApplication();
    }

    /** The stand-in backend, set as the protocol server, reporting one (unsigned) latest block. */
    static BackendServer backend(int index) throws Exception {
        // The real port is read back with getPort() and handed to the server config rather than
        // assumed.
        BackendServer server = new BackendServer(0);
        // Big-endian fields that fill the buffer exactly, 4 + 4 + 2 + 4 + 64 + 8 = 86 bytes, so
        // array() carries no trailing padding; the block index sits at bytes 10 to 13, and the
        // last eight bytes are the current time in milliseconds.
        server.addBlocks(ByteBuffer.allocate(86).putInt(2014112218).putInt(78).putShort((short) 1).putInt(index)
                .put(new byte[64]).putLong(System.currentTimeMillis()).array());
        // The splash asks this host and port, so the index passed in (5 or 99 in the tests) is the
        // one the app later reports.
        DHTApplication.getApp().getServerConfig().saveProtocolServer("127.0.0.1", server.getPort());
        return server;
    }

    /** A new account under the genesis inviter, saved and unlocked as LoginActivity does. */
    static Address account(String password) {
        WalletManager wm = WalletManager.getInstance();
        // The same root string, with its trailing slash, goes to openWallet and unlockAccount, so
        // both work on one wallet directory.
        String root = RuntimeEnvironment.getApplication().getFilesDir().getPath() + "/";
        // createAccount and importAccount below need an open wallet, so this must succeed first.
        assertTrue(wm.openWallet(root));
        Address account = wm.createAccount(password, wm.importAccount(DHTApplication.DHT_INITIAL_ACCOUNT).getKeyPair().getAddress(), 7);
        // The derived key goes into the app key store, which a later start uses to unlock the
        // account with no password; savedAccountIsUnlockedAtStartAndGoesHome checks exactly that.
        DHTApplication.getApp().getKeyStore().saveAccount(account.getAddress(), WalletAddress.deriveKey(password));
        assertTrue(wm.unlockAccount(root, account.getAddress(), WalletAddress.deriveKey(password)));
        return account;
    }

    /** ToastUtil shows a toast only for the activity on top of the task list. */
    static void onTop(Class<? extends Activity> activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // A single task whose top activity is the given class; setTasks replaces the whole task
        // list the shadowed ActivityManager reports.
        task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), activity);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    /** Runs the main looper (and its clock) until the condition holds; network and search threads are real. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 150 rounds of 100 ms looper time plus 100 ms real sleep, about 15 seconds of
        // wall time; running out is not a failure here, so the caller's assertions must catch a
        // condition that never held.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            // idleFor advances the looper clock so delayed posts run, while the sleep gives the
            // real background threads time to reply.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // Runs whatever the last round or the satisfied condition left posted, so callers see the
        // UI in its settled state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherStartsUnderTheAppAndShowsItsLayout() {
        // The Robolectric application is the app's own DHTApplication, so later getApp() calls
        // reach the instance the activity uses.
        assertTrue(RuntimeEnvironment.getApplication() instanceof DHTApplication);
        // setup() drives the activity through create, start and resume, so the layout is inflated
        // and visible.
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(activity.findViewById(AppResources.IdRes.splash_invite));
        assertNotNull(((TextView) activity.findViewById(AppResources.IdRes.loading_info)).getText());
    }

    @Test
    public void freshStartAsksForPermissionsThenOpensCreateAccountAtTheLatestBlock() throws Exception {
        try (BackendServer server = backend(5)) {
            // Two saved peers on other loopback addresses but the same port, giving the splash
            // more than one peer to ask for the latest block.
            DHTApplication.getApp().getServerConfig().savePeers(Arrays.asList(
                    new PeerBean("127.0.0.2", server.getPort(), "a", 0L), new PeerBean("127.0.0.3", server.getPort(), "b", 0L)));
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // The first dialog shown is the permission prompt; its positive button triggers the
            // request checked next.
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.findViewById(AppResources.IdRes.dialog_universal_positive_button).performClick();
            // Both permissions are requested in a single call, in this order.
            assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    shadowOf(splash).getLastRequestedPermission().requestedPermissions);
            // An intent with no component is popped and the wait goes on: getNextStartedActivity()
            // returns that same non-null intent, which keeps the condition false, so only an
            // explicit activity start ends the wait.
            waitUntil(() -> { // the permission requests go first
                Intent next = shadowOf(splash).peekNextStartedActivity();
                return next != null && (next.getComponent() != null || shadowOf(splash).getNextStartedActivity() == null);
            });
            Intent login = shadowOf(splash).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
            // open_mode 2 is the value the splash sends for a fresh start, and lastBlockIndex 5 is
            // the index backend(5) reported.
            assertEquals(2, login.getIntExtra("open_mode", 0));
            assertEquals(5, login.getIntExtra("lastBlockIndex", 0));
            assertEquals(DHTApplication.DHT_INITIAL_ACCOUNT, login.getStringExtra("invite_account"));
            View buttons = splash.findViewById(AppResources.IdRes.splash_button_linear);
            assertEquals(View.VISIBLE, buttons.getVisibility());

            // once the index is accepted, a later reply or failure from another peer asks no further peer
            ResultCallback<Map<String, String>> replies = ReflectionHelpers.getField(splash, "lastBlockCallback");
            replies.onSuccess(Map.of("index", "5", "blockTime", String.valueOf(System.currentTimeMillis())));
            replies.onError(RequestError.NET_ERROR, "timeout");

            // back from login with an account: the chain loads on its own thread, then shows its progress
            shadowOf(splash).receiveResult(login, 852, null);
            // Still visible straight after the result, because the chain loads on another thread;
            // the wait below ends only once it hides them, and INVISIBLE, not GONE, is expected.
            assertEquals(View.VISIBLE, buttons.getVisibility());
            waitUntil(() -> buttons.getVisibility() != View.VISIBLE);
            assertEquals(View.INVISIBLE, buttons.getVisibility());
        }
    }

    @Test
    public void runningVpnHandsOffToHomeAndAsksNoServer() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network vpn = ShadowNetwork.newInstance(7);
        // A connected network of TYPE_VPN, plus capabilities with TRANSPORT_VPN below, so the VPN
        // shows through both the NetworkInfo and the NetworkCapabilities APIs.
        shadowOf(cm).addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(vpn, caps);
        // Only create() is run, so the hand-off to HomeActivity and finish() both happen inside
        // onCreate.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The block client field staying null shows that no request for the latest block was made.
        assertNull(ReflectionHelpers.getField(splash, "lastBlockClient"));
    }

    @Test
    public void savedAccountIsUnlockedAtStartAndGoesHome() throws Exception {
        Address saved = account("secret1");
        // Saved before reset() so the restarted application finds both the account and a stored
        // block at index 100.
        TorrentDatabase.getInstance().getBlockInfoDao().saveBlock(100, new byte[32]);
        reset();
        try (BackendServer server = backend(99)) {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // Checked straight after setup, with no waiting, so the saved account is unlocked
            // synchronously during startup.
            assertEquals(saved.getAddress(), WalletManager.getInstance().getCurrentAccount().getAddress());
            waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
            assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
            assertTrue(splash.isFinishing());
            // The height equals the 99 the server reported, not the 100 saved before the restart.
            assertEquals(99, WalletManager.getInstance().getChain().getHeight());
        }
    }

    @Test
    public void unreachableBackendFallsBackToTheDhtSearchThenShowsTheNetworkErrorAndRetries() throws Exception {
        BackendServer closed = new BackendServer(0);
        // Closed before use, so connections to its port find nothing listening.
        closed.close();
        DHTApplication.getApp().getServerConfig().saveProtocolServer("127.0.0.1", closed.getPort());
        // a DHT node that never answers, so the search runs on without finding a server
        PersistentDhtServer.getInstance().onNodeFound(new CompactNode("127.0.0.1", closed.getPort(), ChainConstants.GENESIS_HASH));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View netError = splash.findViewById(AppResources.IdRes.splash_net_error);
        TextView info = splash.findViewById(AppResources.IdRes.loading_info);
        // The loading label first switches to its node-search text; only after that search gives
        // up does the error view appear.
        waitUntil(() -> info.getText().toString().startsWith("正在搜索节点"));
        waitUntil(() -> netError.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, netError.getVisibility());
        // No activity started, since neither the backend nor the search produced a server.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        assertTrue(splash.findViewById(AppResources.IdRes.loading_btn).isShown());
        // The retry button hides the error view and shows the state row again.
        splash.findViewById(AppResources.IdRes.loading_btn).performClick();
        waitUntil(() -> netError.getVisibility() != View.VISIBLE);
        assertFalse(netError.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, splash.findViewById(AppResources.IdRes.splash_state_linear).getVisibility());
    }
}

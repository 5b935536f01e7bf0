/*
 * Drives the dig page inside a real HomeActivity under Robolectric against a local BackendServer,
 * and a RandomLayout on a bare Activity. The first test runs one session in a fixed order: a start
 * refused on mobile data, a block with three hashes, a start once non-Wi-Fi is allowed, counted
 * digs becoming jewels, a lost network pausing rows and broadcasting, a stop, the no-block banner
 * and its refresh, then teardown. Each step relies on the prefs and page state the one before
 * left, so the steps cannot be reordered. waitFor advances paused main-looper time while also
 * sleeping real time, so background threads can progress.
 */
package com.qualato.tianti.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daltavo.core.transaction.api.BlockBody;
import com.qualato.stub.BackendServer;
import com.qualato.tianti.AppResources;
import com.qualato.tianti.WalletFixture;
import com.qualato.tianti.activity.HomeActivity;
import com.qualato.tianti.core.DHTApplication;
import com.qualato.tianti.prefs.DigPrefs;
import com.qualato.tianti.prefs.SettingPrefs;
import com.qualato.tianti.view.RandomLayout;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The dig page as HomeActivity shows it (page 1), with the backend stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class NewDigFragmentTest {
    /**
     * Collects the bundle of every local broadcast on the notification action, appended by the
     * receiver the first test registers; JUnit makes a new instance per test, so the list starts
     * empty each time.
     */
    final List<Bundle> notifications = new ArrayList<>();

    /**
     * Polls up to seconds*10 rounds, each running 100 ms of queued main-looper work and sleeping
     * 100 ms of wall time; for example seconds=10 allows 100 rounds. The final assert checks the
     * condition once more, so a condition met on the last round passes and one never met fails.
     */
    static void waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void digStartsOnAllowedNetworkShowsTasksJewelsBannerAndNotifies() throws Exception {
        // Port 0 lets the server pick a free port; try-with-resources closes it even when an
        // assertion fails.
        try (BackendServer server = new BackendServer(0)) {
            Context app = RuntimeEnvironment.getApplication();
            // The settings and account are prepared before HomeActivity is built, because setup()
            // runs its create, start and resume with whatever state exists at that moment.
            WalletFixture.pointAt(server);
            WalletFixture.openAccount();
            // Registered before the activity exists so that no notification sent during setup or
            // later is missed.
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    notifications.add(intent.getBundleExtra("data"));
                }
            }, new IntentFilter("com.monitor.dht.NotificationReceiver"));
            ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
            HomeActivity home = controller.get();
            // The cast fails at once if page 1 is not a NewDigFragment.
            NewDigFragment dig = (NewDigFragment) home.getFragment(1);
            WalletFixture.onTop(home);
            // Switching to the dig tab shows the page, so its views can be looked up and clicked.
            home.findViewById(AppResources.IdRes.rb_dug).performClick();
            View page = dig.getView();
            Button start = page.findViewById(AppResources.IdRes.fragment_dig_start_button);
            SettingPrefs prefs = DHTApplication.getApp().getPrefs();

            // Robolectric's active network is mobile data: refused until allowed
            start.performClick();
            assertFalse(prefs.isTaskRunning());
            assertEquals(app.getString(AppResources.StringRes.fragment_dig_start), start.getText());
            assertEquals(app.getString(AppResources.StringRes.dig_mining_stop), WalletFixture.lastToast());

            // a block with three hashes to dig, given to the page behind the genesis check
            BlockBody body = (BlockBody) Proxy.newProxyInstance(BlockBody.class.getClassLoader(), new Class[]{BlockBody.class},
                    (p, m, a) -> new HashSet<>(Arrays.asList("0123456789abcdef0123456789abcdef01234567",
                            "1123456789abcdef0123456789abcdef01234567", "2123456789abcdef0123456789abcdef01234567")));
            // The proxy answers every BlockBody method with the same three-hash set, whatever
            // method is called.
            dig.onBlockAdded(WalletFixture.block(4096, System.currentTimeMillis(), body), true);
            // The network is still mobile data, so the same click only starts the task once
            // non-Wi-Fi is allowed.
            prefs.setAllowNonWifi(true);
            start.performClick();
            assertTrue(prefs.isTaskRunning());
            assertEquals(app.getString(AppResources.StringRes.fragment_dig_stop), start.getText());
            RecyclerView tasks = page.findViewById(AppResources.IdRes.fragment_dig_task_list);
            // One row per configured thread, so the expected count follows the prefs instead of a
            // fixed number.
            assertEquals(prefs.getThreadCount(), tasks.getAdapter().getItemCount());

            // three digs counted: three jewels join the head jewel
            RandomLayout jewels = page.findViewById(AppResources.IdRes.fragment_dig_random_view);
            // The count goes straight into the data store, not through the page, so the layout
            // must pick it up by itself; with the head child, four children are awaited.
            DHTApplication.getApp().getDataStore().saveDigCount(3, 3);
            waitFor(() -> jewels.getChildCount() == 4, 10);

            // the network goes: the dig engine tells the page, which pauses the rows and notifies
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            String paused = app.getString(AppResources.StringRes.dig_break_mining);
            // Both operation 100 and the title must match, so a notification with the same
            // operation but another title does not count.
            waitFor(() -> notifications.stream().anyMatch(b -> b.getInt("operation") == 100
                    && app.getString(AppResources.StringRes.dig_stop_mining).equals(b.getString("title"))), 10);
            // getChildAt(0) is null until the RecyclerView has laid out a row, hence the
            // child-count check first.
            waitFor(() -> tasks.getChildCount() > 0 && ((TextView) tasks.getChildAt(0)
                    .findViewById(AppResources.IdRes.item_dig_info_node_text)).getText().toString().contains(paused), 5);
            TextView time = tasks.getChildAt(0).findViewById(AppResources.IdRes.item_dig_info_time_text);
            assertTrue(time.getHeight() >= time.getLineHeight()); // the row's last line is not cut off
            assertTrue(tasks.getBottom() <= start.getTop() && start.getBottom() <= page.getHeight()); // buttons on screen

            // Only notifications after this point are searched, so the earlier operation 100
            // broadcast cannot satisfy the check for -100.
            int sent = notifications.size();
            start.performClick();
            assertFalse(prefs.isTaskRunning());
            waitFor(() -> notifications.subList(sent, notifications.size()).stream().anyMatch(b -> b.getInt("operation") == -100), 2);

            // no block for 10.5 minutes: HomeActivity's check shows the banner; tapping it refreshes
            waitFor(() -> page.findViewById(AppResources.IdRes.not_connected_hit_text) != null
                    && page.findViewById(AppResources.IdRes.not_connected_hit_text).isShown(), 30);
            // Looked up again after the wait because the banner view may only exist once shown;
            // the tap goes to its parent container.
            TextView hint = page.findViewById(AppResources.IdRes.not_connected_hit_text);
            ((View) hint.getParent()).performClick();
            // The loading text is set at once on tap; the wait then expects it to change to the
            // refresh-failed text, not to any success text.
            assertEquals(app.getString(AppResources.StringRes.dig_not_connect_loading), hint.getText().toString());
            waitFor(() -> !hint.getText().toString().equals(app.getString(AppResources.StringRes.dig_not_connect_loading)), 15);
            assertEquals(app.getString(AppResources.StringRes.dig_not_connect_refresh_failed), hint.getText().toString());

            // a block, then the page goes within 2 s: the stats reload it queued goes with it
            dig.onBlockAdded(WalletFixture.block(4097, System.currentTimeMillis(), body), true);
            // Pausing, stopping and destroying right after the block, then running 3 s of looper
            // time, lets whatever the page queued run after destruction; the test passes as long
            // as that does not throw.
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
    }

    /** The jewels on a page of their own: each row inside the view, a jewel counted during a collect stays, the head frees its slot. */
    @Test
    public void jewelsStayInsideTheViewAndKeepTheirSlots() throws Exception {
        // A fresh application, so counts saved by another test do not reach this layout.
        WalletFixture.newApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RandomLayout jewels = new RandomLayout(activity);
        activity.setContentView(jewels);
        jewels.setData(1024, "1 KB");
        DigPrefs counts = DHTApplication.getApp().getDataStore();
        counts.saveDigCount(10, 10);
        // Ten digs are saved first, then onCountChanged makes the layout read them.
        jewels.onCountChanged();
        // the eleventh is counted while the ten fly into the head (from about 2.5 s, for 1.2 s)
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            counts.saveDigCount(11, 11);
            jewels.onCountChanged();
        }, 2600);
        // Five seconds covers the delayed count at 2.6 s and the gather that ends near 3.7 s (2.5
        // s + 1.2 s).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Read by reflection as row, column and three ints per slot: the checks use index 1 as a
        // top offset and sum index 2 as a taken flag.
        int[][][] slots = ReflectionHelpers.getField(jewels, "slots");
        // The last slot of the first row plus one jewel's height must end within the layout, so
        // that jewel is not drawn past the bottom.
        assertTrue(slots[0][slots[0].length - 1][1] + jewels.getChildAt(1).getHeight() <= jewels.getHeight());
        // Only the eleventh jewel stays visible; the ten counted before were gathered into the
        // head.
        assertEquals(1, shownJewels(jewels));

        // the head moves at each gather; only its slot and the one jewel's stay taken
        for (int i = 0; i < 3; i++) {
            // Three gathers, each given 3 s of looper time to finish before the next starts.
            jewels.playGatherAnimation();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        assertEquals(1, shownJewels(jewels));
        // Exactly two slots stay taken, the head's and the visible jewel's, so slots left by
        // gathered jewels must be cleared.
        assertEquals(2, Arrays.stream(slots).flatMap(Arrays::stream).mapToInt(slot -> slot[2]).sum());
    }

    /**
     * Counts visible children from index 1, skipping the head at index 0; invisible or gone jewels
     * are not counted.
     */
    private static int shownJewels(RandomLayout jewels) {
        int shown = 0;
        for (int i = 1; i < jewels.getChildCount(); i++) { // child 0 is the head
            shown += jewels.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return shown;
    }
}

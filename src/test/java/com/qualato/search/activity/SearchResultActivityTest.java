package com.qualato.search.activity;

import static com.qualato.search.SearchStandIn.onTop;
import static com.qualato.search.SearchStandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.arch.core.executor.TaskExecutor;
import androidx.recyclerview.widget.RecyclerView;

import com.qualato.search.SearchStandIn;
import com.qualato.search.adapter.MyPagedListAdapter;
import com.qualato.stub.BackendServer;
import com.qualato.tianti.AppResources;
import com.qualato.tianti.storage.ToastUtil;
import com.qualato.torrent.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The paging fetches are queued here and run newest first, so a stale list would come last. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer server;
    private final List<Runnable> fetches = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server = SearchStandIn.start(tmp.getRoot());
        ArchTaskExecutor.getInstance().setDelegate(new TaskExecutor() {
            @Override public void executeOnDiskIO(Runnable r) { fetches.add(r); }
            @Override public void postToMainThread(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
            @Override public boolean isMainThread() { return Looper.myLooper() == Looper.getMainLooper(); }
        });
    }

    @After
    public void stop() {
        ArchTaskExecutor.getInstance().setDelegate(null);
        server.close();
    }

    /** Runs the queued fetches, then lets the adapter's list diffing (its own thread) land. */
    private void fetch() throws InterruptedException {
        // The loop ends only after ten rounds in a row with nothing queued, because each run
        // resets settle to zero; each round idles the looper 50 ms and sleeps 20 ms, so the quiet
        // tail lasts about 700 ms.
        for (int settle = 0; settle < 10; settle++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (!fetches.isEmpty()) {
                // The newest queued fetch is removed and run first.
                fetches.remove(fetches.size() - 1).run();
                settle = 0;
            }
            Thread.sleep(20);
        }
    }

    /** Opened over Home, whose pause turned toasts off; its toasts show (a slow first load may meet the ten-second timeout). */
    private static ActivityController<SearchResultActivity> open(String term) {
        ToastUtil.showEnabled = false;
        ActivityController<SearchResultActivity> controller = Robolectric.buildActivity(SearchResultActivity.class,
                new Intent().putExtra("search_content", term));
        onTop(controller.get());
        return controller;
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private static String first(RecyclerView list) {
        // The adapter's current paged list is read rather than the view holders, so rows that are
        // not laid out can still be checked.
        return ((MyPagedListAdapter) list.getAdapter()).getCurrentList().get(0).getName();
    }

    @Test
    public void keywordSearchPagesOnScrollMasksNamesAndEndsWithFooter() throws Exception {
        SearchResultActivity activity = open("film").setup().get();
        fetch();
        RecyclerView list = activity.findViewById(R.id.rv_result);
        // Default order is by score, highest first, so film-25 leads with its sensitive word
        // masked.
        assertEquals("film-25 *******", text(list, 0, R.id.resource_name));
        assertEquals("25.0", text(list, 0, R.id.tv_score));
        // Each scroll to the last row asks for a further page; after all 25 records a footer row
        // is appended, for 26 items.
        for (int i = 0; i < 3; i++) {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            fetch();
        }
        assertEquals(26, list.getAdapter().getItemCount());
        assertEquals("film-01", text(list, 24, R.id.resource_name));
        assertEquals(activity.getString(R.string.is_to_bottom), text(list, 25, R.id.tv_bottom));
    }

    @Test
    public void sortByTimeAndSizeShowsOnlyTheNewOrder() throws Exception {
        // The activity is only created, and time sort is chosen before it starts, so its first
        // fetch already uses time order.
        ActivityController<SearchResultActivity> controller = open("film").create();
        RecyclerView list = controller.get().findViewById(R.id.rv_result);
        controller.get().findViewById(R.id.tv_sort_date).performClick();
        controller.start().resume().visible();
        fetch();
        // film-01 has the latest creation day, 26 - 1 = 25, so time order is newest first.
        assertEquals("film-01", first(list));
        controller.get().findViewById(R.id.tv_sort_size).performClick();
        fetch();
        // film-07 is the largest at 7 * 7 mod 25 + 1 = 25 MB, and no other record reaches 25, so
        // size order is largest first.
        assertEquals("film-07", first(list));
    }

    @Test
    public void noResultsAndUnreachableServerEndWithNoResultToast() throws Exception {
        // "nothing" matches no record, so this search returns an empty result.
        SearchResultActivity none = open("nothing").setup().get();
        fetch();
        // Closing the server before the second search makes it unreachable.
        server.close();
        SearchResultActivity unreachable = open("film").setup().get();
        fetch();
        waitUntil(() -> none.isFinishing() && unreachable.isFinishing());
        assertTrue(none.isFinishing() && unreachable.isFinishing());
        // Exactly two toasts appear, one from each finished activity, and the no_result message is
        // among them.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedCustomToast(none.getString(R.string.no_result), AppResources.IdRes.toast_universal_message_text));
    }
}

/*
 * Drives the search screen under Robolectric against a local BackendServer that each test starts
 * in a temporary folder and closes afterwards. One test hosts SearchFragment through the tab pager
 * adapter in a bare activity and follows a hot term to the result screen. The others use
 * MainActivity to check the saved search history, a hot-term request that fails after the activity
 * is destroyed, and the toasts for a failed load and an empty term. Results are read from the
 * intents Robolectric records and from the toasts and dialogs it shadows.
 */
package com.qualato.search.fragment;

import static com.qualato.search.SearchStandIn.onTop;
import static com.qualato.search.SearchStandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View.MeasureSpec;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qualato.search.SearchStandIn;
import com.qualato.search.activity.MainActivity;
import com.qualato.search.activity.SearchResultActivity;
import com.qualato.search.view.FlowLayout;
import com.qualato.stub.BackendServer;
import com.qualato.tianti.AppResources;
import com.qualato.tianti.network.HttpManager;
import com.qualato.tianti.view.adapter.TabFragmentPagerAdapter;
import com.qualato.torrent.R;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = SearchStandIn.start(tmp.getRoot());
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void homeSearchPageShowsHotTermsThatOpenTheirSearch() throws Exception {
        // Seeds one earlier search for "film" on the server before the fragment loads, so the
        // hot-term list it fetches holds exactly that term, as the count of 1 below checks; the
        // response is closed at once because only the side effect matters.
        new OkHttpClient().newCall(new Request.Builder().url("http://127.0.0.1:" + server.getPort() + "/front/search/seed/document")
                .post(new FormBody.Builder().add("searchValue", "film").add("rows", "10").add("page", "1").add("sortTag", "1").build())
                .build()).execute().close();
        // A plain activity with a container of id R.id.container is enough to host the fragment,
        // so the test does not depend on what MainActivity adds.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout pages = new FrameLayout(home);
        pages.setId(R.id.container);
        home.setContentView(pages);
        TabFragmentPagerAdapter adapter = new TabFragmentPagerAdapter(home.getFragmentManager());
        assertTrue(adapter.instantiateItem(pages, 0) instanceof SearchFragment);
        // finishUpdate lets the adapter commit the fragment it added; after that the fragment's
        // views, such as R.id.fl_hot_search, can be found from the activity.
        adapter.finishUpdate(pages);
        FlowLayout hot = home.findViewById(R.id.fl_hot_search);
        // Hot terms arrive from a network call, so the test waits for the first tag rather than
        // checking right after start-up.
        waitUntil(() -> hot.getChildCount() > 0);
        assertEquals(1, hot.getChildCount());
        // The width is fixed at 480 and the height left unspecified, so the FlowLayout must size
        // itself from its children; a zero or too-small height would mean its tags are not
        // counted.
        hot.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertTrue(hot.getMeasuredHeight() >= hot.getChildAt(0).getMeasuredHeight() && hot.getChildAt(0).getMeasuredHeight() > 0);
        hot.getChildAt(0).performClick();
        Intent search = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("film", search.getStringExtra("search_content"));
        // getLatestDialog would be null if no dialog had been shown, so this checks that the
        // dialog shown while loading was dismissed once the terms arrived.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void searchesAreRememberedNewestFirstAndClearedAfterConfirm() throws Exception {
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = started.get();
        // Each term is typed with spaces and a "!" around it, and the started search must carry
        // only the bare term. "film" is searched twice to check that duplicates are merged.
        for (String term : new String[]{"film", "fi", "film"}) {
            ((EditText) main.findViewById(R.id.et_search)).setText(" " + term + "! ");
            main.findViewById(R.id.btn_search).performClick();
            assertEquals(term, shadowOf(main).getNextStartedActivity().getStringExtra("search_content"));
        }
        // The history view is only checked after pause and resume, once the screen has shown the
        // saved terms again.
        started.pause().resume();
        FlowLayout history = main.findViewById(R.id.fl_history_search);
        // Three searches (film, fi, film) leave two entries, newest first: the repeated "film"
        // moves to the front instead of being added again.
        assertEquals(2, history.getChildCount());
        assertEquals("film", ((TextView) history.getChildAt(0)).getText().toString());
        assertEquals("fi", ((TextView) history.getChildAt(1)).getText().toString());
        history.getChildAt(1).performClick();
        assertEquals("fi", shadowOf(main).getNextStartedActivity().getStringExtra("search_content"));

        // Deleting asks first: "keep" leaves both entries, while "clear" empties the view and
        // leaves an empty string in the saved preference.
        main.findViewById(R.id.iv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_node_keep).performClick();
        assertEquals(2, history.getChildCount());
        main.findViewById(R.id.iv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_node_clear).performClick();
        assertEquals(0, history.getChildCount());
        assertEquals("", main.getSharedPreferences("search_history", Context.MODE_PRIVATE).getString("search_history", null));
    }

    @Test
    public void hotTermsFailingAfterTheScreenIsGoneAreDropped() throws Exception {
        // A loopback socket that accepts but never answers, with a backlog of 1, keeps the app's
        // hot-term request pending for as long as the test needs.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SearchStandIn.pointAt(silent.getLocalPort());
            ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup();
            // accept returns only once the app has connected, so the request is in flight before
            // the activity is torn down.
            Socket request = silent.accept();
            started.pause().stop().destroy();
            // Closing the connection after destroy makes the pending call fail only once its
            // screen is gone.
            request.close();
        }
        // The shared HttpManager client must end up with no running calls, showing that the late
        // failure finished without anything left waiting.
        waitUntil(() -> HttpManager.getHttpClient().dispatcher().runningCallsCount() == 0);
        assertEquals(0, HttpManager.getHttpClient().dispatcher().runningCallsCount());
    }

    @Test
    public void emptyTermAndUnreachableServerGiveTheirToasts() throws Exception {
        // With the server closed, the hot-term load at start-up fails.
        server.close();
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class);
        // The activity is put on top before setup because the failure toast comes during start-up,
        // and toasts are checked against the top activity.
        onTop(started.get());
        MainActivity main = started.setup().get();
        String failed = main.getString(R.string.hot_label_loading_failed);
        waitUntil(() -> ShadowToast.showedCustomToast(failed, AppResources.IdRes.toast_universal_message_text));
        assertTrue(ShadowToast.showedCustomToast(failed, AppResources.IdRes.toast_universal_message_text));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ((EditText) main.findViewById(R.id.et_search)).setText(" ！？. ");
        main.findViewById(R.id.btn_search).performClick();
        // The condition never holds, so this call serves only to let time pass, giving any toast
        // from the click time to appear before the checks below.
        waitUntil(() -> false);
        assertTrue(ShadowToast.showedCustomToast(main.getString(R.string.too_short_retry), AppResources.IdRes.toast_universal_message_text));
        // A refused term must not open the result screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}

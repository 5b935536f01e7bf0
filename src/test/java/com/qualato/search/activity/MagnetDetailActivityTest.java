package com.qualato.search.activity;

import static com.qualato.search.SearchStandIn.onTop;
import static com.qualato.search.SearchStandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualato.search.SearchStandIn;
import com.qualato.search.bean.MetaFileBean;
import com.qualato.search.view.SDAdaptiveTextView;
import com.qualato.stub.BackendServer;
import com.qualato.tianti.AppResources;
import com.qualato.torrent.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MagnetDetailActivityTest {
    /**
     * Record ids are their number zero-padded to 40 digits, so this is the link of record 25, the
     * first row under the default sort.
     */
    private static final String MAGNET = "magnet:?xt=urn:btih:" + String.format("%040d", 25);
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer server;
    private MagnetDetailActivity detail;

    /** Searches "film" and taps the first row (film-25, seven files). */
    @Before
    public void openFirstRow() throws Exception {
        server = SearchStandIn.start(tmp.getRoot());
        ActivityController<SearchResultActivity> results = Robolectric.buildActivity(SearchResultActivity.class,
                new Intent().putExtra("search_content", "film"));
        onTop(results.get());
        RecyclerView list = results.setup().get().findViewById(R.id.rv_result);
        // The first row appears only after real network and paging threads finish, so the main
        // looper is run until its view holder exists.
        waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ActivityController<MagnetDetailActivity> controller = Robolectric.buildActivity(MagnetDetailActivity.class,
                shadowOf(results.get()).getNextStartedActivity());
        onTop(controller.get());
        detail = controller.setup().get();
    }

    @After
    public void stopServer() {
        server.close();
    }

    private String text(int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    @Test
    public void showsFieldsAndFileListThatExpandsAndCollapses() {
        // The sensitive word in the name is shown as asterisks.
        assertEquals("film-25 *******", text(R.id.tv_source_name));
        // Seven files of 1 MB each sum to 7.00 MB.
        assertEquals("7.00 MB", text(R.id.tv_source_size));
        assertEquals("7", text(R.id.tv_file_num));
        // The integer score 25 is shown with one decimal place.
        assertEquals("25.0", text(R.id.tv_score));
        assertEquals("2023-01-01 10:00:00", text(R.id.tv_create_time));
        // The magnet view may wrap its text with line breaks, so they are removed before
        // comparing.
        assertTrue(text(R.id.tv_magnet).replace("\n", "").endsWith(MAGNET));
        ListView files = detail.findViewById(R.id.lv_magnet_detail);
        // Only five of the seven files are listed until detail_more is clicked; a second click
        // collapses the list back to five.
        assertEquals(5, files.getAdapter().getCount());
        assertEquals("disc-1 *******.mkv", ((MetaFileBean) files.getAdapter().getItem(0)).getName());
        detail.findViewById(R.id.detail_more).performClick();
        assertEquals(7, files.getAdapter().getCount());
        assertEquals("disc-7 *******.mkv", ((MetaFileBean) files.getAdapter().getItem(6)).getName());
        detail.findViewById(R.id.detail_more).performClick();
        assertEquals(5, files.getAdapter().getCount());
    }

    @Test
    public void withoutItsRecordTheScreenCloses() {
        // Built with no intent extras, the screen has no record and finishes itself.
        assertTrue(Robolectric.buildActivity(MagnetDetailActivity.class).setup().get().isFinishing());
    }

    /** Wrapping keeps the text's own line breaks, and a view not yet laid out puts each character on its own line. */
    @Test
    public void magnetTextKeepsItsLineBreaksAndWrapsBeforeLayout() {
        SDAdaptiveTextView magnet = detail.findViewById(R.id.tv_magnet);
        magnet.setAdaptiveText("ab\ncd");
        assertEquals("ab\ncd", magnet.getText().toString());
        SDAdaptiveTextView notLaidOut = new SDAdaptiveTextView(detail);
        notLaidOut.setAdaptiveText("ab");
        assertEquals("a\nb", notLaidOut.getText().toString());
    }

    @Test
    public void copiesTheMagnetLinkAndOpensItWithAMagnetAppOrTheFallback() throws Exception {
        // Copy puts the magnet link on the clipboard and shows a custom toast whose text view has
        // the id toast_universal_message_text.
        detail.findViewById(R.id.btn_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(MAGNET, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        waitUntil(() -> ShadowToast.shownToastCount() > 0);
        assertTrue(ShadowToast.showedCustomToast(detail.getString(R.string.copy_succeed), AppResources.IdRes.toast_universal_message_text));

        // With activity checking on, starting an activity that nothing resolves throws instead of
        // being recorded.
        shadowOf(detail.getApplication()).checkActivities(true);
        ShadowPackageManager packages = shadowOf(detail.getPackageManager());
        // The component is first registered only as a launcher, so download falls back to starting
        // its main activity.
        ComponentName thunder = new ComponentName("com.xunlei.downloadprovider", "com.xunlei.downloadprovider.Main");
        packages.addActivityIfNotPresent(thunder);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(thunder, launcher);
        detail.findViewById(R.id.btn_download).performClick();
        assertEquals(thunder, shadowOf(detail).getNextStartedActivity().getComponent());

        // Once the same component also accepts VIEW intents for the magnet scheme, download sends
        // a VIEW intent whose data is the magnet link.
        IntentFilter magnets = new IntentFilter(Intent.ACTION_VIEW);
        magnets.addCategory(Intent.CATEGORY_DEFAULT);
        magnets.addDataScheme("magnet");
        packages.addIntentFilterForActivity(thunder, magnets);
        detail.findViewById(R.id.btn_download).performClick();
        assertEquals(MAGNET, shadowOf(detail).getNextStartedActivity().getDataString());
    }
}

/*
 * Drives the "me" page in HomeActivity and the record activities it opens, under Robolectric
 * against a local BackendServer with one funded account. One test walks the page's texts, the
 * block-index toast, the lock dialog, the activity each button starts, the usable-transactions
 * screen and the monthly record list after a reward and a transfer are added. idle lets
 * main-looper work and background threads settle between steps.
 */
package com.qualato.tianti.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.daltavo.core.transaction.util.LedgerUtil;
import com.daltavo.core.wallet.Address;
import com.daltavo.core.wallet.WalletManager;
import com.daltavo.transaction.Transaction;
import com.qualato.stub.BackendServer;
import com.qualato.tianti.AppResources;
import com.qualato.tianti.WalletFixture;
import com.qualato.tianti.activity.*;
import com.qualato.tianti.database.TorrentDatabase;
import com.qualato.tianti.storage.SizeFormatter;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The "me" page as HomeActivity shows it (page 2), and the record screens it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PersonFragmentTest {

    /**
     * Ten rounds of 100 ms looper time and 50 ms real sleep, about 1 s of looper time, with no
     * condition: callers assert afterwards and fail if the work took longer.
     */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /**
     * Throws ClassCastException if the view is not a TextView and NullPointerException if the id
     * is not found.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void accountBalanceDialogsButtonsAndRecords() throws Exception {
      try (BackendServer server = new BackendServer(0)) {
        WalletFixture.pointAt(server);
        Address account = WalletFixture.openAccount();
        // The two payments of 10000 and 3000 are expected below as a usable balance of 13000 and a
        // record count of 2.
        WalletFixture.pay(account, 10000, 3000);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        WalletFixture.onTop(home);
        home.findViewById(AppResources.IdRes.rb_person).performClick();
        idle();
        // The ID text is the first eight characters of the account name.
        assertEquals("ID: " + account.getName().substring(0, 8), text(home, AppResources.IdRes.fragment_mine_id_text));
        assertEquals("L2", text(home, AppResources.IdRes.fragment_mine_level_text));
        assertEquals(SizeFormatter.formatSize(13000), text(home, AppResources.IdRes.fragment_mine_usable_flow_text));
        assertEquals(SizeFormatter.formatSize(0), text(home, AppResources.IdRes.fragment_mine_lock_flow_text));

        // The click is expected to end in the connection-failure toast rather than open any
        // screen.
        home.findViewById(AppResources.IdRes.fragment_mine_block_index_linear).performClick();
        assertEquals(home.getString(AppResources.StringRes.mine_failure_connect_server), WalletFixture.lastToast());
        home.findViewById(AppResources.IdRes.fragment_mine_lock_flow_linear).performClick();
        // getLatestDialog returns the last dialog shown, so it is the one this click opened.
        Dialog lock = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(AppResources.StringRes.mine_not_frozen_block),
                ((TextView) lock.findViewById(AppResources.IdRes.dialog_lock_flow_question)).getText().toString());
        lock.findViewById(AppResources.IdRes.dialog_lock_flow_button).performClick();
        home.findViewById(AppResources.IdRes.fragment_mine_key_text).performClick();
        // After the lock dialog's button is pressed, tapping the key text must show another
        // dialog; assertNotSame compares identity only.
        assertNotSame(lock, ShadowDialog.getLatestDialog());

        // buttons and screens are paired by index, so a new button needs its activity at the same
        // position; getNextStartedActivity consumes each intent, so each click is checked against
        // its own start.
        int[] buttons = {AppResources.IdRes.fragment_mine_icon_image, AppResources.IdRes.fragment_mine_flow_account_re,
                AppResources.IdRes.fragment_mine_flow_share_re, AppResources.IdRes.fragment_mine_setting_re,
                AppResources.IdRes.fragment_mine_about_re, AppResources.IdRes.fragment_mine_invite_banner_image};
        Class<?>[] screens = {QRCodeActivity.class, NewRecordActivity.class, TransferActivity.class, SettingActivity.class,
                AboutActivity.class, InviteActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }

        // usable transactions (the page opens this one in development builds)
        RecordActivity records = Robolectric.buildActivity(RecordActivity.class,
                new Intent().putExtra("record_type", 1)).setup().get();
        // record_type 1 opens the usable list, expected to count the two payments and total 13000.
        idle();
        assertEquals("2", text(records, AppResources.IdRes.record_torrent_count));
        assertEquals(SizeFormatter.formatSize(13000), text(records, AppResources.IdRes.record_flow_count));

        // by month: a friend's dig reward at block 70, stored as the wallet callback stores it (its
        // torrent_find update needs an account at database start, which this sandbox may lack)
        Address friend = WalletManager.getInstance().createAccount("secret1", account.getKeyPair().getAddress(), 7);
        // The reward of LedgerUtil.calcTarget(70) / 8 is written straight to the reward DAO with a
        // zero 20-byte first argument, the friend's and the account's addresses, the current time
        // and block 70.
        TorrentDatabase.getInstance().getRewardDao().saveReward(new byte[20], friend.getKeyPair().getAddress(),
                account.getKeyPair().getAddress(), System.currentTimeMillis(), 70, LedgerUtil.calcTarget(70) / 8);
        // and a transfer of 5000 to the friend, signed by the account and replayed from its block
        WalletFixture.replay((Transaction) WalletManager.getInstance().createTransaction(account, 5000, friend.getKeyPair().getAddress(), (short) 3));
        // Built after both records exist, so its list loads two entries, with the reward as income
        // and 5000 as expenditure.
        NewRecordActivity byDate = Robolectric.buildActivity(NewRecordActivity.class).setup().get();
        idle();
        ListView list = byDate.findViewById(AppResources.IdRes.record_list_view);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(byDate.getString(AppResources.StringRes.record_income_expenditure_format, SizeFormatter.formatSize(LedgerUtil.calcTarget(70) / 8),
                SizeFormatter.formatSize(5000)), text(byDate, AppResources.IdRes.record_income_expenditure_text));
      }
    }
}

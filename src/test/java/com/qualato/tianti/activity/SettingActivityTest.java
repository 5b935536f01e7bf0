/*
 * Tests SettingActivity and supplies static helpers that other activity tests import: freshPrefs,
 * server, await, open and top, toast, dialog, type and click. Before each test the application is
 * rebuilt and prefs is taken from it. Each test then sets up an account, opens SettingActivity as
 * the top activity, and drives dialogs through the latest ShadowDialog. Outcomes are read from
 * SettingPrefs, the window's keep-screen-on flag, NotificationService's foreground notification,
 * the wallet's current account, the key store's pass key and the clipboard.
 */
package com.qualato.tianti.activity;

import static com.qualato.tianti.activity.SplashActivityTest.account;

import com.qualato.tianti.WalletFixture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calrilix.util.ByteUtil;
import com.daltavo.core.wallet.Address;
import com.daltavo.core.wallet.WalletAddress;
import com.daltavo.core.wallet.WalletManager;
import com.qualato.tianti.AppResources;
import com.qualato.tianti.R;
import com.qualato.tianti.bean.PeerBean;
import com.qualato.tianti.core.DHTApplication;
import com.qualato.tianti.prefs.ServerConfig;
import com.qualato.tianti.prefs.SettingPrefs;
import com.qualato.stub.BackendServer;
import com.qualato.tianti.service.NotificationService;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings: switches and the notification they drive, thread picker, developer code, key backup, password change. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Reassigned before every test, so it always refers to the current application's prefs.
     */
    SettingPrefs prefs;

    @Before
    public void setUp() throws Exception {
        prefs = freshPrefs();
    }

    static SettingPrefs freshPrefs() throws Exception {
        // The prefs are read only after the new application is set up, so they belong to it and
        // not to the previous test's.
        WalletFixture.newApplication();
        return DHTApplication.getApp().getPrefs();
    }

    /** The backend stand-in, with the app's server settings pointed at it. */
    static BackendServer server() throws IOException {
        BackendServer server = new BackendServer(0);
        ServerConfig config = DHTApplication.getApp().getServerConfig();
        config.saveProtocolServer("127.0.0.1", server.getPort());
        config.savePeers(Collections.singletonList(new PeerBean("127.0.0.1", server.getPort(), "stub", 0L)));
        return server;
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Checks the condition before each round, so a condition that already holds returns at
        // once. Otherwise it runs up to 100 rounds of idle plus a 100 ms sleep, about 10 s, and
        // the final assertion fails the test if the condition never held.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Starts the activity and makes it the top one, which ToastUtil asks the system for. */
    static <T extends Activity> T open(Class<T> type) {
        return top(Robolectric.buildActivity(type).setup().get());
    }

    static <T extends Activity> T top(T activity) {
        // Replaces the shadow's task list with a single task whose top is this activity.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        return activity;
    }

    static String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null if no toast was shown; otherwise it reads the text from the message view
        // inside the toast's custom layout.
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(AppResources.IdRes.toast_universal_message_text)).getText().toString();
    }

    /**
     * type and click act on whichever dialog was shown last, so they must be called while the
     * intended dialog is the latest.
     */
    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void type(int editId, String text) {
        ((EditText) dialog().findViewById(editId)).setText(text);
    }

    static void click(int id) {
        dialog().findViewById(id).performClick();
        // Idling lets work posted by the click, such as toasts or dismissals, run before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchesSaveAndNotificationFollowsTheSwitch() {
        account("secret1");
        // The task is flagged as running before the service is created, and the foreground
        // notification is expected right after.
        prefs.setTaskRunning(true);
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
        SettingActivity activity = open(SettingActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // Android 12 and later refuse a PendingIntent without a mutability flag
        assertNotEquals(0, shadowOf(shadowOf(service.get()).getLastForegroundNotification().contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE);
        // With fresh prefs the window opens with FLAG_KEEP_SCREEN_ON set.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Each click flips one switch. Notification and screen-on go from on to off, and vibrate
        // and mobile digging go from off to on.
        activity.findViewById(R.id.setting_notification_switch).performClick();
        activity.findViewById(R.id.setting_screen_light_switch).performClick();
        activity.findViewById(R.id.setting_voice_remind_switch).performClick();
        activity.findViewById(R.id.setting_allow_mobile_dig_switch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Turning the notification switch off stops the service's foreground state.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertFalse(prefs.getOpenNotification());
        assertFalse(prefs.getAllowScreenAlwaysOn());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertTrue(prefs.getAllowVibrate());
        assertTrue(prefs.getAllowNonWifi());
    }

    @Test
    public void threadPickerIsCappedOutsideDeveloperMode() {
        account("secret1");
        SettingActivity activity = open(SettingActivity.class);
        // Each pass opens the picker, sets a count and confirms. Progress is threads - 1 because
        // the bar starts at 0, so progress 5 means 6 threads. onStopTrackingTouch is called by
        // hand because setProgress does not call it.
        for (int threads : new int[]{6, 2}) {
            activity.findViewById(R.id.setting_task_count_button).performClick();
            SeekBar bar = dialog().findViewById(AppResources.IdRes.dialog_seek_bar);
            bar.setProgress(threads - 1);
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
            click(AppResources.IdRes.dialog_seek_positive_button);
        }
        // 6 is refused (3 threads without invitations), 2 is taken
        assertEquals(2, prefs.getThreadCount());
        // The cap outside developer mode is 3.
        assertEquals(3, prefs.getThreadMaxCount());
    }

    @Test
    public void developerModeNeedsTheDayCode() {
        Address a = account("secret1");
        SettingActivity activity = open(SettingActivity.class);
        activity.findViewById(R.id.setting_developer_model_switch).performClick();
        type(AppResources.IdRes.dialog_password_input_edit, "1");
        click(AppResources.IdRes.dialog_password_input_positive_button);
        assertEquals(activity.getString(R.string.setting_security_code_error), toast());
        assertFalse(prefs.getDeveloperModel());

        // The code is the date as yyyyMMdd minus the first up to six digits among the address's
        // last 8 characters. For an address ending "9a8b7c6d" the digits are "9876", so the code
        // is that date number minus 9876.
        String digits = a.getAddress().substring(a.getAddress().length() - 8).replaceAll("[^0-9]", "");
        int code = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date()))
                - Integer.parseInt(digits.substring(0, Math.min(6, digits.length())));
        type(AppResources.IdRes.dialog_password_input_edit, String.valueOf(code));
        click(AppResources.IdRes.dialog_password_input_positive_button);
        assertTrue(prefs.getDeveloperModel());
        // A correct code turns developer mode on and closes the dialog.
        assertFalse(dialog().isShowing());

        // A count above the cap, set while in developer mode, is cut back to 3 when the mode is
        // switched off.
        prefs.setThreadCount(9);
        activity.findViewById(R.id.setting_developer_model_switch).performClick();
        assertFalse(prefs.getDeveloperModel());
        assertEquals(3, prefs.getThreadCount());
    }

    @Test
    public void keyBackupAsksForThePasswordAndCopiesTheKey() {
        Address a = account("secret1");
        SettingActivity activity = open(SettingActivity.class);
        // The backup first asks for the password, and a wrong one gets the invalid-password toast.
        activity.findViewById(R.id.setting_backup_key_button).performClick();
        type(AppResources.IdRes.dialog_password_input_edit, "wrong1");
        click(AppResources.IdRes.dialog_password_input_positive_button);
        assertEquals(activity.getString(R.string.login_invalid_password), toast());

        type(AppResources.IdRes.dialog_password_input_edit, "secret1");
        click(AppResources.IdRes.dialog_password_input_positive_button);
        // the key is exported under the user's own password, not the default "test"
        String key = ((TextView) dialog().findViewById(AppResources.IdRes.dialog_universal_message_text)).getText().toString();
        // The exported hex loads back to the same address. It verifies with "secret1" and not
        // "test", and the live account's password is unchanged.
        Address backup = WalletManager.getInstance().loadAccount(ByteUtil.hexToBytes(key));
        assertEquals(a.getAddress(), backup.getAddress());
        assertTrue(backup.getKeyPair().verifyPassword("secret1"));
        assertFalse(backup.getKeyPair().verifyPassword("test"));
        assertTrue(a.getKeyPair().verifyPassword("secret1"));
        // Confirming the key dialog copies the key to the clipboard.
        click(AppResources.IdRes.dialog_universal_positive_button);
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(key, cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void passwordChangeChecksTheOldPassword() {
        Address a = account("secret1");
        SettingActivity activity = open(SettingActivity.class);
        activity.findViewById(R.id.setting_change_password_button).performClick();
        type(AppResources.IdRes.dialog_password_old_edit, "wrong1");
        type(AppResources.IdRes.dialog_password_new_edit, "secret2");
        type(AppResources.IdRes.dialog_password_confirm_edit, "secret2");
        // A wrong old password is refused even when the new ones match, and the old password still
        // verifies.
        click(AppResources.IdRes.dialog_password_positive_button);
        assertEquals(activity.getString(R.string.setting_invalid_old_password), toast());
        assertTrue(a.getKeyPair().verifyPassword("secret1"));

        type(AppResources.IdRes.dialog_password_old_edit, "secret1");
        click(AppResources.IdRes.dialog_password_positive_button);
        assertEquals(activity.getString(R.string.setting_password_succeed_change), toast());
        // After a change the current account verifies "secret2", the key store holds the key
        // derived from it, and the dialog is closed.
        assertTrue(WalletManager.getInstance().getCurrentAccount().getKeyPair().verifyPassword("secret2"));
        assertArrayEquals(WalletAddress.deriveKey("secret2"), DHTApplication.getApp().getKeyStore().getPassKey());
        assertFalse(dialog().isShowing());
    }
}

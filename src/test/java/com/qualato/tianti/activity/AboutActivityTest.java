/*
 * Tests the about screen against a local BackendServer opened per test in try-with-resources,
 * after a fresh preference set and an account unlocked with "secret1". The first test offers the
 * same version and then a newer one whose download is not a valid package. The second uploads the
 * day's log file and opens the feedback panel and the group link. Results are read from toasts,
 * dialogs and the intents Robolectric records.
 */
package com.qualato.tianti.activity;

import static com.qualato.tianti.activity.SettingActivityTest.*;
import static com.qualato.tianti.activity.SplashActivityTest.account;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.qualato.stub.BackendServer;
import com.qualato.tianti.AppResources;
import com.qualato.tianti.core.DHTApplication;
import com.qualato.tianti.storage.ImageUtil;
import com.qualato.tianti.storage.PersistPaths;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** About: version, update check and download, log upload, feedback panel with QQ link and device id. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Before
    public void setUp() throws Exception {
        freshPrefs();
        account("secret1");
    }

    /**
     * Reads the text of a TextView found by id under the given root; it is used for both the
     * activity's window and a dialog's window.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void versionAndAnUpdateWhoseFileDoesNotMatch() throws Exception {
        try (BackendServer server = server()) {
            // The downloaded file holds plain bytes rather than a package, so it cannot pass the
            // check that runs before installing.
            File apk = new File(DHTApplication.getAppContext().getCacheDir(), "dig.apk");
            Files.write(apk.toPath(), "not a package".getBytes());
            // Version 1 named "1.0" is what the screen reports as current below, so the first
            // check must find no update.
            server.setApk(apk, 1, "1.0", "same");
            AboutActivity activity = open(AboutActivity.class);
            assertEquals(activity.getString(AppResources.StringRes.about_current_version, "1.0", ""),
                    text(activity.getWindow().getDecorView(), AppResources.IdRes.about_update_version_text));

            activity.findViewById(AppResources.IdRes.about_check_update_re).performClick();
            // With the server offering the same version, checking ends in the "latest version"
            // toast and no dialog.
            await(() -> activity.getString(AppResources.StringRes.about_latest_version).equals(toast()));

            // Raising the offered version to 2 makes the next check show a dialog that names
            // "2.0"; its positive button starts the download.
            server.setApk(apk, 2, "2.0", "fixes");
            activity.findViewById(AppResources.IdRes.about_check_update_re).performClick();
            await(() -> dialog() != null && text(dialog().getWindow().getDecorView(),
                    AppResources.IdRes.dialog_universal_message_text).contains("2.0"));
            click(AppResources.IdRes.dialog_universal_positive_button);
            // the download is not signed like the installed app, so nothing is installed
            await(() -> activity.getString(AppResources.StringRes.app_update_file_damaged).equals(toast()));
            // No activity is started after the download, so no installer is opened for the
            // rejected file.
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void logUploadFeedbackPanelQqLinkAndDeviceId() throws Exception {
        try (BackendServer server = server()) {
            // The log file is named after today's date, which java.sql.Date prints as
            // year-month-day, inside the dht_log cache folder.
            File log = new File(PersistPaths.cachePath("dht_log"), new java.sql.Date(System.currentTimeMillis()) + ".log");
            log.getParentFile().mkdirs();
            Files.write(log.toPath(), "dig log line".getBytes());
            AboutActivity activity = open(AboutActivity.class);
            activity.findViewById(AppResources.IdRes.about_upload_log_button).performClick();
            // Before uploading, a dialog states the log size.
            assertTrue(text(dialog().getWindow().getDecorView(), AppResources.IdRes.dialog_universal_message_text)
                    .startsWith(activity.getString(AppResources.StringRes.about_upload_log_file_size)));
            click(AppResources.IdRes.dialog_universal_positive_button);
            // The file is deleted after a successful upload, so its absence marks the upload as
            // finished.
            await(() -> !log.exists());
            assertEquals(activity.getString(AppResources.StringRes.about_upload_log_success), toast());
            // The server keeps the uploaded content under the file's name.
            assertEquals("dig log line", server.getLogs().get(0).get(log.getName()));

            // After three taps on the feedback button, the latest dialog shows the device id.
            for (int i = 0; i < 3; i++) {
                activity.findViewById(AppResources.IdRes.about_feedback_button).performClick();
            }
            assertEquals(ImageUtil.getDeviceId(), text(dialog().getWindow().getDecorView(), AppResources.IdRes.dialog_hint_message_text));
            TextView qq = activity.findViewById(AppResources.IdRes.about_apply_qq_group_text);
            ((Spanned) qq.getText()).getSpans(0, qq.length(), ClickableSpan.class)[0].onClick(qq);
            assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("mqqopensdkapi://bizAgent/qm/qr"));
        }
    }
}

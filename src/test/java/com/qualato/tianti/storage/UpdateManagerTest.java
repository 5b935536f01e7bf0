/*
 * Drives an in-app update from start to end against the BackendServer that Backend.start()
 * returns. Each test calls update(), which offers a 2.0 APK, sets the package manager's signatures
 * and archive info, starts checkUpdate, clicks the update dialog's positive button and waits for
 * either a started activity or a toast. The tests then check three outcomes: the install intent's
 * content URI and MIME type, the refusal of an archive signed with another certificate, and the
 * failure toast. That toast appears when the server is closed before the download or when the
 * download folder cannot be made.
 */
package com.qualato.tianti.storage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;

import com.qualato.stub.BackendServer;
import com.qualato.tianti.AppResources;
import com.qualato.tianti.network.Backend;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** appVersion/latest, the APK download, its length and certificate check, and the install intent. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    @After
    public void tearDown() throws Exception {
        // Runs after every test, even a failed one, so Backend state set up in update() does not
        // leak into the next test.
        Backend.reset();
    }

    /**
     * archiveSignature is the certificate the downloaded archive appears to carry. 0a0b matches
     * the installed app, and any other value makes the archive look foreign. serverGone closes the
     * server after the update dialog appears and before its button is clicked.
     */
    private Activity update(Signature archiveSignature, boolean serverGone) throws Exception {
        try (BackendServer server = Backend.start()) {
            Backend.account();
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // Makes this activity the top task as ActivityManager reports it to the code under
            // test.
            ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
            top.topActivity = new ComponentName(activity, activity.getClass());
            shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
            // A 3000-byte file of zeros is served as the APK; its signature comes from the archive
            // info registered below, not from its bytes.
            File apk = File.createTempFile("update", ".apk");
            Files.write(apk.toPath(), new byte[3000]);
            // Version code 2 and name 2.0 are what appVersion/latest will report, with the URL
            // apk/<temp file name>.
            server.setApk(apk, 2, "2.0", "fixes");
            ShadowPackageManager pm = shadowOf(activity.getPackageManager());
            // The installed app's own signature, which an archive must match to be installed in
            // these tests.
            pm.getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[]{new Signature("0a0b")};
            PackageInfo archive = new PackageInfo();
            archive.packageName = activity.getPackageName();
            archive.signatures = new Signature[]{archiveSignature};
            // Archive info is looked up by path, so it is registered at external storage's dht
            // folder under the temp file's name, where the download is expected to land.
            pm.setPackageArchiveInfo(new File(Environment.getExternalStorageDirectory(), "dht/" + apk.getName()).getPath(), archive);
            // Lets the unknown-sources install permission check pass.
            pm.setCanRequestPackageInstalls(true);

            new UpdateManager(activity).checkUpdate(null);
            // Polls at most 200 times, 50 ms apart (about 10 s). Each pass idles the main looper
            // so that results posted to it from background work run, until some dialog shows.
            for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Closed only after the dialog shows, so the version check has already succeeded and
            // only the download fails.
            if (serverGone) {
                server.close(); // the download meets a closed port
            }
            ShadowDialog.getLatestDialog().findViewById(AppResources.IdRes.dialog_universal_positive_button).performClick();
            // Same 10 s limit, now stopping at whichever comes first: an install activity or a
            // toast.
            for (int i = 0; i < 200 && shadowOf(activity).peekNextStartedActivity() == null && ShadowToast.getLatestToast() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return activity;
        }
    }

    @Test
    public void newVersionDownloadedAndInstalledThroughFileProvider() throws Exception {
        // Expects a content URI through the FileProvider authority, not a file URI, carrying the
        // APK MIME type.
        Intent install = shadowOf(update(new Signature("0a0b"), false)).getNextStartedActivity();
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.qualato.torrent.fileprovider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void apkSignedByAnotherCertificateNotInstalled() throws Exception {
        // 0c0d differs from the installed 0a0b, so no activity may start and the damaged-file
        // toast must show.
        Activity activity = update(new Signature("0c0d"), false);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(AppResources.StringRes.app_update_file_damaged), ((android.widget.TextView) ShadowToast
                .getLatestToast().getView().findViewById(AppResources.IdRes.toast_universal_message_text)).getText().toString());
    }

    /** A download that fails on the network or cannot be written closes the progress dialog and says so. */
    @Test
    public void failedDownloadClosesDialogWithToast() throws Exception {
        assertDownloadFailedShown(update(new Signature("0a0b"), true));
    }

    @Test
    public void unwritableDownloadClosesDialogWithToast() throws Exception {
        // Made before update() runs, so the dht path is already a plain file when the download
        // tries to write there.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "dht").createNewFile()); // a file where the folder goes
        assertDownloadFailedShown(update(new Signature("0a0b"), false));
    }

    private static void assertDownloadFailedShown(Activity activity) {
        // After the click, the latest dialog is taken to be the progress dialog, and it must no
        // longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(AppResources.StringRes.app_update_download_failed), ((android.widget.TextView) ShadowToast
                .getLatestToast().getView().findViewById(AppResources.IdRes.toast_universal_message_text)).getText().toString());
    }
}

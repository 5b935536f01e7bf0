/*
 * Tests the crash report screen: a named thread throws, the application's uncaught-exception
 * handler writes an "exception" file to dht_log, and ErrorDialogActivity is opened on that file's
 * path. One test shares the report and checks the thanks toast and the file's deletion. The other
 * uploads it and checks the finish, then has the server refuse a second report. The default
 * handler is reset before the first test and after each one so that only one handler writes.
 */
package com.qualato.tianti.activity;

import static com.qualato.tianti.activity.SettingActivityTest.*;
import static com.qualato.tianti.activity.SplashActivityTest.account;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.qualato.stub.BackendServer;
import com.qualato.tianti.AppResources;
import com.qualato.tianti.storage.PersistPaths;
import com.qualato.tianti.storage.ToastUtil;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Crash report: the crash handler's file, shown, shared and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class ErrorDialogActivityTest {

    /**
     * Each test's application wraps the default handler it finds; on a phone there is one per process.
     * Cleared before the first test's application is made and after each test, so that only the
     * current application's handler writes a crash file.
     */
    @BeforeClass
    public static void clearDefaultHandler() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @After
    public void clearHandlerOfThisTest() {
        clearDefaultHandler();
    }

    /**
     * The handler runs on the crashing thread before it ends, so the file exists once join
     * returns. Exactly one file is expected: a second call in the same test passes only because
     * the first file was already deleted.
     */
    static File crash() throws Exception {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "digger");
        thread.start();
        thread.join();
        File[] files = new File(PersistPaths.cachePath("dht_log")).listFiles((d, name) -> name.contains("exception"));
        assertEquals(1, files.length);
        // The report starts with a line naming the thread, then the exception with its message.
        assertTrue(new String(Files.readAllBytes(files[0].toPath())).startsWith("thread:digger\njava.lang.IllegalStateException: boom"));
        return files[0];
    }

    static ErrorDialogActivity report(Intent intent) {
        return top(Robolectric.buildActivity(ErrorDialogActivity.class, intent).setup().get());
    }

    @Test
    public void crashReportIsShared() throws Exception {
        freshPrefs();
        account("secret1");
        File crash = crash();
        // as HomeActivity opens it for the last "exception" file in dht_log
        Intent shown = new Intent().putExtra("file_path", crash.getPath());
        ToastUtil.showEnabled = false; // Home, paused under the dialog, turned toasts off
        ErrorDialogActivity activity = report(shown);
        // The copy button starts a chooser whose wrapped intent shares the report text. The thanks
        // toast appears, and the crash file is deleted.
        activity.findViewById(AppResources.IdRes.error_dialog_copy).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("boom"));
        assertEquals(activity.getString(AppResources.StringRes.error_dialog_thanks_feedback), toast());
        assertFalse(crash.exists());
    }

    @Test
    public void uploadAcceptedThenRefused() throws Exception {
        freshPrefs();
        account("secret1");
        try (BackendServer server = server()) {
            File crash = crash();
            ErrorDialogActivity activity = report(new Intent().putExtra("file_path", crash.getPath()));
            // The exit button uploads the report; a success toast follows and the file is deleted.
            activity.findViewById(AppResources.IdRes.error_dialog_exit).performClick();
            await(() -> activity.getString(AppResources.StringRes.about_upload_log_success).equals(toast()));
            assertTrue(server.getErrorReports().get(0).getAsJsonObject("data").get("error").getAsString().contains("boom"));
            assertFalse(crash.exists());
            // Idling the main looper for a second lets the screen finish after the successful
            // upload.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(activity.isFinishing());

            // Once the server refuses uploads, the error toast appears and the crash file is kept.
            // The server still holds just the first report.
            server.refuseUploads();
            File again = crash();
            ErrorDialogActivity refused = report(new Intent().putExtra("file_path", again.getPath()));
            refused.findViewById(AppResources.IdRes.error_dialog_exit).performClick();
            await(() -> refused.getString(AppResources.StringRes.about_upload_log_error).equals(toast()));
            assertTrue(again.exists());
            assertEquals(1, server.getErrorReports().size());
        }
    }
}

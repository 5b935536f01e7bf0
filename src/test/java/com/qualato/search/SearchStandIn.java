package com.qualato.search;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;

import com.qualato.stub.BackendServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Test helper: the stand-in search server on loopback, with records the tests know, and waits. */
public final class SearchStandIn {

    /**
     * Records film-01..film-25: score i (default sort puts film-25 first), created on day 26-i
     * (time sort: film-01), 7*i mod 25 + 1 MB (size sort: film-07) in one file; film-25 has seven
     * 1 MB files, and its name and file names hold a word of the sensitive-word list.
     */
    public static BackendServer start(File dir) throws Exception {
        StringBuilder json = new StringBuilder("[");
        for (int i = 1; i <= 25; i++) {
            // The size is (7i mod 25 + 1) MB; for i = 7 that is 49 mod 25 + 1 = 25 MB, the
            // largest.
            String files = "{\"name\":\"part.mkv\",\"length\":" + ((7 * i % 25 + 1) << 20) + "}";
            for (int k = 1; i == 25 && k <= 7; k++) {
                // When k is 1 the part.mkv entry is dropped, so film-25 lists only its seven 1 MB
                // discs, 7 MB in all.
                files = (k == 1 ? "" : files + ",") + "{\"name\":\"disc-" + k + " badword.mkv\",\"length\":1048576}";
            }
            // The id is i zero-padded to 40 digits, which the detail test's magnet link repeats.
            json.append(i > 1 ? "," : "").append(String.format("{\"id\":\"%040d\",\"name\":\"film-%02d%s\",\"score\":%d,"
                            + "\"createTime\":\"2023-01-%02d 10:00:00\",\"downloadLastTime\":\"2023-02-01 10:00:00\","
                            + "\"files\":[%s]}", i, i, i == 25 ? " badword" : "", i, 26 - i, files));
        }
        File records = new File(dir, "records.json");
        Files.write(records.toPath(), json.append("]").toString().getBytes(StandardCharsets.UTF_8));
        BackendServer server = new BackendServer(0, records.toPath());
        pointAt(server.getPort());
        return server;
    }

    public static void pointAt(int port) {
        // commit writes synchronously, so the host and port are stored before any activity reads
        // them.
        RuntimeEnvironment.getApplication().getSharedPreferences("server_config", Context.MODE_PRIVATE).edit()
                .putString("search_server_host", "127.0.0.1").putInt("search_server_port", port).commit();
    }

    /** ToastUtil shows a toast only for the activity on top of the task list. */
    public static void onTop(Activity activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    /** Runs the main looper until the condition holds (the paging and OkHttp threads are real). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 seconds; callers assert the condition themselves
        // afterwards.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs any work posted by the round that met the condition.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

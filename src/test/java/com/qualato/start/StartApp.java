package com.qualato.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualato.stub.BackendServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the stand-in server on 127.0.0.1, points the app's
 * settings at it, starts an activity (the launcher unless -Dstart.activity names another) the way a
 * phone would, follows it to the screen it opens, prints the texts shown and saves a picture under target/.
 * Not a test: its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // Port 0 picks a free port; closing the server ends the run.
        try (BackendServer server = new BackendServer(0)) {
            RuntimeEnvironment.getApplication().getSharedPreferences("server_config", Context.MODE_PRIVATE).edit()
                    .putString("protocol_server_host", "127.0.0.1").putInt("protocol_server_port", server.getPort())
                    .putString("search_server_host", "127.0.0.1").putInt("search_server_port", server.getPort())
                    .commit();
            // the stand-in knows one latest block (index 0, made now): it can't sign blocks, and the
            // app checks signatures only on blocks it downloads
            server.addBlocks(ByteBuffer.allocate(86).putInt(2014112218).putInt(78).putShort((short) 1).putInt(0)
                    .put(new byte[64]).putLong(System.currentTimeMillis()).array());
            // With no property set, the run starts from SplashActivity.
            String name = System.getProperty("start.activity", "com.qualato.tianti.activity.SplashActivity");
            Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
            Activity activity = null;
            // like a phone, the screen that an activity starts comes on top of it
            while (intent != null) {
                // as on a phone, the activity starting is the top of the running task
                ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
                // Set again for every activity, so each one in turn finds itself on top.
                task.topActivity = intent.getComponent();
                shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                        .setTasks(Collections.singletonList(task));
                // The started class must be an Activity, or the cast fails.
                activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
                        intent.getComponent().getClassName()), intent).setup().get();
                // 30 rounds of 100 ms looper time and 100 ms real sleep: about 3 s each, for
                // delayed posts and background threads.
                for (int i = 0; i < 30; i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(100);
                }
                // Intents without a component are skipped. The loop ends on the first activity
                // that starts no screen, and that activity is the one pictured.
                intent = shadowOf(activity).getNextStartedActivity();
                while (intent != null && intent.getComponent() == null) {
                    intent = shadowOf(activity).getNextStartedActivity();
                }
            }
            View root = activity.getWindow().getDecorView();
            // Laid out at 1080 × 1920, the same size as the picture.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            System.out.println("Showing " + activity.getClass().getName() + ":");
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Written relative to the working directory; it fails if target/ does not exist.
            File png = new File("target/start-" + activity.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + png.getAbsolutePath());
        }
    }

    private static void printTexts(View view) {
        // Views that are not visible are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are not printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

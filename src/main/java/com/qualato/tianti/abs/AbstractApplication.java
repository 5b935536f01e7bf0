/*
 * Sets up process-wide state as soon as the base context is attached: a crash handler that writes
 * each uncaught throwable's thread name and stack trace to a log file, a status content URI, a
 * fixed default time zone, and the running process's name and suffix. The static fields are filled
 * in attachBaseContext and read later through the static getters, so getInstance and
 * getProcessName return null and "unknown" before that call. onCreate then registers the same
 * object for activity lifecycle callbacks, whose methods are empty here.
 */
package com.qualato.tianti.abs;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.calrilix.util.TimeUtil;
import com.qualato.tianti.storage.PersistPaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.TimeZone;

public abstract class AbstractApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private static AbstractApplication instance;
    private static String processName = "unknown";
    private static String processSuffix = "ext";
    /**
     * Bound to the looper of the thread that loads the class; startTime likewise records elapsed
     * realtime at class load.
     */
    private static Handler mainHandler = new Handler(Looper.myLooper());
    private static long startTime = SystemClock.elapsedRealtime();
    public Uri statusUri;
    private Logger logger = LogManager.getLogger(AbstractApplication.class);

    public static AbstractApplication getInstance() {
        return instance;
    }

    public static String getProcessName() {
        return processName;
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        instance = this;
        // The previous default handler is captured before it is replaced, so the new handler can
        // chain to it after writing the log.
        final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                AbstractApplication.this.logger.debug("UncaughtExceptionHandler", new Object[0]);
                // The file is named from the process name, ".exception.", the formatted current
                // time and ".log", inside dht_log under the cache path; mkdirs creates that folder
                // if it is missing.
                String logPath = PersistPaths.cachePath("dht_log") + "/" + AbstractApplication.processName + ".exception." + TimeUtil.formatDateTime(System.currentTimeMillis()) + ".log";
                new File(logPath).getParentFile().mkdirs();
                String threadName = thread.getName();
                StringWriter stringWriter = new StringWriter();
                throwable.printStackTrace(new PrintWriter(stringWriter));
                String stackTrace = stringWriter.toString();
                AbstractApplication.this.logger.debug("write error path:{}", logPath);
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(logPath);
                    fileOutputStream.write("thread:".getBytes());
                    fileOutputStream.write(threadName.getBytes());
                    fileOutputStream.write("\n".getBytes());
                    fileOutputStream.write(stackTrace.getBytes());
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (Exception e) {
                    // A failed write is only logged; the throwable is still printed and handed to
                    // the previous handler below.
                    AbstractApplication.this.logger.debug("", e);
                }
                throwable.printStackTrace();
                defaultUncaughtExceptionHandler.uncaughtException(thread, throwable);
            }
        });
        this.statusUri = Uri.parse("content://" + getPackageName() + ".web/status");
        // Fixes the default time zone for the whole process, so later formatting that uses the
        // default, such as the day strings TorrentStatsDao stores, follows this zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        int myPid = android.os.Process.myPid();
        // Finds this process's name by matching its pid; if no entry matches, processName stays
        // "unknown".
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : ((ActivityManager) instance.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses()) {
            if (runningAppProcessInfo.pid == myPid) {
                processName = runningAppProcessInfo.processName;
                break;
            }
        }
        if (processName.contains(":")) {
            // Keeps the text after the last colon, so a.b:remote gives remote; a name without a
            // colon leaves the suffix as ext.
            processSuffix = processName.substring(processName.lastIndexOf(":") + 1);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.logger.debug("Application onCreate", new Object[0]);
        registerActivityLifecycleCallbacks(this);
    }
}

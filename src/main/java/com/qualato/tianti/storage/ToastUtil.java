/*
 * Shows one centered custom toast at a time, and only for the activity on top. showToast can be
 * called from any thread. It checks the showEnabled flag and that the top activity's class name
 * contains the caller's simple class name. It then posts the text to a main-looper handler, with
 * the duration as the message code. The handler cancels the toast kept in the static field before
 * building and showing a new one.
 */
package com.qualato.tianti.storage;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.log.Logger;
import com.a.a.log.LogManager;
import com.qualato.tianti.AppResources;
import com.qualato.tianti.core.DHTApplication;

import java.util.List;

public class ToastUtil {

    public static boolean showEnabled = true;
    private final static Logger logger = LogManager.getLogger(ToastUtil.class);

    public static void showToast(final Context context, final String toastMessage, final int length) {
        if (context == null) {
            return;
        }
        String contextSimpleName = context.getClass().getSimpleName();
        String topActivityName = getTopActivityName();
        logger.debug("allow show toast is {} context simple name is {} top activity name is {}", showEnabled, contextSimpleName, topActivityName);
        // When the top activity can't be found, meaning a null name, nothing is shown. The check
        // is a substring test, so a context of class MainActivity passes when the top activity is
        // pkg.MainActivity.
        if (showEnabled && !TextUtils.isEmpty(topActivityName)) {
            if (!topActivityName.contains(contextSimpleName)) {
                return;
            }
            if (!TextUtils.isEmpty(toastMessage)) {
                handler.sendMessage(handler.obtainMessage(length, toastMessage));
            }
        }
    }


    // 只保留一个toast，显示新的之前取消旧的
    private static Toast toast = null;

    private static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (toast != null) {
                toast.cancel();
            }
            // This runs on the main thread, so toasts are created and cancelled on one thread. The
            // application context is used, not the caller's.
            toast = new Toast(DHTApplication.getAppContext());
            View view = LayoutInflater.from(DHTApplication.getAppContext()).inflate(AppResources.LayoutRes.toast_universal, null);
            ((TextView) view.findViewById(AppResources.IdRes.toast_universal_message_text)).setText((String) msg.obj);

            toast.setDuration(msg.what);
            toast.setView(view);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    };


    private static String getTopActivityName() {
        String topActivityClassName = null;
        ActivityManager activityManager =
                (ActivityManager) (DHTApplication.getAppContext().getSystemService(android.content.Context.ACTIVITY_SERVICE));
        // Only the most recent task is requested. Its top activity's full class name is returned,
        // or null when the list is null.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
        if (runningTaskInfos != null) {
            ComponentName topActivity = runningTaskInfos.get(0).topActivity;
            topActivityClassName = topActivity.getClassName();
        }
        return topActivityClassName;
    }
}

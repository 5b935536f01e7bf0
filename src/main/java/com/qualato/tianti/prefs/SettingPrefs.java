/*
 * Holds the user's app settings in the "setting" preferences, one key per setting, each read with
 * a fixed default and written with a synchronous commit. Changing developer mode also switches
 * logging on or off in the same call, right after the value is saved. A static flag allows only
 * one instance per process.
 */
package com.qualato.tianti.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.a.a.log.LogManager;

@SuppressLint("ApplySharedPref")
public class SettingPrefs {

    private SharedPreferences prefs;
    private static boolean initialized;

    public SettingPrefs(Context context) {
        // A second construction throws RuntimeException before the preferences are opened.
        if (initialized) {
            throw new RuntimeException();
        }
        prefs = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        initialized = true;
    }

    public boolean getAllowVibrate() {
        return prefs.getBoolean("allow_vibrate", false);
    }

    public void setAllowVibrate(boolean allowVibrate) {
        prefs.edit().putBoolean("allow_vibrate", allowVibrate).commit();
    }


    public boolean getAllowScreenAlwaysOn() {
        // Keeping the screen on is allowed by default, unlike vibration and non-Wi-Fi use, which
        // default to false.
        return prefs.getBoolean("allow_screen_always_on", true);
    }

    public void setAllowScreenAlwaysOn(boolean allowScreenAlwaysOn) {
        prefs.edit().putBoolean("allow_screen_always_on", allowScreenAlwaysOn).commit();
    }

    public int getThreadMaxCount() {
        // Each of the three thread count keys defaults to 3 and is stored separately. The setters
        // store any int as given.
        return prefs.getInt("thread_max_count", 3);
    }

    public void setThreadMaxCount(int threadMaxCount) {
        prefs.edit().putInt("thread_max_count", threadMaxCount).commit();
    }

    public int getThreadNonDeveloperCount() {
        return prefs.getInt("thread_non_developer_count", 3);
    }

    public void setThreadNonDeveloperCount(int threadCount) {
        prefs.edit().putInt("thread_non_developer_count", threadCount).commit();
    }

    public boolean getAllowNonWifi() {
        return prefs.getBoolean("allow_non_wifi", false);
    }

    public void setAllowNonWifi(boolean allow) {
        prefs.edit().putBoolean("allow_non_wifi", allow).commit();
    }

    public boolean getOpenNotification() {
        // Notifications default to on.
        return prefs.getBoolean("open_notification", true);
    }

    public void setOpenNotification(boolean open) {
        prefs.edit().putBoolean("open_notification", open).commit();
    }

    public String getUserId() {
        // An empty string means no user ID has been saved.
        return prefs.getString("user_id", "");
    }

    public void setUserId(String userId) {
        prefs.edit().putString("user_id", userId).commit();
    }

    public int getThreadCount() {
        return prefs.getInt("thread_count", 3);
    }

    public void setThreadCount(int count) {
        prefs.edit().putInt("thread_count", count).commit();
    }

    public boolean getDeveloperModel() {
        return prefs.getBoolean("developer_model", false);
    }

    public void setDeveloperModel(boolean enable) {
        // The value is saved first and logging is then switched to match, so the two agree after
        // each call.
        prefs.edit().putBoolean("developer_model", enable).commit();
        if (enable) {
            LogManager.enable();
        } else {
            LogManager.disable();
        }
    }

    public boolean getSkipToDig() {
        return prefs.getBoolean("skip_to_dig", false);
    }

    public void setSkipToDig(boolean skip) {
        prefs.edit().putBoolean("skip_to_dig", skip).commit();
    }

    public boolean getInsertDefaultVpnServer() {
        return prefs.getBoolean("insert_default_vpn_server", false);
    }

    public void setInsertDefaultVpnServer(boolean insertDefaultVpnServer) {
        prefs.edit().putBoolean("insert_default_vpn_server", insertDefaultVpnServer).commit();
    }

    /**
     * 判断那任务是否在运行中
     */
    public boolean isTaskRunning() {
        // Stored in preferences, so the running flag is still there after the process restarts
        // until setTaskRunning clears it.
        return prefs.getBoolean("task_running", false);
    }

    /**
     * 设置任务状态
     */
    public void setTaskRunning(boolean running) {
        prefs.edit().putBoolean("task_running", running).commit();
    }
}

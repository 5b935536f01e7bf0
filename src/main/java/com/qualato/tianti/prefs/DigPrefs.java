/*
 * Persists dig progress in the "dig" preferences: the current block index, the current and daily
 * counts, start and end times, the day's total duration in minutes and a date string for the
 * current day. The end-of-session calculation adds the minutes since the stored start time to the
 * stored daily duration. Each write commits synchronously, and only one instance may be built per
 * process.
 */
package com.qualato.tianti.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.sql.Date;

@SuppressLint("ApplySharedPref")
public class DigPrefs {

    private SharedPreferences prefs;
    private static boolean initialized;

    public DigPrefs(Context context) {
        // A second construction throws RuntimeException before the preferences are opened.
        if (initialized) {
            throw new RuntimeException();
        }
        prefs = context.getSharedPreferences("dig", Context.MODE_PRIVATE);
        initialized = true;
    }

    public int getTodayDigCount() {
        return prefs.getInt("today_dig_count", 0);
    }

    /**
     * Setting a new index also zeroes the current count, so the count always belongs to the stored
     * index.
     */
    public void resetDigIndex(int index) {
        prefs.edit().putInt("current_index", index).putInt("current_dig_count", 0).commit();
    }

    /**
     * 该方法内部保证了收获量的持久化
     */
    public synchronized void saveDigCount(int currentDigCount, int todayDigCount) {
        // Both counts go into one commit. The method is synchronized on this instance, but the
        // other writers are not.
        prefs.edit().putInt("current_dig_count", currentDigCount)
                .putInt("today_dig_count", todayDigCount).commit();
    }

    public void setDigStartTime(long startTime) {
        prefs.edit().putLong("dig_start_time", startTime).commit();
    }

    public int getCurrentIndex() {
        // Returns -1 when no index has been stored yet.
        return prefs.getInt("current_index", -1);
    }


    public void setCurrentDigCount(int currentDigCount) {
        prefs.edit().putInt("current_dig_count", currentDigCount).commit();
    }

    /**
     * 主要计算当前一天的挖矿时间
     *
     * @param endTime 关闭APP服务停止的时间
     */
    public void saveDigEnd(long endTime) {
        long startTime = getDigStartTime();
        // Elapsed minutes are truncated by integer division, then added to the stored total. For
        // example, start 0 and end 150000 ms give 2 minutes, and with 30 minutes stored the result
        // is 32.
        int duration = (int) ((endTime - startTime) / (1000 * 60) + getTodayDigDuration());
        prefs.edit().putLong("dig_end_time", endTime).putInt("today_dig_duration", duration).commit();
    }

    public int getCurrentDigCount() {
        return prefs.getInt("current_dig_count", 0);
    }

    /**
     * 写入当天挖矿时长，并清除结束时间
     *
     * @param minutes 挖矿时长（分钟）
     */
    public void finishDigDay(int minutes) {
        // Replaces the daily duration instead of adding to it, and an end time of 0 marks that no
        // session end is pending.
        prefs.edit().putInt("today_dig_duration", minutes).putLong("dig_end_time", 0).commit();
    }

    public String getToday() {
        // Returns an empty string until updateToday has been called once.
        return prefs.getString("today", "");
    }

    public void updateToday() {
        // java.sql.Date.toString formats the date as yyyy-mm-dd in the default time zone.
        Date date = new Date(System.currentTimeMillis());
        prefs.edit().putString("today", date.toString()).commit();
    }

    public long getDigStartTime() {
        return prefs.getLong("dig_start_time", 0);
    }

    public int getTodayDigDuration() {
        return prefs.getInt("today_dig_duration", 0);
    }
}

/*
 * Builds a device grade screen that scores five categories (network, miner, liveness, phone and
 * lucky) and draws them on a radar chart. onCreate wires the views, clears last week's sign-in
 * flags when the week of year changes, and starts a one-time background benchmark of CPU and
 * memory if no phone score is stored yet. initData then loads the stored scores, adjusts them from
 * Wi-Fi speed, sign-in history, thread setting and today's dig duration, and pushes them to the
 * views. The main-thread handler receives the benchmark result, saves it to the "grade"
 * preferences and updates the radar. Signing in sets today's flag, adds five liveness points and
 * disables the button.
 */
package com.qualato.tianti.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.qualato.tianti.AppResources;
import com.qualato.tianti.core.DHTApplication;
import com.qualato.tianti.prefs.DigPrefs;
import com.qualato.tianti.prefs.SettingPrefs;
import com.qualato.tianti.storage.DensityUtil;
import com.qualato.tianti.storage.StatusBarUtil;
import com.qualato.tianti.view.LoadingDialog;
import com.qualato.tianti.view.RadarView;
import com.qualato.tianti.view.SignInView;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public class GradeActivity extends AppCompatActivity implements View.OnClickListener {

    private static final Logger logger = LogManager.getLogger(GradeActivity.class);

    private TextView   livenessText;
    private RadarView  radarView;
    private SignInView signInView;
    private Button signInButton;

    private LoadingDialog loadingDialog;

    private SettingPrefs     settingPrefs;
    private SharedPreferences prefs;

    private DigPrefs digPrefs;

    /**
     * Preference keys for the Monday-to-Sunday sign-in flags, indexed the same way as today and
     * signInDays.
     */
    private String[] weekKeys  = new String[] { "one", "two", "three", "four", "five", "six", "seven" };
    private String[] pointKeys = new String[] { "net", "miner", "liveness", "phone", "lucky" };

    private int today;

    private int[] signInDays   = new int[weekKeys.length];
    /**
     * Starting scores used when a key is absent, in the same order as pointKeys; index 3 is also
     * the phone base and index 4 the lucky base.
     */
    private int[] defaultPoints = new int[] { 60, 59, 65, 60, 80 };
    private int[] points = new int[pointKeys.length]; // net, miner, liveness, phone, lucky

    /**
     * Returns the current Wi-Fi link speed from WifiInfo, in Mbps, or 0 when no WifiManager is
     * available.
     */
    private int getLinkSpeed(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            return wifiInfo.getLinkSpeed();
        }
        return 0;
    }

    /**
     * Counts entries under the sysfs cpu directory whose names are "cpu" plus exactly one digit,
     * so at most ten cores are counted; any exception, including a null listing, yields 1.
     */
    public static int getCpuCoreCount(){
        class CpuCoreFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                    return true;
                }

                return false;
            }
        }

        try{
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(new CpuCoreFilter());
            return files.length;
        } catch(Exception e) {
            logger.debug("get cpu core count error", e);
            return 1;
        }
    }

    /**
     * Must run after onCreate has bound the views and preference objects, since it reads prefs and
     * writes to livenessText, radarView and signInView.
     */
    private void initData() {
        int baseThreadCount = 3;
        int pointsPerThread = 4;
        int threadCount = settingPrefs.getThreadCount();

        for (int i = 0; i < pointKeys.length; i++) {
            points[i] = prefs.getInt(pointKeys[i], defaultPoints[i]);
        }

        addNetworkPoints();

        // day index with Monday as 0 and Sunday as 6
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        today = cal.get(Calendar.DAY_OF_WEEK);
        today = today - 2;
        if (today == -1) today = 6;
        // Each signed day up to today adds 5 liveness points (capped at 100); each unsigned
        // earlier day removes 5 (floored at 65); an unsigned today changes nothing. For example,
        // Wednesday (today = 2) with Monday signed and Tuesday not gives stored + 5 - 5, kept at
        // least 65.
        for (int i = 0; i <= today; i++) {
            signInDays[i] = prefs.getInt(weekKeys[i], 0);
            if (signInDays[i] == 1) {
                points[2] += 5;
                if (points[2] > 100) {
                    points[2] = 100;
                }
            } else if (i != today) {
                points[2] -= 5;
                if (points[2] < 65) {
                    points[2] = 65;
                }
            }
        }

        // Calls signIn only to show the signed-in button state; signIn skips the extra points
        // because today's flag is already 1.
        if (signInDays[today] == 1) {
            signIn();
        }

        // add miner points from the thread count
        threadCount -= baseThreadCount;
        // Threads above the base of three add 4 points each for the first four, then 1 point each.
        // For example, 10 threads leave 7, giving 16 + 3 = 19; 5 threads give 2 * 4 = 8; below
        // three the result is negative.
        if (threadCount > 4) {
            points[1] += 16;
            threadCount -= 4;
            points[1] += threadCount;
        } else {
            points[1] += threadCount * pointsPerThread;
        }

        int digDuration = digPrefs.getTodayDigDuration();
        int luckyBasePoint = 5;

        int luckyPoint;
        // Durations over 60 give 15 points; otherwise each full 20 adds 5, so 45 gives 10 and 19
        // gives 0.
        if (digDuration > 60) {
            luckyPoint = luckyBasePoint * 3;
        } else if (digDuration < 0) {
            luckyPoint = 0;
        } else {
            luckyPoint = (digDuration / 20) * luckyBasePoint;
        }
        // The lucky score is rebuilt from the default each time, so the stored lucky value read
        // earlier is replaced.
        points[4] = defaultPoints[4] + luckyPoint;

        Log.e("GradeActivity", "initData: " + points[4]);

        livenessText.setText(getString(AppResources.StringRes.grade_today_liveness_format, points[2]));
        radarView.setGradePoint(points);
        signInView.setSignInDay(signInDays);
    }

    /**
     * A known link speed adds 12, 24 or 36 points by speed band; for example 433 Mbps adds 24.
     * When WifiInfo reports -1, any active network of any type still adds 12.
     */
    private void addNetworkPoints() {
        int basePoint = 12;
        int networkSpeed = getLinkSpeed(this);
        if (networkSpeed != -1) {
            if (networkSpeed > 800) {
                points[0] += basePoint * 3;
            } else if (networkSpeed > 400) {
                points[0] += basePoint * 2;
            } else {
                points[0] += basePoint * 1;
            }
        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            networkSpeed = -1;
            if (info != null) {
                networkSpeed = info.getType();
            }
            if (networkSpeed != -1) {
                points[0] += basePoint * 1;
            }
        }
    }

    /**
     * Runs on the worker thread started in onCreate. For example, cores of 1800, 1800 and 2400
     * give a max of 2400 and multiCores true, so cpuPoint is 8 + 12 = 20; with 7640 MB of memory
     * the total is 20 + 12 + 60 = 92.
     */
    private int computePhonePoints() {
        long phoneMemory = getTotalMemory();
        int cpuCount = getCpuCoreCount();
        int maxCpuFreq = 0;
        int[] cpuMaxFreq = new int[cpuCount];
        boolean multiCores = false;

        for (int i = 0; i < cpuCount; i++) {
            cpuMaxFreq[i] = getCpuMaxFreq(i);
            // multiCores becomes true only when a later core has a higher max frequency than an
            // earlier nonzero maximum, so equal-frequency cores leave it false.
            if (cpuMaxFreq[i] > maxCpuFreq) {
                if (maxCpuFreq != 0) multiCores = true;
                maxCpuFreq = cpuMaxFreq[i];
            }
        }
        int cpuPoint = 0;
        int cpuPointBase = 4;
        if (maxCpuFreq > 2700) {
            cpuPoint += 3 * cpuPointBase;
        } else if (maxCpuFreq > 2100) {
            cpuPoint += 2 * cpuPointBase;
        } else {
            cpuPoint += cpuPointBase;
        }

        // Differing core frequencies earn 12 points, otherwise 6.
        if (multiCores) {
            cpuPoint += 3 * cpuPointBase;
        } else {
            cpuPoint += 6;
        }

        int memoryPoint = 0;
        int memoryPointBase = 4;
        if (phoneMemory > 7000) {
            memoryPoint += 3 * memoryPointBase;
        } else if (phoneMemory > 5000) {
            memoryPoint += 2 * memoryPointBase;
        } else {
            memoryPoint += memoryPointBase;
        }

        return cpuPoint + memoryPoint + defaultPoints[3];
    }

    @SuppressLint("ApplySharedPref")
    private void signIn() {
        signInButton.setText(getString(AppResources.StringRes.grade_sign_in_already));
        // Switching the width to WRAP_CONTENT lets the button shrink to fit the signed-in text and
        // the trailing icon.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) signInButton.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        signInButton.setLayoutParams(layoutParams);

        Drawable drawable = getResources().getDrawable(AppResources.DrawableRes.icon_grade_sign_success);
        int width = DensityUtil.dpToPx(this, 10.0F);
        int height = DensityUtil.dpToPx(this, 8.0F);
        int offset = DensityUtil.dpToPx(this, 8.0F);
        // The icon is 10dp by 8dp and shifted 8dp to the left so it sits closer to the button
        // text.
        drawable.setBounds(-offset, 0, width - offset, height);
        signInButton.setCompoundDrawables(null, null, drawable, null);
        signInButton.setBackgroundResource(AppResources.DrawableRes.bg_grade_sign_in_already);
        signInButton.setEnabled(false);

        // Only the first sign-in of the day changes the flag, the score and the stored value, so
        // repeated calls do not add points twice.
        if (signInDays[today] != 1) {
            signInDays[today] = 1;
            signInView.setSignState(today, signInDays[today]);
            points[2] += 5;
            radarView.setLivenessPoint(points[2]);
            livenessText.setText(getString(AppResources.StringRes.grade_today_liveness_format, points[2]));
            prefs.edit().putInt(weekKeys[today], 1).commit();
        }
    }

     /**
      * Reads the MemTotal line of /proc/meminfo and returns it in megabytes, or 0 when reading
      * fails.
      */
     private long getTotalMemory() {
        String memInfoPath = "/proc/meminfo";// 系統内存信息文件
        String line;
        String[] parts;
        long totalMemory = 0;

        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            fileReader = new FileReader(memInfoPath);
            bufferedReader = new BufferedReader(fileReader, 8192);
            while ((line = bufferedReader.readLine()) != null && !line.contains("MemTotal"));// 读取meminfo中的MemTotal行，系统总内存大小

            parts = line.split(":");
            if(parts.length == 2) {
                line = parts[1];
                // Drops the last two characters (the "kB" unit) before parsing; for example
                // "MemTotal: 7823456 kB" yields 7823456 KB, which becomes 7640 MB below.
                line = line.substring(0, line.length() - 2);
                totalMemory = Long.valueOf(line.trim());// 获得系统总内存，单位是KB
            }
        } catch (IOException e) {
            logger.debug("read system memory error", e);
        } finally {
            try {
                if (fileReader != null) {
                    bufferedReader.close();
                }

                if (bufferedReader != null) {
                    fileReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        totalMemory = totalMemory / 1024; // M
        return totalMemory;
    }


    /**
     * Reads the maximum frequency of the given cpu core.
     *
     * @return int - The maximum frequency in kHz divided by 1024.
     */

    public int getCpuMaxFreq(int core) {
        String result = "0";
        ProcessBuilder processBuilder;
        try {
            String[] args = {"/system/bin/cat", "/sys/devices/system/cpu/cpu" + core + "/cpufreq/cpuinfo_max_freq"};
            processBuilder = new ProcessBuilder(args);
            Process process = processBuilder.start();
            InputStream in = process.getInputStream();
            byte[] buffer = new byte[24];
            while (in.read(buffer) != -1) {
                result += new String(buffer);
            }
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            result = "0";
        }

        int maxFreq = Integer.parseInt(result.trim());
        return maxFreq / 1024;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.IdRes.grade_toolbar_back_content) {
            onBackPressed();

        } else if (id == AppResources.IdRes.grade_sign_in_button) {
            String text = signInButton.getText().toString();
            // The sign-in action is taken only while the button shows the unsigned label, which
            // signIn replaces.
            if (text.equals(getString(AppResources.StringRes.grade_sign_in))) {
                signIn();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_grade);

        StatusBarUtil.setup(this);

        Toolbar toolbar = findViewById(AppResources.IdRes.grade_toolbar);
        TextView title  = findViewById(AppResources.IdRes.grade_toolbar_title);
        TextView back   = findViewById(AppResources.IdRes.grade_toolbar_back_content);

        setSupportActionBar(toolbar);
        final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
        }

        title.setText(AppResources.StringRes.grade_title);
        back.setText("");
        back.setOnClickListener(this);

        livenessText = findViewById(AppResources.IdRes.grade_liveness_text);
        radarView    = findViewById(AppResources.IdRes.grade_radar);
        signInView   = findViewById(AppResources.IdRes.grade_liveness_signin);
        signInButton = findViewById(AppResources.IdRes.grade_sign_in_button);
        signInButton.setOnClickListener(this);

        settingPrefs = DHTApplication.getApp().getPrefs();
        prefs = getSharedPreferences("grade", Context.MODE_PRIVATE);
        digPrefs = DHTApplication.getApp().getDataStore();

        // reset the sign-in days when a new week has started
        int storedWeek = prefs.getInt("week", 0);
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        cal.setMinimalDaysInFirstWeek(7);
        cal.setTime(new Date(System.currentTimeMillis()));
        int thisWeek = cal.get(Calendar.WEEK_OF_YEAR);
        if (storedWeek != thisWeek) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("week", thisWeek);
            for (String key : weekKeys) {
                if (prefs.contains(key)) {
                    editor.putInt(key, 0);
                }
            }
            editor.commit();
        }

        loadingDialog = LoadingDialog.createProgressDialog(this, getString(AppResources.StringRes.grade_first_evaluation));
        // The phone benchmark runs only once, while no phone score is saved; until the handler
        // stores it, initData shows the default or stored value.
        if (!prefs.contains(pointKeys[3])) {
            // compute phone point
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Message 1 asks the main thread to show the loading dialog; the result is
                    // then sent as message 0 one second later.
                    handler.sendEmptyMessage(1);
                    int phoneGrade = computePhonePoints();
                    handler.sendMessageDelayed(handler.obtainMessage(0, phoneGrade), 1000);
                }
            });
            thread.start();
        }

        initData();
    }

    /**
     * Bound to the main looper so the dialog, preference write and radar update from the worker's
     * messages happen on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @SuppressLint("ApplySharedPref")
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // loading dialog show
                if (loadingDialog != null) loadingDialog.show();
            } else if (msg.what == 0) {
                if (loadingDialog != null) {
                    if (loadingDialog.isShowing()) loadingDialog.dismiss();
                }
                // The phone score is saved so later visits skip the benchmark and load it in
                // initData.
                points[3] = (Integer) msg.obj;
                prefs.edit().putInt(pointKeys[3], points[3]).commit();
                radarView.setPhonePoint(points[3]);
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the analytics page session started in onResume, so the two calls must stay paired
        // by page name.
        MobclickAgent.onPageEnd("GradeActivity");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("GradeActivity");
        MobclickAgent.onResume(this);
    }
}

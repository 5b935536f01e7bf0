/*
 * Runs the home screen: a three-page ViewPager (pages 0, 1 and 2) switched by a radio group, with
 * page 1 holding the dig fragment. initData loads preferences, starts a background node search if
 * the last one is over a day old, records the configured server once, wires the adapter and
 * listeners, binds the notification service, starts a 20-second chain check, asks for an update
 * and uploads any earlier crash log. The timer thread finds the dig fragment by its stored tag
 * and, when no block has arrived for over 10.5 minutes, shows a not-connected view. It also gives
 * the fragment a refresh listener whose outcome reaches digListener on the main thread. The tag is
 * captured after layout and kept across instance-state saves, and onDestroy cancels the timer,
 * unbinds the service and drops pending callbacks.
 */
package com.qualato.tianti.activity;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import androidx.viewpager.widget.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.daltavo.core.wallet.WalletManager;
import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.qualato.tianti.AppResources;
import com.qualato.tianti.bean.ServerCacheBean;
import com.qualato.tianti.cache.ResultCallback;
import com.qualato.tianti.cache.ServerCacheStore;
import com.qualato.tianti.core.DHTApplication;
import com.qualato.tianti.core.DhtPeerSearcher;
import com.qualato.tianti.database.TorrentDatabase;
import com.qualato.tianti.fragment.NewDigFragment;
import com.qualato.tianti.network.RequestError;
import com.qualato.tianti.prefs.DigPrefs;
import com.qualato.tianti.prefs.ServerConfig;
import com.qualato.tianti.prefs.SettingPrefs;
import com.qualato.tianti.service.NotificationService;
import com.qualato.tianti.storage.PersistPaths;
import com.qualato.tianti.storage.ToastUtil;
import com.qualato.tianti.storage.UpdateManager;
import com.qualato.tianti.view.adapter.TabFragmentPagerAdapter;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class HomeActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private static final Logger logger = LogManager.getLogger(HomeActivity.class);

    private SettingPrefs preferences;
    private ArrayList<RadioButton> radioButtons;
    private TabFragmentPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private RadioGroup radioGroup;
    private RadioButton vpnRadio;
    private RadioButton digRadio;
    private RadioButton personRadio;
    public static final int PRIMARY_COLOR = Color.parseColor("#FF012D56");
    public static final int WHITE_COLOR = Color.parseColor("#FFFFFF");
    /**
     * Starts at 0, so the first back press always shows the exit toast, because the time since 0
     * is far over two seconds.
     */
    private long lastBackPressTime = 0L;
    private NewDigFragment digFragment;
    /**
     * Receives the outcome of a refresh started from the not-connected view; its callbacks are
     * posted to the main thread.
     */
    private HomeActivity.OnDigStateListener digListener = null;
    /**
     * Set on the UI thread when the not-connected view is shown, and cleared once a refresh
     * reaches its end index, so that later timer ticks do not show the view again while a refresh
     * is pending.
     */
    private boolean refreshing = false;
    /**
     * Bound to the main looper; it runs the delayed refresh-failure callback, and onDestroy clears
     * it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private HomeActivity.NotificationConnection notificationConnection;
    /**
     * Tag the FragmentManager gave the dig page. The timer uses it to find the current fragment
     * instance, and it is saved and restored under "dig_fragment_tag".
     */
    private String digFragmentTag = null;
    private ServerConfig serverConfig;
    private DigPrefs digPrefs;
    private Timer timer;
    private View spaceLine;
    private ServerCacheStore serverCache;
    private UpdateManager updateHelper;

    /**
     * Replaces any earlier listener; only one receives refresh results.
     */
    public void setDigListener(HomeActivity.OnDigStateListener listener) {
        this.digListener = listener;
    }

    /**
     * Runs the search on its own named thread, so initData returns without waiting for it.
     */
    private void startDailyNodeSearch() {
        (new Thread("search node daily") {
            public void run() {
                DhtPeerSearcher.getInstance().searchDaily();
            }
        }).start();
    }

    /**
     * Guarded by a one-time preference. The flag is set even when the VPN server IP is empty, so
     * later launches never insert a row, even after an IP is configured.
     */
    private void recordServerCache() {
        if (!preferences.getInsertDefaultVpnServer()) {
            if (!TextUtils.isEmpty(serverConfig.getVpnServerIp())) {
                serverCache = TorrentDatabase.getInstance().getServerCacheDao();
                serverCache.insertServer(new ServerCacheBean(serverConfig.loadServer(), System.currentTimeMillis(), 0L, 0, 0));
            }

            preferences.setInsertDefaultVpnServer(true);
        }

    }

    /**
     * The pager assigns fragment tags only after it adds the fragments, so the tag is read on a
     * layout pass. The listener removes itself once the tag is stored, and stays registered to try
     * again while the tag is still empty.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            if (TextUtils.isEmpty(digFragmentTag)) {
                digFragmentTag = digFragment.getTag();
                viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }
    };

    /**
     * Runs at once and then every 20,000 ms on the Timer thread, not the UI thread. A gap under
     * 600,000 ms since the last block does nothing. A gap from 600,000 to 630,000 ms starts a
     * silent update, and a larger gap starts the not-connected flow.
     */
    private void scheduleConnectionCheck() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                // A fallback capture of the tag in case the layout listener has not stored it yet.
                if (TextUtils.isEmpty(digFragmentTag)) {
                    if (!TextUtils.isEmpty(digFragment.getTag())) {
                        digFragmentTag = digFragment.getTag();
                    }
                }

                int currentBlockIndex = WalletManager.getInstance().getChain().getHeight();
                final long disconnectedTime = System.currentTimeMillis() - WalletManager.getInstance().getChain().getLastBlockTime();
                if (disconnectedTime > 630000L) {
                    if (TextUtils.isEmpty(digFragmentTag)) {
                        return;
                    }

                    // A lookup by tag returns the live instance, which may differ from the field
                    // after the activity is recreated, so the field is replaced.
                    Fragment result = getFragmentManager().findFragmentByTag(digFragmentTag);
                    if ((result != null) && ((result instanceof NewDigFragment))) {
                        digFragment = (NewDigFragment)result;
                    } else {
                        return;
                    }

                    if (!refreshing) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                digFragment.showNotConnectedView();
                                refreshing = true;
                            }
                        });
                    }

                    // The listener is installed again on every tick, so each refresh uses the
                    // latest disconnectedTime and chain height captured by that tick.
                    digFragment.setRefreshListener(null);
                    digFragment.setRefreshListener(new NewDigFragment.RefreshListener() {
                        @Override
                        public void onRefresh() {
                            // one index per ten minutes elapsed since the last update
                            final int endIndex = (int)(disconnectedTime / 600000L) + currentBlockIndex;
                            // Example: disconnectedTime 1,500,000 ms divided by 600,000 gives 2 by
                            // integer division; with height 1000, endIndex is 1002.
                            logger.debug("not connect end index is {}", endIndex);
                            DhtPeerSearcher.getInstance().runBlockUpdate(endIndex, new ResultCallback() {
                                @Override
                                public void onError(RequestError errorCode, final String reason) {
                                    // The failure is reported after 1,500 ms on the main handler;
                                    // vpnRelated is true when the reason text contains "VPN".
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            HomeActivity.this.digListener.onRefreshFailed(reason.contains("VPN"));
                                        }
                                    }, 1500L);
                                }

                                @Override
                                public void onSuccess(Object data) {
                                    logger.debug("not connect refresh success index is {}", new Object[]{data});
                                    // Success is reported only when the returned index equals
                                    // endIndex. Any other index leaves refreshing set and notifies
                                    // nobody.
                                    if (((Integer)data).intValue() == endIndex) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                HomeActivity.this.digListener.onRefreshSucceeded();
                                            }
                                        });
                                        // Clearing the flag here lets a later tick show the
                                        // not-connected view again if the chain is still stale.
                                        refreshing = false;
                                    }

                                }
                            });
                        }
                    });
                } else if (disconnectedTime > 600000L) {
                    // Updates to the current height without a callback or any UI change.
                    DhtPeerSearcher.getInstance().runBlockUpdate(currentBlockIndex, null);
                }

            }
        }, 0L, 20000L);
    }

    /**
     * Maps each radio id to page 0, 1 or 2; any other id leaves the pager as it is.
     */
    private void setupTabSwitching() {
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == AppResources.IdRes.rb_vpn) {
                    viewPager.setCurrentItem(0);
                } else if (checkedId == AppResources.IdRes.rb_dug) {
                    viewPager.setCurrentItem(1);
                } else if (checkedId == AppResources.IdRes.rb_person) {
                    viewPager.setCurrentItem(2);
                }

            }
        });
    }

    /**
     * Scans the dht_log cache folder; if several names contain "exception", the last in listFiles
     * order wins, and a missing folder gives null and no action. In developer mode, the file path
     * is passed to ErrorDialogActivity. Otherwise the file is read and uploaded.
     */
    private void reportPreviousCrash() {
        File exceptionFile = null;
        File targetFile = new File(PersistPaths.cachePath("dht_log"));
        File[] files = targetFile.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().contains("exception")) {
                    exceptionFile = file;
                }
            }
        }

        if (exceptionFile != null) {
            if (preferences.getDeveloperModel()) {
                startActivity((new Intent(this, ErrorDialogActivity.class)).putExtra("file_path", exceptionFile.getPath()));
            } else {
                // Lines are joined with "\n"; if reading fails, whatever was read so far is still
                // uploaded.
                StringBuilder builder = new StringBuilder();
                BufferedReader reader = null;

                try {
                    reader = new BufferedReader(new FileReader(exceptionFile));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                        builder.append("\n");
                    }
                } catch (Exception readError) {
                    readError.printStackTrace();
                } finally {
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (IOException closeError) {
                        closeError.printStackTrace();
                    }

                }

                // A final copy is needed so the anonymous callback can refer to the file.
                final File crashFile = exceptionFile;
                ErrorDialogActivity.uploadCrashLog(builder.toString(), new ErrorDialogActivity.UploadCallback() {
                    @Override
                    public void onSuccess() {
                        // The file is deleted only after a successful upload, so after a failure
                        // it stays and is found again on the next launch.
                        crashFile.delete();
                    }

                    @Override
                    public void onFailure() {
                    }
                });
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Page 1 uses the plain icons. Other pages use the selector icons. The space line shows
        // only on page 2.
        if (position == 1) {
            vpnRadio.setCompoundDrawablesWithIntrinsicBounds(null, this.getResources().getDrawable(AppResources.DrawableRes.icon_vpn_dig_normal), null, null);
            personRadio.setCompoundDrawablesWithIntrinsicBounds(null, this.getResources().getDrawable(AppResources.DrawableRes.icon_home_dig_normal), null, null);
            if (spaceLine.getVisibility() != View.GONE) {
                spaceLine.setVisibility(View.GONE);
            }
        } else {
            vpnRadio.setCompoundDrawablesWithIntrinsicBounds(null, this.getResources().getDrawable(AppResources.DrawableRes.selector_vpn_radiobutton), null, null);
            personRadio.setCompoundDrawablesWithIntrinsicBounds(null, this.getResources().getDrawable(AppResources.DrawableRes.selector_person_radiobutton), null, null);
            if (spaceLine.getVisibility() != View.GONE) {
                spaceLine.setVisibility(View.GONE);
            }

            // Hidden above for every page other than 1, then shown only when the page is 2.
            if (position == 2) {
                spaceLine.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Delegates to the adapter; initData casts position 1 to NewDigFragment.
     */
    public Fragment getFragment(int position) {
        return pagerAdapter.getFragment(position);
    }

    @Override
    public int getLayoutId() {
        // Clears the window background before the layout id is handed back.
        getWindow().setBackgroundDrawable(null);
        return AppResources.LayoutRes.activity_home;
    }

    @Override
    public void initViews() {
        // initData uses these views and radioButtons, so this must run before it.
        viewPager = (ViewPager)this.findViewById(AppResources.IdRes.vp_home_activity);
        vpnRadio = (RadioButton)this.findViewById(AppResources.IdRes.rb_vpn);
        digRadio = (RadioButton)this.findViewById(AppResources.IdRes.rb_dug);
        personRadio = (RadioButton)this.findViewById(AppResources.IdRes.rb_person);
        radioGroup = (RadioGroup)this.findViewById(AppResources.IdRes.rg_home);
        radioButtons = new ArrayList<>();
        spaceLine = this.findViewById(AppResources.IdRes.home_space_line);
    }

    @Override
    public void initData() {
        preferences = DHTApplication.getApp().getPrefs();
        digPrefs = DHTApplication.getApp().getDataStore();
        serverConfig = DHTApplication.getApp().getServerConfig();
        long sinceLastSearch;
        long now = System.currentTimeMillis();
        sinceLastSearch = now - serverConfig.getSearchTime();
        // 86,400,000 ms is 24 hours; for example, a search 25 hours ago starts a new one, and one
        // 23 hours ago does not.
        if (sinceLastSearch > 86400000L) {
            startDailyNodeSearch();
        }
        recordServerCache();
        // The list order matches the page order used by setupTabSwitching.
        radioButtons.add(0, vpnRadio);
        radioButtons.add(1, digRadio);
        radioButtons.add(2, personRadio);
        // The change listener is attached only later in setupTabSwitching, so this check does not
        // move the pager.
        radioGroup.check(AppResources.IdRes.rb_vpn);
        pagerAdapter = new TabFragmentPagerAdapter(getFragmentManager(), radioButtons, radioGroup);
        // A limit of 3 keeps all three pages alive, so the dig fragment stays findable by its tag
        // while other pages are shown.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);
        // Both the adapter and this activity react to page changes.
        viewPager.addOnPageChangeListener(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        digFragment = (NewDigFragment)getFragment(1);
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        if (preferences.getAllowScreenAlwaysOn()) {
            // onResume sets or clears the keep-screen-on flag again from the current preference.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Opens on the dig page when a task is running, otherwise on page 0.
        if (preferences.isTaskRunning()) {
            viewPager.setCurrentItem(1);
        } else {
            viewPager.setCurrentItem(0);
        }

        notificationConnection = new HomeActivity.NotificationConnection();
        // Binds with BIND_AUTO_CREATE; the connection callbacks do nothing, and onDestroy unbinds.
        bindService(new Intent(this, NotificationService.class), notificationConnection, Context.BIND_AUTO_CREATE);
        setupTabSwitching();
        // Started after digFragment is set, because the first tick runs at once and reads it.
        scheduleConnectionCheck();
        updateHelper = new UpdateManager(this);
        updateHelper.checkUpdate(null);
        reportPreviousCrash();
    }

    @Override
    public String[] getTitles() {
        return null;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 321, the APK at updateHelper.apkPath is installed whatever the result
        // code is.
        if (requestCode == 321) {
            UpdateManager.install(this, null, updateHelper.apkPath);
        }

    }

    public void onBackPressed() {
        // Example: a second press 1,500 ms after the first exits; one after 2,500 ms only shows
        // the toast again and restarts the window.
        if (System.currentTimeMillis() - lastBackPressTime < 2000L) {
            super.onBackPressed();
        } else {
            lastBackPressTime = System.currentTimeMillis();
            ToastUtil.showToast(this, this.getString(AppResources.StringRes.home_twice_back_exit), Toast.LENGTH_SHORT);
        }

    }

    protected void onDestroy() {
        // The refresh listener is cleared first, so the fragment cannot call back into a destroyed
        // activity.
        if (digFragment != null) {
            digFragment.setRefreshListener(null);
        }

        super.onDestroy();
        if (timer != null) {
            // Cancel stops future ticks; a tick that is already running may still finish.
            timer.cancel();
            timer = null;
        }

        if (notificationConnection != null) {
            unbindService(notificationConnection);
            logger.debug("service is unbind");
        }

        viewPager.removeOnPageChangeListener(this);
        viewPager.removeOnPageChangeListener(pagerAdapter);
        // The adapter is released after both page listeners are removed, and then set to null.
        pagerAdapter.release();
        pagerAdapter = null;
        // This drops the delayed refresh-failure callbacks so they cannot run after destroy.
        handler.removeCallbacksAndMessages(null);
    }

    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // While a task runs, the dig end time is saved on each pause.
        if (preferences.isTaskRunning()) {
            digPrefs.saveDigEnd(System.currentTimeMillis());
        }

    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only present if onSaveInstanceState had a non-empty tag; otherwise the layout listener
        // or timer captures it again.
        if (savedInstanceState.containsKey("dig_fragment_tag")) {
            digFragmentTag = savedInstanceState.getString("dig_fragment_tag");
        }

    }

    protected void onResume() {
        super.onResume();
        if (preferences.getAllowScreenAlwaysOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        MobclickAgent.onResume(this);
        // A one-time request: the flag is cleared after moving to the dig page.
        if (preferences.getSkipToDig()) {
            viewPager.setCurrentItem(1);
            preferences.setSkipToDig(false);
        }

    }

    protected void onSaveInstanceState(Bundle outState) {
        // An empty tag is not saved, so restore leaves the field null.
        if (!TextUtils.isEmpty(digFragmentTag)) {
            outState.putString("dig_fragment_tag", digFragmentTag);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void releaseSdk() {
        // Removes this activity from the application's activity list, the reverse of initSdk.
        DHTApplication.removeActivity(this);
    }

    @Override
    public void initSdk() {
        DHTApplication.addActivity(this);
    }

    /**
     * Both callbacks are empty; the binding itself is its only effect.
     */
    private class NotificationConnection implements ServiceConnection {

        public void onServiceConnected(ComponentName name, IBinder service) {

        }

        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * Implemented by whoever calls setDigListener; both methods are called on the main thread.
     */
    public interface OnDigStateListener {
        /**
         * True when the failure reason text contains "VPN".
         */
        void onRefreshFailed(boolean vpnRelated);

        void onRefreshSucceeded();
    }
}

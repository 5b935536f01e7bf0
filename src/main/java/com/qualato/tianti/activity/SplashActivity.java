/*
 * Splash screen that takes the app from launch to the home screen. It opens and unlocks the saved
 * wallet account, then asks a peer for the latest block index and block time. If that fails it
 * falls back to other peers or to a DHT peer search, then loads the local chain and downloads
 * missing blocks while showing progress. Control moves from onCreate through lastBlockCallback: a
 * fresh index either loads the chain (when an account exists) or opens LoginActivity, whose result
 * restarts loading in onActivityResult. Fields such as lastBlockClient, blockDownloader,
 * remoteBlockIndex and latestIndexFailed are shared by callbacks on other threads and by
 * NetChangeReceiver, which read them to decide which error to show and which step to retry.
 */
package com.qualato.tianti.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.calrilix.util.ByteUtil;
import com.calrilix.util.TimeUtil;
import com.daltavo.transaction.ReadBlockStore;
import com.daltavo.core.transaction.api.Block;
import com.daltavo.core.transaction.api.BlockListener;
import com.daltavo.core.wallet.WalletManager;
import com.qualato.tianti.AppResources;
import com.qualato.tianti.cache.PeerSearchListener;
import com.qualato.tianti.cache.ResultCallback;
import com.qualato.tianti.cache.SearchEndCallback;
import com.qualato.tianti.bean.PeerBean;
import com.qualato.tianti.core.DHTApplication;
import com.qualato.tianti.core.DhtPeerSearcher;
import com.qualato.tianti.core.NodeCallback;
import com.qualato.tianti.core.PersistentDhtServer;
import com.qualato.tianti.database.TorrentDatabase;
import com.qualato.tianti.dht.DhtSearchTask;
import com.qualato.tianti.network.BlockDownloader;
import com.qualato.tianti.network.LatestBlockRequest;
import com.qualato.tianti.network.RequestError;
import com.qualato.tianti.prefs.AccountPrefs;
import com.qualato.tianti.prefs.ServerConfig;
import com.qualato.tianti.storage.StatusBarUtil;
import com.qualato.tianti.view.CustomProgressBar;
import com.qualato.tianti.view.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Implements BlockListener so that onBlockAdded can drive the progress views while blocks are
 * loaded or downloaded; OnClickListener serves the two login buttons bound in bindViews.
 */
public class SplashActivity extends AppCompatActivity implements View.OnClickListener, BlockListener {
    private Logger log = LogManager.getLogger(SplashActivity.class);

    /**
     * Checkpoint index rounded down to a multiple of 100 in loadBlockChain; it is the zero point
     * of the progress bar and the rate text.
     */
    private int localBlockIndex;//本地区块数量
    /**
     * Stays -1 until a latest-block reply succeeds. loadBlockChain compares it with the chain
     * height, so with -1 no download is started and the home screen opens directly.
     */
    private int remoteBlockIndex = -1;//启动页请求到的最新块索引
    /**
     * Time of the last progress refresh; onBlockAdded skips updates that come less than 100 ms
     * after it.
     */
    private long lastChangeTime;
    /**
     * Label shown on every block update: first the cache-loading text, then the remote-download
     * text once a download is needed.
     */
    private String loadingText;
    private LinearLayout buttonLayout;//底部按钮
    private TextView loadingInfoText, loadingRateText, loadingNumText, blockTimeText;
    private CustomProgressBar loadingProgressBar;//块同步进度条
    private LinearLayout stateLayout;//加载状态
    private RelativeLayout loadingNumLayout;//区块同步的进度信息
    private RelativeLayout netErrorLayout;//错误提示信息
    private TextView netTipText1, netTipText2;//错误提示
    private TextView retryButton;//重新连接
    private String inviteAccount;

    /**
     * Set once the permission dialog has been shown, so later onResume calls do not show it again
     * even if the user declined.
     */
    private boolean permissionRequested = false;

    private String[] requiredPermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private ServerConfig dhtConfig;
    private Handler handler = new Handler();
    /**
     * Candidate peers taken in order from the front by lastBlockCallback when a reply is unusable.
     * searchServerNode sets this to null, which turns that rotation off while the DHT search
     * supplies peers.
     */
    private List<PeerBean> peerList = null;
    /**
     * Peer most recently asked for the latest block; when it answers with a fresh index it is
     * saved as the protocol server for the next launch.
     */
    private PeerBean searchedPeer;
    /**
     * Becomes true when a fresh index is first accepted, so the chain load or login screen starts
     * only once.
     */
    private boolean lastBlockRequested = false;
    /**
     * Cleared to null when the latest index is accepted. The callbacks, SearchListener and
     * NetChangeReceiver treat null as meaning that phase is over and stop asking peers.
     */
    private LatestBlockRequest lastBlockClient;
    private ResultCallback lastBlockCallback;
    private DhtSearchTask searchTask;
    private BlockDownloader blockDownloader;
    private ResultCallback downloadCallback;
    /**
     * True when the reported block time is more than ten minutes old or lies in the future. Errors
     * then show the not-latest message, and retrying restarts the peer search instead of repeating
     * the failed step.
     */
    private boolean latestIndexFailed = false;
    private NetChangeReceiver netChangeReceiver;


    /**
     * Loading状态
     */
    public enum LoadState {
        /**
         * setLoadingState maps each value to a set of visible sections; NET_ERROR and
         * NOT_LATEST_INDEX show the error panel and hide the loading views.
         */
        LAST_BLOCK_STATE,//最新块
        DOWNLOAD_BLOCK_STATE,//同步块
        SEARCH_SEVER_NODE,//搜索dht节点
        NET_ERROR,//网络错误
        NOT_LATEST_INDEX // 最新块索引不是最新的
    }

    /**
     * 读取内部标注好的 邀请码
     */
    public static String readInviterCode(Context context) {
        // Scans the installed package archive for the first entry whose name contains the inviter
        // path. It joins that entry's lines with no separators and returns null when there is no
        // such entry, the entry is empty or its size is unknown, or reading fails.
        String metaInviter = null;
        ZipFile zipFile = null;
        try {
            ApplicationInfo appInfo = context.getApplicationInfo();
            zipFile = new ZipFile(appInfo.sourceDir);
            Enumeration<?> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                if (entry.getName().contains("META-INF/inviter")) {
                    long size = entry.getSize();
                    // ZipEntry.getSize returns -1 when the size is unknown, so such an entry is
                    // treated like an empty one and yields null.
                    if (size > 0) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(zipFile.getInputStream(entry)));
                        String line = "";
                        StringBuilder metaInviterBuilder = new StringBuilder();
                        while ((line = reader.readLine()) != null) {
                            metaInviterBuilder.append(line);
                        }
                        line = metaInviterBuilder.toString();
                        reader.close();
                        if (!TextUtils.isEmpty(line)) {
                            metaInviter = line;
                            break;
                        }
                    }
                    // Stops after the first matching entry whether or not text was found, so any
                    // later entry with a matching name is never read.
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The archive is closed in finally so the file handle is released even when reading
            // throws.
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return metaInviter;
    }

    /**
     * 请求启动所需要的权限
     */
    private void requestMissingPermissions(final Activity activity, String[] permissions, final int requestCode) {
        // Keeps only the permissions not yet granted; if all are granted, no dialog is shown.
        final List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        log.debug("checkPermission is {}", missing.toString());
        if (!missing.isEmpty()) {
            String appPermission = getString(AppResources.StringRes.splash_permission_title);
            String permissionWrite = getString(AppResources.StringRes.splash_permission_1);
            String permissionCamera = getString(AppResources.StringRes.splash_permission_2);
            String tips = getString(AppResources.StringRes.splash_permission_tips);
            StringBuilder builder = new StringBuilder();
            builder.append(appPermission);
            builder.append("\n\n");
            builder.append(permissionWrite);
            builder.append("\n");
            builder.append(permissionCamera);
            builder.append("\n\n");
            builder.append(tips);
            builder.append("\n");
            // The system permission prompt appears only after the user confirms this dialog; the
            // negative button does nothing, so the missing permissions stay ungranted.
            LoadingDialog.createDialog(this, 2, getString(AppResources.StringRes.vpn_dig_tips), builder.toString(), getString(AppResources.StringRes.dialog_positive), getString(AppResources.StringRes.dialog_negative), false, false, true, Gravity.START, new LoadingDialog.ConfirmDialogListener() {
                @Override
                public void onConfirm() {
                    String[] missingPermissions = missing.toArray(new String[missing.size()]);
                    ActivityCompat.requestPermissions(activity, missingPermissions, requestCode);
                }

                @Override
                public void onNegativeClick() {
                }
            });
            // Set even when the user later declines, so this activity instance never asks again.
            permissionRequested = true;
        }
    }

    /**
     * 设置状态，及Loading组件某个部分的显示与隐藏
     */
    private void setLoadingState(LoadState state) {
        Log.e("SplashActivity", "setLoadingState: " + state);
        switch (state) {
            case LAST_BLOCK_STATE:
                buttonLayout.setVisibility(View.INVISIBLE);
                stateLayout.setVisibility(View.VISIBLE);
                loadingProgressBar.setVisibility(View.INVISIBLE);
                loadingNumLayout.setVisibility(View.INVISIBLE);
                break;
            case DOWNLOAD_BLOCK_STATE:
                buttonLayout.setVisibility(View.INVISIBLE);
                stateLayout.setVisibility(View.VISIBLE);
                loadingProgressBar.setVisibility(View.VISIBLE);
                loadingNumLayout.setVisibility(View.VISIBLE);
                break;
            case SEARCH_SEVER_NODE:
                stateLayout.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.INVISIBLE);
                loadingProgressBar.setVisibility(View.INVISIBLE);
                loadingNumLayout.setVisibility(View.INVISIBLE);
                break;
            case NET_ERROR:
                // The current local time is sent as a parameter of the analytics error event.
                String errorTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System
                        .currentTimeMillis()));
                Map<String, String> map = new HashMap<>();
                map.put("error_time", errorTime);
                MobclickAgent.onEvent(DHTApplication.getAppContext(), "splash_load_error", map);

                buttonLayout.setVisibility(View.INVISIBLE);
                stateLayout.setVisibility(View.INVISIBLE);
                loadingProgressBar.setVisibility(View.INVISIBLE);
                loadingNumLayout.setVisibility(View.INVISIBLE);
                netErrorLayout.setVisibility(View.VISIBLE);
                return;
            case NOT_LATEST_INDEX:
                buttonLayout.setVisibility(View.INVISIBLE);
                stateLayout.setVisibility(View.INVISIBLE);
                loadingProgressBar.setVisibility(View.INVISIBLE);
                loadingNumLayout.setVisibility(View.INVISIBLE);
                netErrorLayout.setVisibility(View.VISIBLE);
                // The second tip line is hidden and the first is replaced with the
                // not-latest-index message.
                netTipText2.setVisibility(View.INVISIBLE);
                String notLatestTx = getString(AppResources.StringRes.splash_loading_not_latest_index);
                netTipText1.setText(notLatestTx);
                return;
            default:
                return;
        }
        netErrorLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * 显示网络错误信息
     */
    private void showNetError(final LoadState errorState) {
        Log.e("SplashActivity", "setNetErrorState: " + errorState);
        // The panel shown depends only on latestIndexFailed; errorState affects only what the
        // retry button does later.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setLoadingState(latestIndexFailed?LoadState.NOT_LATEST_INDEX: LoadState.NET_ERROR);
            }
        });
        // Each call replaces the retry listener, so the button always retries the step named by
        // the most recent error.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 当失败原因是 最新块索引获取失败时，重新链接，获取最新块值
                if (latestIndexFailed) {
                    // The flag must be cleared first, because retryConnect would otherwise only
                    // show this error again instead of searching.
                    latestIndexFailed = false;
                    retryConnect();
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With a null errorState (the no-account case) the UI is left as it is
                        // until retryConnect updates it.
                        if (errorState == LoadState.LAST_BLOCK_STATE) {
                            setLoadingState(LoadState.LAST_BLOCK_STATE);
                        } else if (errorState == LoadState.DOWNLOAD_BLOCK_STATE) {
                            setLoadingState(LoadState.DOWNLOAD_BLOCK_STATE);
                        }
                    }
                });
                // Without an account the whole peer search restarts; with one, the failed step is
                // repeated: a new latest-block request or a restart of the existing downloader.
                if (WalletManager.getInstance().getCurrentAccount() == null) {
                    log.debug("jdoe_search_6");
                    retryConnect();
                } else if (errorState == LoadState.LAST_BLOCK_STATE) {
                    new LatestBlockRequest().send(lastBlockCallback);
                } else if (errorState == LoadState.DOWNLOAD_BLOCK_STATE) {
                    if (blockDownloader != null) {
                        blockDownloader.startSync(downloadCallback);
                    }
                }
            }
        });
    }

    /**
     * 绑定视图
     */
    private void bindViews() {
        // Must run before any state change, because setLoadingState and the callbacks use these
        // fields without null checks.
        findViewById(AppResources.IdRes.splash_invite).setOnClickListener(this);
        findViewById(AppResources.IdRes.splash_leadin).setOnClickListener(this);
        buttonLayout = (LinearLayout) findViewById(AppResources.IdRes.splash_button_linear);
        loadingInfoText = (TextView) findViewById(AppResources.IdRes.loading_info);
        loadingProgressBar = (CustomProgressBar) findViewById(AppResources.IdRes.loading_progressbar);
        loadingRateText = (TextView) findViewById(AppResources.IdRes.loading_rate);
        loadingNumText = (TextView) findViewById(AppResources.IdRes.loading_num);
        blockTimeText = (TextView) findViewById(AppResources.IdRes.splash_block_time);
        stateLayout = (LinearLayout) findViewById(AppResources.IdRes.splash_state_linear);
        loadingNumLayout = (RelativeLayout) findViewById(AppResources.IdRes.splash_loading_num);
        netErrorLayout = (RelativeLayout) findViewById(AppResources.IdRes.splash_net_error);
        netTipText1 = (TextView) findViewById(AppResources.IdRes.loading_net_tip1);
        netTipText2 = (TextView) findViewById(AppResources.IdRes.loading_net_tip2);
        retryButton = (TextView) findViewById(AppResources.IdRes.loading_btn);
    }

    private void retryConnect() {
        // While the index is known to be stale, a retry only shows the not-latest error again and
        // does not search.
        if (latestIndexFailed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showNetError(LoadState.NOT_LATEST_INDEX);
                }
            });
            return;
        }
        // The search is started from a new thread; searchServerNode posts its UI changes through
        // runOnUiThread.
        Thread searchThread = new Thread() {
            @Override
            public void run() {
                searchServerNode();
            }
        };
        searchThread.start();
    }

    /**
     * 搜索服务节点
     */
    private void searchServerNode() {
        final long startTime = System.currentTimeMillis();
        // A null list disables the peer rotation in lastBlockCallback, so fallback peers now come
        // only from the DHT search.
        peerList = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setLoadingState(LoadState.SEARCH_SEVER_NODE);
                loadingInfoText.setText(AppResources.StringRes.splash_start_search_node);
            }
        });
        // Any earlier search is stopped before a new one starts, so only one search feeds
        // SearchListener at a time.
        if (searchTask != null) {
            searchTask.stop();
            searchTask = null;
        }
        // Both listeners hold the activity only through weak references, so a running search does
        // not keep a finished activity in memory.
        searchTask = DhtPeerSearcher.getInstance().searchPeers(true, new SearchListener(this, startTime), new WeakActivityListener(this));
    }

    /**
     * 加载区块链信息
     */
    private void loadBlockChain() {
        // Registers this activity for block events so onBlockAdded can update progress while the
        // wallet loads; onDestroy removes it.
        WalletManager.getInstance().getChain().addListener(this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                buttonLayout.setVisibility(View.INVISIBLE);
                loadingProgressBar.setVisibility(View.VISIBLE);
                loadingRateText.setVisibility(View.VISIBLE);
                loadingNumText.setVisibility(View.VISIBLE);

                loadingInfoText.setText(getString(AppResources.StringRes.splash_load_routing_table));
            }
        });
        // The returned instance is not kept.
        PersistentDhtServer.getInstance();
        try {
            loadingText = getString(AppResources.StringRes.splash_load_cache_data);
            String blockDir = getFilesDir().getPath() + "/";
            NodeCallback nodeCallback = new NodeCallback();
            // Rounds the checkpoint down to a multiple of 100; for example, a checkpoint index of
            // 1234 gives 1200.
            localBlockIndex = nodeCallback.getCheckpointIndex() - nodeCallback.getCheckpointIndex() % 100;
            log.debug("loadBlockChain start {} {}", nodeCallback.getCheckpointIndex(), ByteUtil.toHex(nodeCallback.getCheckpoint()));
            // The wallet is loaded from disk only when the block store reports it is not loaded
            // yet, so re-entering this method does not load it twice.
            if (!ReadBlockStore.getInstance().isLoaded()) {
                WalletManager.getInstance().loadWallet(blockDir, nodeCallback);
            }

            log.debug("loadBlockChain finish {}", nodeCallback.getCheckpointIndex());
            int currentIndex = WalletManager.getInstance().getChain().getHeight();
            // A download starts only when the peer reported a higher index than the local height.
            // An equal height, or a remote index still at -1, goes straight to the home screen.
            if (currentIndex < remoteBlockIndex) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingInfoText.setText(AppResources.StringRes.splash_starting_load_remote_data);
                    }
                });
                loadingText = getString(AppResources.StringRes.splash_load_remote_data);
                log.debug("updateBlock currentIndex:{} newIndex:{}", new Object[]{currentIndex, remoteBlockIndex});
                blockDownloader = new BlockDownloader(remoteBlockIndex, currentIndex);
                downloadCallback = new ResultCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On success the bar is set to its full span (remote minus local)
                                // and the count shows remote/remote.
                                loadingProgressBar.setProgress(remoteBlockIndex - localBlockIndex);
                                loadingRateText.setText(getString(AppResources.StringRes.splash_block_load_finish_rate));
                                loadingNumText.setText(getString(AppResources.StringRes.splash_division, String.valueOf(remoteBlockIndex), String.valueOf(remoteBlockIndex)));
                                log.debug("startHomeActivity:" + 5);
                                startHomeActivity();
                            }
                        });

                    }

                    @Override
                    public void onError(RequestError errorEnum, String error) {
                        log.debug("jdoe_errorEnum:{}", errorEnum);
                        // Only network and server errors show the error panel; other error kinds
                        // leave the screen unchanged.
                        if (errorEnum == RequestError.NET_ERROR || errorEnum == RequestError.SERVER_ERROR) {
                            showNetError(LoadState.DOWNLOAD_BLOCK_STATE);
                        }
                    }
                };
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLoadingState(LoadState.DOWNLOAD_BLOCK_STATE);
                    }
                });
                blockDownloader.startSync(downloadCallback);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgressBar.setProgress(remoteBlockIndex);
                        log.debug("startHomeActivity:" + 9);
                        startHomeActivity();
                    }
                });
            }
        } catch (Exception e) {
            log.debug("", e);
            TorrentDatabase.getInstance().commitTransaction();
            log.debug("startHomeActivity:" + 7);
            startHomeActivity();
        }
    }

    private void startHomeActivity() {
        // Runs on the UI thread because it is called from background callbacks. finish removes the
        // splash screen from the back stack.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                startActivity(intent);
                MobclickAgent.onEvent(DHTApplication.getAppContext(), "splash_start_home");
                finish();
            }
        });
    }

    @Override
    public void onBlockAdded(final Block block, final boolean isNewBlock) {
        // Throttles UI work to at most one refresh per 100 ms; events arriving in between are
        // dropped, not queued.
        if (System.currentTimeMillis() - lastChangeTime > 100) {
            // The Thread object is only used as a Runnable here: runOnUiThread calls its run
            // method and the thread itself is never started.
            runOnUiThread(new Thread() {
                @Override
                public void run() {
                    super.run();
                    String createTimeText = TimeUtil.formatDateTime(block.getHeader().getCreationTime());
                    loadingInfoText.setText(loadingText);
                    blockTimeText.setText(getString(AppResources.StringRes.splash_create_time, createTimeText));
                    // Skipped while the remote index is unknown (not above 0) or equal to the
                    // local base, which also avoids dividing by zero.
                    if (remoteBlockIndex > 0 && remoteBlockIndex - localBlockIndex != 0) {
                        DecimalFormat percentFormat = new DecimalFormat("0.00%");
                        // With a local base of 1200, a remote index of 1300 and block 1250, this
                        // gives 50 / 100, shown as 50.00%.
                        String rate = percentFormat.format((float) (block.getHeader().getBlockIndex() - localBlockIndex) / (float) (remoteBlockIndex - localBlockIndex));
                        loadingProgressBar.setMax(remoteBlockIndex - localBlockIndex);
                        loadingProgressBar.setProgress(block.getHeader().getBlockIndex() - localBlockIndex);
                        log.debug("newIndex:" + remoteBlockIndex + " oldIndex:" + localBlockIndex + " current:" + block.getHeader().getBlockIndex() + "  " + (block.getHeader().getBlockIndex() - localBlockIndex) + "   " + (remoteBlockIndex - localBlockIndex));
                        loadingRateText.setText(rate);
                        loadingNumText.setText(getString(AppResources.StringRes.splash_division, String.valueOf(block.getHeader().getBlockIndex()), String.valueOf(remoteBlockIndex)));
                    }
                    lastChangeTime = System.currentTimeMillis();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the login request code started from onClick or lastBlockCallback is handled; only
        // the two listed result codes lead to loading the chain.
        if (requestCode == 6789) {
            log.debug("request code is " + requestCode + " result code is " + resultCode);
            if (resultCode == 741 || resultCode == 852) {
                // The chain is read from disk off the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        loadBlockChain();
                    }
                }.start();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent intent = null;
        // Import opens LoginActivity in mode 1; invite opens mode 2 and passes the latest index
        // known so far, which may still be -1.
        if (id == AppResources.IdRes.splash_leadin) {
            intent = new Intent(this, LoginActivity.class).putExtra("open_mode", 1);
        } else if (id == AppResources.IdRes.splash_invite) {
            intent = new Intent(this, LoginActivity.class).putExtra("open_mode", 2).putExtra("lastBlockIndex", remoteBlockIndex);
        }
        // Clicks on any other view are ignored, so a null intent is never started.
        if (id == AppResources.IdRes.splash_leadin || id == AppResources.IdRes.splash_invite) {
            startActivityForResult(intent, 6789);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_splash_new1);
        DHTApplication.addActivity(this);
        dhtConfig = DHTApplication.getApp().getServerConfig();
        // Opens the wallet and unlocks the saved default account, so a returning user has an account here.
        String walletRoot = getFilesDir().getPath() + "/";
        AccountPrefs accountPrefs = DHTApplication.getApp().getKeyStore();
        if (WalletManager.getInstance().openWallet(walletRoot) && accountPrefs.getDefaultAccount() != null) {
            WalletManager.getInstance().unlockAccount(walletRoot, accountPrefs.getDefaultAccount(), accountPrefs.getPassKey());
        }
        // Views are bound before the VPN check, so the early return still leaves the fields set.
        bindViews();
        // When the VPN is already running, the splash screen hands off to the home screen.
        if (DHTApplication.isVpnRunning()) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
            return;
        }
        // Starts with the prepared peers from the server config, so failed replies can rotate
        // through them before any search runs.
        peerList = dhtConfig.getPreparedPeers();
        // With an account already unlocked and the charset flag unset, the peer search starts at
        // once, alongside the default-peer request below.
        if (WalletManager.getInstance().getCurrentAccount() != null && !dhtConfig.isCharsetChanged()) {
            retryConnect();
            dhtConfig.convertPeerNameCharset(true);
        }
        lastBlockClient = new LatestBlockRequest();
        // Shared by every latest-block request (default peer, rotated peers, search results,
        // network recovery), so it must decide both whether to accept a reply and which peer to
        // try next.
        lastBlockCallback = new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> data) {
                // The reply must carry numeric index and blockTime entries; a missing or
                // non-numeric value throws NumberFormatException from the parse.
                remoteBlockIndex = Integer.parseInt(data.get("index"));
                long blockTime = Long.parseLong(data.get("blockTime"));
                log.debug("str_current_index:{}", remoteBlockIndex);
                // For example, a nonzero index whose block time is eleven minutes old marks it
                // stale, as does a block time ahead of the clock; an index of 0 is never marked
                // stale.
                latestIndexFailed = (remoteBlockIndex != 0) && (System.currentTimeMillis() - blockTime > 10*60*1000 || System.currentTimeMillis() - blockTime < 0);
                Log.e("SplashActivity", "success: "+ latestIndexFailed + " " + (System.currentTimeMillis() - blockTime));
                log.debug("is request success latest index {} time {}", latestIndexFailed, (System.currentTimeMillis() - blockTime));
                // Sync starts only once. After lastBlockRequested is set, later successes from
                // other peers fall through to the peer retry branch, which asks no further peer
                // once lastBlockClient is null.
                if (!latestIndexFailed && System.currentTimeMillis() - blockTime < 10 * 60 * 1000 && !lastBlockRequested) {
                    // Clearing the client ends peer rotation and makes SearchListener ignore
                    // further results.
                    lastBlockClient = null;
                    lastBlockRequested = true;
                    if (searchedPeer != null) {
                        //下一次启动使用已经拿到过最新区块索引的节点
                        dhtConfig.saveProtocolServer(searchedPeer.getIp(), searchedPeer.getPort());
                    }
                    // With an account the chain is loaded on this callback's thread; without one,
                    // the login screen is opened so an account can be created or imported.
                    if (WalletManager.getInstance().getCurrentAccount() != null) {
                        loadBlockChain();
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dhtConfig.setCharsetChanged(true);
                                loadingInfoText.setText(getString(AppResources.StringRes.splash_last_block_index, String.valueOf(remoteBlockIndex)));
                                buttonLayout.setVisibility(View.VISIBLE);

                                // The inviter comes from saved preferences if present, otherwise
                                // from the package archive, and falls back to the default account
                                // when both give nothing.
                                SharedPreferences preferences = getSharedPreferences("inviter", Context.MODE_PRIVATE);
                                if (preferences.contains("account")) {
                                    inviteAccount = preferences.getString("account", DHTApplication.DHT_INITIAL_ACCOUNT);
                                } else {
                                    //读取内部标注好的 邀请码
                                    inviteAccount = readInviterCode(SplashActivity.this);
                                }
                                if (TextUtils.isEmpty(inviteAccount)) {
                                    inviteAccount = DHTApplication.DHT_INITIAL_ACCOUNT;
                                }
                                startActivityForResult(new Intent(SplashActivity.this, LoginActivity.class).putExtra("open_mode", 2).putExtra("lastBlockIndex", remoteBlockIndex).putExtra("invite_account", inviteAccount), 6789);
                            }
                        });
                    }
                } else {
                    // A stale or repeated success tries the next peer. Rotation happens only while
                    // the candidate list exists and the index has not yet been accepted.
                    if (peerList != null && lastBlockClient != null) {
                        // 节点连接从第2次开始，使用peer里面的服务节点， 第1次默认使用dhtConfig.getDefaultPeer如果不可用者
                        Log.e("SplashActivity", "success: peer beans not null");
                        if(peerList.size() > 0){
                            Log.e("SplashActivity", "success: peer beans > 0");
                            searchedPeer = peerList.remove(0);
                            //dhtConfig.getDefaultPeer是第1次使用的连接节点
                            if (searchedPeer.getIp().equals(dhtConfig.getProtocolServerHost())) {
                                if(peerList.size() > 0) {
                                    searchedPeer = peerList.remove(0);
                                    lastBlockClient.sendToPeer(searchedPeer, lastBlockCallback);
                                }else{
                                    retryConnect();
                                }
                            }else{
                                lastBlockClient.sendToPeer(searchedPeer, lastBlockCallback);
                            }
                        }else{
                            Log.e("SplashActivity", "success: peer beans = 0");
                            retryConnect();
                        }

                    }
                }
            }

            @Override
            public void onError(RequestError errorEnum, String error) {
                log.debug("jdoe_error:{}", error);
                // Once the latest index is accepted (lastBlockClient null), no further peer is asked.
                if (peerList != null && lastBlockClient != null) {
                    if(peerList.size() > 0){
                        searchedPeer = peerList.remove(0);
                        if (searchedPeer.getIp().equals(dhtConfig.getProtocolServerHost())) {
                            if(peerList.size() > 0) {
                                searchedPeer = peerList.remove(0);
                                lastBlockClient.sendToPeer(searchedPeer, lastBlockCallback);
                            }else{
                                retryConnect();
                            }
                        }else{
                            lastBlockClient.sendToPeer(searchedPeer, lastBlockCallback);
                        }
                    }else{
                        retryConnect();
                    }

                }
            }
        };
        // The configured default peer is tried first; without a configured host, the DHT search
        // starts directly.
        if (!TextUtils.isEmpty(dhtConfig.getProtocolServerHost())) {
            lastBlockClient.sendToPeer(dhtConfig.getDefaultPeer(), lastBlockCallback);
        } else {
            log.debug("jdoe_search_1");
            retryConnect();
        }
        if (getIntent() != null) {
            // A login flow can reopen this screen with isLogin set, which loads the chain at once
            // on the UI thread.
            if (getIntent().getBooleanExtra("isLogin", false)) {
                loadBlockChain();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the chain listener and the network receiver so neither calls back into a
        // destroyed activity.
        WalletManager.getInstance().getChain().removeListener(this);
        DHTApplication.removeActivity(this);
        if (netChangeReceiver != null) {
            unregisterReceiver(netChangeReceiver);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is stored first so getIntent reads the isLogin flag from it and not from
        // the launch intent.
        setIntent(intent);
        if (getIntent() != null) {
            if (getIntent().getBooleanExtra("isLogin", false)) {
                loadBlockChain();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SplashActivity");
        MobclickAgent.onPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        List<String> deniedPermissions = new ArrayList<>();
        List<String> permanentlyDenied = new ArrayList<>();
        // For the permission request code used in onResume, collects the denied permissions and,
        // among them, those the system will no longer ask about because no rationale may be shown.
        if (requestCode == 123) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permissions[i]);
                }
            }
            if (!deniedPermissions.isEmpty()) {
                for (String permission : deniedPermissions) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        permanentlyDenied.add(permission);
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatusBarUtil.setup(this);
        // Keeps the screen on while syncing, which can take a long time.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (!permissionRequested) {
            requestMissingPermissions(this, requiredPermissions, 123);
        }
        MobclickAgent.onPageStart("SplashActivity");
        MobclickAgent.onResume(this);
        // The receiver is created once and registered again on each resume; it is unregistered in
        // onDestroy.
        if (netChangeReceiver == null) {
            netChangeReceiver = new NetChangeReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(netChangeReceiver, filter);
    }

    public class NetChangeReceiver extends BroadcastReceiver {
        /**
         * Set when connectivity is lost, so a later connected broadcast triggers a retry only
         * after a real loss.
         */
        boolean networkLost = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Although the filter also matches Wi-Fi actions, only the connectivity broadcast is
            // acted on.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = null;
                if (manager != null) {
                    networkInfo = manager.getActiveNetworkInfo();
                }
                if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
                    if (networkLost) {
                        log.debug("jdoe_net_reset:{}", networkInfo.getTypeName());
                        networkLost = false;
                        // On reconnect the step in progress is retried: a peer search without an
                        // account, otherwise the block download, or the latest-block request while
                        // it is still pending.
                        if (WalletManager.getInstance().getCurrentAccount() == null) {
                            log.debug("jdoe_search_2");
                            retryConnect();
                        } else {
                            if (blockDownloader != null) {
                                setLoadingState(LoadState.DOWNLOAD_BLOCK_STATE);
                                if (!blockDownloader.isDownloading()) {
                                    // The handler was created on the main thread, so this runs
                                    // there after one second, and only if the downloader is not
                                    // already downloading.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            log.debug("jdoe_restart_downloading");
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    setLoadingState(LoadState.DOWNLOAD_BLOCK_STATE);
                                                }
                                            });
                                            blockDownloader.startSync(downloadCallback);
                                        }
                                    }, 1000);
                                }
                            } else if (lastBlockClient != null && lastBlockCallback != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setLoadingState(LoadState.LAST_BLOCK_STATE);
                                        loadingInfoText.setText(getString(AppResources.StringRes.splash_layout_request_last_block));
                                    }
                                });
                                lastBlockClient.send(lastBlockCallback);
                            }
                        }
                    }
                } else if (networkInfo == null || !networkInfo.isAvailable() || !networkInfo.isConnected()) {
                    log.debug("jdoe_network_unavailable");
                    networkLost = true;
                    if (WalletManager.getInstance().getCurrentAccount() == null) {
                        showNetError(null);
                    } else if (lastBlockClient != null && lastBlockCallback != null) {
                        showNetError(LoadState.LAST_BLOCK_STATE);
                    } else if (blockDownloader != null) {
                        showNetError(LoadState.DOWNLOAD_BLOCK_STATE);
                    }
                    if (searchTask != null) {
                        searchTask.stop();
                    }
                }
            }
        }
    }

    /**
     * Static, and holds the activity weakly, so a long search does not keep a destroyed activity
     * alive; results are dropped once it is collected.
     */
    private static class SearchListener implements PeerSearchListener {
        private WeakReference<SplashActivity> activityRef;
        private long startTime;
        private boolean timedOut = false;

        private SearchListener(SplashActivity activity, long startTime) {
            this.activityRef = new WeakReference<>(activity);
            this.startTime = startTime;
        }

        @Override
        public void onStatusUpdate(final int start, final int next, final int finish, final int timeout) {
            final SplashActivity activity;
            activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Progress is ignored after the latest index was accepted, because lastBlockClient is
            // null by then.
            if (activity.lastBlockClient == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.loadingInfoText.setText(activity.getString(AppResources.StringRes.splash_search_response, start, next, timeout));
                }
            });
            // 搜索超过10秒则停止并显示错误
            if (System.currentTimeMillis() - startTime > 10 * 1000) {
                // After ten seconds the search stops and an error is shown for the current step;
                // when no step applies, it returns without showing anything.
                activity.searchTask.stop();
                timedOut = true;
                LoadState state = null;
                if (WalletManager.getInstance().getCurrentAccount() == null) {
                    state = null;
                } else if (activity.lastBlockClient != null && activity.lastBlockCallback != null) {
                    state = LoadState.LAST_BLOCK_STATE;
                } else if (activity.blockDownloader != null) {
                    state = LoadState.DOWNLOAD_BLOCK_STATE;
                } else {
                    return;
                }
                activity.showNetError(state);
            }
        }

        @Override
        public void onPeerFound(final PeerBean peer) {
            final SplashActivity activity;
            activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (activity.lastBlockClient == null) {
                return;
            }
            activity.log.debug("search server result:{}", peer);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.loadingInfoText.setText(activity.getString(AppResources.StringRes.splash_discovery_proxy, peer.getIp(), peer.getPort()));
                }
            });
            activity.log.debug("search-server-url:" + peer.getIp() + ":" + peer.getPort());
            // Recording the peer lets a fresh reply from it be saved as the protocol server for
            // the next launch.
            activity.searchedPeer =peer;
            activity.log.debug("str_current_index_search:{}", peer.getIp());
            activity.lastBlockClient.sendToPeer(peer, activity.lastBlockCallback);
        }
    }

    /**
     * Passed to searchPeers as the end-of-search callback; it holds the activity only through a
     * weak reference.
     */
    private static class WeakActivityListener implements SearchEndCallback {
        private WeakReference<SplashActivity> activityRef;

        private WeakActivityListener(SplashActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
    }
}

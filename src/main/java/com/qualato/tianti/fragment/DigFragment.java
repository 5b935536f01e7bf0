/*
 * Drives the mining page. It starts and stops a set of peer search tasks, shows their progress,
 * and reacts to new chain blocks. onCreate registers the fragment as a block listener and starts a
 * one-second status loop through run(), which reposts itself. onCreateView builds the views and
 * the DigTaskScheduler that later calls rely on. startLoopTask rebuilds the scheduler queue from
 * the latest block, creates one task per configured thread and launches each on a peer table keyed
 * by the current account's address, while updateStatus redraws the pool, block and per-task text.
 * The running flag lives in SettingPrefs, so a rebuilt view restarts tasks that were left running.
 */
package com.qualato.tianti.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavo.core.transaction.api.Block;
import com.daltavo.core.transaction.api.BlockListener;
import com.daltavo.core.transaction.util.LedgerUtil;
import com.daltavo.core.wallet.WalletManager;
import com.daltavo.core.wallet.Address;
import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.calrilix.core.net.CompactNode;
import com.calrilix.util.ByteUtil;
import com.calrilix.util.TimeUtil;
import com.qualato.tianti.AppResources;
import com.qualato.tianti.cache.FlowCalculator;
import com.qualato.tianti.core.DHTApplication;
import com.qualato.tianti.core.DhtPeerSearcher;
import com.qualato.tianti.core.DigTaskScheduler;
import com.qualato.tianti.core.PersistentDhtServer;
import com.qualato.tianti.database.TorrentDatabase;
import com.qualato.tianti.prefs.SettingPrefs;
import com.qualato.tianti.storage.SizeFormatter;
import com.qualato.tianti.storage.ToastUtil;
import com.qualato.tianti.dht.PeerTask;
import com.qualato.tianti.view.LoadingDialog;
import com.qualato.tianti.view.SearchTaskList;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 挖矿界面
 */

public class DigFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, BlockListener, Runnable {
    private Logger logger = LogManager.getLogger(DigFragment.class);
    private SwipeRefreshLayout refreshLayout;
    private SearchTaskList taskList;
    private ScrollView scrollView;
    private TextView blockIndexText;
    private TextView tasksTimeText;
    private TextView rewardInfoText;
    private Button startButton;
    private TextView poolStatusText;
    /**
     * Time of the last block accepted by onBlockAdded's throttle; starting at zero lets the first
     * block through.
     */
    private long lastUpdateTime = 0;
    /**
     * Created in onCreateView, so onBlockAdded null-checks it because blocks can arrive before the
     * view is built.
     */
    private DigTaskScheduler taskManager;
    /**
     * Bound to the main looper, so the status loop and the delayed reward lookup both run on the
     * UI thread.
     */
    private Handler handler;
    private FlowCalculator flowCalculator;
    private Intent notificationIntent;
    /**
     * Saved from onCreateView so startLoopTask can inflate one row per task.
     */
    private LayoutInflater inflater;
    private SettingPrefs digConfig;
    private LocalBroadcastManager broadcastManager;

    /**
     * False between onStop and onResume; run() skips the status refresh while it is false.
     */
    private boolean resumed;

    public DigFragment() {
        handler = new Handler(Looper.getMainLooper());
        // Starts true, so run() can refresh before the first onResume sets it.
        resumed = true;
    }

    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(true);
        // Pull-to-refresh asks DhtPeerSearcher to request servers from the configured default
        // peer, then redraws the status text; the spinner is cleared as soon as the request call
        // returns.
        DhtPeerSearcher.getInstance().requestServers(DHTApplication.getApp().getServerConfig().getDefaultPeer(), null);
        refreshLayout.setRefreshing(false);
        updateStatus();
    }

    @Override
    public void onBlockAdded(final Block block, boolean isLatest) {
        logger.debug("update block:{} last:{}", block.getHeader().getBlockIndex(), isLatest);

        // Elapsed milliseconds since the last accepted block. Blocks arriving
        // within 500 ms of the previous accepted one are dropped unless isLatest is
        // set, e.g. accepted at t=1000 then t=1400 is dropped, t=1600 passes.
        long elapsed = System.currentTimeMillis() - lastUpdateTime;
        if (isLatest || elapsed > 500) {
            lastUpdateTime = System.currentTimeMillis();
            // Once onCreateView has made it, the scheduler sees every accepted block even when the
            // page is hidden; only the UI refresh below depends on visibility.
            if (taskManager != null) taskManager.onIndexUpdate(block, isLatest);
            // The UI step runs only while the page is visible. runOnUiThread puts it on the main
            // thread whichever thread delivered the block, and a detached fragment (null activity)
            // skips it.
            if (getUserVisibleHint()) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // With tasks running, each accepted block rebuilds the task set
                            // through startLoopTask; otherwise only the text is refreshed.
                            if (digConfig.isTaskRunning()) {
                                startLoopTask();
                            } else {
                                updateStatus();
                            }
                        }
                    });
                }
            }
            // Three seconds after each accepted block, on the main looper, the reward for the
            // current account's address at that block index is looked up through flowCalculator.
            // This happens whether or not the page is visible.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 发送区块
                    byte[] addressBytes = WalletManager.getInstance().getCurrentAccount().getKeyPair().getAddress();

                    int index = block.getHeader().getBlockIndex();
                    flowCalculator.getRewardByBlock(addressBytes, index);
                }
            }, 3000);
        }
    }

    @Override
    public void onClick(View v) {
        // The ternary maps the start button to case 0 and every other id to -1, which matches no
        // case, so other clicks do nothing.
        switch (v.getId() == AppResources.IdRes.bt_start_task ? 0 : -1) {
            case 0:

                // Stopping removes the task rows, clears the persisted running flag and relabels
                // the button.
                if (digConfig.isTaskRunning()) {
                    clearTaskList();

                    digConfig.setTaskRunning(false);

                    startButton.setText("开始");

                } else {

                    // With a VPN connected, a confirmation dialog is shown and the click ends
                    // without starting tasks.
                    if (DHTApplication.isVpnConnected()) {
                        LoadingDialog.createDialogWithButtons(getActivity(), 1, "友情提示",
                                "VPN连接中，无法挖币，是否断开VPN连接", true, true, new LoadingDialog.ConfirmDialogListener() {
                                    @Override
                                    public void onConfirm(){
                                    }

                                    @Override
                                    public void onNegativeClick() {
                                    }
                                });
                        return;
                    }

                    // Unless non-WiFi mining is allowed, having no active network or a mobile
                    // connection blocks the start with a toast; any other network type passes.
                    if (!digConfig.getAllowNonWifi()) {
                        NetworkInfo info = ((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                        if (info == null) {
                            ToastUtil.showToast(getActivity(), "当前无网络", Toast.LENGTH_SHORT);
                            return;
                        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                            ToastUtil.showToast(getActivity(), "当前是移动网络，不可挖币\n可在设置中更改为允许非WiFi挖币", Toast.LENGTH_LONG);
                            return;
                        }
                    }

                    // The running flag and the 停止 label are set only when startLoopTask reports
                    // success; on false, the toast from startLoopTask is the only feedback.
                    if (startLoopTask()) {
                        digConfig.setTaskRunning(true);

                        startButton.setText("停止");
                    } else {
                        return;
                    }
                }
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listening starts here, before any view exists, and stops in onDestroy; that is why
        // onBlockAdded and updateStatus tolerate a missing scheduler and missing views.
        WalletManager.getInstance().getChain().addListener(this);
        digConfig = DHTApplication.getApp().getPrefs();
        // Starts the one-second status loop; run() reposts itself and onDestroyView removes it.
        handler.postDelayed(this, 1000);
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        notificationIntent = new Intent("com.monitor.dht.NotificationReceiver");
        // The reward DAO is held as the FlowCalculator that reads rewards per block.
        flowCalculator = TorrentDatabase.getInstance().getRewardDao();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(AppResources.LayoutRes.fragment_dig_layout, null);
        blockIndexText = (TextView) contentView.findViewById(AppResources.IdRes.tv_blockIndex);
        tasksTimeText = (TextView) contentView.findViewById(AppResources.IdRes.tv_TasksTime);
        rewardInfoText = (TextView) contentView.findViewById(AppResources.IdRes.tv_reward_info);

        startButton = (Button) contentView.findViewById(AppResources.IdRes.bt_start_task);
        startButton.setOnClickListener(this);

        taskList = (SearchTaskList) contentView.findViewById(AppResources.IdRes.stl_taskList);
        poolStatusText = (TextView) contentView.findViewById(AppResources.IdRes.fragment_right_thread_pool_status);

        refreshLayout = (SwipeRefreshLayout) contentView.findViewById(AppResources.IdRes.dig_refresh);
        refreshLayout.setOnRefreshListener(this);
        scrollView = (ScrollView) contentView.findViewById(AppResources.IdRes.dig_scroll);
        // Swipe refresh is enabled only when the scroll view is at the top, so dragging down
        // inside scrolled content scrolls instead of refreshing.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {
                if (scrollView != null && refreshLayout!=null) {
                    refreshLayout.setEnabled(scrollView.getScrollY() == 0);
                }
            }
        });


        this.inflater = inflater;
        // The scheduler is rebuilt on every view creation and must exist before the startLoopTask
        // call below, which uses it at once.
        taskManager = new DigTaskScheduler(inflater.getContext(), 0, 0);

        // A running flag persisted in SettingPrefs restarts the tasks when the view is rebuilt. If
        // startLoopTask returns false, the flag stays set and the button keeps the label from its
        // layout.
        if (digConfig.isTaskRunning()) {
            if (startLoopTask()) {
                startButton.setText("停止");
            }
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        // Removes the task rows and stops the status loop together with the view.
        clearTaskList();
        super.onDestroyView();
        handler.removeCallbacks(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the listener registration made in onCreate.
        WalletManager.getInstance().getChain().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;

        updateStatus();
    }

    @Override
    public void onStop() {
        super.onStop();
        resumed = false;
    }

    private void bindTaskView(View view) {
        // Fills one task row from the PeerTask that startLoopTask stored in the row's tag. The
        // info hash and the node id hex each need at least 10 characters for the substring calls.
        // The percentages are double divisions: 30 responses to 40 queries prints 75.00%, and 6
        // value responses out of those 30 prints 20.00%. The node line is written only when the
        // task has a last node; otherwise it keeps its previous text.
        PeerTask task = (PeerTask) view.getTag();
        String taskHash = task.getInfoHash();
        if (view != null && taskHash != null) {
            TextView taskInfo = (TextView) view.findViewById(AppResources.IdRes.tv_task_info);
            TextView findingHash = (TextView) view.findViewById(AppResources.IdRes.tv_finding_hash_task);
            TextView nodeState = (TextView) view.findViewById(AppResources.IdRes.tv_node_state_task);
            taskInfo.setText("任务:" + taskHash.substring(0, 10) + " 目标:" + task.getInfoHash() + " 级别:" + task.getCurrentDepth() + " 耗时:" + TimeUtil.formatDuration(task.getElapsedTime()));
            nodeState.setText("搜索:" + task.getQueryCount() + " 返回率:" + (new DecimalFormat("0.00%")).format((task.getResponseCount() * 1.0 / task.getQueryCount())) + " 命中率:" + (new DecimalFormat("0.00%")).format(task.getValueResponseCount() * 1.0 / task.getResponseCount()));
            CompactNode peerNode = task.getLastNode();
            if (peerNode != null) {
                findingHash.setText("节点:" + ByteUtil.toHex(peerNode.getNodeId()).substring(0, 10) + " 地址:" + peerNode.getIp() + ":" + peerNode.getPort());
            }
        }
    }

    @Override
    public void run() {
        // Refreshes only while the page is visible and resumed, but always reschedules; removing
        // first leaves at most one pending copy of this runnable.
        if (getUserVisibleHint() && resumed) {
            updateStatus();
        }
        handler.removeCallbacks(this);
        handler.postDelayed(this, 1000);
    }

    private boolean startLoopTask() {
        // Rebuilds the task set from scratch and returns whether anything could be scheduled. Rows
        // and queue are cleared first, then the latest block is fed with isLatest true, so the
        // queue reflects it before nodeCount is checked. Zero nodes shows a toast and returns
        // false.
        taskList.clearTasks();

        long start = System.currentTimeMillis();
        taskManager.clearQueue();

        Block block = WalletManager.getInstance().getChain().getLastBlock();
        if (block != null) {
            taskManager.onIndexUpdate(block, true);
        }

        updateStatus();
        if ((taskManager.nodeCount()) == 0) {
            ToastUtil.showToast(getActivity(), "请耐心等待新任务发布哦~", Toast.LENGTH_SHORT);
            return false;
        }

        // The executor's core size is set to the configured thread count, and that count also
        // bounds how many tasks are created.
        int maxCount = digConfig.getThreadCount();

        logger.debug("startLoopTask: " + maxCount);
        taskManager.setCoreSize(maxCount);

        // Indices where createTask returns null get no row. With 4 threads and a null at index 2,
        // three rows are added and three tasks launched.
        for (int i = 0; i < maxCount; i++) {
            PeerTask task = taskManager.createTask(i);
            if (task != null) {
                View view = inflater.inflate(AppResources.LayoutRes.item_search_adapter_layout, null);
                view.setTag(task);
                taskList.addView(view);

                // A missing current account throws outside the try below, so it ends
                // startLoopTask. A RuntimeException from launching is only logged, the loop goes
                // on, and the method still returns true.
                Address account = WalletManager.getInstance().getCurrentAccount();
                if (account == null) {
                    throw new RuntimeException();
                }
                byte[] publicKey = account.getKeyPair().getAddress();
                try {
                    PersistentDhtServer.getInstance().newPeerTable(publicKey).launch(task);
                } catch (RuntimeException e) {
                    logger.debug("", e);
                }
            }
        }
        logger.debug("startLoopTask useTime:{}", System.currentTimeMillis() - start);
        return true;
    }

    private void clearTaskList() {
        taskList.clearTasks();
    }

    private void updateStatus() {
        // Does nothing until onCreateView has set the text views. The pool line reads live
        // ThreadPoolExecutor counters; the block, task and target lines, and every task row, are
        // redrawn only when the chain has a last block.
        if (blockIndexText != null) {
            ThreadPoolExecutor executor = taskManager.getExecutor();
            String status = "运行:" + executor.getActiveCount()
                    + " 核心:" + executor.getCorePoolSize()
                    + " 总线程: " + executor.getPoolSize()
                    + " 队列:" + executor.getQueue().size()
                    + " 任务:" + executor.getCompletedTaskCount();
            poolStatusText.setText(status);

            Block block = WalletManager.getInstance().getChain().getLastBlock();
            if (block != null) {
                // Age of the latest block, e.g. a creation time of 1 000 000 and a current time of
                // 1 045 000 gives 45 000 ms for formatDuration.
                long time = System.currentTimeMillis() - block.getHeader().getCreationTime();
                int index = block.getHeader().getBlockIndex();
                blockIndexText.setText(index + " 区块时间:" + TimeUtil.formatDuration(time));
                status = taskManager.getTaskCount() + "-" + taskManager.getSuccessCount() + " 剩余任务:" + taskManager.pendingNodes();
                tasksTimeText.setText(status);
                status = SizeFormatter.formatSize(LedgerUtil.calcTarget(index)) + " 本级区块:" + LedgerUtil.paddingFor(index);
                rewardInfoText.setText(status);

                for (View view : taskList.getViewList()) {
                    bindTaskView(view);
                }
            }
        }
    }
}

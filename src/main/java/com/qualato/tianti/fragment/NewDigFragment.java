/*
 * Runs the mining screen: it shows the latest block index, the time since that block and today's
 * flow, lists one peer task per thread, and starts or stops those tasks. Block events from the
 * chain and network events from the scheduler write shared fields, and a one-second run() loop
 * redraws from those fields while the page is visible and resumed. Daily totals are read on a
 * background thread and passed back through uiHandler as message 3728, which may animate the flow
 * text and send a local notification broadcast. A banner inflated from a stub covers lost
 * connections and shows refresh results through a listener set on HomeActivity.
 */
package com.qualato.tianti.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavo.core.transaction.api.Block;
import com.daltavo.core.transaction.api.BlockHeader;
import com.daltavo.core.transaction.api.BlockListener;
import com.daltavo.core.transaction.util.LedgerUtil;
import com.daltavo.core.wallet.WalletManager;
import com.daltavo.core.wallet.Address;
import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.calrilix.core.net.CompactNode;
import com.calrilix.util.ByteUtil;
import com.qualato.tianti.AppResources;
import com.qualato.tianti.R;
import com.qualato.tianti.activity.GradeActivity;
import com.qualato.tianti.activity.HomeActivity;
import com.qualato.tianti.activity.InviteActivity;
import com.qualato.tianti.bean.DigInfoBean;
import com.qualato.tianti.cache.DailyStatsRepository;
import com.qualato.tianti.cache.FlowCalculator;
import com.qualato.tianti.cache.MiningTaskQueue;
import com.qualato.tianti.cache.SearchDigControlListener;
import com.qualato.tianti.core.DHTApplication;
import com.qualato.tianti.core.DigTaskScheduler;
import com.qualato.tianti.core.PersistentDhtServer;
import com.qualato.tianti.database.TorrentDatabase;
import com.qualato.tianti.prefs.DigPrefs;
import com.qualato.tianti.prefs.SettingPrefs;
import com.qualato.tianti.storage.DensityUtil;
import com.qualato.tianti.storage.SizeFormatter;
import com.qualato.tianti.storage.TimeFormatter;
import com.qualato.tianti.storage.ToastUtil;
import com.qualato.tianti.dht.PeerTask;
import com.qualato.tianti.view.LoadingDialog;
import com.qualato.tianti.view.RandomLayout;
import com.qualato.tianti.view.adapter.TaskRecyclerViewAdapter;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The fragment is its own click handler, block listener, network listener and refresh task; run()
 * is posted on uiHandler, so the redraw loop and the stats handler share the main looper.
 */
public class NewDigFragment extends Fragment implements View.OnClickListener,BlockListener,DigTaskScheduler.NetworkListener, Runnable {
    private static final Logger log = LogManager.getLogger(NewDigFragment.class);
    private TextView indexText;
    private TextView timeText;
    private TextView flowText;
    private Button startButton;
    private RecyclerView taskList;
    /**
     * Set false in onPause and true in onResume; run() redraws only while this is true.
     */
    private boolean resumed = true;
    private List<DigInfoBean> digTasks;
    private LinearLayoutManager layoutManager;
    /**
     * Time of the last block that was passed on to the scheduler; onBlockAdded uses it to skip
     * non-latest blocks that arrive within 500 ms of each other.
     */
    private long lastUpdateTime = 0;
    private long blockTime;
    /**
     * Updated only in onCreate and on blocks whose index is a multiple of 4096; rewardTotal is
     * always seven eighths of it in integer arithmetic.
     */
    private long blockReward = 0;
    private long rewardTotal = 0;
    private String rewardText = null;
    private RandomLayout randomLayout;
    /**
     * Starts at -1 while shownBlockIndex starts at 0, so the first refreshUi always writes the
     * index text even when no block is known yet.
     */
    private int currentBlockIndex = -1;
    private int shownBlockIndex = 0;
    private RefreshListener refreshListener;
    private TaskRecyclerViewAdapter taskAdapter;
    private DigTaskScheduler digExecutor;
    private SearchDigControlListener dataSource;
    private int currentDigCount = 0;//当前挖矿数
    /**
     * Flow value the text last finished animating to; the stats handler starts an animation only
     * when digFlow differs from it.
     */
    private long shownFlow = 0;
    private long digFlow = 0;
    private long inviteFlow = 0;
    private FlowCalculator flowCalculator;
    private DailyStatsRepository dailyStats;
    private long todayStartTime;
    private SettingPrefs digConfig;
    private LinearLayout notConnectedView;
    private TextView notConnectedHint;
    private ImageView notConnectedImage;
    private DigPrefs digPreferences;
    /**
     * False only while the flow animation runs, so refreshUi does not overwrite the animated text
     * with the final value mid-animation.
     */
    private boolean flowIdle = true;
    private LocalBroadcastManager broadcastManager;
    /**
     * Starts at 0, so the first animateFlow call always runs; later calls within 9.5 minutes of it
     * are dropped.
     */
    private long lastAnimationTime = 0;
    private DecimalFormat percentFormat;
    private MiningTaskQueue taskQueue;
    private int inviteCount;
    private ViewStub notConnectedStub;
    /**
     * Cached height of the not-connected banner, read once after layout; 0 means it has not been
     * measured yet.
     */
    private int measuredHeight = 0;
    /**
     * Starts at -1 so the first refreshUi writes the flow text even when today's count is 0.
     */
    private int shownDigCount = -1;
    /**
     * Its parity records whether an analytics page start is open: odd means onPageStart was sent
     * without a matching onPageEnd, so start and end calls always alternate.
     */
    private int pageTrackCount;
    /**
     * Bound to the main looper, so both message handling and posted runnables run on the UI thread
     * whatever thread sends them.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage( Message msg) {

            // Message 3728 comes only from loadDigStatus; obj holds {invite flow, dig flow} and
            // the data bundle says whether to broadcast a notification.
            if( msg.what == 3728 ) {
                long[] flows = (long[]) msg.obj;
                if( flows.length == 2 ) {
                    inviteFlow = flows[0];
                    digFlow = flows[1];
                    // The animation only runs when the new dig flow differs from what is on
                    // screen; animateFlow may still skip it because of its own time limit.
                    if(shownFlow != digFlow){
                        animateFlow(shownFlow,digFlow);
                    }

                }
                Bundle bundle = msg.getData();
                if( bundle != null ){
                    log.debug("notification show {} isDig {} title is {}",bundle.getBoolean("notification"),bundle.getInt("isDig"),bundle.getString("title"));
                    // loadDigStatus passes notify=false when called from onCreateView, so the
                    // first stats load updates the flow but sends no broadcast.
                    if( bundle.getBoolean("notification")){
                        int operation = bundle.getInt("isDig");
                        String title = bundle.getString("title");
                        sendNotificationBroadcast(operation,title);
                    }
                }
            }
        }
    };
    private boolean miningPaused = false;
    private boolean notConnectedPending = false;

    @Override
    public void onNetworkLost() {
        // Posted to the main thread because the flags and views it touches are also used by
        // refreshUi there.
        DHTApplication.getApp().postToMain(new Runnable() {
            @Override
            public void run() {
                // While paused, fillTaskInfo replaces each visible task's details with the
                // interrupted label on the next redraw.
                miningPaused = true;
                sendNotificationBroadcast(100,getString(AppResources.StringRes.dig_stop_mining));
                refreshUi();
            }
        });
    }

    @Override
    public void onNetworkRestored() {
        // Only clears the pause flag and broadcasts; the task rows return to live values on the
        // next one-second refresh.
        DHTApplication.getApp().postToMain(new Runnable() {
            @Override
            public void run() {
                sendNotificationBroadcast(100,getString(AppResources.StringRes.dig_mining));
                miningPaused = false;
            }
        });

    }

    @Override
    public void run() {
        // Work happens only when the page is both visible and resumed, but the loop always
        // reschedules itself so it resumes without a new start call.
        boolean userVisibleHint = getUserVisibleHint();
        long costTime = System.currentTimeMillis();
        if( userVisibleHint ){
            if( resumed ){
                refreshUi();
            }
        }
        costTime = System.currentTimeMillis() - costTime;
        uiHandler.removeCallbacks(this);
        // Subtracting the work time keeps the period near one second: a refresh that took 40 ms is
        // followed by the next one after 960 ms. removeCallbacks first leaves at most one pending
        // copy of this loop.
        uiHandler.postDelayed(this,1000-costTime);

    }

    /**
     * Interpolates boxed Long values for the flow animation, so the text moves through whole
     * numbers instead of floats.
     */
    private class LongEvaluator implements TypeEvaluator {
        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            return interpolate(fraction,(Long)startValue,(Long)endValue);
        }

        public Long interpolate( float fraction,Long start, Long end ){
            // Linear blend truncated to long: fraction 0.5 from 1000 to 3000 gives 1000 + 2000 *
            // 0.5 = 2000.
            return (long)( start + (end-start) * fraction );
        }
    }

    /**
     * Supplied by the host through setRefreshListener; called when the user taps the not-connected
     * banner.
     */
    public interface RefreshListener {
        void onRefresh();
    }

    /**
     * Posted two seconds after mining starts so the first stats load and its "mining" notification
     * follow the task launch; stopMining removes it if mining ends first.
     */
    private Runnable miningStartTask = new Runnable() {
        @Override
        public void run() {
            loadDigStatus(100,getString(AppResources.StringRes.dig_mining),true);
        }
    };
    /**
     * Reads today's reward and day stats off the main thread, then hands the results to uiHandler.
     * The day key is today's date string and todayStartTime is the GMT+8 midnight set in onCreate
     * or checkDayReset, so a day change must be handled before this runs to read the new day.
     */
    private void loadDigStatus(final int operation,final String title,final boolean notify) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long flows[] = new long[2];
                byte[] keyData = WalletManager.getInstance().getCurrentAccount().getKeyPair().getAddress();
                flows[0] = flowCalculator.getTodayReward(keyData, todayStartTime);
                long stats[] = dailyStats.getDayStats(new Date(todayStartTime).toString());
                flows[1] = stats[0];
                // The dig count is written here on the worker thread; refreshUi picks up the
                // change on its next pass by comparing it with shownDigCount.
                currentDigCount = (int)stats[1];
                Bundle bundle = new Bundle();
                bundle.putInt("isDig",operation);
                bundle.putString("title",title);
                bundle.putBoolean("notification",notify);
                Message message = uiHandler.obtainMessage(3728,flows);
                message.setData(bundle);
                uiHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Sends the current dig and invite flow with an operation code over the local broadcast
     * manager, so only receivers in this app registered for that action get it.
     */
    private void sendNotificationBroadcast(int operation,String title){
        Bundle bundle = new Bundle();
        // A "mining" operation (100) is turned into -100 when notifications are switched off in
        // settings, so the receiver gets the stop code instead; other codes pass through
        // unchanged.
        bundle.putInt("operation",( operation == 100 && !digConfig.getOpenNotification()) ? -100 : operation );
        bundle.putLong("dig_flow",digFlow);
        bundle.putLong("invite_flow",inviteFlow);
        bundle.putString("title",title);
        Intent intent = new Intent("com.monitor.dht.NotificationReceiver");
        intent.putExtra("data",bundle);
        broadcastManager.sendBroadcast(intent);
    }

    private void animateFlow(long from, final long to){
        // The limit is 1000 * 60 * 9.5 = 570000 ms. A skipped call leaves shownFlow unchanged, so
        // a later stats message can still animate toward the new value.
        if( System.currentTimeMillis() - lastAnimationTime < 1000 * 60 * 9.5 ){
            return;
        }
        lastAnimationTime = System.currentTimeMillis();
        // Animates from the value on screen to the new total over three seconds; the end listener
        // sets shownFlow, so overlapping animations are prevented only by the time limit above.
        ValueAnimator valueAnimator = ValueAnimator.ofObject( new LongEvaluator(),from,to);
        valueAnimator.setDuration(3 * 1000);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                flowIdle = false;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Both listeners are removed on end so the finished animator holds no reference to
                // this fragment.
                valueAnimator.removeListener(this);
                flowIdle = true;
                shownFlow = to;
                valueAnimator.removeAllUpdateListeners();
            }
        });
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {

                // The update listener can fire after the fragment is detached; getString would
                // throw then, so updates stop once it is no longer added.
                if( isAdded() ) {
                    // Development builds also show today's dig count next to the flow; release
                    // builds show only the flow.
                    if(DHTApplication.isDevelopmentBuild()){
                        flowText.setText( getString( AppResources.StringRes.dig_flow_format,
                                SizeFormatter.formatSize((long)valueAnimator.getAnimatedValue()),
                                currentDigCount ));
                    }else{
                        flowText.setText(getString(AppResources.StringRes.dig_flow_format_release, SizeFormatter.formatSize((long) valueAnimator.getAnimatedValue())));
                    }

                }
            }
        });
        valueAnimator.start();
    }

    /**
     * Shows the banner above the flow text once its height is known. The work is posted to the
     * banner so it runs after a layout pass, when getMeasuredHeight can be non-zero.
     */
    private void updateNotConnectedView(final Activity activity) {
        if( activity == null || notConnectedView == null ){
            return;
        }

        notConnectedView.post(new Runnable() {
            @Override
            public void run() {
                if( measuredHeight == 0 ) {
                    measuredHeight = notConnectedView.getMeasuredHeight();
                }
                // INVISIBLE still takes part in layout, so the banner keeps its measured size
                // while it is held hidden.
                if( notConnectedView.getVisibility() != View.INVISIBLE ){
                    notConnectedView.setVisibility(View.INVISIBLE);
                }

                // While the height is still 0 nothing is shown and notConnectedPending stays true,
                // so onResume calls this again later.
                if( measuredHeight != 0 ) {
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) flowText.getLayoutParams();
                    // flowText is pushed down by the banner height plus 8 dp so the banner does
                    // not cover it. The margin is reset to 0 in onRefreshSucceeded.
                    layoutParams.setMargins(0,(measuredHeight+ DensityUtil.dpToPx(activity,8)),0,0);
                    flowText.setLayoutParams(layoutParams);

                    notConnectedHint.setText(AppResources.StringRes.dig_not_connect_index_error);
                    notConnectedImage.setVisibility(View.GONE);
                    notConnectedView.setVisibility(View.VISIBLE);
                    notConnectedPending = false;
                }
            }
        });

    }

    /**
     * Copies live numbers from the bean's peer task into its display strings; the adapter later
     * binds those strings.
     */
    private void fillTaskInfo(DigInfoBean digInfoBean) {

        // While the network is down every row shows only the interrupted label and blank numbers.
        if( miningPaused ){
            digInfoBean.setTaskNode(getString(AppResources.StringRes.dig_break_mining));
            digInfoBean.setTaskHit("");
            digInfoBean.setTaskReturn("");
            digInfoBean.setTaskTime("");
            return;
        }
        PeerTask task = digInfoBean.getGetPeersTask();
        // Tasks without an info hash keep their old strings; their stats are not computed.
        if( task.getInfoHash() != null ) {
            // Hit rate is value responses over queries, and return rate is queries over responses,
            // both formatted with "0.0%". For example 3 of 40 gives "7.5%", and 12 queries against
            // 30 responses gives "40.0%". A zero divisor leaves the field empty.
            digInfoBean.setTaskHit(task.getQueryCount() == 0 ? "" : percentFormat.format(task.getValueResponseCount()*1.0/task.getQueryCount()));
            digInfoBean.setTaskReturn(task.getResponseCount() == 0 ? "" : percentFormat.format(task.getQueryCount()*1.0/task.getResponseCount()));
            digInfoBean.setTaskTime(TimeFormatter.formatDuration(task.getElapsedTime()));
            CompactNode node = task.getLastNode();
            if( node != null ) {
                // Shows the first 10 hex characters of the last contacted node id, in upper case.
                digInfoBean.setTaskNode(ByteUtil.toHex(node.getNodeId()).substring(0,10).toUpperCase());
            }
        }

    }

    public static NewDigFragment newInstance(){
        return new NewDigFragment();
    }

    /**
     * Compares the stored day with today's date string, which is built in the device's default
     * time zone. On a new day it resets stored counts, scheduler counters and on-screen flow
     * before any stats are read. It is called from startMining and onResume.
     */
    private void checkDayReset(){
        if( digPreferences == null ) return;
        log.debug("preference today is {}, today is {}",digPreferences.getToday(),new Date(System.currentTimeMillis()).toString());
        if( !digPreferences.getToday().equals(new Date(System.currentTimeMillis()).toString())) {
            //新的一天
            SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
            // Midnight is taken in GMT+8: the stored day plus " 00:00:00" is parsed in that zone,
            // and the result is used as the lower bound of today's reward query. If parsing fails,
            // the previous todayStartTime is kept.
            format.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
            log.debug("today dig is {}, current dig is {}",digPreferences.getTodayDigCount(),digPreferences.getCurrentDigCount());
            // updateToday runs before the parse, so the midnight is computed from the new day and
            // not the old one.
            digPreferences.updateToday();
            try {
                todayStartTime = format.parse(digPreferences.getToday()+" 00:00:00").getTime();
            } catch (ParseException e) {
                log.debug("reset today time is format error",e);
            }
            digPreferences.saveDigCount(0,0);
            digExecutor.resetCounters();
            digFlow = 0;
            shownFlow = 0;
            currentDigCount = 0;
            flowText.setText(getString(AppResources.StringRes.dig_flow_format, SizeFormatter.formatSize(digFlow),currentDigCount));
            // Only while mining is running is a fresh stats load with a "mining" notification
            // started for the new day.
            if( digConfig.isTaskRunning() ) {
                loadDigStatus(100,getString(AppResources.StringRes.dig_mining),true);
            }
            digPreferences.finishDigDay(0);
        }
        log.debug("today dig {}, current dig {}",digPreferences.getTodayDigCount(),digPreferences.getCurrentDigCount());
    }

    /**
     * Rebuilds the task list from scratch and returns false, leaving mining off, when the
     * scheduler has no nodes. The order matters: the day is checked first so counts belong to
     * today, old tasks are stopped before new ones are made, and the latest block is fed to the
     * scheduler so nodeCount reflects it.
     */
    private boolean startMining() {
        checkDayReset();
        clearTasks();
        long startTime = System.currentTimeMillis();
        Block latestBlock = WalletManager.getInstance().getChain().getLastBlock();
        if( latestBlock != null ){
            digExecutor.onIndexUpdate(latestBlock,true);
        }
        if( digExecutor.nodeCount() == 0 ){
            ToastUtil.showToast(getActivity(),getString(AppResources.StringRes.dig_wait_mining_task),Toast.LENGTH_SHORT);
            return false;
        }

        // The first stats load comes two seconds after start; see miningStartTask.
        uiHandler.postDelayed(miningStartTask,2000);
        int threadCount = digConfig.getThreadCount();
        log.debug("startLoopTask: " + threadCount);
        // The scheduler's core size matches the thread count so each created task can have its own
        // worker.
        digExecutor.setCoreSize(threadCount);
        for( int i = 0; i < threadCount; i++ ){
            PeerTask task = digExecutor.createTask(i);
            DigInfoBean info = new DigInfoBean(task);
            // createTask can return null; such slots are not added, so digTasks can end up shorter
            // than the thread count.
            if( task != null ) {
                digTasks.add(info);
                Address account = WalletManager.getInstance().getCurrentAccount();
                if (account == null) {
                    throw new RuntimeException();
                }
                byte[] keyData = account.getKeyPair().getAddress();
                try {
                    // Each task is launched on a peer table keyed by the account address; a
                    // RuntimeException from one launch is only logged so the remaining tasks still
                    // start.
                    PersistentDhtServer.getInstance().newPeerTable(keyData).launch(task);
                } catch (RuntimeException e) {
                    log.debug("",e);
                }
            }

        }

        refreshUi();
        log.debug( "startLoopTask useTime:{}",(System.currentTimeMillis() - startTime));
        return true;
    }

    /**
     * Stops and clears every task, cancels the pending first stats load, sends the -100 stop
     * broadcast and stores the end time.
     */
    private void stopMining() {
        for( DigInfoBean bean : digTasks ){
            if( bean != null ) {
                bean.getGetPeersTask().stop();
            }
        }

        clearTasks();
        uiHandler.removeCallbacks(miningStartTask);
        sendNotificationBroadcast(-100,getString(AppResources.StringRes.dig_mining));
        digPreferences.saveDigEnd(System.currentTimeMillis());
    }

    /**
     * Stops any live task and empties both the list and the adapter; null placeholders from
     * onCreateView are simply dropped.
     */
    private void clearTasks(){
        for( DigInfoBean bean : digTasks ){
            if( bean != null ) {
                bean.getGetPeersTask().stop();
            }
        }
        digTasks.clear();
        taskAdapter.clearItems();
    }

    /**
     * Redraws from shared fields and does nothing before onCreateView has bound the views. Index
     * and flow text are written only when their values changed; the elapsed time is rewritten on
     * every call.
     */
    private void refreshUi() {
        if( indexText == null ) return;
        // blockTime comes from the block header, so this is wall-clock time since that block was
        // created and not since it was received.
        long timeDistance = System.currentTimeMillis() - blockTime;
        if( currentBlockIndex != shownBlockIndex ) {
            indexText.setText(getString(AppResources.StringRes.dig_index_format, currentBlockIndex));
            shownBlockIndex = currentBlockIndex;
        }
        timeText.setText(getString(AppResources.StringRes.dig_time_format, TimeFormatter.formatDuration(timeDistance)));

        if( flowIdle && shownDigCount != currentDigCount) {
            if(DHTApplication.isDevelopmentBuild()){
                flowText.setText( getString( AppResources.StringRes.dig_flow_format, SizeFormatter.formatSize(digFlow),currentDigCount ));
            }else{
                flowText.setText(getString(AppResources.StringRes.dig_flow_format_release, SizeFormatter.formatSize(digFlow)));
            }

            shownDigCount = currentDigCount;
        }

        // Called on every redraw, including when no tasks exist.
        randomLayout.onCountChanged();
        if (digTasks.size() > 0) {
            int firstIndex = layoutManager.findFirstVisibleItemPosition();
            int lastIndex = layoutManager.findLastVisibleItemPosition();
            // Visible positions can be NO_POSITION (-1) before layout or beyond a shrunken list;
            // they are clamped to the list. With 4 tasks and no visible items the range becomes 0
            // to 3.
            if( firstIndex > digTasks.size() - 1 || firstIndex == RecyclerView.NO_POSITION ){
                firstIndex = 0;
            }
            if( lastIndex > digTasks.size() - 1 || lastIndex == RecyclerView.NO_POSITION ){
                lastIndex = digTasks.size() - 1;
            }
            // Live stats are filled only for visible rows, which limits the work done each second.
            if( notConnectedView == null || notConnectedView.getVisibility() != View.VISIBLE) {
                for (int i = firstIndex; i <= lastIndex; i++) {
                    DigInfoBean bean = digTasks.get(i);
                    if (bean != null) {
                        fillTaskInfo(bean);
                    }
                }
            }else{
                //显示中断挖矿
                for( DigInfoBean bean : digTasks ){
                    if( bean != null ) {
                        // With the banner shown, rows still marked as interrupted are relabelled
                        // as waiting for a block update. The loop stops at the first row with any
                        // other label, so only a leading run of interrupted rows changes.
                        if( bean.getTaskNode().equals(getString(AppResources.StringRes.dig_break_mining))){
                            bean.setTaskNode(getString(AppResources.StringRes.dig_wait_block_update));
                            bean.setTaskHit("");
                            bean.setTaskReturn("");
                            bean.setTaskTime("");
                        }else{
                            break;
                        }
                    }
                }
            }
            // Only the clamped visible range is rebound in the adapter.
            taskAdapter.updateDigInfos( digTasks,firstIndex,lastIndex );
        }
    }

    /**
     * Called by the chain for each added block. It updates block fields, refreshes reward data on
     * every 4096th block, sends analytics, adjusts the thread limits, and passes throttled blocks
     * to the scheduler. UI work is posted to the main thread rather than done directly.
     */
    @Override
    public void onBlockAdded(Block block, boolean isLatest) {
        BlockHeader header = block.getHeader();
        Address currentAccount = WalletManager.getInstance().getCurrentAccount();
        log.debug("update block:{} last:{}",header.getBlockIndex(),isLatest);
        long timeDistance = System.currentTimeMillis() - lastUpdateTime;
        currentBlockIndex = header.getBlockIndex();
        blockTime = header.getCreationTime();
        // The stored dig index only moves forward; an older block does not reset it.
        if( currentBlockIndex > digPreferences.getCurrentIndex() ){
            digPreferences.resetDigIndex(currentBlockIndex);
        }

        if(currentBlockIndex % 4096 == 0){
            // On indexes that are multiples of 4096 the reward is recomputed and seven eighths of
            // it is shown, for example a target of 8388608 gives 7340032.
            blockReward = LedgerUtil.calcTarget(currentBlockIndex);
            rewardTotal = blockReward * 7 / 8;
            rewardText = SizeFormatter.formatSize(rewardTotal);
            randomLayout.setData(rewardTotal,rewardText);
        }

        int completedCount = digExecutor.getDigCount();
        if( completedCount != 0 ){
            Map<String, String> valueTags = new HashMap<String, String>();
            valueTags.put("account",currentAccount.getAddress());
            valueTags.put("simpleName",currentAccount.getName());
            // Reports the completed count times rewardTotal, divided by 1024*1024 in long
            // arithmetic and then cast to int. For example 3 completions with rewardTotal 7340032
            // give 3 * 7340032 / 1048576 = 21.
            MobclickAgent.onEventValue(DHTApplication.getAppContext(), "dht_dig_flow", valueTags, (int)((completedCount *rewardTotal/(1024*1024))));
        }

        // Thread limits are adjusted only while the configured count is below 32.
        if( digConfig.getThreadCount() < 32 ){
            int count = flowCalculator.getRewardCount(currentAccount.getKeyPair().getAddress());
            // Only the change since the last seen count is reported; inviteCount was seeded in
            // onCreate, so the first block does not report the whole total.
            if( inviteCount != count ) {
                Map<String, String> valueTags = new HashMap<String, String>();
                valueTags.put("account",currentAccount.getAddress());
                valueTags.put("simpleName",currentAccount.getName());
                int countChanged = count - inviteCount;
                MobclickAgent.onEventValue(DHTApplication.getAppContext(), "dht_invite_count", valueTags, countChanged);
                inviteCount = count;
            }
            // The thread ceiling is the reward count plus 3, capped at 32: 5 rewards give 8, and
            // 40 give 32.
            count = count + 3;
            if( count > 32 ) {
                count = 32;
            }

            // The current thread count is raised with the ceiling only when it was already at the
            // old ceiling, so a lower user choice is kept. onResume then restarts mining if the
            // count changed.
            if( digConfig.getThreadCount() == digConfig.getThreadMaxCount() ){
                digConfig.setThreadCount(count);
            }
            digConfig.setThreadMaxCount(count);
        }

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                randomLayout.playGatherAnimation();
            }
        });

        // Latest blocks always pass; non-latest blocks pass only when more than 500 ms have gone
        // by since the last one passed, so a burst of catch-up blocks does not restart mining for
        // each block.
        if ( isLatest || timeDistance > 500 ) {
            lastUpdateTime = System.currentTimeMillis();
            digExecutor.onIndexUpdate(block,isLatest);
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if( digConfig.isTaskRunning() ){
                            // While mining is on, each passed block rebuilds all tasks through
                            // startMining; otherwise only the screen is redrawn.
                            startMining();
                        }else{
                            refreshUi();
                        }
                    }
                });
            }
            // Stats are reloaded two seconds after the block, with operation 200 and a
            // notification.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadDigStatus(200,getString(AppResources.StringRes.dig_mining),true);
                }
            },2000);

        }
    }

    public void setDataSource(SearchDigControlListener listener){
        dataSource = listener;
    }

    public void setTaskQueue(MiningTaskQueue taskQueue) {
        this.taskQueue = taskQueue;
    }

    public void setRefreshListener(RefreshListener listener){
        refreshListener = listener;
    }

    /**
     * Called when the node is not connected. It zeroes the stored current dig count, registers a
     * fresh refresh-state listener on HomeActivity, inflates the banner once, and then shows it
     * through updateNotConnectedView.
     */
    public void showNotConnectedView(){

        if( digPreferences != null ){
            digPreferences.setCurrentDigCount(0);
        }
        if( randomLayout != null ){
            randomLayout.playGatherAnimation();
        }

        final Activity activity = getActivity();
        if( activity != null ){
            if( activity instanceof  HomeActivity ){
                HomeActivity homeActivity = (HomeActivity)activity;
                // Clearing first then setting leaves exactly one listener from this fragment on
                // the activity.
                homeActivity.setDigListener(null);
                homeActivity.setDigListener(new HomeActivity.OnDigStateListener() {
                    @Override
                    public void onRefreshSucceeded() {
                        miningPaused = false;
                        notConnectedImage.clearAnimation();
                        notConnectedImage.setImageResource(AppResources.DrawableRes.icon_dig_refresh_successed);
                        notConnectedHint.setText(AppResources.StringRes.dig_not_connect_refresh_success);
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The banner is hidden one second after a successful refresh, and
                                // the flow text's top margin set in updateNotConnectedView is
                                // reset to 0.
                                notConnectedView.setVisibility(View.GONE);
                                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) flowText.getLayoutParams();
                                layoutParams.setMargins(0,0,0,0);
                                flowText.setLayoutParams(layoutParams);
                                notConnectedPending = false;
                            }
                        },1000);
                    }

                    @Override
                    public void onRefreshFailed(boolean vpnRelated) {
                        //刷新失败，点击可以重新刷新
                        notConnectedImage.clearAnimation();
                        notConnectedImage.setImageResource(AppResources.DrawableRes.icon_dig_refresh_failed);
                        if(vpnRelated) {
                            notConnectedHint.setText(AppResources.StringRes.dig_not_connect_refresh_failed_vpn);
                        }else{
                            notConnectedHint.setText(AppResources.StringRes.dig_not_connect_refresh_failed);
                        }
                    }
                });
            }
        }

        // The ViewStub can be inflated only once, so later calls reuse the inflated banner and
        // leave the pending flag as it is.
        if( notConnectedView == null ){
            notConnectedView = (LinearLayout) notConnectedStub.inflate();
            notConnectedHint = (TextView) notConnectedView.findViewById(AppResources.IdRes.not_connected_hit_text);
            notConnectedImage = (ImageView) notConnectedView.findViewById(AppResources.IdRes.not_connected_hit_image);
            notConnectedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap does nothing unless a refresh listener was set; otherwise it starts
                    // the refresh and a spinning icon until HomeActivity reports the result.
                    if( refreshListener != null ){
                        refreshListener.onRefresh();
                        notConnectedHint.setText(AppResources.StringRes.dig_not_connect_loading);
                        notConnectedImage.setImageResource(AppResources.DrawableRes.icon_dig_refreshing);
                        notConnectedImage.setVisibility(View.VISIBLE);
                        Animation animation = AnimationUtils.loadAnimation(activity,R.anim.dig_refresh_update_block);
                        notConnectedImage.startAnimation(animation);
                    }
                }
            });
            notConnectedPending = true;
        }
        updateNotConnectedView(activity);


    }

    /**
     * Goes through onClick so a programmatic start takes the same checks as a user tap.
     */
    public void clickStartButton(){
        startButton.performClick();
    }

    /**
     * Routes the invite and grade taps to their activities and toggles mining on the start button.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.IdRes.fragment_dig_invite_button) {
            //邀请
            startActivity(new Intent(getActivity(), InviteActivity.class));
        }else if( id == AppResources.IdRes.fragment_dig_grade_text ){
            //等级
            startActivity(new Intent(getActivity(),GradeActivity.class));
        } else if (id == AppResources.IdRes.fragment_dig_start_button) {
            //开启挖矿
            if (digConfig.isTaskRunning()) {
                digConfig.setTaskRunning(false);
                stopMining();
                startButton.setText(getString(AppResources.StringRes.fragment_dig_start));
                MobclickAgent.onEvent(DHTApplication.getAppContext(), "dht_dig_stop");
            } else {
                // With a VPN up, mining does not start; confirming the dialog runs the task queue
                // and then taps start again. If the VPN is still connected on that second tap, the
                // dialog appears again.
                if (DHTApplication.isVpnConnected()) {
                    LoadingDialog.createDialogWithButtons(getActivity(), 1, getString(AppResources.StringRes.vpn_dig_tips), getString(AppResources.StringRes.dig_vpn_tips_content), true, true, new LoadingDialog.ConfirmDialogListener() {
                        @Override
                        public void onConfirm() {
                            //关闭VPN，去开启挖矿
                            if (taskQueue != null) {
                                try {
                                    taskQueue.execute();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                clickStartButton();
                            } else {
                                ToastUtil.showToast(getActivity(), getString(AppResources.StringRes.dig_cannot_stop_vpn), Toast.LENGTH_SHORT);
                            }
                        }

                        @Override
                        public void onNegativeClick() {

                        }
                    });
                    return;
                }

                // When non-Wi-Fi mining is not allowed, having no active network or a mobile
                // connection blocks the start with a toast.
                if (!digConfig.getAllowNonWifi()) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    if (activeNetworkInfo == null) {
                        ToastUtil.showToast(getActivity(),getString(AppResources.StringRes.dig_network_unavailable), Toast.LENGTH_SHORT);
                        return;
                    } else {
                        if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            ToastUtil.showToast(getActivity(),getString(AppResources.StringRes.dig_mining_stop),Toast.LENGTH_LONG);
                            return;
                        }
                    }
                }
                // The running flag, start time and button text change only when startMining
                // returned true, so a start without nodes leaves the state as it was.
                if (startMining()) {
                    digPreferences.setDigStartTime(System.currentTimeMillis());
                    MobclickAgent.onEvent(DHTApplication.getAppContext(), "dht_dig_start");
                    startButton.setText(getString(AppResources.StringRes.fragment_dig_stop));
                    digConfig.setTaskRunning(true);
                }
            }
        }
    }
    /**
     * Sets up state that needs no views: it registers as a chain listener, starts the one-second
     * loop, seeds block and reward fields from the latest block, records the invite baseline and
     * computes today's GMT+8 midnight. The views are not bound yet, so the first loop passes
     * return early in refreshUi.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WalletManager.getInstance().getChain().addListener(this);
        digConfig = DHTApplication.getApp().getPrefs();
        digPreferences = DHTApplication.getApp().getDataStore();
        uiHandler.postDelayed(this,1000);
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        flowCalculator = TorrentDatabase.getInstance().getRewardDao();
        dailyStats = TorrentDatabase.getInstance().getTorrentDao();
        Block latestBlock = WalletManager.getInstance().getChain().getLastBlock();
        if( latestBlock != null ) {
            currentBlockIndex = latestBlock.getHeader().getBlockIndex();
            blockTime = latestBlock.getHeader().getCreationTime();
            blockReward = LedgerUtil.calcTarget(currentBlockIndex);
            rewardTotal = blockReward * 7 / 8;
            rewardText = SizeFormatter.formatSize(rewardTotal);
        }
        // Reset to 0 so the index text is written again on the first redraw, even for a recreated
        // fragment.
        shownBlockIndex = 0;
        currentDigCount = digPreferences.getTodayDigCount();

        percentFormat = new DecimalFormat("0.0%");
        inviteCount = flowCalculator.getRewardCount(WalletManager.getInstance().getCurrentAccount().getKeyPair().getAddress());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
        format.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        try {
            todayStartTime = format.parse(new Date(System.currentTimeMillis()).toString() + " 00:00:00" ).getTime();
        } catch (ParseException e) {
            log.debug("today time is format error",e);
        }
    }

    /**
     * Binds the views, then builds the adapter and scheduler before any call to startMining, which
     * needs both. When mining was left running it restarts at once, and a silent stats load fills
     * in today's flow.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.LayoutRes.fragment_dig_new, container, false);
        flowText = (TextView) view.findViewById(AppResources.IdRes.fragment_dig_flow_text);
        indexText = (TextView) view.findViewById(AppResources.IdRes.fragment_dig_index_text);
        timeText = (TextView) view.findViewById(AppResources.IdRes.fragment_dig_time_text);
        view.findViewById(AppResources.IdRes.fragment_dig_invite_button).setOnClickListener(this);

        startButton = (Button) view.findViewById(AppResources.IdRes.fragment_dig_start_button);
        startButton.setOnClickListener(this);
        taskList = (RecyclerView) view.findViewById(AppResources.IdRes.fragment_dig_task_list);
        randomLayout = (RandomLayout) view.findViewById(AppResources.IdRes.fragment_dig_random_view);
        TextView gradeText = (TextView) view.findViewById(AppResources.IdRes.fragment_dig_grade_text);
        gradeText.setOnClickListener(this);
        Animation animation = AnimationUtils.loadAnimation(getActivity(),R.anim.flow_jewel_motion);
        gradeText.startAnimation(animation);

        notConnectedStub = (ViewStub) view.findViewById(AppResources.IdRes.fragment_dig_not_connected);

        if( currentBlockIndex > digPreferences.getCurrentIndex() ){
            digPreferences.resetDigIndex(currentBlockIndex);
        }

        randomLayout.setData(rewardTotal,rewardText);
        randomLayout.initDataAndViews();
        digTasks = new ArrayList<>();
        int threadCount = digConfig.getThreadCount();
        // One null placeholder per thread lets the adapter show empty slots before mining starts;
        // every loop over digTasks skips nulls.
        for( int i = 0; i < threadCount; i++ ){
            digTasks.add(null);
        }

        layoutManager = new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.HORIZONTAL, false);
        taskList.setLayoutManager(layoutManager);

        taskAdapter = new TaskRecyclerViewAdapter(inflater,digTasks);
        taskList.setAdapter(taskAdapter);
        // The scheduler is seeded with today's dig count and the stored current count so its
        // counters continue from the saved values.
        digExecutor = new DigTaskScheduler(inflater.getContext(),currentDigCount,digPreferences.getCurrentDigCount());
        digExecutor.setListener(this);

        if( digConfig.isTaskRunning() ) {
            if (startMining()) {
                digPreferences.setDigStartTime(System.currentTimeMillis());
                MobclickAgent.onEvent(DHTApplication.getAppContext(), "dht_dig_start");
                startButton.setText(getString(AppResources.StringRes.fragment_dig_stop));
            }
        }

        loadDigStatus(-1,null,false);
        return view;
    }

    /**
     * Stops every task, empties the handler queue and detaches from the scheduler, its executor
     * and the chain, so no callback reaches the dead fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopMining();
        // Drops the refresh loop and any delayed stats reload or message still queued.
        uiHandler.removeCallbacksAndMessages(null);
        digExecutor.setListener(null);
        digExecutor.context = null;
        digExecutor.getExecutor().shutdownNow();
        WalletManager.getInstance().getChain().removeListener(this);
        Activity activity = getActivity();
        if( activity != null ){
            if( activity instanceof HomeActivity ){
                ((HomeActivity) activity).setDigListener(null);
            }
        }
        if( notConnectedImage != null && notConnectedImage.getVisibility() == View.VISIBLE ){
            notConnectedImage.clearAnimation();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        // Ends the analytics page only when a start is open (odd count), keeping starts and ends
        // paired.
        if((pageTrackCount % 2 != 0)){
            pageTrackCount --;
            MobclickAgent.onPageEnd("NewDigFragment");
        }
    }

    /**
     * Handles a day change, then restarts mining if the thread setting no longer matches the
     * number of running tasks. It opens an analytics page when visible and shows the banner if it
     * was left pending.
     */
    @Override
    public void onResume() {
        super.onResume();
        checkDayReset();
        resumed = true;
        //处理任务线程数变化的情况
        if(this.digConfig != null && this.digConfig.isTaskRunning()){
          // The two comparisons together mean "size differs from the thread count"; a list of 0
          // tasks redraws instead of restarting.
          if(digTasks!=null && digTasks.size()!=0 && (digTasks.size() < this.digConfig.getThreadCount() || digTasks.size() > this.digConfig.getThreadCount())){
            stopMining();
            startMining();
          }else{
            refreshUi();
          }
        }else{
            refreshUi();
        }

        if( getUserVisibleHint() && (pageTrackCount % 2 == 0) ){
            MobclickAgent.onPageStart("NewDigFragment");
            pageTrackCount ++;
        }
        if( notConnectedPending && notConnectedView != null && notConnectedView.getVisibility() != View.VISIBLE) {
            updateNotConnectedView(getActivity());
        }
    }

    /**
     * Only positive values are saved, so a missing key restores as 0 through the defaults in
     * onViewStateRestored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if( currentBlockIndex > 0 ){
            outState.putInt("savedCurrentBlockIndex",currentBlockIndex);
        }

        if( blockTime > 0 ){
            outState.putLong("savedCurrentBlockTime",blockTime);
        }
        log.debug("save index is {} time is ",currentBlockIndex,blockTime);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if( savedInstanceState != null ) {
            currentBlockIndex = savedInstanceState.getInt("savedCurrentBlockIndex",0);
            blockTime = savedInstanceState.getLong("savedCurrentBlockTime",0);
            log.debug("restore index is {} time is {}",currentBlockIndex,blockTime);
            refreshUi();
        }
    }

    /**
     * Pager visibility changes open and close the analytics page with the same parity rule as
     * onResume and onPause.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
            if ((pageTrackCount % 2 == 0)) {
                pageTrackCount ++;
                MobclickAgent.onPageStart("NewDigFragment");
            }
        }else{
            if((pageTrackCount % 2 != 0)){
                pageTrackCount --;
                MobclickAgent.onPageEnd("NewDigFragment");
            }
        }
    }
}

/*
 * Shows the account page: ID and level parsed from the account name, usable and locked balances,
 * the latest block index, and a QR code built from the account address. Data comes from
 * WalletManager and its Chain. The fragment registers as a block listener in onCreate and
 * refreshes the block and account text on the UI thread when blocks arrive. The QR bitmap is made
 * once on a background thread, handed back through uiHandler and cached in qrBitmap. Clicks open
 * other activities or one of two dialogs, and pageStateCounter pairs MobclickAgent page start and
 * end calls across visibility and pause changes.
 */
package com.qualato.tianti.fragment;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavo.core.transaction.api.Block;
import com.daltavo.core.transaction.api.BlockListener;
import com.daltavo.core.transaction.api.Chain;
import com.daltavo.core.wallet.WalletManager;
import com.daltavo.core.wallet.Address;
import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.calrilix.util.ByteUtil;
import com.calrilix.util.TimeUtil;
import com.qualato.tianti.AppResources;
import com.qualato.tianti.activity.AboutActivity;
import com.qualato.tianti.activity.InviteActivity;
import com.qualato.tianti.activity.NewRecordActivity;
import com.qualato.tianti.activity.QRCodeActivity;
import com.qualato.tianti.activity.RecordActivity;
import com.qualato.tianti.activity.SettingActivity;
import com.qualato.tianti.activity.TransferActivity;
import com.qualato.tianti.core.DHTApplication;
import com.qualato.tianti.database.RewardDao;
import com.qualato.tianti.database.TorrentStatsDao;
import com.qualato.tianti.database.TorrentDatabase;
import com.qualato.tianti.storage.DensityUtil;
import com.qualato.tianti.storage.ImageUtil;
import com.qualato.tianti.storage.SizeFormatter;
import com.qualato.tianti.storage.ToastUtil;
import com.qualato.tianti.view.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * 个人信息界面
 */

public class PersonFragment extends Fragment
        implements View.OnClickListener, BlockListener{
    private View rootView;
    //用户基本信息相关
    private TextView idText;//id
    private TextView levelText;//level
    //账户相关
    private TextView usableFlowText;//可用流量
    private TextView lockFlowText;//锁定流量

    private TextView blockIndexText;//区块高度
    private ImageView inviteBanner;

    /**
     * Fetched in onCreate and fetched again in refreshBlockInfo if it is still null.
     */
    private WalletManager accountManager;
    private Chain chain;

    private Logger logger = LogManager.getLogger(getClass());
    /**
     * Time of the last block that passed onBlockAdded's 500 ms throttle.
     */
    private long lastUpdateTime = 0;
    private Runnable qrCodeTask;
    /**
     * Set in the instance initializer and nulled in onDestroy; the QR task copies it into a local
     * before sending.
     */
    private Handler uiHandler;
    private TorrentStatsDao torrentStats;
    private RewardDao rewardDao;

    /**
     * Odd while an analytics page session is open, even otherwise. Each start adds one and each
     * end subtracts one, so a second start or end in a row is skipped.
     */
    private int pageStateCounter;
    /**
     * Cached QR code; once it is set, loadQrCode reuses it instead of starting a new thread.
     */
    private Bitmap qrBitmap;
    private LayoutInflater inflater;
    private ScrollView scrollView;

    {
        // Created during construction on the constructing thread's looper. It shows a QR bitmap
        // delivered with message code 45621, the same code the QR task sends.
        uiHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 45621) {
                    if (message.obj != null) {
                        iconImage.setImageBitmap((Bitmap) message.obj);
                    }
                }
            }
        };
        // Runs on a background thread started by loadQrCode. The side is 120 dp in pixels, rounded
        // by adding 0.5 before the int cast: density 2.0 gives 240.5, so 240 px; density 1.5 gives
        // 180.5, so 180 px. The encoded text is a string resource formatted with the download URL
        // resource and the account address.
        qrCodeTask = new Runnable() {
            @Override
            public void run() {
                if (accountManager.getCurrentAccount() != null) {
                    int size = (int) (120 * getResources().getDisplayMetrics().density + 0.5f);
                    qrBitmap = ImageUtil.createQrCode(getString(AppResources.StringRes.invite_share_code_text,
                            getString(AppResources.StringRes.qrcode_download_url), accountManager.getCurrentAccount().getAddress()), size, InviteActivity.primaryColor, null);
                    Handler handler = uiHandler; // null once the fragment is destroyed
                    if (handler != null) handler.sendMessage(Message.obtain(handler, 45621, qrBitmap));
                } else {
                    ToastUtil.showToast(getActivity(), getString(AppResources.StringRes.qr_get_account_failure), Toast.LENGTH_SHORT);
                }
            }
        };
    }

    private ImageView iconImage;//头像

    /**
     * 绑定视图信息
     */
    private void bindViews(){
        // Must run after rootView is inflated. It stores the text views and sets this fragment as
        // the click listener for the banner, the icon and each row handled in onClick.
        idText = (TextView) rootView.findViewById(AppResources.IdRes.fragment_mine_id_text);
        levelText = (TextView) rootView.findViewById(AppResources.IdRes.fragment_mine_level_text);
        blockIndexText = (TextView) rootView.findViewById(AppResources.IdRes.fragment_mine_block_index_text);
        usableFlowText = (TextView) rootView.findViewById(AppResources.IdRes.fragment_mine_usable_flow_text);
        lockFlowText = (TextView) rootView.findViewById(AppResources.IdRes.fragment_mine_lock_flow_text);

        iconImage = (ImageView) rootView.findViewById(AppResources.IdRes.fragment_mine_icon_image);

        inviteBanner = (ImageView) rootView.findViewById(AppResources.IdRes.fragment_mine_invite_banner_image);
        inviteBanner.setOnClickListener(this);
        iconImage.setOnClickListener(this);

        rootView.findViewById(AppResources.IdRes.fragment_mine_key_text).setOnClickListener(this);
        rootView.findViewById(AppResources.IdRes.fragment_mine_block_index_linear).setOnClickListener(this);
        rootView.findViewById(AppResources.IdRes.fragment_mine_usable_flow_linear).setOnClickListener(this);
        rootView.findViewById(AppResources.IdRes.fragment_mine_lock_flow_linear).setOnClickListener(this);
        rootView.findViewById(AppResources.IdRes.fragment_mine_flow_account_re).setOnClickListener(this);
        rootView.findViewById(AppResources.IdRes.fragment_mine_flow_share_re).setOnClickListener(this);
        rootView.findViewById(AppResources.IdRes.fragment_mine_setting_re).setOnClickListener(this);
        rootView.findViewById(AppResources.IdRes.fragment_mine_about_re).setOnClickListener(this);

        scrollView = (ScrollView) rootView.findViewById(AppResources.IdRes.fragment_mine_scroll);
    }

    /**
     * 加载二维码
     */
    private void loadQrCode() {
        if (qrBitmap == null) {
            // The thread is started only while the fragment is attached, since the task calls
            // getResources and getString.
            if (isAdded()) {
                new Thread(qrCodeTask).start();
            }
        }else {
            iconImage.setImageBitmap(qrBitmap);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.IdRes.fragment_mine_icon_image) {	//点击头像跳转二维码页面
            // From Lollipop on, the QR page opens with a shared-element transition on the icon
            // named user_code; older versions start it plainly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                startActivity(new Intent(getActivity(), QRCodeActivity.class),
                        ActivityOptions.makeSceneTransitionAnimation(getActivity(), iconImage, "user_code").toBundle());
            } else {
                startActivity(new Intent(getActivity(), QRCodeActivity.class));
            }
        } else if (id == AppResources.IdRes.fragment_mine_key_text) {//点击密钥跳转密钥设置页面
            // Does nothing without a current account.
            if (accountManager.getCurrentAccount() != null) SettingActivity.showBackupKeyDialog(getActivity(), accountManager.getCurrentAccount().getKeyPair());
        } else if (id == AppResources.IdRes.fragment_mine_block_index_linear){	//点击区块信息弹出详细信息
            showBlockInfoDialog();
        } else if (id == AppResources.IdRes.fragment_mine_usable_flow_linear){	//点击我的流量进入流量记录
            // The usable-flow record page opens only in development builds; other builds ignore
            // the tap.
            if (!DHTApplication.isDevelopmentBuild()) return;
            startActivity(new Intent(getActivity(),RecordActivity.class).putExtra("record_type",1));
        } else if (id == AppResources.IdRes.fragment_mine_lock_flow_linear){
            showLockFlowDialog();
        } else if (id == AppResources.IdRes.fragment_mine_flow_account_re) {//点击流量账目明细进入流量账目
            startActivity(new Intent(getActivity(), NewRecordActivity.class));
        } else if (id == AppResources.IdRes.fragment_mine_flow_share_re) {//点击流量转赠进入转赠流量
            startActivity(new Intent(getActivity(), TransferActivity.class));
        } else if (id == AppResources.IdRes.fragment_mine_setting_re) {//点击设置进入设置页面
            startActivity(new Intent(getActivity(), SettingActivity.class));
        } else if (id == AppResources.IdRes.fragment_mine_about_re) {//点击关于进入关于页面
            startActivity(new Intent(getActivity(), AboutActivity.class));
        } else if (id == AppResources.IdRes.fragment_mine_invite_banner_image) {
            startActivity(new Intent(getActivity(), InviteActivity.class));
        }
    }

    //弹出锁定流量弹窗
    private void showLockFlowDialog() {
        // Builds a custom dialog that outside touches do not dismiss; its button closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View root = inflater.inflate(AppResources.LayoutRes.dialog_lock_flow, null);
        builder.setView(root);

        TextView messageText =  (TextView) root.findViewById(AppResources.IdRes.dialog_lock_flow_content_text);
        Button confirmButton = (Button) root.findViewById(AppResources.IdRes.dialog_lock_flow_button);
        final TextView question =  (TextView) root.findViewById(AppResources.IdRes.dialog_lock_flow_question);

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.isShowing()) dialog.dismiss();
            }
        });

        long lockedAmount = accountManager.getLockedAmount(accountManager.getCurrentAccount());
        // A zero locked amount hides the message line and shows the not-frozen text instead; any
        // other amount is formatted by SizeFormatter into the message.
        if (lockedAmount == 0) {
            messageText.setVisibility(View.GONE);
            question.setText(AppResources.StringRes.mine_not_frozen_block);
        } else  {
            String result = getString(AppResources.StringRes.fragment_mine_lock_flow_format, SizeFormatter.formatSize(lockedAmount));
            messageText.setText(result);
        }

        dialog.show();
        // The window is styled after show(): a transparent background and a width of 275 dp
        // converted to pixels. A null window skips this.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = DensityUtil.dpToPx(getActivity(), 275.0F);
            window.setAttributes(params);
        }
    }

    /**
     * 弹出区块信息dialog
     */
    private void showBlockInfoDialog(){
        //设置弹窗文字
        if (chain == null || chain.getLastBlock() == null) {
            ToastUtil.showToast(getActivity(), getString(AppResources.StringRes.mine_failure_connect_server), Toast.LENGTH_SHORT);
            return;
        }
        // Needs a chain with a last block, or the toast above ends the method. The body must hold
        // at least one transaction, since the bonus count is the transfer count of the first one.
        StringBuilder content = new StringBuilder();
        Block block = chain.getLastBlock();
        String time = TimeUtil.formatDateTime(block.getHeader().getCreationTime());
        String hash = null;
        // A failed hash conversion is logged and leaves hash null, so the hash line stays empty
        // after its heading; a null data file does the same for the file name.
        try {
            hash = ByteUtil.toHex(block.getHeader().getHash());
        } catch (Exception e) {
            logger.debug("", e);
        }
        File file = chain.getDataFile();
        String fileName = null;
        if (file != null) {
            fileName = file.getName();
        }
        content.append(getString(AppResources.StringRes.mine_current_block_index))
                .append(block.getHeader().getBlockIndex())
                .append("\n")
                .append(getString(AppResources.StringRes.mine_current_block_create_time))
                .append(time).append("\n")
                .append("\n")
                .append(getString(AppResources.StringRes.mine_current_task_count))
                .append(block.getBody().getTasks().size()).append("\n")
                .append(getString(AppResources.StringRes.mine_current_transactions_count)) //交易
                .append(block.getBody().getTransactions().length)
                .append(" ")
                .append(getString(AppResources.StringRes.mine_current_bonus_count)) // 赠送
                .append(block.getBody().getTransactions()[0].getTransfers().length).append("\n")
                .append("\n")
                .append(getString(AppResources.StringRes.mine_block_hash)).append("\n");
        if (!TextUtils.isEmpty(hash)) content.append(hash);
        content.append("\n")
                .append(getString(AppResources.StringRes.mine_current_hash)).append("\n")
                .append(ByteUtil.toHex(block.getHeader().getMerkleRoot()))
                .append("\n")
                .append(getString(AppResources.StringRes.mine_previous_hash)).append("\n")
                .append(ByteUtil.toHex(block.getHeader().getPrevHash())).append("\n")
                .append(getString(AppResources.StringRes.mine_block_file_name));
        if (!TextUtils.isEmpty(fileName)) content.append(fileName);
        // Shown as a left-aligned hint dialog with a single positive button.
        LoadingDialog.createHintDialogWithGravity(getActivity(), getString(AppResources.StringRes.mine_block_info),
                content.toString(),
                getString(AppResources.StringRes.dialog_single_positive),
                true, true, Gravity.LEFT);
    }

    public PersonFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountManager = WalletManager.getInstance();
        // The chain is taken once here; the listener added to it is removed in onDestroy.
        chain = accountManager.getChain();
        chain.addListener(this);
        // Both DAOs are fetched and cast but are not read anywhere.
        torrentStats = (TorrentStatsDao) TorrentDatabase.getInstance().getTorrentDao();
        rewardDao = (RewardDao) TorrentDatabase.getInstance().getRewardDao();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //加载视图
        rootView = inflater.inflate(AppResources.LayoutRes.fragment_person_layout, container, false);
        // Kept for showLockFlowDialog, which inflates its dialog layout with it.
        this.inflater = inflater;

        bindViews();

        return rootView;
    }

    //开始执行时刷新
    @Override
    public void onResume() {
        super.onResume();
        // loadQrCode runs before the isAdded check here because it checks isAdded itself before
        // starting a thread.
        loadQrCode();
        if (isAdded()) {
            refreshBlockInfo();
            // The banner follows the locale: the Chinese image for a Chinese locale, the other
            // image otherwise.
            inviteBanner.setImageResource(ImageUtil.isChineseLocale(DHTApplication.getInstance())
                    ? AppResources.DrawableRes.bg_invite_banner : AppResources.DrawableRes.bg_invite_banner_en);
        }
        // Opens a page session only if none is open. After setUserVisibleHint(true) has moved the
        // counter from 0 to 1, this resume sees an odd value and does not start a second one;
        // opening a session also scrolls the page to the top.
        if (getUserVisibleHint() && pageStateCounter % 2 == 0) {
            MobclickAgent.onPageStart("PersonFragment");
            if (isAdded()) {
                scrollView.setScrollY(0);
            }
            pageStateCounter += 1;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Becoming visible with no open session starts one and scrolls to the top; becoming hidden
        // with an open session ends it. Repeated hints with the same value change nothing.
        if (isVisibleToUser && (pageStateCounter % 2 == 0)) {
            pageStateCounter += 1;
            MobclickAgent.onPageStart("PersonFragment");
            if (isAdded()) {
                scrollView.setScrollY(0);
             }
        } else if ((!isVisibleToUser) && (pageStateCounter % 2 != 0)) {
            pageStateCounter -= 1;
            MobclickAgent.onPageEnd("PersonFragment");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes any open session on pause: counter 1 becomes 0, and the next onResume while
        // visible opens a new one.
        if (pageStateCounter % 2 != 0) {
            pageStateCounter -= 1;
            MobclickAgent.onPageEnd("PersonFragment");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the addListener call in onCreate.
        chain.removeListener(this);
        // Pending QR messages are dropped and the handler is nulled, so a QR task still running
        // after destroy sends nothing.
        uiHandler.removeMessages(45621);
        uiHandler = null;
    }

    private void refreshBlockInfo() {
        // Writes the block index, or 空 when the chain has no block yet, then the account fields.
        // Without a current account, the account fields keep their previous text.
        if (chain != null) {
            Block block = chain.getLastBlock();
            if (block != null) {
                blockIndexText.setText("" + block.getHeader().getBlockIndex());
            } else {
                blockIndexText.setText("空");
            }
        }
        if (accountManager == null) {
            accountManager = WalletManager.getInstance();
        }
        Address account = accountManager.getCurrentAccount();
        if (account == null) return;
        // The account name must contain '(' and end with one closing character. For example,
        // abc(Lv3) splits into abc and Lv3), which show as ID: abc and Lv3 once the last character
        // is cut.
        String[] idAndLevel = account.getName().split("\\(");
        idText.setText("ID: " + idAndLevel[0]);
        levelText.setText(idAndLevel[1].substring(0, idAndLevel[1].length() - 1));
        // Both amounts come from WalletManager for this account and are shown through
        // SizeFormatter.
        long balance = accountManager.getBalance(account);
        usableFlowText.setText(SizeFormatter.formatSize(balance));
        long spentAmount = accountManager.getLockedAmount(account);
        lockFlowText.setText(SizeFormatter.formatSize(spentAmount));
    }

    @Override
    public void onBlockAdded(final Block block, final boolean isLatest) {
        logger.debug("update: block is update: {}", block.getHeader().getBlockIndex());
        long time = System.currentTimeMillis();
        // Throttles refreshes to one per 500 ms unless isLatest is set. The timestamp
        // is updated even when the page is hidden, so a hidden-page block still starts the window.
        if (time - lastUpdateTime > 500 || isLatest) {
            lastUpdateTime = time;
            // Hidden pages return here. The redraw runs on the UI thread, and only while an
            // activity is attached.
            if (!getUserVisibleHint()) return;
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshBlockInfo();
                    }
                });
            }
        }
    }
}

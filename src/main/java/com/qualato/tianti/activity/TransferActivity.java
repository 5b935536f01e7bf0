/*
 * Runs a transfer screen that sends balance from the wallet's current account to an address read
 * from a scanned code. A scan result sets targetAddress and shows the target's name. The confirm
 * button checks the amount, turns it into a byte count and starts createTransaction on a worker
 * thread. The built transaction then goes through uiHandler code 546 to a confirmation dialog and,
 * if needed, a password prompt. From there sendTransaction serializes it and posts codes 741 and
 * 963, which lead to submitTransfer sending it to the default peer. The text watcher, spinner
 * listener and click handler share amountEdited, savedUnitPosition and usableFlow to decide
 * between parsing the typed amount and sending the whole balance minus 1024.
 */
package com.qualato.tianti.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.daltavo.core.transaction.util.LedgerException;
import com.daltavo.core.transaction.api.LedgerTransaction;
import com.daltavo.core.wallet.Address;
import com.daltavo.core.wallet.WalletAddress;
import com.daltavo.core.wallet.WalletManager;
import com.qualato.tianti.AppResources;
import com.qualato.tianti.cache.ResultCallback;
import com.qualato.tianti.core.DHTApplication;
import com.qualato.tianti.network.TransferRequest;
import com.qualato.tianti.network.RequestError;
import com.qualato.tianti.prefs.ServerConfig;
import com.qualato.tianti.storage.SizeFormatter;
import com.qualato.tianti.storage.ToastUtil;
import com.qualato.tianti.view.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TransferActivity extends BaseActivity implements TextWatcher,
        View.OnClickListener, AdapterView.OnItemSelectedListener {
    private Logger logger = LogManager.getLogger(TransferActivity.class);
    private ServerConfig serverConfig;
    /**
     * Set only from a scan result in onActivityResult. The confirm button validates it, and
     * createTransaction and showConfirmDialog each import it again to reach the target account.
     */
    private String targetAddress;
    private WalletManager walletService;
    private EditText accountEdit, amountEdit;
    private Spinner unitSpinner;
    private int unitPosition;
    private LoadingDialog progressDialog;
    /**
     * Unit suffixes from the transfer_unit array, indexed by spinner position. The confirm path
     * appends one to the typed number so it can be compared with the formatted balance.
     */
    private String[] unitNames;
    /**
     * Balance of the current account. It is refreshed by updateUsableFlow in initData and after
     * each submit, and the 'all' button, the fund check and the whole-balance amount all read it.
     */
    private long usableFlow;
    private TextView usableFlowText;
    /**
     * Key pair of the current account, captured in initData. The confirm dialog and the password
     * prompt both verify passwords against it.
     */
    private WalletAddress passwordVerifier;
    /**
     * True means the amount field holds a typed value that must be parsed and scaled. False means
     * the confirm button sends usableFlow minus 1024 instead. It starts true, so a first typed
     * amount is always parsed.
     */
    private boolean amountEdited = true;
    /**
     * Bound to the main looper so worker threads can hand results to UI code. Its message codes
     * form a chain: 546 opens the confirmation, and 741 then 963 lead to submitTransfer.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Posted by createTransaction. obj holds the built transaction, and the amount
                // travels in the bundle under "transaction_amount".
                case 546:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    LedgerTransaction account = (LedgerTransaction) msg.obj;
                    long flow = msg.getData().getLong("transaction_amount");
                    showConfirmDialog(account, flow);
                    break;
                // Posted by sendTransaction. It retitles the reused progress dialog, then reposts
                // the same payload as code 963 after a further 200 ms.
                case 741:
                    progressDialog.setTitle(getString(AppResources.StringRes.transfer_submit_server));
                    sendMessageDelayed(obtainMessage(963, msg.obj), 200L);
                    break;
                case 963:
                    // May be null when serialization failed; submitTransfer turns an empty payload
                    // into a failure toast.
                    String transactionData = (String) msg.obj;
                    submitTransfer(transactionData);
                    break;
            }
        }
    };
    /**
     * Stays -1 until the 'all' button fills the field. After that it holds the unit chosen for the
     * filled value, so onItemSelected can tell a different unit from that one.
     */
    private int savedUnitPosition = -1;

    /**
     * On a matching password the callback starts sendTransaction and returns true. On a mismatch
     * it shows a toast, clears the field and returns false, so the dialog is told whether the
     * transaction went out.
     */
    private void showPasswordDialog(Context context, final WalletAddress keyPair, final LedgerTransaction transaction, final long flow) {
        LoadingDialog.createPasswordDialog(context, getString(AppResources.StringRes.transfer_input_password), true, false,
                new LoadingDialog.PasswordConfirmCallback() {
                    @Override
                    public boolean onPasswordConfirm(EditText editText) {
                        String password = editText.getText().toString();
                        if (keyPair.verifyPassword(password)) {
                            sendTransaction(transaction, flow);
                            return true;
                        } else {
                            ToastUtil.showToast(TransferActivity.this, getString(AppResources.StringRes.login_invalid_password), Toast.LENGTH_SHORT);
                            editText.setText("");
                            return false;
                        }
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                });
    }

    /**
     * Builds a multi-line summary of the target name, amount, locked amount, fee and change, then
     * asks for confirmation. If the target address cannot be imported, it shows a toast and
     * returns before any dialog appears. A LedgerException while reading the lock amount or the
     * fee prints 0 on that line instead of stopping.
     */
    private void showConfirmDialog(final LedgerTransaction transaction, final long flow) {
        StringBuilder builder = new StringBuilder();
        builder.append(getString(AppResources.StringRes.transfer_id));
        builder.append(": ");
        String id = "";
        try {
            id = walletService.importAccount(targetAddress).getName();
        } catch (Exception e) {
            logger.debug("account is error", e);
            ToastUtil.showToast(this, getString(AppResources.StringRes.transfer_failure_get_account), Toast.LENGTH_SHORT);
            return;
        }
        builder.append(id);
        builder.append("\n\n");
        builder.append(getString(AppResources.StringRes.transfer_amount));
        builder.append(": ");
        builder.append(SizeFormatter.formatSize(flow));
        builder.append("\n\n");
        builder.append(getString(AppResources.StringRes.transfer_lock_amount));
        builder.append(": ");
        try {
            builder.append(SizeFormatter.formatSize(transaction.getLockAmount()));
        } catch (LedgerException e) {
            e.printStackTrace();
            builder.append(0);
        }
        builder.append("\n\n");
        builder.append(getString(AppResources.StringRes.transfer_poundage));
        builder.append(": ");
        try {
            builder.append(SizeFormatter.formatSize(transaction.getFee()));
        } catch (LedgerException e) {
            e.printStackTrace();
            builder.append("0");
        }
        builder.append("\n\n");
        builder.append(getString(AppResources.StringRes.transfer_change_amount));
        builder.append(": ");
        Address address = walletService.getCurrentAccount();
        // The change line shows what the transaction assigns back to the current account's own
        // address.
        builder.append(SizeFormatter.formatSize(transaction.balanceOf(address.getKeyPair().getAddress())));

        LoadingDialog.createDialog(this, 2, getString(AppResources.StringRes.fragment_mine_share_flow), builder.toString(),
                getString(AppResources.StringRes.dialog_positive),
                getString(AppResources.StringRes.dialog_negative),
                true, false, true,
                Gravity.LEFT,
                new LoadingDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        // no password prompt while the password is still "test"
                        if (passwordVerifier.verifyPassword("test")) {
                            sendTransaction(transaction, flow);
                            return;
                        }
                        showPasswordDialog(TransferActivity.this, passwordVerifier, transaction, flow);
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                }
        );
    }

    /**
     * Runs on the main thread, reached through code 963. An empty or null payload ends the chain
     * with a failure toast and closes the progress dialog. Otherwise a TransferRequest carries the
     * payload: its own onError and onSuccess report the transfer result, and the ResultCallback
     * given to sendToPeer reports the transport response. Every callback posts its UI work with
     * runOnUiThread and closes the progress dialog if it is showing.
     */
    private void submitTransfer(String transactionData) {
        if (TextUtils.isEmpty(transactionData)) {
            ToastUtil.showToast(TransferActivity.this, getString(AppResources.StringRes.transfer_transaction_failure), Toast.LENGTH_SHORT);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            return;
        }
        final TransferRequest rpcCallback = new TransferRequest(transactionData) {
            @Override
            public void onError(String error) {
                logger.debug("transfer error " + error);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        int resId;
                        // Only an error text equal to the localized transfer_failure_get_account
                        // string keeps that message; any other text becomes the generic
                        // server-error toast.
                        if (error.equals(getString(AppResources.StringRes.transfer_failure_get_account))) {
                            resId = AppResources.StringRes.transfer_failure_get_account;
                        } else {
                            resId = AppResources.StringRes.transfer_server_error;
                        }
                        ToastUtil.showToast(TransferActivity.this, getString(resId), Toast.LENGTH_SHORT);
                    }
                });
            }

            @Override
            public void onSuccess() {
                logger.debug("transfer success", new Object[0]);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MobclickAgent.onEvent(DHTApplication.getAppContext(),"dht_transfer");
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        ToastUtil.showToast(TransferActivity.this, getString(AppResources.StringRes.transfer_submitted_succeed), Toast.LENGTH_SHORT);
                        // Clearing the amount fires afterTextChanged, which sets amountEdited back
                        // to true for the next transfer.
                        amountEdit.setText("");
                        // Focus returns to the account field, ready for another transfer.
                        accountEdit.setFocusable(true);
                        accountEdit.requestFocus();
                    }
                });
            }
        };

        rpcCallback.sendToPeer(serverConfig.getDefaultPeer(), new ResultCallback() {
            @Override
            public void onError(RequestError requestError, String content) {
                logger.debug("transfer error response " + requestError + " " + content);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        String text = "";
                        // Only SERVER_ERROR and NET_ERROR produce a toast; any other kind just
                        // closes the dialog and returns. A NET_ERROR whose content contains "VPN"
                        // shows that content followed by the forbidden-transaction text.
                        if (requestError == RequestError.SERVER_ERROR) {
                            text = getString(AppResources.StringRes.transfer_server_error);
                        } else if (requestError == RequestError.NET_ERROR) {
                            if (content.contains("VPN")) {
                                text = content + getString(AppResources.StringRes.transfer_forbidden_transaction);
                            } else {
                                text = getString(AppResources.StringRes.transfer_network_error);
                            }
                        } else {
                            return;
                        }
                        ToastUtil.showToast(TransferActivity.this, text, Toast.LENGTH_SHORT);
                    }
                });
            }

            @Override
            public void onSuccess(Object content) {
                logger.debug("transfer success response");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        });
        // Refreshes the balance once sendToPeer returns, without waiting for any of the callbacks
        // above.
        updateUsableFlow();
    }

    /**
     * The transaction is built on a worker thread. Only a non-null LedgerTransaction moves on, through code
     * 546, carrying the amount in the "transaction_amount" extra.
     */
    private void createTransaction(final String targetId, final long flow) {
        // The shared progress dialog is retitled for this stage and shown until a later stage or
        // an error dismisses it.
        progressDialog.setTitle(getString(AppResources.StringRes.transfer_creating_transaction));
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Address address = walletService.getCurrentAccount();

                // Stays null if importing the target fails; a toast is posted and the method still
                // goes on to build the transaction.
                byte[] targetKey = null;
                try {
                    Address target = walletService.importAccount(targetId);
                    targetKey = target.getKeyPair().getAddress();
                } catch (Exception e) {
                    logger.debug("", e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showToast(TransferActivity.this, getString(AppResources.StringRes.transfer_failure_get_account), Toast.LENGTH_SHORT);
                        }
                    });
                }
                LedgerTransaction account = null;
                try {
                    account = walletService.createTransaction(address, flow, targetKey, (short) 3);
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showToast(TransferActivity.this, getString(AppResources.StringRes.transfer_failed_create_transaction), Toast.LENGTH_SHORT);
                            progressDialog.dismiss();
                        }
                    });
                }
                // Only a built transaction continues. It is posted to uiHandler with a 200 ms
                // delay, where code 546 closes the progress dialog and opens the confirmation.
                if (account != null) {
                    Message msg = Message.obtain();
                    Bundle data = new Bundle();
                    data.putLong("transaction_amount", flow);
                    msg.setData(data);
                    msg.obj = account;
                    msg.what = 546;
                    uiHandler.sendMessageDelayed(msg, 200L);
                } else {
                    progressDialog.dismiss();
                    ToastUtil.showToast(TransferActivity.this, getString(AppResources.StringRes.transfer_failed_create_transaction), Toast.LENGTH_SHORT);
                }
            }
        }).start();
    }

    /**
     * The transaction is added to the wallet, then serialized without the flag passed as false and
     * Base64-encoded. Any exception leaves transactionData null, and the chain still continues so that
     * submitTransfer can show the failure.
     */
    private void sendTransaction(LedgerTransaction transaction, long flow) {
        // The progress dialog is reopened here because code 546 dismissed it before the
        // confirmation dialog appeared.
        progressDialog.setTitle(getString(AppResources.StringRes.transfer_frozen_fund));
        progressDialog.show();

        new Thread() {
            @Override
            public void run() {
                ByteArrayOutputStream byteStream = null;
                String transactionData = null;
                try {
                    // This runs before serialization, so its effect on the wallet remains even if
                    // writeTo or the encoding throws afterwards.
                    walletService.updateUtxos(transaction);
                    byteStream = new ByteArrayOutputStream();
                    DataOutputStream dataStream = new DataOutputStream(byteStream);
                    // writeTo targets the DataOutputStream wrapped around byteStream, so
                    // toByteArray on the next line returns exactly the written bytes.
                    transaction.writeTo(dataStream, false);
                    transactionData = Base64.encodeToString(byteStream.toByteArray(), Base64.DEFAULT);
                } catch (Exception e) {
                    logger.debug("", e);
                } finally {
                    if (byteStream != null) {
                        try {
                            byteStream.close();
                        } catch (IOException e) {
                            logger.debug("", e);
                        }
                    }
                }
                uiHandler.sendMessageDelayed(uiHandler.obtainMessage(741, transactionData), 200L);
            }
        }.start();

    }

    /**
     * Posts the toast on uiHandler after 500 ms. onActivityResult uses it for every message it
     * ends with.
     */
    private void showDelayedToast(final String message) {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showToast(TransferActivity.this, message, Toast.LENGTH_SHORT);
            }
        }, 500);
    }

    /**
     * Reads the current account's balance into usableFlow and shows it formatted. It sets a
     * TextView, so it must run on the main thread; both of its callers, initData and
     * submitTransfer, do.
     */
    private void updateUsableFlow() {
        Address address = walletService.getCurrentAccount();
        usableFlow = walletService.getBalance(address);
        usableFlowText.setText(getString(AppResources.StringRes.transfer_usable_flow_format, SizeFormatter.formatSize(usableFlow)));

    }

    @Override
    public int getLayoutId() {
        return AppResources.LayoutRes.activity_new_transfer;
    }

    @Override
    public void initViews() {
        // Wires the scan icon, the confirm button and the 'all' text to onClick, the spinner to
        // onItemSelected and the amount field to the text watcher.
        usableFlowText = (TextView) findViewById(AppResources.IdRes.transfer_usable_flow_text);
        accountEdit = (EditText) findViewById(AppResources.IdRes.transfer_account_edit);
        amountEdit = (EditText) findViewById(AppResources.IdRes.transfer_amount_edit);
        Button button = (Button) findViewById(AppResources.IdRes.transfer_confirm_button);

        ImageView scanInputImage = (ImageView) findViewById(AppResources.IdRes.transfer_scan_input_image);
        unitSpinner = (Spinner) findViewById(AppResources.IdRes.transfer_amount_unit_spinner);
        scanInputImage.setOnClickListener(this);
        button.setOnClickListener(this);
        findViewById(AppResources.IdRes.transfer_all_flow_text).setOnClickListener(this);
        unitSpinner.setOnItemSelectedListener(this);
        // The default unit is position 1, which the confirm path multiplies by 1048576.
        unitPosition = 1;
        unitSpinner.setSelection(unitPosition);
        // One progress dialog is created here and reused for every stage: building, freezing funds
        // and submitting. Each stage changes only its title.
        progressDialog = LoadingDialog.createProgressDialog(this, getString(AppResources.StringRes.transfer_creating_transaction));
        amountEdit.addTextChangedListener(this);
        unitNames = getResources().getStringArray(AppResources.ArrayRes.transfer_unit);
    }

    @Override
    public void initData() {
        serverConfig = DHTApplication.getApp().getServerConfig();
        walletService = WalletManager.getInstance();
        // Needs walletService, which is set just above.
        updateUsableFlow();
        passwordVerifier = walletService.getCurrentAccount().getKeyPair();
    }

    @Override
    public String[] getTitles() {
        return new String[]{getString(AppResources.StringRes.fragment_mine_title), getString(AppResources.StringRes.fragment_mine_share_flow)};
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 扫描二维码/条码回传
        if (requestCode == 2819) {
            int messageId;
            // A cancelled scan or missing data clears the account field and ends with the
            // scan-failed toast.
            if (resultCode != RESULT_OK || data == null) {
                messageId = AppResources.StringRes.login_scan_failed;
                accountEdit.setText("");
            } else {
                String address = data.getStringExtra("scan_result");
                String urlPrefix = getString(AppResources.StringRes.qrcode_download_url);
                // When the scan text contains the download URL, the first URL-length-plus-one
                // characters are dropped. For example, "P/abc" with prefix "P" leaves "abc".
                if (address.contains(urlPrefix)) {
                    address = address.substring(urlPrefix.length() + 1);
                }
                // indexOf returns -1 when there is no '#', which makes index 0 and leaves the text
                // unchanged. Otherwise only the part after the first '#' is kept: "x#ab" gives
                // index 2 and "ab".
                int index = address.indexOf("#") + 1;
                if (index != 0) {
                    address = address.substring(index);
                }

                if (!TextUtils.isEmpty(address)) {
                    Address fromAccount = walletService.getCurrentAccount();
                    // Scanning the current account's own address stops here with a hint dialog.
                    // targetAddress and the field keep their previous values, and no toast is
                    // queued.
                    if (fromAccount.getAddress().equals(address)) {
                        LoadingDialog.createHintDialog(this, getString(AppResources.StringRes.vpn_dig_tips),
                                getString(AppResources.StringRes.transfer_can_not_transfer_self), getString(AppResources.StringRes.dialog_not_transfer_self_positive), false, false);
                        return;
                    }
                    // Set before the name lookup, so it stays set even when the lookup below fails
                    // and the field is cleared.
                    this.targetAddress = address;

                    String accountId = null;
                    try {
                        Address target = walletService.importAccount(address);
                        accountId = target.getName();
                    } catch (Exception e) {
                        logger.debug("transfer scan qr code error", e);
                    }
                    // A null or empty name counts as a failed lookup and clears the account field.
                    if (!TextUtils.isEmpty(accountId)) {
                        accountEdit.setText(accountId);
                        messageId = AppResources.StringRes.login_scan_succeed;
                    } else {
                        messageId = AppResources.StringRes.transfer_failure_get_account;
                        accountEdit.setText("");
                    }
                } else {
                    messageId = AppResources.StringRes.transfer_failure_get_account_scan_right_code;
                    accountEdit.setText("");
                }
            }
            showDelayedToast(getString(messageId));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == AppResources.IdRes.transfer_scan_input_image) {
            Intent intent = new Intent(TransferActivity.this, ScanActivity.class);
            intent.putExtra("scan", 1);
            startActivityForResult(intent, 2819);
            return;
        }

        int messageId;
        if (v.getId() == AppResources.IdRes.transfer_all_flow_text) {
            // A zero balance skips the fill and falls through to the insufficient-balance toast.
            if (usableFlow != 0) {
                // amountEdited is cleared after setText below, since setText fires the watcher
                // synchronously and sets it true. A later unit change can set it again.
                String flowStr = SizeFormatter.formatSize(usableFlow);
                // The unit letter in the formatted balance picks the spinner position: K=0, M=1,
                // G=2, T=3. Text with none of these letters keeps the current unit.
                if (flowStr.contains("K")) {
                    unitSpinner.setSelection(0);
                } else if (flowStr.contains("M")) {
                    unitSpinner.setSelection(1);
                } else if (flowStr.contains("G")) {
                    unitSpinner.setSelection(2);
                } else if (flowStr.contains("T")) {
                    unitSpinner.setSelection(3);
                }
                // Records the unit used for the fill, so a later change to another unit marks the
                // amount as edited again.
                savedUnitPosition = unitSpinner.getSelectedItemPosition();
                // Drops the last two characters of the formatted balance, leaving the number that
                // goes into the field.
                flowStr = flowStr.substring(0, flowStr.length() - 2);
                amountEdit.setText(flowStr);
                amountEdited = false;
                amountEdit.setSelection(flowStr.length());
                return;
            }
            messageId = AppResources.StringRes.transfer_insufficient_balance;

        } else if (v.getId() == AppResources.IdRes.transfer_confirm_button) {
            String number = amountEdit.getText().toString();

            // Targets are checked first: no address gives one toast, and an address shorter than
            // 56 characters gives another, before the amount is read.
            if (TextUtils.isEmpty(targetAddress)) {
                messageId = AppResources.StringRes.transfer_invalid_target_account;
            } else if (targetAddress.length() < 56) {
                messageId = AppResources.StringRes.transfer_invalid_address;
            } else if (!TextUtils.isEmpty(number)) {
                // A whole number gets ".00", so "5" becomes "5.00" before the unit name is
                // appended for the comparison below.
                if (!number.contains(".")) {
                    number += ".00";
                }
                String amount = number + unitNames[unitSpinner.getSelectedItemPosition()];

                // A typed amount whose text plus unit equals the formatted balance is treated like
                // the 'all' button and sends the balance minus 1024.
                if (amount.equals(SizeFormatter.formatSize(usableFlow))) {
                    amountEdited = false;
                }

                long flow;
                if (amountEdited) {
                    double amountValue;
                    try {
                        // Parsing is needed only here; the whole-balance branch below never reads
                        // the field text.
                        amountValue = Double.valueOf(number);
                    } catch (NumberFormatException e) {
                        // e.g. a lone decimal point
                        ToastUtil.showToast(this, getString(AppResources.StringRes.transfer_invalid_amount), Toast.LENGTH_SHORT);
                        return;
                    }
                    // Zero, including "0.00", is rejected with its own toast before any scaling.
                    if (amountValue == 0) {
                        messageId = AppResources.StringRes.transfer_zero_amount;
                        ToastUtil.showToast(this, getString(messageId), Toast.LENGTH_SHORT);
                        return;
                    }

                    // Positions 0 to 3 scale by 1024 to the power 1 to 4. For example, 1.5 at
                    // position 1 gives 1.5 * 1048576 = 1572864.0, which rounds to 1572864. Any
                    // other position leaves the value unscaled.
                    switch (unitSpinner.getSelectedItemPosition()) {
                        case 0:
                            amountValue *= 1024.0;
                            break;

                        case 1:
                            amountValue *= 1048576.0;
                            break;

                        case 2:
                            amountValue *= 1073741824.0;
                            break;
                        case 3:
                            amountValue *= 1099511627776.0;
                            break;

                        default:
                            break;
                    }
                    flow = Math.round(amountValue);
                    // Keeps 1024 back from the balance. With usableFlow 2000000, the 1572864 above
                    // passes because 1573888 is not more than 2000000, while any amount over
                    // 1998976 is rejected.
                    if (flow + 1024L > usableFlow) {
                        messageId = AppResources.StringRes.transfer_not_sufficient_funds;
                        ToastUtil.showToast(this, getString(messageId), Toast.LENGTH_SHORT);
                        return;
                    }
                } else {
                    // The whole-balance case sends exactly usableFlow minus the same 1024 kept
                    // back by the check above.
                    flow = usableFlow - 1024L;
                }

                logger.debug("onClick: " + usableFlow, new Object[0]);
                logger.debug("transfer flow is {}", flow);

                // The last block time is in milliseconds; 570000 ms below is 9.5 minutes.
                long timestampMs = walletService.getChain().getLastBlockTime();
                // only transfer while the latest block is recent enough
                if (System.currentTimeMillis() < timestampMs + 570000L) {
                    createTransaction(targetAddress, flow);
                } else {
                    //提示正在更新区块信息
                    LoadingDialog.createHintDialog(this, getString(AppResources.StringRes.vpn_dig_tips),
                            getString(AppResources.StringRes.transfer_wait_block_update),
                            getString(AppResources.StringRes.transfer_wait_block_update_positive), true, true);
                }
                return;
            } else {
                messageId = AppResources.StringRes.transfer_invalid_amount;
            }
        } else {
            return;
        }

        // Reached by the 'all' button with a zero balance, by the two target-address checks and by
        // an empty amount; every other path has already returned.
        ToastUtil.showToast(this, getString(messageId), Toast.LENGTH_SHORT);
    }

    @Override
    public void initSdk() {
        // Adds this screen to the application's activity list; releaseSdk removes it again.
        com.qualato.tianti.core.DHTApplication.addActivity(this);
    }

    @Override
    public void releaseSdk() {
        com.qualato.tianti.core.DHTApplication.removeActivity(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Fires for programmatic setText too, such as clearing the field after a successful
        // submit, so every change to the field marks the amount as typed.
        amountEdited = true;
    }

    /**
     * Before any 'all' fill, savedUnitPosition is -1 and unit changes leave the flag alone. After
     * a fill, choosing a unit other than the saved one sets amountEdited, so the field is parsed
     * and scaled again instead of sending the whole balance. Choosing the saved unit again does
     * not clear the flag.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        unitPosition = position;
        if (savedUnitPosition != -1) {
            if (unitPosition != savedUnitPosition) {
                amountEdited = true;
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}

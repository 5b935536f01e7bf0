/*
 * Shows the settings screen: five switches that write their preferences at once, plus buttons for
 * the miner thread count, private-key backup and password change. initData assigns settings,
 * accountPrefs and keyPair, which onCheckedChanged, onResume and the dialogs read. onResume copies
 * the stored values back into the switches, detaching the developer switch's listener so that
 * syncing does not open the passcode dialog. Turning developer mode on needs a code built from the
 * date and the account address, and turning it off restores the thread count saved when it was
 * turned on. showBackupKeyDialog is public and static and takes any Context.
 */
package com.qualato.tianti.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.calrilix.util.ByteUtil;
import com.daltavo.core.wallet.WalletAddress;
import com.daltavo.core.wallet.WalletManager;
import com.qualato.tianti.R;
import com.qualato.tianti.core.DHTApplication;
import com.qualato.tianti.data.DataManager;
import com.qualato.tianti.log.LogWriter;
import com.qualato.tianti.prefs.AccountPrefs;
import com.qualato.tianti.prefs.SettingPrefs;
import com.qualato.tianti.storage.ToastUtil;
import com.qualato.tianti.view.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 用户进入设置的页面;
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final Logger log = LogManager.getLogger(SettingActivity.class);
    /**
     * Each switch is told apart in onCheckedChanged by its view id.
     */
    private Switch    mobileDigSwitch, screenLightSwitch, voiceRemindSwitch, notificationSwitch, developerModeSwitch;
    private SettingPrefs settings;
    private AccountPrefs accountPrefs;
    /**
     * Thread count chosen in the miner dialog, held as slider position plus one.
     */
    private int       minerCount;
    /**
     * Counts confirm attempts in the developer dialog and is reset each time that dialog opens.
     */
    private int       developerClickCount              = 0;
    /**
     * The current account's key pair, read once in initData; whether it accepts the built-in fixed
     * password decides the backup and change-password flows.
     */
    private WalletAddress   keyPair;

    /**
     * Asks for the wallet password and opens the backup dialog only when keyPair accepts it. A
     * wrong password shows a toast, clears the field and returns false.
     */
    private static void showPasswordDialog(final Context context, final LayoutInflater inflater, final WalletAddress keyPair) {
        LoadingDialog.createPasswordDialog(context, context.getString(R.string.setting_input_password), true, false, new LoadingDialog.PasswordConfirmCallback() {
            @Override
            public boolean onPasswordConfirm(EditText editText) {
                String input = editText.getText().toString();
                if (keyPair.verifyPassword(input)) {
                    // the key is exported as it is stored, under the user's own password
                    showPrivateKeyBackup(context, keyPair, null);
                    return true;
                } else {
                    ToastUtil.showToast(context, context.getString(R.string.login_invalid_password), Toast.LENGTH_SHORT);
                    editText.setText("");
                    return false;
                }
            }

            @Override
            public void onNegativeClick() {

            }
        });
    }

    public static void showBackupKeyDialog(Context context, WalletAddress keyPair) {
        // A key pair that still accepts the built-in fixed password skips the password prompt and
        // goes straight to the backup dialog.
        if (keyPair.verifyPassword("test")) {
            showPrivateKeyBackup(context, keyPair, null);
        } else {
            showPasswordDialog(context, LayoutInflater.from(context), keyPair);
        }
    }

    /**
     * Serializes the key pair of the wallet's current account, not the keyPair argument, and shows
     * it as hex in a dialog. The argument and cachePassword are used only in the finally step:
     * with a non-empty cachePassword, the key pair's password is switched from the fixed one to
     * it, whether or not serialization failed.
     */
    private static void showPrivateKeyBackup(final Context context, WalletAddress keyPair, String cachePassword) {
        String key;
        try {
            key = ByteUtil.toHex(WalletManager.getInstance().getCurrentAccount().getKeyPair().serialize());
        } catch (Exception e) {
            log.debug("", e);
            // On failure a toast is shown and the dialog still opens, with the failure text in
            // place of the key.
            key = context.getString(R.string.setting_backup_failed);
            ToastUtil.showToast(context, context.getString(R.string.setting_failure_get_private_key), Toast.LENGTH_SHORT);
        } finally {
            if (!TextUtils.isEmpty(cachePassword)) {
                keyPair.changePassword("test", cachePassword);
            }
        }

        final String backupKey = key;
        LoadingDialog.createDialog(context, 2, context.getString(R.string.setting_backup_private_key), key, context.getString(R.string
                .setting_copy_key_clipboard), context.getString(R.string.dialog_negative), true, false, true, Gravity.CENTER, new LoadingDialog.ConfirmDialogListener() {
            // Fetched once when the dialog is built; each button records whether the key was
            // saved.
            public AccountPrefs accountPrefs = DHTApplication.getApp().getKeyStore();

            @Override
            public void onConfirm() {
                MobclickAgent.onEvent(DHTApplication.getAppContext(), "dht_private_key_save");
                // Copying the key to the clipboard is what marks it as saved; the negative button
                // marks it as not saved.
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData         clip = ClipData.newPlainText("backupPrivateKey", backupKey);
                clipboard.setPrimaryClip(clip);
                ToastUtil.showToast(context, context.getString(R.string.setting_copy_private_key), Toast.LENGTH_LONG);
                accountPrefs.setPrivateKeySaved(true);
            }

            @Override
            public void onNegativeClick() {
                accountPrefs.setPrivateKeySaved(false);
            }
        });
    }

    private void showMinerCountDialog() {
        // The slider is zero-based, so the stored count opens at position count minus one; for
        // example, 4 threads open at position 3.
        minerCount = settings.getThreadCount();
        LoadingDialog.createSeekBarDialog(this, getString(R.string.setting_set_miner_count), minerCount - 1, new LoadingDialog.SeekBarCallback() {
            @Override
            public void onTrackingStarted(SeekBar seekBar) {
            }

            @Override
            public void onSeekProgressChanged(SeekBar seekBar, TextView textView, int progress, boolean fromUser) {
                // Displays the position plus one, so position 0 shows 1.
                textView.setText(String.valueOf(progress + 1));
            }

            @Override
            public void onTrackingStopped(SeekBar seekBar) {
                // minerCount changes only when a drag ends; confirming without dragging keeps the
                // count read when the dialog opened.
                minerCount = seekBar.getProgress() + 1;
            }
        }, new LoadingDialog.SeekBarConfirmCallback() {
            @Override
            public void onSeekBarConfirm(SeekBar seekBar) {
                // The cap is the smaller of the slider's top value plus one and 3 plus the
                // account's extra threads. Example: a slider max of 7 and 2 extra threads give
                // min(8, 5) = 5, which is stored as the maximum even when the choice is then
                // refused.
                int maxCount = Math.min(seekBar.getMax() + 1, 3 + DataManager.getInstance().getMinerInfo().getExtraThreadCount(WalletManager.getInstance().getCurrentAccount().getKeyPair().getAddress()));
                settings.setThreadMaxCount(maxCount);

                // A count above the cap opens a hint dialog whose text includes maxCount, and the
                // count is not saved. With developer mode on, any slider value is saved.
                if (minerCount > maxCount && !settings.getDeveloperModel()) {
                    LoadingDialog.createHintDialog(SettingActivity.this, SettingActivity.this.getString(R.string.vpn_dig_tips), getString(R.string.setting_set_miner_count_content, maxCount), SettingActivity.this
                            .getString(R.string.dialog_single_positive), true, false);
                    return;
                }
                MobclickAgent.onEvent(DHTApplication.getAppContext(), "dht_change_thread_count");
                log.debug("thread count changed {}", minerCount);
                settings.setThreadCount(minerCount);
                ToastUtil.showToast(SettingActivity.this, SettingActivity.this.getString(R.string.setting_password_modify_succeed), Toast.LENGTH_SHORT);
            }

            @Override
            public void onNegativeClick() {
            }
        });
    }

    private void showChangePasswordDialog() {
        // Mode 9 is passed when the key pair accepts the fixed password and 8 otherwise. In the
        // first case the callback ignores the old-password field and uses the fixed password as
        // the old one.
        LoadingDialog.showInputDialog(this, keyPair.verifyPassword("test") ? 9 : 8, getString(R.string.setting_change_password),
                new LoadingDialog.ChangePasswordCallback() {
                    @Override
                    public boolean onChangePasswordConfirm(EditText oldPwd, EditText newPwd, EditText confirmPwd) {
                        WalletAddress currentKeyPair = WalletManager.getInstance().getCurrentAccount().getKeyPair();
                        String oldPass;
                        if (SettingActivity.this.keyPair.verifyPassword("test")) {
                            oldPass = "test";
                        } else {
                            oldPass = oldPwd.getText().toString();
                        }
                        String newPass     = newPwd.getText().toString();
                        String confirmPass = confirmPwd.getText().toString();

                        boolean result = false;
                        // Returns false on the first failed check or a refused change, and true
                        // only once the key pair's password has changed.
                        if ((result = validateNewPassword(currentKeyPair, oldPass, newPass, confirmPass))) {
                            if ((result = currentKeyPair.changePassword(oldPass, newPass))) {
                                String filesDir = SettingActivity.this.getFilesDir().getPath() + "/";
                                MobclickAgent.onEvent(DHTApplication.getAppContext(), "dht_change_password");
                                // Only after a successful change is the key derived from the new
                                // password. It unlocks the default account from the files
                                // directory and is then saved in the key store.
                                byte[] keyData    = WalletAddress.deriveKey(newPass);
                                WalletManager.getInstance().unlockAccount(filesDir, SettingActivity.this.accountPrefs.getDefaultAccount(), keyData);
                                DHTApplication.getApp().getKeyStore().savePassKey(keyData);
                                log.debug("password changed success");
                                ToastUtil.showToast(SettingActivity.this, SettingActivity.this.getString(R.string.setting_password_succeed_change), Toast.LENGTH_SHORT);
                            }
                        }
                        return result;
                    }

                    @Override
                    public void onNegativeClick() {
                    }
                });
    }

    /**
     * 验证密码
     *
     * @param keyPair 钱包对象
     * @param oldPwd 旧密码
     * @param newPwd 新密码
     * @param repeat 重复密码
     */
    private boolean validateNewPassword(WalletAddress keyPair, String oldPwd, String newPwd, String repeat) {
        // Checks run in order: the old password must be non-empty and accepted by keyPair, both
        // new fields non-empty, both at least six characters, then equal. The first failure shows
        // its own toast. Example: a correct old password with "abc12" typed twice fails on length,
        // not on mismatch.
        boolean result = true;
        if (TextUtils.isEmpty(oldPwd) || !keyPair.verifyPassword(oldPwd)) {
            result = false;
            ToastUtil.showToast(this, this.getString(R.string.setting_invalid_old_password), Toast.LENGTH_SHORT);
        } else if (TextUtils.isEmpty(newPwd) || TextUtils.isEmpty(repeat)) {
            result = false;
            ToastUtil.showToast(this, this.getString(R.string.setting_invalid_password), Toast.LENGTH_SHORT);
        } else if (newPwd.length() < 6 || repeat.length() < 6) {
            result = false;
            ToastUtil.showToast(this, this.getString(R.string.login_password_at_least_six), Toast.LENGTH_SHORT);
        } else if (newPwd.equals(repeat)) {
            result = true;
        } else {
            result = false;
            ToastUtil.showToast(this, this.getString(R.string.login_mismatch_password), Toast.LENGTH_SHORT);
        }
        return result;
    }

    /**
     * Shows or masks every non-null field with one shared transformation method, then puts the
     * cursor after the last character of whichever field has focus, if any.
     */
    public static void setPasswordVisible(boolean visible, EditText... editTexts) {
        final TransformationMethod method = visible ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance();
        EditText                   focus  = null;
        for (EditText editText : editTexts) {
            if (editText != null) {
                editText.setTransformationMethod(method);
                if (editText.isFocused()) {
                    focus = editText;
                }
            }
        }
        if (focus != null) {
            focus.setSelection(focus.getText().length());
        }
    }

    public void setDeveloperSwitchChecked(boolean checked) {
        // With the listener attached, this re-enters onCheckedChanged when the state changes, so
        // unchecking it this way also runs the off branch.
        developerModeSwitch.setChecked(checked);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    public void initViews() {
        mobileDigSwitch = (Switch) findViewById(R.id.setting_allow_mobile_dig_switch);
        screenLightSwitch = (Switch) findViewById(R.id.setting_screen_light_switch);
        voiceRemindSwitch = (Switch) findViewById(R.id.setting_voice_remind_switch);
        notificationSwitch = (Switch) findViewById(R.id.setting_notification_switch);
        developerModeSwitch = (Switch) findViewById(R.id.setting_developer_model_switch);
        mobileDigSwitch.setOnCheckedChangeListener(this);
        screenLightSwitch.setOnCheckedChangeListener(this);
        voiceRemindSwitch.setOnCheckedChangeListener(this);
        notificationSwitch.setOnCheckedChangeListener(this);
        developerModeSwitch.setOnCheckedChangeListener(this);

        findViewById(R.id.setting_task_count_button).setOnClickListener(this);
        findViewById(R.id.setting_backup_key_button).setOnClickListener(this);
        findViewById(R.id.setting_change_password_button).setOnClickListener(this);
    }

    @Override
    public void initData() {
        settings = DHTApplication.getApp().getPrefs();
        accountPrefs = DHTApplication.getApp().getKeyStore();
        // Read once for the life of the screen, while the change-password callback reads the
        // current account's key pair afresh.
        keyPair = WalletManager.getInstance().getCurrentAccount().getKeyPair();
    }

    @Override
    public String[] getTitles() {
        return new String[]{getString(R.string.fragment_mine_title), getString(R.string.fragment_mine_setting)};
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        int id = compoundButton.getId();
        if (id == R.id.setting_allow_mobile_dig_switch) {
            settings.setAllowNonWifi(isChecked);
        } else if (id == R.id.setting_screen_light_switch) {
            settings.setAllowScreenAlwaysOn(isChecked);
            if (isChecked) {
                // Besides storing the choice, this applies or clears the keep-screen-on window
                // flag at once.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else if (id == R.id.setting_voice_remind_switch) {
            settings.setAllowVibrate(isChecked);
        } else if (id == R.id.setting_notification_switch) {
            settings.setOpenNotification(isChecked);
            // The notification receiver is told only while a task is running: operation 100 when
            // switched on and -100 when off, with both flow values set to -1.
            if (settings.isTaskRunning()) {
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
                Bundle                bundle           = new Bundle();
                bundle.putLong("dig_flow", -1L);
                bundle.putLong("invite_flow", -1L);
                Intent intent = new Intent("com.monitor.dht.NotificationReceiver");
                bundle.putInt("operation", isChecked ? 100 : -100);
                intent.putExtra("data", bundle);
                broadcastManager.sendBroadcast(intent);
            }
        } else if (id == R.id.setting_developer_model_switch) {
            // Switching on does not store developer mode; only a correct code in the dialog does.
            // Switching off stores it as off, restores the thread count saved when it was turned
            // on and calls LogWriter.shutdownSafely.
            if (isChecked) {
                showDeveloperModeDialog();
            } else {
                settings.setDeveloperModel(false);
                settings.setThreadCount(settings.getThreadNonDeveloperCount());
                LogWriter.shutdownSafely();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.setting_task_count_button) {
            showMinerCountDialog();
        } else if (id == R.id.setting_backup_key_button) {
            showBackupKeyDialog(this, keyPair);
        } else if (id == R.id.setting_change_password_button) {
            showChangePasswordDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // setChecked calls the listener only on a real change, and that call writes the same value
        // back; for the screen switch it also applies the window flag.
        mobileDigSwitch.setChecked(settings.getAllowNonWifi());
        voiceRemindSwitch.setChecked(settings.getAllowVibrate());
        screenLightSwitch.setChecked(settings.getAllowScreenAlwaysOn());
        notificationSwitch.setChecked(settings.getOpenNotification());
        // The developer switch is synced with its listener removed, so a stored on state does not
        // open the passcode dialog again.
        developerModeSwitch.setOnCheckedChangeListener(null);
        developerModeSwitch.setChecked(settings.getDeveloperModel());
        developerModeSwitch.setOnCheckedChangeListener(this);
        // Refreshes the cached count from the stored thread count.
        minerCount = settings.getThreadCount();
    }

    @Override
    public void initSdk() {
        DHTApplication.addActivity(this);
    }

    @Override
    public void releaseSdk() {
        DHTApplication.removeActivity(this);
    }

    public void showDeveloperModeDialog() {
        // The attempt count restarts with each new dialog.
        developerClickCount = 0;
        LoadingDialog.createPasswordDialog(this, getString(R.string.setting_open_develop_mode), false, false, new LoadingDialog.PasswordConfirmCallback() {
            @Override
            public boolean onPasswordConfirm(EditText editText) {
                // The code is today's date as a yyyyMMdd number minus the number formed by the
                // first six digits, at most, among the last eight characters of the trimmed
                // address. Example: if the last eight characters are a1b2c3d4, the digits are
                // 1234, so the code is the date number minus 1234.
                int                  currentDate      = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date()));
                String               accountId        = WalletManager.getInstance().getCurrentAccount().getAddress();
                String               accountSubString = accountId.length() > 8 ? accountId.substring(accountId.length() - 8) : accountId;
                accountSubString = accountSubString.trim();
                StringBuilder digBuilder = new StringBuilder();
                for (int     i           = 0; i < accountSubString.length(); i++) {
                    if (accountSubString.charAt(i) >= '0' && accountSubString.charAt(i) <= '9') {
                        digBuilder.append(accountSubString.charAt(i));
                    }
                }
                String     originCode = digBuilder.toString();
                String sixBitString   = originCode.length() > 6 ? originCode.substring(0, 6) : originCode;
                String passCode       = String.valueOf(currentDate - Integer.parseInt(sixBitString.toString()));
                // In a development build, the third confirm fills the field with the code, so that
                // attempt succeeds.
                if (++developerClickCount == 3 && DHTApplication.isDevelopmentBuild()) {
                    editText.setText(passCode);
                }
                if (passCode.equals(editText.getText().toString())) {
                    // On a match, the current thread count is saved as the non-developer count,
                    // which the switch's off branch restores later.
                    LogWriter.shutdown();
                    settings.setDeveloperModel(true);
                    settings.setThreadNonDeveloperCount(settings.getThreadCount());
                    setDeveloperSwitchChecked(true);
                    return true;
                } else {
                    ToastUtil.showToast(SettingActivity.this, SettingActivity.this.getString(R.string.setting_security_code_error), Toast.LENGTH_LONG);
                    return false;
                }
            }

            @Override
            public void onNegativeClick() {
                // Cancelling stores developer mode as off and unchecks the switch, which also runs
                // the switch's off branch.
                settings.setDeveloperModel(false);
                setDeveloperSwitchChecked(false);
                LogWriter.shutdownSafely();
            }
        });
    }
}

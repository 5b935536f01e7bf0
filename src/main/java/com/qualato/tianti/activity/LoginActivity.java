/*
 * Screen for importing an existing account from a key (open mode 1) or creating a new one under an
 * inviter (open mode 2), chosen by the "open_mode" extra that onCreate reads before setupMode
 * adjusts the views. In mode 1, onResume may prefill the key from the clipboard. The button then
 * loads the account, checks the password, stores a derived key and unlocks the account. In mode 2
 * the button works in two steps told apart by its label: the first press creates the account and
 * reveals its address and key; the relabelled second press optionally replaces the placeholder
 * password and closes. A scanner started with request code 123 returns an inviter address through
 * onActivityResult.
 */
package com.qualato.tianti.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.calrilix.util.ByteUtil;
import com.daltavo.core.wallet.Address;
import com.daltavo.core.wallet.WalletAddress;
import com.daltavo.core.wallet.WalletManager;
import com.qualato.tianti.AppResources;
import com.qualato.tianti.core.DHTApplication;
import com.qualato.tianti.prefs.AccountPrefs;
import com.qualato.tianti.storage.StatusBarUtil;
import com.qualato.tianti.storage.ToastUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * Acts as the click and checked-change listener for its own widgets. Its fields carry state from
 * the mode-2 create press to the following enter press.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private Toolbar                 toolbar;
    private TextView                toolbarTitle;

    private TextView                keyTitle,accountLevel,accountTitle,privateKeyTitle;
    private TextView                keyInput;
    private ImageView               divider1,divider2,scanInputImage;
    private EditText                passwordInput;
    private TextView                accountText,privateKeyText,inviteAccountLevel;
    private RelativeLayout          inviteAccountLayout;
    private EditText                confirmPasswordInput;

    private CheckBox                passwordShow;
    private CheckBox                passwordShowCheck;
    private CheckBox                checkPassword;

    private Button                  loginButton;

    /**
     * Assigned only by the mode-2 create step and read by the enter step, so it stays null until
     * an account has been created here.
     */
    private AccountPrefs            keyRing;
    /**
     * Assigned in the mode-2 create step; the enter step dereferences it, relying on that step
     * having run first. The mode-1 branch uses a local of the same name instead.
     */
    private WalletManager                accountManager;
    /**
     * 1 imports and 2 creates. It is -1 when the extra is absent, in which case setupMode changes
     * nothing and the button only runs its input checks.
     */
    private int                     openMode;
    /**
     * Inviter address. It comes from the intent, is replaced by a successful scan, or falls back
     * to the application's initial account when empty.
     */
    private String                  inviteAccount;
    /**
     * Passed unchanged to createAccount; it is -1 when the intent lacks the extra.
     */
    private int                     lastBlockIndex;

    private Logger logger = LogManager.getLogger(LoginActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_login);
        DHTApplication.addActivity(this);
        // Must run before setupMode, which reads these views and may call performClick on the
        // button.
        initViews();

        openMode = getIntent().getIntExtra("open_mode", -1);
        lastBlockIndex = getIntent().getIntExtra("lastBlockIndex", -1);
        inviteAccount = getIntent().getStringExtra("invite_account");
        setupMode();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the addActivity call in onCreate so the application's activity list does not
        // keep this instance.
        DHTApplication.removeActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("LoginActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("LoginActivity");

        // Only the import screen looks at the clipboard; every other mode skips this block.
        if (openMode == 1) {

            // Check clipboard
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

            final ClipData clipData;
            if (clipboard != null) {
                clipData = clipboard.getPrimaryClip();
            } else {
                clipData = null;
            }

            // Requires a first clip item with non-null text, so an empty clip or a non-text clip
            // is ignored.
            if (clipData != null && clipData.getItemCount() > 0 && clipData.getItemAt(0).getText() != null) {
                ClipData.Item item = clipData.getItemAt(0);
                String privateKey = item.getText().toString().trim();
                try {
                    // The text is taken as a key only if loadAccount returns non-null without
                    // throwing. Otherwise the key field is left untouched and the clipboard is not
                    // cleared.
                    Address account = WalletManager.getInstance().loadAccount(ByteUtil.hexToBytes(privateKey.trim()));
                    if (account != null) {
                        keyInput.setText(privateKey);
                        // Clear the clipboard once the key has been taken from it.
                        clipboard.setPrimaryClip(ClipData.newPlainText(null, ""));
                    }
                } catch (Exception e) {
                    // Any parse or load failure is only logged, so unrelated clipboard text never
                    // interrupts the screen.
                    logger.debug("", e);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 123 is the request code used by both scan launches in onClick and by the retry launches
        // below.
        if( requestCode == 123 ){
            if( resultCode == Activity.RESULT_OK ){
                if ( data != null ){
                    String result = data.getStringExtra("scan_result");
                    String downloadTitle = getString(AppResources.StringRes.qrcode_download_url);
                    // Drops the first title-length-plus-one characters. For example, title "T" and
                    // result "T/abc" give "abc". This assumes the title sits at the start of the
                    // text.
                    if(result.contains(downloadTitle)){
                        result = result.substring(downloadTitle.length() + 1);
                    }
                    // Keeps only the text after the first '#', so "x#addr" becomes "addr". Text
                    // without '#' is kept whole.
                    int index = result.indexOf('#');
                    if(index != -1){
                        result = result.substring(index+1);
                    }

                    String account = "";
                    // An empty result after stripping counts as a failed scan and reopens the
                    // scanner.
                    if( result != null && !result.equals("") ){
                        // The full address is stored for the create step, while only a shortened
                        // form is displayed below.
                        inviteAccount = result;

                        account = result;
                        Address inviterAccount = WalletManager.getInstance().importAccount(inviteAccount);
                        if (inviterAccount != null) {
                            String levelName = inviterAccount.getName();
                            // The name is expected to carry a "(level)" suffix. For example,
                            // "abc(gold)" splits into "abc" and "gold)", and dropping the last
                            // character shows "gold".
                            final String[] level = levelName.split("\\(");
                            inviteAccountLevel.setVisibility(View.VISIBLE);
                            inviteAccountLevel.setText(level[1].substring(0,level[1].length() - 1));
                            // Shows the last 8 characters in upper case. For example,
                            // "abcdef123456" (12 chars) displays as "EF123456"; shorter addresses
                            // are shown whole.
                            if(account.length() > 8){
                                account = account.substring(account.length()-8);
                            }
                            keyInput.setText(account.toUpperCase());
                            logger.debug("scan account is {}", account);
                            ToastUtil.showToast(this, getString(AppResources.StringRes.login_scan_succeed), Toast.LENGTH_SHORT);
                        }else {
                            ToastUtil.showToast(this, getString(AppResources.StringRes.login_scan_failed), Toast.LENGTH_SHORT);
                            Intent intent = new Intent(this,ScanActivity.class);
                            startActivityForResult(intent, 123);
                        }
                    }else {
                        ToastUtil.showToast(this, getString(AppResources.StringRes.login_scan_failed), Toast.LENGTH_SHORT);
                        Intent intent = new Intent(this,ScanActivity.class);
                        startActivityForResult(intent, 123);
                    }
                }
            } else if ( resultCode == Activity.RESULT_CANCELED ){
                // Cancelling the scanner closes the whole screen, not just the scan.
                finish();
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton checkBox, boolean checked) {
        // The password checkbox shows or hides the password inputs for the current mode.
        if (checkBox.getId() == AppResources.IdRes.login_check_password) {
            int visibility = View.VISIBLE;
            if (!checked) {
                visibility = View.GONE;
            }
            passwordInput.setVisibility(visibility);
            // In create mode the confirm field and its show toggle follow too. Both fields are
            // emptied, so re-checking the box always starts from blank input.
            if (openMode == 2) {
                confirmPasswordInput.setVisibility(visibility);
                passwordShowCheck.setVisibility(visibility);
                passwordInput.setText("");
                confirmPasswordInput.setText("");
            }
            // The import screen has one password field, so only its own show toggle follows the
            // checkbox.
            if (openMode == 1) {
                passwordShow.setVisibility(visibility);
            }
        }else if (checkBox.getId() == AppResources.IdRes.login_password_show_check) {
            TransformationMethod transform = PasswordTransformationMethod.getInstance();
            // When checked, the plain-text transformation reveals the characters; when unchecked,
            // they stay masked.
            if (checked) {
                transform = HideReturnsTransformationMethod.getInstance();
            }
            passwordInput.setTransformationMethod(transform);
            confirmPasswordInput.setTransformationMethod(transform);
            // Changing the transformation resets the cursor. These calls put it back at the end of
            // whichever field has focus.
            if (passwordInput.isFocused()) {
                passwordInput.setSelection(passwordInput.getText().length());
            }
            if (confirmPasswordInput.isFocused()) {
                confirmPasswordInput.setSelection(confirmPasswordInput.getText().length());
            }
        } else if (checkBox.getId() == AppResources.IdRes.login_password_show) {
            TransformationMethod transform = PasswordTransformationMethod.getInstance();
            if (checked) {
                transform = HideReturnsTransformationMethod.getInstance();
            }
            // Import-mode variant: only the single password field is switched.
            passwordInput.setTransformationMethod(transform);
            if (passwordInput.isFocused()) {
                passwordInput.setSelection(passwordInput.getText().length());
            }
        }
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void onClick(View v) {
        if (v.getId() == AppResources.IdRes.login_button) {
            // The password rules below (non-empty, at least 6 characters) apply only while the
            // password checkbox is checked.
            boolean checked = checkPassword.isChecked();
            String key = keyInput.getText().toString();
            String password = passwordInput.getText().toString();
            if (TextUtils.isEmpty(key)) {
                ToastUtil.showToast(this, getString(AppResources.StringRes.login_empty_private_key), Toast.LENGTH_SHORT);
                return;
            }
            if (checked && TextUtils.isEmpty(password)) {
                ToastUtil.showToast(this, getString(AppResources.StringRes.login_no_password), Toast.LENGTH_SHORT);
                return;
            }
            if (checked && password.length() < 6) {
                ToastUtil.showToast(this, getString(AppResources.StringRes.login_password_at_least_six), Toast.LENGTH_SHORT);
                return;
            }
            // With no password entered, the fixed string "test" is used. The mode-2 enter step
            // relies on this same value when it calls changePassword.
            if (TextUtils.isEmpty(password)) {
                password = "test";
            }
            if (openMode == 1) {
                try {
                    WalletManager accountManager = WalletManager.getInstance();
                    // The key text is converted with hexToBytes as typed; it is not trimmed here.
                    Address account = accountManager.loadAccount(ByteUtil.hexToBytes(key));
                    if (account != null) {
                        // Only a verified password lets the account be added, saved and unlocked.
                        if (account.getKeyPair().verifyPassword(password)) {
                            accountManager.addAccount(account);
                            String accAddr = account.getAddress();
                            AccountPrefs accountPrefs = DHTApplication.getApp().getKeyStore();
                            // The derived key is saved under the address before unlocking, and the
                            // unlock reads from the app's files directory with a trailing slash.
                            byte[] rawKey = WalletAddress.deriveKey(password);
                            accountPrefs.saveAccount(accAddr, rawKey);
                            String dir = getFilesDir().getPath() + "/";
                            // Only a successful unlock shows the toast and closes with result 741.
                            // A false return leaves the screen open with no message.
                            if (accountManager.unlockAccount(dir, accAddr, rawKey)) {
                                logger.debug("mode leadin account successful lead in");
                                ToastUtil.showToast(this, getString(AppResources.StringRes.login_import_account_succeed), Toast.LENGTH_LONG);
                                setResult(741);
                                finish();
                            }
                        } else {
                            logger.debug("mode leadin account lead in password wrong");
                            ToastUtil.showToast(this, getString(AppResources.StringRes.login_invalid_password), Toast.LENGTH_SHORT);
                        }
                    }
                } catch (Exception e) {
                    // Load or unlock exceptions in import mode are only logged, with no toast.
                    logger.debug("", e);
                }
            } else if (openMode == 2 && getString(AppResources.StringRes.login_create_account_confirm).equals(loginButton.getText().toString())){
                try {
                    accountManager = WalletManager.getInstance();
                    // If the inviter cannot be imported, the null dereference below throws. The
                    // catch then reports an invalid inviter account.
                    Address inviter = accountManager.importAccount(inviteAccount);
                    byte[] inviterID = inviter.getKeyPair().getAddress();

                    // The new account gets the chosen password, or "test" if none was given, and
                    // is linked to the inviter's address bytes and lastBlockIndex.
                    Address account = accountManager.createAccount(password, inviterID,lastBlockIndex);
                    String accAddr = account.getAddress();

                    // Kept in the field because the enter step reads its default account and saves
                    // the new pass key into it.
                    keyRing = DHTApplication.getApp().getKeyStore();
                    byte[] rawKey = WalletAddress.deriveKey(password);
                    keyRing.saveAccount(accAddr, rawKey);
                    String dir = getFilesDir().getPath() + "/";
                    if (accountManager.unlockAccount(dir, accAddr, rawKey)) {

                        MobclickAgent.onProfileSignIn(inviter.getName(),account.getName());
                        ToastUtil.showToast(this, getString(AppResources.StringRes.login_create_account_succeed), Toast.LENGTH_LONG);
                        logger.debug("mode invite account create success");
                        // After creation the address, key, dividers and inviter row are revealed,
                        // and the password checkbox is shown for the second step.
                        accountText.setVisibility(View.VISIBLE);
                        accountTitle.setVisibility(View.VISIBLE);
                        privateKeyTitle.setVisibility(View.VISIBLE);
                        privateKeyText.setVisibility(View.VISIBLE);

                        divider1.setVisibility(View.VISIBLE);
                        divider2.setVisibility(View.VISIBLE);

                        inviteAccountLayout.setVisibility(View.VISIBLE);
                        checkPassword.setVisibility(View.VISIBLE);
                        String levelName = account.getName();
                        final String[] level = levelName.split("\\(");
                        accountLevel.setText(level[1].substring(0,level[1].length() - 1));

                        // Relabelling the button moves the next press into the enter branch below.
                        loginButton.setText(AppResources.StringRes.login_enter);

                        String newAccount = accAddr;
                        if(newAccount.length() > 8){
                            // Same last-8-characters display rule used for the inviter address.
                            newAccount = newAccount.substring(newAccount.length() - 8);
                        }
                        accountText.setText(newAccount.toUpperCase());

                        // The serialized key pair is shown as hex text, so the user can copy it
                        // for a later import.
                        byte[] keyPairBytes = account.getKeyPair().serialize();
                        String privateKey = ByteUtil.toHex(keyPairBytes);
                        privateKeyText.setText(privateKey);
                        // Scanning for an inviter no longer applies once the account exists.
                        if( scanInputImage.getVisibility() != View.GONE ){
                            scanInputImage.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    ToastUtil.showToast(this, getString(AppResources.StringRes.login_invalid_inviter_account), Toast.LENGTH_SHORT);
                    logger.debug("", e);
                }
            } else if (openMode == 2 && getString(AppResources.StringRes.login_enter).equals(loginButton.getText())) {
                // The confirm field is checked only when a password is being set; an unchecked box
                // skips it.
                if (checked && !passwordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
                    ToastUtil.showToast(this, getString(AppResources.StringRes.login_mismatch_password), Toast.LENGTH_SHORT);
                    return;
                }
                int messageId = 0;
                if (checked) {
                    // Replaces the placeholder password given at creation. This uses the
                    // accountManager field set by the create step.
                    if (accountManager.getCurrentAccount().getKeyPair().changePassword("test", password)) {
                        String dir = getFilesDir().getPath() + "/";
                        byte[] newPwd = WalletAddress.deriveKey(password);

                        // Unlocks the default account from keyRing with the newly derived key.
                        // Only on success is the key saved and the screen closed with result 852.
                        if (WalletManager.getInstance().unlockAccount(dir, keyRing.getDefaultAccount(), newPwd)) {
                            keyRing.savePassKey(newPwd);
                            setResult(852);
                            finish();
                            return;
                        } else {
                            // Reaching here means the password change worked but the re-unlock
                            // failed.
                            messageId = AppResources.StringRes.login_import_account_failure;
                        }
                    } else {
                        messageId = AppResources.StringRes.login_change_password_failure;
                    }
                    ToastUtil.showToast(this, getString(messageId), Toast.LENGTH_SHORT);
                } else {
                    // Without a password the account keeps the placeholder password and the screen
                    // closes with the same result 852.
                    setResult(852);
                    finish();
                    return;
                }
            }
        }else if (v.getId() == AppResources.IdRes.login_scan_input_image) {
            // Same request code as the retry launches in onActivityResult.
            Intent intent = new Intent(this,ScanActivity.class);
            startActivityForResult(intent, 123);
        }
    }

    private void initViews() {

        // The status bar is made translucent, so the toolbar below is padded by the status bar
        // height to stay under it.
        StatusBarUtil.setTranslucent(this);

        toolbar = (Toolbar) findViewById(AppResources.IdRes.activity_toolbar);
        toolbarTitle = (TextView) findViewById(AppResources.IdRes.activity_toolbar_title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(AppResources.DrawableRes.icon_nav_return_left);
        toolbar.setPadding(0,StatusBarUtil.getStatusBarHeight(this),0,0);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's back arrow simply closes the screen without setting a result.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        keyInput = (TextView) findViewById(AppResources.IdRes.login_key);
        passwordInput = (EditText) findViewById(AppResources.IdRes.login_password);
        loginButton = (Button) findViewById(AppResources.IdRes.login_button);
        loginButton.setOnClickListener(this);
        checkPassword = (CheckBox) findViewById(AppResources.IdRes.login_check_password);
        // Both show toggles and the password checkbox report to onCheckedChanged, which branches
        // on the view id.
        checkPassword.setOnCheckedChangeListener(this);
        confirmPasswordInput = (EditText) findViewById(AppResources.IdRes.login_confirm_password);//新创建用户的时候
        keyTitle = (TextView)  findViewById(AppResources.IdRes.login_key_title);
        passwordShow = (CheckBox) findViewById(AppResources.IdRes.login_password_show);
        passwordShow.setOnCheckedChangeListener(this);
        passwordShowCheck = (CheckBox) findViewById(AppResources.IdRes.login_password_show_check);
        passwordShowCheck.setOnCheckedChangeListener(this);

         /* 新创建用户的时候 */
        accountTitle = (TextView) findViewById(AppResources.IdRes.login_account_title);
        privateKeyTitle = (TextView) findViewById(AppResources.IdRes.login_private_key_title);
        accountText = (TextView) findViewById(AppResources.IdRes.login_account);
        privateKeyText = (TextView) findViewById(AppResources.IdRes.login_private_key);
        inviteAccountLevel = (TextView) findViewById(AppResources.IdRes.login_invite_account_level);
        accountLevel = (TextView) findViewById(AppResources.IdRes.login_account_level);
        divider1 = (ImageView) findViewById(AppResources.IdRes.login_divide_1);
        divider2 = (ImageView) findViewById(AppResources.IdRes.login_divide_2);
        inviteAccountLayout = (RelativeLayout) findViewById(AppResources.IdRes.login_invite_account_rl);

        scanInputImage = (ImageView) findViewById(AppResources.IdRes.login_scan_input_image);
        scanInputImage.setOnClickListener(this);
    }

    private void setupMode() {
        // Create mode: the key field shows the inviter and is filled only by code or scanning,
        // never typed.
        if (openMode == 2) {
            keyTitle.setText(AppResources.StringRes.login_inviter_account);
            keyInput.setEnabled(false);
            keyInput.setFocusable(false);
            keyInput.setOnKeyListener(null);
            toolbarTitle.setText(AppResources.StringRes.login_create_account);
            loginButton.setText(AppResources.StringRes.login_create_account_confirm);

            Address inviterAccount = null;
            // An inviter passed by the intent is imported directly. Otherwise the scan button is
            // offered and the application's initial account is used.
            if( !TextUtils.isEmpty(inviteAccount) ){
                inviterAccount = WalletManager.getInstance().importAccount(inviteAccount);
            }else {
                if( scanInputImage.getVisibility() != View.VISIBLE ){
                    scanInputImage.setVisibility(View.VISIBLE);
                }
                inviteAccount = DHTApplication.DHT_INITIAL_ACCOUNT;
                Address initialAccount = WalletManager.getInstance().importAccount(inviteAccount);

                if( initialAccount != null ){
                    String levelName = initialAccount.getName();
                    final String[] level = levelName.split("\\(");
                    inviteAccountLevel.setVisibility(View.VISIBLE);
                    inviteAccountLevel.setText(level[1].substring(0,level[1].length() - 1));
                    // Unlike the other paths, this shows the first 8 characters of the account
                    // name in upper case, so the name must have at least 8 characters.
                    keyInput.setText(levelName.substring(0, 8).toUpperCase());
                }
            }
            // Reached only when an inviter came from the intent and imported successfully. The
            // fallback path leaves inviterAccount null.
            if( inviterAccount != null ){
                String levelName = inviterAccount.getName();
                final String[] level = levelName.split("\\(");
                inviteAccountLevel.setVisibility(View.VISIBLE);
                inviteAccountLevel.setText(level[1].substring(0,level[1].length() - 1));
                String account = inviteAccount;
                if(account.length() > 8){//获取邀请人账户地址后8位，超出8位的话就选后面8位，不超过直接
                    account = account.substring(account.length()-8);
                }
                keyInput.setText(account.toUpperCase());
                // Runs onClick's create step at once, without the user pressing the button.
                loginButton.performClick();
            }
        } else if (openMode == 1) {
            // Import mode uses the import label both as the title and on the button.
            toolbarTitle.setText(getString(AppResources.StringRes.login_import));
            loginButton.setText(getString(AppResources.StringRes.login_import));
            adjustPasswordPadding();
        }
    }

    private void adjustPasswordPadding() {
        float scale = getResources().getDisplayMetrics().density;
        // Converts 46 dp to pixels with rounding. For example, density 2.0 gives 92.5, stored as
        // 92, and density 3.0 gives 138.
        int paddingRight = (int) (46.0f * scale + 0.5f);//将dp转换为px
        // Only the right padding changes; the other three sides keep their current values.
        passwordInput.setPadding(passwordInput.getPaddingLeft(), passwordInput.getPaddingTop(), paddingRight, passwordInput.getPaddingBottom());
    }

}

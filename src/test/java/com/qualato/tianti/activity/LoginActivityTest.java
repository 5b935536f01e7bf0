/*
 * Covers LoginActivity's two open modes. Mode 2 creates an account under an inviter, shows its key
 * and then sets its password. Mode 1 imports a private key taken from the clipboard. Each test
 * starts from a reset and a built SplashActivity, which is the Context for the login intents.
 * login() marks LoginActivity as top and builds it, and click() presses the login button, idles
 * and returns the toast text or null. Results are checked in WalletManager's current account, the
 * key store's default account and pass key, and the activity's result code and finishing state.
 */
package com.qualato.tianti.activity;

import static com.qualato.tianti.activity.SplashActivityTest.onTop;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.calrilix.util.ByteUtil;
import com.daltavo.core.wallet.Address;
import com.daltavo.core.wallet.WalletAddress;
import com.daltavo.core.wallet.WalletManager;
import com.qualato.tianti.AppResources;
import com.qualato.tianti.core.DHTApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Built fresh before each test and used as the Context of every LoginActivity intent.
     */
    private SplashActivity splash;

    /** The app starts at the splash, which opens the wallet before any login. */
    @Before
    public void start() throws Exception {
        SplashActivityTest.reset();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private LoginActivity login(Intent intent) {
        // The activity is marked top before it is built, so it is already top during its first
        // lifecycle steps.
        onTop(LoginActivity.class);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static String text(LoginActivity login, int id) {
        return ((TextView) login.findViewById(id)).getText().toString();
    }

    private static String click(LoginActivity login) {
        // Resetting first keeps an earlier toast from being read as this click's answer. A null
        // result means this click showed no toast.
        ShadowToast.reset();
        login.findViewById(AppResources.IdRes.login_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(AppResources.IdRes.toast_universal_message_text)).getText().toString();
    }

    /**
     * Ticks the password checkbox before typing. The create and import tests both set passwords
     * through this helper.
     */
    private static void setPassword(LoginActivity login, String password) {
        ((CheckBox) login.findViewById(AppResources.IdRes.login_check_password)).setChecked(true);
        ((EditText) login.findViewById(AppResources.IdRes.login_password)).setText(password);
    }

    @Test
    public void createsAnAccountUnderTheInviterShowsItsKeyThenSetsThePassword() throws Exception {
        String inviter = DHTApplication.DHT_INITIAL_ACCOUNT;
        LoginActivity login = login(new Intent(splash, LoginActivity.class).putExtra("open_mode", 2)
                .putExtra("lastBlockIndex", 5).putExtra("invite_account", inviter));
        // login_key shows the inviter address's last 8 characters upper-cased: an address ending
        // "…a1b2c3d4" shows "A1B2C3D4".
        assertEquals(inviter.substring(inviter.length() - 8).toUpperCase(), text(login, AppResources.IdRes.login_key));
        String inviterName = WalletManager.getInstance().importAccount(inviter).getName();
        // The inviter account's name carries its level in parentheses, and the screen shows that
        // level alone.
        assertTrue(inviterName.contains("(" + text(login, AppResources.IdRes.login_invite_account_level) + ")"));

        // Opening in mode 2 has already created and selected the new account, before any password
        // is typed, and made it the key store's default.
        Address account = WalletManager.getInstance().getCurrentAccount();
        String address = account.getAddress();
        assertEquals(address, DHTApplication.getApp().getKeyStore().getDefaultAccount());
        assertEquals(View.VISIBLE, login.findViewById(AppResources.IdRes.login_account).getVisibility());
        assertEquals(address.substring(address.length() - 8).toUpperCase(), text(login, AppResources.IdRes.login_account));
        assertTrue(account.getName().endsWith("(" + text(login, AppResources.IdRes.login_account_level) + ")"));
        // The shown private key is hex. Loading it back must give the same address, so what the
        // screen offers is a working backup.
        Address backup = WalletManager.getInstance().loadAccount(ByteUtil.hexToBytes(text(login, AppResources.IdRes.login_private_key)));
        assertEquals(address, backup.getAddress());
        assertEquals(login.getString(AppResources.StringRes.login_enter), text(login, AppResources.IdRes.login_button));

        setPassword(login, "secret1");
        ((EditText) login.findViewById(AppResources.IdRes.login_confirm_password)).setText("secret2");
        // A mismatched confirmation gets a toast and keeps the screen open.
        assertEquals(login.getString(AppResources.StringRes.login_mismatch_password), click(login));
        assertFalse(login.isFinishing());
        ((EditText) login.findViewById(AppResources.IdRes.login_confirm_password)).setText("secret1");
        click(login);
        // A successful create returns result code 852, finishes, and stores the pass key derived
        // from "secret1".
        assertEquals(852, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
        assertArrayEquals(WalletAddress.deriveKey("secret1"), DHTApplication.getApp().getKeyStore().getPassKey());
        assertTrue(WalletManager.getInstance().getCurrentAccount().getKeyPair().verifyPassword("secret1"));
    }

    @Test
    public void importsThePastedPrivateKeyWithItsPassword() throws Exception {
        WalletManager wm = WalletManager.getInstance();
        // The key to import belongs to an account made with "secret1" under the initial account,
        // serialized to hex.
        Address made = wm.createAccount("secret1", wm.importAccount(DHTApplication.DHT_INITIAL_ACCOUNT).getKeyPair().getAddress(), 5);
        String key = ByteUtil.toHex(made.getKeyPair().serialize());
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The key goes on the clipboard before the activity is built, because mode 1 reads it on
        // open.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, key));
        LoginActivity login = login(new Intent(splash, LoginActivity.class).putExtra("open_mode", 1));
        assertEquals(key, text(login, AppResources.IdRes.login_key));
        // Once the key is taken into the field, the clipboard is emptied.
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        setPassword(login, "wrong12");
        // A wrong password gets a toast and leaves no account selected.
        assertEquals(login.getString(AppResources.StringRes.login_invalid_password), click(login));
        assertNull(wm.getCurrentAccount());
        setPassword(login, "secret1");
        assertEquals(login.getString(AppResources.StringRes.login_import_account_succeed), click(login));
        // A successful import returns result code 741 and makes the account both current and the
        // key store's default.
        assertEquals(741, shadowOf(login).getResultCode());
        assertEquals(made.getAddress(), wm.getCurrentAccount().getAddress());
        assertEquals(made.getAddress(), DHTApplication.getApp().getKeyStore().getDefaultAccount());
    }

    @Test
    public void importRefusesAnEmptyOrWrongPrivateKey() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Clipboard text that is not a key is neither taken into the field nor cleared.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "not a key"));
        LoginActivity login = login(new Intent(splash, LoginActivity.class).putExtra("open_mode", 1));
        assertEquals("", text(login, AppResources.IdRes.login_key));
        assertEquals("not a key", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // An empty key field is refused with its own toast.
        assertEquals(login.getString(AppResources.StringRes.login_empty_private_key), click(login));
        ((EditText) login.findViewById(AppResources.IdRes.login_key)).setText("abcdef0123");
        // A short hex string that is not a serialized key keeps the screen open and selects no
        // account. No toast text is checked here.
        click(login);
        assertFalse(login.isFinishing());
        assertNull(WalletManager.getInstance().getCurrentAccount());
    }
}

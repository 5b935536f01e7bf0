/*
 * Walks TransferActivity through one transfer: no target, a scanned share code, the send-all
 * shortcut, rejected amounts, a confirmation dialog, a wrong and then a right password, and a
 * signed transfer reaching the backend. WalletFixture points the app at a local BackendServer,
 * opens two accounts, funds the sender with 3 << 20 and sets a chain head at block 99. Toasts are
 * read back through WalletFixture once the activity is marked top, and the head is cleared in
 * finally so it doesn't leak into other tests.
 */
package com.qualato.tianti.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.daltavo.core.wallet.Address;
import com.daltavo.core.wallet.WalletManager;
import com.google.gson.JsonObject;
import com.qualato.stub.BackendServer;
import com.qualato.tianti.AppResources;
import com.qualato.tianti.WalletFixture;
import com.qualato.tianti.storage.SizeFormatter;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TransferActivityTest {

    /**
     * Twenty rounds of 100 ms looper time and 50 ms sleep: 2 seconds on the looper clock and about
     * 1 second of wall time for background threads to answer.
     */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    @Test
    public void scannedAddressAmountConfirmPasswordAndSignedTransferPosted() throws Exception {
        try (BackendServer server = new BackendServer(0)) {
            WalletFixture.pointAt(server);
            Address to = WalletFixture.openAccount();
            // The second account opened is the one that signs, as the posted "account" field
            // shows, and its password "secret1" is the one accepted below.
            Address from = WalletFixture.openAccount();
            // 3 << 20 is 3,145,728, the amount every later number here is measured against.
            WalletFixture.pay(from, 3 << 20);
            WalletFixture.setHead(WalletFixture.block(99, System.currentTimeMillis(), null));
            TransferActivity transfer = Robolectric.buildActivity(TransferActivity.class).setup().get();
            // Without this ToastUtil shows nothing, and lastToast() would not see the messages
            // asserted below.
            WalletFixture.onTop(transfer);
            EditText amount = transfer.findViewById(AppResources.IdRes.transfer_amount_edit);
            TextView confirm = transfer.findViewById(AppResources.IdRes.transfer_confirm_button);

            // Confirming with no target fails before the amount is even looked at.
            confirm.performClick();
            assertEquals(transfer.getString(AppResources.StringRes.transfer_invalid_target_account), WalletFixture.lastToast());

            transfer.findViewById(AppResources.IdRes.transfer_scan_input_image).performClick();
            Intent scan = shadowOf(transfer).getNextStartedActivity();
            assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
            // The scan request carries scan = 1, and the reply is the share text built from the
            // download URL and the recipient's address.
            assertEquals(1, scan.getIntExtra("scan", 0));
            shadowOf(transfer).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("scan_result",
                    transfer.getString(AppResources.StringRes.invite_share_code_text, transfer.getString(AppResources.StringRes.qrcode_download_url), to.getAddress())));
            assertEquals(transfer.getString(AppResources.StringRes.login_scan_succeed), WalletFixture.lastToast());
            // The field shows the recipient's name, not the address that was scanned.
            assertEquals(to.getName(), ((TextView) transfer.findViewById(AppResources.IdRes.transfer_account_edit)).getText().toString());

            transfer.findViewById(AppResources.IdRes.transfer_all_flow_text).performClick();
            // 3,145,728 bytes is shown as "3.00", the balance in MB with two decimals.
            assertEquals("3.00", amount.getText().toString());
            confirm.performClick();
            idle();
            Dialog all = ShadowDialog.getLatestDialog();  // the whole balance less 1 KB, not the text "3.00"
            // (3 << 20) - 1024 = 3,144,704 bytes, so the dialog's figure is worked out from the
            // balance rather than parsed from the field.
            assertTrue(((TextView) all.findViewById(AppResources.IdRes.dialog_universal_message_text)).getText().toString()
                    .contains(SizeFormatter.formatSize((3 << 20) - 1024)));
            // Cancelling here leaves nothing posted, so the later check for exactly one transfer
            // still holds.
            all.findViewById(AppResources.IdRes.dialog_universal_negative_button).performClick();

            amount.setText("3");  // MB, with 1 KB kept back
            confirm.performClick();
            // 3 MB plus the 1 KB kept back is more than the 3,145,728 held, so funds are refused.
            assertEquals(transfer.getString(AppResources.StringRes.transfer_not_sufficient_funds), WalletFixture.lastToast());
            // A lone "." is not a number, so the amount is rejected as invalid rather than as too
            // large.
            amount.setText(".");
            confirm.performClick();
            assertEquals(transfer.getString(AppResources.StringRes.transfer_invalid_amount), WalletFixture.lastToast());

            amount.setText("1");
            confirm.performClick();
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The confirmation names the recipient; its positive button opens the password dialog.
            assertTrue(((TextView) dialog.findViewById(AppResources.IdRes.dialog_universal_message_text)).getText().toString().contains(to.getName()));
            dialog.findViewById(AppResources.IdRes.dialog_universal_positive_button).performClick();

            Dialog password = ShadowDialog.getLatestDialog();
            EditText edit = password.findViewById(AppResources.IdRes.dialog_password_input_edit);
            edit.setText("wrong");
            password.findViewById(AppResources.IdRes.dialog_password_input_positive_button).performClick();
            assertEquals(transfer.getString(AppResources.StringRes.login_invalid_password), WalletFixture.lastToast());
            // A wrong password keeps the dialog open and posts nothing.
            assertTrue(password.isShowing());
            assertTrue(server.getTransfers().isEmpty());

            edit.setText("secret1");
            password.findViewById(AppResources.IdRes.dialog_password_input_positive_button).performClick();
            // Up to 50 rounds of idle(), about 50 seconds of wall time, for the signing and
            // posting thread to reach the server.
            for (int i = 0; i < 50 && server.getTransfers().isEmpty(); i++) {
                idle();
            }
            List<JsonObject> posted = server.getTransfers();
            assertEquals(1, posted.size());
            assertEquals(from.getAddress(), posted.get(0).get("account").getAsString());
            idle();
            assertEquals(transfer.getString(AppResources.StringRes.transfer_submitted_succeed), WalletFixture.lastToast());
            // The whole 3 << 20 funded is locked, not just the 1 MB sent.
            assertEquals(3 << 20, WalletManager.getInstance().getLockedAmount(from));
        } finally {
            // Runs even when an assertion fails, so the head set above never reaches another test.
            WalletFixture.setHead(null);
        }
    }
}

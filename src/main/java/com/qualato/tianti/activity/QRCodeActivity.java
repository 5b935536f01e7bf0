/*
 * Shows the current account's invite text as a QR code and lets the user save it as an image.
 * onCreate builds the bitmap once and keeps it in qrBitmap. onClick either closes the page with
 * the reverse shared-element transition or writes that bitmap to a PNG in the app's external files
 * directory. When there is no current account, no bitmap is made and the save button does nothing.
 */
package com.qualato.tianti.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.daltavo.core.wallet.Address;
import com.daltavo.core.wallet.WalletManager;
import com.qualato.tianti.AppResources;
import com.qualato.tianti.storage.ImageUtil;
import com.qualato.tianti.storage.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Large view of the account QR code opened from the "me" page (shared element "user_code").
 * Tapping outside the code closes it; the save button writes the code as a PNG.
 */
public class QRCodeActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView qrImage;
    /**
     * Stays null when onCreate finds no account, which is why onClick checks it before saving.
     */
    private Bitmap qrBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_qrcode);
        qrImage = (ImageView) findViewById(AppResources.IdRes.qrcode_preview_image);
        findViewById(AppResources.IdRes.qrcode_re).setOnClickListener(this);
        findViewById(AppResources.IdRes.qrcode_preview_save_button).setOnClickListener(this);

        Address account = WalletManager.getInstance().getCurrentAccount();
        if (account == null) {
            ToastUtil.showToast(this, getString(AppResources.StringRes.qr_get_account_failure), Toast.LENGTH_SHORT);
            return;
        }
        // 240 dp converted to pixels and rounded to the nearest whole pixel: at density 1.5 this
        // is 360 + 0.5, which truncates to 360.
        int size = (int) (240 * getResources().getDisplayMetrics().density + 0.5f);
        // The encoded text is the invite format string filled with the download URL and the
        // account's address.
        qrBitmap = ImageUtil.createQrCode(getString(AppResources.StringRes.invite_share_code_text,
                getString(AppResources.StringRes.qrcode_download_url), account.getAddress()), size, InviteActivity.primaryColor, null);
        qrImage.setImageBitmap(qrBitmap);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == AppResources.IdRes.qrcode_re) {
            supportFinishAfterTransition();
        } else if (v.getId() == AppResources.IdRes.qrcode_preview_save_button && qrBitmap != null) {
            File file = new File(getExternalFilesDir(null), getString(AppResources.StringRes.qr_save_code_path));
            // try-with-resources closes the stream on both paths, and any failure to open, write
            // or close ends in the catch and its failure toast.
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 has no effect here.
                qrBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                ToastUtil.showToast(this, getString(AppResources.StringRes.qr_save_code_succeed, file.getPath()), Toast.LENGTH_SHORT);
            } catch (Exception e) {
                ToastUtil.showToast(this, getString(AppResources.StringRes.invite_save_code_failure), Toast.LENGTH_SHORT);
            }
        }
    }
}

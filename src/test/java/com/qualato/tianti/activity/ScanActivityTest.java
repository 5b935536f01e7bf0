/*
 * Pairs QRCodeActivity's save button with ScanActivity reading a code back from a picked image.
 * pick() opens the scan screen with extra "scan" = 1, taps the album button, expects an
 * ACTION_PICK intent, returns a white-padded bitmap under "data", and polls until the screen
 * finishes. The first test saves the account code to a non-empty file, builds an app-coloured code
 * for a fixed address, confirms its colour lies only on dark modules, and expects scan_result to
 * equal the encoded text. The second feeds a blank image and expects RESULT_CANCELED and a failure
 * toast.
 */
package com.qualato.tianti.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import com.daltavo.core.wallet.Address;
import com.qualato.tianti.AppResources;
import com.qualato.tianti.WalletFixture;
import com.qualato.tianti.storage.ImageUtil;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The account QR code screen saves the code; the scan screen reads it back from a picked image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanActivityTest {

    static ScanActivity pick(Bitmap picture) throws Exception {
        // Marked top only after it is built, since onTop takes the instance.
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, new Intent().putExtra("scan", 1)).setup().get();
        WalletFixture.onTop(scan);
        scan.findViewById(com.qualato.tianti.R.id.scan_toolbar_album).performClick();
        Intent pick = shadowOf(scan).getNextStartedActivity();

        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // a shot of the picture with white round it, handed back itself ("data"): Robolectric's
        // ImageDecoder cannot open a picked Uri
        Bitmap shot = Bitmap.createBitmap(picture.getWidth() + 80, picture.getHeight() + 80, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        // Each side gets 40 white pixels: a 240×240 code becomes 320×320, giving the decoder a
        // blank margin round the code.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(picture, 40, 40, null);
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("data", shot));
        // The decode finishes asynchronously. This loop polls up to 100 times at 50 ms, about 5 s,
        // idling the looper so posted results are handled, and the assertion after it fails if the
        // screen never finished.
        for (int i = 0; i < 100 && !scan.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(scan.isFinishing());
        return scan;
    }

    @Test
    public void savedAccountCodeIsReadBackFromPickedImage() throws Exception {
        WalletFixture.openAccount();
        QRCodeActivity qr = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        WalletFixture.onTop(qr);
        qr.findViewById(AppResources.IdRes.qrcode_preview_save_button).performClick();
        File saved = new File(qr.getExternalFilesDir(null), qr.getString(AppResources.StringRes.qr_save_code_path));
        assertEquals(qr.getString(AppResources.StringRes.qr_save_code_succeed, saved.getPath()), WalletFixture.lastToast());

        // A non-empty file is the only check on the saved image itself.
        assertTrue(saved.length() > 0);

        // the app's own code, finder centres coloured as QRCodeActivity draws them, for a fixed
        // address whose code neither binarizer's finder search reads, only the pure-barcode attempt
        byte[] address = new byte[20];
        // Twenty bytes all set to 1 give the same address on every run.
        java.util.Arrays.fill(address, (byte) 1);
        String text = qr.getString(AppResources.StringRes.invite_share_code_text, qr.getString(AppResources.StringRes.qrcode_download_url),
                Address.encodeAddress(address));
        // The same text is encoded twice at 240 px, once as the app colours it and once as a plain
        // matrix with the encoder's hints, so pixel positions line up.
        Bitmap code = ImageUtil.createQrCode(text, 240, InviteActivity.primaryColor, null);
        com.google.zxing.common.BitMatrix matrix = new com.google.zxing.MultiFormatWriter().encode(text,
                com.google.zxing.BarcodeFormat.QR_CODE, 240, 240, cn.bingoogolapple.qrcode.zxing.QRCodeEncoder.HINTS);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) { // the colour stays on the dark centres, out of the white ring
                // A pixel in the primary colour passes only where the matrix has a dark module.
                assertTrue(code.getPixel(x, y) != InviteActivity.primaryColor || matrix.get(x, y));
            }
        }
        ScanActivity scan = pick(code);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        // The scan screen returns the decoded text unchanged under "scan_result".
        assertEquals(text, shadowOf(scan).getResultIntent().getStringExtra("scan_result"));
    }

    @Test
    public void imageWithoutCodeIsRefused() throws Exception {
        WalletFixture.newApplication();
        // createBitmap returns an all-zero, transparent image, so after padding there is no code
        // to find.
        ScanActivity scan = pick(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
        assertEquals(scan.getString(com.qualato.tianti.R.string.scan_failure_scan_code), WalletFixture.lastToast());
    }
}

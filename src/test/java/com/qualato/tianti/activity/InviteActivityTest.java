/*
 * Checks InviteActivity's QR card using SettingActivityTest's helpers (freshPrefs, open, await,
 * toast). With an account, the QR bitmap, which arrives asynchronously, must match a QR code
 * encoded locally from the download URL, "#" and the account address at 120 dp. Saving then shows
 * a success toast without starting an activity, and sharing opens a chooser around an ACTION_SEND
 * carrying a stream Uri. Without an account, a failure toast appears and saving starts nothing.
 */
package com.qualato.tianti.activity;

import static com.qualato.tianti.activity.SettingActivityTest.*;
import static com.qualato.tianti.activity.SplashActivityTest.account;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.daltavo.core.wallet.Address;
import com.qualato.tianti.AppResources;
import com.qualato.tianti.storage.DensityUtil;
import com.qualato.tianti.storage.ImageUtil;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Invite: the account's QR code, the card saved to the gallery or shared. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InviteActivityTest {

    @Test
    public void qrCodeCardSavedOrShared() throws Exception {
        freshPrefs();
        Address account = account("secret1");
        InviteActivity activity = open(InviteActivity.class);
        ImageView qr = activity.findViewById(AppResources.IdRes.invite_qrcode_image);
        // The image is set after the activity opens, so await idles the main looper until a
        // drawable is present.
        await(() -> qr.getDrawable() != null);
        String code = activity.getString(AppResources.StringRes.qrcode_download_url) + "#" + account.getAddress();
        Bitmap expected = ImageUtil.createQrCode(code, DensityUtil.dpToPx(activity, 120f), Color.BLACK, null);
        // sameAs compares size, config and every pixel, so any change to the content string, size
        // or colour fails here.
        assertTrue(expected.sameAs(((BitmapDrawable) qr.getDrawable()).getBitmap()));

        activity.findViewById(AppResources.IdRes.invite_qrcode_save_text).performClick();
        assertEquals(activity.getString(AppResources.StringRes.invite_save_code_succeed), toast());
        // Saving stays in place: no intent is started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        Thread.sleep(2100); // taps within 2 s of the last are ignored
        activity.findViewById(AppResources.IdRes.invite_toolbar_share_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the real share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void noCardWithoutAnAccount() throws Exception {
        freshPrefs();
        SplashActivityTest.onTop(InviteActivity.class); // as on a phone, before the QR worker asks
        InviteActivity activity = open(InviteActivity.class);
        // Without an account no card is built, and the failure toast is the only signal to wait
        // for.
        await(() -> activity.getString(AppResources.StringRes.qr_get_account_failure).equals(toast()));
        activity.findViewById(AppResources.IdRes.invite_qrcode_save_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Saving with no card starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

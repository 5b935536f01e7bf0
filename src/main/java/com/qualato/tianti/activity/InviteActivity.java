/*
 * Shows the current account's invite QR code and builds a shareable card image from it. onResume
 * starts a worker thread running qrCodeTask, which renders a black and a primary-colored QR code
 * and posts a message to the main-thread handler to display the black one. Share and save taps
 * post a second message whose handler draws the colored code onto a locale-specific card, inserts
 * the card into the gallery, and then either shows a toast or opens a share chooser. The gallery
 * URI of the last shared card is kept so that onDestroy can remove that file and its row after
 * clearing the handler.
 */
package com.qualato.tianti.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.daltavo.core.wallet.WalletManager;
import com.qualato.tianti.AppResources;
import com.qualato.tianti.core.DHTApplication;
import com.qualato.tianti.storage.DensityUtil;
import com.qualato.tianti.storage.ImageUtil;
import com.qualato.tianti.storage.StatusBarUtil;
import com.qualato.tianti.storage.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * 邀请码
 */

public class InviteActivity extends AppCompatActivity implements View.OnClickListener {

    private static final Logger LOG = LogManager.getLogger(InviteActivity.class);
    /**
     * Tint for the colored QR code drawn on the card; being public and static, it is shared by all
     * instances.
     */
    public static int primaryColor = Color.parseColor("#2692FE");
    private WalletManager accountManager;
    private ImageView qrImageView;
    /**
     * The black code shown on screen; it stays null until qrCodeTask succeeds, and onResume uses
     * null to decide whether to start the task.
     */
    private Bitmap qrBitmap;
    /**
     * The colored variant drawn on the card; onClick ignores share and save taps while it is null.
     */
    private Bitmap qrBitmapColored;

    /**
     * Epoch milliseconds of the last accepted tap; starting at 0, the first tap always passes the
     * 2000 ms check.
     */
    private long lastShareTime;
    /**
     * Content URI string of the most recently shared card, set by shareImage and read by
     * deleteCachedQrImages; saved-only cards never set it.
     */
    private String shareImagePath;

    /**
     * Bound to the main looper so the worker's result and the card drawing both run on the UI
     * thread; onDestroy sets this field to null.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Posted by qrCodeTask once qrBitmap is ready.
            if (msg.what == 45621) {
                qrImageView.setImageBitmap(qrBitmap);
            } else if (msg.what == 4562) {
                // An arg1 of 1 takes the save branch. Any other value inserts the image into the
                // gallery and then opens the share chooser.
                boolean isSave = (msg.arg1 == 1);

                Paint paint = new Paint();
                PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

                Bitmap cardBitmap;
                if (ImageUtil.isChineseLocale(InviteActivity.this)) {
                    cardBitmap = BitmapFactory.decodeResource(getResources(), AppResources.DrawableRes.bg_invite_card_cn);
                } else {
                    cardBitmap = BitmapFactory.decodeResource(getResources(), AppResources.DrawableRes.bg_invite_card_en);
                }

                // The output takes the background's size and config, so the card's pixel size
                // follows the decoded resource.
                int realHeight = cardBitmap.getHeight();
                int width = cardBitmap.getWidth();
                Bitmap cardImage = Bitmap.createBitmap(width, realHeight, cardBitmap.getConfig());
                Canvas canvas = new Canvas(cardImage);
                paint.setAntiAlias(true);
                paint.setDither(true);
                paint.setFilterBitmap(true);
                paint.setColor(Color.WHITE);

                canvas.setDrawFilter(drawFilter);
                // A white fill goes down before the background, so transparent parts of the card
                // come out white; the fill stops 2 px above the bottom edge.
                canvas.drawRect(0, 0, width, realHeight - 2, paint);

                canvas.drawBitmap(cardBitmap, 0, 0, paint);
                Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), AppResources.DrawableRes.logo_invite);
                // The source rect below is taken from qrBitmapColored's size, not from the bitmap
                // returned here.
                logoBitmap = ImageUtil.overlayBitmap(qrBitmapColored, logoBitmap);
                Rect src = new Rect(0, 0, qrBitmapColored.getWidth(), qrBitmapColored.getHeight());
                int qrSize = DensityUtil.dpToPx(InviteActivity.this, 80.0f);
                // Centers the code horizontally: with width 1000 and qrSize 240, left = (int)(500
                // + 0.5 - 120) = 380 and right = 620.
                int left = (int) (width * 0.5f + 0.5f - qrSize / 2.0f);
                // Top sits at 53.8% of the card height, e.g. 1076 for a 2000 px card, and the code
                // is scaled into a qrSize square whatever its own size.
                int top = (int) (realHeight * 0.538f);
                int right = left + qrSize;
                int bottom = top + qrSize;
                Rect dst = new Rect(left, top, right, bottom);
                canvas.drawBitmap(logoBitmap, src, dst, paint);
                canvas.save();

                try {
                    // The card is titled with the account name and tagged with the fixed
                    // description that deleteCachedQrImages filters on; insertImage returns the
                    // new content URI string, and an empty or null result skips sharing. A null
                    // current account throws here and lands in the catch.
                    String imageUrl = MediaStore.Images.Media.insertImage(getContentResolver(), cardImage,
                            WalletManager.getInstance().getCurrentAccount().getName(), "天梯二维码");
                    // Saving only shows a toast; shareImagePath is left alone, so a saved card is
                    // not deleted on destroy.
                    if (isSave) {
                        ToastUtil.showToast(InviteActivity.this, getString(AppResources.StringRes.invite_save_code_succeed), Toast.LENGTH_SHORT);
                    } else {
                        if (!TextUtils.isEmpty(imageUrl)) {
                            shareImage(imageUrl);
                        }
                    }
                } catch (Exception e) {
                    // Failures pick their toast by the same save flag as success.
                    LOG.debug("save image error ", e);
                    if (isSave) {
                        ToastUtil.showToast(InviteActivity.this, getString(AppResources.StringRes.invite_save_code_failure), Toast.LENGTH_SHORT);
                    } else {
                        ToastUtil.showToast(InviteActivity.this, getString(AppResources.StringRes.invite_create_code_failure), Toast.LENGTH_SHORT);
                    }
                }
            }
        }
    };

    /**
     * Records the URI for cleanup before launching, then sends it as EXTRA_STREAM through a
     * chooser titled with the invite string; each share overwrites the path, so only the latest
     * shared card is tracked.
     */
    private void shareImage(String imageUrl) {
        this.shareImagePath = imageUrl;
        Uri uri = Uri.parse(imageUrl);
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(share, getString(AppResources.StringRes.fragment_dig_invite)));
    }

    private void sendSaveMessage(boolean isSave) {
        // arg1 carries the save flag as 1 or 0, which handleMessage reads back.
        Message message = handler.obtainMessage(4562, null);
        message.arg1 = isSave ? 1 : 0;
        handler.sendMessage(message);
    }

    private Runnable qrCodeTask = new Runnable() {
        @Override
        public void run() {
            // Runs on the worker thread started by onResume; with no account nothing is built,
            // qrBitmap stays null, and each later resume starts the task again.
            if (accountManager.getCurrentAccount() != null) {
                int size = DensityUtil.dpToPx(InviteActivity.this, 120.0f);
                // Both codes encode the same invite text, formatted from the download URL and the
                // account address, at 120 dp square; only the color differs.
                qrBitmap = ImageUtil.createQrCode(getString(AppResources.StringRes.invite_share_code_text,
                        getString(AppResources.StringRes.qrcode_download_url), accountManager.getCurrentAccount().getAddress()), size, Color.BLACK, null);
                qrBitmapColored = ImageUtil.createQrCode(getString(AppResources.StringRes.invite_share_code_text,
                        getString(AppResources.StringRes.qrcode_download_url), accountManager.getCurrentAccount().getAddress()), size, primaryColor, null);
                // handler is null once the screen is destroyed
                Handler uiHandler = handler;
                // Copying to a local keeps the null check and the send on one reference even if
                // onDestroy clears the field in between.
                if (uiHandler != null) uiHandler.sendMessage(Message.obtain(uiHandler, 45621));
            } else {
                ToastUtil.showToast(InviteActivity.this, getString(AppResources.StringRes.qr_get_account_failure), Toast.LENGTH_SHORT);
            }
        }
    };

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == AppResources.IdRes.invite_toolbar_back_content) {
            onBackPressed();
        } else if (viewId == AppResources.IdRes.invite_toolbar_share_image || viewId == AppResources.IdRes.invite_qrcode_save_text) {
            // Ignores taps within 2 seconds of the last accepted one. This stops double taps from
            // inserting and sharing duplicate gallery images. Share and save share one timer.
            // The card needs the colored QR code, which the worker thread builds for an account.
            if (System.currentTimeMillis() - lastShareTime > 2000 && qrBitmapColored != null) {
                MobclickAgent.onEvent(DHTApplication.getAppContext(), "dht_invite_share");
                // The save button's id maps to true and the toolbar share icon's to false.
                sendSaveMessage(viewId == AppResources.IdRes.invite_qrcode_save_text);
                // The timer restarts only on accepted taps, so rejected taps do not extend the
                // wait.
                lastShareTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_invite);
        StatusBarUtil.setup(this);

        Toolbar toolbar = (Toolbar) findViewById(AppResources.IdRes.invite_toolbar);
        TextView titleText = (TextView) findViewById(AppResources.IdRes.invite_toolbar_title);
        TextView backText = (TextView) findViewById(AppResources.IdRes.invite_toolbar_back_content);
        ImageView shareIcon = (ImageView) findViewById(AppResources.IdRes.invite_toolbar_share_image);
        qrImageView = (ImageView) findViewById(AppResources.IdRes.invite_qrcode_image);
        Button saveButton = (Button) findViewById(AppResources.IdRes.invite_qrcode_save_text);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
        }

        titleText.setText(getString(AppResources.StringRes.fragment_dig_invite));
        backText.setText("");
        backText.setOnClickListener(this);
        shareIcon.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // Only views and listeners are set up here; QR generation waits for onResume.
        accountManager = WalletManager.getInstance();
    }

    private void deleteCachedQrImages() {
        if (!TextUtils.isEmpty(shareImagePath)) {
            Cursor cursor = null;
            try {
                // Only the shared image is queried, so cards the user saved with the same tag stay.
                cursor = MediaStore.Images.Media.query(getContentResolver(),
                        Uri.parse(shareImagePath),
                        new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DESCRIPTION,
                                MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.TITLE},
                        MediaStore.Images.ImageColumns.DESCRIPTION + "=?", new String[]{"天梯二维码"}, null);
                // Each matching row's path from the DATA column is collected first, and the files
                // are deleted after the loop.
                LOG.debug("query image count is {}", cursor.getCount());
                if (cursor.getCount() > 0) {
                    // The array is sized from the row count, so k stays within bounds.
                    String[] filePath = new String[cursor.getCount()];
                    int k = 0;
                    while (cursor.moveToNext()) {
                        String data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                        filePath[k] = data;
                        k++;
                    }
                    for (String file : filePath) {
                        File imageFile = new File(file);
                        // Files that no longer exist are skipped, and the result of delete is not
                        // checked.
                        if (imageFile.exists()) {
                            imageFile.delete();
                        }
                    }
                    // and its gallery row
                    getContentResolver().delete(Uri.parse(shareImagePath), null, null);
                }
            } finally {
                // Runs even when the query or a delete throws, so the cursor is always released.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending messages are dropped and the field is nulled so that a still-running qrCodeTask
        // skips its post.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        if (qrBitmap != null) {
            qrBitmap.recycle();
        }
        // The cleanup runs after the handler is cleared, so no card build can follow it.
        deleteCachedQrImages();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // ToastUtil.showEnabled is a static flag; it is cleared on pause and set again in
        // onResume.
        ToastUtil.showEnabled = false;
        MobclickAgent.onPause(this); // 统计时长
        MobclickAgent.onPageEnd("InviteActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics page timing started here is ended by the matching calls in onPause.
        MobclickAgent.onResume(this); // 统计时长
        MobclickAgent.onPageStart("InviteActivity");
        ToastUtil.showEnabled = true;
        // Codes are built only while none exist; later resumes reuse qrBitmap and start no worker
        // thread.
        if (qrBitmap == null) {
            new Thread(qrCodeTask).start();
        } else {
            qrImageView.setImageBitmap(qrBitmap);
        }
    }

}

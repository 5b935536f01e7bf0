/*
 * Scans a QR code with the camera, or decodes one from a picked image, and returns the text to the
 * calling activity under the "scan_result" extra with RESULT_OK. An empty decode, a camera error
 * or the back key ends it with RESULT_CANCELED. onResume sets the hint text and starts the camera
 * through initCamera, which also registers this activity as the scanner's delegate so that
 * onScanQRCodeSuccess receives results. The paused flag, set in onPause, makes a later resume
 * start the camera after a 200 ms delay through the main-thread handler instead of at once. The
 * album button leads to onActivityResult, which decodes the chosen bitmap on a worker thread.
 */
package com.qualato.tianti.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.core.ScanBoxView;
import cn.bingoogolapple.qrcode.zxing.QRCodeDecoder;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.qualato.tianti.R;
import com.qualato.tianti.core.AnrWatchdog;
import com.qualato.tianti.core.DHTApplication;
import com.qualato.tianti.prefs.SettingPrefs;
import com.qualato.tianti.storage.PermissionUtil;
import com.qualato.tianti.storage.StatusBarUtil;
import com.qualato.tianti.storage.ToastUtil;
import com.qualato.tianti.view.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

/**
 * 扫描二维码
 */
public class ScanActivity extends AppCompatActivity implements View.OnClickListener, QRCodeView.Delegate {
    private static final Logger log = LogManager.getLogger(ScanActivity.class);
    /**
     * The only message id the handler acts on; it is posted from onResume when the activity comes
     * back after a pause.
     */
    private static final int MSG_START_CAMERA = 123;
    /**
     * Request code of the album picker started in onClick and checked in onActivityResult.
     */
    private static final int REQUEST_PICK_IMAGE = 21;
    private            ZXingView scanView;
    private            SettingPrefs         settings;
    private            TextView  titleView;
    private            TextView  albumView;
    /**
     * True from onPause until the delayed restart in the handler runs; tells onResume whether the
     * camera is coming back from a stop.
     */
    private            boolean              paused = false;
    /**
     * Bound to the main looper so the delayed camera start runs on the UI thread; set to null in
     * onDestroy.
     */
    private            Handler              messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Starts the camera and clears paused, so a later resume with no pause in between
            // starts it directly.
            if (msg.what == MSG_START_CAMERA) {
                initCamera();
                paused = false;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        // Added to the application's activity list here and removed again in onDestroy.
        DHTApplication.addActivity(this);

        StatusBarUtil.setTranslucent(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.scan_toolbar);
        titleView = (TextView) findViewById(R.id.scan_toolbar_title);
        albumView = (TextView) findViewById(R.id.scan_toolbar_album);
        albumView.setOnClickListener(this);
        titleView.setText(R.string.scan_qr_code);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.icon_nav_return_left);
        // The action bar title stays empty because the toolbar's own TextView shows the title text
        // set above.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        scanView = (ZXingView) findViewById(R.id.scan_zxing);
        log.debug("onCreate: " + getIntent().getIntExtra("scan", -1));
        settings = DHTApplication.getApp().getPrefs();
        // Stays true for this activity's whole life and is set back to false in onDestroy.
        AnrWatchdog.paused = true;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    protected void onDestroy() {
        // Releases the scanner before the handler is dropped and the activity is unregistered.
        scanView.onDestroy();
        messageHandler = null;
        super.onDestroy();
        DHTApplication.removeActivity(this);
        AnrWatchdog.paused = false;
    }

    @Override
    protected void onPause() {
        // The camera is stopped on every pause, and the flag set next makes onResume delay the
        // restart.
        scanView.stopCamera();
        paused = true;
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("ScanActivity");
    }

    @Override
    protected void onResume() {
        ScanBoxView scanBoxView = scanView.getScanBoxView();
        // The hint comes from the "scan" extra: 1 gives the input-account tip, and any other
        // value, including a missing extra read as -1, gives the auto-create tip.
        String tip = getString(getIntent().getIntExtra("scan", -1) == 1 ? R.string.scan_input_account_tip : R.string.scan_auto_create_account);
        scanBoxView.setQRCodeTipText(tip);
        // QR mode rather than barcode mode, set before the camera starts.
        scanBoxView.setIsBarcode(false);
        // The first resume starts the camera at once; a resume after onPause waits 200 ms, and the
        // handler then clears paused.
        if (!paused) {
            initCamera();
        } else {
            messageHandler.sendEmptyMessageDelayed(MSG_START_CAMERA, 200);
        }
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("ScanActivity");
        super.onResume();
    }

    private void initCamera() {
        log.debug("init camera");
        // Without camera permission nothing is started and the delegate is not set, so no scan
        // result can arrive; the dialog's confirm button requests the permission.
        if (PermissionUtil.hasPermission(Manifest.permission.CAMERA)) {
            scanView.startCamera();
            scanView.startSpotAndShowRect();
            // Registers this activity for the success and open-error callbacks below.
            scanView.setDelegate(this);
        } else {
            LoadingDialog.createDialogWithButtons(this, 1, getString(R.string.dialog_access_request), getString(R.string.dialog_access_request_failed),
                    false, false, new LoadingDialog.ConfirmDialogListener() {
                @Override
                public void onConfirm() {
                    PermissionUtil.requestPermission(ScanActivity.this);
                }

                @Override
                public void onNegativeClick() {

                }
            });
        }
    }

    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {

    }


    /**
     * Called by the scanner with the decoded text. Non-empty text is returned under "scan_result"
     * with RESULT_OK after an optional vibration. Empty text shows a toast and sets
     * RESULT_CANCELED. The activity finishes in both cases.
     */
    @Override
    public void onScanQRCodeSuccess(String result) {
        if (!TextUtils.isEmpty(result)) {
            vibrateIfEnabled();
            setResult(RESULT_OK, new Intent().putExtra("scan_result", result));
        } else {
            ToastUtil.showToast(this, getString(R.string.scan_failure_scan_code), Toast.LENGTH_SHORT);
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private void vibrateIfEnabled() {
        // Vibrates for 200 ms only when the allow-vibrate setting is on; the settings screen's
        // voice-remind switch writes that setting.
        if (settings.getAllowVibrate()) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(200);
        }

    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        ToastUtil.showToast(this, getString(R.string.scan_open_camera_failed), Toast.LENGTH_SHORT);
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the album picker is handled; another request code or a
        // cancelled pick leaves the activity scanning.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK) {
            Bitmap photo = null;
            // The bitmap is read from the returned content URI. When there is no URI, the "data"
            // parcelable in the extras is tried instead. A failed read leaves photo null, which
            // leads to the failure branch below.
            Uri uri = data.getData();
            if (uri != null) {
                try {
                    photo = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    photo = extras.getParcelable("data");
                }
            }

            if (photo != null) {
                // A final copy, so the worker thread can capture the bitmap.
                final Bitmap qrBitmap = photo;
                // syncDecodeQRCode blocks, so decoding runs on its own thread, and a non-empty
                // result is passed back through runOnUiThread.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        final String result = QRCodeDecoder.syncDecodeQRCode(qrBitmap);
                        if (!TextUtils.isEmpty(result)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ScanActivity.this.setResult(RESULT_OK, new Intent().putExtra("scan_result", result));
                                    ScanActivity.this.finish();
                                }
                            });
                        } else {
                            ToastUtil.showToast(ScanActivity.this, getString(R.string.scan_failure_scan_code), Toast.LENGTH_SHORT);
                            ScanActivity.this.setResult(RESULT_CANCELED);
                            ScanActivity.this.finish();
                        }
                    }
                };
                thread.start();

            } else {
                // No bitmap could be obtained, so the activity shows a toast, sets RESULT_CANCELED
                // and finishes.
                ToastUtil.showToast(this, getString(R.string.scan_failure_scan_code), Toast.LENGTH_SHORT);
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Sets the result explicitly before the default back handling finishes the activity.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.scan_toolbar_album) {
            Intent intentPicture = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            intentPicture.setType("image/*");
            startActivityForResult(intentPicture, REQUEST_PICK_IMAGE);
        }
    }
}

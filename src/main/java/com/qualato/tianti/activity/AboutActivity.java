/*
 * Screen that shows the app version and offers three actions through one click handler: checking
 * for an update, uploading the current log file, and revealing a link that opens a group chat. For
 * a log upload, confirmUploadLog stops the log writer, shows the file size and asks the user to
 * confirm. uploadLog then posts the file as multipart form data to the default peer's
 * /userLog/upload endpoint, with a progress dialog, and restarts the writer in its callbacks.
 * serverConfig is set in initData and read by uploadLog. updateChecker is set by a check-update
 * click and read again in onActivityResult for request code 321.
 */
package com.qualato.tianti.activity;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.calrilix.util.ByteUtil;
import com.qualato.tianti.AppResources;
import com.qualato.tianti.bean.PeerBean;
import com.qualato.tianti.core.DHTApplication;
import com.qualato.tianti.log.LogWriter;
import com.qualato.tianti.network.HttpManager;
import com.qualato.tianti.network.ProgressRequestBody;
import com.qualato.tianti.prefs.ServerConfig;
import com.qualato.tianti.storage.ImageUtil;
import com.qualato.tianti.storage.PersistPaths;
import com.qualato.tianti.storage.ToastUtil;
import com.qualato.tianti.storage.UpdateManager;
import com.qualato.tianti.view.LoadingDialog;
import com.daltavo.core.wallet.WalletManager;

import java.io.File;
import java.io.IOException;
import java.sql.Date;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
    private Logger logger = LogManager.getLogger(AboutActivity.class);
    private LinearLayout qqGroupLayout;
    /**
     * Created on each check-update click; onActivityResult reads its apkPath, so it is null until
     * the user has tapped check-update at least once.
     */
    private UpdateManager updateChecker;
    private TextView versionText;
    private ServerConfig serverConfig;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Counts taps on the feedback button; on the third tap it is reset to 0 after the device-id
     * dialog is shown.
     */
    private int feedbackClickCount = 0;

    //upload log file
    private void uploadLog(final File file) {
        // Builds the multipart request, wraps it in ProgressRequestBody so progress reaches the
        // dialog, and sends it asynchronously with enqueue; both OkHttp callbacks run off the main
        // thread, so every UI change is posted back with runOnUiThread.
        final LoadingDialog loadingDialog = LoadingDialog.createHorizontalProgressDialog(this,
                getString(AppResources.StringRes.about_uploading_log), 100, 0);
        loadingDialog.show();
        ProgressRequestBody.UploadProgressListener uploadProgressListener = new ProgressRequestBody.UploadProgressListener() {
            @Override
            public void onProgress(final long currentBytesCount, final long totalBytesCount, boolean done) {
                AboutActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Converts bytes sent to a whole percentage, e.g. 512 of 2048 bytes gives
                        // 1.0f * 512 / 2048 * 100 = 25; the float factor keeps the division from
                        // truncating to 0.
                        int progress = (int) (1.0f * currentBytesCount / totalBytesCount * 100);
                        loadingDialog.updateProgress(progress, totalBytesCount);
                    }
                });
            }
        };

        OkHttpClient client = HttpManager.getHttpClient();

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        // Sends the current wallet account's address as hex so the server can tie the log to an
        // account.
        multipartBuilder.addFormDataPart("address", ByteUtil.toHex(WalletManager.getInstance().getCurrentAccount().getKeyPair().getAddress()));
        // The part uses the file name as both form field name and filename, and a null media type.
        multipartBuilder.addFormDataPart(file.getName(), file.getName(), RequestBody.create(null, file));
        multipartBuilder.setType(MultipartBody.FORM);
        MultipartBody requestBody = multipartBuilder.build();

        ProgressRequestBody uploadBody = new ProgressRequestBody(requestBody, uploadProgressListener);

        Request.Builder requestBuilder = new Request.Builder();
        PeerBean peer = serverConfig.getDefaultPeer();
        // The target host and port come from the default peer in ServerConfig, so serverConfig
        // must already be set by initData.
        requestBuilder.url("http://" + peer.getIp() + ":" + peer.getPort() + "/userLog/upload");
        requestBuilder.post(uploadBody);
        Request request = requestBuilder.build();

        Call call = client.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                AboutActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        logger.debug("log file upload failed", e);
                        ToastUtil.showToast(AboutActivity.this, getString(AppResources.StringRes.about_upload_log_error), Toast.LENGTH_SHORT);
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                            LogWriter.startWorker();
                        }
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the OkHttp thread, because network reads are not
                // allowed on the main thread; only the resulting string is passed to the UI
                // runnable.
                final String responseText = response.body().string();
                AboutActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The outcome is decided by substring matching on the raw response text.
                        // If it contains neither "success" nor "error", no toast is shown, but the
                        // dialog is still dismissed and the writer restarted.
                        if (responseText.contains("success")) {
                            logger.debug("log file upload successful", new Object[0]);
                            // The local log file is deleted only after the server reports success.
                            file.delete();
                            ToastUtil.showToast(AboutActivity.this, getString(AppResources.StringRes.about_upload_log_success), Toast.LENGTH_SHORT);
                        } else if (responseText.contains("error")) {
                            logger.debug("log file upload failed " + responseText);
                            ToastUtil.showToast(AboutActivity.this, getString(AppResources.StringRes.about_upload_log_error), Toast.LENGTH_SHORT);
                        }
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        LogWriter.startWorker();
                    }
                });

            }
        });

    }

    private void confirmUploadLog() {
        // Stops the log writer before its file length is read and before the file is uploaded;
        // each path through the dialog or the upload callbacks restarts it with
        // LogWriter.startWorker.
        LogWriter.shutdown();
        File dir = new File(PersistPaths.cachePath("dht_log"));
        // A java.sql.Date prints as yyyy-mm-dd, so the chosen file is the current day's log in the
        // dht_log cache directory.
        java.util.Date date = new Date(System.currentTimeMillis());
        String dateText = date.toString();
        final File logFile = new File(dir.getPath() + File.separator + dateText + ".log");
        String fileSize = getString(AppResources.StringRes.about_upload_log_file_size) + " " + WalletManager.formatSize(logFile.length());


        // Confirmation dialog whose message is the file size; confirming starts uploadLog with the
        // same file, and declining only restarts the log writer.
        LoadingDialog.createDialog(AboutActivity.this,
                1,
                getString(AppResources.StringRes.about_whether_upload_log),
                fileSize,
                getString(AppResources.StringRes.dialog_positive_ok),
                getString(AppResources.StringRes.dialog_negative_not),
                true,
                false,
                true,
                Gravity.CENTER,
                new LoadingDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        uploadLog(logFile);
                    }

                    @Override
                    public void onNegativeClick() {
                        LogWriter.startWorker();
                    }
                });
    }

    /**
     * Returns true if an activity accepted the deep-link intent, and false if startActivity threw,
     * which the caller turns into a toast.
     */
    public boolean openQq(String key) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        // NEW_TASK lets the target app open in its own task instead of stacking on this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            // 未安装手Q或安装的版本不支持
            return false;
        }
    }

    @Override
    public int getLayoutId() {
        return AppResources.LayoutRes.activity_about;
    }

    @Override
    public void initViews() {
        versionText = (TextView) findViewById(com.qualato.tianti.AppResources.IdRes.about_update_version_text);

        findViewById(com.qualato.tianti.AppResources.IdRes.about_check_update_re).setOnClickListener(this);
        findViewById(com.qualato.tianti.AppResources.IdRes.about_upload_log_button).setOnClickListener(this);
        findViewById(com.qualato.tianti.AppResources.IdRes.about_feedback_button).setOnClickListener(this);

        TextView qqGroupText = (TextView) findViewById(com.qualato.tianti.AppResources.IdRes.about_apply_qq_group_text);
        qqGroupLayout = (LinearLayout) findViewById(com.qualato.tianti.AppResources.IdRes.about_apply_qq_group_linear);
        String applyText = qqGroupText.getText().toString();
        // Finds where the clickable part of the localized text starts, first trying the Chinese
        // word and then the English "click". If neither is present, the index stays -1.
        int index = applyText.indexOf("点");
        if (index == -1) index = applyText.indexOf("click");

        SpannableStringBuilder spanStr = new SpannableStringBuilder(applyText);
        ClickableSpan clickSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                boolean success = openQq("QQ_GROUP_KEY_PLACEHOLDER");
                logger.debug("open qq is success {}", success);
                if (!success) {
                    ToastUtil.showToast(AboutActivity.this, getString(AppResources.StringRes.about_unable_open_qq), Toast.LENGTH_SHORT);
                }
            }
        };
        // All four spans cover the text from the found index to its end, e.g. in "Apply, click
        // here" the index of "click" is 7, so characters 7 to 17 become blue, underlined,
        // clickable and 12dp.
        spanStr.setSpan(new ForegroundColorSpan(Color.BLUE), index, applyText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanStr.setSpan(new UnderlineSpan(), index, applyText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanStr.setSpan(clickSpan, index, applyText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanStr.setSpan(new AbsoluteSizeSpan(12, true), index, applyText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        qqGroupText.setText(spanStr);
        // Without LinkMovementMethod, the ClickableSpan would not receive taps.
        qqGroupText.setMovementMethod(LinkMovementMethod.getInstance());
        qqGroupText.setHighlightColor(Color.TRANSPARENT); //设置点击后的颜色为透明，否则会一直出现高亮

    }

    @Override
    public void initData() {
        // Called by BaseActivity.onCreate after initViews, so versionText already exists when it
        // is set here.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        serverConfig = DHTApplication.getApp().getServerConfig();
        String version = "";
        String packageName = getPackageName();
        PackageManager pm = getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            // If the package lookup fails, version stays an empty string and the text is still
            // set.
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The second format argument adds a development-build marker only when
        // DHTApplication.isDevelopmentBuild() is true.
        versionText.setText(getString(AppResources.StringRes.about_current_version, version, DHTApplication.isDevelopmentBuild() ? "开发测试版" : ""));
    }

    @Override
    public String[] getTitles() {
        return new String[]{getString(AppResources.StringRes.fragment_mine_title), getString(AppResources.StringRes.fragment_mine_about)};
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code is ignored: returning from request 321 always calls install with the APK
        // path from the last update check.
        if (requestCode == 321) {
            UpdateManager.install(AboutActivity.this, null, updateChecker.apkPath);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == AppResources.IdRes.about_upload_log_button) {
            confirmUploadLog();
        } else if (viewId == AppResources.IdRes.about_feedback_button) {
            // Every feedback tap counts, and on the third one the device id is shown in a hint
            // dialog and the count starts again at 0.
            feedbackClickCount += 1;
            if(feedbackClickCount> 2){
                LoadingDialog.createHintDialog(AboutActivity.this, "DeviceId",
                        ImageUtil.getDeviceId(),
                        "OK",
                        true,
                        false);
                feedbackClickCount = 0;
            }
            // The panel is revealed only once, while it is still INVISIBLE; later taps skip the
            // animation.
            if (qqGroupLayout.getVisibility() == View.INVISIBLE) {
                int measuredHeight = qqGroupLayout.getMeasuredHeight();
                // Slides the panel up from one measured height below its final place to its place
                // over 800 ms. setFillAfter keeps the end position, and the panel is made visible
                // as the animation starts so it is not seen before moving.
                TranslateAnimation animation = new TranslateAnimation(0, 0, measuredHeight, 0);
                animation.setDuration(800);
                animation.setFillAfter(true);
                animation.setInterpolator(new AccelerateDecelerateInterpolator());
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        qqGroupLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                qqGroupLayout.startAnimation(animation);
            }
        } else if (viewId == AppResources.IdRes.about_check_update_re) {
            // A new UpdateManager is made per tap and kept in the field so onActivityResult can
            // reach its apkPath; only the no-update case is handled here, with a toast posted to
            // the main thread.
            updateChecker = new UpdateManager(AboutActivity.this);
            updateChecker.checkUpdate(new UpdateManager.UpdateCallback() {
                @Override
                public void onNoUpdate() {
                    AboutActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showToast(AboutActivity.this, getString(AppResources.StringRes.about_latest_version), Toast.LENGTH_SHORT);
                        }
                    });

                }
            });

        }
    }

    @Override
    public void initSdk() {
        // BaseActivity.onCreate calls this right after setContentView, so the activity is
        // registered with the application before views are set up.
        DHTApplication.addActivity(this);

    }

    @Override
    public void releaseSdk() {
        // Called from BaseActivity.onDestroy so the application's activity list drops this
        // instance.
        DHTApplication.removeActivity(this);
    }
}

/*
 * Dialog-style screen shown after a crash that reads the crash log named by the "file_path" extra
 * and lets the user either send it to the server or share it as plain text. onCreate reads the
 * file into logContent, capped at about 40K characters. The exit button calls uploadCrashLog and
 * closes the screen one second after the result; the copy button opens a share chooser and also
 * closes after one second. Pressing back instead ends the whole process. uploadCrashLog is static
 * and reports through the nested UploadCallback, so it can also be called without this screen.
 */
package com.qualato.tianti.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.qualato.tianti.AppResources;
import com.qualato.tianti.cache.ResultCallback;
import com.qualato.tianti.core.DHTApplication;
import com.qualato.tianti.network.FeedbackRequest;
import com.qualato.tianti.network.RequestError;
import com.qualato.tianti.storage.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ErrorDialogActivity extends AppCompatActivity implements View.OnClickListener {
    private static final Logger logger = LogManager.getLogger(ErrorDialogActivity.class);
    private String logContent = "";
    private String logFilePath;
    /**
     * Handler for the main thread, used to delay finish() by one second so the toast can appear
     * first.
     */
    private Handler handler = new Handler();
    private Runnable exitRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_error_dialog);
        // Touches outside the dialog do not close it, so the user must choose an action or press
        // back.
        setFinishOnTouchOutside(false);
        findViewById(AppResources.IdRes.error_dialog_exit).setOnClickListener(this);
        findViewById(AppResources.IdRes.error_dialog_copy).setOnClickListener(this);
        Intent intent = getIntent();
        // When the extra is missing or empty, nothing is read and logContent stays an empty
        // string.
        logFilePath = intent.getStringExtra("file_path");
        if (!TextUtils.isEmpty(logFilePath)) {
            File logFile = new File(logFilePath);
            Log.e("ErrorDialogActivity", "onCreate: " + logFile.length());
            StringBuilder builder = new StringBuilder(1024 * 10);
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(logFile));
                String line;
                // Each line is added with a newline. Reading stops once the text passes 40960
                // characters, so the last line read may go past the limit.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                    builder.append("\n");
                    //错误日志超过40K字符后不再读取
                    if (builder.length() > 1024 * 40)
                        break;
                }
                // Only set after the loop ends; an exception while reading leaves logContent
                // empty.
                logContent = builder.toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException closeError) {
                        closeError.printStackTrace();
                    }
                }
            }
        }

    }


    private void shareLog() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, logContent);
        startActivity(Intent.createChooser(shareIntent, getString(AppResources.StringRes.error_dialog_feedback)));
        ToastUtil.showToast(this, getString(AppResources.StringRes.error_dialog_thanks_feedback), Toast.LENGTH_SHORT);

        // The screen closes one second after the chooser opens, and the log file is deleted at
        // once, since logContent already holds its text.
        handler.postDelayed(exitRunnable, 1000);
        new File(logFilePath).delete();
    }

    /**
     * Closes the screen and then ends the process, so back from this dialog does not return to the
     * app.
     */
    private void exitProcess() {
        finish();
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        exitProcess();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == AppResources.IdRes.error_dialog_exit) {
            // The exit button does not exit at once. It uploads the log, then shows a toast and
            // finishes one second later; the log file is deleted only on success.
            uploadCrashLog(logContent, new UploadCallback() {
                @Override
                public void onSuccess() {
                    ErrorDialogActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showToast(ErrorDialogActivity.this, getString(AppResources.StringRes.about_upload_log_success), Toast.LENGTH_SHORT);
                            new File(logFilePath).delete();
                            handler.postDelayed(exitRunnable, 1000);
                        }
                    });
                }

                @Override
                public void onFailure() {
                    ErrorDialogActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showToast(ErrorDialogActivity.this, getString(AppResources.StringRes.about_upload_log_error), Toast.LENGTH_SHORT);
                            handler.postDelayed(exitRunnable, 1000);
                        }
                    });
                }
            });
        } else if (viewId == AppResources.IdRes.error_dialog_copy) {
            shareLog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Same toast switch as BaseActivity, because this screen extends AppCompatActivity
        // directly.
        ToastUtil.showEnabled = false;
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("ErrorDialogActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("ErrorDialogActivity");
        ToastUtil.showEnabled = true;
    }

    /**
     * Sends the log text as a FeedbackRequest of type "uncaught_exception". The callback may be
     * null, and it is called from the request's callback thread, so callers must post UI work
     * themselves.
     */
    public static void uploadCrashLog(String logContent, final UploadCallback callback) {
        FeedbackRequest request = new FeedbackRequest("uncaught_exception", logContent);

        request.send(new ResultCallback() {
            @Override
            public void onError(RequestError requestError, String message) {
                logger.debug("UncaughtException upload failed " + message);
                if (callback != null) callback.onFailure();
            }

            @Override
            public void onSuccess(Object data) {
                logger.debug("UncaughtException upload success", new Object[0]);
                if (callback != null) callback.onSuccess();
            }
        });
    }


    /**
     * Result of uploadCrashLog; exactly one of the two methods is called per request.
     */
    public interface UploadCallback {
        public void onSuccess();

        public void onFailure();
    }

}

/*
 * Runs the in-app update flow for one activity. checkUpdate asks the server for the latest version
 * and shows a confirm dialog when its code is higher than the installed one. Confirming opens a
 * progress dialog and downloads the APK through OkHttp, with an interceptor that reports progress.
 * The body is saved to a dht folder on external storage and checked for full length and for
 * signatures matching the installed app. It is then handed to the package installer, after asking
 * for the unknown-sources permission on Android 8 and later.
 */
package com.qualato.tianti.storage;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import androidx.core.content.FileProvider;
import android.widget.Toast;

import com.a.a.log.Logger;
import com.a.a.log.LogManager;
import com.qualato.tianti.AppResources;
import com.qualato.tianti.cache.ResultCallback;
import com.qualato.tianti.core.DHTApplication;
import com.qualato.tianti.network.AppUpdateRequest;
import com.qualato.tianti.network.HttpManager;
import com.qualato.tianti.network.ProgressResponseBody;
import com.qualato.tianti.network.ProgressResponseBody.DownloadProgressListener;
import com.qualato.tianti.network.RequestError;
import com.qualato.tianti.view.LoadingDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

/***
 * 应用内更新逻辑封装
 *
 */
public class UpdateManager {


    private static final Logger logger = LogManager.getLogger(UpdateManager.class);
    /**
     * The progress dialog is created when the user confirms the update. progressListener and
     * saveResponse read it from the download thread.
     */
    private LoadingDialog dialog;
    /**
     * Holds the path of the last downloaded APK. installFile sets it before any permission check.
     */
    public String apkPath;
    private Activity activity;

    /**
     * Called from the download thread as bytes arrive, and the percentage is applied on the UI
     * thread. Example: 5,000 of 20,000 bytes gives 25.
     */
    private DownloadProgressListener progressListener = new DownloadProgressListener() {
        @Override
        public void onProgress(final long bytesRead, final long contentLength, final boolean done) {
            if (dialog != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.updateProgress((int) (1.0f * bytesRead / contentLength * 100), contentLength);
                    }
                });
            }
        }
    };

    public UpdateManager(Activity activity) {
        this.activity = activity;
    }


    /**
     * Called when the server's version is not newer, or when the installed version can't be read.
     */
    public interface UpdateCallback {
       public  void onNoUpdate();
    }

    // file为null时按filePath打开安装包
    public static void install(final Activity context, final File file, final String filePath) {
        // getUriForFile needs a FileProvider registered under this authority, which is the package
        // name plus ".fileprovider".
        final String authority = DHTApplication.getApp().getPackageName() + ".fileprovider";
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri dataUri;
                // file takes priority, and filePath is used only when file is null.
                File apkFile = file == null ? new File(filePath) : file;
                // From Android 7, file URIs can't be passed to other apps, so a FileProvider
                // content URI with read permission is used there. Older versions take the file URI
                // directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    dataUri = FileProvider.getUriForFile(context, authority, apkFile);
                } else {
                    dataUri = Uri.fromFile(apkFile);
                }
                i.setDataAndType(dataUri, "application/vnd.android.package-archive");
                context.startActivity(i);
            }
        });
    }

    private void installFile(final File file) {
        apkPath = file.getPath();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //适配安卓8.0，应该在安装前请求权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    // Without the install-unknown-apps permission, the user is sent to that
                    // settings screen with request code 321 and nothing is installed in this pass.
                    // apkPath still holds the file for a later install call.
                    if (!activity.getPackageManager().canRequestPackageInstalls()) {
                        // 跳转到设置中，请求安装未知应用的权限
                        Intent unknownAppSourceIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                        activity.startActivityForResult(unknownAppSourceIntent, 321);
                    } else {
                        install(activity,file, file.getPath());
                    }
                } else {
                    install(activity, file, file.getPath());
                }
            }
        });
    }


    private void saveResponse(final String url, Response resp) {
        ResponseBody body = resp.body();
        // This length is compared after the copy to tell a complete download from a short one.
        final long contentLength = body.contentLength();

        // The APK is saved into a dht folder at the external storage root, and mkdir creates only
        // that last level.
        String dhtPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "dht";
        File dhtPathFile = new File(dhtPath);
        if (!dhtPathFile.exists()) {
            dhtPathFile.mkdir();
        }
        InputStream is = null;
        byte[] buf = new byte[1024 * 10];
        int len = 0;
        FileOutputStream fos = null;
        try {
            // The name is everything from the last slash of the URL onward, so any query string
            // stays part of the name.
            String filename = url.substring(url.lastIndexOf("/"));
            final File file = new File(dhtPathFile.getPath() + File.separator + filename);
            // An earlier download with the same name is replaced, not appended to.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            fos = new FileOutputStream(file);
            long sum = 0;
            is = body.byteStream();
            // Copies in 10 KB chunks. Reading the body wrapped by the download interceptor is what
            // drives progressListener.
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                sum += len;
            }
            fos.flush();
            // The steps after the copy run only while the progress dialog is still showing;
            // otherwise the file stays on disk and is not installed.
            if (dialog.isShowing()) {
                dialog.dismiss();
                // Installs only when the bytes written equal the reported length and the archive's
                // signatures match the running app's. Any other result shows the damaged-file
                // toast.
                if (sum== contentLength && isSignedAsInstalledApp(file)) {
                    installFile(file);
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showToast(activity,activity.getString(AppResources.StringRes.app_update_file_damaged),Toast.LENGTH_SHORT);
                        }
                    });
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while creating or copying the file dismisses the dialog and shows the
            // download-failed toast on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    ToastUtil.showToast(activity, activity.getString(AppResources.StringRes.app_update_download_failed), Toast.LENGTH_SHORT);
                }
            });
        } finally {
            // Both streams are closed whether or not the copy succeeded, and a failure to close is
            // only printed.
            try {
                if (is != null) is.close();
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Accepts the archive only if it names this app's package and its signature set equals the
     * installed app's. The signatures are compared as sets, so order doesn't matter. Missing info,
     * empty signatures or any exception return false.
     */
    private boolean isSignedAsInstalledApp(File apkFile) {
        try {
            PackageManager manager = activity.getPackageManager();
            PackageInfo archiveInfo = manager.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
                return false;
            }
            String packageName = activity.getPackageName();
            if (!packageName.equals(archiveInfo.packageName)) {
                return false;
            }
            PackageInfo installedInfo = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null || installedInfo.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(installedInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void download(final String url, final DownloadProgressListener listener) {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        Request request = requestBuilder.build();
        // A one-off client is derived from the shared HttpManager client, so the progress
        // interceptor applies only to this download.
        HttpManager.getHttpClient().newBuilder()
                .addInterceptor(new Interceptor() { // 初始化一个进度回调的拦截器
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Response originalResponse = chain.proceed(chain.request());
                        // The body is wrapped so every read reports to listener, and saveResponse
                        // later reads this wrapped body.
                        return originalResponse.newBuilder().body(new ProgressResponseBody(originalResponse.body(), listener)).build();
                    }
                })
                .build()
                .newCall(request)
                .enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        ToastUtil.showToast(activity, activity.getString(AppResources.StringRes.app_update_download_failed),Toast.LENGTH_SHORT) ;
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response resp) {
                // saveResponse runs on OkHttp's callback thread, so the whole file copy happens
                // off the UI thread.
                if (resp.isSuccessful()) {
                    saveResponse(url, resp);
                } else {
                    // Non-success responses show the generic update-error text, not the
                    // download-failed text.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            ToastUtil.showToast(activity, activity.getString(AppResources.StringRes.app_update_error),Toast.LENGTH_SHORT);
                        }
                    });
                }
            }
        });
    }


    private void showUpdateDialog(String versionName, String description, final String url) {
        LoadingDialog.createDialogWithButtons(activity, 2, "应用更新", "\n版本："+versionName+"\n\n更新详情：\n" + description, false, false, new LoadingDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm() {
                // dialog is assigned before download starts, and saveResponse and the progress
                // listener read it afterwards.
                dialog = LoadingDialog.createHorizontalProgressDialog(activity, "正在下载，请稍后…", 100, 0);
                dialog.show();

                download(url, progressListener);
            }

            @Override
            public void onNegativeClick() {

            }
        });

    }

    /*
        判断app是否是debug版本
     */
    public static boolean isDebuggable(Context context) {
        // Reads the FLAG_DEBUGGABLE bit of the app's ApplicationInfo, and any exception leaves the
        // result false.
        boolean debuggable = false;

        try {
            ApplicationInfo appinfo = context.getApplicationInfo();
            debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (Exception e) {
        }

        return debuggable;
    }


    /*
    检查更新版本
     */
    public void checkUpdate(final UpdateCallback callback) {
        // An update check is skipped whenever isDevelopmentBuild returns true.
        if (DHTApplication.isDevelopmentBuild()) {
            return;
        }
        AppUpdateRequest<Void> updateRequest = new AppUpdateRequest<Void>(activity) {
            @Override
            public void notifyUpdate(int versionCode, final String versionName, final String description, final String downloadUrl) {
                logger.debug("versionCode is {}, versionName is {}, description is {}, downloadUrl is {}", versionCode, versionName, description, downloadUrl);
                // -1 marks a failed lookup of the installed package. In that case no dialog is
                // shown and the callback reports no update. Example: server 12 and installed 11
                // show the dialog, while a server code of 11 or less calls onNoUpdate.
                int localVersionCode = -1;
                try {
                    PackageManager manager = DHTApplication.getAppContext().getPackageManager();
                    PackageInfo info = manager.getPackageInfo(DHTApplication.getAppContext().getPackageName(), 0);
                    localVersionCode = info.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                if (localVersionCode != -1 && versionCode > localVersionCode) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showUpdateDialog(versionName, description, downloadUrl);
                        }
                    });
                    return;
                } else {
                    if (callback != null) {
                        callback.onNoUpdate();
                    }

                }

            }
        };
        // Both handlers shown here do nothing, so a request error leads neither to the dialog nor
        // to onNoUpdate from this code.
        updateRequest.send(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void value) {
            }

            @Override
            public void onError(RequestError requestError, String errorMessage) {

            }
        });


    }


}

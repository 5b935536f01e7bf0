/*
 * Asks the server for the latest app version and hands the reply to notifyUpdate. It posts the
 * installed version name. BaseRequest does the sending, signing and peer retries, buildParams
 * supplies the request data, and handleData receives the reply's data object. The download link is
 * built from the configured default peer, not from the peer that answered.
 */
package com.qualato.tianti.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.qualato.tianti.bean.PeerBean;
import com.qualato.tianti.core.DHTApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdateRequest<T> extends BaseRequest{
    private static final Logger logger = LogManager.getLogger(AppUpdateRequest.class);
    private Context context;

    public AppUpdateRequest(Context context) {
        this.context = context;
    }

    @Override
    protected String getPath() {
        return "appVersion/latest";
    }

    @Override
    protected void handleData(JSONObject dataJson) {
        try{
            PeerBean defaultPeer  = DHTApplication.getApp().getServerConfig().getDefaultPeer();

                logger.debug("App update request is ", dataJson.toString());
                String versionName = dataJson.getString("version_name");
                int versionCode = dataJson.getInt("version_code");
                String description = dataJson.getString("description");
                String url = dataJson.getString("url");
                notifyUpdate(versionCode,versionName, description, "http://"+defaultPeer.getIp()+":"+defaultPeer.getPort()+"/"+url);

        }catch (Throwable e){
            // rethrow lets a checked JSONException escape without being declared, so
            // BaseRequest.onResponse catches it and reports CLIENT_ERROR.
            throw rethrow(e);
        }
    }

    @Override
    protected JSONObject buildParams() throws JSONException {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        String versionName = null;
        try {
            // If the package lookup fails, the version name stays null and is still sent.
            info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        JSONObject postData = new JSONObject();
        postData.put("version_name", versionName);
        logger.debug("version_name is {}", versionName);

        return postData;
    }

    /**
     * Receives the new version code, name, description and full download URL from handleData; the
     * body here does nothing.
     */
    public void notifyUpdate(int newVersionCode,String versionName, String description, String apkUrl) {
    }

    // Rethrows checked exceptions without declaring them
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        // The cast is unchecked because E is erased, so the throwable is thrown as it is; the
        // RuntimeException return type only lets callers write throw rethrow(e).
        throw (E) thrown;
    }
}

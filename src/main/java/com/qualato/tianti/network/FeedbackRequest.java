/*
 * Uploads an error report of a given type and message, together with the app version code and the
 * current account's address in hex. BaseRequest signs and sends it. handleData reports success
 * only when the reply's result field is the string success.
 */
package com.qualato.tianti.network;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.calrilix.util.ByteUtil;
import com.daltavo.core.wallet.WalletManager;
import com.qualato.tianti.core.DHTApplication;

import org.json.JSONException;
import org.json.JSONObject;

//反馈错误日志
public class FeedbackRequest extends BaseRequest {
    private String type;
    private String errorMessage;
    private static Logger logger = LogManager.getLogger(FeedbackRequest.class);

    public FeedbackRequest(String errType, String errMessage){
        type = errType;
        errorMessage = errMessage;
    }

    @Override
    protected String getPath() {
        return "errorLog/upload";
    }

    @Override
    protected void handleData(JSONObject dataJson) {
        try{
            logger.debug("feedback success response is {}", dataJson.toString());
            // Any other result, or a missing one, produces no callback at all.
            if(dataJson.has("result") && dataJson.getString("result").equals("success"))
            notifySuccess(null);
        }catch (Throwable e){
            throw rethrow(e);
        }

    }

    @Override
    protected JSONObject buildParams() throws JSONException {
        PackageManager manager = DHTApplication.getAppContext().getPackageManager();
        // -1 marks a failed package lookup.
        int versionCode = -1;
        try {
            PackageInfo info = manager.getPackageInfo(DHTApplication.getAppContext().getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // When the version code is unknown, buildParams returns null instead of a payload.
        if(versionCode > 0) {
            JSONObject postData = new JSONObject();
            postData.put("version_code", versionCode);
            // Requires a current account. A NullPointerException here is thrown inside
            // sendToPeer's try and reported as CLIENT_ERROR.
            byte[] addressBytes = WalletManager.getInstance().getCurrentAccount().getKeyPair().getAddress();
            String address = ByteUtil.toHex(addressBytes);
            postData.put("address", address);
            postData.put("type", type);
            postData.put("error", errorMessage);

            return postData;
        }
        return null;
    }

    // Rethrows checked exceptions without declaring them
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

}

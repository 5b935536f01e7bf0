/*
 * Fetches the server's latest block height and time, returned as a string map with keys index and
 * blockTime. It posts no request data, so buildParams returns null.
 */
package com.qualato.tianti.network;

import com.a.a.log.LogManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LatestBlockRequest extends BaseRequest<Map<String, String>> {
    private com.a.a.log.Logger logger = LogManager.getLogger(LatestBlockRequest.class);

    @Override
    protected String getPath() {
        return "block/latest";
    }

    @Override
    protected void handleData(JSONObject dataJson) {
        try{
            Map<String, String> targetMap = new HashMap<>();
            int index = dataJson.getInt("index");
            // When blockTime is missing from the reply, the device's current time in milliseconds
            // is used instead. A missing index is rethrown and reported by BaseRequest as
            // CLIENT_ERROR.
            long blockTime = dataJson.has("blockTime")?dataJson.getLong("blockTime"):System.currentTimeMillis();
            targetMap.put("blockTime", String.valueOf(blockTime));
            targetMap.put("index", String.valueOf(index));
            notifySuccess(targetMap);
        }catch(Throwable e){
            throw rethrow(e);
        }

    }

    @Override
    protected JSONObject buildParams() {
        return null;
    }

    // Rethrows checked exceptions without declaring them
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}

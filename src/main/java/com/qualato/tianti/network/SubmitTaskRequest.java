/*
 * Posts a finished task to the task/submit endpoint and turns the numeric reply code into one
 * success or error callback. buildParams sends the index, Base64 metadata and reward, IP and port.
 * handleData records the code for taskId in taskStore before interpreting it. A positive code
 * means another submitter was earlier by that many milliseconds. Zero, or a true result, means
 * success. Negative ranges map to client or server errors.
 */
package com.qualato.tianti.network;

import android.util.Base64;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.qualato.tianti.cache.DailyStatsRepository;
import com.qualato.tianti.database.TorrentDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitTaskRequest extends BaseRequest {
    private final long taskIndex;
    private final byte[] metadata;
    private final String ip;
    private final int port;
    private final byte[] reward;
    private final DailyStatsRepository taskStore;
    private String taskId;
    private Logger logger = LogManager.getLogger(SubmitTaskRequest.class);

    public SubmitTaskRequest(long taskIndex, byte[] metadata, byte[] reward, String ip, int port, String taskId) {
        this.taskIndex = taskIndex;
        this.metadata = metadata;
        this.ip = ip;
        this.port = port;
        this.reward = reward;
        // The store is taken from the database singleton once, at construction.
        taskStore = TorrentDatabase.getInstance().getTorrentDao();
        this.taskId = taskId;
    }


    @Override
    protected String getPath() {
        return "task/submit";
    }

    @Override
    protected void handleData(JSONObject json) {
        logger.debug("parserResponse: " + json.toString());
        // optLong yields 0 when code is absent, which the branch below treats as success.
        long code = json.optLong("code");
        boolean result = json.optBoolean("result");
        // The state is written before branching, so every reply, failures included, updates the
        // stored row.
        taskStore.updateState(taskId, code);
        if (code > 0) {
            // a positive code is the delay in milliseconds behind the submitter that won
            RequestError errorCode;
            String errorMsg = "";
            if (code > 60 * 1000) {
                // For example, code 125,400 rounds to 125 s, which is shown as 2 min 5 s.
                int secs = Math.round(code/1000f);
                errorMsg = "被人捷足先登 慢了" + (int)(secs/60f) + "min" + (secs - 60 * (int)(secs/60f)) + "s";
                errorCode = RequestError.SERVER_ERROR;
            } else if (code > 1000) {
                // Covers 1,000 < code <= 60,000 in whole seconds. For example, 2,600 rounds to 3
                // s.
                long secs = Math.round(code/1000f);
                errorMsg = "被人捷足先登 慢了" + secs + "s";
                errorCode = RequestError.SERVER_ERROR;
            } else {
                errorMsg = "被人捷足先登 慢了" + code + "ms";
                errorCode = RequestError.SERVER_ERROR;
            }
            notifyError(errorCode, errorMsg);
        } else {
            // A negative code still counts as success when result is true.
            if (code == 0 || result) {
                notifySuccess(null);
            } else {
                RequestError errorCode;
                String errorMsg = "";
                // -1..-5 is a client error, -6..-10 and -11..-20 are server errors, and anything
                // below -20 returns with no callback at all.
                if (code >= -5) {
                    errorCode = RequestError.CLIENT_ERROR;
                    if (code == -1) errorMsg = "上传失败";
                    else errorMsg = "客户端错误";
                } else if (code >= -10) {
                    errorCode = RequestError.SERVER_ERROR;
                    if (code == -6) errorMsg = "任务检查不合格";
                    else errorMsg = "服务端错误";
                } else if (code >= -20) {
                    errorCode = RequestError.SERVER_ERROR;
                    if (code == -11) errorMsg = "任务过期";
                    else if (code == -12) errorMsg = "任务错误";
                    else if (code == -13) errorMsg = "奖励错误";
                    else errorMsg = "区块链内错误";
                } else {
                    return;
                }
                notifyError(errorCode, errorMsg);
            }
        }
    }

    @Override
    protected JSONObject buildParams() throws JSONException {
        JSONObject body = new JSONObject();
        body.put("index", taskIndex);
        // Base64.DEFAULT inserts line breaks into longer output, and they are sent as is.
        String metadataString = Base64.encodeToString(metadata, Base64.DEFAULT);
        body.put("metadata", metadataString);
        String rewardString = Base64.encodeToString(reward, Base64.DEFAULT);
        body.put("reward", rewardString);
        body.put("ip", ip);
        body.put("port", port);
        return body;
    }
}

/*
 * Base for JSON requests sent to server peers. send tries the default peer first; after each
 * failure it takes the next peer from the prepared list until the list is empty. sendToPeer wraps
 * the subclass's buildParams output in a signed envelope and posts it to the subclass's getPath.
 * The request object is itself the OkHttp callback, so onResponse and onFailure run on an OkHttp
 * thread and share the peers list, currentPeer and the stored ResultCallback. Subclasses parse the
 * reply's data object in handleData and report through notifySuccess or notifyError.
 */
package com.qualato.tianti.network;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.calrilix.util.ByteUtil;
import com.daltavo.core.wallet.WalletManager;
import com.daltavo.core.wallet.Address;
import com.qualato.tianti.bean.PeerBean;
import com.qualato.tianti.cache.ResultCallback;
import com.qualato.tianti.core.DHTApplication;
import com.qualato.tianti.prefs.ServerConfig;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRequest<T> implements Callback {
    private Logger logger = LogManager.getLogger(BaseRequest.class);
    private ServerConfig serverConfig;
    /**
     * Null until send runs. It stays null when only sendToPeer is used, and onFailure reads that
     * as a request with no peers to retry.
     */
    private List<PeerBean> peers;
    /**
     * Set only when a peer is taken from the list. The first attempt, to the default peer, leaves
     * it null.
     */
    private PeerBean currentPeer;
    /**
     * Kept across retries, because a later send or sendToPeer with a null callback keeps the
     * earlier one.
     */
    private ResultCallback<T> callback;

    protected abstract JSONObject buildParams() throws JSONException;

    protected abstract String getPath();

    protected abstract void handleData(JSONObject dataJson);

    protected final void notifySuccess(T result){
        if(callback != null){
            callback.onSuccess(result);
        }
    }

    protected final void notifyError(RequestError error, String msg){
        if(callback != null){
            callback.onError(error, msg);
        }
    }

    public BaseRequest(){
        serverConfig = DHTApplication.getApp().getServerConfig();
    }


    @Override
    public void onResponse(Call call, Response response) {
        // 206 is accepted as success alongside 200.
        if (response.code() == 200 || response.code() == 206) {
            if (currentPeer != null) {
                // Remembers the list peer that answered as the protocol server.
                DHTApplication.getApp().getServerConfig().saveProtocolServer(currentPeer.getIp(), currentPeer.getPort());
            }
            try {
                String jsonStr = response.body().string();
                logger.debug("receive:{}", jsonStr);
                JSONObject reply = new JSONObject(jsonStr);
                // A top-level error field takes priority over data. Its text goes to onError as
                // SERVER_ERROR, and handleData is not called.
                if (reply.has("error")) {
                    if (callback != null) {
                        callback.onError(RequestError.SERVER_ERROR, reply.getString("error"));
                    }
                    return;
                }
                if (reply.has("data")) {
                    handleData((JSONObject) reply.get("data"));
                } else {
                    notifyError(RequestError.SERVER_ERROR, "no_data");
                }
            } catch (Exception e) {
                // Covers unreadable bodies, malformed JSON, a data field that is not an object,
                // and any exception rethrown from handleData; all of them are reported as
                // CLIENT_ERROR.
                logger.debug("", e);
                notifyError(RequestError.CLIENT_ERROR, e.getMessage());
            }
        } else {
            // Any other status code goes down the same retry path as a network failure.
            onFailure(call, new IOException());
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        logger.info("onFailure", e);
        // With no peer list, the request was sent by sendToPeer alone, so there is nothing to
        // retry.
        if (peers == null) {
            notifyError(RequestError.NET_ERROR, e.toString());
        } else if (peers.size() != 0) {
            // Retries with the next peer. send removes that peer from the list, so retries stop
            // once the list is empty.
            send(callback);
        } else {
            notifyError(RequestError.ALL_NODE_ERROR, e.toString());
        }
    }

    public void send(ResultCallback<T> callback) {
        // Requests are refused while a VPN is running, and the refusal is reported straight to the
        // given callback.
        if (DHTApplication.isVpnRunning()) {
            logger.debug("postSend_failed vpn is running");
            callback.onError(RequestError.NET_ERROR,"当前是VPN网络");
            return;
        }
        logger.debug("postSend_success");
        if (callback != null) {
            this.callback = callback;
        }
        // On the first call, the prepared peers are loaded but the request goes to the default
        // peer without removing anything from the list, so only retries consume the list. Example:
        // with peers [A, B], the calls go to the default peer, then A, then B, then
        // ALL_NODE_ERROR.
        if (peers == null) {
            peers = serverConfig.getPreparedPeers();
            // An empty prepared list falls through to the ALL_NODE_ERROR report below without any
            // network call.
            if (peers.size() != 0) {
                PeerBean defaultPeer = serverConfig.getDefaultPeer();
                sendToPeer(defaultPeer, null);
                logger.debug("jdoe_default_host:{}", serverConfig.getProtocolServerHost());
                return;
            }
        } else if (peers.size() > 0) {
            // Each retry removes the peer at the front of the list and remembers it so onResponse
            // can save it.
            currentPeer = peers.remove(0);
            sendToPeer(currentPeer,null);
            return;
        }
        //all failed
        notifyError(RequestError.ALL_NODE_ERROR, "节点失效");
    }

    public void sendToPeer(PeerBean peer, ResultCallback<T> callback){
        if(DHTApplication.isVpnRunning()){
            logger.debug("postSend_failed vpn is running");
            callback.onError(RequestError.NET_ERROR,"当前是VPN网络");
            return;
        }
        logger.debug("postSend_success");
        try {
            if (callback != null) {
                this.callback = callback;
            }
            JSONObject envelope = new JSONObject();
            // The id is a random 6-character string and version is fixed at 1. The account is
            // empty when no wallet account is current.
            envelope.put("id", RandomUtil.generateRandomString());
            envelope.put("version", "1");
            Address currentAccount = WalletManager.getInstance().getCurrentAccount();
            String addressStr = "";
            String sign = "";
            if(currentAccount != null){
                addressStr = currentAccount.getAddress();
            }
            envelope.put("account", addressStr);
            // buildParams runs here, inside the try, so a JSONException or runtime exception from
            // it is reported as CLIENT_ERROR and nothing is sent.
            envelope.put("data", buildParams());
            String jsonStr = envelope.toString();

            // The signature covers the exact UTF-8 bytes of the serialized envelope, so the body
            // must be posted as this same string. Without an account, the sign header is empty.
            if(currentAccount != null){
                byte[] content = jsonStr.getBytes(Charset.forName("utf-8"));
                byte[] passKey = DHTApplication.getApp().getKeyStore().getPassKey();
                byte[] signature = currentAccount.getKeyPair().sign(passKey, content);
                sign = ByteUtil.toHex(signature);
            }
            String urlStr = "http://" + peer.getIp() + ":" + peer.getPort() + "/" + getPath();
            logger.debug("send:{} url:{}", urlStr, jsonStr);
            // Posting is asynchronous; this object receives the result later in onResponse or
            // onFailure.
            HttpManager.getInstance().postJson(urlStr, jsonStr, sign, this);
        } catch (Exception e) {
            logger.debug("", e);
            notifyError(RequestError.CLIENT_ERROR, e.toString());
        }
    }
}

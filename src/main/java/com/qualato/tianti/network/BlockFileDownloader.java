/*
 * Downloads one cached block file as raw bytes over a plain HTTP GET. fetchBlock tries the default
 * peer first and then, after each failure, the next peer removed from the prepared list, as
 * BaseRequest does; requestFromPeer targets one peer directly. The object is its own OkHttp
 * callback, so results arrive on an OkHttp thread and reach the stored ResultCallback.
 */
package com.qualato.tianti.network;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.qualato.tianti.bean.PeerBean;
import com.qualato.tianti.cache.ResultCallback;
import com.qualato.tianti.core.DHTApplication;
import com.qualato.tianti.prefs.ServerConfig;

import java.io.IOException;
import java.util.List;

/**
 * 本地区块文件下载
 */
public class BlockFileDownloader implements Callback {
    private Logger logger = LogManager.getLogger(BlockFileDownloader.class);
    private final ServerConfig serverConfig;
    /**
     * A file number, not a block height; getBlockPath turns it into the resource path.
     */
    private int blockIndex;
    private List<PeerBean> peers;
    private PeerBean currentPeer;
    private ResultCallback<byte[]> callback;

    public BlockFileDownloader(int blockIndex) {
        this.blockIndex = blockIndex;
        serverConfig = DHTApplication.getApp().getServerConfig();
    }

    /**
     * Pads the index to nine digits and splits it into three-digit groups. Example: 1234567
     * becomes 001234567, giving 001/001-234/dht-001-234-567.blk, and index 2 gives
     * 000/000-000/dht-000-000-002.blk.
     */
    public String getBlockPath(int index) {
        String padded = String.format("%09d", index);
        int length = padded.length();
        String topDir = padded.substring(0, length - 6);
        String subDir = topDir + "-" + padded.substring(length - 6, length - 3);
        String filename = subDir + "-" + padded.substring(length - 3, length);
        return topDir + "/" + subDir + "/dht-" + filename + ".blk";
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (response.code() == 200 || response.code() == 206) {
            // The whole body is read into memory before the callback runs. Any status other than
            // 200 or 206 goes through onFailure.
            callback.onSuccess(response.body().bytes());
        } else {
            onFailure(call, new IOException());
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // No list means requestFromPeer was called on its own, so there is nothing to retry.
        if(peers == null){
            callback.onError(RequestError.NET_ERROR, e.toString());
        }else if(peers.size() != 0){
            fetchBlock(null);
        }else {
            //all failed
            callback.onError(RequestError.ALL_NODE_ERROR, e.toString());
        }
    }

    public void fetchBlock(ResultCallback<byte[]> callback){
        if(callback != null){
            this.callback = callback;
        }
        // The default peer is tried first and is not removed from the list; list peers are used
        // only on retries.
        if(peers == null){
            peers = serverConfig.getPreparedPeers();
            if(peers.size() != 0){
                PeerBean peerBean = serverConfig.getDefaultPeer();
                currentPeer = peerBean;
                requestFromPeer(peerBean,null);
                return;
            }
        }else if(peers.size() > 0){
            currentPeer = peers.remove(0);
            requestFromPeer(currentPeer,null);
            return;
        }
        //all failed
        callback.onError(RequestError.ALL_NODE_ERROR, "节点失效");
    }

    public void requestFromPeer(PeerBean peer, ResultCallback<byte[]> callback){
        if(callback != null){
            this.callback = callback;
        }
        String urlStr = "http://" + peer.getIp() + ":" + peer.getPort() + "/resource/blocks-cache/" + getBlockPath(blockIndex);
        logger.debug("jdoe download block file url:{}", urlStr);
        Request  request = new Request.Builder().url(urlStr).build();
        // enqueue returns at once, and the result comes back through onResponse or onFailure.
        HttpManager.getHttpClient().newCall(request).enqueue(this);
    }
}

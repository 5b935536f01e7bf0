/*
 * Brings the local chain up towards a known top height by repeatedly fetching either a block file
 * or the single next block. startSync reads the chain height and picks the mode, and each
 * successful import calls startSync again. The loop ends only when the server answers a block
 * request with the error text index_error, or when something fails. When every configured peer
 * fails, a DHT peer search runs on a new thread and the first peer found is sent the same request
 * with the stored callbacks, which are fields shared by these steps.
 */
package com.qualato.tianti.network;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.daltavo.core.transaction.api.Chain;
import com.daltavo.core.wallet.WalletManager;
import com.qualato.tianti.bean.PeerBean;
import com.qualato.tianti.cache.PeerSearchListener;
import com.qualato.tianti.cache.ResultCallback;
import com.qualato.tianti.core.DHTApplication;
import com.qualato.tianti.core.DhtPeerSearcher;

public class BlockDownloader {
    private Logger logger = LogManager.getLogger(BlockDownloader.class);
    /**
     * Last imported height, refreshed from the chain at each startSync.
     */
    private int currentIndex;
    /**
     * Top height given by the caller. It only decides whether a whole block file is worth
     * downloading.
     */
    private int maxIndex;
    private ResultCallback callback;
    /**
     * Guards each search so that only the first found peer is used, or only one timeout is
     * reported.
     */
    private boolean peerFound;
    /**
     * True only while a downloaded block file is being imported.
     */
    private boolean downloading = false;
    private ResultCallback indexCallback;
    private ResultCallback<byte[]> blockCallback;

    public BlockDownloader(int maxIndex, int currentIndex){
        this.maxIndex = maxIndex;
        this.currentIndex = currentIndex;
    }

    private void requestBlockUpdate(final int index){
        BlockUpdateRequest updateRequest = new BlockUpdateRequest(index);
        indexCallback = new ResultCallback() {
            @Override
            public void onError(RequestError error, String msg) {
                // BaseRequest passes the server's error text on as msg, and index_error is taken
                // as having reached the top, so the sync reports success with null.
                if("index_error".equals(msg)){
                    callback.onSuccess(null);
                    return;
                }
                // When all configured peers fail, the code falls back to a DHT search. The retry
                // asks for currentIndex + 1, which is this same index.
                if(error == RequestError.ALL_NODE_ERROR){
                    syncInBackground(false);
                    return;
                }
                callback.onError(error, msg);
            }

            @Override
            public void onSuccess(Object obj) {
                logger.debug("jdoe_update_blockchain_by_block:{}", index);
                // The block is imported; start over from the new chain height.
                startSync(null);
            }
        };
        updateRequest.send(indexCallback);
    }

    private void downloadBlockFile(final int fileIndex) {
        final long downloadFileBeginTime = System.currentTimeMillis();
        blockCallback = new ResultCallback<byte[]>() {
            @Override
            public void onError(RequestError error, String msg) {
                // When all configured peers fail to serve the file, the file request is retried
                // through a DHT search.
                if(error == RequestError.ALL_NODE_ERROR){
                    syncInBackground(true);
                    return;
                }
                callback.onError(error, msg);
            }

            @Override
            public void onSuccess(byte[] fullBlocks) {
                try {
                    downloading = true;
                    // The timings are only logged.
                    long downloadUseTime = System.currentTimeMillis() - downloadFileBeginTime;
                    logger.debug("downloadFile use time:{}", downloadUseTime);
                    Chain chain = WalletManager.getInstance().getChain();
                    long bufferBeginTime = System.currentTimeMillis();
                    // Any exception during import clears the flag and ends the sync with
                    // CLIENT_ERROR.
                    chain.importBlockFile(fullBlocks);
                    long loadFileUseTime = System.currentTimeMillis() - bufferBeginTime;
                    logger.debug("loadFile use time:{}", loadFileUseTime);
                    downloading = false;
                    startSync(null);
                } catch (Exception e) {
                    downloading = false;
                    logger.debug("", e);
                    callback.onError(RequestError.CLIENT_ERROR, e.toString());
                }
            }
        };
        new BlockFileDownloader(fileIndex).fetchBlock(blockCallback);
    }

    private void syncInBackground(final boolean fileMode){
        // The search runs on its own thread, apart from the OkHttp callback thread that reported
        // the failure.
        new Thread(){
            @Override
            public void run() {
                searchNodes(fileMode);
            }
        }.start();
    }

    private void searchNodes(final boolean fileMode){
        final long searchBeginTime = System.currentTimeMillis();
        // Reset for each search; onPeerFound and onStatusUpdate both read and set it.
        peerFound = false;
        logger.debug("research nodes");
        DhtPeerSearcher.getInstance().searchPeers(true, new PeerSearchListener() {
            @Override
            public void onPeerFound(PeerBean peer) {
                if (!peerFound) {
                    //结果回调处理在sync方法中传入的callback中处理
                    if (fileMode) {
                        // Uses the same file index that startSync computes; for example,
                        // currentIndex 199 gives file 2. The result reaches the callback from the
                        // failed attempt.
                        new BlockFileDownloader((currentIndex + 1) / 100).requestFromPeer(peer, blockCallback);
                    } else {
                        new BlockUpdateRequest(currentIndex + 1).sendToPeer(peer, indexCallback);
                    }
                    // The found peer is saved as the protocol server so later requests try it.
                    DHTApplication.getApp().getServerConfig().saveProtocolServer(peer.getIp(), peer.getPort());
                    peerFound = true;
                }
            }

            @Override
            public void onStatusUpdate(int requestNum, int responseNum, int queueSize, int matchNum) {
                // After 20 seconds with no peer, NET_ERROR is reported once. The check runs only
                // when the searcher reports a status.
                if (!peerFound && System.currentTimeMillis() - searchBeginTime > 20000) {
                    callback.onError(RequestError.NET_ERROR, "搜索不到可用节点");
                    peerFound = true;
                }
            }
        }, null);
    }

    public boolean isDownloading(){
        return downloading;
    }

    /**
     * Returns without calling any callback when a VPN is running.
     */
    public void startSync(ResultCallback callback){
        if(DHTApplication.isVpnRunning()){
            logger.debug("download failed,VPN is running");
            return;
        }
        if(callback != null){
            this.callback = callback;
        }
        currentIndex = WalletManager.getInstance().getChain().getHeight();
        // File mode is used only when the next height is a multiple of 100 and at least 100 blocks
        // remain; the file index is that height divided by 100. Example: height 199 with maxIndex
        // 350 gives 200 % 100 == 0 and 151 >= 100, so file 2 is fetched. Height 200 fetches block
        // 201 alone.
        if(((currentIndex + 1)%100)==0 && maxIndex - currentIndex >= 100){
            downloadBlockFile((currentIndex+1)/100);
        }else {
            requestBlockUpdate(currentIndex + 1);
        }
    }
}

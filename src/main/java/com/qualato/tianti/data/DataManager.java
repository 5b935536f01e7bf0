package com.qualato.tianti.data;

import com.qualato.tianti.database.TorrentDatabase;

/**
 * Figures about the user's miner drawn from the local records.
 */
public class DataManager {
    /**
     * Single instance made at class load; MinerInfo keeps no state.
     */
    private static final DataManager instance = new DataManager();
    private final MinerInfo minerInfo = new MinerInfo();

    public static DataManager getInstance() {
        return instance;
    }

    public MinerInfo getMinerInfo() {
        return minerInfo;
    }

    public static class MinerInfo {
        /**
         * One extra dig thread for each account this address has invited.
         */
        public int getExtraThreadCount(byte[] address) {
            // A fresh count from the database on every call; nothing is cached.
            return TorrentDatabase.getInstance().getRewardDao().getRewardCount(address);
        }
    }
}

package com.qualato.tianti.cache;

import com.qualato.tianti.bean.RecordDetailsBean;

import java.util.ArrayList;

/**
 * Records transfers and sums flow per block hash, by block index or by time.
 */
public interface FlowCalculator {
    void saveReward(byte[] protectKey, byte[] account, byte[] sign, long blockHash, int blockIndex, long flow);
    int getRewardCount(byte[] blockHash);
    long getRewardByBlock(byte[] blockHash, int blockIndex);
    long getTodayReward(byte[] blockHash, long timeStamp);
    ArrayList<RecordDetailsBean> getRewardRecords(byte[] blockHash, long time, long flow);
}

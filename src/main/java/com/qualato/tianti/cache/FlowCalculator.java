package com.qualato.tianti.cache;

import com.qualato.tianti.bean.RecordDetailsBean;

import java.util.ArrayList;

/**
 * Records rewards and sums them per parent address, by block index or by time.
 */
public interface FlowCalculator {
    void saveReward(byte[] metaHash, byte[] childAddress, byte[] parentAddress, long createTime, int blockIndex, long reward);
    int getRewardCount(byte[] parentAddress);
    long getRewardByBlock(byte[] parentAddress, int blockIndex);
    long getTodayReward(byte[] parentAddress, long timeStamp);
    ArrayList<RecordDetailsBean> getRewardRecords(byte[] parentAddress, long startTime, long endTime);
}

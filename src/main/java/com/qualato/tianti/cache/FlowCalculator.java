package com.qualato.tianti.cache;

import com.qualato.tianti.bean.RecordDetailsBean;

import java.util.ArrayList;

/**
 * Records transfers and sums flow per block hash, by block index or by time.
 */
public interface FlowCalculator {
    void recordTransfer(byte[] protectKey, byte[] account, byte[] sign, long blockHash, int blockIndex, long flow);
    int getCount(byte[] blockHash);
    long getFlowByIndex(byte[] blockHash, int blockIndex);
    long getFlowByTime(byte[] blockHash, long timeStamp);
    ArrayList<RecordDetailsBean> getDetails(byte[] blockHash, long time, long flow);
}

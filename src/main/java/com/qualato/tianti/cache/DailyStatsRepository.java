package com.qualato.tianti.cache;

import com.qualato.tianti.bean.RecordBean;
import com.qualato.tianti.bean.RecordDetailsBean;
import com.qualato.tianti.bean.RecordItemBean;

import java.util.ArrayList;

/**
 * Per-day flow and transaction records, filtered by account or by a time range.
 */
public interface DailyStatsRepository {
    void updateFlow(String state, long torrentBean);
    void insertRecord(String account, String time, int eachTime, long transferTime, long flow, long serialNum, long limit, long tally);
    void insertTransaction(String account, byte[] out, int serialNum, long transTime, long transfer);
    long[] getTimestamps();
    long[] getTimestamps(String account);
    ArrayList<RecordItemBean> getItems();
    ArrayList<RecordBean> getRecords(String account);
    /**
     * Returns the details whose time lies between startTime and endTime.
     */
    ArrayList<RecordDetailsBean> queryDetails(long startTime, long endTime);
}

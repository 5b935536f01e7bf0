package com.qualato.tianti.cache;

import com.qualato.tianti.bean.RecordBean;
import com.qualato.tianti.bean.RecordDetailsBean;
import com.qualato.tianti.bean.RecordItemBean;

import java.util.ArrayList;

/**
 * Per-day flow and transaction records, filtered by account or by a time range.
 */
public interface DailyStatsRepository {
    void updateState(String state, long torrentBean);
    void insertRecord(String account, String time, int eachTime, long transferTime, long flow, long serialNum, long limit, long tally);
    void updateFlowAndState(String account, byte[] out, int serialNum, long transTime, long transfer);
    long[] getSummary();
    long[] getDayStats(String account);
    ArrayList<RecordItemBean> getDayItems();
    ArrayList<RecordBean> getRecordsByDay(String account);
    /**
     * Returns the details whose time lies between startTime and endTime.
     */
    ArrayList<RecordDetailsBean> queryFlowDetails(long startTime, long endTime);
}

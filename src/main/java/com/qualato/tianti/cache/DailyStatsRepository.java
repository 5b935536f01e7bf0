/*
 * Writes are keyed by torrent hash and update a record's state, flow or both. Reads return overall
 * totals, one day's totals, day summary rows, one day's torrent rows, or detail beans within a
 * time range.
 */
package com.qualato.tianti.cache;

import com.qualato.tianti.bean.RecordBean;
import com.qualato.tianti.bean.RecordDetailsBean;
import com.qualato.tianti.bean.RecordItemBean;

import java.util.ArrayList;

/**
 * Per-day flow and transaction records, filtered by day or by a time range.
 */
public interface DailyStatsRepository {
    void updateState(String torrentHash, long state);
    void insertRecord(String torrentHash, String torrentName, int underIndex, long torrentTime, long flow, long state, long size, long count);
    /**
     * The records are keyed by a hash string, while the address here is passed as raw bytes.
     */
    void updateFlowAndState(String torrentHash, byte[] address, int underIndex, long torrentTime, long flow);
    /**
     * The long[] results carry no field names; what each position holds is set by the implementing
     * class.
     */
    long[] getSummary();
    long[] getDayStats(String day);
    ArrayList<RecordItemBean> getDayItems();
    ArrayList<RecordBean> getRecordsByDay(String day);
    ArrayList<RecordDetailsBean> queryFlowDetails(long startTime, long endTime);
}

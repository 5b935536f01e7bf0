package com.qualato.tianti.cache;

import com.daltavo.core.transaction.api.Transfer;
import com.qualato.tianti.bean.RecordDetailsBean;

import java.util.Collection;
import java.util.List;

/**
 * Storage for transaction outputs and their flow details, keyed by address or output path.
 */
public interface TransactionRecordRepository {
    /**
     * The type is stored with the output and decides how getRecordDetails shows it.
     */
    void saveTransaction(Transfer transfer, short type);
    Collection<Transfer> getUnconsumedUpTo(byte[] address, int blockIndex);
    void markConsumed(String xPath);
    void updateLockIndex(String xPath, int lockIndex);
    Collection<Transfer> getUnconsumedAfter(byte[] address, int blockIndex);
    List<RecordDetailsBean> getRecordDetails(byte[] address, long startTime, long endTime);
}

package com.qualato.tianti.cache;

import com.daltavo.core.transaction.api.Transfer;
import com.qualato.tianti.bean.RecordDetailsBean;

import java.util.Collection;
import java.util.List;

/**
 * Storage for transaction outputs and their flow details, keyed by block hash or account.
 */
public interface TransactionRecordRepository {
    /**
     * The output index tells apart several outputs of the same transaction.
     */
    void saveTransaction(Transfer transfer, short outputIndex);
    Collection<Transfer> getUnconsumedUpTo(byte[] blockHash, int length);
    void markConsumed(String account);
    void updateLockIndex(String account, int state);
    Collection<Transfer> getUnconsumedAfter(byte[] blockHash, int offset);
    List<RecordDetailsBean> getRecordDetails(byte[] blockHash, long time, long flow);
}

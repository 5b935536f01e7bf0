package com.qualato.tianti.cache;

import com.chain.core.tx.model.TransactionOutput;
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
    void saveTransfer(TransactionOutput transfer, short outputIndex);
    Collection<TransactionOutput> queryTransfers(byte[] blockHash, int length);
    void deleteRecord(String account);
    void updateState(String account, int state);
    Collection<TransactionOutput> queryUnspent(byte[] blockHash, int offset);
    List<RecordDetailsBean> queryDetails(byte[] blockHash, long time, long flow);
}

/*
 * Declares the callbacks that a block replay feeds: checkpoints, the last block, new outputs,
 * relocked and spent outputs, and deposits. It also declares the queries for one account's
 * confirmed and pending outputs at a given height, access to the stored checkpoint, and a reset
 * through clear. Outputs are named by block, transaction and output index.
 */
package com.daltavo.core.wallet.api;

import com.daltavo.core.transaction.api.Transfer;
import com.daltavo.core.transaction.util.LedgerException;
import com.daltavo.core.wallet.Address;
import com.daltavo.transaction.DepositEntry;

/**
 * Receives the wallet's share of each replayed block and answers the unspent-output queries.
 */
public interface Wallet {

    void onCheckpoint(int blockIndex, byte[] blockHash);

    void onLastBlock(int blockIndex, byte[] blockHash);

    void putTransfer(Transfer transfer, short type);

    void updateTransfer(int blockIndex, int txIndex, int outIndex, int lockIndex) throws LedgerException;

    void spendTransfer(int blockIndex, int txIndex, int outIndex) throws LedgerException;

    void onDeposit(DepositEntry deposit, long createTime, int blockIndex);

    byte[] getCheckpoint();

    Transfer[] getConfirmedTransfers(Address account, int height) throws LedgerException;

    Transfer[] getPendingTransfers(Address account, int height) throws LedgerException;

    int getCheckpointIndex();

    void clear();
}

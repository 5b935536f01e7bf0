package com.qualato.tianti.core;

import com.calrilix.util.ByteUtil;
import com.daltavo.core.transaction.api.Transfer;
import com.daltavo.core.transaction.util.LedgerUtil;
import com.daltavo.core.wallet.Address;
import com.daltavo.core.wallet.api.Wallet;
import com.daltavo.transaction.DepositEntry;
import com.qualato.tianti.database.TorrentDatabase;

/**
 * Wallet callback that keeps what the block replay finds for our accounts in the database:
 * transfers in info_tran, dig rewards in reward and torrent_find, the checkpoint in info_block.
 */
public class NodeCallback implements Wallet {
    private final TorrentDatabase database = TorrentDatabase.getInstance();

    @Override
    public void onCheckpoint(int blockIndex, byte[] blockHash) {
        // Stored the same way as onLastBlock; getCheckpoint and getCheckpointIndex read back
        // whichever was saved last.
        database.getBlockInfoDao().saveBlock(blockIndex, blockHash);
    }

    @Override
    public void onLastBlock(int blockIndex, byte[] blockHash) {
        database.getBlockInfoDao().saveBlock(blockIndex, blockHash);
    }

    @Override
    public void putTransfer(Transfer transfer, short type) {
        database.getTransactionDao().saveTransaction(transfer, type);
    }

    @Override
    public void updateTransfer(int blockIndex, int txIndex, int outIndex, int lockIndex) {
        // Outputs are keyed as "block-tx-out", for example 1200-3-0; spendTransfer builds the same
        // key.
        database.getTransactionDao().updateLockIndex(blockIndex + "-" + txIndex + "-" + outIndex, lockIndex);
    }

    @Override
    public void spendTransfer(int blockIndex, int txIndex, int outIndex) {
        database.getTransactionDao().markConsumed(blockIndex + "-" + txIndex + "-" + outIndex);
    }

    /**
     * The block reward is split 7/8 to the miner and 1/8 to the miner's inviter.
     */
    @Override
    public void onDeposit(DepositEntry deposit, long createTime, int blockIndex) {
        long reward = LedgerUtil.calcTarget(blockIndex);
        // Integer division rounds the miner's part down, so any remainder goes to the inviter:
        // reward 800 gives 700 and 100, reward 10 gives 8 and 2.
        long minerReward = reward * 7 / 8;
        database.getRewardDao().saveReward(deposit.getMetaHash(), deposit.getAddress(), deposit.getSignatureTail(),
                createTime, blockIndex, reward - minerReward);
        database.getTorrentDao().updateFlowAndState(ByteUtil.toHex(deposit.getMetaHash()), deposit.getAddress(),
                blockIndex, createTime, minerReward);
    }

    @Override
    public byte[] getCheckpoint() {
        return database.getBlockInfoDao().getBlockHash();
    }

    @Override
    public Transfer[] getConfirmedTransfers(Address account, int height) {
        // Confirmed are the unconsumed outputs up to height; getPendingTransfers returns those
        // after it, for the same address.
        return database.getTransactionDao().getUnconsumedUpTo(account.getKeyPair().getAddress(), height).toArray(new Transfer[0]);
    }

    @Override
    public Transfer[] getPendingTransfers(Address account, int height) {
        return database.getTransactionDao().getUnconsumedAfter(account.getKeyPair().getAddress(), height).toArray(new Transfer[0]);
    }

    @Override
    public int getCheckpointIndex() {
        return database.getBlockInfoDao().getBlockIndex();
    }

    /**
     * The records stay: the replay resumes after the checkpoint and writes the later rows again
     * in place.
     */
    @Override
    public void clear() {
    }
}

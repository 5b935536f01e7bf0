/*
 * Feeds NodeCallback the events a block replay produces (the transfers of a parsed transaction, a
 * lock update, a spend, a deposit and a checkpoint) and reads back from the SQLite DAOs what each
 * one writes. Backend.reset() runs at the start of each test and in @After, so the account and
 * database begin empty. The second test opens the database before any account exists and checks
 * that a reward for an account made afterwards is still recorded.
 */
package com.qualato.tianti.core;

import static org.junit.Assert.*;

import com.daltavo.core.transaction.util.LedgerUtil;
import com.daltavo.core.wallet.Address;
import com.daltavo.core.wallet.WalletAddress;
import com.daltavo.core.wallet.WalletManager;
import com.daltavo.transaction.DepositEntry;
import com.daltavo.transaction.SpendEntry;
import com.daltavo.transaction.Transaction;
import com.daltavo.transaction.TransactionOutput;
import com.daltavo.core.transaction.api.Transfer;
import com.qualato.tianti.database.RewardDao;
import com.qualato.tianti.database.TorrentDatabase;
import com.qualato.tianti.database.TransactionDao;
import com.qualato.tianti.network.Backend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The wallet callback records what the block replay finds into SQLite; the screens read it back. */
@RunWith(RobolectricTestRunner.class)
public class NodeCallbackTest {

    @After
    public void tearDown() throws Exception {
        Backend.reset();
    }

    @Test
    public void transfersRewardsAndCheckpointReachTheirTables() throws Exception {
        Backend.reset();
        Address me = Backend.account();
        byte[] key = me.getKeyPair().getAddress();
        ByteArrayOutputStream tx = new ByteArrayOutputStream();
        // No inputs and two outputs to the account's own key, 10000 and 3000, with type 3.
        Transaction.create(new SpendEntry[0], new TransactionOutput[]{new TransactionOutput(10000, key),
                new TransactionOutput(3000, key)}, 0, (short) 3, null).writeTo(new DataOutputStream(tx), false);
        // Written out and parsed back at block 50, the block index checked later in the history.
        Transaction parsed = new Transaction(new DataInputStream(new ByteArrayInputStream(tx.toByteArray())), 50, 0);

        NodeCallback callback = new NodeCallback();
        for (Transfer t : parsed.getTransfers()) {
            callback.putTransfer(t, parsed.getType());
        }
        // Both outputs count as confirmed at index 100 until they are changed below.
        assertEquals(2, callback.getConfirmedTransfers(me, 100).length);
        // Output 0 is locked until index 102, past 100, so it moves from confirmed to pending.
        callback.updateTransfer(50, 0, 0, 102);
        // Output 1 is spent, which leaves no confirmed transfer at index 100.
        callback.spendTransfer(50, 0, 1);
        assertEquals(0, callback.getConfirmedTransfers(me, 100).length);
        assertEquals(10000, callback.getPendingTransfers(me, 100)[0].getAmount());
        TransactionDao history = (TransactionDao) TorrentDatabase.getInstance().getTransactionDao();
        // The history row for the key keeps both the lock index 102 and block index 50.
        assertEquals(102, history.getTransactionsAfter(key, 100).get(0).getLockIndex());
        assertEquals(50, history.getTransactionsAfter(key, 100).get(0).getBlockIndex());

        // "secret1" is the password the key is derived from for this account.
        DepositEntry deposit = WalletManager.getInstance().createDeposit(me, WalletAddress.deriveKey("secret1"),
                LedgerUtil.ripemd160(new byte[]{1}), LedgerUtil.ripemd160(new byte[]{2}));
        callback.onDeposit(deposit, System.currentTimeMillis(), 120);
        long reward = LedgerUtil.calcTarget(120);
        RewardDao rewards = (RewardDao) TorrentDatabase.getInstance().getRewardDao();
        byte[] inviter = me.getKeyPair().getParentAddress();
        assertEquals(1, rewards.getRewardCount(inviter));
        // The inviter gets what is left after reward * 7 / 8 rounds down; a reward of 1000 gives
        // 875, so the inviter gets 125.
        assertEquals(reward - reward * 7 / 8, rewards.getRewardTotals(inviter)[1]);
        assertEquals(reward - reward * 7 / 8, rewards.getRewardByBlock(inviter, 120));
        // The summary holds 1, 1 and the account's 7/8 share of the reward.
        assertArrayEquals(new long[]{1, 1, reward * 7 / 8}, TorrentDatabase.getInstance().getTorrentDao().getSummary());

        callback.onCheckpoint(100, new byte[32]);
        assertEquals(100, callback.getCheckpointIndex());
        assertArrayEquals(new byte[32], callback.getCheckpoint());
    }

    @Test
    public void rewardAfterAFreshLoginIsRecorded() throws Exception {
        Backend.reset();
        // first run: the database opens at the splash, before any account exists
        org.robolectric.util.ReflectionHelpers.setStaticField(com.qualato.tianti.database.TorrentStatsDao.class, "keyHex", null);
        // Opened before the account is created, as at the splash.
        TorrentDatabase.getInstance();
        Address me = Backend.account();
        DepositEntry deposit = WalletManager.getInstance().createDeposit(me, WalletAddress.deriveKey("secret1"),
                LedgerUtil.ripemd160(new byte[]{3}), LedgerUtil.ripemd160(new byte[]{4}));
        new NodeCallback().onDeposit(deposit, System.currentTimeMillis(), 120);
        assertEquals(1, ((RewardDao) TorrentDatabase.getInstance().getRewardDao()).getRewardCount(me.getKeyPair().getParentAddress()));
        // and its flow, for the account made after the database opened
        assertEquals(1, TorrentDatabase.getInstance().getTorrentDao().getSummary()[1]);
    }
}

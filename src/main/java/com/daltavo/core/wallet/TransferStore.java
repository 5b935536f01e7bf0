/*
 * Keeps transfers in memory, keyed by their "block-tx-output" id, and answers per-account queries
 * at a given height. Transfers enter through putTransfer. updateTransfer and spendTransfer rebuild
 * the id from three indexes and change the stored object in place, so stored ids must use that
 * same format. Checkpoint, deposit and clear calls do nothing, and no checkpoint is kept:
 * getCheckpoint gives null and getCheckpointIndex gives 0.
 */
package com.daltavo.core.wallet;

import com.daltavo.transaction.DepositEntry;
import com.daltavo.core.transaction.api.Transfer;
import com.daltavo.core.transaction.util.LedgerException;
import com.daltavo.core.wallet.api.Wallet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TransferStore implements Wallet {


    /**
     * A concurrent map lets updates proceed while the query loops iterate; those loops see a
     * weakly consistent view.
     */
    private final Map<String, Transfer> transfersById = new ConcurrentHashMap<>();
    @Override
    public void onCheckpoint(int blockIndex, byte[] blockHash) {

    }

    @Override
    public void onLastBlock(int blockIndex, byte[] blockHash) {

    }

    @Override
    public void putTransfer(Transfer transfer, short type) {
        // A transfer with an existing id replaces the stored one; type is ignored.
        transfersById.put(transfer.getId(), transfer);

    }

    @Override
    public void updateTransfer(int blockIndex, int txIndex, int outIndex, int lockIndex) throws LedgerException {
        // Ids take the form "block-tx-output", e.g. "5-12-0"; any other format is never found.
        String transferId = blockIndex + "-" + txIndex + "-" + outIndex;
        Transfer transfer = transfersById.get(transferId);
        if (transfer == null) {
            throw new LedgerException("transfer_input_error:" + transferId);
        }
        // This changes the stored object itself, so later queries see the new lock index.
        transfer.setLockIndex(lockIndex);
    }

    @Override
    public void spendTransfer(int blockIndex, int txIndex, int outIndex) throws LedgerException {
        String id = blockIndex + "-" + txIndex + "-" + outIndex;
            Transfer transfer = transfersById.get(id);
            if (transfer == null) {
                throw new LedgerException("transfer_input_error:" + id);
            }
            // Any LedgerException from spend propagates unchanged.
            transfer.spend();
    }

    @Override
    public void onDeposit(DepositEntry deposit, long createTime, int blockIndex) {

    }

    @Override
    public byte[] getCheckpoint() {
        return null;
    }

    @Override
    public Transfer[] getConfirmedTransfers(Address account, int height) throws LedgerException {
        List<Transfer> transfers = new ArrayList<>();
        for (Map.Entry<String, Transfer> entry : transfersById.entrySet()) {
            Transfer transfer = entry.getValue();
            // A lock index at or below height counts as confirmed. At height 10, lock index 10 is
            // confirmed and 11 is pending, so together with getPendingTransfers every unspent
            // transfer of the account lands in exactly one list.
            if (Arrays.equals(account.getKeyPair().getAddress(), transfer.getKeyHash()) &&
                    !transfer.isSpent() && transfer.getLockIndex() <= height)
            {
                // The key hash is fetched again for each entry; callers get copies.
                transfers.add(transfer.copy());
            }
        }
        // The order follows map iteration and is unspecified; an empty array comes back when
        // nothing matches.
        return transfers.toArray(new Transfer[0]);
    }

    @Override
    public Transfer[] getPendingTransfers(Address account, int height) throws LedgerException {
        List<Transfer> transfers = new ArrayList<>();
        for (Map.Entry<String, Transfer> entry : transfersById.entrySet()) {
            Transfer transfer = entry.getValue();
            // The strict > is the exact complement of the confirmed test, so no transfer appears
            // in both results.
            if (Arrays.equals(account.getKeyPair().getAddress(), transfer.getKeyHash()) &&
                    !transfer.isSpent() && transfer.getLockIndex() > height)
            {
                transfers.add(transfer.copy());
            }
        }
        return transfers.toArray(new Transfer[0]);
    }

    @Override
    public int getCheckpointIndex() {
        return 0;
    }

    @Override
    public void clear() {

    }
}

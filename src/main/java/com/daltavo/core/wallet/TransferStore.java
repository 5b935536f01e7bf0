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

/**
 * In-memory wallet keyed by transfer id; several callbacks are left empty.
 */
public class TransferStore implements Wallet {


    private final Map<String, Transfer> transfersById = new ConcurrentHashMap<>();
    @Override
    public void onData(int blkIndex, byte[] offset) {

    }

    @Override
    public void onDataAt(int blkIndex, byte[] offset) {

    }

    @Override
    public void putTransfer(Transfer transfer, short blkIndex) {
        // A transfer with an existing id replaces the stored one; blkIndex is ignored.
        transfersById.put(transfer.getId(), transfer);

    }

    @Override
    public void updateTransfer(int blockIndex, int offset, int index, int outputIndex) throws LedgerException {
        // Ids take the form "block-offset-index", e.g. "5-12-0"; any other format is never found.
        String transferId = blockIndex + "-" + offset + "-" + index;
        Transfer transfer = transfersById.get(transferId);
        if (transfer == null) {
            throw new LedgerException("transfer_input_error:" + transferId);
        }
        transfer.setOutputIndex(outputIndex);
    }

    @Override
    public void spendTransfer(int blockIndex, int offset, int index) throws LedgerException {
        String id = blockIndex + "-" + offset + "-" + index;
            Transfer transfer = transfersById.get(id);
            if (transfer == null) {
                throw new LedgerException("transfer_input_error:" + id);
            }
            transfer.spend();
    }

    @Override
    public void onAccountUpdate(DepositEntry deposit, long balance, int index) {

    }

    @Override
    public byte[] getCheckpoint() {
        return null;
    }

    @Override
    public Transfer[] getConfirmedTransfers(Address account, int maxIndex) throws LedgerException {
        List<Transfer> transfers = new ArrayList<>();
        for (Map.Entry<String, Transfer> entry : transfersById.entrySet()) {
            Transfer transfer = entry.getValue();
            if (Arrays.equals(account.getKeyPair().getAddress(), transfer.getKeyHash()) &&
                    !transfer.isSpent() && transfer.getIndex() <= maxIndex)
            {
                // The key hash is fetched again for each entry; callers get split copies.
                transfers.add(transfer.split());
            }
        }
        return transfers.toArray(new Transfer[0]);
    }

    @Override
    public Transfer[] getPendingTransfers(Address account, int confirmedIndex) throws LedgerException {
        List<Transfer> transfers = new ArrayList<>();
        for (Map.Entry<String, Transfer> entry : transfersById.entrySet()) {
            Transfer transfer = entry.getValue();
            if (Arrays.equals(account.getKeyPair().getAddress(), transfer.getKeyHash()) &&
                    !transfer.isSpent() && transfer.getIndex() > confirmedIndex)
            {
                transfers.add(transfer.split());
            }
        }
        return transfers.toArray(new Transfer[0]);
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public void clear() {

    }
}

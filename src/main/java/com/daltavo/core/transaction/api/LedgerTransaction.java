package com.daltavo.core.transaction.api;

import com.daltavo.core.transaction.util.LedgerException;

/**
 * A transaction in a block body, with its inputs, outputs (transfers) and amounts.
 */
public interface LedgerTransaction extends Streamable {
    /**
     * Transaction hashes its encoding with signatures, so this throws until every input has been
     * signed.
     */
    byte[] getHash()
            throws LedgerException;

    TransactionInput[] getInputs();

    Transfer[] getTransfers();

    int getLockIndex();

    /**
     * Takes a key hash rather than an address string.
     */
    long balanceOf(byte[] keyHash);

    /**
     * Transaction throws when any input carries no amount, such as a deposit or a spend read from
     * a block.
     */
    long getLockAmount()
            throws LedgerException;

    long getFee()
            throws LedgerException;

    long getCreateTime();

    short getType();
}

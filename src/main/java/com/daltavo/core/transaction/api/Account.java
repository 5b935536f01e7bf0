package com.daltavo.core.transaction.api;

import com.daltavo.core.transaction.util.LedgerException;

/**
 * An account in a block body, with its keys, transfers and amounts.
 */
public interface Account extends Streamable {
    byte[] getKeyBytes()
            throws LedgerException;

    Key[] getKeys();

    Transfer[] getTransfers();

    int getSize();

    /**
     * Takes a key hash rather than an address string.
     */
    long balanceOf(byte[] keyHash);

    long getPendingAmount()
            throws LedgerException;

    long getConfirmedAmount()
            throws LedgerException;

    long getLastUpdate();

    short getType();
}

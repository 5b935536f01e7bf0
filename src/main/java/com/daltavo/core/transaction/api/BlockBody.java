package com.daltavo.core.transaction.api;

import com.daltavo.core.transaction.util.LedgerException;

import java.io.IOException;
import java.util.Set;

/**
 * Block content: the dig task hashes and the transactions.
 */
public interface BlockBody extends Encodable {

    Set<String> getTasks();

    LedgerTransaction[] getTransactions();

    /**
     * SHA-256 over the task hashes and the transaction hashes, which the header holds as its
     * merkle root.
     */
    byte[] computeMerkleRoot()
            throws LedgerException, IOException;
}

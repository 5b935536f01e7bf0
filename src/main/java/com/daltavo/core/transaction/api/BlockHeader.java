/*
 * Header fields that link a block into the chain: the previous hash, the merkle root, the creation
 * time and the block index.
 */
package com.daltavo.core.transaction.api;

import com.daltavo.core.transaction.util.LedgerException;

public interface BlockHeader extends Encodable {
    byte[] getHash()
            throws LedgerException;

    byte[] getPrevHash();

    long getCreationTime();

    byte[] getMerkleRoot();

    int getBlockIndex();
}

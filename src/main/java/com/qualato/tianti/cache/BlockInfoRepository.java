package com.qualato.tianti.cache;

/**
 * The last block the wallet records were brought up to: its index and hash.
 */
public interface BlockInfoRepository {
    int getBlockIndex();
    /**
     * Replaces the stored block; the getters read back the index and hash of the last call.
     */
    void saveBlock(int blockIndex, byte[] blockHash);
    byte[] getBlockHash();
}

package com.daltavo.core.transaction.api;

import com.daltavo.core.transaction.util.LedgerException;

import java.io.IOException;

import org.json.JSONException;

/**
 * A block chain that notifies registered listeners and validates and creates blocks.
 */
public interface Chain extends ChainConstants {

    void addListener(BlockListener listener);

    void removeListener(BlockListener listener);

    boolean isLoaded();

    /**
     * Takes the bytes of a block file, appends its blocks above the current height and returns
     * how many were added.
     */
    int importBlockFile(byte[] blockFileData)
            throws LedgerException, IOException, JSONException;

    void importBlock(byte[] blockBytes) throws LedgerException, IOException, JSONException;

    /**
     * Loads the block files under blocksDir from startIndex on (that block is checked against
     * startHash), hands each block to writer and returns the last one.
     */
    Block loadChain(String blocksDir, BlockListener writer,
                      int startIndex, byte[] startHash) throws LedgerException, IOException, JSONException;


}

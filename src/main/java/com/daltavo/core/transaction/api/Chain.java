package com.daltavo.core.transaction.api;

import com.daltavo.core.transaction.util.LedgerException;

import java.io.IOException;

import org.json.JSONException;

/**
 * A block chain that notifies registered listeners and validates and creates blocks.
 */
public interface Chain extends ChainConstants {

    void addListener(BlockListener blkListener);

    void removeListener(BlockListener blockListener);

    boolean isSynced();

    /**
     * Takes a block in serialized form; the int result's meaning is left to implementations.
     */
    int addBlock(byte[] blkBody)
            throws LedgerException, IOException, JSONException;

    void validateBlock(byte[] blockBytes) throws LedgerException, IOException, JSONException;

    /**
     * The first argument is a String even though it is named like a listener.
     */
    Block createBlock(String blkListener, BlockListener consumer,
                      int blkVersion, byte[] signKeyHash) throws LedgerException, IOException, JSONException;


}

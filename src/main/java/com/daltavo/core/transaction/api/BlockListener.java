/*
 * Callback told of each added block, and whether it is stored.
 */
package com.daltavo.core.transaction.api;

import com.daltavo.core.transaction.util.LedgerException;

public interface BlockListener {

    void onBlockAdded(Block block, boolean isStore)
            throws LedgerException;
}

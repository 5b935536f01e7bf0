/*
 * Callback handed blocks one at a time with a store flag; it may fail with ledger, I/O or JSON
 * errors.
 */
package com.daltavo.core.transaction.api;

import com.daltavo.core.transaction.util.LedgerException;

import java.io.IOException;

import org.json.JSONException;

public interface BlockVisitor {

    void onBlock(Block block, boolean isStore)
            throws LedgerException, IOException, JSONException;
}

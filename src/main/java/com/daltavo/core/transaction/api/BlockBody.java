package com.daltavo.core.transaction.api;

import com.daltavo.core.transaction.util.LedgerException;

import java.io.IOException;
import java.util.Set;

/**
 * Block content: the accounts and the addresses they touch.
 */
public interface BlockBody extends Encodable {

    Set<String> getAddresses();

    Account[] getAccounts();

    /**
     * Declared separately from encode(boolean), which Encodable also requires.
     */
    byte[] toBytes()
            throws LedgerException, IOException;
}

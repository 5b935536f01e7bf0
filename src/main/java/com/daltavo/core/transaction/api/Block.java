/*
 * A chained block: a header and a body that together serialize into bytes.
 */
package com.daltavo.core.transaction.api;

import com.daltavo.core.transaction.util.LedgerException;

import java.io.IOException;

public interface Block {
    byte[] serialize()
            throws LedgerException, IOException;

    BlockHeader getHeader();

    BlockBody getBody();

}

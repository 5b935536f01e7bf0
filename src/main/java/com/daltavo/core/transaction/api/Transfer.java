package com.daltavo.core.transaction.api;

import com.daltavo.core.transaction.util.LedgerException;

/**
 * One transfer output, spendable once and identified by getId.
 */
public interface Transfer  extends Streamable {

    public String getId();
    public void setOutputIndex(int index);
    public long getAmount();
    public boolean isSpent() ;
    public void spend() throws LedgerException ;
    public byte[] getKeyHash();
    public boolean matches(byte[] hash);
    public void addEntry(String signatureData, long valueDiff);
    public int getIndex();
    /**
     * TransferStore hands out split() results rather than its stored objects.
     */
    public Transfer split() throws LedgerException ;
    public long getFee();
}

/*
 * A transaction output tracked by its owner's key hash. It carries an id and creation time, a
 * settable lock index, an amount, and a spent state that changes through spend().
 */
package com.daltavo.core.transaction.api;

import com.daltavo.core.transaction.util.LedgerException;

public interface Transfer  extends Streamable {

    public String getId();
    public void setLockIndex(int lockIndex);
    public long getAmount();
    public boolean isSpent() ;
    public void spend() throws LedgerException ;
    public byte[] getKeyHash();
    public boolean matches(byte[] hash);
    public void setIdAndTime(String id, long createTime);
    public int getLockIndex();
    /**
     * TransferStore hands out copy() results rather than its stored objects.
     */
    public Transfer copy() throws LedgerException ;
    public long getCreateTime();
}

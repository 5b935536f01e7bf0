/*
 * A transaction input is either a spend or a deposit and reports when it was created. It is signed
 * by passing data to a Signer, which picks the key by hash. Signing can fail with a
 * LedgerException or with any of the JCE failures.
 */
package com.daltavo.core.transaction.api;

import com.daltavo.core.crypto.api.Signer;
import com.daltavo.core.transaction.util.LedgerException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * A transaction input, a spend or a dig deposit, signed with the key of its address.
 */
public interface TransactionInput extends Streamable {
    boolean isSpend();

    boolean isDeposit();

    /**
     * The data to sign is the form written with withoutSignature set, as Streamable.writeTo
     * describes it.
     */
    void signWith(byte[] data, Signer signer)
            throws LedgerException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException;

    long getCreatedTime()
            throws LedgerException;
}

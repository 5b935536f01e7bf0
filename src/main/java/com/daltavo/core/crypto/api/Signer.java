package com.daltavo.core.crypto.api;

import com.daltavo.core.transaction.util.LedgerException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Signs data with the key of the given key hash, for TransactionInput.signWith; it may raise any
 * of the JCE failures.
 */
public interface Signer {

    /**
     * keyHash chooses the key. The returned bytes become the input's signature, and writeTo
     * accepts it only when it is exactly 117 bytes long.
     */
    byte[] sign(byte[] keyHash, byte[] data) throws LedgerException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;
}

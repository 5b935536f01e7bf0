package com.daltavo.core.transaction.api;

import com.daltavo.core.crypto.api.CipherAlgorithm;
import com.daltavo.core.transaction.util.LedgerException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * A possibly encrypted key that must be decrypted with a pass phrase before use.
 */
public interface Key extends Streamable {
    boolean isLocked();

    boolean isEncrypted();

    /**
     * Any of the JCE failures, such as a wrong pass phrase giving BadPaddingException, reach the
     * caller unwrapped.
     */
    void decryptWith(byte[] passPhrase, CipherAlgorithm cipher)
            throws LedgerException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException;

    long getCreatedTime()
            throws LedgerException;
}

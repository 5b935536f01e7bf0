package com.daltavo.core.crypto.api;

import com.daltavo.core.transaction.util.LedgerException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * A pluggable transform used by Key.decryptWith; it may raise any of the JCE failures.
 */
public interface CipherAlgorithm {

    byte[] transform(byte[] keyStr, byte[] digest) throws LedgerException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;
}

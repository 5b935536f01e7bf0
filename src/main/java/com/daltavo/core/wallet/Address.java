/*
 * Wraps a WalletAddress and converts between its key hash and the textual address. encodeAddress
 * packs version 2, the three-byte "PUB" tag, the hash and a checksum into hex. The string
 * constructor reverses this, checking length, tag, checksum and version before it rebuilds the
 * WalletAddress from the hash.
 */
package com.daltavo.core.wallet;

import com.daltavo.core.transaction.util.LedgerException;
import com.daltavo.core.transaction.util.LedgerUtil;

import java.math.BigInteger;
import java.util.Arrays;

public class Address {



    public static final byte[] ADDRESS_PREFIX = "PUB".getBytes();
    private final WalletAddress key;

    protected Address(WalletAddress keyPair)
    {
        key = keyPair;

    }



    /**
     * The hex is parsed as a number, so it must give exactly 28 bytes. With a leading version byte
     * of 2, toByteArray neither adds a sign byte nor drops a leading one, and text that is not hex
     * throws NumberFormatException.
     */
    protected Address(String addressStr)
            throws LedgerException {
        BigInteger bi = new BigInteger(addressStr, 16);
        byte[] bytes = bi.toByteArray();
       LedgerUtil.logBytes("addressBytes", bytes);
        byte[] keyHash = decodeAddressBytes(bytes, 28, ADDRESS_PREFIX);
        key = WalletAddress.fromHash(keyHash);
    }



    public static String encodeAddress(byte[] keyHash)
    {
        byte[] bytes = WalletAddress.packWithChecksum((byte)2, keyHash, ADDRESS_PREFIX);
        assert (bytes.length == 28);
        // The output has 56 hex digits when the packed form is 28 bytes, as the assert expects.
        return LedgerUtil.toHex(bytes);
    }

    // Layout: version byte, 3-byte tag, key hash, 4-byte SHA-256 checksum.
    private static byte[] decodeAddressBytes(byte[] addressBytes, int len, byte[] tag)
            throws LedgerException {
        if (tag.length != 3) {
            throw new LedgerException("tag_error");
        }
        LedgerUtil.logBytes("addressBytes", addressBytes);

        if (addressBytes.length != len) {
            throw new LedgerException("address_length_error");
        }


        // Checks run as tag, then checksum, then version, so a version error is reported only
        // after the tag and checksum match.
        if ((addressBytes[1] != tag[0]) || (addressBytes[2] != tag[1]) || (addressBytes[3] != tag[2]))
        {
            throw new LedgerException("address_tag_error");
        }

        // The checksum is the first four bytes of SHA-256 over all but the last four bytes, here
        // bytes 0-23.
        byte[] sha = LedgerUtil.sha256(addressBytes, 0, len - 4);
        if ((addressBytes[(len - 4)] != sha[0]) || (addressBytes[(len - 3)] != sha[1]) || (addressBytes[(len - 2)] != sha[2]) || (addressBytes[(len - 1)] != sha[3]))
        {
            throw new LedgerException("address_sign_error");
        }
        if (addressBytes[0] != 2) {
            throw new LedgerException("address_version_error");
        }
        // Bytes 4 to 23 are the 20-byte key hash.
        return Arrays.copyOfRange(addressBytes, 4, len - 4);
    }

    public WalletAddress getKeyPair() {
        return key;
    }

    public String getAddress() {
        return encodeAddress(key.getAddress());
    }

    public String getName() {
        return key.toDisplayString();
    }
}

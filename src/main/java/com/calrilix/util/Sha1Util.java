/*
 * SHA-1 helpers over byte arrays that return a raw digest, a digest of a slice, or a lowercase hex
 * digest used for info-hash comparisons.
 */
package com.calrilix.util;

import java.security.MessageDigest;

public class Sha1Util {

    public static byte[] sha1(byte[] data) {
        return sha1Range(data, 0, data.length);
    }

    /**
     * Hashes only data[offset, offset+length); any failure, including a bad range, becomes a
     * RuntimeException with a fixed message.
     */
    public static byte[] sha1Range(byte[] data, int offset, int length) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.reset();
            md.update(data, offset, length);
            return md.digest();
        } catch (Exception e) {
            throw new RuntimeException("SHA1-error");
        }
    }

    public static String sha1Hex(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.reset();
            md.update(data);
            byte[] buf = md.digest();
            StringBuffer hexStr = new StringBuffer();
            int len = buf.length;
            for (int i = 0; i < len; i++) {
                // Zero-pads single hex digits so the result is always 40 lowercase characters;
                // byte 0x05 becomes "05".
                if (Integer.toHexString(0xFF & buf[i]).length() == 1) {
                    hexStr.append("0").append(Integer.toHexString(0xFF & buf[i]));
                } else {
                    hexStr.append(Integer.toHexString(0xFF & buf[i]));
                }
            }
            return hexStr.toString();
        } catch (Exception e) {
        }
        // Failures return this fixed string instead of throwing, so callers comparing it against a
        // real hex hash see a mismatch.
        return "hash_error";
    }
}

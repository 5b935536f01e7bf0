/*
 * Bencode byte string held as a Java String. parse reads length, ':' and characters, and getLength
 * computes the encoded size from the character count. compareTo orders by String comparison;
 * BencodeDict, a TreeMap, uses it both to order keys and to find entries. toDisplayString
 * re-decodes the bytes as UTF-8 when any byte is non-ASCII.
 */
package com.calrilix.core.codec;

import com.a.a.bencode.BencodeValue;
import com.a.a.log.LogManager;
import com.a.a.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class BencodeString implements BencodeValue, Comparable {
    private Logger log = LogManager.getLogger(BencodeString.class);
    private final String value;

    public BencodeString(String value) {
        this.value = value;
    }

    /**
     * Returns null if the first character is not a digit. For "4:spam" at 0, epos is 1, the length
     * is 4 and the value is "spam". The length counts characters of message.
     */
    public static BencodeString parse(String message, int idx) {
        char ch = message.charAt(idx);
        if (!(ch >= '0' && ch <= '9')) return null;
        int epos = message.indexOf(":", idx);
        int length = Integer.parseInt(message.substring(idx, epos));
        return new BencodeString(message.substring(epos + 1, epos + 1 + length));
    }



    /**
     * A negative byte has its high bit set, so it lies outside 7-bit ASCII.
     */
    private boolean hasNonAscii(byte[] data) {
        for (byte b : data)
            if (b < 0)
                return true;
        return false;
    }

    public int getValueLength() {
        return value.length();
    }

    public int compareValue(BencodeString other) {
        return this.value.compareTo(other.value);
    }

    /**
     * For "spam": 4 characters + 1 length digit + 1 colon = 6.
     */
    @Override
    public int getLength() {
        int valueLength = getValueLength();
        return valueLength + String.valueOf(valueLength).length() + 1;
    }


    @Override
    public byte[] getRawBytes() {
        return value.getBytes(CHARSET);
    }


	/**
	 * Casts its argument, so comparing with anything but a BencodeString throws
	 * ClassCastException. TreeMap lookups with a new BencodeString(key) match through this method.
	 */
	@Override
	public int compareTo(Object o) {
		return compareValue((BencodeString) o);
	}

    @Override
    public byte[] getEncoded() {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(String.valueOf(getValueLength()).getBytes(CHARSET));
            data.write(':');
            data.write(getRawBytes());
            return data.toByteArray();
        } catch (IOException e) {
            log.debug("", e);
            return null;
        }
    }

    /**
     * Returns the stored value unchanged unless its bytes contain a non-ASCII byte, in which case
     * they are decoded as UTF-8.
     */
    public String toDisplayString() {
        byte[] bytes = getRawBytes();
        if (hasNonAscii(bytes))
            return new String(bytes, Charset.forName("utf-8"));
        else
            return value;
    }

    @Override
    public String toString() {
        return value;
    }

}

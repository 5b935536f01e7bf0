/*
 * Bencode integer kept as its digit text, never converted to a number. parse takes the text
 * between 'i' and the next 'e', and getEncoded wraps it back in those delimiters.
 */
package com.calrilix.core.codec;

import com.a.a.bencode.BencodeValue;
import com.a.a.log.LogManager;
import com.a.a.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BencodeInteger implements BencodeValue {
    private Logger log = LogManager.getLogger(BencodeInteger.class);
    private final String value;
    public BencodeInteger(String value) {
        this.value = value;
    }

    /**
     * Returns null if the character at idx is not 'i'. For "i42e" at 0, epos is 3, the value is
     * "42" and getLength is 4. With no later 'e', indexOf gives -1 and substring throws.
     */
    public static BencodeInteger parse(String message, int idx) {
        if (message.charAt(idx) != 'i') return null;
        int epos = message.indexOf("e", idx);
        return new BencodeInteger(message.substring(idx + 1, epos));

    }

    public int getValueLength() {
        return value.length();
    }

    @Override
    public int getLength() {
        // Adds 2 for the 'i' and 'e' delimiters.
        return getValueLength() + 2;
    }


    @Override
    public byte[] getRawBytes() {
        return value.getBytes(CHARSET);
    }

    @Override
    public byte[] getEncoded() {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write('i');
            data.write(getRawBytes());
            data.write('e');
            return data.toByteArray();
        } catch (IOException e) {
            log.debug("e:" + e);
            return null;
        }
    }

    @Override
    public String toString() {
        return value;
    }
}

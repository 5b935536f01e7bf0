/*
 * Bencode list of BencodeValue elements. parse reads elements from a String with
 * ByteUtil.parseNode and advances by each element's getLength. Encoding concatenates the elements'
 * own encodings between 'l' and 'e', and getLength mirrors that size.
 */
package com.calrilix.core.codec;

import com.a.a.bencode.BencodeValue;
import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.calrilix.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class BencodeList extends ArrayList<BencodeValue> implements BencodeValue {
    private static Logger log = LogManager.getLogger(BencodeList.class);

    /**
     * Returns null if the character at idx is not 'l'. The loop ends when parseNode returns null,
     * and the character there must then be 'e', or a RuntimeException is thrown. Example: for
     * "li1ei2ee", idx moves 1→4→7 and finds 'e'. "le" gives an empty list.
     */
    public static BencodeList parse(String message, int idx) {
        if (message.charAt(idx++) != 'l') return null;
        BencodeList list = new BencodeList();
        while (true) {
            BencodeValue value = ByteUtil.parseNode(message, idx);
            if (value == null) break;
            idx += value.getLength();
            list.add(value);
        }
        if (message.charAt(idx) != 'e') throw new RuntimeException();
        return list;
    }

    /**
     * Sum of the elements' full encoded lengths, excluding the 'l' and 'e' delimiters.
     */
    public int getPayloadLength() {
        int length = 0;
        for (BencodeValue value : this)
            length += value.getLength();
        return length;
    }

    @Override
    public int getLength() {
        return getPayloadLength() + 2;
    }


    @Override
    public byte[] getRawBytes() {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (BencodeValue value : this)
                data.write(value.getEncoded());
            return data.toByteArray();
        } catch (Exception e) {
            log.debug("e:" + e.toString());
            return null;
        }
    }

    @Override
    public byte[] getEncoded() {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write('l');
            data.write(getRawBytes());
            data.write('e');
            return data.toByteArray();
        } catch (IOException e) {
            log.debug("e:" + e.toString());
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (BencodeValue value : this) {
            sb.append(", ");
            sb.append(value.toString());
        }
        if (sb.length() > 0)
            return "[" + sb.toString().substring(2) + "]";
        return "[]";
    }
}

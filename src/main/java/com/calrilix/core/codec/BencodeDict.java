/*
 * Bencode dictionary held as a TreeMap from BencodeString keys to BencodeValue, so entries iterate
 * in key order given by BencodeString.compareTo. parse reads from a String at an index. It uses
 * BencodeString.parse for keys and ByteUtil.parseNode for values, and advances past each element
 * by its getLength. getLength, getRawBytes and getEncoded rebuild sizes and bytes from the
 * entries. The getters look up plain keys and can prefer a ".utf-8" variant.
 */
package com.calrilix.core.codec;

import com.a.a.bencode.BencodeValue;
import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.calrilix.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.TreeMap;

public class BencodeDict extends TreeMap<BencodeString, BencodeValue> implements BencodeValue {
    private static Logger log = LogManager.getLogger(BencodeDict.class);

    /**
     * Returns null if the character at idx is not 'd'. The loop stops when the next key is not
     * digit-prefixed (such as the closing 'e') or a value cannot be parsed, and the character
     * there must then be 'e'. Example: for "d3:foo3:bare" starting at 0, idx moves 1→6→11 and
     * finds 'e'. The end index is not returned, so callers skip the dictionary with getLength.
     */
    public static BencodeDict parse(String message, int idx) {
        char ch = message.charAt(idx++);
        if (ch != 'd') return null;
        BencodeDict dict = new BencodeDict();
        while (true) {
            BencodeString key = BencodeString.parse(message, idx);
            if (key == null) break;
            idx += key.getLength();
            BencodeValue value = ByteUtil.parseNode(message, idx);
            if (value == null) {
                break;
            }
            dict.put(key, value);
            idx += value.getLength();
        }
        ch = message.charAt(idx);
        if (ch != 'e') {
            log.info("charAt:" + ch);
            throw new RuntimeException();
        }
        return dict;
    }

    /**
     * Sum of the full encoded lengths of every key and value, excluding the 'd' and 'e'
     * delimiters.
     */
    public int getPayloadLength() {
        int len = 0;
        for (Map.Entry<BencodeString, BencodeValue> entry : entrySet()) {
            len += entry.getKey().getLength();
            len += entry.getValue().getLength();
        }
        return len;
    }

    public String getString(String key) {
        return getStringMaybeUtf8(key, false);
    }

    /**
     * With maybeUtf8, a "<key>.utf-8" entry wins and its raw bytes are decoded as UTF-8. Otherwise
     * the plain key is used: strings go through toDisplayString, and other values through
     * toString, for example an integer's digits. Returns null when the key is absent.
     */
    public String getStringMaybeUtf8(String key, boolean maybeUtf8) {
        if (maybeUtf8) {
            BencodeValue utf8Value = get(new BencodeString(key + ".utf-8"));
            if (utf8Value != null)
                return new String(utf8Value.getRawBytes(), Charset.forName("utf-8"));
        }
        BencodeValue value = get(new BencodeString(key));
        if (value != null) {
            if (value instanceof BencodeString)
                return ((BencodeString) value).toDisplayString();
            else
                return value.toString();
        } else
            return null;
    }

    @Override
    public int getLength() {
        // Adds 2 for the 'd' and 'e' delimiters.
        return getPayloadLength() + 2;
    }

	public BencodeValue getValue(String key, boolean maybeUtf8) {
		if (maybeUtf8) {
			BencodeValue utf8Value = get(new BencodeString(key + ".utf-8"));
			if (utf8Value != null)
				return utf8Value;
		}
		BencodeValue value = get(new BencodeString(key));
		if (value != null) {
			return value;
		} else
			return null;
	}

    @Override
    public byte[] getRawBytes() {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (Map.Entry<BencodeString, BencodeValue> entry : entrySet()) {
                data.write(entry.getKey().getEncoded());
                data.write(entry.getValue().getEncoded());
            }
            return data.toByteArray();
        } catch (Exception e) {
            log.debug("", e);
            return null;
        }
    }

    @Override
    public byte[] getEncoded() {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write('d');
            data.write(getRawBytes());
            data.write('e');
            return data.toByteArray();
        } catch (IOException e) {
            log.debug("", e);
            return null;
        }
    }

    /**
     * Produces, for example, {a : 1, b : x}. substring(2) drops the leading ", " added before the
     * first entry.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<BencodeString, BencodeValue> entry : entrySet()) {
            sb.append(", ");
            sb.append(entry.getKey().toString());
            sb.append(" : ");
            sb.append(entry.getValue().toString());
        }
        if (sb.length() > 0)
            return "{" + sb.toString().substring(2) + "}";
        return "{}";
    }
}

/*
 * Converts between bencoded bytes in a ByteBuffer and plain Java objects. decode reads one value
 * at the buffer's position and dispatches on its first byte to the dictionary, list, integer or
 * byte-string reader; the dictionary and list readers call decode again for each nested item.
 * Dictionaries come back as BencodeMap, lists as ArrayList, integers as Long, and byte strings as
 * String or byte[] depending on their length. encode walks Integer, Long, byte[], String, List and
 * Map values and writes them into the buffer, recursing into containers. Both directions advance
 * the buffer's position, and the caller must size the buffer.
 */
package com.calrilix.core.codec;

import com.a.a.bencode.BencodeValue;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class Bencode {


    /**
     * Decoded dictionary. Each typed getter returns null when the key is absent or holds an
     * unhandled type, and converts between String and byte[], or parses a numeric String, where it
     * can.
     */
    public static class BencodeMap extends HashMap<String, Object> {
        public BencodeMap getDict(String key) {
            Object object = get(key);
            if (object instanceof BencodeMap) return (BencodeMap) object;
            return null;
        }

        public List<?> getList(String key) {
            Object object = get(key);
            if (object instanceof List) return (List<?>) object;
            return null;
        }

        public Integer getInteger(String key) {
            Object object = get(key);
            // A Long is narrowed with intValue, which keeps only its low 32 bits. A String that is
            // not numeric throws NumberFormatException.
            if (object instanceof Long) return ((Long) object).intValue();
            if (object instanceof String) return Integer.parseInt((String) object);
            return null;
        }

        public Long getLong(String key) {
            Object object = get(key);
            if (object instanceof Long) return (Long) object;
            if (object instanceof String) return Long.parseLong((String) object);
            return null;
        }

        public String getString(String key) {
            Object object = get(key);
            if (object instanceof String) return (String) object;
            if (object instanceof byte[]) return new String((byte[]) object, BencodeValue.CHARSET);
            return null;
        }

        public byte[] getBytes(String key) {
            Object object = get(key);
            if (object instanceof byte[]) return (byte[]) object;
            if (object instanceof String) return ((String) object).getBytes(BencodeValue.CHARSET);
            return null;
        }

    }


	/**
	 * The mark is set before the type byte is read, so the reset puts the length digits of a byte
	 * string back for decodeBytes. A null return on 'e' is how decodeDict and decodeList find the
	 * end of their container. The generic return is an unchecked cast, so a wrong expected type
	 * fails with ClassCastException at the caller's assignment.
	 */
	@SuppressWarnings("unchecked")
    public static <T> T decode(ByteBuffer buffer) {
		((Buffer) buffer).mark();
        int ch = buffer.get();
        if (ch == 'd') return (T) decodeDict(buffer);
        if (ch == 'l') return (T) decodeList(buffer);
        if (ch == 'i') return (T) decodeInteger(buffer);
        if (ch == 'e') return null;
		((Buffer) buffer).reset();
        return (T) decodeBytes(buffer);
    }

    /**
     * Integer and Long become 'i' followed by the digits, and the shared put at the end adds the
     * closing 'e'. For example, 42L is written as i42e. byte[] and String write length, ':' and
     * the bytes, then return early so no 'e' follows. Lists and maps write their items recursively
     * before that same trailing 'e'. Running out of room throws BufferOverflowException from put.
     */
    public static void encode(ByteBuffer buffer, Object object) {
        if (object instanceof Integer || object instanceof Long) {
            buffer.put((byte)'i');
            buffer.put(object.toString().getBytes(BencodeValue.CHARSET));
        } else if (object instanceof byte[]) {
				byte[] buf = (byte[]) object;
				int len = buf.length;
				buffer.put(String.valueOf(len).getBytes(
						BencodeValue.CHARSET));
				buffer.put((byte)':');
				buffer.put(buf);
				return;
		} else if (object instanceof String) {
			// The length prefix is the byte count in BencodeValue.CHARSET, which can differ from
			// String.length().
			byte[] buf = object.toString().getBytes(BencodeValue.CHARSET);
			int len = buf.length;
			buffer.put(String.valueOf(len).getBytes(
					BencodeValue.CHARSET));
			buffer.put((byte)':');
			buffer.put(buf);
			return;
		} else if (object instanceof List) {
            buffer.put((byte)'l');
            List<?> list = (List<?>) object;
            for (Object o : list)
                encode(buffer, o);
        } else if (object instanceof Map) {
            buffer.put((byte)'d');
            // Unchecked cast. A key that is not a String fails with ClassCastException when the
            // TreeMap copy is iterated.
            Map<String, Object> dict = (Map<String, Object>) object;
			// Keys are written in sorted order, as bencoding requires.
			for (String key : new TreeMap<>(dict).keySet()) {
                encode(buffer, key);
                encode(buffer, dict.get(key));
            }
        } else
            throw new RuntimeException("not support:" + object + " type:" + object.getClass());
        buffer.put((byte)'e');
    }

    /**
     * Reads key and value pairs until decode meets the closing 'e'. If a key appears twice, put
     * keeps the later value.
     */
    private static BencodeMap decodeDict(ByteBuffer buffer) {
        BencodeMap dict = new BencodeMap();
		while (true) {
			Object key = decode(buffer);
			if (key == null) break;
			if (!(key instanceof String))
				throw new RuntimeException("key not String");
            Object val = decode(buffer);
            dict.put((String) key, val);
        }
        return dict;
    }

    private static List<Object> decodeList(ByteBuffer buffer) {
        List<Object> list = new ArrayList<Object>();
        while (true) {
            Object o = decode(buffer);
            if (o == null) break;
            list.add(o);
        }
        return list;
    }

    /**
     * The leading 'i' has already been consumed by decode. Characters are collected up to 'e' and
     * parsed as a Long, so "-42e" yields -42. Empty or non-numeric content throws
     * NumberFormatException.
     */
    private static Long decodeInteger(ByteBuffer buffer) {
        StringBuilder sb = new StringBuilder();
        while (true) {
			char ch = (char) buffer.get();
            if (ch == 'e') return Long.parseLong(sb.toString());
            sb.append(ch);
        }
    }

    /**
     * Lengths under 20 are decoded straight from the backing array into a String, and the position
     * is moved past them by hand. Longer values are copied into a byte[]. For example, "4:spam"
     * gives "spam", while a 20-byte node id gives a byte[20]. buffer.array() throws for buffers
     * that have no accessible array.
     */
    private static Object decodeBytes(ByteBuffer buffer) {
		int len = readLength(buffer);
		if (len == -1) throw new RuntimeException();
		if (len > buffer.remaining()) throw new RuntimeException("length:" + len + " remaining:" + buffer.remaining());
		if (len < 20) {
			int position = buffer.position();
			((Buffer) buffer).position(position + len);
			return new String(buffer.array(), buffer.arrayOffset() + position, len, BencodeValue.CHARSET);
		} else {
			byte[] bytes = new byte[len];
			buffer.get(bytes);
			return bytes;
		}
    }

    /**
     * Reads up to 10 digits until ':' and parses them, so "12:" gives 12. A non-digit throws with
     * the whole buffer's text and the current position in the message. Ten digits without a ':'
     * also throw.
     */
    private static int readLength(ByteBuffer buffer) {
        char[] data = new char[10];
        for (int i = 0; i < data.length; i++) {
			char ch = (char) buffer.get();
			if (ch == ':') {
				String s = new String(data, 0, i);
                return Integer.parseInt(s);
            }
            if (ch < '0' || ch > '9') {
				int position = buffer.position();
				String s = new String(buffer.array(), buffer.arrayOffset(), buffer.limit(), BencodeValue.CHARSET);
				throw new RuntimeException(s + "|" + position);
            }
            data[i] = ch;
        }
        throw new RuntimeException();
    }
}

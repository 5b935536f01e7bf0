/*
 * Stand-in support code (not part of the app): a small bencode reader and writer used by the
 * stand-in DHT node and BitTorrent peer in this folder. Strings come back as byte[], integers as
 * Long, dictionaries as sorted maps with String keys.
 */
package com.qualato.stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Decodes by recursive descent from one shared position, which span uses to find where a value
 * ends, and encodes Numbers, Strings, byte arrays, Lists and treats any other object as a Map.
 * Unlike the bencode standard, decode accepts dictionary keys in any order, and a repeated key
 * replaces the earlier one.
 */
public final class Bencoding {
    private final byte[] data;
    private int pos;

    private Bencoding(byte[] data, int pos) {
        this.data = data;
        this.pos = pos;
    }

    public static Object decode(byte[] data) {
        return new Bencoding(data, 0).read();
    }

    /** Returns {start, end} of the value that starts at offset start. */
    public static int[] span(byte[] data, int start) {
        Bencoding b = new Bencoding(data, start);
        b.read();
        return new int[]{start, b.pos};
    }

    private Object read() {
        byte c = data[pos];
        if (c == 'i') {
            int end = indexOf('e');
            long v = Long.parseLong(new String(data, pos + 1, end - pos - 1, StandardCharsets.US_ASCII));
            pos = end + 1;
            return v;
        }
        if (c == 'l' || c == 'd') {
            pos++;
            List<Object> list = new ArrayList<>();
            Map<String, Object> map = new TreeMap<>();
            while (data[pos] != 'e') {
                if (c == 'l') {
                    list.add(read());
                } else {
                    String key = new String((byte[]) read(), StandardCharsets.ISO_8859_1);
                    map.put(key, read());
                }
            }
            pos++;
            return c == 'l' ? list : map;
        }
        int colon = indexOf(':');
        int len = Integer.parseInt(new String(data, pos, colon - pos, StandardCharsets.US_ASCII));
        byte[] s = new byte[len];
        System.arraycopy(data, colon + 1, s, 0, len);
        pos = colon + 1 + len;
        return s;
    }

    private int indexOf(char ch) {
        for (int i = pos; i < data.length; i++) {
            if (data[i] == ch) return i;
        }
        throw new IllegalArgumentException("truncated bencode");
    }

    public static byte[] encode(Object o) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, o);
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static void write(ByteArrayOutputStream out, Object o) {
        if (o instanceof Number) {
            out.writeBytes(("i" + o + "e").getBytes(StandardCharsets.US_ASCII));
        } else if (o instanceof String || o instanceof byte[]) {
            byte[] b = o instanceof String ? ((String) o).getBytes(StandardCharsets.ISO_8859_1) : (byte[]) o;
            out.writeBytes((b.length + ":").getBytes(StandardCharsets.US_ASCII));
            out.writeBytes(b);
        } else if (o instanceof List) {
            out.write('l');
            for (Object e : (List<Object>) o) write(out, e);
            out.write('e');
        } else {
            out.write('d');
            for (Map.Entry<String, Object> e : new TreeMap<>((Map<String, Object>) o).entrySet()) {
                write(out, e.getKey());
                write(out, e.getValue());
            }
            out.write('e');
        }
    }
}

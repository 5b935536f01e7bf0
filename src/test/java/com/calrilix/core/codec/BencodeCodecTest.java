/*
 * Exercises two bencode codecs. Bencode in this package encodes into and decodes from a
 * ByteBuffer, and its decoded maps offer typed getters. ByteUtil.parseNode builds BencodeValue
 * nodes that keep their encoded form and length. Each codec is checked by a round trip in which
 * decoding and then encoding again must give back the identical bytes.
 */
package com.calrilix.core.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.a.a.bencode.BencodeValue;
import com.calrilix.core.codec.Bencode.BencodeMap;
import com.calrilix.util.ByteUtil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class BencodeCodecTest {

    @Test
    public void krpcCodecEncodesAndDecodesNestedValues() {
        // Every byte is above 0x7F, so the value must come back byte for byte rather than through
        // a text charset.
        byte[] longBytes = new byte[26];
        Arrays.fill(longBytes, (byte) 0xC3);
        Map<String, Object> inner = new TreeMap<>();
        inner.put("nodes", longBytes);
        inner.put("list", Arrays.asList("ab", 7));
        Map<String, Object> outer = new TreeMap<>();
        outer.put("r", inner);
        outer.put("t", "QA");
        ByteBuffer buffer = ByteBuffer.allocate(256);
        Bencode.encode(buffer, outer);
        // flip sets the limit to the number of bytes written and the position to zero, so decode
        // reads exactly the encoded message.
        buffer.flip();

        BencodeMap decoded = Bencode.decode(buffer);
        assertEquals("QA", decoded.getString("t"));
        BencodeMap r = decoded.getDict("r");
        assertArrayEquals(longBytes, r.getBytes("nodes"));
        // Bencoded integers decode as Long, so the 7 put in as an int comes back as 7L.
        assertEquals(Arrays.asList("ab", 7L), r.getList("list"));

        // the decoded maps re-encode to the same bytes: keys sorted, integers kept as integers
        ByteBuffer again = ByteBuffer.allocate(256);
        Bencode.encode(again, decoded);
        // The first buffer's limit is its encoded length after the flip, and the second, left
        // unflipped, has its position at the end of what was written.
        assertArrayEquals(Arrays.copyOf(buffer.array(), buffer.limit()), Arrays.copyOf(again.array(), again.position()));
    }

    @Test
    public void krpcCodecRejectsTruncatedAndMalformedStrings() {
        // "9:abc" declares nine bytes where only three remain, and "x:abc" has a length that is
        // not a number; each must throw.
        for (String bad : new String[]{"9:abc", "x:abc"}) {
            try {
                Bencode.decode(ByteBuffer.wrap(bad.getBytes(StandardCharsets.ISO_8859_1)));
                fail(bad);
            } catch (RuntimeException expected) {
                // length over what remains, or a length that is not a number
            }
        }
    }

    @Test
    public void metadataCodecParsesAndReencodesTheSameBytes() {
        String text = "d6:lengthi1024e4:name5:hello6:piecesl3:abci-5eee";
        BencodeValue node = ByteUtil.parseNode(text, 0);
        assertTrue(node instanceof BencodeDict);
        BencodeDict dict = (BencodeDict) node;
        // getString on an integer entry returns its decimal text.
        assertEquals("1024", dict.getString("length"));
        assertEquals("hello", dict.getString("name"));
        BencodeList pieces = (BencodeList) dict.get(new BencodeString("pieces"));
        assertEquals("-5", pieces.get(1).toString());
        assertEquals(text, new String(dict.getEncoded(), BencodeValue.CHARSET));
        // The text is all ASCII, so its character count equals the encoded byte length.
        assertEquals(text.length(), dict.getLength());
    }
}
